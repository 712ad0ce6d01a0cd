/*
 * Shows a paged list of scenic spot summaries for one guide, where each row has a cover image,
 * location, talk and audience counts, and an average score. The row adapter, an empty-state
 * adapter and a load-more footer share one recycler. requestGuideScenicSpotList fetches a page
 * starting at currentIndex, and the scroll-to-bottom listener calls it again with currentIndex set
 * to the rows already shown, until fetchOver turns true. A first outside call is needed, because
 * the listener only reuses the stored mGuideId. Each response is applied only if its start index
 * still matches the list, and tapping a row opens a detail screen with that row serialized to
 * JSON.
 */
package com.garbelor.tourist.business.guide

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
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
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.load
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveSpeechInfo
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.view.EmptyAdapter
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class GuideEvaScenicSpotSummaryListLayout(context: Context) : FrameLayout(context), GuideInfoPageLayout.ScrollableViewProvider {

    private val evaluationScenicSpotAdapter = GuideEvaluationScenicSpotAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private val emptyAdapter = EmptyAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        setBackgroundColor(0xFFF0EFF5.toInt())
        vRecycler.initialAdapter(listOf(evaluationScenicSpotAdapter, emptyAdapter, loadMoreAdapter))
        // The next page starts at the count of rows already shown, so with 20 rows loaded the
        // request asks from index 20; nothing is fetched before a first call has stored a guide
        // id.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = evaluationScenicSpotAdapter.itemCount
                mGuideId?.also {
                    requestGuideScenicSpotList(false, it)
                }
            }
        })
    }

    private var currentIndex = 0
    // Set from hideRefreshing after each applied page, and once true the scroll listener stops
    // asking for more.
    private var fetchOver = false
    private var mGuideId: Long? = null

    fun requestGuideScenicSpotList(reInitial: Boolean, guideId: Long) {
        // A refresh restarts at index 0, which later makes the response replace the list instead
        // of appending to it.
        if (reInitial) {
            currentIndex = 0
        }
        mGuideId = guideId
        // Passes whether this request is for the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so the callback checks against the index this request was made with, not
        // whatever currentIndex holds when the response arrives.
        val requestIndex = currentIndex
        requester().guideInfoEvaScenicSpotSummary(requestIndex, Candy.FETCH_SIZE, guideId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<LiveSpeechInfo, LiveSpeechInfo>() {
                    override fun onSuccess(o: LiveSpeechInfo) {
                        // Drops stale pages, because a non-zero start only fits if the list still
                        // holds exactly that many rows; for example, a page requested from 20 is
                        // ignored if a refresh has since left 10 rows.
                        if (requestIndex != 0 && requestIndex != evaluationScenicSpotAdapter.itemCount) return
                        evaluationScenicSpotAdapter.append(o.speechList, requestIndex == 0)
                        emptyAdapter.contentVisibility(if (evaluationScenicSpotAdapter.itemCount == 0) VISIBLE else GONE, 0, 0xFFF0EFF5.toInt())
                        // hideRefreshing gets the new total and the size of this page, and its
                        // result decides whether paging is over.
                        fetchOver = loadMoreAdapter.hideRefreshing(evaluationScenicSpotAdapter.itemCount, o.speechList.size)
                    }
                })
    }

    override fun getScrollableView(): View {
        return vRecycler
    }

    class GuideEvaluationScenicSpotAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = ArrayList<LiveSpeechInfo>()

        /**
         * With reset, old rows are replaced and the whole list is redrawn; otherwise the new rows
         * go at the end and only their range is announced, so 20 rows plus 10 new inserts at
         * positions 20 to 29.
         */
        fun append(sourceList: List<LiveSpeechInfo>, reset: Boolean) {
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
            val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_evaluation_scenic_spot_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Holds the row bound last, so the click listener set once in init sends the item
             * currently shown and not the first one bound to this holder.
             */
            private lateinit var lsi: LiveSpeechInfo

            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vLocation: TextView = itemView.findViewById(R.id.vLocation)
            private val vInfo: TextView = itemView.findViewById(R.id.vInfo)
            private val vAvg: ScoreView4 = itemView.findViewById(R.id.vAvg)
            private val vAvgText: TextView = itemView.findViewById(R.id.vAvgText)

            init {
                itemView.setOnClickListener {
                    if (it.isLogined()) {
                        it.startActivity(GuideEvaScenicSpotListActivity::class.java, mapOf("liveSpeechInfo" to it.toJson(lsi)))
                    }
                }
            }

            @SuppressLint("SetTextI18n")
            fun refresh(liveSpeechInfo: LiveSpeechInfo) {
                lsi = liveSpeechInfo
                val info = lsi
                // A missing or empty image string falls back to the blurred default cover.
                if (!info.sightObj?.sightImage.isNullOrEmpty()) {
                    try {
                        // sightImage is either a single URL or a JSON array of image URLs
                        if (info.sightObj?.sightImage!!.startsWith("http")) {
                            vCover.load(info.sightObj?.sightImage!!, info.centerCrop())
                        } else {
                            // Any value not starting with http is parsed as a list of strings, and
                            // only its first entry is loaded; an empty list loads nothing.
                            val type = object : TypeToken<List<String>>() {}.type
                            info.fromJson<List<String>>(info.sightObj!!.sightImage!!, type)
                                    .also {list ->
                                        if (list.isNotEmpty()) {
                                            vCover.load(list[0])
                                        }
                                    }
                        }
                    } catch(e: Exception) {
                        // A parse or load failure also ends on the default cover.
                        e.printStackTrace()
                        vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                    }

                } else {
                    vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                }

                // With a city name the text reads as the bracketed city followed by the sight
                // name, otherwise it is the sight name alone.
                if (!info.sightObj?.cityName.isNullOrEmpty()) {
                    vLocation.text = "[${info.sightObj?.cityName}] ${info.sightObj?.sightName}"
                } else {
                    vLocation.text = "${info.sightObj?.sightName}"
                }

                vInfo.text = "已讲场次 ${info.speechCount}\n累计听众 ${info.audienceCount}"
                // A missing score is drawn as 0 in the score view, while the text below still
                // prints the raw value.
                vAvg.set(info.evaScore?.toFloat() ?: 0f)
                vAvgText.text = "${info.evaScore}"
            }

        }

    }

}
