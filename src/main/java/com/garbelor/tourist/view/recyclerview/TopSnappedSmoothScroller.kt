/*
 * Smooth-scrolls a linear list to a position and stops with that item's top aligned to the list's
 * top.
 */
package com.garbelor.tourist.view.recyclerview

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller

/**
 * Smooth scroller that ends with the target item at the top of the list.
 */
class TopSnappedSmoothScroller(context: Context, private val layoutManager: LinearLayoutManager) : LinearSmoothScroller(context) {

    /**
     * The layout manager knows its orientation and direction, so it supplies the vector that
     * guides scrolling towards a target not yet laid out.
     */
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? =
        layoutManager.computeScrollVectorForPosition(targetPosition)

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
