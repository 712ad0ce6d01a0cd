/*
 * Supplies a single-item vlayout section that shows an empty-state view, which can be expanded or
 * collapsed. contentVisibility() records a visible flag and resizes the content view. Each bind
 * reapplies that flag through ViewHolder.refresh(), so a state set before the view exists takes
 * effect once it is bound. ViewHolder's init writes its views into the adapter's fields. These
 * fields are null until the first holder is created, and afterwards point at the newest holder's
 * views.
 */
package com.garbelor.tourist.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx

class EmptyAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    private val singleLayoutHelper = LinearLayoutHelper()
    private var visible = false

    /**
     * Height used when the content is visible: 260 dp converted to px.
     */
    var contentHeight = convertDpToPx(this, 260f)
    var layContent: View? = null
    var vEmptyIcon: ImageView? = null
    var vReload: TextView? = null

    /**
     * GONE sets visible to false and the height to space (0 px by default). Any other value,
     * INVISIBLE included, sets visible to true and restores contentHeight. The background changes
     * only when bgColor is given.
     */
    fun contentVisibility(visibility: Int,
                          space: Int = convertDpToPx(this, 0f),
                          bgColor: Int? = null) {
        layContent?.visibility = visibility
        if (visibility == View.GONE) {
            visible = false
            layContent?.layoutParams?.height = space
        } else {
            visible = true
            layContent?.layoutParams?.height = contentHeight
        }
        bgColor?.run { layContent?.setBackgroundColor(this) }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return singleLayoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_empty, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh()
    }

    override fun getItemCount(): Int {
        // Always one item, whether the content is visible or collapsed; when collapsed it takes
        // only the space height.
        return 1
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            layContent = itemView.findViewById(R.id.layContent)
            vReload = itemView.findViewById(R.id.vReload)
            vEmptyIcon = itemView.findViewById(R.id.vEmptyIcon)
            // Pushes the empty-state icon down by 60 dp converted to px.
            vEmptyIcon?.setPadding(0, convertDpToPx(this, 60f), 0, 0)
        }

        fun refresh() {
            // Called without space or bgColor, so a rebind while collapsed resets the height to 0
            // px and keeps the current background.
            contentVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }
}
