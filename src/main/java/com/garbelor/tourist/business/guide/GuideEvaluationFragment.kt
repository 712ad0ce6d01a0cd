/*
 * Shows one guide's evaluations as a paged list. onViewCreated reads the mode and the guide from
 * the arguments, wires a scroll-to-bottom listener and a pull-to-refresh handler, and issues the
 * first request. Both triggers set currentIndex and fetchOver and then call requestEvaluationList.
 * That method picks the agency or tourist query by mode and hands the offset it used to
 * EvaluationListObserver. EvaluationAdapter holds the rows and is given the same mode, which then
 * decides the avatar, the name and what a tap opens; it sits in front of LoadMoreAdapter in one
 * recycler.
 */
package com.garbelor.tourist.business.guide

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
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.group.GroupEvaluationActivity
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.db.GuideInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.LoadMoreAdapter
import com.trello.rxlifecycle2.components.support.RxFragment
import `in`.srain.cube.views.ptr.PtrFrameLayout

/**
 * One tab of GuideEvaluateListActivity: the evaluations of a guide given by tourists (argument
 * "mode" = "tourist") or by travel agencies ("ta"). Argument "guideInfo" is the guide as JSON.
 * Both lists' responses are handled by EvaluationListObserver.
 */
class GuideEvaluationFragment : RxFragment() {

    /**
     * Any value other than "ta" selects the tourist query and the tourist row display; missing
     * arguments fall back to "tourist".
     */
    private var mode = "tourist"
    /**
     * lateinit and set in onViewCreated before the first request, so requestEvaluationList must
     * not run before that.
     */
    private lateinit var guideInfo: GuideInfo

    /**
     * 类型（0:好评,1:中评,2差评）of the evaluation queries; the tab has no filter, so it asks for
     * none of them (-1), which lists all.
     */
    private val evaluationType = -1

    /**
     * Comes first in the recycler's adapter list, and its itemCount is used as the offset of the
     * next page.
     */
    val msgEvaluateAdapter = EvaluationAdapter()
    val loadMoreAdapter = LoadMoreAdapter()
    // Offset of the next page; 0 makes the response replace the list.
    var currentIndex = 0
    /**
     * While true, reaching the bottom starts no request. Pull-to-refresh sets it back to false
     * before reloading.
     */
    var fetchOver = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.guide_evaluation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mode = arguments?.getString("mode") ?: "tourist"
        // With no argument the JSON is "{}", so userId may be null; the request then sends guide
        // id 0.
        guideInfo = fromJson(arguments?.getString("guideInfo") ?: "{}", GuideInfo::class.java)
        // Must be set before any row binds, because refresh chooses the icon and the name by it.
        msgEvaluateAdapter.mode = mode

        val vRecycler = view.findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.initialAdapter(listOf(msgEvaluateAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows already held. For example, with 20 rows
                // shown, 20 is requested.
                currentIndex = msgEvaluateAdapter.itemCount
                requestEvaluationList()
            }
        })
        view.findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable {
            // A refresh restarts at offset 0, so the response replaces the list instead of
            // extending it, and paging is allowed again.
            currentIndex = 0
            fetchOver = false
            requestEvaluationList()
        }, vRecycler)

        // First page on creation, with currentIndex still 0.
        requestEvaluationList()
    }

    private fun requestEvaluationList() {
        // Passes to the load-more row whether this request is for the first page.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        val guideId = guideInfo.userId ?: 0L
        val ui = ReqUi().pull(view?.findViewById(R.id.layRefresh))
        // Captured so that each observer keeps the offset of its own request, even if a refresh
        // sets currentIndex to 0 while a page at 20 is still pending.
        val requestIndex = currentIndex
        // Both queries take the same arguments and the same observer; only the endpoint depends on
        // mode.
        if (mode == "ta") {
            requester().queryGuideTaEvaluationList(requestIndex, Candy.FETCH_SIZE, guideId, evaluationType)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(EvaluationListObserver(this, requestIndex).ui(ui))
        } else {
            requester().queryGuideEvaluationList(requestIndex, Candy.FETCH_SIZE, guideId, evaluationType)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(EvaluationListObserver(this, requestIndex).ui(ui))
        }
    }

    /**
     * Row adapter for the evaluations. set replaces all rows and add appends, so itemCount counts
     * only evaluations and not the load-more row.
     */
    class EvaluationAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        var mode = "tourist"
        private val dataList = ArrayList<EvaluationInfo>()

        fun set(list: List<EvaluationInfo>) {
            // Clears and refills the list, then redraws every row.
            dataList.clear()
            dataList.addAll(list)
            notifyDataSetChanged()
        }

        fun add(list: List<EvaluationInfo>) {
            dataList.addAll(list)
            // Reports only the new range. Appending 20 rows to 20 gives start 40 − 20 = 20 and
            // count 20. An empty list reports a range of size 0.
            notifyItemRangeInserted(dataList.size - list.size, list.size)
        }

        /**
         * One vertical linear section inside the DelegateAdapter layout.
         */
        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_evaluation_fragment_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        /**
         * inner, so that refresh and the click listener read the adapter's current mode.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vScore = itemView.findViewById<TextView>(R.id.vScore)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            /**
             * Assigned in refresh and read by the click listener, so a row must be bound before a
             * tap can open it.
             */
            private lateinit var ei: EvaluationInfo

            init {
                // The detail screen takes the same mode, which picks its query.
                itemView.setOnClickListener {
                    // ei is read when the click happens, so a recycled holder opens the evaluation
                    // it was last bound to; the id is passed as text.
                    itemView.startActivity(GroupEvaluationActivity::class.java, mapOf("evaluationId" to ei.id.toString(), "mode" to mode))
                }
            }

            fun refresh(evaluationInfo: EvaluationInfo) {
                ei = evaluationInfo
                if (mode == "ta") {
                    // Agency rows show the agency's icon, cropped to a circle, and its nickname; a
                    // null nickname shows as empty text.
                    ei.taIcon.asImageInto(vAvatar, GlideOptions.Circle)
                    vDisplayName.text = ei.taNickName ?: ""
                } else {
                    ei.visitorIcon.asImageInto(vAvatar, GlideOptions.Circle)
                    // Tourists are shown by the first character of the nickname only, as on the
                    // detail screen.
                    vDisplayName.text = if (ei.visitorNickName.isNullOrEmpty()) "****" else ei.visitorNickName!!.substring(0, 1) + "***"
                }
                // evaTime is shown as a date only, without the time of day.
                vTime.text = ei.evaTime.convertToTimeInfo("yyyy-MM-dd")
                // The score followed by 分; for example, 4 is shown as "4分".
                vScore.text = "${ei.evaScore}分"
                // Null content shows as an empty text.
                vContent.text = ei.evaContent ?: ""
            }
        }
    }
}
