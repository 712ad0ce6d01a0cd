/*
 * Shows a product's explanation schedule as a list whose first row is a swipeable month calendar
 * and whose other rows are the activities of the day picked on it. Tapping a day on a calendar
 * page calls getActivityList. That requests the day's activities and hands them to
 * ActivityAdapter.append, which replaces the rows, and then the empty view is shown or hidden. The
 * activity and its adapter share productId, read from the launching intent. Bus events can rebind
 * the rows or close the screen, and tapping an activity row opens ExplainOrderDetailActivity for
 * that activity.
 */
package com.garbelor.tourist.business.explain

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.calendar
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.ExplainCalendarView
import com.garbelor.tourist.view.LoadMoreAdapter
import com.garbelor.tourist.view.ViewPager2
import `in`.srain.cube.views.ptr.PtrFrameLayout
import java.util.Calendar

class ExplainScheduleActivity : BaseActivity() {

    private val loadMoreAdapter = LoadMoreAdapter()
    private val activityAdapter = ActivityAdapter()

    /**
     * Filled from intent extras in onCreate; any extra that is missing stays null.
     */
    private var productId: String? = null
    private var sightId: String? = null
    private var isCustomizeSight: String? = null
    private var cityName: String? = null
    private var sightName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_schedule)

        productId = intent.getStringExtra("product_id")
        sightId = intent.getStringExtra("sightId")
        isCustomizeSight = intent.getStringExtra("isCustomizeSight")
        cityName = intent.getStringExtra("cityName")
        sightName = intent.getStringExtra("sightName")

        // productId.toString() turns a missing extra into the text "null", so the adapter always
        // gets a non-null string; this runs before the adapter is attached to the list.
        activityAdapter.setProductId(productId.toString())

        findViewById<LinearLayout>(R.id.layEmpty).setBackgroundColor(0xfff0f0f0.toInt())
        // activityAdapter is given before loadMoreAdapter, so the calendar header and day rows
        // come ahead of the load-more row.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(activityAdapter, loadMoreAdapter))

        // A menu tap installs the same two adapters on the recycler again.
        layTitle?.vMenu?.setOnClickListener { findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(activityAdapter, loadMoreAdapter)) }
    }


    /**
     * A schedule-refresh event rebinds every current row, the header included, without fetching
     * again; a finish event closes the screen; other events are handled only by the base class.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        when (act) {
            Bus.EXPLAIN_SCHEDULE_REFRESH -> {
                // Rebinding position 0 calls the header's refresh, which rebuilds the calendar
                // pager unless notRefresh is set.
                activityAdapter.notifyDataSetChanged()
            }
            Bus.EXPLAIN_FINISH_SCHEDULE -> {
                finish()
            }
        }

    }

    /**
     * A month calendar header followed by the activities of the chosen day.
     */
    inner class ActivityAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The chosen day's activities; row i (i ≥ 1) shows dataList[i - 1], because row 0 is the
         * header.
         */
        private val dataList = arrayListOf<com.garbelor.tourist.api.resp.Activity>()

        private var productId: String? = null

        /**
         * Each calendar page reads productId when the pager creates it, so this must be set before
         * the header is first bound.
         */
        fun setProductId(productId: String) {
            this.productId = productId
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        /**
         * Replaces rather than adds: the list is cleared and refilled with sourceList, then every
         * row is rebound.
         */
        fun append(sourceList: List<com.garbelor.tourist.api.resp.Activity>, reset: Boolean) {
            this.dataList.clear()
            this.dataList.addAll(sourceList)
            // This also rebinds the header; a day tap has already set notRefresh, so that rebind
            // leaves the calendar pager and its page as they are.
            this.notifyDataSetChanged()
        }

        /**
         * viewType 1 comes only from position 0 (see getItemViewType); any other type inflates an
         * activity row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                1 -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.header_explain_activity, parent, false)
                    return ActivityHeaderViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_explain_activity, parent, false)
                    return ActivityViewHolder(view)
                }
            }
        }

        /**
         * The casts rely on getItemViewType giving type 1 at exactly position 0 and type 2
         * everywhere else.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (position) {
                0 -> (holder as ActivityHeaderViewHolder).refresh()
                else -> (holder as ActivityViewHolder).refresh(dataList[position - 1])
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> 1
                else -> 2
            }
        }

        /**
         * One extra row for the header, so 3 activities give 4 rows and an empty list still gives
         * 1.
         */
        override fun getItemCount(): Int {
            return dataList.size + 1
        }


        inner class ActivityHeaderViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
            val viewpager: ViewPager2 = itemView.findViewById(R.id.viewpager)
            val date: TextView = itemView.findViewById(R.id.date)
            val date_con: LinearLayout = itemView.findViewById(R.id.date_con)
            /**
             * Set by a day tap so that the rebind caused by the loaded list skips rebuilding; that
             * skipped refresh clears it, so later refreshes rebuild again.
             */
            var notRefresh = false

            fun refresh() {
                if (notRefresh) {
                    notRefresh = false
                } else {
                    // Page 1000 is the current month, and page p shows the month p - 1000 months
                    // away: page 998 is two months back, page 1001 is next month.
                    val defaultOffset = 1000
                    // Each refresh that is not skipped sets a new pager adapter, which recreates
                    // the pages and returns to the current month.
                    viewpager.adapter = object : PagerAdapter() {
                        override fun instantiateItem(container: ViewGroup, position: Int): Any {
                            val context = container.context
                            val layout = ExplainScheduleCalendarLayout(context)
                            container.addView(layout)

                        // 获取当前年月
                        val c = Calendar.getInstance()
                        // Adding months rolls the year: in January, page 999 gives December of the
                        // previous year.
                        c.add(Calendar.MONTH, position - defaultOffset)
                        val year = c.get(Calendar.YEAR)
                        val month = c.get(Calendar.MONTH)

                            // Each page requests its own month's stats when it is created, with
                            // showType 2.
                            layout.setDate(year, month, productId.toString(), 2)

                            layout.setListener(object : ExplainCalendarView.OnTimeClickListener {
                                override fun onTimeClick(view: View, year1: Int, month1: Int, day1: Int) {
                                    // Lets the header rebind caused by the coming append keep the
                                    // current calendar page.
                                    notRefresh = true
                                    // Uses this page's month (0-based, hence + 1) and the tapped
                                    // day: month 4 and day 9 give 5月9日.
                                    date.text = (month + 1).toString() + "月" + day1 + "日"
                                    date_con.visibility = View.VISIBLE

                                    // The result replaces the rows below the header.
                                    getActivityList(year1, month1, day1, false)
                                }
                            })

                            return layout

                        }

                        // Each page's key is its own view, so destroyItem removes that view and
                        // isViewFromObject matches by identity.
                        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                            container.removeView(obj as View)
                        }

                        override fun isViewFromObject(view: View, obj: Any): Boolean {
                            return view == obj
                        }

                        // With Integer.MAX_VALUE pages, forward swiping effectively never ends;
                        // backward swiping stops after 1000 pages, at page 0.
                        override fun getCount(): Int {
                            return Integer.MAX_VALUE
                        }
                    }

                    // Opens on the current month; this has to follow setting the adapter.
                    viewpager.setCurrentItem(defaultOffset)
                }
            }
        }


        inner class ActivityViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {

            /**
             * The click listener reads this, so a row must be bound before it is tapped.
             */
            lateinit var activity: com.garbelor.tourist.api.resp.Activity

            val item_explain_activity_time: TextView = itemView.findViewById(R.id.item_explain_activity_time)
            val item_explain_activity_status: TextView = itemView.findViewById(R.id.item_explain_activity_status)
            val item_explain_activity_info_top: TextView = itemView.findViewById(R.id.item_explain_activity_info_top)
            val item_explain_activity_info_bottom: TextView = itemView.findViewById(R.id.item_explain_activity_info_bottom)

            fun refresh(entity: com.garbelor.tourist.api.resp.Activity) {
                this.activity = entity
                item_explain_activity_time.text = activity.startTime.secondsDayTimeInfo("HH:mm")


                // status must be non-null; a null status throws here.
                val status = activity.status!!
                item_explain_activity_status.text = activity.getStatusLabel(status)

                //根据状态设置不同的颜色
                val colorInt = activity.getStatusColor(status)
                item_explain_activity_time.setTextColor(colorInt)
                item_explain_activity_status.setTextColor(colorInt)

                item_explain_activity_info_top.text = "预计讲解" + activity.showTime + "分钟，" + activity.place.placeName + "集合"
                item_explain_activity_info_bottom.text = "当前" + activity.achievePerson + " / " + activity.number + "人，" + "可收入" + activity.income + "元"
            }

            init {
                itemView.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(it: View) {
                            // Sends the bound activity's id; has_product and has_schedule are
                            // always "1".
                            itemView.startActivity(ExplainOrderDetailActivity::class.java,
                                mapOf(
                                    "activity_id" to activity.id.toString(),

                                    "has_product" to "1",
                                    "has_schedule" to "1"
                                ))

                        }
                    }
                )
            }

        }
    }

    /**
     * Asks for one day's activities. The time range starts at midnight of the given day, with
     * month 0-based as in Calendar, and ends exactly 86,400 seconds later: a start of
     * 1,700,000,000 gives an end of 1,700,086,400.
     */
    fun getActivityList(year: Int, month: Int, day: Int, isRefreshHeader: Boolean) {

        val c = calendar()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, day)
        // Clearing the time fields makes startTime the day's first second, whatever time
        // calendar() began at.
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        val startTime = c.timeInMillis / 1000
        val endTime = startTime + 24 * 60 * 60


        // The request is tied to this activity by attach, and ReqUi.pull links it to the
        // pull-to-refresh layout.
        requestSchedulers(requester().getActivityList(startTime.toString(), productId.toString(), endTime.toString(), 0,0))
            .attach(this)
                .subscribe(object : SimpleObserver<com.garbelor.tourist.api.resp.Activity, com.garbelor.tourist.api.resp.Activity>() {
                    override fun onSuccess(data: com.garbelor.tourist.api.resp.Activity) {
                        activityAdapter.append(data.activityList, isRefreshHeader)


                        findViewById<LinearLayout>(R.id.layEmpty).visibility = when (activityAdapter.itemCount < 1) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }

                    }
                }.ui(ReqUi().pull(findViewById<PtrFrameLayout>(R.id.layRefresh))))
    }

}
