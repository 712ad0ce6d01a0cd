/*
 * Shows the day-by-day itinerary of one tour group in a single RecyclerView. A
 * VirtualLayoutManager and a DelegateAdapter stack four sub-adapters in a fixed order: a one-row
 * totals summary, a one-row static header, one compact digest row per day, and one full detail row
 * per day. onCreate decodes the group from the "groupInfo" intent extra and starts the trip query.
 * The query's success handler builds uiList with one TripDailyEntity per day and hands that list
 * to the three adapters that hold data. Jumps to a day add the item counts of the first three
 * adapters to the day's idx, so the adapters must stay in the order they are added, and a
 * TRIP_TEXT_INFO_UPDATED bus event repeats the query and rebuilds everything.
 */
package com.garbelor.tourist.business.trip

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnEvent
import com.garbelor.tourist.anim
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.calendar
import com.garbelor.tourist.calendarSecond2Today000
import com.garbelor.tourist.compatGetDrawable
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.timeInSeconds
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.ScenicSpotsInfoForQuery
import com.garbelor.tourist.view.PicturesLayout
import com.garbelor.tourist.view.recyclerview.TopSnappedSmoothScroller

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.find

import java.net.URLDecoder
import java.util.Calendar

class TripDetailActivity : BaseActivity() {
    /**
     * Created as an anonymous subclass below so that every smooth scroll of the list goes through
     * smoothScroller instead of the default scroller.
     */
    private lateinit var virtualLayoutManager: VirtualLayoutManager
    private lateinit var delegateAdapter: DelegateAdapter
    /**
     * Assigned just after the layout manager is built; the overridden smoothScrollToPosition only
     * reads it when a scroll actually starts, so the later assignment is in time.
     */
    private lateinit var smoothScroller: RecyclerView.SmoothScroller

    private lateinit var tripOverviewAdapter: TripOverviewAdapter
    private lateinit var tripDigestHeaderAdapter: TripDigestHeaderAdapter
    private lateinit var tripDigestContentAdapter: TripDigestContentAdapter
    /**
     * Registered with delegateAdapter in this order, which also fixes their global positions: 0 is
     * the summary, 1 the header, then the digest rows, then the detail rows.
     */
    private lateinit var tripContentAdapter: TripContentAdapter

