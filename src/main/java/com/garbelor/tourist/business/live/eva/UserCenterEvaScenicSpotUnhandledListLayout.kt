package com.garbelor.tourist.business.live.eva

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

/**
 * 未评价 page of UserCenterEvaScenicSpotActivity: the explained scenic spots of all my live groups
 * still to evaluate. Rows are those of a live group's own unhandled list and open
 * LiveGroupEvaScenicSpotCreateActivity.
 */
class UserCenterEvaScenicSpotUnhandledListLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val unhandledListAdapter = LiveGroupEvaScenicSpotUnhandledListLayout.LiveEvaUnhandledListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    private var currentIndex = 0
    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(unhandledListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = unhandledListAdapter.itemCount
                requestUserCenterEvaScenicSpotUnhandledList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestUserCenterEvaScenicSpotUnhandledList()
        }, vRecycler)
    }

    fun requestUserCenterEvaScenicSpotUnhandledList(reInitial: Boolean = false) {
        if (reInitial) currentIndex = 0
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        val requestIndex = currentIndex
        requester().userCenterEvaScenicSpotUnhandledList(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                    override fun onSuccess(o: EvaluationInfo) {
                        if (requestIndex != 0 && requestIndex != unhandledListAdapter.itemCount) return
                        unhandledListAdapter.append(o.evaluation, requestIndex == 0)
                        layEmpty.visibility = if (unhandledListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(unhandledListAdapter.itemCount, o.evaluation.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }
}
