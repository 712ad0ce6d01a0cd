/*
 * Attaches RecyclerView scroll listeners that fire a callback when scrolling settles at either end
 * of a LinearLayoutManager list. Each init call adds a new listener and never removes it.
 */
package com.garbelor.tourist.view.recyclerview

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Reports when a list is scrolled to its end (paging down) or to its start (loading history).
 */
object ScrollHelper {

    interface OnScrollStateChangedListener {
        fun onScrollToBottom()
    }

    abstract class OnScrollStateChangedListener2 {
        abstract fun onScrollToTop()
    }

    /** Calls onScrollToBottom when a scroll by the user comes to rest with the last item shown. */
    fun init(rv: RecyclerView, llm: LinearLayoutManager, listener: OnScrollStateChangedListener) {
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Checks only on SCROLL_STATE_IDLE, so the callback fires once per settled scroll
                // rather than per frame. It fires again on every settle at the end. The itemCount
                // guard matters on an empty list, where findLastVisibleItemPosition returns -1 and
                // itemCount - 1 is also -1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && llm.itemCount > 0
                        && llm.findLastVisibleItemPosition() >= llm.itemCount - 1) {
                    listener.onScrollToBottom()
                }
            }
        })
    }

    /** Calls onScrollToTop when a scroll by the user comes to rest with the first item shown. */
    fun init1(rv: RecyclerView, llm: LinearLayoutManager, listener: OnScrollStateChangedListener2) {
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // findFirstVisibleItemPosition returns 0 even when the first item is only partly
                // shown. On an empty list the guard stops the check.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && llm.itemCount > 0
                        && llm.findFirstVisibleItemPosition() == 0) {
                    listener.onScrollToTop()
                }
            }
        })
    }
}
