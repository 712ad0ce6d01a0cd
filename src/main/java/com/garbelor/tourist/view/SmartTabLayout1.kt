/*
 * setSmartPageChangeListener only forwards its argument to SmartTabLayout's own
 * setOnPageChangeListener; the JvmOverloads constructor lets the view be inflated from XML.
 */
package com.garbelor.tourist.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import com.ogaclejapan.smarttablayout.SmartTabLayout

/**
 * Tab strip over a ViewPager; page changes of the pager are also reported to the listener set with
 * setSmartPageChangeListener.
 */
class SmartTabLayout1 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : SmartTabLayout(context, attrs, defStyle) {

    fun setSmartPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        setOnPageChangeListener(listener)
    }
}
