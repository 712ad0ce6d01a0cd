/*
 * Keeps SearchCityActivity.currIdx equal to the selected pager position and hides the keyboard
 * from the pager view whenever the page changes.
 */
package com.garbelor.tourist.business.search

import android.support.v4.view.ViewPager

import com.garbelor.tourist.hideSoftKeyboard

/**
 * 切换国内/国际页时记录当前页并收起键盘
 */
class SmartPageChangeListener(private val pager: ViewPager, private val activity: SearchCityActivity) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        activity.currIdx = position
        pager.hideSoftKeyboard()
    }
}
