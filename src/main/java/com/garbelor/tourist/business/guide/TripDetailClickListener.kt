/*
 * Handles a tap on the guide's trip section. It logs an analytics event built from activity.oi,
 * then opens GuideGroupListActivity with the whole activity.oi serialized to JSON under the key
 * guideInfo.
 */
package com.garbelor.tourist.business.guide

import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.startActivity

class TripDetailClickListener(
    private val view: View,
    private val holder: GuideDetailActivity.GuideTripAdapter.ViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = holder.adapter.activity
        // Logged before navigation, with values aligned to keys by index. Gender 0 selects the
        // first label, any other value the second, and userType is fixed.
        analyticsOnEvent(
            view,
            "orange_group_more_id",
            arrayOf("level", "evaluation", "gender", "location", "userType"),
            arrayOf(
                "${activity.oi.lv}",
                activity.oi.rate(),
                if (activity.oi.gender == 0) "女" else "男",
                activity.oi.location,
                "导游"
            )
        )
        // The constructor's view, not the clicked v, is passed along with the JSON of the entire
        // oi object.
        startActivity(
            view,
            GuideGroupListActivity::class.java,
            false,
            arrayOf("guideInfo"),
            arrayOf(App.get().gson().toJson(activity.oi))
        )
    }
}
