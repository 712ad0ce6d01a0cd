/*
 * Handles tourist sign-in. register, loginWx and login each send a request tied to holder's
 * lifecycle and pass a successful TouristInfo to refreshGuideProperties. refreshGuideProperties
 * stores the login identifiers in the "account" preferences, binds a JPush alias, connects
 * RongIMClient and then calls queryTouristInfo. So the caller's callback gets onSuccess and
 * onComplete from the follow-up profile query, not from the login request. onError comes from
 * whichever request fails first.
 */
package com.garbelor.tourist.business.account

import cn.jpush.android.api.JPushInterface
import com.garbelor.tourist.App
import com.garbelor.tourist.Bus
import com.garbelor.tourist.currUser
import com.garbelor.tourist.logd
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.TouristInfo
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.rong.imlib.RongIMClient

class TouristController(internal val holder: RxAppCompatActivity) {


    fun register(
        phoneNumber: String,
        password: String,
        smsCode: String,
        inviteCode: String,
        areaCode: String,
        callback: SimpleObserver<TouristInfo, TouristInfo>
    ) {
        // A successful registration is not forwarded directly. The callback hears about it only
        // after refreshGuideProperties and the profile query finish.
        requestSchedulers(
            flatted = requester().register(
                phoneNumber,
                password,
                smsCode,
                inviteCode,
                1,
                1,
                areaCode
            )
        ).attach(holder).subscribe(object : SimpleObserver<TouristInfo, TouristInfo>() {
            override fun onSuccess(o: TouristInfo) {
                refreshGuideProperties(o, callback)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                callback.onError(e)
            }

        }.ui(ReqUi().toast()))
    }

    fun loginWx(
        openId: String, userName: String, userType: Int,
        unionid: String, icon: String, gender: String,
        callback: SimpleObserver<TouristInfo, TouristInfo>
    ) {
        // Unlike register and login, this subscription sets no ReqUi toast.
        requestSchedulers(
            flatted = requester().loginWx(
                openId,
                userName,
                userType,
                unionid,
                icon,
                gender
            )
        ).attach(holder).subscribe(object : SimpleObserver<TouristInfo, TouristInfo>() {
            override fun onSuccess(o: TouristInfo) {
                refreshGuideProperties(o, callback)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                callback.onError(e)
            }

        })
    }

    fun login(
        platformId: String, loginType: Int, password: String?, smsCode: String?, platform: Int, userType: Int,
        callback: SimpleObserver<TouristInfo, TouristInfo>
    ) {
        // password and smsCode may be null and are forwarded as given.
        requestSchedulers(flatted = requester().login(platformId, loginType, password, smsCode, platform, userType))
            .attach(holder)
            .subscribe(object : SimpleObserver<TouristInfo, TouristInfo>() {
                override fun onSuccess(o: TouristInfo) {
                    refreshGuideProperties(o, callback)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    callback.onError(e)
                }
            }.ui(ReqUi().toast()))
    }

    /**
     * Runs after any successful login or registration. A null platformId throws before anything is
     * written. A null areaCode throws after platformId has already been stored. A missing RYToken
     * or openId is stored as an empty string, so those keys are overwritten on every login. The
     * alias bind and IM connect are not awaited before the profile query starts.
     */
    private fun refreshGuideProperties(
        o: TouristInfo,
        callback: SimpleObserver<TouristInfo, TouristInfo>
    ) {
        val userObj = o.userObj
        val platformId = userObj.platformId ?: throw NullPointerException()
        spWrite("account", "last_login_telephone", platformId)
        val areaCode = userObj.areaCode ?: throw NullPointerException()
        spWrite("account", "last_login_area_code", areaCode)
        val ryToken = userObj.RYToken ?: ""
        spWrite("account", "last_login_ry_token", ryToken)
        val openId = o.userObj.openId ?: ""
        spWrite("account", "last_login_open_id", openId)
        internalJPushAliasBind("${userObj.userId}")
        // Passes the raw nullable token, not the empty-string fallback, so a missing token skips
        // the IM connection.
        internalRongCouldLogin(userObj.RYToken)
        queryTouristInfo(userObj.userId, callback)
    }

    /**
     * The visitorObj becomes App's current user before callback.onSuccess runs, so the callback
     * sees the updated user.
     */
    fun queryTouristInfo(userId: Long, callback: SimpleObserver<TouristInfo, TouristInfo>) {
        requestSchedulers(flatted = requester().queryTouristInfo(userId))
            .attach(holder)
            .subscribe(object : SimpleObserver<TouristInfo, TouristInfo>() {
                override fun onSuccess(o: TouristInfo) {
                    val visitor = o.visitorObj
                    App.get().currentUser = visitor
                    // If either count is null, this throws. Example: 2 group reviews waiting and 0
                    // sight reviews gives 2, which posts true; both 0 posts false.
                    val waitEvaCount = currUser().let {
                        (it.waitEvaGroupNum ?: throw NullPointerException()) +
                                (it.waitEvaSightNum ?: throw NullPointerException())
                    }
                    if (waitEvaCount != 0)
                        postEvent(Bus.WAIT_EVA_COUNT, true)
                    else
                        postEvent(Bus.WAIT_EVA_COUNT, false)
                    callback.onSuccess(o)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    callback.onError(e)
                }

                // Only this observer forwards onComplete, so login callbacks see completion only
                // once the profile has loaded.
                override fun onComplete() {
                    super.onComplete()
                    callback.onComplete()
                }
            }.ui(ReqUi().toast()))
    }


    /**
     * A null token skips connect, but the log line above still prints. Connect results are only
     * logged and never reach the login callback.
     */
    private fun internalRongCouldLogin(RYToken: String?) {
        logd("ApiServiceImpl RongIMClient.connect")
        RYToken?.let {
            RongIMClient.connect(
                it,
                object : RongIMClient.ConnectCallback() {
                    override fun onTokenIncorrect() {
                        logd("ApiServiceImpl RongIMClient.connect onTokenIncorrect")
                    }

                    override fun onSuccess(s: String) {
                        logd("ApiServiceImpl RongIMClient.connect success")
                    }

                    override fun onError(e: RongIMClient.ErrorCode) {
                        loge("ApiServiceImpl RongIMClient.connect Error [$e]")
                    }

                })
        }
    }

    /**
     * The alias is the user id as text, for example 1024 becomes "1024", set with a fixed sequence
     * number of 1.
     */
    private fun internalJPushAliasBind(userId: String) {
        logd("ApiServiceImpl JPushInterface.setAlias 1 $userId")
        JPushInterface.setAlias(App.get(), 1, userId)
    }
}
