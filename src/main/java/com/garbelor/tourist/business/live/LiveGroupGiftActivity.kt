/*
 * Shows a paged list of the gifts sent within one live group, read from a JSON "liveGroupInfo"
 * extra, in a RecyclerView built from two vlayout sub-adapters: the gift rows followed by a
 * load-more footer. Every fetch goes through requestLiveGroupGiftList, which reads currentIndex as
 * the offset of the page to request. Scrolling to the bottom advances that offset to the number of
 * rows already loaded. Pull-to-refresh resets it to 0 and clears fetchOver. A response at offset 0
 * replaces the rows, and any later one is appended.
 */
package com.garbelor.tourist.business.live

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.load
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveGiftInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.live_group_gift_activity.*

class LiveGroupGiftActivity : BaseActivity() {

    private val loadMoreAdapter = LoadMoreAdapter()
    private val liveGiftAdapter= LiveGiftAdapter()
    var liveGroupInfo: LiveGroupInfo? = null
    // Offset of the next page to request; 0 means a first load or refresh, which replaces the list
    // instead of appending to it.
    private var currentIndex = 0
    // Set from the footer after each page; once true, scrolling to the bottom requests nothing
    // more until a pull-to-refresh clears it.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_gift_activity)

        // Without the extra, liveGroupInfo stays null and the request is sent with an empty group
        // id.
        if (!intent.getStringExtra("liveGroupInfo").isNullOrEmpty())
            liveGroupInfo = fromJson(intent.getStringExtra("liveGroupInfo"), LiveGroupInfo::class.java)

        vRecycler.initialAdapter(listOf(liveGiftAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset is the count already shown; with 40 rows loaded the request
                // starts at 40.
                currentIndex = liveGiftAdapter.itemCount
                requestLiveGroupGiftList()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            // Both resets come before the request, so the response replaces the list and paging
            // can resume.
            fetchOver = false
            currentIndex = 0
            requestLiveGroupGiftList()
        }, vRecycler)

        requestLiveGroupGiftList()
    }

    private fun requestLiveGroupGiftList() {
        // Passes whether this is a first-page load, the same test used below to reset the list.
        loadMoreAdapter.displayRefreshing(0 == currentIndex)
        requester().liveGroupSentGiftList(currentIndex, Candy.FETCH_SIZE, liveGroupInfo?.groupId ?: "")
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<LiveGiftInfo, LiveGiftInfo>() {
                override fun onSuccess(o: LiveGiftInfo) {
                    // A null gift list is treated as an empty page.
                    liveGiftAdapter.append(o.giftList ?: arrayListOf(), 0 == currentIndex)
                    // The empty view appears only when no rows are loaded at all, not just when a
                    // later page comes back empty.
                    layEmpty.visibility = if (liveGiftAdapter.itemCount < 1) View.VISIBLE else View.GONE
                    // Its result is given the total row count and the size of this page, and it
                    // decides whether paging stops.
                    fetchOver = loadMoreAdapter.hideRefreshing(liveGiftAdapter.itemCount, o.giftList?.size ?: 0)
                }
            }.ui(ReqUi().pull(layRefresh)))
    }

    // vlayout sub-adapter holding the gift rows, laid out as a single vertical list.
    class LiveGiftAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val layoutHelper = LinearLayoutHelper()
        val dataList = arrayListOf<LiveGiftInfo>()

        fun append(sourceList: List<LiveGiftInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                // The new rows sit at the end; with 20 rows held and 10 appended, this notifies an
                // insert of 10 starting at position 20.
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        /**
         * Returns the same helper instance on every call.
         */
        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.live_group_gift_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            private lateinit var lgi: LiveGiftInfo

            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vInfo = itemView.findViewById<TextView>(R.id.vInfo)
            private val vPrice = itemView.findViewById<TextView>(R.id.vPrice)

            fun refresh(liveGiftInfo: LiveGiftInfo) {
                this.lgi = liveGiftInfo
                vCover.load(
                    lgi.giftIcon, lgi.circleCrop())
                // The title is the gift name followed by " *" and the count, for example "Rose
                // *3".
                vTitle.text = lgi.giftName + " *" + lgi.typeNum
                // Price text gets the yuan sign appended.
                vPrice.text = lgi.totalPrice.zeroTrim() + "元"
                vInfo.text = "${lgi.createTime.secondsDayTimeInfo()}"
            }
        }
    }
}
