/*
 * Drives the tourist login screen, which offers phone-and-password login, phone-and-SMS-code login
 * and WeChat login, and on success opens MainActivity and closes itself. A tap on the switch
 * button runs an animation that slides one input panel out and the other in. Only when that
 * animation ends does currentLoginType flip, and that value decides which fields the submit button
 * reads and which analytics event is sent. Requesting an SMS code starts a countdown that keeps
 * the request button disabled; finish() saves the remaining seconds and the next onCreate resumes
 * them. WeChat login arrives as a bus event whose auth code is exchanged for user info before
 * touristController.loginWx is called.
 */
package com.garbelor.tourist.business.account

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.LoginEvent

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.spReadInt
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ParseErrorException
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SDKException
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.UnexpectedCodeException
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.utils.WXUserInfo
import com.garbelor.tourist.utils.WxHelper
import com.garbelor.tourist.view.AlertDialog
import com.garbelor.tourist.view.AppGuideHelper
import com.garbelor.tourist.view.SheetDialog
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.disposables.Disposable

/**
 * Screen state lives in the fields below and in the views; the enabled state of the request-code
 * button also marks whether a countdown is still running.
 */
class LoginActivity : BaseActivity() {

    // 普通账号密码登录设为1，短信验证码登录设为2
    private val LOGIN_TYPE_PASSWORD = 1
    private val LOGIN_TYPE_CODE = 2

    private val AREA_CODE_CHINA = "86" // 中国

    /**
     * Set in onCreate before any listener is registered, so every login call made from a click
     * finds it initialised.
     */
    private lateinit var touristController: TouristController
    /**
     * Replaced only by a RESULT_OK reply from PhoneAreaCodeActivity; used in the SMS request and
     * in the 11-character length check for China.
     */
    private var areaCode = AREA_CODE_CHINA
    private var areaName = "中国"
    private val INTERVAL_COUNTDOWN = 60
    /**
     * Seconds left before another code may be requested; reset to INTERVAL_COUNTDOWN on each
     * successful send and counted down by intervalCountdown.
     */
    private var countdown = INTERVAL_COUNTDOWN
    /**
     * Handle of the running tick task, disposed before a new one starts and when the count runs
     * out.
     */
    private var countdownTask: Disposable? = null
    /**
     * true means the password field masks its text; toggled by the eye icon.
     */
    private var passwordSecret = true
    /**
     * Changes only at the end of the switch animation, so during the animation it still names the
     * panel being left.
     */
    private var currentLoginType = LOGIN_TYPE_PASSWORD
    /**
     * Holds the latest switch animation so onDestroy can cancel it.
     */
    private var switchAnimator: ValueAnimator? = null

