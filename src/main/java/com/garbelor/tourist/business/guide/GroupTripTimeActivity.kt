/*
 * Lets the user pick a trip date range, or an existing group, on a calendar of twelve months
 * starting at the current month. onCreate reads the action and freeTime extras. For DEFAULT_ACTION
 * it fills the adapter at once with no groups. Otherwise it parses the guide info and queries the
 * server, and the response feeds initGroupInfo. The adapter indexes groups by month and binds one
 * SimpleMonthView per month. It also holds the first tapped day. A second day tap, or a group tap,
 * is checked before the listener passes the result back through setResultAndFinish and the
 * activity finishes.
 */
package com.garbelor.tourist.business.guide

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.logd
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.SimpleMonthView
import com.garbelor.tourist.zeroFill
import java.util.Calendar

class GroupTripTimeActivity : BaseActivity() {

    /**
     * Mode read from the "action" extra, with DEFAULT_ACTION used when the extra is missing.
     * DEFAULT_ACTION hides the group tip and skips the server query. The action also decides which
     * group taps the adapter accepts.
     */
    lateinit var action: String
    private val DEFAULT_ACTION = ""
    /**
     * Free weekdays as a string of digits 1 to 7, with Monday=1 through Sunday=7 by the mapping in
     * isTimeConflict. The default contains all seven, so no weekday is blocked. The server value
     * replaces it once the query succeeds.
     */
    lateinit var freeTime: String
    private val DEFAULT_FREE_TIME = "1234567"
    /**
     * Set only when action differs from DEFAULT_ACTION, which is also the only path that calls
     * requestQueryFreeTime.
     */
    private lateinit var guideInfo: GuideInfo

