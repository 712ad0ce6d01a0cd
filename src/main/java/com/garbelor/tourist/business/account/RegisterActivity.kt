/*
 * Drives a phone-number registration screen: the user picks a country code, requests an SMS
 * verification code, types a password and accepts the terms before submitting. Requesting a code
 * starts a cooldown that disables the request button. finish() saves what is left of the cooldown
 * to shared preferences and onCreate resumes it, so leaving and reopening the screen does not skip
 * the wait. Submission runs local checks in a fixed order, then hands the fields to
 * TouristController with an observer that records analytics and either moves on to account
 * completion or closes the screen.
 */
package com.garbelor.tourist.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.RegisterEvent

import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.Linker
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.spReadInt
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SDKException
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.WebActivity
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.register_activity.*

import java.util.regex.Pattern

/**
 * The password-visibility and terms-agreement flags are locals captured by the listeners in
 * onCreate, so they start over whenever the activity is recreated.
 */
class RegisterActivity : BaseActivity() {

    private lateinit var touristController: TouristController

    /**
     * These are the defaults shown before an area is picked; onActivityResult replaces both, and
     * areaCode goes out with the code request and the registration request.
     */
    var areaCode = "86"
    private var areaName = "中国"
    val INTERVAL_COUNTDOWN = 60
    /**
     * Remaining cooldown; set back to INTERVAL_COUNTDOWN after a successful send, or computed from
     * the saved values in onCreate.
     */
    var countdown = INTERVAL_COUNTDOWN
    /**
     * Kept so a new countdown can cancel the old ticker and the ticker can stop itself when it
     * reaches zero.
     */
    private var countdownTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_activity)

        touristController = TouristController(this)

        vTitle.paint.isFakeBoldText = true
        layPhoneAreaCode.setOnClickListener {
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }
        tPhoneAreaCode.text = "$areaName(+$areaCode)"
        vPhoneNumber.setOnClickListener {
            vPhoneNumberLine.setBackgroundColor(0xFFFFD100.toInt())
            vPhoneNumberClear.visibility = View.VISIBLE
        }
        // Matches the click highlight, and the clear button is visible only while the field has
        // focus.
        vPhoneNumber.setOnFocusChangeListener { v, hasFocus ->
            vPhoneNumberLine.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
            vPhoneNumberClear.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }
        vPhoneNumberClear.setOnClickListener {
            vPhoneNumber.text.clear()
        }

        vVerificationCode.setOnClickListener {
            vVerificationCodeLine.setBackgroundColor(0xFFFFD100.toInt())
        }
        vVerificationCode.setOnFocusChangeListener { v, hasFocus ->
            vVerificationCodeLine.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
        }
        // An empty number is rejected locally; otherwise the cooldown starts only in onSuccess, so
        // a failed send leaves the button enabled for a retry.
        vQueryVerificationCode.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            if (phoneNumber.length == 0) toast("请输入手机号码")
            else {
                // request signature: salted MD5 of the phone number
                val sign = "0" + Candy.md5(phoneNumber + "YOUR_SMS_SIGN_SALT")
                requester().queryVerificationCode(sign, areaCode, phoneNumber, 1, 1)
                        .requestSchedulers().attach(this)
                        .subscribe(object: SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(t: EmptyEntity) {
                                toast("验证码已发送至 $phoneNumber")
                                countdown = INTERVAL_COUNTDOWN
                                intervalCountdown()
                            }
                        }.ui(ReqUi().loadingDialog(this, "正在向 $phoneNumber 发送验证码短信")))
            }
        }

        // Each tap flips this flag and swaps the icon and the transformation method together, so
        // the icon always matches how the text is shown.
        var passwordSecret = true
        vPassword.setOnClickListener {
            vPasswordLine.setBackgroundColor(0xFFFFD100.toInt())
        }
        vPassword.setOnFocusChangeListener { v, hasFocus ->
            vPasswordLine.setBackgroundColor(if (hasFocus) 0xFFFFD100.toInt() else 0xFFAAAAAA.toInt())
        }
        vPasswordSecret.setOnClickListener {
            passwordSecret = !passwordSecret
            vPasswordSecret.setImageResource(if (passwordSecret) R.mipmap.login_password_hide else R.mipmap.login_password_show)
            vPassword.transformationMethod =
                    if (passwordSecret) PasswordTransformationMethod.getInstance()
                    else HideReturnsTransformationMethod.getInstance()
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped.
            vPassword.setSelection(vPassword.text.length)
        }

        var isRuleAgree = false
        vAgree.setOnClickListener {
            isRuleAgree = !isRuleAgree
            vAgree.setImageResource(if (isRuleAgree) R.mipmap.checkbox_selected2 else R.mipmap.checkbox_normal2)
        }
        // Checks stop at the first failure, each with its own toast; the invite code is optional
        // and is passed on even when empty.
        vSubmit.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            val code = vVerificationCode.text.toString()
            val password = vPassword.text.toString()
            val inviteCode = vInviteCode.text.toString()
            if (phoneNumber.length == 0) toast("请输入手机号码")
            else if (code.length == 0) toast("请输入验证码")
            else if (!assertPassword(password)) {

            } else if (!isRuleAgree) toast("请先勾选同意")
            else {
                analyticsOnEvent("register_click_id")
                requestRegister(phoneNumber, password, code, inviteCode, areaCode)
            }
        }

        vRule1.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf("title" to "用户使用条款",
                    "url" to Linker.ruleUser, "share" to false.toString()))
        }
        vRule2.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf("title" to "隐私政策",
                    "url" to Linker.rulePrivacy, "share" to false.toString()))
        }

        // The saved values are only present if a previous instance finished with a cooldown still
        // running.
        val lastCountdownTimeStamp = spReadLong("fun", "register_queryVerificationCode_timestamp")
        val lastCountdown = spReadInt("fun", "register_queryVerificationCode_countdown")
        // Example: a screen finished with countdown 45 and reopened 10000 ms later gives 10000 <
        // 45000, so countdown becomes 45 - 10 = 35 and the ticker resumes from there.
        if (System.currentTimeMillis() - lastCountdownTimeStamp < lastCountdown*1000) {
            countdown = lastCountdown - ((System.currentTimeMillis() - lastCountdownTimeStamp) / 1000).toInt()
            intervalCountdown()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK both extras must be present, since the !! operators throw otherwise.
            areaCode = data?.getStringExtra("phoneAreaCode")!!
            areaName = data.getStringExtra("phoneAreaName")!!
            tPhoneAreaCode.text = "$areaName(+$areaCode)"
        }
    }

    /**
     * A disabled request button means a cooldown is running; only then are the leave time and
     * remaining count stored for onCreate to restore.
     */
    override fun finish() {
        super.finish()
        if (!vQueryVerificationCode.isEnabled) {
            spWrite("fun", "register_queryVerificationCode_timestamp", System.currentTimeMillis())
            spWrite("fun", "register_queryVerificationCode_countdown", countdown)
        }
    }

    /**
     * Any previous ticker is disposed first so two never decrement the same counter. Trace from 3:
     * the button shows 3, then the ticks show 2 and 1, and the tick that reaches 0 re-enables it,
     * so a full cooldown lasts INTERVAL_COUNTDOWN ticks.
     */
    internal fun intervalCountdown() {
        vQueryVerificationCode.isEnabled = false
        vQueryVerificationCode.text = "$countdown"
        vQueryVerificationCode.setTextColor(0xFFAAAAAA.toInt())
        countdownTask?.dispose()
        countdownTask = asyncInterval(1, 1, Runnable {
            countdown--
            if (countdown < 1) {
                countdownTask?.dispose()
                vQueryVerificationCode.isEnabled = true
                vQueryVerificationCode.text = "免费获取"
                vQueryVerificationCode.setTextColor(0xFFFFD100.toInt())
            } else {
                vQueryVerificationCode.isEnabled = false
                vQueryVerificationCode.text = "$countdown"
                vQueryVerificationCode.setTextColor(0xFFAAAAAA.toInt())
            }
        })
    }

    /**
     * Reports the registration outcome to JAnalytics as an sms registration tagged with client and
     * user type; called with true from onSuccess and false from onError.
     */
    internal fun analyticsRegisterEvent(success: Boolean) {
        val rEvent = RegisterEvent("sms", success)
        rEvent.addKeyValue("client", "android")
                .addKeyValue("userType", "导游")
        JAnalyticsInterface.onEvent(App.get(), rEvent)
    }

    /**
     * Rules are checked in this order and the first one that fails shows its toast and yields
     * false.
     */
    private fun assertPassword(pwd: String) = when {
        pwd.contains(" ") -> {
            toast("密码不能包含空格"); false
        }
        pwd.length < 8 || pwd.length > 20 -> {
            toast("密码长度要求8-20位"); false
        }
        else -> {
            // The lookaheads reject passwords made only of letters, only digits, or only symbols
            // and underscores: "abcdefgh" and "12345678" fail, while "abcd1234" and "abc!defg"
            // pass.
            val p = Pattern.compile("^(?![A-Za-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{8,20}$")
            p.matcher(pwd).matches().apply {
                if (!this) this@RegisterActivity.toast("密码需包含字母、数字、符号中至少两种")
            }
        }
    }

    private fun requestRegister(phoneNumber: String, password: String, smsCode: String, inviteCode: String, areaCode: String) {
        val button = vSubmit
        val callback = object : SimpleObserver<TouristInfo, TouristInfo>() {
            override fun onSuccess(t: TouristInfo) {
                // On success this notifies REGISTER listeners, logs analytics, tags crash reports
                // with the current user's phone, asks LoginActivity to finish through a FINISH
                // event carrying its simple name, then opens AccountInfoCompleteActivity and
                // closes this screen.
                postEvent(Bus.REGISTER)
                analyticsRegisterEvent(true)
                CrashReport.putUserData(App.get(), "userTel", App.get().getCurrentUser()?.telephone ?: "unknown")
                postEvent(Bus.FINISH, LoginActivity::class.java.simpleName)
                this@RegisterActivity.startActivity(AccountInfoCompleteActivity::class.java)
                finish()
            }

            // A failure is always logged; only an SDKException schedules this screen to finish
            // after a 1000 delay, and other errors leave it open for another try.
            override fun onError(e: Throwable) {
                super.onError(e)
                analyticsRegisterEvent(false)
                if (e is SDKException) {
                    this@RegisterActivity.asyncTask(Runnable { this@RegisterActivity.finish() }, 1000)
                }
            }
        }.ui(ReqUi().loadingDialog(this, "注册中", false).disable(button))
        touristController.register(phoneNumber, password, smsCode, inviteCode, areaCode, callback)
    }

}
