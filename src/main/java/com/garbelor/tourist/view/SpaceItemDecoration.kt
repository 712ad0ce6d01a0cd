/*
 * Setters turn dp into pixels and return this for chaining. getItemOffsets picks one of three
 * layouts from the RecyclerView's layout manager: grid, horizontal linear, or anything else, which
 * is treated as a vertical list. onDraw paints each child's decorated bounds outside the child
 * itself, so the offsets show in the space colour.
 */
package com.garbelor.tourist.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Even gaps between the items of a vertical list or grid. space is the gap between items and
 * edgeSpace the gap along the outer edges, both in dp; with a space colour the gaps are painted.
 */
class SpaceItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    private var space = 0
    private var edgeSpace = 0
    private var paint: Paint? = null

    /**
     * Positive values never round down to nothing: 0.3 dp at density 1 rounds to 0 and is lifted
     * to 1 px, while zero or negative gives 0.
     */
    private fun px(dp: Float): Int = if (dp <= 0f) 0 else Math.max(1, Math.round(dp * density))

    fun setSpace(dp: Float): SpaceItemDecoration {
        space = px(dp)
        return this
    }

    fun setEdgeSpace(dp: Float): SpaceItemDecoration {
        edgeSpace = px(dp)
        return this
    }

    fun setSpaceColor(color: Int): SpaceItemDecoration {
        paint = Paint().apply { this.color = color }
        return this
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A child with no adapter position gets no offsets.
        if (position == RecyclerView.NO_POSITION) return
        val itemCount = state.itemCount
        val lm = parent.layoutManager
        if (lm is GridLayoutManager) {
            val spanCount = lm.spanCount
            val lookup = lm.spanSizeLookup
            val column = lookup.getSpanIndex(position, spanCount)
            val row = lookup.getSpanGroupIndex(position, spanCount)
            val lastRow = lookup.getSpanGroupIndex(itemCount - 1, spanCount)
            // Each column gets the same share of the horizontal gaps, so all cells have one width.
            val share = (2 * edgeSpace + (spanCount - 1) * space) / spanCount
            // Example with edgeSpace 16, space 8 and 3 spans: share is 16. Column 0 gets left 16
            // and right 0, column 1 left 8 and right 8, column 2 left 0 and right 16. Neighbouring
            // sides add up to 8 each time.
            outRect.left = edgeSpace + column * (space - share)
            outRect.right = share - outRect.left
            outRect.top = if (row == 0) edgeSpace else space
            // Only the last row gets a bottom edge; every other row takes its gap as the top of
            // the next row.
            outRect.bottom = if (row == lastRow) edgeSpace else 0
        } else if (lm is LinearLayoutManager && lm.orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.top = edgeSpace
            outRect.bottom = edgeSpace
            outRect.left = if (position == 0) edgeSpace else 0
            // Gaps sit on each item's right, with the edge gap on the first item's left and the
            // last item's right.
            outRect.right = if (position == itemCount - 1) edgeSpace else space
        } else {
            outRect.left = edgeSpace
            outRect.right = edgeSpace
            outRect.top = if (position == 0) edgeSpace else 0
            outRect.bottom = if (position == itemCount - 1) edgeSpace else space
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Without setSpaceColor, the gaps stay transparent.
        val p = paint ?: return
        val lm = parent.layoutManager ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val l = lm.getDecoratedLeft(child).toFloat()
            val t = lm.getDecoratedTop(child).toFloat()
            val r = lm.getDecoratedRight(child).toFloat()
            val b = lm.getDecoratedBottom(child).toFloat()
            // Four strips fill the area between the child and its decorated bounds: top, bottom,
            // then left and right at the child's own height.
            c.drawRect(l, t, r, child.top.toFloat(), p)
            c.drawRect(l, child.bottom.toFloat(), r, b, p)
            c.drawRect(l, child.top.toFloat(), child.left.toFloat(), child.bottom.toFloat(), p)
            c.drawRect(child.right.toFloat(), child.top.toFloat(), r, child.bottom.toFloat(), p)
        }
    }
}
