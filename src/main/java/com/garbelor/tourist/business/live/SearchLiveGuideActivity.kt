/*
 * Shows a paged, pull-to-refresh list of live guide groups from liveSearchGuideList, sortable by
 * two menu tabs, and sends a tapped row either into its group or to a wait-to-pay screen. The
 * activity keeps sort, currentIndex and fetchOver as shared paging state. First open, pull, tab
 * switch and scroll to bottom each set that state and then call requestSearchLiveGuideList, which
 * restyles the tabs, sends the offset and merges the reply into SearchLiveGuideListAdapter. The
 * adapter owns dataList and binds each entry through its ViewHolder, whose refresh fills the row
 * and stores the entry for the click handler. A click first asks liveGroupIsJoined and only then
 * picks the screen to open.
 */
package com.garbelor.tourist.business.live

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.binaryfork.spanny.Spanny
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveGroupIsJoinedInfo
import com.garbelor.tourist.api.resp.LiveQrCodeInfo
import com.garbelor.tourist.api.resp.LiveSearchNearbyGroupInfo
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.isEmpty
import com.garbelor.tourist.load
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toDecimal
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.search_live_guide_activity.*

class SearchLiveGuideActivity : BaseActivity() {

    // Holds the loaded rows; its itemCount also serves as the offset for the next page.
    private val liveGuideListSpotAdapter = SearchLiveGuideListAdapter()
    // Sits after the list adapter in the recycler, so its footer follows the rows; its
    // hideRefreshing result becomes fetchOver.
    val loadMoreAdapter = LoadMoreAdapter()
    // Once true, scroll-to-bottom loads stop until a pull or a tab switch resets it.
    private var fetchOver = false
    // Offset of the next request: 0 reloads from the top, any other value is the count of rows
    // already shown.
    private var currentIndex = 0
    private var sort = 1      // 1：vMenu1 2：vMenu2（附带当前位置）

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_live_guide_activity)
        vRecycler.initialAdapter(listOf(liveGuideListSpotAdapter, loadMoreAdapter))
        // Pages only while fetchOver is false, using the current row count as offset; with 20 rows
        // loaded, the next request asks from 20.
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver.not()) {
                currentIndex = liveGuideListSpotAdapter.itemCount
                requestSearchLiveGuideList()
            }
        })
        // Pull-to-refresh restarts from offset 0 and turns paging back on.
        layRefresh.initialPullEvent(Runnable {
            fetchOver = false
            currentIndex = 0
            requestSearchLiveGuideList()
        }, vRecycler)

        // Tapping the tab that is already active does nothing; a real switch resets paging so the
        // reply replaces the list.
        vMenu1.setOnClickListener {
            if (sort != 1) {
                sort = 1
                fetchOver = false
                currentIndex = 0
                requestSearchLiveGuideList()
            }
        }

        vMenu2.setOnClickListener {
            if (sort != 2) {
                sort = 2
                fetchOver = false
                currentIndex = 0
                requestSearchLiveGuideList()
            }
        }

        // The first page loads with the defaults, sort 1 and offset 0.
        requestSearchLiveGuideList()

    }

    // Restyles the tabs for the current sort, builds the coordinates, then fetches one page at
    // currentIndex and merges it into the list.
    private fun requestSearchLiveGuideList() {
        // The coordinates stay empty strings for sort 1, and for sort 2 when no last location is
        // known.
        var lat = ""
        var lng = ""
        if (sort == 1) {
            vMenu1.setTextColor(0xFFFFFFFF.toInt())
            vMenu1.setBackgroundResource(R.drawable.guide_evaluation_group_head_tourist_selected)
            vMenu2.setTextColor(0xFF999999.toInt())
            vMenu2.setBackgroundResource(R.drawable.guide_evaluation_group_head_ta_normal)
        } else if (sort == 2) {
            vMenu1.setTextColor(0xFF999999.toInt())
            vMenu1.setBackgroundResource(R.drawable.guide_evaluation_group_head_tourist_normal)
            vMenu2.setTextColor(0xFFFFFFFF.toInt())
            vMenu2.setBackgroundResource(R.drawable.guide_evaluation_group_head_ta_selected)

            // The location is read at request time, so each page under sort 2 uses the newest
            // known position.
            val lastLatLng = com.garbelor.tourist.AMapLocationManager.lastLatLng()
            if (lastLatLng.isEmpty().not()) {
                lat = "" + lastLatLng.latitude
                lng = "" + lastLatLng.longitude
            }
        }
        // Tells the footer whether this load starts from the top.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Snapshot of the offset, because currentIndex can change before the reply arrives.
        val requestIndex = currentIndex
        requester().liveSearchGuideList(requestIndex, Candy.FETCH_SIZE, sort, lng, lat)
            .requestSchedulers()
            .attach(this)
            .subscribe(object: SimpleObserver<LiveSearchNearbyGroupInfo, LiveSearchNearbyGroupInfo>() {
                override fun onSuccess(result: LiveSearchNearbyGroupInfo) {
                    // Drops a reply that no longer fits: a page asked at 20 that arrives after a
                    // refresh cut the list to 10 rows is ignored, while replies for offset 0
                    // always apply.
                    if (requestIndex != 0 && requestIndex != liveGuideListSpotAdapter.itemCount) return
                    // Offset 0 replaces the list; any other offset appends to it.
                    liveGuideListSpotAdapter.append(result.speechList, requestIndex == 0)
                    layEmpty.visibility = if (liveGuideListSpotAdapter.itemCount < 1) View.VISIBLE else View.GONE
                    // Stores the footer's verdict on whether more pages remain, given the total
                    // row count and the size of this page.
                    fetchOver = loadMoreAdapter.hideRefreshing(liveGuideListSpotAdapter.itemCount, result.speechList.size)
                }
            }.ui(ReqUi().pull(layRefresh)))
    }

    // Single-column adapter for the vlayout DelegateAdapter; rows enter only through append.
    class SearchLiveGuideListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = ArrayList<LiveSearchNearbyGroupInfo>()
        val layoutHelper = LinearLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        /**
         * With reset, the list is cleared and fully redrawn; otherwise only the new tail is
         * announced.
         */
        fun append(sourceList: List<LiveSearchNearbyGroupInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // The inserted range starts at the old size: 20 rows plus 10 new gives start 20
                // and count 10, and an empty page gives count 0.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_live_guide_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Every holder comes from onCreateViewHolder, so the cast to ViewHolder holds.
            holder as ViewHolder
            val o = dataList[position]
            holder.refresh(o)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar) // 导游头像
            private val vPrice: TextView = itemView.findViewById(R.id.vPrice)//当前价格
            private val vTotalPrice: TextView = itemView.findViewById(R.id.vTotalPrice) //原价
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle) // 标题
            private val layScore: ScoreView4 = itemView.findViewById(R.id.layScore) // 评分横条
            private val vScoreValue: TextView = itemView.findViewById(R.id.vScoreValue) // 评分值
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo) // 信息

            /**
             * The entry last bound by refresh; the click handler reads it, so a tap acts on
             * whichever row this holder currently shows.
             */
            lateinit var lsngi: LiveSearchNearbyGroupInfo

            init {

                itemView.setOnClickListener {

                    // 已加入则进入群，否则进入待支付
                    val mCurrPrice = lsngi.currentPrice
                    // The group id comes through groupObj and is null when groupObj is absent.
                    val mGroupId = lsngi.groupObj?.groupId
                    val mIsCustomizeSight = lsngi.isCustomizeSight
                    val mSightId = lsngi.sightId
                    // If any id is missing, a toast is shown and no request is sent.
                    if (mGroupId == null || mIsCustomizeSight == null || mSightId == null) {
                        itemView.toast("数据错误109")
                        return@setOnClickListener
                    }
                    // The ids are sent as strings built by concatenation.
                    itemView.requester().liveGroupIsJoined(""+mGroupId, ""+mSightId, ""+mIsCustomizeSight)
                        .requestSchedulers()
                        .attach(itemView)
                        .subscribe(object : SimpleObserver<LiveGroupIsJoinedInfo, LiveGroupIsJoinedInfo>() {
                            override fun onSuccess(result: LiveGroupIsJoinedInfo) {
                                // Members who have already joined go straight to the group screen
                                // by id.
                                if (result.liveStatus) {
                                    // 已加入
                                    val tmpLiveGroupInfo = LiveGroupInfo()
                                    tmpLiveGroupInfo.groupId = mGroupId
                                    itemView.startActivity(LiveGroupActivity::class.java, mapOf(
                                        "liveGroupId" to tmpLiveGroupInfo.groupId.toString()
                                    ))
                                } else {
                                    // Builds a LiveQrCodeInfo whose liveObj is another
                                    // LiveQrCodeInfo carrying the ids and the current price;
                                    // inside this branch, this local shadows the reply also named
                                    // result.
                                    val result = LiveQrCodeInfo()
                                    result.liveObj = LiveQrCodeInfo()
                                    val liveObj = result.liveObj!!
                                    liveObj.sightId = mSightId.toInt()
                                    liveObj.isCustomizeSight = mIsCustomizeSight.toInt()
                                    liveObj.groupId = mGroupId
                                    liveObj.money = mCurrPrice
                                    // The object travels as JSON under liveQrCodeInfo.
                                    itemView.startActivity(LiveGroupJoinWaitPayActivity::class.java, mapOf(
                                        "liveQrCodeInfo" to toJson(result),
                                        "source" to 2
                                    ))
                                }
                            }
                        }.ui(ReqUi().loadingDialog(itemView, "请稍等")))

                }
            }

            fun refresh(liveSearchNearbyGroupInfo: LiveSearchNearbyGroupInfo) {
                this.lsngi = liveSearchNearbyGroupInfo
                val info = lsngi

                // 头像
                val guideObj = info.guideObj
                // Without guideObj, the avatar is not reloaded.
                if (guideObj != null) vAvatar.load(guideObj.icon, guideObj.circleCrop())

                // 群详情
                val groupObj = info.groupObj
                // The title and score are set only when groupObj exists.
                if (groupObj != null) {
                    vTitle.text = groupObj.groupName
                    vScoreValue.text = groupObj.scoreNum
                    try {
                        // A null scoreNum makes the !! throw and a non-numeric one fails toFloat;
                        // both land in the catch, which sets the bar to 0.
                        layScore.set(groupObj.scoreNum!!.toFloat())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        layScore.set(0f)
                    }
                }

                // 距离
                vInfo.text = Spanny().apply {
                    // The distance line appears only when the guide's coordinates are non-empty
                    // and a last location exists; if parsing fails, the line is left out.
                    val mLoc = AMapLocationManager.lastLatLng()
                    val lat = info.guideLatitude
                    val lng = info.guideLongitude
                    if (lat.isNullOrEmpty().not() && lng.isNullOrEmpty().not() && mLoc.isEmpty().not()) {
                        try {
                            val distance = AMapUtils.calculateLineDistance(mLoc, LatLng(lat!!.toDouble(), lng!!.toDouble()))
                            // calculateLineDistance gives metres; above 1000 the distance shows in
                            // kilometres, so 2500 becomes 2.5 before toDecimal formats it, while
                            // exactly 1000 stays in metres.
                            if (distance > 1000) append("距离 ${(distance/1000f).toDecimal()}公里\n")
                            else append("距离 ${distance.toInt()}米\n")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A null liveTime counts as 0, which shows the just-started text.
                    append((info.liveTime?:0).homeLiveTimeInfo())
                    append("\n")
                    append("估计讲解进度")
                    // Only the percentage gets the colour span.
                    append("${info.progress}%", ForegroundColorSpan(0xFF000000.toInt()))
                }

                // 金额
                vTotalPrice.text = "原 ${info.fee} 元"
                val currentPrice = info.currentPrice
                // A price of zero or below shows the free label.
                if (currentPrice > 0) {
                    vPrice.text = "${currentPrice} 元"
                } else {
                    vPrice.text = "当前免费"
                }
            }

            private fun Int.homeLiveTimeInfo(): String {
                // The input is in seconds: 5000 gives hour 1 and min 23, since 5000 % 3600 = 1400
                // and 1400 / 60 = 23.
                val hour = this / 3600  // 小时
                // For non-negative input the 24-hour modulo does not change the result, because %
                // 3600 follows it; the minutes always fall in 0..59.
                val min = this % (24*60*60) % 3600 / 60 // 分钟
                // Under one hour the hour is left out, and under one minute a fixed just-started
                // text is shown.
                return if (hour == 0) {
                    if (min == 0) "刚刚开始讲解" else "已讲解${min}分钟"
                } else {
                    "已讲解${hour}时${min}分钟"
                }
            }
        }
    }

}
