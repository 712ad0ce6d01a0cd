/*
 * Shows a group code as a QR image and as text in a small dialog, with a button that copies the
 * code. Callers set the code through Builder.setValue, which stores it in Params, then call
 * create, which builds and wires the dialog but leaves showing it to the caller.
 */
package com.garbelor.tourist.business.group

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.toast

class GroupDetailQRCodeDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    class Params(val context: Context) {
        /**
         * Fixed at true, so back press and outside touches always dismiss the dialog.
         */
        val canCancel = true
        /**
         * Must be set through setValue before create, or the lateinit read throws.
         */
        lateinit var value: String
    }

    class Builder(context: Context) {

        val p: Params = Params(context)

        fun setValue(value: String): Builder {
            p.value = value
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): GroupDetailQRCodeDialog {
            val dialog = GroupDetailQRCodeDialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            val window = dialog.window
            if (window != null) {
                // Zero decor padding and WRAP_CONTENT sizing let the window fit the inflated
                // content.
                window.decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = lp
            }

            // With a null root the layout's root params are dropped, hence the suppressed
            // InflateParams warning.
            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.group_detail_qr_code_dialog, null)
            val vQRCode = layContainer.findViewById<ImageView>(R.id.vQRCode)
            // Passing one size for both width and height gives a square code.
            val size = convertDpToPx(150f)
            vQRCode.setImageBitmap(Candy.qrCode(p.value, size, size))
            val vCode = layContainer.findViewById<TextView>(R.id.vCode)
            vCode.text = p.value
            val vCopy = layContainer.findViewById<View>(R.id.vCopy)
            vCopy.setOnClickListener({
                // Dismisses first, then hands the clipboard write, analytics event and toast to
                // asyncTask as one Runnable.
                dialog.dismiss()
                vCopy.asyncTask(Runnable {
                    val myClipboard = App.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val myClip = ClipData.newPlainText("text", p.value)
                    myClipboard.setPrimaryClip(myClip)
                    vCopy.analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("复制识别码"))
                    vCopy.toast("已复制团识别码")
                })
            })
            layContainer.findViewById<View>(R.id.vClose).setOnClickListener { dialog.dismiss() }
            dialog.setContentView(layContainer)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
