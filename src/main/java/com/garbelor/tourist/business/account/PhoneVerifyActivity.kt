/*
 * Checks the user with an SMS code sent to the phone number saved at login, then opens the pay
 * password screen with the action and the accepted code. One button asks for a code and, on
 * success, starts a 60 second countdown that keeps it disabled. The submit button has the server
 * check the typed code before moving on. countdown and countdownTask are shared by the request
 * callback and intervalCountdown, and countdown must be reset before intervalCountdown is called.
 */
package com.garbelor.tourist.business.account

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.business.profile.PayPasswordSetActivity

import io.reactivex.disposables.Disposable

/**
 * 验证登录手机号（短信验证码），通过后打开 PayPasswordSetActivity（action, smsCode）。
 * Extra action: defaults to "changePayPassword".
 */
class PhoneVerifyActivity : BaseActivity() {

    // queryVerificationCode / assertVerifyCodeRight type for the pay password; no caller in the
    // tree gives this value, 4 is assumed.
    private val SMS_TYPE_PAY_PASSWORD = 4

    /**
     * Number of seconds the request button stays disabled after a code is sent.
     */
    private val INTERVAL_COUNTDOWN = 60
    private var countdown = INTERVAL_COUNTDOWN
    /**
     * Kept so that starting a new countdown can cancel the one still running.
     */
    private var countdownTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_verify_activity)
        layTitle?.title("验证手机号")

        val action = intent.getStringExtra("action") ?: "changePayPassword"
        // The phone and area code saved at login.
        val phone = spReadString("account", "last_login_telephone")
        // With no saved area code, 86 is shown and sent.
        val areaCode = spReadString("account", "last_login_area_code", "86")
        findViewById<TextView>(R.id.vPhone).text = "+$areaCode $phone"

        findViewById<TextView>(R.id.vQueryVerificationCode).setOnClickListener {
            // With no saved phone there is nothing to send to, so the user is told to log in again
            // and no request is made.
            if (phone.isEmpty()) {
                toast("未找到登录手机号，请重新登录")
                return@setOnClickListener
            }
            // The request signature is "0" followed by the MD5 of the phone number joined with a
            // fixed salt string.
            val sign = "0" + Candy.md5(phone + "YOUR_SMS_SIGN_SALT")
            requester().queryVerificationCode(sign, areaCode, phone, SMS_TYPE_PAY_PASSWORD, 1)
                    .requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            toast("验证码已发送至 $phone")
                            // Reset before each countdown, so a second successful send restarts at
                            // 60 instead of continuing the old count.
                            countdown = INTERVAL_COUNTDOWN
                            intervalCountdown()
                        }
                    }.ui(ReqUi().loadingDialog(this, "正在向 $phone 发送验证码短信")))
        }

        val vSubmit = findViewById<TextView>(R.id.vSubmit)
        vSubmit.setOnClickListener {
            val code = findViewById<EditText>(R.id.vVerificationCode).text.toString()
            if (code.isEmpty()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            requester().assertVerifyCodeRight(phone, code, SMS_TYPE_PAY_PASSWORD)
                    .requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // The verified code is passed on as smsCode for the pay password
                            // screen.
                            startActivity(PayPasswordSetActivity::class.java, mapOf("action" to action, "smsCode" to code), true)
                        }
                    }.ui(ReqUi().loadingDialog(this, "正在验证").disable(vSubmit)))
        }
    }

    private fun intervalCountdown() {
        val vQueryVerificationCode = findViewById<TextView>(R.id.vQueryVerificationCode)
        // Disabled so that no new code can be asked for while the countdown runs.
        vQueryVerificationCode.isEnabled = false
        vQueryVerificationCode.text = "$countdown"
        // Cancels any earlier ticker, so two tickers never decrement the same counter.
        countdownTask?.dispose()
        countdownTask = asyncInterval(1, 1, Runnable {
            // Example: starting from 60 the ticks show 59, 58 … 1. The next tick reaches 0, which
            // stops the ticker and enables the button again.
            countdown--
            if (countdown < 1) {
                countdownTask?.dispose()
                vQueryVerificationCode.isEnabled = true
                vQueryVerificationCode.text = "免费获取"
            } else {
                vQueryVerificationCode.text = "$countdown"
            }
        })
    }
}
