/*
 * Shows a live tour group reached through a QR code and lets a visitor join it, either free or
 * after paying. The QR data arrives as JSON in the intent and is parsed first in onCreate, because
 * the pay label, the pay handler and the group request all read it. The full group record is then
 * fetched and drawn by notifyUiChanged. Paid joins go through LiveGroupJoinPayDialog, which hands
 * a pay way to requestPay. Every successful join posts LIVE_GROUP_REFRESH, opens LiveGroupActivity
 * for the group and finishes this screen.
 */
package com.garbelor.tourist.business.live

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.HasPayPasswordInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveQrCodeInfo
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.guide.PayPasswordDialog
import com.garbelor.tourist.business.profile.PayPasswordSetActivity
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.load
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.toast
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.pay.alipay.AliPayManager
import com.garbelor.tourist.view.AlertDialog
import io.reactivex.functions.Consumer

/**
 * Join screen for one group. Its two lateinit fields must be set before their readers run: the QR
 * info is set in onCreate and the group info only after the server replies.
 */
class LiveGroupJoinWaitPayActivity : BaseActivity() {

    /**
     * Parsed from the "liveQrCodeInfo" intent extra. Its liveObj supplies the group, sight,
     * customise flag and price used by every join request and signature.
     */
    lateinit var liveOrCodeInfo: LiveQrCodeInfo
    /**
     * Set only in requestLiveGroupInfo's success callback. The avatar, follow and post-join
     * navigation handlers all read it, so they depend on that request having succeeded.
     */
    lateinit var liveGroupInfo: LiveGroupInfo

