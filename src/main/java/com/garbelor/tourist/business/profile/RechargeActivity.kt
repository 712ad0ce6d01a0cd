/*
 * Lets the user enter a recharge amount, choose a pay type and create a recharge order on the
 * server. The two option rows only set currentPayType and swap two state icons. Submit reads the
 * amount, sends it with currentPayType, and on success requests phone-state and storage
 * permissions. Once all are granted it hands the returned pay info to AliPayManager, and a
 * successful payment refreshes person info and closes the screen.
 */
package com.garbelor.tourist.business.profile

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.hideSoftKeyboard
import com.garbelor.tourist.logd
import com.garbelor.tourist.pay.alipay.AliPayManager
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.toast
import io.reactivex.functions.Consumer

class RechargeActivity : BaseActivity() {

    /**
     * Pay type sent with the recharge request: 1 or 2, set by the two option rows, starting at 1.
     */
    private var currentPayType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recharge_activity)

        //支付宝
        findViewById<LinearLayout>(R.id.lAlipay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Each row sets its type and puts the selected image on one icon and the normal
                // image on the other.
                currentPayType = 1
                findViewById<ImageView>(R.id.iState1).setImageResource(R.mipmap.pay_normal)
                findViewById<ImageView>(R.id.iState2).setImageResource(R.mipmap.pay_selected)
            }
        })

        //微信
        findViewById<LinearLayout>(R.id.lWechat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                currentPayType = 2
                findViewById<ImageView>(R.id.iState1).setImageResource(R.mipmap.pay_selected)
                findViewById<ImageView>(R.id.iState2).setImageResource(R.mipmap.pay_normal)
            }
        })

        //提交
        findViewById<TextView>(R.id.vSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // The keyboard is hidden before the request so it does not cover the loading
                // dialog.
                hideSoftKeyboard(this@RechargeActivity)
                requestVisitorCreateRecharge()
            }
        })
    }

    private fun requestVisitorCreateRecharge() {
        val price = findViewById<EditText>(R.id.eBalance).text.toString()
        // Only blank input is rejected here; anything else goes on to toFloat.
        if (price.isBlank()) {
            toast("请输入充值金额")
            return
        }

        // Sends the amount as a Float, e.g. "12.5" becomes 12.5f, together with the current pay
        // type.
        requester(this).recharge(price.toFloat(), currentPayType)

                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<PayInfo, PayInfo>() {
                    // The ReqUi given to ui() below uses a loading dialog on this activity and the
                    // submit view while the request runs.
                    override fun onSuccess(o: PayInfo) {
                        logd(this, "recharge:\n${o.payInfo}")
                        requestPermissions(this@RechargeActivity, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                object : Consumer<Boolean> {
                                    override fun accept(allGranted: Boolean) {
                                        // If any permission is refused, nothing further happens
                                        // and the screen stays open.
                                        if (allGranted) {
                                            AliPayManager.pay(this@RechargeActivity, o.payInfo, object : AliPayManager.Callback {
                                                override fun onSuccess() {
                                                    toast("充值完成")
                                                    // Posts an event so other screens reload person info
                                                    // with the new balance, then finishes through
                                                    // asyncTask.
                                                    postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
                                                    this@RechargeActivity.asyncTask(Runnable { this@RechargeActivity.finish() })
                                                }

                                                override fun onFailure(t: Throwable?) {
                                                    // Failure only shows a toast, so the user can submit
                                                    // again.
                                                    toast("支付失败")
                                                }
                                            })
                                        }
                                    }
                                })
                    }
                }.ui(ReqUi().loadingDialog(this, "充值单号创建中").disable(findViewById<TextView>(R.id.vSubmit))))
    }
}
