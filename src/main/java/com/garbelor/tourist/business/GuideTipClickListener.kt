/*
 * Opens the guide list with the tip's guide type already chosen. The holder adapter's gti id is
 * passed as a string extra named initTypeId.
 */
package com.garbelor.tourist.business

import android.view.View
import android.widget.TextView

import com.garbelor.tourist.startActivity
import com.garbelor.tourist.business.guide.GuideListActivity

internal class GuideTipClickListener(private val textView: TextView,
                                     private val holder: MainHomeFragment.HomeGuideTipAdapter.ViewHolder): View.OnClickListener {

    override fun onClick(v: View?) {
        textView.startActivity(GuideListActivity::class.java, mapOf("initTypeId" to holder.adapter.gti.id.toString()))
    }

}
