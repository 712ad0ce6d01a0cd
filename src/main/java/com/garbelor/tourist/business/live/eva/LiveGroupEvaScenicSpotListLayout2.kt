/*
 * Shows a paged list of evaluations for one live group in a pull-to-refresh RecyclerView, with a
 * load-more footer placed after the evaluation list. requestLiveGroupUnEvaScenicSpotList2 stores
 * the group, so pulling down or scrolling to the bottom can request again. currentIndex is the
 * offset sent with each request: 0 for a fresh page, or the number of items already loaded for the
 * next page. A response at offset 0 replaces the list and any other response is appended.
 * fetchOver stops scroll-triggered loads until a pull refresh clears it.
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
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.view.LoadMoreAdapter

import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class LiveGroupEvaScenicSpotListLayout2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // Holds the loaded evaluations in dataList and lays them out as a single linear section of the
    // delegate adapter.
    class LiveEvaluationListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = ArrayList<EvaluationInfo>()

        /**
         * 加载更多
         */
        fun append(sourceList: List<EvaluationInfo>, reset:Boolean) {
            // Reset swaps in the whole list and redraws everything. Otherwise only the new tail is
            // announced: with 20 items and 10 appended, the range starts at 30 - 10 = 20 and has a
            // count of 10.
            if(reset){
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            }else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_eva_scenic_spot_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as ViewHolder
            vh.refresh(dataList[position])
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Binds one evaluation's cover, title, group name, time, text and score; refresh keeps the
         * bound item in ei.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var ei: EvaluationInfo

            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val layScore: ScoreView4 = itemView.findViewById(R.id.layScore)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            private val vGroupName: TextView = itemView.findViewById(R.id.vGroupName)

            fun refresh(evaluationInfo: EvaluationInfo) {
                ei = evaluationInfo
                // A null or empty image shows the blur placeholder. A value starting with "http"
                // is loaded directly. Any other value is parsed, and its first entry is loaded if
                // the list is not empty. Any exception while parsing or loading falls back to the
                // placeholder.
                if (ei.sightObj?.sightImage.isNullOrEmpty())
                    vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                else {
                    try {
                        if (ei.sightObj?.sightImage!!.startsWith("http")) {
                            vCover.load(ei.sightObj?.sightImage!!, ei.centerCrop())
                        } else {
                            // a non-URL value holds a JSON list of image addresses
                            val imageList = ei.fromJson<List<String>>(ei.sightObj!!.sightImage!!, object : TypeToken<List<String>>() {}.type)
                            if (imageList.isNotEmpty())
                                vCover.load(imageList[0])
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                    }
                }

                // With a city name the title reads "[city] sight"; without one, only the sight
                // name is shown.
                if (ei.sightObj?.cityName.isNullOrEmpty())
                    vTitle.text = "${ei.sightObj?.sightName}"
                else
                    vTitle.text = "[${ei.sightObj?.cityName}] ${ei.sightObj?.sightName}"
                vGroupName.text = "${ei.groupObj?.groupName}"
                vTime.text = "${ei.evaTime.secondsDayTimeInfo()} 评价"

                // An empty comment hides the text view, and the view is made visible again when
                // set, since views are recycled.
                if (ei.evaContent.isNullOrEmpty())
                    vInfo.visibility = View.GONE
                else {
                    vInfo.text = ei.evaContent
                    vInfo.visibility = View.VISIBLE
                }

                layScore.set(ei.evaScore)

            }
        }

    }

    private val liveEvaluationListAdapter = LiveEvaluationListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private var currentIndex = 0
    private var fetchOver = false
    private var mGroupInfo: LiveGroupInfo? = null

    init {
        // The layout must be inflated before the synthetic vRecycler and layRefresh references are
        // used.
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(
                listOf(liveEvaluationListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) return@Runnable
            // The next page starts at the number of items already shown.
            currentIndex = liveEvaluationListAdapter.itemCount
            mGroupInfo?.let {
                requestLiveGroupUnEvaScenicSpotList2(it)
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // A pull refresh restarts from offset 0 and allows bottom loading again.
            currentIndex = 0
                    fetchOver = false
            mGroupInfo?.let {
                requestLiveGroupUnEvaScenicSpotList2(it)
            }
        }, vRecycler)
    }

    fun requestLiveGroupUnEvaScenicSpotList2(groupInfo: LiveGroupInfo,reInitial: Boolean = false) {
        // Without reInitial, the request uses whatever offset currentIndex already holds.
        if (reInitial)
            currentIndex = 0
        mGroupInfo = groupInfo
        loge("LiveGroupEvaScenicSpotList requestLiveGroupUnEvaScenicSpotList2 group ${toJson(mGroupInfo)}")
        // The footer gets a different refresh display for the first page than for later pages.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // The offset is captured so the callback can check it against the list as it stands when
        // the reply arrives.
        val requestIndex = currentIndex
        requester(this).liveEvaScenicSpotList(requestIndex, Candy.FETCH_SIZE, "", "", "" + groupInfo.groupId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(liveGroupInfoPage: EvaluationInfo) {
                        // Stale replies are dropped. If an offset-20 request returns after a
                        // refresh has left 10 items, 20 != 10 and the reply is ignored. Offset 0
                        // is always accepted.
                        if (requestIndex != 0 && requestIndex != liveEvaluationListAdapter.itemCount) return
                        liveEvaluationListAdapter.append(liveGroupInfoPage.evaluation,requestIndex == 0)
                        // The empty view shows only when no items are loaded.
                        layEmpty.visibility = if (liveEvaluationListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // fetchOver takes the boolean that hideRefreshing returns for the total
                        // count and the size of this page.
                        fetchOver = loadMoreAdapter.hideRefreshing(liveEvaluationListAdapter.itemCount, liveGroupInfoPage.evaluation.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

}
