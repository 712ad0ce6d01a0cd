/*
 * Scales and fades each page by its distance from the centre, with the distance capped at one page
 * width.
 */
package com.garbelor.tourist.view

import android.support.v4.view.ViewPager
import android.view.View

/**
 * Pages beside the current one shrink to 90% and fade towards minAlpha the further they are from
 * the centre; the page in the middle is full size.
 */
class ZoomOutPagerTransformer(private val minAlpha: Float) : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // For example, position 0.5 with minAlpha 0.4 gives scale 0.95 and alpha 0.7. Position -2
        // counts as 1, which gives scale 0.9 and alpha 0.4.
        val distance = Math.min(Math.abs(position), 1f)
        val scale = 1f - (1f - MIN_SCALE) * distance
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = 1f - (1f - minAlpha) * distance
    }

    companion object {
        private const val MIN_SCALE = 0.9f
    }
}
