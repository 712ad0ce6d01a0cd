/*
 * Splits a flat gift list into ViewPager pages of 8 gifts each, shown as a 4-column grid, with one
 * RecyclerView and GiftAdapter per page. Every live page adapter is kept in giftAdapters, so a
 * click on any page can store the selection in builder.p and then refresh all pages, not only the
 * one tapped.
 */
package com.garbelor.tourist.business.live

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.R

class DialogGiftPagerAdapter(private val builder: LiveGiftDialog.Builder, private val arrayList: List<Any>) : PagerAdapter() {
    val giftAdapters = arrayListOf<LiveGiftDialog.GiftAdapter>()

    override fun getCount(): Int {
        // Integer division plus one: 10 items gives 10/8+1 = 2 pages, and an empty list still
        // yields 1 page.
        return arrayList.size / 8 + 1
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val rv = LayoutInflater.from(container.context)
                .inflate(R.layout.vertical_recycler_view, container, false) as RecyclerView

        rv.layoutManager = GridLayoutManager(rv.context, 4)
        val adapter = LiveGiftDialog.GiftAdapter(position, giftClickListener)
        rv.adapter = adapter
        giftAdapters.add(adapter)

        val currPageGifts = arrayListOf<Any>()

        (position * 8..position * 8 + 7).forEach {
            if (it < arrayList.size) {
                currPageGifts.add(arrayList[it])
            }
        }

        adapter.set(currPageGifts)

        container.addView(rv)

        return rv
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // Only the first adapter whose idx equals this position is dropped, so later clicks stop
        // refreshing the destroyed page.
        val removed = giftAdapters.firstOrNull { it.idx == position }

        if (removed != null) giftAdapters.remove(removed)

        val v = view as View
        container.removeView(v)
    }

    private val giftClickListener = object : LiveGiftDialog.GiftCallback {
        override fun onItemClick(v: View, position: Int, value: String) {
            builder.p.selectedGiftIdx = value.hashCode()

            giftAdapters.forEach { it.notifyDataSetChanged() }
        }

        override fun selectedGiftIdx(): Int {
            return builder.p.selectedGiftIdx
        }
    }
}
