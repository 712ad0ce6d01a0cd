/*
 * A single month page of the schedule calendar: it inflates a layout holding an
 * ExplainCalendarView. setDate shows the month and requests that month's schedule stats for a
 * product. On success, setData fills each stat's day and month from its days value and passes the
 * list with showType to the view for marking. setListener forwards day taps to the same view, so a
 * caller sets the date and the listener right after creating the page.
 */
package com.garbelor.tourist.business.explain

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.Stat
import com.garbelor.tourist.calendar
import com.garbelor.tourist.secondsMonthSecondsStartCalendar
import com.garbelor.tourist.timeInSeconds
import com.garbelor.tourist.view.ExplainCalendarView
import java.util.Calendar

/**
 * Display date by month.
 */
class ExplainScheduleCalendarLayout : FrameLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.vp_item_explain_schedule_calendar, this)
    }


    /**
     * Shows the given month and loads its schedule stats.
     */
    fun setDate(year: Int, month: Int, productId: String, showType: Int? = 1) {
        findViewById<ExplainCalendarView>(R.id.vp_item_calendar).set(year, month)

        // The end is the same start moved one month on, so the range covers one whole month;
        // December's end rolls into January of the next year.
        val startTime = secondsMonthSecondsStartCalendar(year, month).timeInSeconds().toString()
        val endTime = secondsMonthSecondsStartCalendar(year, month)
            .apply { add(Calendar.MONTH, 1) }
            .timeInSeconds()
            .toString()

        requestSchedulers(requester().getScheduleList(productId, startTime, endTime))
            .attach(this)
                .subscribe(object : SimpleObserver<Stat, Stat>() {
                    override fun onSuccess(data: Stat) {

                        setData(data.stats, showType)

                    }
                })


    }


    fun setData(statList: List<Stat>, showType: Int? = 1) {


        // Sets each stat's day and 1-based month in place, converting Calendar's 0-based MONTH,
        // before the view reads them.
        statList.forEach {
            val calendar = it.days.calendar()
            it.day = calendar[Calendar.DAY_OF_MONTH]
            it.month = calendar[Calendar.MONTH] + 1
        }

        val view = findViewById<ExplainCalendarView>(R.id.vp_item_calendar)
        // showType must not be null here; an explicit null throws.
        view.setSchedule(statList, showType!!)
    }


    fun setListener(listener: ExplainCalendarView.OnTimeClickListener) {
        findViewById<ExplainCalendarView>(R.id.vp_item_calendar).setListener(listener)
    }

}
