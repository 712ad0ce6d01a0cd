/*
 * Shows up to two action buttons for an order, picked from its status code, and turns their clicks
 * into Callback calls. setView must run first: it inflates the list or detail layout by the flag
 * string and binds both buttons. refreshByOrderStatus then sets each button's text, visibility and
 * string tag. onClick reads only that tag to choose the Callback method, so a button acts on
 * whatever tag the last refresh left. SimpleCallbackImpl gives default actions that open screens
 * with the order serialized to JSON, taking the activity and order from its subclass.
 */
package com.garbelor.tourist.business.profile

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.garbelor.tourist.Linker
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.business.group.GroupDetailActivity
import com.garbelor.tourist.business.guide.OrderPayActivity
import com.garbelor.tourist.loge
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.zhy.view.flowlayout.FlowLayout

class OrderFlowMenuLayout @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs), View.OnClickListener {

    /**
     * Set only in setView and read by refreshByOrderStatus and resetListMenuStyle, so calling
     * those first throws for the unset lateinit; a value other than "list" or "detail" inflates no
     * layout.
     */
    private lateinit var flag: String
    /**
     * Bound only when the detail layout is inflated; stays null in list mode.
     */
    private var layRule: View? = null
    /**
     * Receiver of every button action; while it is null, clicks do nothing.
     */
    var cb: Callback? = null
    private lateinit var vMenu1: TextView
    private lateinit var vMenu2: TextView
    private var vRuleState: TextView? = null
    private var vRule: View? = null

