/*
 * Shows a paged, endlessly scrolling list of guides fetched with a fixed filter.
 * `requestQueryLocationGuideList` fetches one page from `currentIndex`. It replaces the adapter's
 * list when that offset is 0 and appends otherwise. Reaching the bottom requests the next page
 * from the current item count, until `fetchOver` is set. It serves as one page of
 * `MainHomePageLayout`.
 */
package com.garbelor.tourist.business.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.addScrollToBottomListener
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.business.guide.GuideAdapter2
import com.garbelor.tourist.view.LoadMoreAdapter
import kotlinx.android.synthetic.main.main_home_page_item_list.view.*

class MainHomeLocationGuideListLayout(context: Context) : FrameLayout(context), MainHomePageLayout.ScrollableViewProvider {
    var pageLayout: MainHomePageLayout? = null
    val guideAdapter: GuideAdapter2 = GuideAdapter2()
    val loadMoreAdapter: LoadMoreAdapter = LoadMoreAdapter()
    // Offset of the next page request, kept equal to the number of guides already shown.
    private var currentIndex = 0
    // Result of the last `hideRefreshing` call. It blocks further bottom-scroll loads.
    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.main_home_page_item_list, this)

        vRecycler.initialAdapter(listOf(guideAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // Continues from the items on screen. With 20 guides shown, the next request
                // starts at 20.
                currentIndex = guideAdapter.itemCount
                requestQueryLocationGuideList()
            }
        })
    }

    fun requestQueryLocationGuideList(reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }
        // Passes whether this is a first-page load, that is, offset 0.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        val requestIndex = currentIndex
        this.requester().queryGuideListByFilter(requestIndex, Candy.FETCH_SIZE, null, 1,
                null, null, null, null, null, null, null, null, null, null)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(data: GuideInfo) {
                        // Drops stale pages. A later page is applied only if the list still holds
                        // exactly `requestIndex` items. A response for offset 20 that arrives
                        // after a reset left 10 items is discarded. First-page responses are
                        // always applied.
                        if (requestIndex != 0 && requestIndex != guideAdapter.itemCount) return
                        val orangeList = data.guideList
                        // requestIndex is taken when the request is sent, so a later reset does not
                        // change whether this page replaces or appends.
                        if (requestIndex == 0) {
                            guideAdapter.set(orangeList)
                        } else {
                            guideAdapter.add(orangeList)
                        }
                        // The empty view shows only when the list ends up with no guides.
                        layEmpty.visibility = if (guideAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        fetchOver = loadMoreAdapter.hideRefreshing(guideAdapter.itemCount, orangeList.size)
                    }
                })
    }

    // Lets `MainHomePageLayout` check whether this page's list is scrolled to its top.
    override val scrollableView: View
        get() = vRecycler
}
