/*
 * Shows an order's details and lets the user pay it from their account balance (after entering a
 * pay password) or through Alipay, while counting down to the order's start time. onCreate parses
 * the order JSON from the intent, fills the views and picks a default payment type by comparing
 * the balance with the total. It then starts a one-second Timer that decrements the remaining
 * seconds on the timer thread and posts runCode to the UI thread to redraw the tip. pay() branches
 * on payType. On success, both branches mark the order as status 3, post refresh events on the bus
 * and finish the activity.
 */
package com.garbelor.tourist.business.guide

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.HasPayPasswordInfo
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.api.resp.PayOrderInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.compatFromHtml
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.logd
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.business.group.DestinationEntity
import com.garbelor.tourist.business.profile.PayPasswordSetActivity
import com.garbelor.tourist.pay.alipay.AliPayManager
import com.garbelor.tourist.utils.AlignedTextUtils
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.AlertDialog
import io.reactivex.functions.Consumer
import java.util.Timer
import java.util.TimerTask

class OrderPayActivity : BaseActivity() {

    /**
     * Parsed from the intent extra in onCreate; being lateinit, any access before that throws.
     */
    private lateinit var oi: OrderInfo

    /**
     * The countdown task currently scheduled on timer, or null when none is; stopTask cancels it
     * and clears it.
     */
    private var task: TimerTask? = null
    /**
     * Seconds left until the order's start time; decremented on the Timer thread and read on the
     * UI thread by runCode.
     */
    private var initFreeTimeSeconds = 0L
    /**
     * Set in onCreate and compared with currentUserBalance to decide whether balance payment may
     * be chosen.
     */
    private var totalPrice = 0F
    private var currentUserBalance = 0F
    // 1 = Alipay, 2 = WeChat, 3 = account balance
    internal var payType = 1
    private val timer = Timer()
    /**
     * Runs on the UI thread, posted once per tick, and redraws the countdown tip from
     * initFreeTimeSeconds; at zero or below it stops the task and disables submit.
     */
    private val runCode = object : Runnable {
        override fun run() {
            if (initFreeTimeSeconds <= 0) {
                stopTask()
                findViewById<TextView>(R.id.vSubmit).isEnabled = false
                findViewById<TextView>(R.id.vCountdownTip).text = this@OrderPayActivity.compatFromHtml("<font color='#F00000'>订单已过期</font>")
            } else {
                // Whole hours left; from 24 hours up the tip switches from a clock to a day count.
                val hour = initFreeTimeSeconds / 3600
                if (hour >= 24) {
                    // Day count is 1 plus whole days, e.g. 90000 s gives hour 25, 25 / 24 = 1, so
                    // "2" days are shown.
                    val light = "<font color='#F00000'>" + (1L + hour / 24) + "天</font>"
                    val content = "<font color='#AFAEAC'>若您在</font>$light<font color='#AFAEAC'>内未支付，桔子会被抢走哟！</font>"
                    findViewById<TextView>(R.id.vCountdownTip).text = this@OrderPayActivity.compatFromHtml(content)
                } else {
                    // Splits the remainder into minutes and seconds, e.g. 3725 s gives hour 1, min
                    // (3725 - 3600) / 60 = 2, sec 3725 - 3600 - 120 = 5.
                    val min = ((initFreeTimeSeconds - hour * 3600) / 60).toInt()
                    val sec = (initFreeTimeSeconds - hour * 3600 - min * 60).toInt()
                    // Zero-pads each part to two digits, so the example above renders as 01:02:05.
                    val hourValue = (if (hour < 10) "0" else "") + hour
                    val minValue = (if (min < 10) "0" else "") + min
                    val secValue = (if (sec < 10) "0" else "") + sec
                    val light = "<font color='#F00000'>$hourValue:$minValue:$secValue</font>"
                    val content = "<font color='#AFAEAC'>若您在</font>$light<font color='#AFAEAC'>内未支付，桔子会被抢走哟！</font>"
                    findViewById<TextView>(R.id.vCountdownTip).text = this@OrderPayActivity.compatFromHtml(content)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_pay_activity)
        // The caller must pass the order as a JSON string under the "orderInfo" extra.
        val json = intent.getStringExtra("orderInfo")
        oi = fromJson(json, OrderInfo::class.java)

        findViewById<TextView>(R.id.vLocationTip).text = AlignedTextUtils.justifyString("目的地", 4)

        // Balance can be selected only when it covers the total price; otherwise a toast is shown
        // and the selection is unchanged.
        findViewById<LinearLayout>(R.id.layBalance).setOnClickListener {
            if (currentUserBalance >= totalPrice) {
                this.payType = 3
                findViewById<ImageView>(R.id.vPayType1).setImageResource(R.mipmap.pay_normal)
                findViewById<ImageView>(R.id.vPayType2).setImageResource(R.mipmap.pay_normal)
                findViewById<ImageView>(R.id.vPayType3).setImageResource(R.mipmap.pay_selected)
            } else {
                toast("余额不足")
            }
        }
        // The three option handlers keep exactly one of vPayType1..3 showing the selected icon,
        // matching payType.
        findViewById<LinearLayout>(R.id.layAlipay).setOnClickListener {
            this.payType = 1
            findViewById<ImageView>(R.id.vPayType1).setImageResource(R.mipmap.pay_selected)
            findViewById<ImageView>(R.id.vPayType2).setImageResource(R.mipmap.pay_normal)
            findViewById<ImageView>(R.id.vPayType3).setImageResource(R.mipmap.pay_normal)
        }
        findViewById<LinearLayout>(R.id.lWechat).setOnClickListener {
            this.payType = 2
            findViewById<ImageView>(R.id.vPayType1).setImageResource(R.mipmap.pay_normal)
            findViewById<ImageView>(R.id.vPayType2).setImageResource(R.mipmap.pay_selected)
            findViewById<ImageView>(R.id.vPayType3).setImageResource(R.mipmap.pay_normal)
        }
        findViewById<TextView>(R.id.vSubmit).setOnClickListener { pay() }

        // Loads the guide's icon circle-cropped, with a default avatar as fallback.
        oi.guideIcon.asImageInto(findViewById<ImageView>(R.id.i_avatar), GlideOptions.Circle, R.mipmap.default_avatar_183_test)
        findViewById<TextView>(R.id.vDisplayName).text = oi.guideDisplayName()
        findViewById<TextView>(R.id.vTotalPrice).text = "总费用：￥${oi.totalPrice.zeroTrim()}"
        findViewById<TextView>(R.id.vSubmit).text = "确认支付￥${oi.totalPrice.zeroTrim()}"

        findViewById<TextView>(R.id.vTime).text = "${oi.startTime.convertToTimeInfo("yyyy-MM-dd")}" +
                " 至 ${oi.endTime.convertToTimeInfo("yyyy-MM-dd")}"

        findViewById<TextView>(R.id.vCarDay).text = "${oi.visitorNum}人"
        findViewById<TextView>(R.id.vCost).text = "￥${oi.serverCharge.zeroTrim()}"
        findViewById<TextView>(R.id.vCostCar).text = "￥${oi.carServerPrice.zeroTrim()}"
        findViewById<TextView>(R.id.vCost2).text = "￥${oi.additionalCosts.zeroTrim()}"

        // endLocation holds a JSON list of DestinationEntity; a parse failure is caught and
        // printed, so the location view simply keeps its layout text.
        try {
            if (!oi.endLocation.isNullOrEmpty()) {
                val type = object : TypeToken<List<DestinationEntity>>() {}.type
                val endLocationList = fromJson<List<DestinationEntity>>(oi.endLocation!!, type)
                // Each entity is rendered through its toString and joined with spaces.
                findViewById<TextView>(R.id.vLocation).text = endLocationList.joinToString(" ")
            }
        } catch (parseError: Exception) { parseError.printStackTrace() }

        findViewById<TextView>(R.id.vMyBalance).text = "账户余额：￥${App.get().currentUser?.balance}"

        // The !! operators throw if the order has no total or there is no current user or balance.
        totalPrice = oi.totalPrice!!.toFloat()
        currentUserBalance = App.get().currentUser?.balance!!.toFloat()
        // Default choice mirrors the click handlers: balance when it is enough, otherwise Alipay.
        if (currentUserBalance >= totalPrice) {
            payType = 3
            findViewById<ImageView>(R.id.vPayType1).setImageResource(R.mipmap.pay_normal)
            findViewById<ImageView>(R.id.vPayType2).setImageResource(R.mipmap.pay_normal)
            findViewById<ImageView>(R.id.vPayType3).setImageResource(R.mipmap.pay_selected)
        } else {
            payType = 1
            findViewById<ImageView>(R.id.vPayType1).setImageResource(R.mipmap.pay_selected)
            findViewById<ImageView>(R.id.vPayType2).setImageResource(R.mipmap.pay_normal)
            findViewById<ImageView>(R.id.vPayType3).setImageResource(R.mipmap.pay_normal)
        }

        // startTime is treated as seconds, hence the multiplication by 1000.
        val currentMillis = System.currentTimeMillis()
        val startTimeMillis = oi.startTime * 1000
        logd("OrderPayActivity currentMillis[$currentMillis] startTimeMillis[$startTimeMillis]")
        // An order whose start time has passed is shown as expired and cannot be submitted.
        if (startTimeMillis < currentMillis) {
            findViewById<TextView>(R.id.vSubmit).isEnabled = false
            findViewById<TextView>(R.id.vCountdownTip).text = compatFromHtml("<font color='#F00000'>订单已过期</font>")
        } else {
            // Integer division truncates, e.g. 90500 ms left gives 90 seconds.
            initFreeTimeSeconds = (startTimeMillis - currentMillis) / 1000
            refreshCountdown()
            logd("OrderPayActivity refreshCountdown() initFreeTimeSeconds $initFreeTimeSeconds")
        }
    }

    /**
     * Builds the countdown task only if none exists. With delay 0 the first tick runs at once,
     * decrementing before the first redraw. Call only while no task is scheduled, since Timer
     * rejects a task that is already scheduled.
     */
    private fun refreshCountdown() {
        if (null == task) {
            task = object : TimerTask() {
                override fun run() {
                    initFreeTimeSeconds += -1
                    // Posting through a view moves the redraw from the Timer thread onto the UI
                    // thread.
                    findViewById<TextView>(R.id.vSubmit).post(runCode)
                }
            }
        }

        timer.schedule(task, 0, 1000)
    }

    /**
     * Cancelling stops further ticks; clearing the field lets refreshCountdown create a fresh
     * task.
     */
    private fun stopTask() {
        task?.cancel()
        task = null
    }

    /**
     * Stops the ticks so no more redraws are posted once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTask()
    }

    /**
     * Only payType 3 (balance) and 1 (Alipay) have branches here.
     */
    private fun pay() {
        when {
            3 == payType -> {
                // Submit stays disabled while checking for a pay password, which blocks repeated
                // taps; both callbacks re-enable it.
                findViewById<TextView>(R.id.vSubmit).isEnabled = false
                requester(this)
                        .hasPayPassword()
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo>() {
                            override fun onSuccess(o: HasPayPasswordInfo) {
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                                // The server reports a set pay password as isPayPassword == 1.
                                val hasPayPassword = o.isPayPassword == 1
                                if (!hasPayPassword) {
                                    AlertDialog.Builder(this@OrderPayActivity)
                                            .setMessage("请先设置交易密码")
                                            .setPositiveButton("现在就去") { dialog, _ ->
                                                dialog.dismiss()
                                                // Opens the password setup screen with an "action"
                                                // extra naming this purpose.
                                                val data = mapOf("action" to "setPayPassword")
                                                this@OrderPayActivity.startActivity(PayPasswordSetActivity::class.java, data)
                                            }
                                            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                                            .create()
                                            .show()
                                } else {
                                    // Once the user enters the code, the order is paid from the
                                    // balance with payType 3 and that code.
                                    PayPasswordDialog.Builder(this@OrderPayActivity)
                                            .setOnInputCompletedListener { dialog, code ->
                                                dialog.dismiss()
                                                requester(this)
                                                        .payOrder(oi.order_no, payType, code)
                                                        .requestSchedulers()
                                                        .attach(this@OrderPayActivity)
                                                        .subscribe(object : SimpleObserver<PayOrderInfo, PayOrderInfo>() {
                                                            override fun onSuccess(o: PayOrderInfo) {
                                                                // Marks the order paid locally and broadcasts it, so
                                                                // list, detail, group and profile screens refresh;
                                                                // finish is posted through asyncTask.
                                                                oi.orderStatus = 3
                                                                postEvent(Bus.ACTION_REFRESH_ORDER_LIST_AND_DETAIL, oi)
                                                                postEvent(Bus.GROUP_INFO_CHANGED)
                                                                postEvent(Bus.PUSH_NEW_MESSAGE)
                                                                postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                                                                toast("已对该订单付款")
                                                                this@OrderPayActivity.asyncTask(Runnable { finish() })
                                                            }
                                                            override fun onError(e: Throwable) {
                                                                super.onError(e)
                                                                // Clears the entered password in the dialog before
                                                                // showing the failure toast.
                                                                dialog.clearPayPassword()
                                                                toast("支付失败")
                                                            }
                                                        }.ui(ReqUi().loadingDialog(this@OrderPayActivity, "支付中")))
                                            }
                                            .create()
                                            .show()
                                }
                            }
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                            }
                        })
            }
            // Alipay branch: the server is asked for a payment string with an empty password, and
            // that string is then handed to the Alipay SDK wrapper.
            1 == payType -> {
                findViewById<TextView>(R.id.vSubmit).isEnabled = false
                val payPassword = ""
                requester(this)
                        .payOrder(oi.order_no, payType, payPassword)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<PayOrderInfo, PayOrderInfo>() {
                            override fun onSuccess(o: PayOrderInfo) {
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                                // payInfo is the order string later passed to AliPayManager.pay.
                                logd("payOrder:\n" + o.payInfo)
                                // Alipay is launched only if both permissions are granted; if not,
                                // nothing further happens, though submit has already been
                                // re-enabled.
                                requestPermissions(this@OrderPayActivity,
                                        arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        Consumer<Boolean> { allGranted ->
                                            if (allGranted) {
                                                AliPayManager.pay(this@OrderPayActivity, o.payInfo, object : AliPayManager.Callback {
                                                    override fun onSuccess() {
                                                        toast("支付成功")
                                                        // Same success handling as the balance branch:
                                                        // status 3, refresh events, then finish.
                                                        oi.orderStatus = 3
                                                        postEvent(Bus.ACTION_REFRESH_ORDER_LIST_AND_DETAIL, oi)
                                                        postEvent(Bus.GROUP_INFO_CHANGED)
                                                        postEvent(Bus.PUSH_NEW_MESSAGE)
                                                        postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                                                        this@OrderPayActivity.asyncTask(Runnable { finish() })
                                                    }
                                                    override fun onFailure(t: Throwable?) {
                                                        toast("支付失败")
                                                    }
                                                })
                                            }
                                        })
                            }
                            // A failed request to create the payment re-enables submit; any error
                            // reporting is left to SimpleObserver's default onError.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                            }
                        }.ui(ReqUi().loadingDialog(this, "支付流水单生成中..")))
            }
        }
    }

    /**
     * Re-enables submit for any returning activity, whatever the request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
