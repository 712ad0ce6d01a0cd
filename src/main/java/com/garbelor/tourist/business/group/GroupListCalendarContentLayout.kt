/*
 * A list row that shows one group trip's name, start date and a status icon, and opens the group
 * detail screen when tapped. set() stores the GroupInfo and classifies the trip by comparing the
 * current time with its start and end, which are in seconds. That classification is saved in
 * queryType. The click listener installed in init later reads queryType to choose the analytics
 * status label and reads gi for the groupId, so set() must run before the row is clicked.
 */
package com.garbelor.tourist.business.group

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.startActivity
import kotlinx.android.synthetic.main.group_list_calendar_content.view.*
import java.util.Calendar

/**
 * 跟团游(日历内容展示视图组)
 *
 */
class GroupListCalendarContentLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    // 活动数据
    private lateinit var gi: GroupInfo
    // 跟团行程状态(0:all 1:uncommence 2:enJourney, 3:finish)
    private var queryType = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.group_list_calendar_content, this)

        // 行程列表点击
        setOnClickListener {
            // Value 0, the initial state, matches no branch, so no analytics event is logged
            // before navigation.
            when (queryType) {
                1 -> {
                    analyticsOnEvent("main_group_detail_id", arrayOf("fromPageName", "groupStatus"), arrayOf("日历列表", "未开始"))
                }
                2 -> {
                    analyticsOnEvent("main_group_detail_id", arrayOf("fromPageName", "groupStatus"), arrayOf("日历列表", "进行中"))
                }
                3 -> {
                    analyticsOnEvent("main_group_detail_id", arrayOf("fromPageName", "groupStatus"), arrayOf("日历列表", "已结束"))
                }
            }

            // gi is lateinit, so a click before set() has stored a GroupInfo throws instead of
            // navigating.
            startActivity(GroupDetailActivity::class.java, mapOf("groupId" to gi.groupId))
        }
    }

    fun set(groupInfo: GroupInfo) {

        gi = groupInfo

        // 旅游团名称
        vGroupName.text = gi.groupName

        // 开始时间
        vStartTime.text = "团开始时间 ${gi.startTime.convertToTimeInfo("yyyy-MM-dd")}".toString()

        // 行程开始时间CALENDAR (秒转毫秒)
        val cStart = Calendar.getInstance().apply { timeInMillis = gi.startTime * 1000 }
        // 行程结束时间CALENDAR (秒转毫秒)
        val cEnd = Calendar.getInstance().apply { timeInMillis = gi.endTime * 1000 }
        // 系统时间CALENDAR
        val todayCalendar = Calendar.getInstance()

        // Example: with startTime 1000, endTime 2000 and now at 1500 seconds, the trip is running.
        // Both checks are strict, so a current instant exactly equal to the start is neither after
        // nor before it and falls into the finished branch.
        if (todayCalendar.after(cStart) && todayCalendar.before(cEnd)) {
            // 进行中
            queryType = 2
            vStatus.setImageResource(R.mipmap.group_calendar_running)
        } else if (todayCalendar.before(cStart)) {
            // 未开始
            queryType = 1
            vStatus.setImageResource(R.mipmap.group_calendar_new)
        } else {
            // 已结束
            queryType = 3
            vStatus.setImageResource(R.mipmap.group_calendar_gone)
        }

    }

}