    /**
     * Taken from the "source" intent extra, default 1. Only the Alipay join request sends it; the
     * free and password joins pass 1.
     */
    var source: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_join_wait_pay_activity)
        // The content stays hidden until the group request succeeds; that request passes this
        // layout to ReqUi's fadeIn.
        findViewById<LinearLayout>(R.id.layContent).visibility = View.INVISIBLE

        source = intent.getIntExtra("source", 1)
        val liveQrCodeInfoJson = intent.getStringExtra("liveQrCodeInfo")
        // Parsed before any view is wired, since the pay text and every click handler below
        // dereference it.
        liveOrCodeInfo = fromJson(liveQrCodeInfoJson, LiveQrCodeInfo::class.java)

        // Money is interpolated as a Float, so 9.9f shows as "9.9". A null liveObj prints "null",
        // and it does not match the free case below.
        findViewById<TextView>(R.id.vPay).text = "支付 ${liveOrCodeInfo.liveObj?.money} 元加入"
        // 免费加入
        if (liveOrCodeInfo.liveObj?.money == 0f) {
            // Only an exact 0f counts as free. A null price keeps the paid label.
            findViewById<TextView>(R.id.vPay).text = "免费加入"
        }

        // Opening the guide's profile needs a logged-in user and a loaded group that has a guide;
        // otherwise the tap does nothing.
        findViewById<ImageView>(R.id.vAvatar).setOnClickListener {
            if (isLogined()) {
                liveGroupInfo.guideObj?.let {
                    startActivity(GuideInfoActivity::class.java,
                            mapOf("guideId" to "${it.userId}"))
                }
            }
        }
        findViewById<TextView>(R.id.vConcern).apply {
            setOnClickListener {
                if (isLogined()) {
                    liveGroupInfo.guideObj?.let {
                        // The follow state is captured before the request, so the success callback
                        // flips from the state the user saw, not from one changed meanwhile.
                        val isFocus = it.isFocus
                        // Sends 1 to follow when not yet following and 2 to unfollow.
                        requester().concernGuide(it.userId, if (!isFocus) 1 else 2)
                                .requestSchedulers()
                                .attach(this)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        // Stores the opposite focus flag as "0"/"1", then redraws
                                        // the button text from isFocus so the label matches the
                                        // stored value.
                                        liveGroupInfo.guideObj!!.focus = if (isFocus) "0" else "1"
                                        this@LiveGroupJoinWaitPayActivity.findViewById<TextView>(R.id.vConcern).text = if (liveGroupInfo.guideObj!!.isFocus) "已关注" else "+ 关注"
                                    }
                                }.ui(ReqUi().loadingDialog(this@LiveGroupJoinWaitPayActivity,
                                        if (isFocus) "正在取消关注" else "正在关注")))
                    }
                }
            }
        }

        findViewById<TextView>(R.id.vCancel).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.vPay).setOnClickListener {
            // Free groups join directly without a dialog. A null price falls through to the pay
            // dialog with price 0f.
            if (liveOrCodeInfo.liveObj?.money == 0f) {
                // The signature is the md5 of groupId, sightId, isCustomizeSight and money written
                // one after another. For example, group 12, sight 5, flag 0 and money 0f hash
                // "12500.0". A null field is written as "null".
                val sign = Candy.md5("${liveOrCodeInfo.liveObj?.groupId}${liveOrCodeInfo.liveObj?.sightId}${liveOrCodeInfo.liveObj?.isCustomizeSight}${liveOrCodeInfo.liveObj?.money}")
                // The free join sends pay way 3, an empty password and 1 in the last position.
                requester().liveGroupJoinByPay(
                    "${liveOrCodeInfo.liveObj?.groupId}",
                    "${liveOrCodeInfo.liveObj?.sightId}",
                    "${liveOrCodeInfo.liveObj?.isCustomizeSight}",
                    3,
                    "${liveOrCodeInfo.liveObj?.money}",
                    "",
                    sign,
                    1
                )
                        .requestSchedulers()
                        .attach(this@LiveGroupJoinWaitPayActivity)
                        .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                            // The new group is opened by liveGroupInfo.groupId, so this relies on
                            // the group request having finished first.
                            override fun onSuccess(o: PayInfo) {
                                postEvent(Bus.LIVE_GROUP_REFRESH)
                                this@LiveGroupJoinWaitPayActivity.startActivity(LiveGroupActivity::class.java,
                                        mapOf("liveGroupId" to "${liveGroupInfo.groupId}"))
                                finish()
                            }
                        }.ui(ReqUi().loadingDialog(this@LiveGroupJoinWaitPayActivity, "请稍等").toast()))
            } else {
                // For a paid group the dialog shows the price and returns the chosen pay way. It
                // closes before requestPay starts.
                LiveGroupJoinPayDialog.Builder(this@LiveGroupJoinWaitPayActivity)
                        .setPayPrice(liveOrCodeInfo.liveObj?.money ?: 0f,
                                object : LiveGroupJoinPayDialog.OnPayClickListener {
                                    override fun onPayClick(dialog: Dialog, price: Float, payWay: Int) {
                                        dialog.dismiss()
                                        requestPay(payWay)
                                    }
                                }).create().show()
            }
        }

        // Runs after all handlers are wired; the content stays hidden while this request loads.
        requestLiveGroupInfo()
    }

    /**
     * Fetches the group by the QR's groupId and keeps only the inner groupObj, which must be
     * non-null or the `!!` throws.
     */
    private fun requestLiveGroupInfo() {
        requester().clientLiveGroupInfo("${liveOrCodeInfo.liveObj?.groupId}")
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                override fun onSuccess(o: LiveGroupInfo) {
                    liveGroupInfo = o.groupObj!!
                    notifyUiChanged()
                }
            }.ui(ReqUi().fadeIn(findViewById<LinearLayout>(R.id.layContent)).loadingDialog(this, "加载中")))
    }

    /**
     * Draws the guide card and the sight card from liveGroupInfo. Each section is skipped entirely
     * when its object is null.
     */
    private fun notifyUiChanged() {
        liveGroupInfo.let {

            it.guideObj?.let {
                findViewById<ImageView>(R.id.vAvatar).load(it.icon, it.circleCrop())
                findViewById<TextView>(R.id.vDisplayName).text = it.displayName()
                findViewById<ImageView>(R.id.vLevel).setImageResource(it.lvRes())
                findViewById<TextView>(R.id.vConcern).text = if (it.isFocus) "已关注" else "+ 关注"

                // 给个评分
                findViewById<TextView>(R.id.vScoreValue).text = "${it.evaScore()}"
                // The same evaluation score feeds both the number text and the ScoreView4 display.
                findViewById<ScoreView4>(R.id.layScore).set(it.evaScore())
            }

            it.liveInfoObj?.let {
                try {
                    // A blank or missing sightImage shows the blurred placeholder instead of
                    // loading anything.
                    if (!it.sightObj?.sightImage.isNullOrEmpty()) {
                        // A value starting with "http" is treated as a single URL and loaded with
                        // centre crop.
                        if (it.sightObj?.sightImage?.startsWith("http") == true) {
                            findViewById<ImageView>(R.id.vCover).load(it.sightObj?.sightImage!!, it.centerCrop())
                        } else {
                            // sightImage holds a JSON array of image URLs
                            val urls = it.fromJson<List<String>>(it.sightObj!!.sightImage!!,
                                    object : TypeToken<List<String>>() {}.type)
                            // Only the first URL of the list is shown. An empty list leaves the
                            // cover unchanged.
                            if (urls.isNotEmpty()) {
                                findViewById<ImageView>(R.id.vCover).load(urls[0])
                            }
                        }
                    } else {
                        // Any exception in the parse or load, such as malformed JSON, also falls
                        // back to this placeholder in the catch below.
                        findViewById<ImageView>(R.id.vCover).setImageResource(R.mipmap.live_scenic_cover_blur)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    findViewById<ImageView>(R.id.vCover).setImageResource(R.mipmap.live_scenic_cover_blur)
                }

                //景区
                if (it.sightObj?.cityName.isNullOrEmpty()) {
                    // Without a city the name is shown alone; with one it becomes "[city] name".
                    findViewById<TextView>(R.id.vScenicSpotName).text = "${it.sightObj?.sightName}"
                } else {
                    findViewById<TextView>(R.id.vScenicSpotName).text = "[${it.sightObj?.cityName}] ${it.sightObj?.sightName}"
                }

                // Progress above 100 is capped, so 130 shows as 100%. Values below 0 are shown as
                // given.
                findViewById<TextView>(R.id.vInfo).text = "估计讲解进度 ${if (it.liveProcess > 100) 100 else it.liveProcess}%"
            }
        }
    }

    /**
     * Pay way 1 goes through permissions and Alipay, and pay way 3 goes through the trade
     * password. Any other value does nothing.
     */
    internal fun requestPay(currPayWay: Int) {
        // The order is requested only after all listed permissions are granted. If any is denied,
        // nothing happens and no message is shown.
        if (currPayWay == 1) {
            requestPermissions(
                    arrayOf(
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer { allGranted ->
                if (allGranted) {
                    // Uses the same signature as the free join: md5 of groupId, sightId,
                    // isCustomizeSight and money concatenated.
                    val sign = Candy.md5("${liveOrCodeInfo.liveObj?.groupId}${liveOrCodeInfo.liveObj?.sightId}${liveOrCodeInfo.liveObj?.isCustomizeSight}${liveOrCodeInfo.liveObj?.money}")
                    // Sends the chosen pay way, an empty password and the intent's source.
                    requester().liveGroupJoinByPay(
                        "${liveOrCodeInfo.liveObj?.groupId}",
                        "${liveOrCodeInfo.liveObj?.sightId}",
                        "${liveOrCodeInfo.liveObj?.isCustomizeSight}",
                        currPayWay,
                        "${liveOrCodeInfo.liveObj?.money}",
                        "",
                        sign,
                        source
                    )
                            .requestSchedulers()
                            .attach(this@LiveGroupJoinWaitPayActivity)
                            .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                                override fun onSuccess(o: PayInfo) {
                                    // The server reply's payInfo string is handed to
                                    // AliPayManager. Only its success callback refreshes and
                                    // navigates; failure just shows a toast and keeps the screen
                                    // open.
                                    AliPayManager.pay(this@LiveGroupJoinWaitPayActivity, o.payInfo, object : AliPayManager.Callback {
                                        override fun onSuccess() {
                                            toast("支付成功")
                                            postEvent(Bus.LIVE_GROUP_REFRESH)
                                            // Navigation and finish run inside asyncTask after the
                                            // refresh event has been posted.
                                            this@LiveGroupJoinWaitPayActivity.asyncTask(Runnable {
                                                this@LiveGroupJoinWaitPayActivity.startActivity(LiveGroupActivity::class.java,
                                                        mapOf("liveGroupId" to "${liveGroupInfo.groupId}"))
                                                finish()
                                            })
                                        }

                                        override fun onFailure(t: Throwable?) {
                                            toast("支付失败")
                                        }
                                    })
                                }
                            }.ui(ReqUi().toast()))
                }
            })
        } else if (currPayWay == 3) {
            // Checks whether the user has a trade password before asking for one.
            requester().hasPayPassword()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo>() {
                        override fun onSuccess(o: HasPayPasswordInfo) {
                            // Only 1 means a password exists. Any other value leads to the prompt
                            // to set one.
                            if (o.isPayPassword == 1) {
                                PayPasswordDialog.Builder(this@LiveGroupJoinWaitPayActivity)
                                        .setOnInputCompletedListener(PayPasswordDialog.OnInputCompletedListener { dialog, code ->
                                            dialog.dismiss()
                                            // The entered code is sent with the request, along
                                            // with the same signature as the other joins and 1 in
                                            // the last position.
                                            val sign = Candy.md5("${liveOrCodeInfo.liveObj?.groupId}${liveOrCodeInfo.liveObj?.sightId}${liveOrCodeInfo.liveObj?.isCustomizeSight}${liveOrCodeInfo.liveObj?.money}")
                                            requester().liveGroupJoinByPay(
                                                "${liveOrCodeInfo.liveObj?.groupId}",
                                                "${liveOrCodeInfo.liveObj?.sightId}",
                                                "${liveOrCodeInfo.liveObj?.isCustomizeSight}",
                                                currPayWay,
                                                "${liveOrCodeInfo.liveObj?.money}",
                                                code,
                                                sign,
                                                1
                                            )
                                                    .requestSchedulers()
                                                    .attach(this@LiveGroupJoinWaitPayActivity)
                                                    .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                                                        override fun onSuccess(o: PayInfo) {
                                                            toast("支付成功")
                                                            // Besides the group refresh, this path also asks for
                                                            // the personal info to be refreshed.
                                                            postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                                                            postEvent(Bus.LIVE_GROUP_REFRESH)
                                                            this@LiveGroupJoinWaitPayActivity.asyncTask(Runnable {
                                                                this@LiveGroupJoinWaitPayActivity.startActivity(LiveGroupActivity::class.java,
                                                                        mapOf("liveGroupId" to "${liveGroupInfo.groupId}"))
                                                                finish()
                                                            })
                                                        }
                                                    }.ui(ReqUi().loadingDialog(this@LiveGroupJoinWaitPayActivity, "支付中").toast()))
                                        })
                                        .create().show()
                            } else {
                                // The user is offered a way to PayPasswordSetActivity with action
                                // "setPayPassword". Afterwards the join must be started again from
                                // the pay button.
                                AlertDialog.Builder(this@LiveGroupJoinWaitPayActivity)
                                        .setMessage("请先设置交易密码")
                                        .setPositiveButton("现在就去", DialogInterface.OnClickListener { dialog, _ ->
                                            dialog.dismiss()
                                            this@LiveGroupJoinWaitPayActivity.startActivity(PayPasswordSetActivity::class.java,
                                                    mapOf("action" to "setPayPassword"))
                                        })
                                        .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                                        .create().show()
                            }
                        }
                    }.ui(ReqUi().toast()))
        }
    }
}
