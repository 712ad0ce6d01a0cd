package com.garbelor.tourist.business

import android.view.View
import android.widget.LinearLayout

import com.garbelor.tourist.assertCurrentUser
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.business.guide.GuideSearchActivity

internal class SearchClickListener(private val layout: LinearLayout): View.OnClickListener {

    override fun onClick(v: View?) {
        // Search opens only when assertCurrentUser passes, otherwise the click does nothing.
        if (layout.assertCurrentUser()) {
            layout.startActivity(GuideSearchActivity::class.java)
        }
    }

}
