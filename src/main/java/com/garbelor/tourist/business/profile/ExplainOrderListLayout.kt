/*
 * Shows a pull-to-refresh, paged list of explain orders that the passed query fetches. A pull or
 * request(true) restarts from index 0, and scrolling to the bottom asks for the next page,
 * starting at the number of orders already shown. currentIndex and fetchOver are shared between
 * the scroll listener and request. Each reply is checked against the current item count before it
 * is appended, so a page that no longer follows the list is dropped.
 */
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
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.initialPullEvent
import com.garbelor.tourist.view.LoadMoreAdapter
import io.reactivex.Observable
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

/**
 * A page of MyExplainOrderListActivity: the explain orders that query gives for a start index, pulled
 * to refresh and paged on scrolling to the bottom.
 */
open class ExplainOrderListLayout(context: Context, attrs: AttributeSet?, waitPay: Boolean,
                                  private val query: (startIndex: Int) -> Observable<Activity>) : FrameLayout(context, attrs) {

    // waitPay is only handed on to the row adapter.
    private val orderListAdapter = ExplainOrderListAdapter(waitPay)
    private val loadMoreAdapter = LoadMoreAdapter()

    private var currentIndex = 0
    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.refresh_list_layout, this)
        vRecycler.initialAdapter(listOf(orderListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next start index is the count of orders already listed. For example, with 20
                // shown, the next query asks from index 20.
                currentIndex = orderListAdapter.itemCount
                request(false)
            }
        })
        layRefresh.initialPullEvent(Runnable { request(true) }, vRecycler)
    }

    fun request(reInitial: Boolean) {
        if (reInitial) {
            currentIndex = 0
            fetchOver = false
        }
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // Captured so the reply is matched to the index it was asked for, even if currentIndex
        // changes before it arrives.
        val requestIndex = currentIndex
        query(requestIndex)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<Activity, Activity>() {
                    override fun onSuccess(o: Activity) {
                        // Index 0 is always accepted. Any other page counts only if it still
                        // starts at the end of the list. For example, a page asked at 20 that
                        // arrives after a refresh has left 10 items is ignored.
                        if (requestIndex != 0 && requestIndex != orderListAdapter.itemCount) return
                        // The flag is true only for the first page.
                        orderListAdapter.append(o.activityList, requestIndex == 0)
                        layEmpty.visibility = if (orderListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // fetchOver holds what hideRefreshing returns for the new total and this
                        // page's size. While it is true, the scroll listener requests nothing
                        // more, until request(true) resets it.
                        fetchOver = loadMoreAdapter.hideRefreshing(orderListAdapter.itemCount, o.activityList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }
}
