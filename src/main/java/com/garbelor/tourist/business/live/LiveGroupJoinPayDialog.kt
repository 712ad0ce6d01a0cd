/*
 * Builds a bottom-anchored payment sheet where the user picks between two channels and confirms,
 * and the chosen price and channel go to a callback. The Builder keeps one Params object that
 * holds the price, the callback, the view references and the current selection. create() inflates
 * the layout, stores the views in Params, wires the submit button and starts a balance query. When
 * that query succeeds, resetPayUi compares the price with the fetched balance and rewires the
 * rows. resetPayUi reads the lateinit views, so calling it before create() throws.
 */
package com.garbelor.tourist.business.live

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.account.TouristController
import com.garbelor.tourist.currUser
import com.garbelor.tourist.logd
import com.garbelor.tourist.rx
import com.garbelor.tourist.toast

/**
 * Carries no logic of its own; the Builder configures everything.
 */
class LiveGroupJoinPayDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    class Params {
        lateinit var context: Context
        var payPrice: Float = 0.0f
        /**
         * Invoked from the submit button; when it is null, pressing submit does nothing.
         */
        var cb: OnPayClickListener? = null

        lateinit var vSubmit: TextView
        lateinit var vBalanceText1: TextView
        lateinit var vBalanceText2: TextView
        lateinit var layBalance: View
        lateinit var vBalancePay: View
        lateinit var layAlipay: View
        lateinit var vAlipay: View
        lateinit var vPayTitle: TextView

        // 当前余额
        var currBalance: Float = 0f
        // 当前选中的支付渠道（1 支付宝，3 余额）
        var currPayWay: Int = 1
    }

    class Builder(context: Context) {

        /**
         * Fixed at true, so every dialog built here can be dismissed with back or an outside
         * touch.
         */
        private val canCancel = true

        /**
         * Fixed at true, so create() always selects the shadowed theme.
         */
        private val shadow = true

        private val p: Params = Params().also { it.context = context }

        fun setPayPrice(payPrice: Float, callback: OnPayClickListener) = apply {
            p.payPrice = payPrice
            p.cb = callback
        }

        /**
         * Created when the Builder is constructed, so it exists before create() issues the balance
         * query.
         */
        val touristController = TouristController(context.activity().rx())

        fun create(): LiveGroupJoinPayDialog {
            val dialog = LiveGroupJoinPayDialog(p.context
                , if (shadow) R.style.Theme_Light_NoTitle_Dialog else R.style.Theme_Light_NoTitle_NoShadow_Dialog)

            // -------------------------------- 对话框属性初始化
            val winParams = dialog.window
            // Window setup is skipped when there is no window; otherwise the sheet spans the full
            // width, wraps its height and rises from the bottom.
            if (winParams != null) {
                winParams.setWindowAnimations(R.style.Animation_Bottom_Rising)
                winParams.decorView.setPadding(0, 0, 0, 0)
                val lp = winParams.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                winParams.attributes = lp
                winParams.setGravity(Gravity.BOTTOM)
            }

            // ----------------------------- 初始化内容
            val view = LayoutInflater.from(p.context).inflate(R.layout.live_group_join_pay_dialog, null)

            p.vSubmit = view.findViewById(R.id.vSubmit)
            p.vBalanceText1 = view.findViewById(R.id.vBalanceText1)
            p.vBalanceText2 = view.findViewById(R.id.vBalanceText2)
            p.layBalance = view.findViewById(R.id.layBalance)
            p.vBalancePay = view.findViewById(R.id.vBalancePay)
            p.layAlipay = view.findViewById(R.id.layAlipay)
            p.vAlipay = view.findViewById(R.id.vAlipay)
            p.vPayTitle = view.findViewById(R.id.vPayTitle)

            // Uses Kotlin's default Float formatting, so a price of 10f shows as "10.0".
            p.vPayTitle.text = "支付 ${p.payPrice} 元加入"
            p.vSubmit.setOnClickListener {
                // Sends the selection held at tap time; until the balance query returns, that is
                // the default channel 1.
                p.cb?.onPayClick(dialog, p.payPrice, p.currPayWay)
            }

            // Must stay after the findViewById assignments, because the success path calls
            // resetPayUi, which reads those views.
            requestRefreshBalance()

            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(canCancel)
            dialog.setCancelable(canCancel)
            return dialog
        }

        fun resetPayUi(payPrice: Float) {
            p.vSubmit.visibility = View.VISIBLE
            // The comparison is strict, so a balance equal to the price counts as enough. For
            // example, price 9.9 with balance 5.0 greys the row, while balance 9.9 selects balance
            // payment (3).
            if (payPrice > p.currBalance) {
                p.vBalanceText1.setTextColor(0xFFAAAAAA.toInt())
                p.vBalanceText2.text = "(余额不足，当前余额 ${p.currBalance} 元)"
                p.vBalanceText2.setTextColor(0xFFAAAAAA.toInt())
                logd(this, "live group join pay layout 余额不足")
                // This branch leaves currPayWay and both check marks unchanged; tapping the row
                // only shows a toast.
                p.layBalance.setOnClickListener {
                    // 余额不足
                    toast("余额不足")
                }
            } else {
                logd(this, "live group join pay layout 余额足够")
                p.vBalanceText1.setTextColor(0xFF000000.toInt())
                p.vBalanceText2.text = "(当前余额 ${p.currBalance} 元)"
                p.vBalanceText2.setTextColor(0xFF000000.toInt())
                p.layBalance.setOnClickListener {
                    // 选择余额支付
                    p.vAlipay.visibility = View.INVISIBLE
                    p.vBalancePay.visibility = View.VISIBLE
                    p.currPayWay = 3
                }

                // 默认选择余额支付
                p.vAlipay.visibility = View.INVISIBLE
                p.vBalancePay.visibility = View.VISIBLE
                p.currPayWay = 3
            }
            // Wired in both branches, so the user can always switch back to channel 1.
            p.layAlipay.setOnClickListener {
                // 选择支付宝支付
                p.vAlipay.visibility = View.VISIBLE
                p.vBalancePay.visibility = View.INVISIBLE
                p.currPayWay = 1
            }
        }

        private fun requestRefreshBalance() {
            val id = currUser().userId
            touristController.queryTouristInfo(id, object : SimpleObserver<TouristInfo, TouristInfo>() {
                override fun onSuccess(o: TouristInfo) {
                    // If a field is missing or the value is not numeric, the exception is caught
                    // and currBalance keeps its earlier value (0 on the first call). The UI is
                    // still reset, so any positive price then shows as insufficient.
                    try { p.currBalance = o.visitorObj!!.balance!!.toFloat() } catch (e : Exception) { e.printStackTrace() }
                    resetPayUi(p.payPrice)
                }
            }.ui(ReqUi().toast()))
        }
    }

    /**
     * payWay carries the Params codes: 1 or 3.
     */
    interface OnPayClickListener {
        fun onPayClick(dialog: Dialog, price: Float, payWay: Int)
    }
}
