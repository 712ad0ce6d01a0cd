/*
 * Shows a paged, pull-to-refresh list of unhandled evaluations for one live group in a
 * RecyclerView made from two delegate adapters: the item rows and a load-more footer below them.
 * Every fetch goes through requestLiveEvaScenicSpotUnhandledList, which records the group, sends
 * the current offset with Candy.FETCH_SIZE, and on success either replaces or appends rows.
 * Scrolling to the bottom moves the offset to the loaded count, and pulling down resets the offset
 * and fetchOver. Both gestures return early until an outside caller has passed a group once.
 * Tapping a row opens LiveGroupEvaScenicSpotCreateActivity with that item as JSON.
 */
package com.garbelor.tourist.business.live.eva

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.load
import com.garbelor.tourist.loge
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class LiveGroupEvaScenicSpotUnhandledListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    // Group of the last request. It stays null until requestLiveEvaScenicSpotUnhandledList is
    // first called, and the scroll and pull handlers fetch nothing while it is null.
    private var mGroupInfo: LiveGroupInfo? = null

    private val liveEvaUnhandledListAdapter: LiveEvaUnhandledListAdapter = LiveEvaUnhandledListAdapter()
    private val loadMoreAdapter: LoadMoreAdapter = LoadMoreAdapter()

    // Offset for the next request, kept equal to the number of rows already loaded; 0 means the
    // first page.
    private var currentIndex = 0
    // Set from hideRefreshing after each successful page. While it is true, reaching the bottom
    // sends no request; only pull-to-refresh clears it.
    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)

        // Items come first and the load-more footer last, so the footer sits under the rows.
        vRecycler.initialAdapter(listOf(liveEvaUnhandledListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already held. With 20 rows loaded, the
                // request asks from offset 20.
                currentIndex = liveEvaUnhandledListAdapter.itemCount
                requestLiveEvaScenicSpotUnhandledList(this.mGroupInfo ?: return@Runnable)
            }
        })
        layRefresh.initialPullEvent(
                Runnable {
                    // Pull restarts at the first page and turns paging back on.
                    currentIndex = 0
                    fetchOver = false
                    requestLiveEvaScenicSpotUnhandledList(this.mGroupInfo ?: return@Runnable)
                },
                vRecycler
        )
    }

    fun requestLiveEvaScenicSpotUnhandledList(groupInfo: LiveGroupInfo, reInitial: Boolean = false) {
        // Resets only the offset, so the response replaces the list instead of appending to it.
        if (reInitial) {
            currentIndex = 0
        }

        this.mGroupInfo = groupInfo

        loge("LiveGroupEvaScenicSpotList requestLiveEvaScenicSpotUnhandledList group ${toJson(mGroupInfo)}")
        // Tells the footer whether this request is for the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Copies the offset so the callback checks the response against the offset it was sent
        // with, not a later currentIndex.
        val requestIndex = currentIndex
        requester().liveEvaScenicSpotUnhandledList(requestIndex, Candy.FETCH_SIZE, "" + groupInfo.groupId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(evaluationInfo: EvaluationInfo) {
                        // Drops stale pages. A non-first page is applied only if the list still
                        // holds exactly requestIndex rows: a page sent at offset 20 is ignored
                        // once a refresh has cut the list to 10.
                        if (requestIndex != 0 && requestIndex != liveEvaUnhandledListAdapter.itemCount) return
                        // requestIndex is taken when the request is sent, and 0 means first page:
                        // clear and replace. Any other value appends.
                        liveEvaUnhandledListAdapter.append(evaluationInfo.evaluation, requestIndex == 0)

                        // The empty view shows only when the list has no rows after this page.
                        layEmpty.visibility = if (liveEvaUnhandledListAdapter.itemCount < 1) {
                            VISIBLE
                        } else {
                            GONE
                        }

                        // Gives the footer the total count and this page's size; its result
                        // decides whether scrolling fetches again.
                        fetchOver = loadMoreAdapter.hideRefreshing(liveEvaUnhandledListAdapter.itemCount, evaluationInfo.evaluation.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    class LiveEvaUnhandledListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList: ArrayList<EvaluationInfo> = ArrayList()

        /**
         * With reset, all rows are replaced and redrawn. Otherwise the new items go at the end and
         * only their range is announced: 20 held plus 10 new inserts from position 20, count 10.
         */
        fun append(sourceList: List<EvaluationInfo>, reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_eva_scenic_spot_unhandled_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vGroupName = itemView.findViewById<TextView>(R.id.vGroupName)

            /**
             * Set by refresh on each bind, so a click always serializes the item the row currently
             * shows.
             */
            lateinit var evaUnhandledScenicSpotInfo: EvaluationInfo

            init {
                itemView.setOnClickListener {
                    // The item travels as JSON under the key "unhandledEvaInfo".
                    itemView.startActivity(LiveGroupEvaScenicSpotCreateActivity::class.java, mapOf("unhandledEvaInfo" to itemView.toJson(evaUnhandledScenicSpotInfo)))
                }
            }

            fun refresh(s: EvaluationInfo) {
                this.evaUnhandledScenicSpotInfo = s
                with(evaUnhandledScenicSpotInfo) {
                    // A null sightObj or an empty image falls back to the blurred placeholder.
                    if (sightObj?.sightImage.isNullOrEmpty()) {
                        vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                    } else {
                        try {
                            // sightImage holds either a plain URL or a JSON array of URLs
                            if (sightObj?.sightImage!!.startsWith("http")) {
                                vCover.load(sightObj?.sightImage!!, centerCrop())
                            } else {
                                // For the array form, only the first URL is loaded, and without
                                // centerCrop. An empty array leaves the view as it was.
                                val p = fromJson<List<String>>(sightObj!!.sightImage!!, object : TypeToken<List<String>>() {}.type)
                                if (p.isNotEmpty()) {
                                    vCover.load(p[0])
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure while parsing or loading also falls back to the
                            // placeholder.
                            e.printStackTrace()
                            vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                        }
                    }

                    // The city appears in brackets before the sight name only when it is present,
                    // e.g. "[city] name". A null name prints as "null" through the string
                    // template.
                    vTitle.text = if (sightObj?.cityName.isNullOrEmpty()) {
                        "${sightObj?.sightName}"
                    } else {
                        "[${sightObj?.cityName}] ${sightObj?.sightName}"
                    }
                    vGroupName.text = "${groupObj?.groupName}"
                    // Formats createTime with secondsDayTimeInfo and adds a fixed suffix label.
                    vTime.text = "${createTime.secondsDayTimeInfo()} 结束讲解"
                }
            }
        }
    }
}
