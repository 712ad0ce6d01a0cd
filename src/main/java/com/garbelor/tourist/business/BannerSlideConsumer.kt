/*
 * Each tick moves the banner one page past the pager's current item; vPager must be non-null by
 * then.
 */
package com.garbelor.tourist.business

import io.reactivex.functions.Consumer

internal class BannerSlideConsumer(private val adapter: MainHomeFragment.HomeHeaderAdapter): Consumer<Long> {

    override fun accept(t: Long?) {
        val vPager = adapter.vPager!!
        adapter.notifyBannerSliding(vPager.currentItem + 1)
    }

}
