/*
 * Sends the account-unregister request when the submit view is tapped and shows a loading dialog
 * while it runs. It then opens UnregisterResultActivity with a boolean "result" extra: true on
 * success, and false when the error is an UnexpectedCodeException.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.UnexpectedCodeException
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.startActivity

class UnregisterActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unregister_activity)
        // 确认注销
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            requester().accountUnregister().requestSchedulers().attach(this).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                override fun onSuccess(o: EmptyEntity) {
                    this@UnregisterActivity.startActivity(UnregisterResultActivity::class.java, mapOf("result" to true))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only an UnexpectedCodeException leads to the failure screen; any other error
                    // is left to SimpleObserver.onError and this screen stays open.
                    if (e is UnexpectedCodeException) {
                        this@UnregisterActivity.startActivity(UnregisterResultActivity::class.java, mapOf("result" to false))
                    }
                }
            }.ui(ReqUi().loadingDialog(this, "正在注销账号")))
        }
    }
}
