/*
 * Shows a paged list of live tour groups for one scenic spot and appends each page fetched from
 * the server. The outer layout keeps the paging state: the offset, the sight id and whether the
 * end was reached. Both an explicit request call and the scroll-to-bottom listener use that state
 * to fetch the next page. Results go into the inner group adapter, while the load-more adapter
 * drives the refreshing footer. Tapping a row asks the server whether that group is live, then
 * opens either the group screen or the join-and-pay screen. A sight id must be requested once
 * before scroll paging can fetch anything.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.binaryfork.spanny.Spanny
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.load
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveGroupIsJoinedInfo
import com.garbelor.tourist.api.resp.LiveQrCodeInfo
import com.garbelor.tourist.api.resp.LiveScenicSpotLiveInfo
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class LiveScenicSpotGroupListLayout(context: Context) : FrameLayout(context), LiveScenicSpotPageLayout.ScrollableViewProvider {

    // Offset of the next page to request; the scroll listener sets it to the shown item count, and
    // a reInitial request sets it to 0.
    private var currentIndex = 0
    // Set from hideRefreshing after each applied page; while true, reaching the bottom starts no
    // further request.
    private var fetchOver = false
    val scenicSpotGroupAdapter = ScenicSpotGroupAdapter()
    val loadMoreAdapter = LoadMoreAdapter()
    // Null until the first explicit request, so scrolling to the bottom before then fetches
    // nothing.
    private var mSightId: Int? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(scenicSpotGroupAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // Using the current item count as the offset makes the next page start right after
                // the rows already shown; for example, with 20 rows the request asks from index
                // 20.
                currentIndex = scenicSpotGroupAdapter.itemCount
                mSightId?.let { requestLiveScenicSpotGroupList(it) }
            }
        })
    }

    fun requestLiveScenicSpotGroupList(sightId: Int, reInitial: Boolean = false) {
        if (reInitial) currentIndex = 0
        mSightId = sightId
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured locally so the callback checks against the offset this request was sent with,
        // not the shared field, which later calls may change.
        val requestIndex = currentIndex
        requester().liveScenicSpotLivingGroupList(requestIndex, Candy.FETCH_SIZE, mSightId!!)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveScenicSpotLiveInfo, LiveScenicSpotLiveInfo>() {
                    override fun onSuccess(o: LiveScenicSpotLiveInfo) {
                        // Discards stale later-page responses: a page is applied only if the list
                        // still holds exactly requestIndex rows. For example, a page requested at
                        // 20 that arrives after a reset to 10 rows is ignored. Responses for
                        // offset 0 are always applied.
                        if (requestIndex != 0 && requestIndex != scenicSpotGroupAdapter.itemCount) return
                        val scenicSpotGroupList = o.liveInfoList
                        // A first-page response replaces the whole list; any other response is
                        // appended.
                        scenicSpotGroupAdapter.append(scenicSpotGroupList, requestIndex == 0)
                        layEmpty.visibility = if (scenicSpotGroupAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing gets the total row count and this page's size, and its
                        // result decides whether paging has ended.
                        fetchOver = loadMoreAdapter.hideRefreshing(scenicSpotGroupAdapter.itemCount, scenicSpotGroupList.size)
                    }
                })
    }

    // The recycler is what the enclosing page layout receives as this view's scrollable child.
    override fun getScrollableView(): View = vRecycler

    class ScenicSpotGroupAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<LiveScenicSpotLiveInfo>()

        /**
         * With reset the list is replaced and fully redrawn. Otherwise only the new range is
         * announced, at the old size; for example, 10 rows plus 5 new ones notifies an insert at
         * 10 of 5 items.
         */
        fun append(sourceList: List<LiveScenicSpotLiveInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.live_scenic_spot_group_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever builds this ViewHolder type.
            val aHolder = holder as ViewHolder
            val o = dataList[position]
            aHolder.refresh(o)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vPrice: TextView = itemView.findViewById(R.id.vPrice)
            private val vTotalPrice: TextView = itemView.findViewById(R.id.vTotalPrice)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private val layScore: ScoreView4 = itemView.findViewById(R.id.layScore)
            private val vScoreValue: TextView = itemView.findViewById(R.id.vScoreValue)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            /**
             * Assigned in refresh on every bind, which comes before any tap on the row can read
             * it.
             */
            lateinit var lssli: LiveScenicSpotLiveInfo

            init {
                itemView.setOnClickListener {
                    // These values are copied when the row is tapped, so the async callback uses
                    // the tapped item even if the holder is rebound meanwhile.
                    val mCurrPrice = lssli.currentPrice
                    val mGroupId: String? = lssli.groupObj?.groupId
                    val mIsCustomizeSight = lssli.isCustomizeSight
                    val mSightId = lssli.sightId
                    if (mGroupId != null) {
                        //请求状态
                        itemView.requester().liveGroupIsJoined("$mGroupId", "$mSightId", "$mIsCustomizeSight")
                                .requestSchedulers()
                                .attach(itemView)
                                .subscribe(object : SimpleObserver<LiveGroupIsJoinedInfo, LiveGroupIsJoinedInfo>() {
                                    override fun onSuccess(o: LiveGroupIsJoinedInfo) {
                                        // A live group opens the group screen with just its id.
                                        // Otherwise a wait-and-pay screen gets the sight, group
                                        // and current price.
                                        if (o.liveStatus) {//直播中

                                            val tmpLiveGroupInfo = LiveGroupInfo()
                                            tmpLiveGroupInfo.groupId = mGroupId
                                            itemView.startActivity(LiveGroupActivity::class.java, mapOf("liveGroupId" to "${tmpLiveGroupInfo.groupId}"))

                                        } else {//未开始--跳转支付二维码
                                            val lqci = LiveQrCodeInfo()
                                            // The nested liveObj uses the same LiveQrCodeInfo type
                                            // and carries the fields the pay screen reads.
                                            lqci.liveObj = LiveQrCodeInfo()
                                            lqci.liveObj!!.sightId = mSightId
                                            lqci.liveObj!!.isCustomizeSight = mIsCustomizeSight
                                            lqci.liveObj!!.groupId = mGroupId
                                            lqci.liveObj!!.money = mCurrPrice
                                            itemView.startActivity(LiveGroupJoinWaitPayActivity::class.java, mapOf("liveQrCodeInfo" to toJson(lqci), "source" to 2))
                                        }
                                    }
                                }.ui(
                                        ReqUi().loadingDialog(itemView, "请稍等")
                                ))

                    } else {
                        // Without a group id no status can be requested, so the tap only shows an
                        // error toast.
                        itemView.toast("数据错误109")
                    }
                }
            }

            fun refresh(liveScenicSpotLiveInfo: LiveScenicSpotLiveInfo) {
                lssli = liveScenicSpotLiveInfo
                //头像
                lssli.guideObj?.let { guideObj ->
                    vAvatar.load(guideObj.icon, guideObj.circleCrop())
                }

                //标题
                lssli.groupObj?.let { groupObj ->
                    vTitle.text = groupObj.groupName
                    // evaScore may be null or non-numeric; then the !! or toFloat below throws,
                    // and the catch sets the stars to 0.
                    vScoreValue.text = lssli.evaScore.zeroTrim()

                    try {
                        layScore.set(lssli.evaScore!!.toFloat())
                    } catch (e: Exception) {
                        e.printStackTrace()

                        layScore.set(0F)
                    }

                }

                // Builds two lines: the elapsed live time, then the estimated progress percentage,
                // with the percentage coloured opaque black.
                vInfo.text = Spanny()
                        .append("${lssli.liveTime.homeLiveTimeInfo()}")
                        .append("\n")
                        .append("估计讲解进度")
                        .append("${lssli.liveProcess}%", ForegroundColorSpan(0xFF000000.toInt()))
                //原价格
                vTotalPrice.text = "原 ${lssli.fee} 元"

                //现价格
                if (lssli.currentPrice == 0.0F) {
                    // A current price of exactly 0 shows the free label instead of an amount.
                    vPrice.text = "当前免费"
                } else {
                    vPrice.text = "${lssli.currentPrice} 元"
                }
            }

            //直播持续时间
            private fun Int.homeLiveTimeInfo(): String {
                // The receiver is taken as seconds. For 3725, hour is 1 and minute is 125 / 60 =
                // 2. The modulo by one day never changes the minute, because a day is a whole
                // number of hours, and hours are not capped at 24. Under one minute, for example
                // 59, gives the just-started text.
                val hour = this / 3600
                val minute = (this % (60 * 60 * 24)) % 3600 / 60
                return if (hour == 0) {
                    if (minute == 0) {
                        "刚刚开始讲解"
                    } else "已讲解${minute}分钟"
                } else "已讲解${hour}时${minute}分钟"
            }

        }
    }
}
