/*
 * Shows a popup of fixed gift counts above an anchor view and reports the tapped count to a single
 * listener. The popup is built lazily on the first showPopupWindow call from the anchor's context
 * and reused afterwards. The listener is read at click time, so it may be set before or after the
 * popup exists.
 */
package com.garbelor.tourist.business.live

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx

class GiftCountMenuPopManager {
    private var popupWindow: PopupWindow? = null
    private var cb: OnCountSelectedListener? = null

    @SuppressLint("InflateParams")
    private fun initPopupWindow(context: Context) {
        val popupView = LayoutInflater.from(context).inflate(R.layout.gift_count_menu_pop, null)
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // Five menu rows map to counts 1, 6, 20, 88 and 666; tapping one does not dismiss the
        // popup here.
        popupView.findViewById<View>(R.id.vMenu1).setOnClickListener { cb?.onCountSelect(1) }
        popupView.findViewById<View>(R.id.vMenu2).setOnClickListener { cb?.onCountSelect(6) }
        popupView.findViewById<View>(R.id.vMenu3).setOnClickListener { cb?.onCountSelect(20) }
        popupView.findViewById<View>(R.id.vMenu4).setOnClickListener { cb?.onCountSelect(88) }
        popupView.findViewById<View>(R.id.vMenu5).setOnClickListener { cb?.onCountSelect(666) }

        popupWindow!!.isTouchable = true
        popupWindow!!.isOutsideTouchable = true
        // A background drawable is set together with outside-touchable so taps outside the popup
        // dismiss it.
        popupWindow!!.setBackgroundDrawable(BitmapDrawable(context.resources, null as Bitmap?))
    }

    fun setOnCountSelectedListener(onCountSelectedListener: OnCountSelectedListener) {
        cb = onCountSelectedListener
    }

    fun showPopupWindow(anchor: View) {
        if (popupWindow == null) {
            initPopupWindow(anchor.context)
        } else {
            // A reused popup is dismissed first so showAsDropDown is not called on one already
            // showing.
            dismissPopupWindow()
        }
        // Shift the popup upwards so it appears above the anchor
        val offset = -convertDpToPx(180f)
        popupWindow!!.showAsDropDown(anchor, 0, offset)
    }

    fun dismissPopupWindow() {
        popupWindow?.dismiss()
    }

    interface OnCountSelectedListener {
        fun onCountSelect(count: Int)
    }
}
