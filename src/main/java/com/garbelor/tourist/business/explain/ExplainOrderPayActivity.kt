/*
 * Shows a pending explanation order for payment, reached with "activity_id" and "order_no" extras.
 * getSubscribe loads the order and showData fills in the guide, sight, price, coupon and balance,
 * and picks a payment route in payType. A one-second countdown runs to the 15-minute deadline and
 * reloads the order when it runs out. The pay button branches on payType: "1" asks for
 * permissions, gets a pay string from the server and hands it to AliPayManager, while "3" checks
 * that a trade password exists, prompts for it and submits it. Both routes post refresh events and
 * finish on success.
 */
package com.garbelor.tourist.business.explain

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.HasPayPasswordInfo
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.account.TouristController
import com.garbelor.tourist.business.guide.PayPasswordDialog
import com.garbelor.tourist.business.profile.PayPasswordSetActivity
import com.garbelor.tourist.calendar
import com.garbelor.tourist.currUser
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.pay.alipay.AliPayManager
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.rx
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.timeInSeconds
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.AlertDialog
import com.garbelor.tourist.view.AlertDialog2
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ExplainOrderPayActivity : BaseActivity() {
    /**
     * Both ids are read once in onCreate and reused by every request and by the member-list
     * screen; toString() turns a missing extra into the text "null".
     */
    private var orderNo: String? = null
    /**
     * Seconds left to pay, set by showData from the order's create time and reduced by one on each
     * tick in nextDisplay.
     */
    var leftSecond: Long = 0
    private var activityId: String? = null
    /**
     * Handle of the running countdown; disposed before a new one starts and in onDestroy, so at
     * most one interval drives the label.
     */
    var countdownTask: Disposable? = null
    // 支付方式: 1支付宝
    private var payType = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_order_pay)
        orderNo = intent.getStringExtra("order_no")
        activityId = intent.getStringExtra("activity_id")
        // This is also the reload path: nextDisplay calls getSubscribe again when the countdown
        // expires.
        getSubscribe()
    }

    private fun getSubscribe() {
        // On success only activityObj is passed to showData, which rebuilds the whole screen and
        // rebinds every click listener on each load.
        requester(this).getOrderInfo(activityId.toString(), orderNo.toString())
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<Activity, Activity>() {
                    override fun onSuccess(o: Activity) {
                        showData(o.activityObj)
                    }
                }.ui(ReqUi()))
    }

    private fun startDisplayTask() {
        // Disposing first keeps a reload from stacking a second interval on top of the old one.
        if (countdownTask?.isDisposed == false) countdownTask?.dispose()
        // Each tick of the interval runs nextDisplay.
        countdownTask = asyncInterval(0, 1, Runnable { nextDisplay() })
    }

    private fun releaseDisplayTask() {
        if (countdownTask?.isDisposed == false) countdownTask?.dispose()
    }

    private fun nextDisplay() {
        // The value is decremented before it is checked. From 2 the tick shows "00:01"; from 1 it
        // drops to 0, so the timer stops and the order reloads without "00:00" ever being drawn by
        // this path.
        if (--leftSecond > 0) {
            val textView = findViewById<TextView>(R.id.explain_order_pay_left_time)
            textView.text = getLeftTime()
        } else {
            releaseDisplayTask()
            // The reload recomputes leftSecond from the server's create time; once that value is
            // zero or below, showData shows the timeout dialog.
            getSubscribe()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so they no longer call findViewById on a destroyed activity.
        releaseDisplayTask()
    }

    /**
     * Splits seconds into zero-padded minutes and seconds: 125 gives "02:05". Minutes are not
     * capped at 59, so 3700 gives "61:40".
     */
    private fun getLeftTime(): String {
        val mi = leftSecond / 60
        val tempMi = if (mi < 10) "0$mi" else mi.toString()
        val se = leftSecond % 60
        val tempSe = if (se < 10) "0$se" else se.toString()
        return "$tempMi:$tempSe"
    }

    private fun getBalance() {
        TouristController(rx()).queryTouristInfo(currUser().userId, object : SimpleObserver<TouristInfo, TouristInfo>() {
            override fun onSuccess(o: TouristInfo) {
                // The label shows currUser().balance as read when the callback runs; the
                // TouristInfo response o is not used.
                findViewById<TextView>(R.id.explain_order_pay_balance).text = "（当前余额：${currUser().balance}）"
            }
        }.ui(ReqUi().toast()))
    }

    private fun showData(activity: Activity) {
        // 下单后15分钟内需完成支付
        leftSecond = activity.orderObj.createTime!! + (15 * 60) - calendar().timeInSeconds()
        // leftSecond is createTime plus 900 seconds minus the current time. For example, an order
        // created at 1000 and viewed at 1300 has 600 seconds left, shown as "10:00".
        if (leftSecond <= 0) {
            // Nothing returns after this dialog, so the rest of the screen is still filled in; the
            // activity only finishes when the button is pressed.
            AlertDialog2.Builder(this)
                    .setTitle("提示")
                    .setMessage("订单已经超时，无法继续付款！")
                    .setPositiveButton("知道了") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }.create().show()
        }
        findViewById<TextView>(R.id.explain_order_pay_left_time).text = getLeftTime()
        // The countdown starts only while time remains; an expired order keeps a static label.
        if (leftSecond > 0) startDisplayTask()
        // 设置数据
        asImageInto(activity.guideObj.icon,
                findViewById<ImageView>(R.id.explain_order_pay_guide_icon),
                GlideOptions.Circle)
        // Header lines are built from the guide, sight, fee per person, start time and duration in
        // minutes of the activity.
        findViewById<TextView>(R.id.explain_order_pay_top_line_1).text = "您正在预约${activity.guideObj.displayName()}在${activity.sightObj.sightName}的讲解产品"
        findViewById<TextView>(R.id.explain_order_pay_top_line_2).text = "讲解费${activity.money}元/人"
        findViewById<TextView>(R.id.explain_order_pay_top_line_3).text = "${activity.startTime.secondsDayTimeInfo()}开始,预计讲解${activity.showTime}分钟"
        findViewById<TextView>(R.id.explain_order_pay_money).text = activity.orderObj.totalPrice
        findViewById<TextView>(R.id.explain_order_pay_count).text = "已填写${activity.orderObj.number}人份"
        // 使用的优惠券
        if (activity.orderObj.userCouponId.isNullOrEmpty() || activity.orderObj.userCouponId == "0")
            findViewById<TextView>(R.id.explain_order_pay_coupon).text = "未使用优惠券"
        else
            findViewById<TextView>(R.id.explain_order_pay_coupon).text = activity.couponObj.couponName
        // 余额
        val balanceTv = findViewById<TextView>(R.id.explain_order_pay_balance)
        // Shows the cached balance at once; getBalance then rewrites the label after the tourist
        // info request succeeds.
        balanceTv.text = "（当前余额：${currUser().balance}）"
        // 刷新余额信息
        getBalance()
        // A free order is fixed to route "3" and the Alipay label is greyed. No listeners are set
        // on the two options, so the choice cannot be changed.
        if (activity.orderObj.totalPrice != null && activity.orderObj.totalPrice!!.toFloat() == 0f) {
            // 支付金额是0
            payType = "3"
            findViewById<ImageView>(R.id.explain_order_pay_balance_select).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.explain_order_pay_ali_select).visibility = View.GONE
            findViewById<TextView>(R.id.explain_order_pay_ali_label).setTextColor(0xFF999999.toInt())
        } else {
            // Balance must be strictly greater than the total. With 50 against 50 the code goes to
            // the Alipay-only branch. Both strings must parse as numbers for toFloat.
            if (currUser().balance!!.toFloat() > activity.orderObj.totalPrice!!.toFloat()) {
                payType = "3"
                findViewById<ImageView>(R.id.explain_order_pay_balance_select).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.explain_order_pay_ali_select).visibility = View.GONE
                // 支付方式的监听
                if (activity.orderObj.totalPrice?.toFloat() != 0f) {
                    // Only in this branch can the user switch routes; each tap sets payType and
                    // swaps which of the two check marks is visible.
                    findViewById<LinearLayout>(R.id.explain_order_pay_balance_con).setOnClickListener {
                        payType = "3"
                        findViewById<ImageView>(R.id.explain_order_pay_balance_select).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.explain_order_pay_ali_select).visibility = View.GONE
                    }
                    findViewById<LinearLayout>(R.id.explain_order_pay_ali_con).setOnClickListener {
                        payType = "1"
                        findViewById<ImageView>(R.id.explain_order_pay_balance_select).visibility = View.GONE
                        findViewById<ImageView>(R.id.explain_order_pay_ali_select).visibility = View.VISIBLE
                    }
                }
            } else {
                // When the balance is too low, Alipay is forced, the balance label is greyed and
                // no switch listeners are bound.
                payType = "1"
                findViewById<TextView>(R.id.explain_order_pay_balance_label).setTextColor(0xFF999999.toInt())
            }
        }
        findViewById<RelativeLayout>(R.id.explain_order_pay_count_con).setOnClickListener {
            // Opens the member list for the same activity and order, passing the same extras this
            // screen received.
            startActivity(ExplainWaitPayMemberActivity::class.java, mapOf(
                    Pair("activity_id", activityId.toString()),
                    Pair("order_no", orderNo.toString())))
        }
        findViewById<TextView>(R.id.explain_order_pay_cancel).setOnClickListener {
            cancel()
        }
        findViewById<TextView>(R.id.explain_order_pay_pay).setOnClickListener {
            pay()
        }
    }

    private fun cancel() {
        // On success the user confirms a dialog and the screen finishes; failures are left to the
        // request's ReqUi handling.
        requester(this).explainCancelOrder(orderNo.toString())
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        AlertDialog2.Builder(this@ExplainOrderPayActivity)
                                .setTitle("提示")
                                .setMessage("已成功取消订单！")
                                .setPositiveButton("知道了") { dialog, _ ->
                                    dialog.dismiss()
                                    finish()
                                }.create().show()
                    }
                }.ui(ReqUi().loadingDialog(this, "取消订单中....")))
    }

    private fun pay() {
        if (payType == "1") {
            // The Alipay flow continues only if the consumer receives true; otherwise the tap does
            // nothing.
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                if (it) {
                    // The third argument is the trade password, which the Alipay route sends
                    // empty.
                    requester(this).explainRePay(orderNo.toString(), "1", "")
                            .requestSchedulers().attach(this).subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                                override fun onSuccess(o: PayInfo) {
                                    // The server's pay string o.payInfo goes to AliPayManager,
                                    // whose callback reports the result of the payment.
                                    AliPayManager.pay(this@ExplainOrderPayActivity, o.payInfo, object : AliPayManager.Callback {
                                        override fun onSuccess() {
                                            toast("支付成功")
                                            postEvent(Bus.EXPLAIN_DETAIL_REFRESH)
                                            postEvent(Bus.LIVE_GROUP_REFRESH)
                                            // Refresh events are posted before the activity is
                                            // closed through asyncTask.
                                            asyncTask(Runnable { finish() })
                                        }

                                        // A failed payment only shows a toast; the screen stays
                                        // open so the user can pay again.
                                        override fun onFailure(t: Throwable?) {
                                            toast("支付失败")
                                        }
                                    })
                                }
                            }.ui(ReqUi().loadingDialog(this, "支付中....").toast()))
                }
            })
        } else if (payType == "3") {
            // The balance route first asks the server whether a trade password has been set.
            requester(this).hasPayPassword().requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo>() {
                        override fun onSuccess(o: HasPayPasswordInfo) {
                            // Only the value 1 counts as having a password; any other value leads
                            // to the setup prompt.
                            val hasPayPassword = o.isPayPassword == 1
                            if (!hasPayPassword) {
                                AlertDialog.Builder(this@ExplainOrderPayActivity)
                                        .setMessage("请先设置交易密码")
                                        .setPositiveButton("现在就去") { dialog, _ ->
                                            dialog.dismiss()
                                            // After the password is set the payment is not resumed
                                            // by this code; the user has to tap pay again.
                                            startActivity(PayPasswordSetActivity::class.java, mapOf(Pair("action", "setPayPassword")))
                                        }
                                        .setNegativeButton("取消") { dialog, _ ->
                                            dialog.dismiss()
                                        }.create().show()
                            } else {
                                // When the password dialog reports completed input, it is closed
                                // and the password is sent with route "3".
                                PayPasswordDialog.Builder(this@ExplainOrderPayActivity)
                                        .setOnInputCompletedListener { dialog, payPwd ->
                                            dialog.dismiss()
                                            requester(this)
                                                    .explainRePay(orderNo.toString(), "3", payPwd)
                                                    .requestSchedulers().attach(this@ExplainOrderPayActivity)
                                                    .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                                                        override fun onSuccess(o: PayInfo) {
                                                            toast("支付成功")
                                                            postEvent(Bus.EXPLAIN_DETAIL_REFRESH)
                                                            // The balance route refreshes person info in place
                                                            // of the live-group refresh posted after Alipay,
                                                            // since the payment changed the stored balance.
                                                            postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                                                            asyncTask(Runnable { finish() })
                                                        }
                                                    }.ui(ReqUi().loadingDialog(this@ExplainOrderPayActivity, "支付中....").toast()))
                                        }.create().show()
                            }
                        }
                    }.ui(ReqUi().toast()))
        }
    }
}
