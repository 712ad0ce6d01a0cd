package com.garbelor.tourist.business

import android.view.View
import android.widget.LinearLayout

import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.business.guide.GuideSearchActivity

internal class SearchClickListener(private val layout: LinearLayout): View.OnClickListener {

    override fun onClick(v: View?) {
        // Search opens only when isLogined passes, otherwise the click does nothing.
        if (layout.isLogined()) {
            layout.startActivity(GuideSearchActivity::class.java)
        }
    }

}