    lateinit var groupTripTimeAdapter: GroupTripTimeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_trip_time_activity)

        action = intent.getStringExtra("action") ?: DEFAULT_ACTION
        freeTime = intent.getStringExtra("freeTime") ?: DEFAULT_FREE_TIME

        findViewById<LinearLayout>(R.id.vGroupTip).visibility = if (DEFAULT_ACTION == action) View.GONE else View.VISIBLE

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)
        groupTripTimeAdapter = GroupTripTimeAdapter().setListener(object : GroupTripTimeAdapter.OnTimeRangedSelectedListener {

            override fun onTimeRangedSelected(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int, groupInfo: GroupInfo?) {
                // Months arrive zero-based as Calendar uses them, hence the +1, and zeroFill pads
                // month and day. The groupInfo entry is toJson(groupInfo), where groupInfo is null
                // for a plain day range.
                this@GroupTripTimeActivity.setResultAndFinish(arrayOf("startTimeInfo", "endTimeInfo", "groupInfo"), arrayOf("$year1-${zeroFill((month1 + 1))}-${zeroFill(day1)}", "$year2-${zeroFill((month2 + 1))}-${zeroFill(day2)}", toJson(groupInfo)))
            }

        })
                .apply { vRecycler.adapter = this }

        // With no action, the calendar is filled with no groups and no
        // request is made.
        if (DEFAULT_ACTION == action) {
            // not query api
            groupTripTimeAdapter.initGroupInfo(action, freeTime, ArrayList())
        }

        if (DEFAULT_ACTION != action) {
            // guideInfo must be parsed before requestQueryFreeTime, which reads its userId.
            guideInfo = fromJson(intent.getStringExtra("guideInfo"), GuideInfo::class.java)

            requestQueryFreeTime()
        }
    }

    /**
     * Queries the guide's free time and groups by userId. On success the server freeTime and group
     * list go to initGroupInfo, which rebuilds the month index and redraws. Errors go through the
     * ReqUi toast handling.
     */
    private fun requestQueryFreeTime() {
        requester(this).let { call ->
            requestSchedulers(call.queryFreeTime(guideInfo.userId))
                    .attach(this)
                    .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                        override fun onSuccess(o: GroupInfo) {
                            freeTime = o.freeTime
                            val respList = o.groupTimeArr
                            groupTripTimeAdapter.initGroupInfo(action, freeTime, respList)
                        }
                    }.ui(ReqUi().toast()))
        }
    }


    class GroupTripTimeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * cInit fixes the month shown at position 0 when the adapter is created. cCalculate is one
         * scratch calendar shared by all holders and reset on each bind.
         */
        private val cInit = Calendar.getInstance() // current
        private val cCalculate = Calendar.getInstance()
        /**
         * Groups per month, keyed by year * 100 + zero-based month: year 2030, month 11 gives key
         * 203011.
         */
        private val groupInfoSparseArray = SparseArray<MutableList<GroupInfo>>()
        private var action: String? = null
        private var freeTime: String = ""

        fun setListener(listener: OnTimeRangedSelectedListener): GroupTripTimeAdapter {
            this.cb = listener
            return this
        }

        private var cb: OnTimeRangedSelectedListener? = null

        /**
         * First tapped day. All three stay null until a plain day is tapped with no group, and
         * they are kept after a rejected second tap.
         */
        private var firstYear: Int? = null
        private var firstMonth: Int? = null
        private var firstDay: Int? = null

        interface OnTimeRangedSelectedListener {
            fun onTimeRangedSelected(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int, groupInfo: GroupInfo?)
        }

        inner class ViewHolder(e: View) : RecyclerView.ViewHolder(e) {

            private val simpleMonthView = e as SimpleMonthView

            init {
                // The handler reads adapter state at tap time, so one listener serves whichever
                // month the holder is currently bound to.
                simpleMonthView.setListener(object : SimpleMonthView.OnTimeConfirmListener {
                    override fun onTimeConfirm(view: View, year1: Int, month1: Int, day1: Int, clickedGroup: GroupInfo?): Boolean {
                        cb?.let { listener ->
                            val firstYear = firstYear
                            val firstMonth = firstMonth
                            val firstDay = firstDay

                            // A first day is already held, so this tap closes a range. Tapping a
                            // day that lies in a group is refused outright.
                            if (firstYear != null && firstMonth != null && firstDay != null) {
                                // first timeInfo

                                if (clickedGroup != null) {
                                    this@ViewHolder.logd("SimpleMonthView click single[$year1-${month1 + 1}-$day1] before group [${clickedGroup.groupName}]")

                                    this@ViewHolder.toast("出行时间选择冲突！")

                                    return false
                                }

                                val calc1 = Calendar.getInstance()
                                        .apply { set(firstYear, firstMonth, firstDay) }
                                val calc2 = Calendar.getInstance()
                                        .apply { set(year1, month1, day1) }

                                // Orders the two ends so calc1 is the earlier. A first tap on day
                                // 20 and a second on day 5 of the same month leave calc1 on day 5
                                // and calc2 on day 20.
                                if (!calc1.before(calc2)) {
                                    calc1.set(year1, month1, day1)
                                    calc2.set(firstYear, firstMonth, firstDay)
                                }

                                // Each day from calc1 toward calc2 must fall on a free weekday and
                                // outside all groups, or the range is refused and the first day
                                // stays set.
                                if (isTimeConflict(calc1, calc2[Calendar.YEAR], calc2[Calendar.MONTH], calc2[Calendar.DATE])) {
                                    this@ViewHolder.toast("出行时间选择冲突！")

                                    return false
                                }

                                listener.onTimeRangedSelected(calc1[Calendar.YEAR], calc1[Calendar.MONTH], calc1[Calendar.DATE], calc2[Calendar.YEAR], calc2[Calendar.MONTH], calc2[Calendar.DATE], null)
                            }

                            else if (clickedGroup != null) {
                                // first group

                                val startTimes = clickedGroup.startTimes
                                // No first day yet and a group was tapped. For create-group the
                                // tap is ignored. For create-order the group itself becomes the
                                // selection if it is bookable. With any other action nothing is
                                // selected, but true is still returned.
                                val endTimes = clickedGroup.endTimes

                                if (TextUtils.equals(GroupInfo.ACTION_CREATE_GROUP, action)) {
                                    this@ViewHolder.logd("SimpleMonthView create group but click group[${clickedGroup.groupName}]")
                                    return false
                                }

                                if (TextUtils.equals(GroupInfo.ACTION_CREATE_ORDER, action)) {

                                    if(clickedGroup.isReserve != GroupInfo.ORDER_BOOKABLE) {

                                        this@ViewHolder.logd("SimpleMonthView create order but click unbookable group[${clickedGroup.groupName}]")

                                        this@ViewHolder.toast("\"${Candy.simpleText(clickedGroup.groupName, 12)}\"已被预约！")

                                        return false
                                    }

                                    // startTimes and endTimes are read as year, month, day in that
                                    // order.
                                    listener.onTimeRangedSelected(startTimes[0], startTimes[1], startTimes[2], endTimes[0], endTimes[1], endTimes[2], clickedGroup)
                                }
                            }

                            else {
                                // only first click
                                this@GroupTripTimeAdapter.firstYear = year1
                                // Plain day with no first day held: remember it and wait for the
                                // second tap.
                                this@GroupTripTimeAdapter.firstMonth = month1
                                this@GroupTripTimeAdapter.firstDay = day1
                            }

                            // Each refusal path above returns false, and the rest reach true. A
                            // missing listener throws instead, so setListener must be called
                            // before any tap.
                            return true
                        } ?: throw IllegalArgumentException("reset onTimeRangedSelectedListener to adapter first")
                    }
                })
            }

            fun refresh(pos: Int) {
                // cCalculate is shared, so it must be reset before adding pos months, or offsets
                // from earlier binds would pile up.
                cCalculate.time = cInit.time // reset to current month

                cCalculate.add(Calendar.MONTH, pos)
                val key = cCalculate[Calendar.YEAR] * 100 + cCalculate[Calendar.MONTH]
                var groupInfoInMonth = groupInfoSparseArray.get(key)
                // Months with no groups get a fresh empty list that is not stored in the array.
                if (groupInfoInMonth == null) {
                    groupInfoInMonth = ArrayList()
                }

                simpleMonthView.set(action ?: "", cCalculate[Calendar.YEAR], cCalculate[Calendar.MONTH], freeTime, groupInfoInMonth)
            }

        }

        /**
         * [year1, year2] & [month1, month2] <br/>
         *
         * ↓ fill ↓ <br/>
         *
         * [year1, year1] * [month1, 12) <br/>
         * ...and <br/>
         * [year2, year2] * [0, month2] <br/>
         */
        fun initGroupInfo(act: String, freeTimeInfo: String, respList: List<GroupInfo>) {
            // Clearing before filling makes each call replace the whole index rather than add to
            // it. Groups failing isLegalTime are skipped.
            this.action = act
            this.freeTime = freeTimeInfo

            // clear first
            groupInfoSparseArray.clear()

            respList.forEach { r ->
                if (r.isLegalTime()) {
                    val year1 = r.startTimes[0]
                    val month1 = r.startTimes[1]
                    val year2 = r.endTimes[0]
                    val month2 = r.endTimes[1]

                    // A group from month 10 of one year to month 1 of the next fills months 10 and
                    // 11 of the first year, then months 0 and 1 of the second. Any whole year
                    // between them gets all twelve months. Within one year, a start month after
                    // the end month fills nothing.
                    for (y in 0..(year2 - year1)) {
                        if (year2 - year1 == 0 && y == 0) {
                            // year1 == year2
                            if (month1 <= month2) {
                                for (m in month1..month2) {
                                    fillGroupInfoInMonth(year1, y, m, r)
                                }
                            }
                        } else if (year2 - year1 > 0) {
                            // year1 < year2
                            if (y == 0) {
                                for (m in month1 until 12) {
                                    fillGroupInfoInMonth(year1, y, m, r)
                                }
                            } else if (y == year2 - year1) {
                                for (m in 0..month2) {
                                    fillGroupInfoInMonth(year1, y, m, r)
                                }
                            } else {
                                for (m in 0 until 12) {
                                    fillGroupInfoInMonth(year1, y, m, r)
                                }
                            }
                        }
                    }
                }
            }

            // Rebinds all twelve months so the views pick up the new action, freeTime and groups.
            notifyDataSetChanged()
        }

        /**
         * A group spanning several months is added to each month's list, and the list is created
         * on first use.
         */
        private fun fillGroupInfoInMonth(year1: Int, y: Int, m: Int, r: GroupInfo) {
            val key = (year1 + y) * 100 + m
            var groupInfoInMonth = groupInfoSparseArray.get(key)
            if (groupInfoInMonth == null) {
                groupInfoInMonth = ArrayList()
                groupInfoSparseArray.put(key, groupInfoInMonth)
            }

            groupInfoInMonth.add(r.copySelfToHandlingCalendar())
        }

        fun isTimeConflict(calc1: Calendar, year2: Int, month2: Int, day2: Int): Boolean {
            // work on a copy so the caller's calendar stays untouched
            val calc = Calendar.getInstance().apply { time = calc1.time }

            // Flattens every month's groups into one list. A multi-month group appears once per
            // month it covers, which only repeats checks.
            val dataSets = ArrayList<GroupInfo>()
            val cnt = groupInfoSparseArray.size()
            for (i in 0 until cnt) {
                val key = groupInfoSparseArray.keyAt(i)
                groupInfoSparseArray.get(key).apply { dataSets.addAll(this) }
            }

            // Walks day by day from calc1 while GroupInfo.compareDateTime1LessThan2 holds against
            // the end day. It returns true at the first day that is not free or lies in a group.
            while (GroupInfo.compareDateTime1LessThan2(calc[Calendar.YEAR], calc[Calendar.MONTH], calc[Calendar.DATE], year2, month2, day2)) {
                val year = calc[Calendar.YEAR]
                val month = calc[Calendar.MONTH]
                val date = calc[Calendar.DATE]
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting one and mapping 0 to 7
                // gives Monday=1 through Sunday=7, so Sunday's 1 becomes 7, which is then looked
                // up as a digit in freeTime.
                calc[Calendar.DAY_OF_WEEK].let { if (it - 1 == 0) 7 else it - 1 }.apply {
                    if (!freeTime.contains(this.toString())) {
                        this@GroupTripTimeAdapter.logd("SimpleMonthView range[$year-${month + 1}-$date] occupy freeTime[$freeTime]")
                        return true
                    }
                }
                dataSets.forEach { gi ->
                    if (gi.timeContains(year, month, date)) {
                        this@GroupTripTimeAdapter.logd("SimpleMonthView range[$year-${month + 1}-$date] conflict group[${gi.groupName}]")
                        return true
                    }
                }

                calc.add(Calendar.DATE, 1)
            }

            return false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(SimpleMonthView(parent.context))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(position)
        }

        /**
         * Fixed at twelve months, starting at the month of cInit.
         */
        override fun getItemCount() = 12
    }

}
