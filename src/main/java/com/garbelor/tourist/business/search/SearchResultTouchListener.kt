/*
 * Hides the soft keyboard from the result list on any touch. Because it returns false, the event
 * is left to the list's own handling.
 */
package com.garbelor.tourist.business.search

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View

import com.garbelor.tourist.hideSoftKeyboard

/**
 * 触摸搜索结果时收起键盘；返回 false，列表照常滚动和点击
 */
class SearchResultTouchListener(private val recyclerView: RecyclerView) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        recyclerView.hideSoftKeyboard()
        return false
    }
}
