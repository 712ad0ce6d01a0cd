/*
 * Splits funcLayout.giftInfoList into ViewPager pages of 6 gifts in a 3-column grid, each page
 * backed by its own RecyclerView and GiftAdapter. Shared state lives in funcLayout: adapters
 * register in its giftAdapters on creation and leave on destroy. A click stores the chosen
 * LiveGiftInfo there, refreshes every registered page and then resets the total price.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.LiveGiftInfo

class FuncLayoutGiftPagerAdapter(private val funcLayout: LiveGiftFuncLayout, private val context: Context) : PagerAdapter() {
    override fun getCount(): Int {
        // 7 gifts gives 7/6+1 = 2 pages; an empty list still shows one page.
        return funcLayout.giftInfoList.size / 6 + 1
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val rv = LayoutInflater.from(container.context)
                .inflate(R.layout.vertical_recycler_view, container, false) as RecyclerView

        rv.layoutManager = GridLayoutManager(context, 3)
        val adapter = LiveGiftFuncLayout.GiftAdapter(position, giftClickListener)
        rv.adapter = adapter
        funcLayout.giftAdapters.add(adapter)

        val currPageGifts = arrayListOf<LiveGiftInfo>()

        (position * 6..position * 6 + 5).forEach {
            if (it < funcLayout.giftInfoList.size) {
                currPageGifts.add(funcLayout.giftInfoList[it])
            }
        }

        adapter.set(currPageGifts)

        container.addView(rv)

        return rv
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        val removed = funcLayout.giftAdapters.firstOrNull { it.idx == position }

        if (removed != null) funcLayout.giftAdapters.remove(removed)

        val v = view as View
        container.removeView(v)
    }

    private val giftClickListener = object : LiveGiftFuncLayout.GiftCallback {
        // The chosen gift is stored on funcLayout before all registered pages are notified and the
        // total price is reset, so both steps run after the selection has changed.
        override fun onItemClick(v: View, position: Int, value: LiveGiftInfo) {
            funcLayout.selectedGiftInfo = value

            funcLayout.giftAdapters.forEach { it.notifyDataSetChanged() }

            funcLayout.resetTotalPrice()
        }

        override fun selectedGift(): LiveGiftInfo? {
            return funcLayout.selectedGiftInfo
        }
    }
}
