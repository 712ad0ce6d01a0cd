/*
 * Opens LiveGroupJoinByNumActivity on any click, starting it from the TextView given at
 * construction rather than from the clicked view.
 */
package com.garbelor.tourist.business.home

import android.view.View
import android.widget.TextView
import com.garbelor.tourist.business.live.LiveGroupJoinByNumActivity
import com.garbelor.tourist.startActivity

internal class LiveGroupJoinClickListener(private val textView: TextView):
        View.OnClickListener {

    override fun onClick(view: View?) {
        textView.startActivity(LiveGroupJoinByNumActivity::class.java)
    }

}
