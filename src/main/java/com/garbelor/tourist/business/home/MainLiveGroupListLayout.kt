/*
 * Shows the signed-in user's live groups of one status as a paged, pull-to-refresh list built from
 * LiveGroupAdapter and LoadMoreAdapter. requestLiveGroupList remembers the status, so later pulls
 * and bottom-scroll page loads reuse it. Pulls and outside calls restart at offset 0, while the
 * bottom listener continues from the number of loaded rows. A signed-out user gets an empty list
 * without a request. The empty view holds a prompt whose clicks go to LiveGroupJoinClickListener.
 */
package com.garbelor.tourist.business.home

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.business.live.LiveGroupActivity
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

/**
 * 我的直播群列表（进行中 status 1，已结束 status 0/3）。点击进入直播群。
 */
class MainLiveGroupListLayout(context: Context) : FrameLayout(context) {

    private val groupAdapter = LiveGroupAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private var currentIndex = 0
    private var fetchOver = false
    // The status last requested; the pull and bottom listeners reuse it. Defaults to 1.
    private var status = 1

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(groupAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset is the number of groups already loaded.
                currentIndex = groupAdapter.itemCount
                requestLiveGroupList(status, false)
            }
        })
        // A pull reloads the first page of the current status, because reInitial defaults to true.
        layRefresh.initialPullEvent(Runnable { requestLiveGroupList(status) }, vRecycler)

        // Empty state: a link to join a live group by its number.
        val vJoin = TextView(context).apply {
            text = "还没有直播群，输入群号加入"
            // The literal is a Long because it exceeds Int range; toInt keeps the opaque ARGB
            // bits.
            setTextColor(0xff999999.toInt())
            gravity = Gravity.CENTER
            // Converting dp to px makes the 48dp padding scale with screen density.
            setPadding(0, Candy.convertDpToPx(48f), 0, Candy.convertDpToPx(48f))
        }
        vJoin.setOnClickListener(LiveGroupJoinClickListener(vJoin))
        layEmpty.addView(vJoin, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * @param status 1 running, 0 or 3 ended
     * @param reInitial restart from the first page
     */
    fun requestLiveGroupList(status: Int, reInitial: Boolean = true) {
        this.status = status
        if (reInitial) {
            currentIndex = 0
        }
        // Live groups are per user; signed out there is nothing to list.
        if (App.get().currentUser == null) {
            // reset true clears any rows left from a signed-in session.
            groupAdapter.append(emptyList(), true)
            layEmpty.visibility = View.VISIBLE
            loadMoreAdapter.hideRefreshing(0, 0)
            // Stops the pull indicator if a pull started this call.
            if (layRefresh.isRefreshing) layRefresh.refreshComplete()
            return
        }
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so the guard in onSuccess compares against the offset this request used.
        val requestIndex = currentIndex
        requester().liveGroupList(requestIndex, Candy.FETCH_SIZE, status)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                    override fun onSuccess(o: LiveGroupInfo) {
                        // A later page is applied only if the offset still equals the loaded
                        // count. Example: a request from 20 is dropped if a reset has meanwhile
                        // left 10 rows. First-page responses are always applied.
                        if (requestIndex != 0 && requestIndex != groupAdapter.itemCount) return
                        val groupList = o.groupList
                        // Offset 0 replaces the list; any other offset appends.
                        groupAdapter.append(groupList, requestIndex == 0)
                        layEmpty.visibility = if (groupAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(groupAdapter.itemCount, groupList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    class LiveGroupAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        private val dataList = ArrayList<LiveGroupInfo>()

        fun append(sourceList: List<LiveGroupInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // Notifies only the appended range, starting at the old size.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_live_group_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            private lateinit var group: LiveGroupInfo

            init {
                itemView.setOnClickListener {
                    // The group id is passed as a String extra.
                    itemView.startActivity(LiveGroupActivity::class.java, mapOf("liveGroupId" to "${group.groupId}"))
                }
            }

            fun refresh(group: LiveGroupInfo) {
                this.group = group
                group.image.asImageInto(vCover)
                vTitle.text = group.groupName ?: ""
                val guideName = group.guideObj?.displayName() ?: ""
                // Without a guide name only the count is shown, e.g. "5人收听"; with a name the text
                // is the name, " · ", then the count.
                vInfo.text = if (guideName.isEmpty()) "${group.audienceCount}人收听" else "$guideName · ${group.audienceCount}人收听"
            }
        }
    }
}
