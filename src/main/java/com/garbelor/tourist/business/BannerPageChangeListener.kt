/*
 * Keeps the banner's dot indicator in step with the pager. When a page is selected, the holder
 * adapter's optional indicator marks that position with the selected dot shape and the others with
 * the normal shape.
 */
package com.garbelor.tourist.business

import android.support.v4.view.ViewPager

import com.garbelor.tourist.R

internal  class BannerPageChangeListener(private val holder: MainHomeFragment.HomeHeaderAdapter.ViewHolder): ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        holder.adapter.vIndicator?.select(position, R.drawable.home_banner_dot_normal_shape, R.drawable.home_banner_dot_selected_shape)
    }

}
