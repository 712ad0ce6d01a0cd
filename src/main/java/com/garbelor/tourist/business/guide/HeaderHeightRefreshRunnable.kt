/*
 * Stores the header item view's current height in the activity's headerHeight. Before layout, this
 * value is 0.
 */
package com.garbelor.tourist.business.guide

class HeaderHeightRefreshRunnable(
    private val holder: GuideDetailActivity.GuideHeaderAdapter.ViewHolder
) : Runnable {
    override fun run() {
        holder.adapter.activity.headerHeight = holder.itemView.height
    }
}
