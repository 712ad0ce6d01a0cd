/*
 * When the image is tapped and the login check passes, starts the QR capture screen for a result.
 * The request is tagged with RequestCode.SCAN_QR_CODE.
 */
package com.garbelor.tourist.business

import android.view.View
import android.widget.ImageView

import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.zxing.MipcaCaptureActivity

internal class ScanClickListener(private val view: ImageView): View.OnClickListener {

    override fun onClick(v: View?) {
        if (view.isLogined()) {
            view.startActivityForResult(MipcaCaptureActivity::class.java, RequestCode.SCAN_QR_CODE)
        }
    }

}
