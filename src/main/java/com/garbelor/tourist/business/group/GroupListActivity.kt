/*
 * Shows the tourist's groups either as a month calendar or as a paged list, stacked in one
 * FrameLayout with only one of them visible at a time. A title menu swaps the two and labels
 * itself with the view it switches to. The list is fetched only when it is first shown, while the
 * calendar gets the current month as soon as the screen is created.
 */
package com.garbelor.tourist.business.group

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import java.util.Calendar

/**
 * 我的跟团游: the groups of the current month as a calendar, or all groups as a list. The title
 * menu switches between the two.
 */
class GroupListActivity : BaseActivity() {

    private lateinit var layCalendar: GroupListCalendarLayout
    private lateinit var layData: GroupListDataLayout
    /**
     * Set once the list's first query has started and never cleared, so showing the list again
     * does not query again.
     */
    private var dataLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_list_activity)
        layTitle?.title("我的跟团游")

        val layContent = findViewById<FrameLayout>(R.id.layContent)
        layCalendar = GroupListCalendarLayout(this)
        layData = GroupListDataLayout(this)
        // The calendar is the starting view, so the list begins hidden and unloaded.
        layData.visibility = View.GONE
        layContent.addView(layCalendar)
        layContent.addView(layData)

        // The menu names the view it switches to.
        layTitle?.addTextMenu("列表")?.let { vMenu ->
            vMenu.setOnClickListener {
                if (layData.visibility == View.GONE) {
                    layData.visibility = View.VISIBLE
                    layCalendar.visibility = View.GONE
                    vMenu.text = "日历"
                    // The list is loaded the first time it is shown; later it refreshes by pull.
                    if (!dataLoaded) {
                        dataLoaded = true
                        layData.requestQueryGroupDataListByType()
                    }
                } else {
                    layData.visibility = View.GONE
                    layCalendar.visibility = View.VISIBLE
                    vMenu.text = "列表"
                }
            }
        }

        val today = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so in March this passes 2, and set receives it as given.
        layCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH))
    }
}
