/*
 * Lets the user ask to join a group by its identification code, either typed into the input or
 * read from a QR scan. onCreate sets up three entry points that all end in requestApplyGroup: the
 * submit button, the title-bar menu that opens the scanner, and a scan result already carried in
 * the starting intent. On success the user is told to wait for the group owner's approval, and the
 * screen finishes through asyncTask.
 */
package com.garbelor.tourist.business.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.zxing.MipcaCaptureActivity
import kotlinx.android.synthetic.main.apply_group_activity.*

class ApplyGroupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.apply_group_activity)

        vSubmit.setOnClickListener {
            val code = vInput.text.toString().trim()
            // The code was trimmed above, so input that is only whitespace becomes empty and is
            // rejected here.
            if (code.isNullOrEmpty()) {
                toast("请输入团识别码")
                return@setOnClickListener
            }
            requestApplyGroup(code)
        }
        layTitle?.vMenu?.setOnClickListener {
            startActivityForResult(MipcaCaptureActivity::class.java, RequestCode.SCAN_QR_CODE)
        }
        // A code scanned on another screen (the home tab) is handled as this screen's own scan.
        if (savedInstanceState == null && intent.hasExtra("result")) onActivityResult(RequestCode.SCAN_QR_CODE, Activity.RESULT_OK, intent)
    }

    // The request is attached to this activity and shows a loading dialog while it runs; only the
    // success path is handled here.
    private fun requestApplyGroup(code: String) {
        requester()
                .applyGroup(code)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        toast("已申请，等待团主批准入团")
                        asyncTask(Runnable { finish() })
                    }
                }.ui(ReqUi().loadingDialog(this, "正在申请加入团")))
    }

    // Receives results from the scanner and the starting intent forwarded by onCreate; other
    // request codes and cancelled scans are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.SCAN_QR_CODE && resultCode == Activity.RESULT_OK) {
            val result = data?.getStringExtra("result")
            // A missing or empty "result" extra stops here without sending a request.
            if (result.isNullOrEmpty()) return
            Candy.toast("扫描结果 $result")
            // The !! cannot throw, because a null result returned on the line above.
            requestApplyGroup(result!!)
        }
    }

}