    /**
     * Wires every input and button, then resumes an unfinished SMS countdown and shows the
     * kicked-offline notice if the intent carries one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        touristController = TouristController(this as RxAppCompatActivity)
        findViewById<LinearLayout>(R.id.layPhoneAreaCode).setOnClickListener {
            // The chosen area comes back through onActivityResult under RequestCode.PHONE_AREA.
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }
        val vLogo = findViewById<ImageView>(R.id.vLoginLogo)
        Glide.with(this)
                .load(R.mipmap.login_logo_gif)
                .apply(RequestOptions()
                        .placeholder(R.mipmap.login_logo_gif)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(vLogo)
        val vLoginMore = findViewById<ImageView>(R.id.vLoginMore)
        // Ripple drawables need API 21 or later, so older devices keep the default background.
        if (Build.VERSION.SDK_INT >= 21) {
            vLoginMore.setBackgroundResource(R.drawable.black_ripple)
        }
        vLoginMore.setOnClickListener {
            // The overflow button opens a sheet with two entries: register, opened for a result,
            // and password reset, opened plainly.
            SheetDialog.Builder(this).addMenu("注册账号", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        vLoginMore.startActivityForResult(RegisterActivity::class.java, RequestCode.PHONE_AREA)
                    }).addMenu("找回密码", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        vLoginMore.startActivity(PwdResetActivity::class.java)
                    }).create().show()
        }
        // The first label is built from the defaults, giving 中国(+86) until another area is picked.
        findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        // 短信验证码登录——输入手机号码
        findViewById<EditText>(R.id.vPhoneNumber).apply {
            setOnClickListener {
                // A click re-applies the focused look, which covers a tap on a field that already
                // has focus and so gets no focus-change callback.
                this@LoginActivity.findViewById<View>(R.id.vPhoneNumberLine).setBackgroundColor(0xffffd100.toInt())
                this@LoginActivity.findViewById<ImageView>(R.id.vPhoneNumberClear).visibility = View.VISIBLE
            }
            // Underline colour and clear-icon visibility follow focus: one colour and a visible
            // icon with focus, the other colour and a gone icon without it.
            setOnFocusChangeListener { v, hasFocus ->
                this@LoginActivity.findViewById<View>(R.id.vPhoneNumberLine).setBackgroundColor(if (hasFocus) 0xffffd100.toInt() else 0xffaaaaaa.toInt())
                this@LoginActivity.findViewById<ImageView>(R.id.vPhoneNumberClear).visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }
        // Clears only the number; focus and styling stay as they are.
        findViewById<ImageView>(R.id.vPhoneNumberClear).setOnClickListener { findViewById<EditText>(R.id.vPhoneNumber).text.clear() }
        // 短信验证码登录——输入验证码
        findViewById<EditText>(R.id.vVerificationCode).apply {
            // Same focus styling as the phone field, but with no clear icon.
            setOnClickListener { this@LoginActivity.findViewById<View>(R.id.vVerificationCodeLine).setBackgroundColor(0xffffd100.toInt()) }
            setOnFocusChangeListener { v, hasFocus ->
                this@LoginActivity.findViewById<View>(R.id.vVerificationCodeLine).setBackgroundColor(if (hasFocus) 0xffffd100.toInt() else 0xffaaaaaa.toInt())
            }
        }
        findViewById<TextView>(R.id.vQueryVerificationCode).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
            // An empty number is rejected locally and no request is made.
            if (phoneNumber.isEmpty()) {
                toast("请输入手机号码")
            } else {
                // 请求签名：手机号加盐后取MD5
                val verify = "0" + Candy.md5(phoneNumber + "SMS_SIGN_SALT_PLACEHOLDER")
                // The request is tied to this activity's lifecycle and shows a loading dialog
                // naming the number. Only success starts the countdown, so after a failed send the
                // button stays usable.
                attach(requester().queryVerificationCode(verify, areaCode, phoneNumber, 2, 1).requestSchedulers(), this as RxAppCompatActivity)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                toast("验证码已发送至 $phoneNumber")
                                // Resets to the full 60 even if a resumed countdown was running;
                                // intervalCountdown disposes that earlier task.
                                countdown = INTERVAL_COUNTDOWN
                                intervalCountdown()
                            }
                        }.ui(ReqUi().loadingDialog(this, "正在向 $phoneNumber 发送验证码短信")))
            }
        }
        // 密码登录——输入手机号码
        findViewById<EditText>(R.id.vPhoneNumber2).apply {
            setOnClickListener {
                this@LoginActivity.findViewById<View>(R.id.vPhoneNumberLine2).setBackgroundColor(0xffffd100.toInt())
                this@LoginActivity.findViewById<ImageView>(R.id.vPhoneNumberClear2).visibility = View.VISIBLE
            }
            setOnFocusChangeListener { v, hasFocus ->
                this@LoginActivity.findViewById<View>(R.id.vPhoneNumberLine2).setBackgroundColor(if (hasFocus) 0xffffd100.toInt() else 0xffaaaaaa.toInt())
                this@LoginActivity.findViewById<ImageView>(R.id.vPhoneNumberClear2).visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }
        findViewById<ImageView>(R.id.vPhoneNumberClear2).setOnClickListener { findViewById<EditText>(R.id.vPhoneNumber2).text.clear() }
        // 密码登录——输入密码
        findViewById<EditText>(R.id.vPassword).apply {
            setOnClickListener { this@LoginActivity.findViewById<View>(R.id.vPasswordLine).setBackgroundColor(0xffffd100.toInt()) }
            setOnFocusChangeListener { v, hasFocus ->
                this@LoginActivity.findViewById<View>(R.id.vPasswordLine).setBackgroundColor(if (hasFocus) 0xffffd100.toInt() else 0xffaaaaaa.toInt())
            }
        }
        // Each tap flips masking: PasswordTransformationMethod hides the characters and
        // HideReturnsTransformationMethod shows them.
        findViewById<ImageView>(R.id.vPasswordSecret).setOnClickListener {
            passwordSecret = !passwordSecret
            findViewById<ImageView>(R.id.vPasswordSecret).setImageResource(if (passwordSecret) R.mipmap.login_password_hide else R.mipmap.login_password_show)
            findViewById<EditText>(R.id.vPassword).transformationMethod = if (passwordSecret) PasswordTransformationMethod.getInstance() else HideReturnsTransformationMethod.getInstance()
            // Swapping the transformation can move the cursor, so it is put back at the end of the
            // text.
            findViewById<EditText>(R.id.vPassword).setSelection(findViewById<EditText>(R.id.vPassword).text.length)
        }
        // 切换登录方式
        findViewById<TextView>(R.id.vSwitchLoginType).setOnClickListener { switchLoginType() }
        // 登录
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            // Which inputs are read depends on currentLoginType, so a tap during the switch
            // animation still reads the panel being left.
            if (currentLoginType == LOGIN_TYPE_PASSWORD) {
                val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber2).text.toString()
                val password = findViewById<EditText>(R.id.vPassword).text.toString()
                when {
                    phoneNumber.isEmpty() -> toast("请输入手机号码")
                    password.isEmpty() -> toast("请输入密码")
                    // A password shorter than 6 characters is rejected locally with the combined
                    // phone-or-password message, and no request is made.
                    password.length < 6 -> toast("手机号或密码错误")
                    else -> {
                        // The click event is recorded before the request, so it counts attempts
                        // rather than successes.
                        analyticsOnEvent("login_click_id")
                        requestLogin(phoneNumber, currentLoginType, password, "")
                    }
                }
            } else if (currentLoginType == LOGIN_TYPE_CODE) {
                val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
                val verificationCode = findViewById<EditText>(R.id.vVerificationCode).text.toString()
                when {
                    phoneNumber.isEmpty() -> toast("请输入手机号码")
                    verificationCode.isEmpty() -> toast("请输入验证码")
                    // && binds tighter than ||, so this reads (China area and fewer than 11
                    // characters) or a code under 4 characters. For example, area 86 with 10
                    // digits fails, while area 44 with 10 digits and a 4-digit code passes.
                    areaCode == AREA_CODE_CHINA && phoneNumber.length < 11 || verificationCode.length < 4 -> toast("手机号或验证码错误")
                    else -> {
                        analyticsOnEvent("login_click_id")
                        // In SMS mode the password is sent empty; in password mode the SMS code is
                        // sent empty.
                        requestLogin(phoneNumber, currentLoginType, "", verificationCode)
                    }
                }
            }
        }
        // 微信快捷登录
        findViewById<ImageView>(R.id.vWxLogin).setOnClickListener {
            // Only starts the WeChat authorisation; this screen handles the result when it returns
            // through handleBusEventImpl as WX_LOGIN_CALLBACK.
            WxHelper.login()
        }

        // 判断是否上次倒计时未完
        val lastCountdownTimeStamp = spReadLong("fun", "login_queryVerificationCode_timestamp")
        val lastCountdown = spReadInt("fun", "login_queryVerificationCode_countdown")
        // Resumes only if the saved window has not passed. For example, a saved countdown of 45
        // with 20000 ms elapsed gives 20000 < 45000, so countdown becomes 45 - 20 = 25.
        if (System.currentTimeMillis() - lastCountdownTimeStamp < lastCountdown * 1000) {
            countdown = lastCountdown - ((System.currentTimeMillis() - lastCountdownTimeStamp) / 1000).toInt()
            intervalCountdown()
        }
        asyncTask(Runnable {
            // 判断是否显示引导
            AppGuideHelper.show(this@LoginActivity, "login_register")
        })
        // The extra holds a millisecond timestamp as text, divided by 1000 below for display; an
        // absent or empty extra means 0, which shows no dialog.
        val rongKickTo = if (intent.getStringExtra("rongKick").isNullOrEmpty()) 0L else intent.getStringExtra("rongKick")!!.toLong()
        if (rongKickTo != 0L) {
            // The notice cannot be cancelled, so it stays until confirmed; confirming writes 0 to
            // the stored kicked-offline flag.
            AlertDialog.Builder(this)
                    .setMessage("你的游客账号于${rongKickTo.div(1000).convertToTimeInfo("message")}在其它移动设备上登录。如果这不是你的操作，你的密码已经泄露。建议修改密码后重新登录，联系客服了解详情。")
                    .setCancelable(false)
                    .setPositiveButton("确定", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        spWrite("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT", 0L)
                    }).create().show()
        }
    }

    /**
     * Only a RESULT_OK reply to PHONE_AREA updates the area, and both extras are required.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            areaCode = data!!.getStringExtra("phoneAreaCode")!!
            areaName = data.getStringExtra("phoneAreaName")!!
            findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        }
    }

    override fun finish() {
        super.finish()
        // The exit animation is set right after super.finish so it applies to this close.
        overridePendingTransition(R.anim.keep_origin, R.anim.slide_out_bottom)
        // 倒计时未完成，保存进度
        if (!findViewById<TextView>(R.id.vQueryVerificationCode).isEnabled) {
            spWrite("fun", "login_queryVerificationCode_timestamp", System.currentTimeMillis())
            spWrite("fun", "login_queryVerificationCode_countdown", countdown)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a switch animation that is still running, so its listeners no longer touch the
        // views.
        switchAnimator?.cancel()
    }

    /** 间隔计时 */
    private fun intervalCountdown() {
        // Disables the button and shows the current count at once, before the first tick arrives.
        findViewById<TextView>(R.id.vQueryVerificationCode).apply {
            isEnabled = false
            text = "" + countdown
            setTextColor(0xffaaaaaa.toInt())
        }
        // Disposing any earlier task first keeps a single ticker; otherwise two tasks would each
        // decrement countdown on every tick.
        countdownTask?.dispose()
        countdownTask = asyncInterval(1, 1, Runnable {
            // The decrement comes before the check, so starting at 60 the button shows 59, 58 and
            // so on, and it re-enables on the tick that brings the count to 0.
            --countdown
            val vQueryVerificationCode = findViewById<TextView>(R.id.vQueryVerificationCode)
            // Below 1 the task stops itself and restores the request label and colour, which also
            // tells finish() there is nothing to save.
            if (countdown < 1) {
                countdownTask?.dispose()
                vQueryVerificationCode.apply {
                    isEnabled = true
                    text = "免费获取"
                    setTextColor(0xffffd100.toInt())
                }
            } else {
                vQueryVerificationCode.apply {
                    isEnabled = false
                    text = "" + countdown
                    setTextColor(0xffaaaaaa.toInt())
                }
            }
        })
    }

