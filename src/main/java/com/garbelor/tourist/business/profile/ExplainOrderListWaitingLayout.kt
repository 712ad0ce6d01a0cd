package com.garbelor.tourist.business.profile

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
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

/**
 * 拼单中 page of MyExplainOrderListActivity.
 */
class ExplainOrderListWaitingLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val orderListAdapter = ExplainOrderListAdapter(false)
    private val loadMoreAdapter = LoadMoreAdapter()

    private var currentIndex = 0
    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(orderListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = orderListAdapter.itemCount
                getSubsribeList(false)
            }
        })
        layRefresh.initialPullEvent(Runnable { getSubsribeList(true) }, vRecycler)
    }

    /**
     * status "1" is taken to select 拼单中 (the server codes are not documented in the code).
     */
    fun getSubsribeList(reInitial: Boolean) {
        if (reInitial) {
            currentIndex = 0
            fetchOver = false
        }
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().getSubscribeList(currentIndex, Candy.FETCH_SIZE, "1")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Activity, Activity>() {
                    override fun onSuccess(o: Activity) {
                        orderListAdapter.append(o.activityList, currentIndex == 0)
                        layEmpty.visibility = if (orderListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(orderListAdapter.itemCount, o.activityList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }
}
