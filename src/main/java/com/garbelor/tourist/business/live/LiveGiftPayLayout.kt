/*
 * Shows a payment panel for sending a gift in a live room and carries out the payment. The caller
 * first calls showWithPayParams, which stores the gift parameters, computes the price and fetches
 * the latest balance. When the balance arrives, resetPayUi decides whether balance payment can be
 * chosen. On submit, the chosen pay way either sends the order and passes the returned pay string
 * to Alipay, or checks that a pay password exists and sends the order with the entered code. On
 * success the panel hides and the hosting live room activity is told to show the gift.
 */
package com.garbelor.tourist.business.live

import android.Manifest
import android.content.Context
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.binaryfork.spanny.Spanny
import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.anim
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.HasPayPasswordInfo
import com.garbelor.tourist.api.resp.LiveGiftInfo
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.account.TouristController
import com.garbelor.tourist.business.guide.PayPasswordDialog
import com.garbelor.tourist.business.profile.PayPasswordSetActivity
import com.garbelor.tourist.currUser
import com.garbelor.tourist.loge
import com.garbelor.tourist.logd
import com.garbelor.tourist.pay.alipay.AliPayManager
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.rx
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.AlertDialog
import io.reactivex.functions.Consumer

class LiveGiftPayLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?=null
) : LinearLayout(context,attributeSet){

    /**
     * Each of the six m-prefixed parameter fields stays null until showWithPayParams sets it, and
     * submit refuses to pay while any of them is null.
     */
    var mGiftCount: Int? = null
    var mGiftInfo: LiveGiftInfo? = null//礼物信息
    var mGroupId: String? = null//讨论组id
    var mSightId: Int? = null//景点id
    var mType: Int? = null
    var mIsCustomizeSight: Int? = null//是否是定制景点
    /**
     * Set to count times unit price, so 3 gifts with needMoney 2.5 give 7.5; resetPayUi can
     * overwrite it.
     */
    var mPayPrice:Float? = null//应付款

    /**
     * Seeded from the cached user at construction and replaced by the server value in
     * requestRefreshBalance.
     */
    private var currBalance = 0f

    /**
     * Built during construction, so the context must resolve to an activity before the view is
     * inflated.
     */
    val touristController = TouristController(context.activity().rx())

    /**
     * Starts at 1, so Alipay is used until the balance row is tapped; only the row listeners set
     * in resetPayUi change it.
     */
    var currPayWay = 1//支付方式：1.支付宝 3.余额

    init{
        LayoutInflater.from(context).inflate(R.layout.live_gift_pay_layout, this)
        try {
            // If the cached balance is null or not numeric, the exception is caught and
            // currBalance stays 0, so any positive price counts as more than the balance.
            currBalance = currUser().balance!!.toFloat()
        } catch (e:Exception) {
            e.printStackTrace()
        }

        findViewById<TextView>(R.id.vCancel).setOnClickListener{
            dismiss(true)
        }

        //确认支付
        findViewById<TextView>(R.id.vSubmit).setOnClickListener{
            // mPayPrice is not part of this check; only the six values from showWithPayParams are
            // required.
            if (!(mGiftCount==null || mGiftInfo==null || mGroupId==null
                    || mSightId==null || mType==null || mIsCustomizeSight==null)){
                if (currPayWay == 1){
                    // The order request is sent only when both permissions are granted.
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer { allGranted ->
                        if (allGranted) {
                            // The Alipay path sends an empty string where the balance path sends
                            // the password code.
                            requester().livePayForGift(mGiftCount!!, mGiftInfo!!.id, mGroupId!!, mSightId!!,
                                                       mType!!, mIsCustomizeSight!!, currPayWay,"")
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                                    // The server's pay string is handed to AliPayManager, which
                                    // reports the final result through the callback below.
                                    override fun onSuccess(o: PayInfo) {
                                        //支付宝
                                        AliPayManager.pay(activity().rx(), o.payInfo,
                                            object : AliPayManager.Callback {
                                                override fun onSuccess() {
                                                    loge("LiveGiftPayLayout alipay 支付成功")
                                                    // The panel is hidden before the host activity is
                                                    // asked to show the gift.
                                                    dismiss()
                                                    notifyUiGiftSent()
                                                }

                                                override fun onFailure(t: Throwable?) {
                                                    // On failure only a toast is shown and the panel
                                                    // stays open, so the user can submit again.
                                                    toast("支付失败")
                                                }
                                            })
                                    }
                                }.ui(ReqUi().loadingDialog(findViewById<View>(R.id.vSubmit), "请稍等")))
                        }
                    })
                } else if (currPayWay == 3) {// 余额
                    //余额付款前，要先验证密码
                    requester().hasPayPassword().requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo>() {
                            override fun onSuccess(o: HasPayPasswordInfo) {
                                // The submit button is enabled again whether or not a password has
                                // been set.
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                                // Any value other than 1 is treated as no password set.
                                if (o.isPayPassword != 1) {//未设置支付密码
                                    AlertDialog.Builder(context)
                                        .setMessage("请先设置交易密码")
                                        .setPositiveButton("现在就去") { dialog, _ ->
                                            dialog.dismiss()
                                            // Sends the user to the password setup screen, and
                                            // this payment is not continued.
                                            startActivity(
                                                PayPasswordSetActivity::class.java, mapOf(
                                                    "action" to "setPayPassword"
                                                )
                                            )
                                        }
                                        .setNegativeButton("取消") { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        .create().show()
                                } else {//已设置支付密码，弹出支付密码框
                                    PayPasswordDialog.Builder(context)
                                        .setOnInputCompletedListener { dialog, code ->
                                            dialog.dismiss()
                                            // The code typed into the password dialog becomes the
                                            // last argument of the order request.
                                            requester().livePayForGift(mGiftCount!!, mGiftInfo!!.id, mGroupId!!,
                                                                     mSightId!!, mType!!, mIsCustomizeSight!!, currPayWay, code)
                                                .requestSchedulers()
                                                .attach(this@LiveGiftPayLayout)
                                                .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                                                    override fun onSuccess(o: PayInfo) {
                                                        dismiss()
                                                        notifyUiGiftSent()
                                                    }
                                                }.ui(ReqUi().loadingDialog(findViewById<View>(R.id.vSubmit), "请稍等")))
                                        }.create().show()
                                }
                            }

                            override fun onError(e: Throwable) {
                                // Keeps the default error handling and then enables the submit
                                // button again.
                                super.onError(e)
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                            }
                        })
                }
            } else {
                // Shown when any required parameter was never set.
                toast("数据不完整103")
            }
        }
    }

    /**
     * 提示UI更新
     */
    private fun notifyUiGiftSent() {
        (activity() as? LiveRoomTouristActivity)?.run {
            // Runs only when the host is a LiveRoomTouristActivity; the purchased count is written
            // into the gift before it is passed to sendGift.
            mGiftInfo!!.totalCount = mGiftCount
            sendGift(mGiftInfo!!)
        }
    }

    //获取最新余额
    private fun requestRefreshBalance() {
        // Fetches the current user's tourist info so the balance check uses the server value, not
        // the cached one.
        touristController.queryTouristInfo(currUser().userId,
                object : SimpleObserver<TouristInfo, TouristInfo>() {
                    override fun onSuccess(o: TouristInfo) {
                        try {
                            // If the balance is missing or not numeric, the previous currBalance
                            // is kept.
                            currBalance = o.visitorObj!!.balance!!.toFloat()
                        } catch (e:Exception) {
                            e.printStackTrace()
                        }
                        // The panel is redrawn with the stored price even when the balance could
                        // not be read.
                        resetPayUi(mPayPrice)
                    }
                }.ui(ReqUi().toast()))
    }

    fun getCurrBalance() = currBalance

    /**
     * The value set here is used by the next resetPayUi call; the panel is not redrawn by this
     * setter.
     */
    fun setCurrBalance(currBalance:Float) {
        this.currBalance = currBalance
    }

    /**
     * 隐藏付款框
     */
    fun dismiss(withAnim: Boolean = false) {
        // With the flag set, the panel slides out; otherwise it disappears at once.
        if (withAnim) {
            anim(R.anim.slide_out_bottom, View.GONE)
        } else {
            visibility = View.GONE
        }
    }

    /**
     * 显示支付框
     */
    fun showWithPayParams(giftCount: Int, giftInfo: LiveGiftInfo, groupId: String, sightId: Int,
                                   type: Int, isCustomizeSight: Int) {

        this.mGiftCount = giftCount
        this.mGiftInfo = giftInfo
        this.mGroupId = groupId
        this.mSightId = sightId
        this.mType = type
        this.mIsCustomizeSight = isCustomizeSight

        // Throws if the gift has no needMoney; for example, 4 gifts at 1.5 each give 6.0.
        this.mPayPrice = giftCount*(this.mGiftInfo!!.needMoney!!)

        // Puts the price in the title, with only the amount drawn in a highlight color.
        findViewById<TextView>(R.id.vPayTitle).text = Spanny().append("送出礼物需花费 ")
            .append("$mPayPrice", ForegroundColorSpan(0xffffa100.toInt()))
            .append(" 元")

        // The balance request runs asynchronously, so the panel slides in before resetPayUi has
        // set up the pay way rows.
        requestRefreshBalance()
        anim(R.anim.slide_in_bottom, View.VISIBLE)
    }

    /**
     * 重置支付Ui
     */
    fun resetPayUi(payPrice: Float?) {
        // With no price known, the submit button is hidden so nothing can be paid.
        if (payPrice == null) {
            findViewById<TextView>(R.id.vSubmit).visibility = View.INVISIBLE
            logd("live gift pay layout resetPayUi a $payPrice")
        } else {
            logd("live gift pay layout resetPayUi b $payPrice")
            this.mPayPrice = payPrice
            findViewById<TextView>(R.id.vSubmit).visibility = View.VISIBLE
            // The comparison is strict, so a price of 10 with a balance of exactly 10 still counts
            // as enough.
            if (mPayPrice!! > currBalance) {// 余额不足
                findViewById<TextView>(R.id.vBalanceText1).setTextColor(0xffaaaaaa.toInt())
                findViewById<TextView>(R.id.vBalanceText2).text = "(余额不足，当前余额 $currBalance 元)"
                findViewById<TextView>(R.id.vBalanceText2).setTextColor(0xffaaaaaa.toInt())
                logd("live gift pay layout 余额不足")
                // Replaces any earlier listener, so tapping the balance row only shows a toast.
                findViewById<LinearLayout>(R.id.layBalance).setOnClickListener {
                    toast("余额不足")
                }
            } else {// 余额足够
                logd("live gift pay layout 余额足够")
                findViewById<TextView>(R.id.vBalanceText1).setTextColor(0xff000000.toInt())
                findViewById<TextView>(R.id.vBalanceText2).text = "(当前余额 $currBalance 元)"
                findViewById<TextView>(R.id.vBalanceText2).setTextColor(0xff000000.toInt())
                // When the balance is enough, tapping the row selects balance payment and moves
                // the check mark to it.
                findViewById<LinearLayout>(R.id.layBalance).setOnClickListener {
                    findViewById<ImageView>(R.id.vAlipay).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.vBalancePay).visibility = View.VISIBLE
                    currPayWay = 3
                }
            }
            // Alipay can always be selected, whatever the balance.
            findViewById<LinearLayout>(R.id.layAlipay).setOnClickListener {
                findViewById<ImageView>(R.id.vAlipay).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vBalancePay).visibility = View.INVISIBLE
                currPayWay = 1
            }
        }
    }
}
