/*
 * Lets the user enter a six-digit pay password twice on a custom number keyboard and submits it
 * either as a reset, with an SMS code and the stored phone, or as a first-time set. Key presses
 * build current, refresh toggles six digit indicators, and a full entry schedules requestSubmit.
 * requestSubmit works in two stages: the first entry is screened for trivial codes and saved in
 * inputValue, and the second must match it. A mismatch or a server error clears both so the flow
 * restarts, while success posts the pay-password-set event and closes the screen.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.toast
import kotlinx.android.synthetic.main.pay_password_set_activity.*

class PayPasswordSetActivity : BaseActivity() {

    private lateinit var smsCode: String // 验证码
    private lateinit var action: String // 操作
    // Null or empty means the first entry stage; the reset paths assign "" instead of null, which
    // TextUtils.isEmpty treats the same way.
    private var inputValue: String? = null // 之前输入的密码
    var current: String = "" // 当前输入的密码

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_password_set_activity)

        // Defaults to empty when the extra is missing; only the changePayPassword request sends
        // it.
        smsCode = intent.getStringExtra("smsCode") ?: ""
        action = intent.getStringExtra("action")

        layNumberInputKeyboard.setOnKeyClickListener(object : NumberInputKeyboardLayout.OnKeyClickListener {
            override fun onNumKeyDown(value: String) {
                if (!TextUtils.isEmpty(value)) {
                    if ("del" == value) {
                        if (!TextUtils.isEmpty(current)) {
                            current = current.substring(0, current.length - 1)
                            refresh()
                        }
                    } else if ("0123456789".contains(value) && value.length == 1) {
                        // Caps entry at six digits: a digit is appended only while the length is 5
                        // or less, and a seventh key returns before anything is scheduled.
                        if (current.length <= 5) {
                            current += value
                            refresh()
                        } else {
                            return
                        }
                        if (current.length >= 6) this@PayPasswordSetActivity.asyncTask(Runnable {
                            // Checked again when the delayed task runs, because a delete within
                            // the 800 delay drops current below six and must cancel the submit.
                            if (current.length >= 6) requestSubmit()
                        }, 800)
                    }
                }
            }
        })
    }

    /**
     * 提交请求
     */
    fun requestSubmit() {
        if (TextUtils.isEmpty(inputValue)) {
            if (checkIsSimpleCode(current)) {
                current = ""
                tTip.text = "请设置你的交易密码"
                toast("交易密码不能是重复的数字。")
                refresh()
            } else if (TextUtils.isEmpty(inputValue)) {
                inputValue = current
                current = ""
                tTip.text = "请再输入你的交易密码"
                refresh()
            }

        } else if (inputValue != current) {
            // The second entry differs from the first, so both values are cleared and the user
            // starts over from the first stage.
            inputValue = ""
            current = ""
            toast("你与上次输入的密码不一致，请重新输入")
            tTip.text = "请设置你的交易密码"
            refresh()
        } else {
            // Any action other than these two leaves the matched password unsent.
            if ("changePayPassword" == action) {
                val phone = spReadString("account", "last_login_telephone")
                requester(this).resetPayPassword(smsCode, phone, inputValue!!).requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                postEvent(Bus.WALLET_PAY_PASSWORD_SET)
                                this@PayPasswordSetActivity.asyncTask(Runnable { finish() })
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                // On failure the stored first entry is cleared too, returning to
                                // the first stage.
                                inputValue = ""
                                current = ""
                                tTip.text = "请设置你的交易密码"
                                refresh()
                            }
                        }.ui(ReqUi().loadingDialog(this, "正在修改中")))
            } else if ("setPayPassword" == action) {
                requester(this).setPayPassword(inputValue!!).requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                postEvent(Bus.WALLET_PAY_PASSWORD_SET)
                                this@PayPasswordSetActivity.asyncTask(Runnable { finish() })
                            }

                            override fun onError(e: Throwable) {
                                super.onError(e)
                                inputValue = ""
                                current = ""
                                tTip.text = "请设置你的交易密码"
                                refresh()
                            }
                        }.ui(ReqUi().loadingDialog(this, "正在设置中")))
            }
        }
    }

    /**
     * 刷新
     */
    fun refresh() {
        // Indicator n is shown once current has at least n digits; with 3 digits, vCode1 to vCode3
        // are visible and vCode4 to vCode6 are hidden.
        vCode6.visibility = if (current.length >= 6) View.VISIBLE else View.INVISIBLE
        vCode5.visibility = if (current.length >= 5) View.VISIBLE else View.INVISIBLE
        vCode4.visibility = if (current.length >= 4) View.VISIBLE else View.INVISIBLE
        vCode3.visibility = if (current.length >= 3) View.VISIBLE else View.INVISIBLE
        vCode2.visibility = if (current.length >= 2) View.VISIBLE else View.INVISIBLE
        vCode1.visibility = if (current.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }


    /**
     * 是不是规律的数字
     */
    private fun checkIsSimpleCode(value: String): Boolean {
        // Parses the entry as an integer: 000000 gives 0 and 444444 is 4 × 111111, so both return
        // true; 123456 leaves a remainder and returns false, as does any text that fails to parse.
        try {
            val userInput = Integer.parseInt(value)
            if (userInput == 0) {
                return true
            } else if (userInput % 111111 == 0 && userInput >= 111111) {
                return true
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return false
    }
}
