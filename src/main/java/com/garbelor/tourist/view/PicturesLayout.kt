/*
 * set() keeps a pool of ImageView children that only grows, loads thumbnails into the first ones
 * with Glide and hides the rest. onMeasure sizes each cell from the width, and onLayout places the
 * visible children in a grid. A tap collects the visible children, keyed by child index, and
 * passes them on with the list from the latest set() call.
 */
package com.garbelor.tourist.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.SparseArray
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.tourist.R

/**
 * Up to nine square thumbnails in rows of three. A tap hands the tapped view, all thumbnail views
 * by index and the full-size list to the callback.
 */
class PicturesLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface Callback {
        fun onThumbPictureClick(imageView: ImageView, imageGroupList: SparseArray<ImageView>, urlList: List<Uri>)
    }

    private val gap = Math.round(4 * resources.displayMetrics.density)
    /**
     * Full-size list handed to the callback; it need not match thumbList in length.
     */
    private var dataList: List<Uri> = emptyList()
    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun set(thumbList: List<Uri>, dataList: List<Uri>) {
        this.dataList = dataList
        val count = Math.min(thumbList.size, MAX_COUNT)
        // Children are never removed, so a later call with fewer pictures reuses them and hides
        // the surplus.
        while (childCount < count) {
            addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener { v -> onThumbClick(v as ImageView) }
            })
        }
        for (i in 0 until childCount) {
            val iv = getChildAt(i) as ImageView
            if (i < count) {
                iv.visibility = VISIBLE
                Glide.with(context).load(thumbList[i])
                    .apply(RequestOptions.placeholderOf(R.drawable.default_picture).centerCrop())
                    .into(iv)
            } else {
                iv.visibility = GONE
            }
        }
        // The visible count can change the number of rows, so the height must be measured again.
        requestLayout()
    }

    private fun onThumbClick(iv: ImageView) {
        val cb = callback ?: return
        val group = SparseArray<ImageView>()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Visible children are always the first ones, so a child index equals its position in
            // thumbList.
            if (child.visibility == VISIBLE) group.put(i, child as ImageView)
        }
        cb.onThumbPictureClick(iv, group, dataList)
    }

    private fun visibleCount(): Int {
        var n = 0
        for (i in 0 until childCount) if (getChildAt(i).visibility != GONE) n++
        return n
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Worked case: width 300 px, no padding and a 12 px gap give (300 - 24) / 3 = 92 px cells;
        // max keeps the cell at 0 when padding and gaps exceed the width.
        val cell = Math.max(0, (width - paddingLeft - paddingRight - gap * (COLUMNS - 1)) / COLUMNS)
        val cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != GONE) child.measure(cellSpec, cellSpec)
        }
        val count = visibleCount()
        val rows = (count + COLUMNS - 1) / COLUMNS
        // Four visible pictures make 2 rows, so with those cells the content is 2 * 92 + 12 = 196
        // px.
        val height = paddingTop + paddingBottom + if (rows == 0) 0 else rows * cell + (rows - 1) * gap
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var index = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val cell = child.measuredWidth
            // index counts visible children only, so the fifth one (index 4) lands in column 1 of
            // row 1.
            val left = paddingLeft + (index % COLUMNS) * (cell + gap)
            val top = paddingTop + (index / COLUMNS) * (cell + gap)
            child.layout(left, top, left + cell, top + cell)
            index++
        }
    }

    companion object {
        private const val COLUMNS = 3
        private const val MAX_COUNT = 9
    }
}
