/*
 * Provides a single-row footer for a vlayout DelegateAdapter that shows a loading animation and a
 * label beneath a paged list. The ViewHolder's init stores its inflated views in the adapter's
 * fields, so the control methods only affect the row once it exists; before that their null-safe
 * calls do nothing. Callers call displayRefreshing when a page request starts and hideRefreshing
 * when it finishes. hideRefreshing reports whether the last page has been reached and, if so,
 * stops the animation and switches the label.
 */
package com.garbelor.tourist.view

import android.graphics.drawable.AnimationDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.logd

class LoadMoreAdapter: DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    private val singleLayoutHelper: SingleLayoutHelper = SingleLayoutHelper()

    var layContent: View? = null
    var vLoadText: TextView? = null
    var vLoading: ImageView? = null

    var contentHeight: Int? = null

    /**
     * space is the height the row keeps while hidden, 12dp by default; bgColor, when given,
     * recolours the row whichever visibility is chosen.
     */
    fun contentVisibility(visibility: Int, space: Int = convertDpToPx(this, 12f), bgColor: Int? = null) {
        // The first call stores the row's original layout height, because hiding overwrites
        // layoutParams.height and showing must restore it. A call before the row exists stores
        // nothing, so a later call stores it.
        if (contentHeight == null) contentHeight = layContent?.layoutParams?.height
        layContent?.visibility = visibility
        if (visibility == View.GONE) {
            layContent?.layoutParams?.height = space
        } else {
            // Restores whatever height was stored, so a WRAP_CONTENT height of -2 comes back as -2
            // rather than a measured size.
            layContent?.layoutParams?.height = contentHeight!!
        }

        bgColor?.run { layContent?.setBackgroundColor(bgColor) }
    }

    /**
     * The animation starts in both cases, but on the first page the row is collapsed to the spacer
     * height, and on later pages it is visible.
     */
    fun displayRefreshing(firstPage: Boolean) {
        refresh(true)
        contentVisibility(if (firstPage) View.GONE else View.VISIBLE)
    }

    /** @return Indicates whether it is at the end of the page  */
    fun hideRefreshing(currentTotalCount: Int, currentRequestCount: Int, pageSize: Int = Candy.FETCH_SIZE): Boolean {
        contentVisibility(if (currentTotalCount < pageSize) View.GONE else View.VISIBLE)
        if (currentRequestCount < pageSize) {
            refresh(false)
            return true
        }
        return false
    }

    fun refresh(loading: Boolean) {
        if (loading) {
            vLoading?.run {
                visibility = View.VISIBLE
                // The type check guards the cast, so a non-animated image is shown without being
                // started.
                if (drawable != null && drawable is AnimationDrawable) (drawable as AnimationDrawable).start()
            }
            // The label text depends only on the loading flag.
            vLoadText?.text = "正在加载更多数据"
        } else {
            vLoading?.run {
                if (drawable != null && drawable is AnimationDrawable) (drawable as AnimationDrawable).stop()
                visibility = View.GONE
            }
            vLoadText?.text = "别扯了，我是有底线的"
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = singleLayoutHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
            = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_load_more, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = (holder as ViewHolder).refresh()

    /**
     * The footer always occupies exactly one position in the delegate layout.
     */
    override fun getItemCount() = 1

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        init {
            // Each newly created holder overwrites the adapter's view fields, so the control
            // methods act on the latest inflated row.
            layContent = itemView
            vLoadText = itemView.findViewById(R.id.vLoadText)
            vLoading = itemView.findViewById(R.id.vLoading)
            // The row starts hidden and appears only after contentVisibility is called with
            // VISIBLE.
            layContent!!.visibility = View.GONE
        }

        fun refresh() {
            logd(this, "LoadMoreAdapter refresh content !!")
        }
    }
}
