/*
 * A VirtualLayoutManager whose smoothScrollToPosition ignores its recyclerView and state arguments
 * and reuses the activity's smoothScroller for every request.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
import android.support.v7.widget.RecyclerView
import com.alibaba.android.vlayout.VirtualLayoutManager

class SmoothScrollLayoutManager(
    private val recycler: RecyclerView,
    context: Context,
    private val activity: GuideDetailActivity
) : VirtualLayoutManager(context) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // One scroller instance is shared, so its target is overwritten before each start.
        activity.smoothScroller.targetPosition = position
        startSmoothScroll(activity.smoothScroller)
    }
}