    /** @see [currentLoginType] */
    private fun switchLoginType() {
        // The animator runs percent from 0 to 1 over 300 ms. The same update code serves both
        // directions, keyed on the type being left.
        switchAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener {
                val percent = it.animatedValue as Float
                if (currentLoginType == LOGIN_TYPE_PASSWORD) {
                    findViewById<LinearLayout>(R.id.vLoginByCode).apply {
                        // The incoming panel slides from screenWidth to 0 while its alpha rises
                        // from 0.1 to 1. The outgoing panel slides from 0 to -screenWidth while
                        // its alpha falls from 1 to 0.1. At percent 0.5 both are half a screen off
                        // and alpha is 0.55.
                        translationX = Candy.screenWidth * (1 - percent)
                        alpha = (percent * 0.9 + 0.1).toFloat()
                    }
                    findViewById<LinearLayout>(R.id.vLoginByPassword).apply {
                        translationX = Candy.screenWidth * (0 - percent)
                        alpha = (1 - percent * 0.9).toFloat()
                    }
                } else {
                    findViewById<LinearLayout>(R.id.vLoginByPassword).apply {
                        translationX = Candy.screenWidth * (1 - percent)
                        alpha = (percent * 0.9 + 0.1).toFloat()
                    }
                    findViewById<LinearLayout>(R.id.vLoginByCode).apply {
                        translationX = Candy.screenWidth * (0 - percent)
                        alpha = (1 - percent * 0.9).toFloat()
                    }
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                // Before the first frame, places the incoming panel just past the right edge,
                // makes it visible and sets the switch label to name the mode being left.
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    if (currentLoginType == LOGIN_TYPE_PASSWORD) {
                        findViewById<LinearLayout>(R.id.vLoginByCode).translationX = Candy.screenWidth.toFloat()
                        findViewById<LinearLayout>(R.id.vLoginByCode).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.vSwitchLoginType).text = "账号密码登录"
                    } else if (currentLoginType == LOGIN_TYPE_CODE) {
                        findViewById<LinearLayout>(R.id.vLoginByPassword).translationX = Candy.screenWidth.toFloat()
                        findViewById<LinearLayout>(R.id.vLoginByPassword).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.vSwitchLoginType).text = "短信验证码登录"
                    }
                    // Disabled for the whole run so a second tap cannot start an overlapping
                    // animation.
                    findViewById<TextView>(R.id.vSwitchLoginType).isEnabled = false
                    // 清除所有焦点，恢复状态
                    findViewById<EditText>(R.id.vPhoneNumber).clearFocus()
                    findViewById<EditText>(R.id.vPassword).clearFocus()
                    findViewById<EditText>(R.id.vPhoneNumber2).clearFocus()
                    findViewById<EditText>(R.id.vVerificationCode).clearFocus()
                    // Focus moves to the submit button so no input keeps its focused styling or
                    // its clear icon.
                    findViewById<TextView>(R.id.vSubmit).requestFocus()
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // The flip happens here, after the last frame; the outgoing panel is then set
                    // GONE and the switch button is enabled again.
                    currentLoginType = if (currentLoginType == LOGIN_TYPE_PASSWORD) LOGIN_TYPE_CODE else LOGIN_TYPE_PASSWORD
                    if (currentLoginType == LOGIN_TYPE_PASSWORD) {
                        findViewById<LinearLayout>(R.id.vLoginByCode).visibility = View.GONE
                    } else if (currentLoginType == LOGIN_TYPE_CODE) {
                        findViewById<LinearLayout>(R.id.vLoginByPassword).visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.vSwitchLoginType).isEnabled = true
                }
            })
            start()
        }
    }

    /**
     * 统计登录事件
     * @param e 如果success为失败，可传入相应的错误或者异常对象
     */
    private fun analyticsLoginEvent(success: Boolean, e: Throwable? = null) {
        // The event method is password or sms, taken from currentLoginType, with the same client
        // and userType pairs; a throwable adds an err pair through parseError.
        if (currentLoginType == LOGIN_TYPE_PASSWORD) {
            val lEvent = LoginEvent("password", success).apply {
                addKeyValue("client", "android")
                addKeyValue("userType", "游客")
            }
            if (e != null) {
                parseError(lEvent, e)
            }
            JAnalyticsInterface.onEvent(App.get(), lEvent)
        } else if (currentLoginType == LOGIN_TYPE_CODE) {
            val lEvent = LoginEvent("sms", success).apply {
                addKeyValue("client", "android")
                addKeyValue("userType", "游客")
            }
            if (e != null) {
                parseError(lEvent, e)
            }
            JAnalyticsInterface.onEvent(App.get(), lEvent)
        }
    }

    private fun parseError(event: LoginEvent, e: Throwable) {
        // Prefixes the message with the exception category. For example, a ParseErrorException
        // with message bad json gives err = ParseError [bad json], and any other throwable falls
        // to Exception [...].
        when (e) {
            is UnexpectedCodeException -> event.addKeyValue("err", "UnexpectedCode [${e.message}]")
            is ParseErrorException -> event.addKeyValue("err", "ParseError [${e.message}]")
            is SDKException -> event.addKeyValue("err", "SDK [${e.message}]")
            else -> event.addKeyValue("err", "Exception [${e.message}]")
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only WX_LOGIN_CALLBACK is handled here; its obj must be a SendAuth.Resp for the cast to
        // succeed.
        if (event.act == Bus.WX_LOGIN_CALLBACK) {
            val authResp = event.obj as SendAuth.Resp
            val code = authResp.code
            requestQueryWxUserInfo(code)
        }
    }

    private fun requestQueryWxUserInfo(code: String) {
        // Exchanges the code for OAuth2 data, then flatMaps into the user-info request, so a
        // failure in either step lands in the single error branch.
        attach(WxHelper.rxQuestQueryWxOAuth2(code).flatMap { authResp ->
            WxHelper.rxQuestQueryWXUserInfo(authResp)
        }.requestSchedulers(), this as RxAppCompatActivity).subscribe({ mWXUserInfo ->
            requestLoginWx(mWXUserInfo)
        }, {
            toast("微信用户资料获取失败")
        })
    }

    private fun requestLoginWx(mWXUserInfo: WXUserInfo) {
        // Sends the WeChat identity fields to loginWx, and the submit button is passed to ReqUi
        // while the request runs.
        touristController.loginWx(mWXUserInfo.openid, mWXUserInfo.nickname, 1, "${mWXUserInfo.unionid}",
                "${mWXUserInfo.headimgurl}", "${mWXUserInfo.sex}", object : SimpleObserver<TouristInfo, TouristInfo>() {
                    // Success logs a wechat login event, tags crash reports with the openid, then
                    // opens MainActivity and closes this screen.
                    override fun onSuccess(o: TouristInfo) {
                        val lEvent = LoginEvent("wechat", true).apply {
                            addKeyValue("client", "android")
                            addKeyValue("userType", "游客")
                        }
                        JAnalyticsInterface.onEvent(App.get(), lEvent)
                        CrashReport.putUserData(App.get(), "openId", mWXUserInfo.openid)
                        this@LoginActivity.startActivity(MainActivity::class.java)
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        analyticsLoginEvent(false, e)
                        // The wechat failure event also carries an err pair built by parseError.
                        val lEvent = LoginEvent("wechat", false).apply {
                            addKeyValue("client", "android")
                            addKeyValue("userType", "游客")
                        }
                        parseError(lEvent, e)
                        JAnalyticsInterface.onEvent(App.get(), lEvent)
                    }
                }.ui(ReqUi().disable(findViewById<TextView>(R.id.vSubmit)))
        )
    }

    /**
     * 发起登录
     */
    private fun requestLogin(phoneNumber: String, loginType: Int, password: String, smsCode: String) {
        // Both phone modes go through touristController.login, and loginType decides which
        // credential is filled.
        touristController.login(phoneNumber, loginType, password, smsCode, 1, 1, object : SimpleObserver<TouristInfo, TouristInfo>() {
            override fun onSuccess(o: TouristInfo) {
                analyticsLoginEvent(true, null)
                // Tags crash reports with the current user's telephone, or unknown when none is
                // set, before MainActivity opens and this screen finishes.
                CrashReport.putUserData(App.get(), "userTel", App.get().currentUser?.telephone?: "unknown")
                this@LoginActivity.startActivity(MainActivity::class.java)
                finish()
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                analyticsLoginEvent(false, e)
            }
        }.ui(ReqUi().loadingDialog(this, "正在登录中", false).disable(findViewById<TextView>(R.id.vSubmit))))
    }

}
