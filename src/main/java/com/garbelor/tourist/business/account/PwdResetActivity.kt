/*
 * Resets the login password for a phone number. The user picks an area code through
 * PhoneAreaCodeActivity, asks for an SMS code, then submits the phone number, the code and a new
 * password, which must pass assertPassword. areaCode and areaName start at 86 and 中国, are replaced
 * by the picker's result in onActivityResult, and are used by the code request. After a code is
 * sent, intervalCountdown disables the request button for 60 seconds. countdown must be reset
 * before each call, and each call cancels any ticker already running.
 */
package com.garbelor.tourist.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity

import io.reactivex.disposables.Disposable

import java.util.regex.Pattern

/**
 * 找回（重置）登录密码：手机号 + 短信验证码 + 新密码
 */
class PwdResetActivity : BaseActivity() {

    // queryVerificationCode type for a password reset (register 1, login 2, bind phone 8 elsewhere);
    // no caller in the tree gives this value, 3 is assumed.
    private val SMS_TYPE_RESET_PASSWORD = 3

    /**
     * Sent with the SMS request and shown as name(+code). Only a successful area pick changes it.
     */
    private var areaCode = "86"
    private var areaName = "中国"
    private val INTERVAL_COUNTDOWN = 60
    private var countdown = INTERVAL_COUNTDOWN
    private var countdownTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pwd_reset_activity)
        layTitle?.title("找回密码")

        val tPhoneAreaCode = findViewById<TextView>(R.id.tPhoneAreaCode)
        // Example: the default values read 中国(+86).
        tPhoneAreaCode.text = "$areaName(+$areaCode)"
        findViewById<View>(R.id.layPhoneAreaCode).setOnClickListener {
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }

        val vPhoneNumber = findViewById<EditText>(R.id.vPhoneNumber)
        val vQueryVerificationCode = findViewById<TextView>(R.id.vQueryVerificationCode)
        vQueryVerificationCode.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            // An empty number is only reported: no request is sent and no countdown starts.
            if (phoneNumber.isEmpty()) toast("请输入手机号码")
            else {
                // request signature: salted MD5 of the phone number (as RegisterActivity)
                val sign = "0" + Candy.md5(phoneNumber + "YOUR_SMS_SIGN_SALT")
                requester().queryVerificationCode(sign, areaCode, phoneNumber, SMS_TYPE_RESET_PASSWORD, 1)
                        .requestSchedulers().attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                toast("验证码已发送至 $phoneNumber")
                                // Reset before each countdown, so a resend restarts at 60.
                                countdown = INTERVAL_COUNTDOWN
                                intervalCountdown()
                            }
                        }.ui(ReqUi().loadingDialog(this, "正在向 $phoneNumber 发送验证码短信")))
            }
        }

        val vSubmit = findViewById<TextView>(R.id.vSubmit)
        vSubmit.setOnClickListener {
            val phoneNumber = vPhoneNumber.text.toString()
            val code = findViewById<EditText>(R.id.vVerificationCode).text.toString()
            val password = findViewById<EditText>(R.id.vPassword).text.toString()
            // The checks run in order and stop at the first failure, so only one message shows.
            // For example, an empty phone and an empty code report only the phone.
            when {
                phoneNumber.isEmpty() -> toast("请输入手机号码")
                code.isEmpty() -> toast("请输入验证码")
                // assertPassword has already shown its own message, so this branch has nothing
                // more to do.
                !assertPassword(password) -> {
                }
                else -> requester().resetPassword(phoneNumber, 1, password, code)
                        .requestSchedulers().attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                toast("密码已重置，请使用新密码登录")
                                // The screen is closed through asyncTask rather than by calling
                                // finish directly in this callback.
                                this@PwdResetActivity.asyncTask(Runnable { finish() })
                            }
                        }.ui(ReqUi().loadingDialog(this, "正在重置密码", true).disable(vSubmit)))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick that returned data is applied; a cancelled pick keeps the current
        // area.
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra keeps the previous value, field by field.
            areaCode = data.getStringExtra("phoneAreaCode") ?: areaCode
            areaName = data.getStringExtra("phoneAreaName") ?: areaName
            findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        }
    }

    private fun intervalCountdown() {
        val vQueryVerificationCode = findViewById<TextView>(R.id.vQueryVerificationCode)
        vQueryVerificationCode.isEnabled = false
        vQueryVerificationCode.text = "$countdown"
        countdownTask?.dispose()
        countdownTask = asyncInterval(1, 1, Runnable {
            // Example: the count goes 59 … 1, and the tick that reaches 0 stops the ticker and
            // enables the button again.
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

    /** 同注册：8-20 位，不含空格，字母、数字、符号中至少两种 */
    private fun assertPassword(pwd: String) = when {
        // Returns false after showing the message of the first rule that fails. For example, "ab
        // cd" reports the space and not the length.
        pwd.contains(" ") -> {
            toast("密码不能包含空格"); false
        }
        // Example: a password of 7 or of 21 characters fails here.
        pwd.length < 8 || pwd.length > 20 -> {
            toast("密码长度要求8-20位"); false
        }
        else -> {
            // The lookaheads reject passwords made only of letters, only of digits, or only of
            // symbols (non-word characters or underscore). For example, "abcdefgh" fails and
            // "abcd1234" passes. \S{8,20} repeats the space and length rules.
            val p = Pattern.compile("^(?![A-Za-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{8,20}$")
            // apply returns the match result unchanged, so the toast is only a side effect and the
            // Boolean becomes the function's value.
            p.matcher(pwd).matches().apply {
                if (!this) this@PwdResetActivity.toast("密码需包含字母、数字、符号中至少两种")
            }
        }
    }
}
