/*
 * Shows one order's details from the JSON string passed in the intent extra "orderInfo". onCreate
 * wires the description panel and the flow menu, parses the JSON into o, then calls refresh, which
 * fills every view from o. For statuses 5, 6, 8 and 9, refresh also queries the order again and
 * fills the reason row when the reply arrives. A refresh bus event can replace o and always
 * redraws the screen. The flow menu reads o through its callback each time it asks, so it sees
 * whatever o holds at that moment.
 */
package com.garbelor.tourist.business.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.calendar
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.business.group.DestinationEntity
import com.garbelor.tourist.business.guide.OrderCarTimeDialog
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.GlideOptions
import kotlinx.android.synthetic.main.order_detail_activity.*
import java.util.Calendar

class OrderDetailActivity  : BaseActivity() {

    /**
     * Lateinit: reading it before onCreate assigns it throws, which also applies to the menu
     * callback's getOrderInfo.
     */
    private lateinit var o: OrderInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_detail_activity)
        // The link slides the full explanation panel up from the bottom, and vDescClose slides it
        // back out, leaving it INVISIBLE rather than GONE.
        vExplainDisplay.setOnClickListener { anim(layDesc, R.anim.slide_in_bottom, View.VISIBLE) }
        vDescClose.setOnClickListener { anim(layDesc, R.anim.slide_out_bottom, View.INVISIBLE) }
        layFlowMenu.cb = object : OrderFlowMenuLayout.SimpleCallbackImpl() {
            override fun getContext(): Activity {
                return this@OrderDetailActivity
            }
            override fun getOrderInfo(): OrderInfo {
                return o
            }
        }
        // The callback is attached before o is parsed below, so the menu must not ask for the
        // order during setView.
        layFlowMenu.setView("detail")

        val orderStr = intent.getStringExtra("orderInfo")
        o = fromJson(this, orderStr, OrderInfo::class.java)
        refresh()
    }

    @SuppressLint("SetTextI18n")
    internal fun refresh() {
        val icon = o.guideIcon
        val displayName = o.guideDisplayName()
        vDisplayName.text = displayName
        icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
        vTotalPrice.text = "总费用：￥${o.totalPrice.zeroTrim()}"
        vStatus.text = o.orderStatusDesc()
        vTime.text = "${o.startTime.convertToTimeInfo("yyyy-MM-dd")}至${o.endTime.convertToTimeInfo("yyyy-MM-dd")}"
        vMemberCount.text = "${o.visitorNum}人"
        val serverCharge = o.serverCharge
        val startCal = o.startTime.calendar()
        val endCal = o.endTime.calendar()
        // The interval between start and end is treated as a day count: when it is 3, "/天 *3"
        // follows the daily charge, and at 1 or less only the charge is shown.
        val orderPriceDesc = Candy.timeInterval(startCal, endCal)
        vCost.text = "￥${serverCharge.zeroTrim()}" + (if ((orderPriceDesc > 1)) ("/天 *$orderPriceDesc") else "")
        vCost2.text = "￥${o.additionalCosts.zeroTrim()}"
        // destination
        vLocationTip.text = AlignedTextUtils.justifyString("目的地", 4)
        // On a parse failure the stack trace is printed and vLocation keeps its previous text, as
        // it also does when endLocation is null or empty.
        try {
            val locationJson = o.endLocation
            if (!locationJson.isNullOrEmpty()) {
                val type = object : TypeToken<List<DestinationEntity>>(){}.type
                // The destinations are joined with single spaces, using each entity's toString.
                val locList = fromJson(this, locationJson, type) as List<DestinationEntity>
                vLocation.text = locList.joinToString(" ")
            }
        } catch (e: Exception) { e.printStackTrace() }
        // car
        if (o.isCar == 1) {
            vCostCar.visibility = View.VISIBLE
            vCostCarTip.visibility = View.VISIBLE
            vCarDay.visibility = View.VISIBLE
            vCarDayTip.visibility = View.VISIBLE
            vCarDayDetail.visibility = View.VISIBLE
            vCostCar.text = "￥${o.carServerPrice.zeroTrim()}"
            val infoList = o.carTimeInfo
            if (infoList != null && infoList.isNotEmpty()) {
                try {
                    // Each carTime becomes a Calendar, and the list size is shown as the number of
                    // car days; if any conversion throws, "0天" is shown instead.
                    val cList = arrayListOf<Calendar>()
                    infoList.forEach { c ->
                        cList.add(c.carTime.calendar())
                    }
                    vCarDay.text = "${cList.size}天"
                    vCarDayDetail.setOnClickListener {
                        // A read-only dialog, bounded by the order's start and end dates and
                        // preselected with the car days, where choosing a time only dismisses it.
                        OrderCarTimeDialog.Builder(this)
                            .setEditable(false)
                            .setTimeEdge(o.startTime.calendar(), o.endTime.calendar())
                            .setDefaultValue(cList)
                            .setOnTimeSelectedListener { dialog, _ -> dialog.dismiss() }
                            .create().show()
                    }
                } catch (e: Exception) { vCarDay.text = "0天" }
            } else vCarDay.text = "0天"
        } else {
            vCostCar.visibility = View.GONE
            vCostCarTip.visibility = View.GONE
            vCarDay.visibility = View.GONE
            vCarDayTip.visibility = View.GONE
            vCarDayDetail.visibility = View.GONE
        }
        // other
        vCreateTime.text = o.orderTime.convertToTimeInfo()
        // The same explanation, or "暂无说明" when it is empty, goes to both the short field and the
        // sliding panel.
        vExplainReason.text = if (o.explain.isNullOrEmpty()) "暂无说明" else o.explain
        vDescText.text = if (o.explain.isNullOrEmpty()) "暂无说明" else o.explain
        // The expand link appears only for text longer than 20 characters, so 21 characters shows
        // it and 20 hides it.
        vExplainDisplay.visibility = if (vExplainReason.text.length > 20) View.VISIBLE else View.GONE
        // Statuses 4 and 0 take the reason from o. Statuses 5, 6 and 8 fetch the order and use
        // refundReason1, while 9 uses refundReason2, and until that reply arrives the reason row
        // keeps its earlier visibility.
        when (o.orderStatus) {
            4 -> {
                vNegativeReason.visibility = View.VISIBLE
                vNegativeReasonTip.visibility = View.VISIBLE
                vNegativeReason.text = o.refuseReason
                vNegativeReasonTip.text = "拒绝理由"
            }
            0 -> {
                vNegativeReason.visibility = View.VISIBLE
                vNegativeReasonTip.visibility = View.VISIBLE
                vNegativeReason.text = o.cancelReason
                vNegativeReasonTip.text = "取消理由"
            }
            5 -> {
                requestGetOrderInfoAndExtractNegativeReason("退款理由", "1")
            }
            6 -> {
                requestGetOrderInfoAndExtractNegativeReason("退款理由", "1")
            }
            8 -> {
                requestGetOrderInfoAndExtractNegativeReason("退款理由", "1")
            }
            9 -> {
                requestGetOrderInfoAndExtractNegativeReason("拒绝理由", "2")
            }
            else -> {
                vNegativeReason.visibility = View.GONE
                vNegativeReasonTip.visibility = View.GONE
            }
        }
        // A null status is passed to the menu as 0.
        layFlowMenu.refreshByOrderStatus(o.orderStatus ?: 0, o.refundNum)
    }

    private fun requestGetOrderInfoAndExtractNegativeReason(tipTitle: String, reasonType: String) {
        // The request is keyed by the current order_no, and attach(this) binds the subscription to
        // this activity.
        requester(this).queryOrderInfo(o.order_no)
            .requestSchedulers().attach(this)
            .subscribe(object : SimpleObserver<OrderInfo, OrderInfo>() {
                // This parameter shadows the field, so the reply only fills the reason row and
                // never replaces the displayed order.
                override fun onSuccess(o: OrderInfo) {
                    val reasonList = o.orderInfo.refund
                    // Only the first refund entry is used, and a null or empty list leaves the row
                    // untouched.
                    if (reasonList != null && reasonList.isNotEmpty()) {
                        val reason = reasonList[0]
                        vNegativeReasonTip.visibility = View.VISIBLE
                        vNegativeReasonTip.text = tipTitle
                        vNegativeReason.visibility = View.VISIBLE
                        if ("1" == reasonType) {
                            vNegativeReason.text = reason.refundReason1
                        } else if ("2" == reasonType) {
                            vNegativeReason.text = reason.refundReason2
                        }
                    }
                }
            })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (event.act == Bus.ACTION_REFRESH_ORDER_LIST_AND_DETAIL) {
            // The order is replaced only when it equals the event's object under OrderInfo's
            // equality, yet refresh runs either way and redraws the current order.
            if (o == event.obj) {
                o = event.obj as OrderInfo
            }
            refresh()
        }
    }

}
