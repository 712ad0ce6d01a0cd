/*
 * A month calendar above the list of group trips in that month, with pull-to-refresh. set(year,
 * month) stores the month, immediately shows an empty calendar and an empty list, and then
 * requests that month's trips. The response fills both the calendar and the list from the same
 * groupTimeArr. The same request runs when the user pulls down and when a GROUP_INFO_CHANGED bus
 * event arrives while the view is attached. Tapping a trip in the calendar logs its status and
 * opens the detail screen.
 */
package com.garbelor.tourist.business.group

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.anim
import com.garbelor.tourist.calendar
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.timeInSeconds
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.SimpleMonthView
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import kotlinx.android.synthetic.main.group_list_calendar_layout.view.*
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 跟团游(日历区域)
 *
 */
class GroupListCalendarLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Passed unchanged to every vSimpleMonth.set call in this class.
     */
    private val DEFAULT_FREE_TIME = "1234567"
    /**
     * mYear and mMonth stay -1 until set() runs, and every month request reads them, so set() must
     * be called before a refresh or bus event.
     */
    private var mYear = -1
    private var mMonth = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.group_list_calendar_layout, this)

        // 时间选择回调
        vSimpleMonth.setListener(object : SimpleMonthView.OnTimeConfirmListener {
            // A null groupInfo does nothing. Otherwise the trip is classified the same way as in
            // the list row, but the page name "日历" is logged instead of "日历列表".
            override fun onTimeConfirm(thd: View, year: Int, month: Int, day: Int, groupInfo: GroupInfo?): Boolean {

                groupInfo?.let {
                    // 行程开始时间CALENDAR
                    val cStart = calendar(it.startTime)
                    // 行程结束时间CALENDAR
                    val cEnd = calendar(it.endTime)
                    // 系统时间CALENDAR
                    val todayCalendar = Calendar.getInstance()

                    if (todayCalendar.after(cStart) && todayCalendar.before(cEnd)) {
                        analyticsOnEvent("main_group_detail_id", arrayOf("fromPageName", "groupStatus"), arrayOf("日历", "进行中"))
                    } else if (todayCalendar.before(cStart)) {
                        analyticsOnEvent("main_group_detail_id", arrayOf("fromPageName", "groupStatus"), arrayOf("日历", "未开始"))
                    } else {
                        analyticsOnEvent("main_group_detail_id", arrayOf("fromPageName", "groupStatus"), arrayOf("日历", "已结束"))
                    }

                    startActivity(GroupDetailActivity::class.java, mapOf("groupId" to it.groupId))
                }

                // This callback returns false on every path, including after opening the detail
                // screen.
                return false
            }
        })

        // 手势刷新
        layRefresh.setPinContent(true)
        // The pull gesture is allowed only while layScroll is scrolled to its top, as checked in
        // checkCanDoRefresh below.
        PtrHeaderHelper.initMaterial(context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {

            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                requestQueryGroupInfoOfTargetMonth()
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, layRefresh.layScroll, header)
            }
        })

        // 构造一个Item
        val item = GroupListCalendarContentLayout(context)
        // 添加Item
        layContent.addView(item)
    }

    /**
     * Calendar, list and request all use the stored month, so this is the entry point that selects
     * the month to show.
     */
    fun set(year: Int, month: Int) {
        this.mYear = year
        this.mMonth = month

        // 初始化化日历显示
        val empty = arrayListOf<GroupInfo>()
        // The calendar and list are cleared to the empty state first, so stale trips from a
        // previous month are not shown while the request is in flight.
        vSimpleMonth.set(GroupInfo.ACTION_SELF_WATCHING, mYear, mMonth, DEFAULT_FREE_TIME, empty)
        refreshListInfo(empty)

        // 请求具体班期数据
        requestQueryGroupInfoOfTargetMonth()
    }

    /**
     * 请求具体班期数据
     */
    internal fun requestQueryGroupInfoOfTargetMonth() {
        val query = Calendar.getInstance()
        // mMonth goes straight into java.util.Calendar, so it is zero-based: set(2020, 0) queries
        // from 1 January 2020 at 00:00:00 local time. This overload leaves MILLISECOND at its
        // current value.
        query.set(mYear, mMonth, 1, 0, 0, 0)
        val queryTimeInSeconds = query.timeInSeconds()

        requester().queryGroupInfoByMonth(queryTimeInSeconds).requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                    public override fun onSuccess(amountInfo: GroupInfo) {
                        // The calendar marks and the list rows are built from the same array, so
                        // the two stay consistent after each response.
                        vSimpleMonth.set(GroupInfo.ACTION_SELF_WATCHING, mYear, mMonth, DEFAULT_FREE_TIME, amountInfo.groupTimeArr)
                        refreshListInfo(amountInfo.groupTimeArr)
                    }
                }.ui(ReqUi().pull(layRefresh)))

    }

    /**
     * 刷新底部行程列表
     */
    @SuppressLint("InflateParams")
    private fun refreshListInfo(groupInfoList: List<GroupInfo>) {
        // Removes the previous rows, the placeholder added in init, and any earlier empty view.
        // The layout request comes from the addView calls that follow.
        layContent.removeAllViewsInLayout()
        for (groupInfo in groupInfoList) {
            layContent.addView(GroupListCalendarContentLayout(context).apply { set(groupInfo) })
        }
        // When there are no trips, the view_empty layout is shown with 30dp of top padding in
        // place of rows.
        if (groupInfoList.isEmpty()) {
            // 空布局
            val viewEmpty = LayoutInflater.from(context).inflate(R.layout.view_empty, null)
            viewEmpty.visibility = View.VISIBLE
            viewEmpty.setPadding(0, convertDpToPx(30f), 0, 0)
            layContent.addView(viewEmpty)
        }

        // The fade-in is started through asyncTask, after all rows have been added.
        asyncTask(Runnable { layContent.anim(R.anim.fade_in, 0) })

    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering only while attached means bus events reach this view only while it is on
        // screen. The matching unregister is in onDetachedFromWindow.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        // Any other event act is ignored.
        if (event.act == Bus.GROUP_INFO_CHANGED) {
            // 跟团信息改变
            requestQueryGroupInfoOfTargetMonth()
        }
    }

}
