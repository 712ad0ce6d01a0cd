/*
 * Shows a user's evaluations as a pull-to-refresh list that loads more pages as it scrolls. The
 * recycler chains the evaluation adapter with a load-more footer. A pull resets the offset to 0,
 * and reaching the bottom requests from the current row count; both go through
 * requestUserCenterEvaScenicSpotList. currentIndex and fetchOver hold the paging state they share.
 * Each response replaces or appends rows, toggles the empty view and sets fetchOver from the
 * footer's result.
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
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class UserCenterEvaScenicSpotListLayout2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val userCenterEvaScenicSpotListAdapter = UserCenterEvaScenicSpotListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset for the next request: 0 asks for the first page, any other value is the number of
    // rows already shown.
    private var currentIndex = 0
    // While true, the bottom-scroll listener sends nothing; only the pull refresh clears it.
    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)

        // The footer is listed second, so it sits after the evaluation rows.
        vRecycler.initialAdapter(listOf(userCenterEvaScenicSpotListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // With 20 rows loaded, the next request starts at offset 20.
                currentIndex = userCenterEvaScenicSpotListAdapter.itemCount
                requestUserCenterEvaScenicSpotList()
            }
        })

        layRefresh.initialPullEvent(
                Runnable {
                    // Both fields are reset before requesting, so paging can resume after the end
                    // was reached.
                    currentIndex = 0
                    fetchOver = false
                    requestUserCenterEvaScenicSpotList()
                },
                vRecycler
        )
    }

    // reInitial resets only the offset and leaves fetchOver as it is.
    fun requestUserCenterEvaScenicSpotList(reInitial: Boolean = false) {

        if (reInitial) currentIndex = 0

        loge("UserCenterEvaScenicSpotListLayout2 requestUserCenterEvaScenicSpotList")
        // Passes whether this request is for the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured locally so the callback sees the offset this request used, even if currentIndex
        // changes before the response arrives.
        val requestIndex = currentIndex
        requester().userCenterEvaList(
                requestIndex,
                Candy.FETCH_SIZE,
                toJson(listOf("5"))
        )
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(o: EvaluationInfo) {
                        // Responses that no longer fit are dropped: a request sent at offset 20
                        // that returns after a refresh left 10 rows gives 20 != 10, so it is
                        // ignored. Responses for offset 0 always apply.
                        if (requestIndex != 0 && requestIndex != userCenterEvaScenicSpotListAdapter.itemCount) return
                        // `requestIndex` is taken when the request is sent, so a response for
                        // offset 0 clears the old rows and any other offset appends.
                        userCenterEvaScenicSpotListAdapter.append(o.evaluation, requestIndex == 0)
                        // The empty view shows only when no rows remain after applying the
                        // response.
                        layEmpty.visibility = if (userCenterEvaScenicSpotListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing receives the total row count and the size of this page,
                        // and its result decides whether more pages are requested.
                        fetchOver = loadMoreAdapter.hideRefreshing(userCenterEvaScenicSpotListAdapter.itemCount, o.evaluation.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    class UserCenterEvaScenicSpotListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val dataList = ArrayList<EvaluationInfo>()

        /**
         * With reset the rows are replaced and the whole list is redrawn; otherwise only the new
         * range is announced. For example, 20 rows plus 5 new ones notify an insert starting at 20
         * with count 5.
         */
        fun append(sourceList: List<EvaluationInfo>,reset: Boolean) {
            if (reset) {
                dataList.clear()
                dataList.addAll(sourceList)
                notifyDataSetChanged()
            } else {
                dataList.addAll(sourceList)
                notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
            }
        }

        /**
         * Lays the rows out one after another in a single column.
         */
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.live_eva_scenic_spot_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            lateinit var ei: EvaluationInfo

            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val layScore = itemView.findViewById<ScoreView4>(R.id.layScore)
            private val vInfo = itemView.findViewById<TextView>(R.id.vInfo)
            private val vGroupName = itemView.findViewById<TextView>(R.id.vGroupName)

            fun refresh(evaluationInfo: EvaluationInfo) {
                ei = evaluationInfo

                // A missing or empty image shows the blurred placeholder cover.
                if (ei.sightObj?.sightImage.isNullOrEmpty()) {
                    vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                } else {
                    try {
                        // Values starting with "http" are loaded directly with the options from
                        // centerCrop.
                        if (ei.sightObj?.sightImage!!.startsWith("http")) {
                            vCover.load(ei.sightObj?.sightImage!!, ei.centerCrop())
                        } else {
                            // non-URL values hold a JSON array of image URLs
                            ei.fromJson<List<String>>(ei.sightObj!!.sightImage!!, object : TypeToken<List<String>>() {}.type)
                                    .apply {
                                        // Only the first URL of the array is used, and an empty
                                        // array loads nothing.
                                        if (isNotEmpty()) {
                                            vCover.load(this[0])
                                        }
                                    }
                        }
                    } catch (e: Exception) {
                        // Any failure while reading the image value, such as unparsable JSON,
                        // falls back to the placeholder.
                        e.printStackTrace()
                        vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
                    }
                }

                // Without a city the title is just the sight name; otherwise the city is put in
                // brackets in front, as in "[City] Sight".
                if (ei.sightObj?.cityName.isNullOrEmpty()) {
                    vTitle.text = "" + ei.sightObj?.sightName
                } else {
                    vTitle.text = "[" + ei.sightObj?.cityName + "] " + ei.sightObj?.sightName
                }

                vGroupName.text = "" + ei.groupObj?.groupName

                vTime.text = ei.evaTime.secondsDayTimeInfo() + " 评价"

                // Visibility is set on both branches because holders are reused for other rows.
                if (ei.evaContent.isNullOrEmpty()) {
                    vInfo.visibility = View.GONE
                } else {
                    vInfo.text = ei.evaContent
                    vInfo.visibility = View.VISIBLE
                }

                // The score widget is set from the evaluation score on every bind.
                layScore.set(ei.evaScore)
            }
        }
    }
}
