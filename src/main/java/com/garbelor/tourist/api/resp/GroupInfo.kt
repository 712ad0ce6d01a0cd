/*
 * Holds a group record from the API and derives calendar data from its start and end times, which
 * are stored as epoch seconds. The startTimes and endTimes getters turn those seconds into [year,
 * zero-based month, day] in the default time zone on every read. The comparator, the
 * month-clipping helper and nearly every other method work from those arrays. Several methods
 * share one static Calendar, calcCalendar, and each sets it before reading it.
 * calcDisableDayAndFixedTimeRange rewrites startTime and endTime in place to fit a shown month,
 * after saving the earlier values in originData through copySelfToHandlingCalendar.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.calendar
import com.garbelor.tourist.zeroFill
import java.util.Calendar
import java.util.Comparator

open class GroupInfo : ApiEntity() {

    companion object {
        val TRIP_TYPE_TEXT = 0
        var TRIP_TYPE_IMAGE = 1
        /**
         * Shared by all instances and by the companion helpers. set(year, month, day) leaves its
         * time-of-day fields as they were, so only the date fields read right after a set are
         * meaningful.
         */
        private val calcCalendar = Calendar.getInstance()

        /**
         * Same value as the isReserve == 1 test in calcDisableDayAndFixedTimeRange, which marks a
         * group as reservable.
         */
        var ORDER_BOOKABLE = 1

        var ACTION_CREATE_GROUP = "createGroup"
        var ACTION_CREATE_ORDER = "createOrder"
        var ACTION_SELF_WATCHING = "selfWatching"

        /**
         * Orders ascending by start date only, comparing year, then zero-based month, then day.
         * Time of day and end times are ignored, so two groups starting on the same day compare as
         * 0. Each comparison rebuilds two startTimes arrays.
         */
        val COMPARATOR = Comparator<GroupInfo> { obj0, obj1 ->
            var compareResult = 1
            val startTimes0 = obj0.startTimes
            val startTimes1 = obj1.startTimes
            // compareResult starts at 1 and keeps it whenever obj0 is later at the first field
            // that differs. For example, with the same year and months 3 and 1, the month test
            // fails and the result is 1.
            if (startTimes0[0] <= startTimes1[0]) {
                if (startTimes0[0] < startTimes1[0]) {
                    compareResult = -1
                } else if (startTimes0[1] <= startTimes1[1]) {
                    if (startTimes0[1] < startTimes1[1]) {
                        compareResult = -1
                    } else if (startTimes0[2] <= startTimes1[2]) {
                        compareResult = if (startTimes0[2] < startTimes1[2]) {
                            -1
                        } else {
                            0
                        }
                    }
                }
            }
            return@Comparator compareResult
        }

        /**
         * @return calendar disable day list
         */
        fun calcDisableDayAndFixedTimeRange(data: GroupInfo?, year: Int, month: Int, tag: String, containsBookable: Boolean): List<Int> {
            // Clips data to the given year and zero-based month as chosen by tag, then returns the
            // day numbers from its start day to its end day. With "single" both ends are clipped,
            // with "first" only the start, and with "last" only the end; any other tag clips
            // nothing. A null data, a caught exception, or a reservable group when
            // containsBookable is false each give an empty list.
            val list = mutableListOf<Int>()

            if (data != null) {
                try {
                    // The month is shifted to one-based so these strings can be matched by prefix
                    // against monthStartInfo, which holds the year and a two-digit one-based
                    // month.
                    val stringStartTime = "${data.startTimes[0]}-${zeroFill(data.startTimes[1]+1)}-${zeroFill(data.startTimes[2])}"
                    val stringEndTime = "${data.endTimes[0]}-${zeroFill(data.endTimes[1]+1)}-${zeroFill(data.endTimes[2])}"
                    val monthStartInfo = "$year-${if ((month+1) < 10) "0" else ""}${month+1}"

                    // 计算 data 在 year、month 的 range
                    if ("single" == tag) {
                        // 暂存处理前的数据
                        data.originData = data.copySelfToHandlingCalendar()

                        // The original values are always saved before clipping. A start outside
                        // the month moves to day 1 of it, and an end outside it moves to the
                        // month's last day; both are flagged through the localFixed fields. A null
                        // parsed Calendar throws, and the catch below swallows it, leaving data
                        // partly changed and the list empty.
                        if (!stringStartTime.startsWith(monthStartInfo)) {
                            calendar("$monthStartInfo-01", "yyyy-MM-dd")?.run {
                                data.startTime = this.timeInMillis / 1000
                                data.localFixedStartTime = true
                            } ?: throw NullPointerException()
                        }

                        if (!stringEndTime.startsWith(monthStartInfo)) {
                            // set takes the zero-based month, so getActualMaximum gives that
                            // month's length, e.g. 28 or 29 for month 1 depending on the year.
                            calcCalendar.set(year, month, 1)
                            val currentMonthMaxDay = calcCalendar.getActualMaximum(Calendar.DATE)
                            calendar("$monthStartInfo-${currentMonthMaxDay}", "yyyy-MM-dd")?.run {
                                data.endTime = this.timeInMillis / 1000
                                data.localFixedEndTime = true
                            } ?: throw NullPointerException()
                        }
                    } else if ("first" == tag) {
                        // Only the start is clipped, and originData is saved only when clipping
                        // happens, so an unclipped group keeps whatever originData it already had.
                        if (!stringStartTime.startsWith(monthStartInfo)) {
                            // 暂存处理前的数据
                            data.originData = data.copySelfToHandlingCalendar()

                            calendar("$monthStartInfo-01", "yyyy-MM-dd")?.run {
                                data.startTime = this.timeInMillis / 1000
                                data.localFixedStartTime = true
                            } ?: throw NullPointerException()
                        }
                    } else if ("last" == tag) {
                        // Mirror of the "first" branch for the end side, with originData again
                        // saved only when the end is actually moved.
                        if (!stringEndTime.startsWith(monthStartInfo)) {
                            // 暂存处理前的数据
                            data.originData = data.copySelfToHandlingCalendar()

                            calcCalendar.set(year, month, 1)
                            val currentMonthMaxDay = calcCalendar.getActualMaximum(Calendar.DATE)
                            calendar("$monthStartInfo-${currentMonthMaxDay}", "yyyy-MM-dd")?.run {
                                data.endTime = this.timeInMillis / 1000
                                data.localFixedEndTime = true
                            } ?: throw NullPointerException()
                        }
                    }

                    // 不可显示 bookable 的日期
                    if (!containsBookable && data.isReserve == 1) {
                        // A reservable group yields no days when bookable ones are excluded, yet
                        // its times may already have been clipped above.
                        list.clear()
                        return list
                    }

                    // 处理禁用的日期
                    val dateStart = data.startTimes[2]
                    // These days are read after clipping. When both ends were clipped, both days
                    // fall in the requested month; e.g. a start clipped to 1 and an end on day 12
                    // give 1 through 12. An end day below the start day, which can happen when an
                    // unclipped end lies in another month, adds nothing.
                    val dateEnd = data.endTimes[2]
                    if (dateEnd >= dateStart) list.addAll(dateStart..dateEnd)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return list
        }

        /**
         * True when the first date is on or before the second. The year must not be later; on an
         * equal year the month must not be later; and on an equal month the day must not be later.
         * E.g. (y, 4, 30) against (y, 5, 1) gives true, and equal dates give true.
         */
        fun compareDateTime1LessThan2(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int): Boolean {
            return year1 <= year2 &&
                    !(year1 == year2 && month1 > month2) &&
                    !(year1 == year2 && month1 == month2 && day1 > day2)
        }
    }

    /* 以下字段由外界自定义处理的字段 */

    /**
     * 保留固定的出发时间
     */
    var localFixedStartTime = false

    /**
     * 保留固定的结束时间
     */
    var localFixedEndTime = false

    /**
     * Returns the nested data field, which is lateinit and throws if it was never assigned.
     */
    override fun extraReal(): Any {
        return data
    }

    /**
     * data and the lateinit fields below it (freeTime, groupList, groupObj, groupInfo) throw if
     * read before being set.
     */
    lateinit var data: GroupInfo

    lateinit var freeTime: String

    lateinit var groupList: List<GroupInfo>

    lateinit var groupObj: GroupInfo

    lateinit var groupInfo: GroupInfo

    /////////////////////////////////////////////////// 创建一个专供日历时间处理的 Model /////////////////////////////////////////////

    fun copySelfToHandlingCalendar(): GroupInfo {
        // Copies the fields the calendar code reads or clips, including the current originData, so
        // repeated clipping keeps a chain of earlier states. meetingTime, the locations, contacts,
        // groupTimeArr and the evaluation fields are not copied. groupId and groupName are
        // lateinit, so copying an instance that lacks them throws.
        return GroupInfo().also {
            it.localFixedStartTime = this.localFixedStartTime
            it.localFixedEndTime = this.localFixedEndTime
            it.groupId = this.groupId
            it.startTime = this.startTime
            it.endTime = this.endTime
            it.groupName = this.groupName
            it.isReserve = this.isReserve
            it.identificationCode = this.identificationCode
            it.groupIcon = this.groupIcon
            it.travelType = this.travelType
            it.groupOwner = this.groupOwner
            it.endLocation = this.endLocation
            it.groupMemberNum = this.groupMemberNum
            it.originData = this.originData
        }
    }

    /////////////////////////////////////////////////// 日历时间处理 /////////////////////////////////////////////

    /**
     * 旅程是否进行中
     */
    fun isGoingGroup(): Boolean {
        // True only while the current instant lies strictly between start and end, compared to the
        // millisecond rather than by date.
        val startCalendar = Calendar.getInstance().also {
            it.setTimeInMillis(startTime * 1000)
        }
        val endCalendar = Calendar.getInstance().also {
            it.setTimeInMillis(endTime * 1000)
        }
        val calendar = Calendar.getInstance()
        return calendar.after(startCalendar) && calendar.before(endCalendar)
    }

    /**
     * 开始时间和结束时间是否合法
     */
    fun isLegalTime(): Boolean {
        // The zero-year test fails only when the startTimes getter caught an exception and left
        // its array zeroed. The rest is the on-or-before rule of compareDateTime1LessThan2,
        // applied from start to end.
        return this.startTimes[0] != 0 &&
                // 开始年 <= 结束年
                (this.startTimes[0] <= this.endTimes[0] &&
                        // 开始年 = 结束年 时 开始月 <= 结束月
                        !(this.startTimes[0] == this.endTimes[0] && this.startTimes[1] > this.endTimes[1]) &&
                        // (开始年 = 结束年 开始 = 结束月 开始 <= 结束日)
                        !(this.startTimes[0] == this.endTimes[0] && this.startTimes[1] == this.endTimes[1] && this.startTimes[2] > this.endTimes[2]))
    }

    /**
     * 开始时间和结束时间所属的年月日
     * [0] 年
     * [1] 月
     * [2] 日
     */

    val startTimes: IntArray
        get() {
            // Multiplying by 1000 turns seconds into milliseconds. The month is zero-based as
            // Calendar gives it, and on an exception the array stays all zeros.
            val temTime = IntArray(3)
            try {
                val cStartTime = Calendar.getInstance()
                cStartTime.timeInMillis = startTime * 1000
                temTime[0] = cStartTime.get(Calendar.YEAR)
                temTime[1] = cStartTime.get(Calendar.MONTH)
                temTime[2] = cStartTime.get(Calendar.DAY_OF_MONTH)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return temTime
        }
    /**
     * Same conversion as startTimes, applied to endTime.
     */
    val endTimes: IntArray
        get() {
            val temTime = IntArray(3)
            try {
                val cEndTime = Calendar.getInstance()
                cEndTime.timeInMillis = endTime * 1000
                temTime[0] = cEndTime.get(Calendar.YEAR)
                temTime[1] = cEndTime.get(Calendar.MONTH)
                temTime[2] = cEndTime.get(Calendar.DAY_OF_MONTH)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return temTime
        }

    /**
     * 开始时间和结束时间是否属于一周
     */
    fun isStartToEndInOneWeek(): Boolean {
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]

        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]

        // Only ranges inside one month can be true, so a range that crosses a month boundary gives
        // false even when it falls within one week. WEEK_OF_MONTH follows the default locale's
        // first day of the week.
        return if (startYear == endYear && startMonth == endMonth) {
            calcCalendar.set(startYear, startMonth, startDay)
            val startWeek = calcCalendar.get(Calendar.WEEK_OF_MONTH)
            calcCalendar.set(endYear, endMonth, endDay)
            val endWeek = calcCalendar.get(Calendar.WEEK_OF_MONTH)

            startWeek == endWeek
        } else false
    }

    /**
     * 指定年月下，开始日期属于的日期
     */
    fun getStartDayNumInMonth(year: Int, month: Int): Int {
        // Returns the start day when the start falls in the given year and zero-based month, else
        // 0; getEndDayNumInMonth does the same for the end.
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]

        if (startYear == year && startMonth == month) {
            return startDay
        }

        return 0
    }
    /**
     * 指定年月下，结束日期属于的日期
     */
    fun getEndDayNumInMonth(year: Int, month: Int): Int {
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]

        if (endYear == year && endMonth == month) {
            return endDay
        }

        return 0
    }

    /**
     * 行程开始时间到所属周末的天数
     */
    fun startTimeToTheWeekEndDayNum(): Int {
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]
        calcCalendar.set(startYear, startMonth, startDay)
        val startWeek = calcCalendar.get(Calendar.DAY_OF_WEEK)

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this counts the start day through
        // Saturday inclusive; a Thursday (5) gives 3.
        return (8 - startWeek)
    }
    /**
     * 行程结束时间到所属的周日
     */
    fun endTimeToTheWeekStartDayNum(): Int {
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]
        calcCalendar.set(endYear, endMonth, endDay)

        // Counts Sunday through the end day inclusive, e.g. 4 for a Wednesday.
        return calcCalendar.get(Calendar.DAY_OF_WEEK)
    }

    fun timeContains(year: Int, month: Int, day: Int): Boolean {
        var temYear: Int
        var temMonth: Int
        var temDay: Int

        // 取出开始和结束的 Time
        val startYear = startTimes[0]
        val startMonth = startTimes[1]
        val startDay = startTimes[2]
        val endYear = endTimes[0]
        val endMonth = endTimes[1]
        val endDay = endTimes[2]


        // Walks calcCalendar one day at a time from the start date while it is on or before the
        // end date, and returns true at the first day equal to the arguments. The month argument
        // is zero-based, and add rolls over month and year ends. The loop runs once per day of the
        // range, so a start after the end returns false at once.
        calcCalendar.set(startYear, startMonth, startDay)
        val endCalender = Calendar.getInstance().also {
            it.set(endYear, endMonth, endDay)
        }
        while (compareDateTime1LessThan2(
                        calcCalendar.get(Calendar.YEAR)
                        , calcCalendar.get(Calendar.MONTH)
                        , calcCalendar.get(Calendar.DAY_OF_MONTH)
                        , endYear
                        , endMonth
                        , endDay
                )) {
            temYear = calcCalendar.get(Calendar.YEAR)
            temMonth = calcCalendar.get(Calendar.MONTH)
            temDay = calcCalendar.get(Calendar.DAY_OF_MONTH)

            if (equalsDateTime(temYear, temMonth, temDay, year, month, day)) {
                return true
            }

            // 下一天
            calcCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        return false
    }

    /**
     * 两个日期是否为同一天
     */
    private fun equalsDateTime(year1: Int, month1: Int, day1: Int, year2: Int, month2: Int, day2: Int): Boolean {
        return year1 == year2 &&
                month1 == month2 &&
                day1 == day2
    }

    /**
     * 该旅程是否为历史
     */
    fun isHistory(): Boolean {
        // True once the end instant is earlier than the current instant, compared to the
        // millisecond.
        val calendar = Calendar.getInstance().also {
            it.setTimeInMillis(endTime * 1000)
        }
        return calendar.before(Calendar.getInstance())
    }

    // 旅程开始时间
    var startTime: Long = 0
    // 旅程结束时间
    var endTime: Long = 0

    // 旅程 ID
    lateinit var groupId: String
    // 旅程时间段
    lateinit var groupTimeArr: List<GroupInfo>
    // 旅程名称
    lateinit var groupName: String

    /**
     * 是否是预订旅程
     * 0:不能预订  1:可以预订
     */
    var isReserve: Int? = null
    // 该旅程邀请码
    var identificationCode: String? = null
    // 相册封面
    var groupIcon: String? = null

    // 旅程展示类型 0:文字 1:图片
    var travelType = TRIP_TYPE_TEXT
    // 旅程的创建人 id
    var groupOwner: Long? = null
    // 旅程中最后一个景点地名
    var endLocation: String? = null
    // 旅程包含人数
    var groupMemberNum: Int? = null
    // 旅程集合时间
    var meetingTime: Long = 0
    // 旅程的起点
    var startLocation: String? = null
    // 旅程联系人
    var contacts: String? = null

    /**
     * 导游 ids
     */
    var guides: String? = null

    // 旅程创建时间
    var createTime: Long = 0

    // 总分
    var scoreNum: String? = null
    // 评价审核结果
    var evaluationStatus: String? = null
    // 评论所属订单 no
    var order_no: String? = null
    var isCustomEvaluation: String? = null

    var guideNickName: String? = null
    var guideRealName: String? = null
    var guideIcon: String? = null

    /**
     * Optional notice block; it stays null unless assigned, and each field of Notice is likewise
     * nullable.
     */
    var groupNotice: Notice? = null
    class Notice : BaseEntity() {
        var carryInfo: String? = null
        var destinationInfo: String? = null
        var safetyInfo: String? = null
        var state: String? = null
    }

    // 处理日历前暂存的数据
    var originData: GroupInfo? = null
}
