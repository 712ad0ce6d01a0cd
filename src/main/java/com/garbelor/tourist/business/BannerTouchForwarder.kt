/*
 * Passes each banner touch to the adapter's optional vBannerTouchListener and leaves the event
 * unconsumed.
 */
package com.garbelor.tourist.business

import android.view.MotionEvent
import android.view.View

internal class BannerTouchForwarder(private val holder: MainHomeFragment.HomeHeaderAdapter.ViewHolder): View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        holder.adapter.vBannerTouchListener?.onTouch(view, motionEvent)
        // false可触发点击
        return false
    }

}
