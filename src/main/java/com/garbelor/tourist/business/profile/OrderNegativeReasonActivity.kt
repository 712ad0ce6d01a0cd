/*
 * Collects a written reason for refunding or cancelling an order and submits it. The intent
 * supplies the title, the input hint, an action key and the order as JSON. onCreate wires the
 * submit button first and reads these extras afterwards, which works because the lateinit fields
 * are only read once the user taps. A successful request sets the order copy's status to 0,
 * broadcasts it on the refresh-order event and then closes the screen.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.toast
import kotlinx.android.synthetic.main.order_negative_reason_activity.*

class OrderNegativeReasonActivity : BaseActivity() {

    // Action key from the intent; only "visitorRefund" and "visitorCancel" start a request, and
    // any other value makes submit do nothing.
    private lateinit var action: String
    private lateinit var oi: OrderInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_negative_reason_activity)

        vSubmit.setOnClickListener {
            // Length is counted in characters of the input, so a 4-character reason only shows the
            // toast while 5 characters proceed to the request.
            if (vInput.text.length < 5) {
                toast("理由不得少于5个字")
            } else {
                val inputReason = vInput.text.toString()
                when (action) {
                    "visitorRefund" -> requester(this).refundOrder(oi.order_no, inputReason).requestSchedulers()
                            .attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    // The local order copy is set to status 0 before it is posted,
                                    // so listeners refreshing the list and detail receive the
                                    // updated object.
                                    oi.orderStatus = 0
                                    postEvent(Bus.ACTION_REFRESH_ORDER_LIST_AND_DETAIL, oi)
                                    toast("已申请，等待平台核实情况")
                                    this@OrderNegativeReasonActivity.asyncTask(Runnable {
                                        finish()
                                    })
                                }
                            }.ui(ReqUi().loadingDialog(this, "申请退款中")))
                    "visitorCancel" -> requester(this).cancelOrder(oi.order_no, inputReason).requestSchedulers()
                            .attach(this)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    oi.orderStatus = 0
                                    postEvent(Bus.ACTION_REFRESH_ORDER_LIST_AND_DETAIL, oi)
                                    this@OrderNegativeReasonActivity.asyncTask(Runnable {
                                        finish()
                                    })
                                }
                            }.ui(ReqUi().loadingDialog(this, "取消中")))
                }
            }
        }

        layTitle?.title(intent.getStringExtra("title"))
        vInput.hint = intent.getStringExtra("hint")
        loge("intent.getStringExtra(\"tip\") ${intent.getStringExtra("tip")}")
        action = intent.getStringExtra("action")
        // Parsed after the click listener is set; oi is first read only when submit is tapped, by
        // which point this line has already run.
        oi = fromJson(intent.getStringExtra("orderInfo"), OrderInfo::class.java)
    }
}