    /**
     * Group decoded from the launching intent; its groupId keys the query and its start and end
     * times bound the range of days.
     */
    private lateinit var gi: GroupInfo
    /**
     * Assigned only in the query's success handler; the vList and vTop buttons are made visible
     * only after that assignment.
     */
    private lateinit var uiList: MutableList<TripDailyEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.trip_detail_activity)

        // The "groupInfo" extra must be present, because the !! throws when it is null.
        gi = fromJson(this, intent.getStringExtra("groupInfo")!!, GroupInfo::class.java)

        val rv = find<RecyclerView>(R.id.vRecycler).apply {
            itemAnimator = FadeInAnimator()
        }

        virtualLayoutManager = object : VirtualLayoutManager(rv.context) {
            // Sets the requested position as the scroller's target and starts it, so both the
            // buttons and the digest menu scroll through TopSnappedSmoothScroller.
            override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
                smoothScroller.targetPosition = position
                startSmoothScroll(smoothScroller)
            }
        }
        smoothScroller = TopSnappedSmoothScroller(rv.context, virtualLayoutManager)
        rv.layoutManager = virtualLayoutManager

        delegateAdapter = DelegateAdapter(virtualLayoutManager).also {
            rv.adapter = it
        }
        tripOverviewAdapter = TripOverviewAdapter().apply {
            delegateAdapter.addAdapter(this)
        }
        tripDigestHeaderAdapter = TripDigestHeaderAdapter().apply {
            delegateAdapter.addAdapter(this)
        }
        tripDigestContentAdapter = TripDigestContentAdapter().apply {
            delegateAdapter.addAdapter(this)
        }
        tripContentAdapter = TripContentAdapter().apply {
            delegateAdapter.addAdapter(this)
        }
        // Until the query succeeds, the list has only the summary row with all totals at zero and
        // the header row, because both always report one item.
        delegateAdapter.notifyDataSetChanged()

        find<ImageView>(R.id.vList).setOnClickListener {
            analyticsOnEvent(
                this,
                "main_trip_operating_id", arrayOf("operating"), arrayOf("查看行程目录"))

            TripDetailMarkDialog.Builder(this)
                .setListener(object : TripDetailMarkDialog.ItemClickListener {
                    override fun onTripDailyMarkClick(view: View, tripDailyEntity: TripDailyEntity, position: Int) {
                        // Skips the summary row, the header row and every digest row, so the jump
                        // lands on the day's detail row. For 3 days the offset is 1 + 1 + 3 = 5,
                        // so idx 1 scrolls to position 6, the second detail row.
                        val offset =
                            tripOverviewAdapter.itemCount +
                            tripDigestHeaderAdapter.itemCount +
                            tripDigestContentAdapter.itemCount
                        find<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(tripDailyEntity.idx + offset)
                    }
                })
                .setGroupInfo(uiList)
                .create()
                .show()
        }
        find<ImageView>(R.id.vTop).setOnClickListener {
            analyticsOnEvent(
                this,
                "main_trip_operating_id", arrayOf("operating"), arrayOf("滑到顶部"))
            // Position 0 is the summary row, the first item of the list.
            find<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(0)
        }

        // The first load; later loads come only from the bus event below.
        requestQueryTripTextDetail()
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Any other act is handled only by the base class.
        if (event.act == Bus.TRIP_TEXT_INFO_UPDATED) {
            requestQueryTripTextDetail()
        }
    }

    //<editor-fold defaultstate="collapsed" desc="请求">
    private fun requestQueryTripTextDetail() {
        // Each successful response replaces uiList and every adapter's copy, so a repeat after a
        // bus event leaves no stale days behind.
        requester()
            .queryTrip(gi.groupId, 0)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<List<ScenicSpotsInfoForQuery>, ScenicSpotsInfoForQuery>() {
                override fun onSuccess(o: List<ScenicSpotsInfoForQuery>) {
                    uiList = mutableListOf()

                    // The start is moved to midnight so that curDate for each index is the
                    // midnight of that day.
                    val cStart = gi.startTime.calendar()
                    cStart.set(Calendar.HOUR_OF_DAY, 0)
                    cStart.set(Calendar.MINUTE, 0)
                    cStart.set(Calendar.SECOND, 0)
                    val cEnd = gi.endTime.calendar()
                    // The day count comes from Candy.timeInterval; a count of zero or less gives
                    // an empty list, which removes all day rows and leaves the summary at zero.
                    val dayCount = Candy.timeInterval(cStart, cEnd)
                    for (index in 0 until dayCount) {
                        // With the start midnight at S seconds, index 2 gives S + 172800, the
                        // midnight two days later.
                        val curDate = cStart.timeInSeconds() + 86400 * index
                        // Only the first server item whose groupDate, passed through
                        // calendarSecond2Today000, equals curDate is used; later items for the
                        // same day are ignored.
                        var entity: TripDailyEntity? = o.firstOrNull {
                            it.groupDate.calendarSecond2Today000() == curDate
                        }?.convertToScenicSpot(index)
                        // A day with no server item still gets a row, with idx and groupDate set
                        // and every other field at the entity defaults, so idx always equals the
                        // row's place in uiList.
                        if (entity == null) {
                            entity = TripDailyEntity().apply {
                                this.idx = index
                                this.groupDate = cStart.timeInSeconds() + this.idx * 86400
                            }
                        }
                        uiList.add(entity)
                    }

                    find<ImageView>(R.id.vTop).visibility = View.VISIBLE
                    find<ImageView>(R.id.vList).visibility = View.VISIBLE
                    // The header adapter takes no data, so only these three adapters receive the
                    // list.
                    tripOverviewAdapter.set(uiList)
                    tripDigestContentAdapter.set(uiList)
                    tripContentAdapter.set(uiList)

                    // The fade-in is queued through asyncTask after all three adapters have been
                    // handed the new list.
                    this@TripDetailActivity.asyncTask(Runnable {
                        find<RecyclerView>(R.id.vRecycler).anim(R.anim.fade_in, 0)
                    })
                }
            }.ui(ReqUi().toast()))
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="TripOverViewAdapter">
    inner class TripOverviewAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * SingleLayoutHelper lays out the one totals row this adapter always has.
         */
        val layoutHelper: SingleLayoutHelper = SingleLayoutHelper()

        /**
         * A private copy of the day list; set replaces its contents instead of keeping the
         * caller's list.
         */
        val dataList: MutableList<TripDailyEntity> = mutableListOf()

        /**
         * Clears, copies and notifies, so the row rebinds with fresh totals; an empty source gives
         * all-zero totals.
         */
        fun set(sourceList: List<TripDailyEntity>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trip_detail_list_overview, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).apply {
                refresh()
            }
        }

        /**
         * Always one row, even before any data arrives, which keeps the scroll offset's first term
         * at 1.
         */
        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vTotalScenicSpot: TextView = itemView.findViewById(R.id.vTotalScenicSpot)
            val vTotalDining: TextView = itemView.findViewById(R.id.vTotalDining)
            val vTotalStay: TextView = itemView.findViewById(R.id.vTotalStay)

            /**
             * Recomputes every total from dataList on each bind; nothing is cached between binds.
             */
            fun refresh() {
                // Counts sights, not scenic spots: every sight of every spot on every day. Two
                // spots with 2 and 3 sights count 5.
                val totalScenicSpot: () -> Int = {
                    var total = 0
                    dataList.forEach {
                        it.scenicSpots.forEach {
                            total += it.sights.size
                        }
                    }
                    total
                }
                vTotalScenicSpot.text = "景点 共${totalScenicSpot()}处"

                // Holds each day's DiningEntity with all three meals, one per day, so its size
                // equals the day count.
                val breakfastList: MutableList<DiningEntity> = mutableListOf()
                dataList.forEach {
                    breakfastList.add(it.dinners)
                }
                // Counts meals with code 3 across breakfast, lunch and dinner of all days.
                val tripGroup: () -> Int = {
                    var total = 0
                    breakfastList.forEach {
                        if (it.breakfast == 3) total++
                        if (it.lunch == 3) total++
                        if (it.dinner == 3) total++
                    }
                    total
                }
                // Counts meals with code 2, the same way.
                val tripBuffet2: () -> Int = {
                    var total = 0
                    breakfastList.forEach {
                        if (it.breakfast == 2) total++
                        if (it.lunch == 2) total++
                        if (it.dinner == 2) total++
                    }
                    total
                }
                // Counts meals with code 1, the same way.
                val tripOneself:() -> Int = {
                    var total = 0
                    breakfastList.forEach {
                        if (it.breakfast == 1) total++
                        if (it.lunch == 1) total++
                        if (it.dinner == 1) total++
                    }
                    total
                }
                // The total is days times three, so meals with codes other than 1 to 3 count
                // toward the total but toward no category. Two days with breakfast 2, lunch 3,
                // dinner 3, then all 1, show 6 in total, 2 group, 1 buffet and 3 self-arranged.
                vTotalDining.text = "用餐 共${breakfastList.size * 3}次 | 团餐${tripGroup()}次 自助${tripBuffet2()}次 自理${tripOneself()}次"

                // Counts days whose hotels is not empty, so each day adds at most one stay.
                val totalStay: () -> Int = {
                    var total = 0
                    dataList.forEach {
                        if (!it.hotels.isEmpty)
                        total++
                    }
                    total
                }
                vTotalStay.text = "酒店 共入住${totalStay()}次"
            }
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="TripDigestHeaderAdapter">
    inner class TripDigestHeaderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A single row whose refresh does nothing, so binding leaves the inflated view unchanged.
         */
        val layoutHelper: SingleLayoutHelper = SingleLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trip_detail_list_digest_header, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).apply {
                refresh()
            }
        }

        /**
         * Always one row, which keeps the scroll offset's second term at 1.
         */
        override fun getItemCount(): Int {
            return 1
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun refresh() {

            }
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="TripDigestContentAdapter">
    inner class TripDigestContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Stacks one digest row per day.
         */
        val layoutHelper: LinearLayoutHelper = LinearLayoutHelper()

        val dataList: MutableList<TripDailyEntity> = mutableListOf()

        fun set(sourceList: List<TripDailyEntity>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trip_detail_list_digest_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).apply {
                refresh(dataList[position], position)
            }
        }

        /**
         * One row per day in uiList order, so the row position equals the day's idx.
         */
        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The bound day, set in refresh before the menu can be clicked.
             */
            lateinit var tdi: TripDailyEntity

            val vLine1: View = itemView.findViewById(R.id.vLine1)
            val vLine2: View = itemView.findViewById(R.id.vLine2)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            val vAddress: TextView = itemView.findViewById(R.id.vAddress)
            val vDining: TextView = itemView.findViewById(R.id.vDining)
            val vStay: TextView = itemView.findViewById(R.id.vStay)
            val vScenicSpot: TextView = itemView.findViewById(R.id.vScenicSpot)
            val vFreeStyleTip: TextView = itemView.findViewById(R.id.vFreeStyleTip)

            val vAddressTip: View = itemView.findViewById(R.id.vAddressTip)
            val vScenicSpotTip: View = itemView.findViewById(R.id.vScenicSpotTip)

            var pos: Int = -1

            val vMenu: View = itemView.findViewById(R.id.vMenu)

            init {
                // Installed once per holder and reads tdi at click time, so a recycled holder
                // scrolls to the day it currently shows.
                vMenu.setOnClickListener {
                    analyticsOnEvent(
                        this@TripDetailActivity,
                        "main_trip_operating_id", arrayOf("operating"), arrayOf("查看详情"))
                    // The same offset as the dialog path, so this also lands on the day's detail
                    // row.
                    val offset =
                        tripOverviewAdapter.itemCount +
                        tripDigestHeaderAdapter.itemCount +
                        tripDigestContentAdapter.itemCount
                    find<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(tdi.idx + offset)
                }
            }

            fun refresh(tripDailyEntity: TripDailyEntity, position: Int) {
                tdi = tripDailyEntity
                pos = position

                // The first row hides the upper connector. The last row draws the lower connector
                // with a shape drawable and the others use the plain colour 0xFFEFEFEF. Both
                // branches set a value on every bind because holders are recycled.
                vLine1.visibility = if (pos == 0) View.INVISIBLE else View.VISIBLE
                if (pos >= dataList.size - 1) {
                    vLine2.setBackgroundResource(R.drawable.trip_detail_list_digest_content_tip3_shape)
                } else {
                    vLine2.backgroundColor = 0xFFEFEFEF.toInt()
                }
                vTime.text = tdi.groupDate.convertToTimeInfo("MM-dd_CH_without_zero")

                // placeholder text that gets replaced by the vehicle icon span
                val freeHolder = "[vehicles]"
                // Builds one line per vehicle. The number prefix appears only when there is more
                // than one vehicle, a newline separates lines but does not follow the last one,
                // and an empty start or end gets a fill-in label.
                val entity = tdi
                if (entity.vehicles.isNotEmpty()) {
                    val addressInfoList: MutableList<String> = mutableListOf()
                    for (i in 0 until entity.vehicles.size) {
                        val item = entity.vehicles[i]
                        val startAddressInfo = if (item.startLocation.isNotEmpty()) item.startLocation else "未填写出发地"
                        val endAddressInfo = if (item.endLocation.isNotEmpty()) item.endLocation else "未填写目的地"
                        val sub = if (entity.vehicles.size <= 1) "" else "${i + 1}."
                        val s = if (i < entity.vehicles.size - 1) "\n" else ""
                        val lineInfo = "$sub${startAddressInfo} $freeHolder ${endAddressInfo}$s"
                        addressInfoList.add(lineInfo)
                    }
                    // Lines are joined with no separator, because each line except the last
                    // already ends with its newline.
                    val ss = SpannableString(addressInfoList.joinToString(""))
                    var currentTotalLength = 0
                    for (i in 0 until addressInfoList.size) {
                        val vehicleId = entity.vehicles[i].vehicleId
                        // vehicleId 1 to 4 pick plane, car, ship and train icons; any other id
                        // shows the unhandled icon.
                        val vehicleTypeRes = when (vehicleId) {
                            1L -> R.mipmap.trip_detail_vehicle_plane
                            2L -> R.mipmap.trip_detail_vehicle_car
                            3L -> R.mipmap.trip_detail_vehicle_ship
                            4L -> R.mipmap.trip_detail_vehicle_train
                            else -> R.mipmap.trip_detail_vehicle_unhandled
                        }
                        val d = compatGetDrawable(vehicleTypeRes, .8f)
                        val start = currentTotalLength + addressInfoList[i].split(freeHolder)[0].length
                        val end = start + freeHolder.length
                        val span = ImageSpan(d, ImageSpan.ALIGN_BASELINE)
                        // The span covers exactly the placeholder's characters, so the icon is
                        // drawn in their place.
                        ss.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        // Advances by the whole line, including its newline, so the next line's
                        // offset stays aligned.
                        currentTotalLength += addressInfoList[i].length
                    }
                    vAddress.text = ss
                } else {
                    // With no vehicles, one default line with the unhandled icon is shown. "未填写出发地
                    // " is 7 chars, so the span runs from 7 to 17.
                    val s = "未填写出发地 $freeHolder 未填写目的地"
                    val ss = SpannableString(s)
                    val vehicleTypeRes = R.mipmap.trip_detail_vehicle_unhandled
                    val d = compatGetDrawable(vehicleTypeRes, .8f)
                    val start = s.split(freeHolder)[0].length
                    val end = start + freeHolder.length
                    val span = ImageSpan(d, ImageSpan.ALIGN_BASELINE)
                    ss.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    vAddress.text = ss
                }


                // Each spot's sights are joined by spaces. With more than one spot, every line is
                // numbered and every line ends in a newline, including the last, unlike the
                // vehicle lines.
                if (entity.scenicSpots.isNotEmpty()) {
                    val scenicSpotInfoList: MutableList<String> = mutableListOf()
                    for (i in 0 until entity.scenicSpots.size) {
                        val item = entity.scenicSpots[i]
                        val sub = if (entity.scenicSpots.size <= 1) "" else "${i + 1}."
                        val s = if (entity.scenicSpots.size <= 1) "" else "\n"
                        val lineInfo = "${sub}${item.sights.joinToString(" ")}${s}"
                        scenicSpotInfoList.add(lineInfo)
                    }
                    vScenicSpot.text = scenicSpotInfoList.joinToString("")
                } else {
                    vScenicSpot.text = ""
                }
                // Catches both no spots and a single spot with no sights, showing the "no content"
                // label.
                if (vScenicSpot.text.isNullOrEmpty()) {
                    vScenicSpot.text = "暂无内容"
                }

                // Meal codes 1, 2 and 3 map to self-arranged, buffet and group meal, the same
                // codes the summary counts; any other code gets a generic label.
                val vDiningText1 = when (entity.dinners.breakfast) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "其它方式"
                }
                val vDiningText2 = when (entity.dinners.lunch) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "其它方式"
                }
                val vDiningText3 = when (entity.dinners.dinner) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "其它方式"
                }
                vDining.text = "早餐：$vDiningText1\n午餐：$vDiningText2\n晚餐：$vDiningText3"

                // Shows the hotel name, or the "no content" label when the name is blank.
                vStay.text = tdi.hotels.hotelName
                if (vStay.text.isEmpty()) {
                    vStay.text = "暂无内容"
                }

                // When isFreeStyle is 1, the address and scenic sections are hidden and the tip is
                // shown. All five visibilities are set on every bind because holders are recycled.
                if (tdi.isFreeStyle == 1) {
                    vFreeStyleTip.visibility = View.VISIBLE
                    vAddressTip.visibility = View.GONE
                    vAddress.visibility = View.GONE
                    vScenicSpotTip.visibility = View.GONE
                    vScenicSpot.visibility = View.GONE
                } else {
                    vFreeStyleTip.visibility = View.GONE
                    vAddressTip.visibility = View.VISIBLE
                    vAddress.visibility = View.VISIBLE
                    vScenicSpotTip.visibility = View.VISIBLE
                    vScenicSpot.visibility = View.VISIBLE
                }

            }
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="TripContentAdapter">
    inner class TripContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Stacks one full detail row per day after the digest rows, which is where the scroll
         * offset points.
         */
        val layoutHelper: LinearLayoutHelper = LinearLayoutHelper()

        val dataList: MutableList<TripDailyEntity> = mutableListOf()

        fun set(sourceList: List<TripDailyEntity>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trip_detail_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).apply {
                refresh(dataList[position], position)
            }
        }

        /**
         * One row per day, so position idx + offset in the whole list maps to dataList[idx].
         */
        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var tdi: TripDailyEntity

            val vFreeStyleTip: View = itemView.findViewById(R.id.vFreeStyleTip)
            val vFreeStyleTipLine: View = itemView.findViewById(R.id.vFreeStyleTipLine)
            val vTime: TextView = itemView.findViewById(R.id.vTime)
            /**
             * The container is rebuilt from the day's entries on every bind.
             */
            val layVehiclesOrScenicSpots: LinearLayout = itemView.findViewById(R.id.layVehiclesOrScenicSpots)
            val vDining: TextView = itemView.findViewById(R.id.vDining)
            val vStay: TextView = itemView.findViewById(R.id.vStay)
            val layPictures: PicturesLayout = itemView.findViewById(R.id.layPictures)

            var pos: Int = -1

            fun refresh(tripDailyEntity: TripDailyEntity, position: Int) {
                tdi = tripDailyEntity
                pos = position

                vTime.text = tdi.groupDate.convertToTimeInfo("MM-dd_CH_without_zero")

                // Removes the child views from the previous binding of this recycled holder;
                // without this step, views from other days would pile up.
                layVehiclesOrScenicSpots.removeAllViewsInLayout()
                if (tdi.isFreeStyle == 1) {
                    vFreeStyleTip.visibility = View.VISIBLE
                    vFreeStyleTipLine.visibility = View.VISIBLE
                    layVehiclesOrScenicSpots.visibility = View.GONE
                } else {
                    vFreeStyleTip.visibility = View.GONE
                    vFreeStyleTipLine.visibility = View.GONE
                    layVehiclesOrScenicSpots.visibility = View.VISIBLE

                    // convertUIListForDisplay is invoked on the entity right before its
                    // vehiclesOrScenicSpots list is read, and again on every bind.
                    tdi.convertUIListForDisplay()
                    val uiList = tdi.vehiclesOrScenicSpots
                    // Entries are added in list order. A VehicleEntity gets a vehicle layout, a
                    // ScenicSpotEntity gets a scenic layout wired to iwHelper(), and an entry of
                    // any other type is skipped.
                    for (item in uiList) {
                        if (item is VehicleEntity) {
                            val vehicleLayout = TripDetailVehicleLayout(itemView.context).apply {
                                set(item)
                            }
                            layVehiclesOrScenicSpots.addView(vehicleLayout)
                        } else if (item is ScenicSpotEntity){
                            val scenicSpotLayout = TripDetailScenicSpotLayout(itemView.context).apply {
                                set(item, iwHelper())
                            }
                            layVehiclesOrScenicSpots.addView(scenicSpotLayout)
                        }
                    }
                }


                // Each meal gets its label plus its description in parentheses, added only when
                // the description is not empty; lunch code 3 with lunchDesc "X" shows "团餐(X)".
                // Unknown codes show a "no arrangement chosen" label, not the digest's generic
                // one.
                val dining = tdi.dinners
                val breakfast = when (dining.breakfast) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "未选择用餐安排"
                }
                val breakfastRemark = if (dining.breakfastDesc.isNotEmpty()) "(${dining.breakfastDesc})" else ""
                val lunch = when (dining.lunch) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "未选择用餐安排"
                }
                val lunchRemark = if (dining.lunchDesc.isNotEmpty()) "(${dining.lunchDesc})" else ""
                val dinner = when (dining.dinner) {
                    1 -> "自理"
                    2 -> "自助餐"
                    3 -> "团餐"
                    else -> "未选择用餐安排"
                }
                val dinnerRemark = if (dining.dinnerDesc.isNotEmpty()) "(${dining.dinnerDesc})" else ""
                vDining.text = "早餐：$breakfast$breakfastRemark\n午餐：$lunch$lunchRemark\n晚餐：$dinner$dinnerRemark"

                val stay = tdi.hotels
                // An empty hotels value shows the "no content" label. Otherwise the name line
                // comes first, followed by the description decoded by URLDecoder as UTF-8, which
                // turns + into a space and %XX into characters and throws IllegalArgumentException
                // on a malformed escape.
                if (stay.isEmpty) {
                    vStay.text = "暂无内容"
                } else {
                    val a = if (stay.hotelName.isNotEmpty()) "名称：${stay.hotelName}$" else ""
                    // Without a name, the decoded description stands alone with no leading
                    // newline.
                    val d = if (stay.hotelName.isNotEmpty()) "\n${URLDecoder.decode(stay.desc, "UTF-8")}" else URLDecoder.decode(stay.desc, "UTF-8")
                    vStay.text = "$a$d"
                }

                // hotelImage holds a JSON array of URL strings, parsed through a Gson TypeToken;
                // an empty string skips parsing. The pictures are read even when the stay is
                // empty.
                val pictureList: List<String> = if (stay.hotelImage.isEmpty()) mutableListOf() else
                    fromJson(stay, stay.hotelImage, object : TypeToken<List<String>>(){}.type)
                val uiList: MutableList<Uri> = mutableListOf()
                for (picture in pictureList) {
                    uiList.add(Uri.parse(picture))
                }
                // The same Uri list is passed as both arguments.
                layPictures.set(uiList, uiList)
                // The picture strip is hidden when there are no pictures.
                layPictures.visibility = if (pictureList.isNotEmpty()) View.VISIBLE else View.GONE

                // The callback is replaced on each bind; tapping a thumbnail opens iwHelper() with
                // the tapped view, its group of views and the URL list.
                layPictures.setCallback(object : PicturesLayout.Callback {
                    override fun onThumbPictureClick(imageView: ImageView, imageGroupList: SparseArray<ImageView>, urlList: List<Uri>) {
                        iwHelper().show(imageView, imageGroupList, urlList)
                    }
                })
            }
        }
    }

    //</editor-fold>
}