    /**
     * Inflates into this view itself, and vMenu1 and vMenu2 are looked up after either branch, so
     * both layouts need those ids or the lateinit assignments fail.
     */
    fun setView(f: String) {
        flag = f
        if (flag == "list") {
            LayoutInflater.from(context).inflate(R.layout.order_flow_menu_list_layout, this)
        } else if (flag == "detail") {
            LayoutInflater.from(context).inflate(R.layout.order_flow_menu_detail_layout, this)
            layRule = findViewById(R.id.layRule)
            vRuleState = findViewById(R.id.vRuleState)
            vRule = findViewById(R.id.vRule)
            // Opens WebActivity on the Linker.ruleOrder address with the "share" extra set to
            // "false".
            vRule!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@OrderFlowMenuLayout.startActivity(WebActivity::class.java,
                            mapOf("title" to "服务协议", "url" to Linker.ruleOrder, "share" to "false"))
                }
            })
        }
        vMenu1 = findViewById(R.id.vMenu1)
        vMenu1.setOnClickListener(this)
        vMenu2 = findViewById(R.id.vMenu2)
        vMenu2.setOnClickListener(this)
    }

    /**
     * Example: status 9 with refundNum 3 takes the first branch, showing only the open-detail
     * button in list mode and hiding both in detail mode; with refundNum 2 it reaches the refund
     * branch instead. Status 2 is the only case that shows cancel and pay together, with pay
     * highlighted.
     */
    fun refreshByOrderStatus(status: Int, refundNum: Int) {
        if (0 == status
                || 4 == status
                || 5 == status
                || 7 == status
                || 8 == status
                || 9 == status && refundNum >= 3
                || 10 == status
                || 11 == status) {
            if (flag == "detail") {
                // Detail mode offers no open-detail action, so the button is hidden and its tag
                // cleared so a click cannot dispatch.
                vMenu1.visibility = View.GONE
                vMenu1.tag = ""
                vMenu1.text = ""
            } else {
                vMenu1.visibility = View.VISIBLE
                vMenu1.tag = "visitorOpenDetail"
                vMenu1.text = "查看详情"
                resetListMenuStyle(vMenu1, false)
            }
            // An empty tag matches no case in onClick, so the hidden button stays inert.
            vMenu2.visibility = View.GONE
            vMenu2.tag = ""
            vMenu2.text = ""
        } else if (1 == status) {
            vMenu1.visibility = View.VISIBLE
            vMenu1.tag = "visitorCancel"
            vMenu1.text = "取消订单"
            resetListMenuStyle(vMenu1, false)
            vMenu2.visibility = View.GONE
            vMenu2.tag = ""
            vMenu2.text = ""
        } else if (2 == status) {
            vMenu1.visibility = View.VISIBLE
            vMenu1.tag = "visitorCancel"
            vMenu1.text = "取消订单"
            resetListMenuStyle(vMenu1, false)
            vMenu2.visibility = View.VISIBLE
            vMenu2.tag = "visitorPay"
            vMenu2.text = "确认支付"
            // The second button gets the highlighted style whenever it is shown, and the first
            // never does.
            resetListMenuStyle(vMenu2, true)
        } else if (3 == status
                || 9 == status && refundNum < 3) {
            // status 9 still offers a refund while fewer than 3 refunds were requested
            vMenu1.visibility = View.VISIBLE
            vMenu1.tag = "visitorRefund"
            vMenu1.text = "申请退款"
            resetListMenuStyle(vMenu1, false)
            vMenu2.visibility = View.VISIBLE
            vMenu2.tag = "groupDetail"
            vMenu2.text = "查看团"
            resetListMenuStyle(vMenu2, true)
        } else if (6 == status) {
            vMenu1.visibility = View.VISIBLE
            vMenu1.tag = "groupDetail"
            vMenu1.text = "查看团"
            resetListMenuStyle(vMenu1, false)
            vMenu2.visibility = View.GONE
            vMenu2.tag = ""
            vMenu2.text = ""
        } else {
            // Other statuses are logged and both buttons hidden, but their tags and texts keep the
            // values from the previous refresh.
            loge("OrderFlowMenuLayout refreshByOrderStatus ROLE_VISITOR unhandled order status $status")
            vMenu1.visibility = View.GONE
            vMenu2.visibility = View.GONE
        }
    }

    /**
     * light picks the highlighted look; list mode swaps both text color and background, detail
     * mode uses one text color and swaps only the background, and any other flag changes nothing.
     */
    private fun resetListMenuStyle(tMenu: TextView, light: Boolean) {
        if (flag == "list") {
            tMenu.setTextColor(if (light)
                ContextCompat.getColor(context, R.color.colorPrimaryDark)
            else
                ContextCompat.getColor(context, R.color.sub))
            tMenu.setBackgroundResource(if (light)
                R.drawable.order_menu_light_selector
            else
                R.drawable.order_menu_selector)
        } else if (flag == "detail") {
            tMenu.setTextColor(ContextCompat.getColor(context, R.color.normal))
            tMenu.setBackgroundResource(if (light)
                R.drawable.b_yellow_ffd100_4_round_selector
            else
                R.drawable.white_btn_4_round_corner_selector)
        }
    }

    /**
     * Dispatches purely by the tag string refreshByOrderStatus stored; an empty tag or any unknown
     * value is ignored.
     */
    override fun onClick(v: View) {
        val role = v.tag
        if (role == "visitorOpenDetail") {
            if (cb != null) {
                cb!!.visitorOpenDetail()
            }
        } else if (role == "visitorCancel") {
            if (cb != null) {
                cb!!.visitorCancel()
            }
        } else if (role == "visitorPay") {
            if (cb != null) {
                cb!!.visitorPay()
            }
        } else if (role == "visitorRefund") {
            if (cb != null) {
                cb!!.visitorRefund()
            }
        } else if (role == "groupDetail") {
            if (cb != null) {
                cb!!.groupDetail()
            }
        }
    }

    /**
     * One method per button tag that onClick recognizes.
     */
    interface Callback {
        fun visitorOpenDetail()
        fun visitorCancel()
        fun visitorPay()
        fun visitorRefund()
        fun groupDetail()
    }

    /**
     * getOrderInfo is called again on each action and is written to in groupDetail, so subclasses
     * should return the same live order object for the update to persist.
     */
    abstract class SimpleCallbackImpl : Callback {
        abstract fun getContext(): Activity
        abstract fun getOrderInfo(): OrderInfo

        override fun visitorOpenDetail() {
            getContext().startActivity(OrderDetailActivity::class.java, mapOf("orderInfo" to toJson(getOrderInfo())))
        }

        override fun visitorPay() {
            getContext().startActivity(OrderPayActivity::class.java, mapOf("orderInfo" to toJson(getOrderInfo())))
        }

        /**
         * Cancel and refund open the same screen with the same keys, differing only in their texts
         * and the "action" string passed along.
         */
        override fun visitorCancel() {
            getContext().startActivity(OrderNegativeReasonActivity::class.java, mapOf("title" to "取消订单",
                    "hint" to "请输入取消理由..",
                    "tip" to "",
                    "action" to "visitorCancel",
                    "orderInfo" to toJson(getOrderInfo())))
        }

        override fun visitorRefund() {
            getContext().startActivity(OrderNegativeReasonActivity::class.java, mapOf("title" to "申请退款",
                    "hint" to "请输入退款理由..",
                    "tip" to "",
                    "action" to "visitorRefund",
                    "orderInfo" to toJson(getOrderInfo())))
        }

        /**
         * A non-empty groupId opens GroupDetailActivity at once; a null or empty one queries the
         * order by order_no, tied to the activity.
         */
        override fun groupDetail() {
            val groupId = getOrderInfo().groupId
            if (groupId == null || groupId.isEmpty()) {
                // no group id yet: load the order from the server first
                requester()
                        .queryOrderInfo(getOrderInfo().order_no)
                        .requestSchedulers()
                        .attach(getContext())
                        .subscribe(object : SimpleObserver<OrderInfo, OrderInfo>() {
                            override fun onSuccess(result: OrderInfo) {
                                // Storing the fetched id on the held order means the next tap
                                // takes the direct branch to GroupDetailActivity.
                                getOrderInfo().groupId = result.orderInfo.groupId
                                // After the query this opens OrderDetailActivity with the fetched
                                // order, not the group screen.
                                getContext().startActivity(OrderDetailActivity::class.java, mapOf("orderInfo" to toJson(result.orderInfo)))
                            }
                        })
            } else {
                // The !! holds because the branch above already ruled out null.
                getContext().startActivity(GroupDetailActivity::class.java, mapOf("groupId" to getOrderInfo().groupId!!))
            }
        }
    }
}
