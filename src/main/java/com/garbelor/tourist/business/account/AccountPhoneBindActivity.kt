package com.garbelor.tourist.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.currUser
import com.garbelor.tourist.spReadInt
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.AlertDialog
import io.reactivex.disposables.Disposable
import java.util.regex.Pattern

/**
 * Binds a phone number and password to the current user's account, identified by its openId, using
 * an SMS verification code and a resend countdown on the query button.
 */
class AccountPhoneBindActivity : BaseActivity() {

    /**
     * Sent with both the code request and the bind request, and replaced with the code chosen in
     * PhoneAreaCodeActivity once that screen returns RESULT_OK.
     */
    var areaCode = "86"
    private var areaName = "中国"
    private var passwordSecret = true
    /**
     * The number of ticks the query button stays disabled after a code has been sent successfully.
     */
    val INTERVAL_COUNTDOWN = 60
    var countdown = INTERVAL_COUNTDOWN
    /**
     * Holds the running ticker so intervalCountdown can dispose it before starting another, which
     * keeps a single ticker decrementing countdown.
     */
    private var countdownTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_phone_bind_activity)

        findViewById<LinearLayout>(R.id.layPhoneAreaCode).setOnClickListener {
            startActivityForResult(PhoneAreaCodeActivity::class.java, RequestCode.PHONE_AREA)
        }
        findViewById<TextView>(R.id.vQueryVerificationCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
            if (phone.isEmpty()) {
                toast("请输入手机号码")
            } else {

                // The request signature is "0" followed by the MD5 of the phone number joined to a
                // fixed suffix, so it changes with every number.
                val sign = "0" + Candy.md5(phone + "SMS_SIGN_SALT_PLACEHOLDER")

                val ob = requestSchedulers(requester(this@AccountPhoneBindActivity)
                    .queryVerificationCode(sign, areaCode, phone, 8, 1))

                attach(ob, this@AccountPhoneBindActivity).subscribe(object: SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        toast("验证码已发送至 $phone")
                        // The countdown restarts only after the server accepts the request, so a
                        // failed send leaves the button enabled for a retry.
                        countdown = INTERVAL_COUNTDOWN
                        intervalCountdown()
                    }
                }.ui(ReqUi().loadingDialog(this@AccountPhoneBindActivity, "正在向 $phone 发送验证码短信"))
                )
            }
        }
        findViewById<ImageView>(R.id.vPasswordSecret).setOnClickListener {
            passwordSecret = !passwordSecret
            findViewById<ImageView>(R.id.vPasswordSecret).setImageResource(
                if (passwordSecret) R.mipmap.login_password_hide else R.mipmap.login_password_show)
            findViewById<EditText>(R.id.vPassword).transformationMethod = if (passwordSecret) PasswordTransformationMethod.getInstance() else HideReturnsTransformationMethod.getInstance()
            // Switching the transformation method moves the cursor, so it is put back at the end
            // of the current text.
            findViewById<EditText>(R.id.vPassword).setSelection(findViewById<EditText>(R.id.vPassword).text.length)
        }
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.vPhoneNumber).text.toString()
            val verificationCode = findViewById<EditText>(R.id.vVerificationCode).text.toString()
            val password = findViewById<EditText>(R.id.vPassword).text.toString()

            // Checks run in order and stop at the first failure; assertPassword shows its own
            // toast, so its failure branch adds nothing.
            if (phoneNumber.isEmpty()) {
                toast("请输入手机号码")
            } else if (verificationCode.isEmpty()) {
                toast("请输入验证码")
            } else if (!assertPassword(password)) {

            } else {

                // open id
                val openId = currUser().openId
                if (openId.isNullOrEmpty()) {
                    toast("openId 为空?~ 日了狗了")
                } else {

                    // The bind request carries the openId, number, area code, password and code;
                    // the submit button is disabled while the loading dialog is shown.
                    val request = requester(this).bindPhone(openId, phoneNumber, areaCode, password, verificationCode)
                    attach(requestSchedulers(request), this).subscribe(object: SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {

                            AlertDialog.Builder(this@AccountPhoneBindActivity)
                                .setMessage("提示\n恭喜你绑定手机号成功！\n" +
                                        "账号$phoneNumber，密码$password。" +
                                        "请牢记你的账号密码以免丢失。")
                                .setCancelable(false)
                                .setPositiveButton("知道了") {
                                    d, _ ->
                                    d.dismiss()
                                    // finish is run through asyncTask after the dialog is
                                    // dismissed, so the countdown may be saved on the way out.
                                    this@AccountPhoneBindActivity.asyncTask(Runnable {
                                        finish()
                                    })
                                }.create().show()
                        }
                    }.ui(ReqUi().loadingDialog(this@AccountPhoneBindActivity, "正在绑定手机").disable(findViewById<TextView>(R.id.vSubmit))))
                }
            }
        }

        //============================================倒计时 start

        val lastCountdownTimeStamp = spReadLong("fun", "account_bind_phone_queryVerificationCode_timestamp")
        val lastCountdown = spReadInt("fun", "account_bind_phone_queryVerificationCode_countdown")

        // Restores a countdown saved by finish: with 45 saved and 10 seconds elapsed, 10000 <
        // 45000 holds and countdown becomes 45 - 10 = 35.
        if (System.currentTimeMillis() - lastCountdownTimeStamp < lastCountdown * 1000) {
            // 仍在倒计时中
            countdown = lastCountdown - ((System.currentTimeMillis() - lastCountdownTimeStamp) / 1000).toInt()
            intervalCountdown()
        }
    }

    override fun finish() {
        super.finish()

        // A disabled query button means a countdown is still running; only then are the time and
        // the remaining count saved for the next onCreate.
        if (!findViewById<TextView>(R.id.vQueryVerificationCode).isEnabled) {
            // 保存
            spWrite("fun", "account_bind_phone_queryVerificationCode_timestamp", System.currentTimeMillis())
            spWrite("fun", "account_bind_phone_queryVerificationCode_countdown", countdown)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PHONE_AREA && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply that lacks either extra throws a NullPointerException instead of
            // keeping the old values.
            areaCode = data?.getStringExtra("phoneAreaCode") ?: throw NullPointerException()
            areaName = data?.getStringExtra("phoneAreaName") ?: throw NullPointerException()
            findViewById<TextView>(R.id.tPhoneAreaCode).text = "$areaName(+$areaCode)"
        }
    }

    /**
     * 验证码倒计时
     */
    fun intervalCountdown() {
        val queryButton = findViewById<TextView>(R.id.vQueryVerificationCode)
        // Disabling the button at once also marks the countdown as running for finish, which reads
        // isEnabled.
        queryButton.isEnabled = false
        queryButton.text = "$countdown"
        queryButton.setTextColor(0xFFAAAAAA.toInt())

        countdownTask?.dispose()
        countdownTask = asyncInterval(1, 1, Runnable {
            countdown--
            val queryButton = findViewById<TextView>(R.id.vQueryVerificationCode)
            // With countdown at 60, the ticks show 59, 58 and so on; when the value drops below 1
            // the ticker disposes itself and the button is re-enabled.
            if (countdown < 1) {
                countdownTask?.dispose()
                queryButton.isEnabled = true
                queryButton.text = "免费获取"
                queryButton.setTextColor(0xFFFFD100.toInt())
            } else {
                queryButton.isEnabled = false
                queryButton.text = "$countdown"
                queryButton.setTextColor(0xFFAAAAAA.toInt())
            }
        })
    }

    /**
     * 密码断言
     */
    fun assertPassword(pwd: String): Boolean {
        // Spaces and length are checked first so each failure gets its own message before the
        // pattern test.
        if (pwd.contains(" ")) {
            // 不能包含空格
            toast("密码不能包含空格")
            return false
        } else if (pwd.length !in 8..20) {
            // 长度8-20
            toast("密码长度要求8-20位")
            return false
        } else {
            // 必须包含  字母 + 数字 + 特殊字符  中的两种
            val p = Pattern.compile("^(?![A-Za-z]+\$)(?!\\d+\$)(?![\\W_]+\$)\\S{8,20}\$")
            val m = p.matcher(pwd)
            return if (m.matches()) {
                true
            } else {
                toast("密码需包含字母、数字、符号中至少两种")
                false
            }
        }
    }
}
