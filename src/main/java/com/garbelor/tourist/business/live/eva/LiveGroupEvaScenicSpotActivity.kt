/*
 * Hosts a two-page ViewPager of scenic-spot evaluations for one live group, decoded from the
 * "liveGroupInfo" JSON intent extra. onCreate builds one list layout for each page up front. The
 * pager adapter then adds the matching layout and asks it to load data each time that page is
 * instantiated. A LIVE_EVA_REFRESH bus event makes both layouts load again for the same group,
 * passing true as the second argument.
 */
package com.garbelor.tourist.business.live.eva

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.fromJson
import kotlinx.android.synthetic.main.live_group_evaluation_activity.*

class LiveGroupEvaScenicSpotActivity : BaseActivity() {

    lateinit var liveGroupInfo: LiveGroupInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_evaluation_activity)
        layTitle?.title("讲解评价")

        // The "liveGroupInfo" extra must hold LiveGroupInfo JSON. Both pages and the bus refresh
        // reuse this one instance.
        liveGroupInfo = fromJson(intent.getStringExtra("liveGroupInfo"), LiveGroupInfo::class.java)

        // Each page layout is created once and reused. destroyItem only removes it from the
        // container, so a later instantiateItem adds the same instance back and loads its data
        // again.
        layLiveGroupEvaScenicSpotUnhandledList1 = LiveGroupEvaScenicSpotUnhandledListLayout(vPager.context)
        layLiveGroupEvaScenicSpotList2 = LiveGroupEvaScenicSpotListLayout2(vPager.context)
        vPager.adapter = object : PagerAdapter() {

            val list: List<String> = listOf("未评价", "已评价")

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view: View
                when (position) {
                    0 -> {
                        view = layLiveGroupEvaScenicSpotUnhandledList1
                        layLiveGroupEvaScenicSpotUnhandledList1.requestLiveEvaScenicSpotUnhandledList(liveGroupInfo)
                        container.addView(layLiveGroupEvaScenicSpotUnhandledList1)
                    }

                    1 -> {
                        view = layLiveGroupEvaScenicSpotList2
                        layLiveGroupEvaScenicSpotList2.requestLiveGroupUnEvaScenicSpotList2(liveGroupInfo)
                        container.addView(layLiveGroupEvaScenicSpotList2)
                    }

                    else -> {
                        // Only reached for positions other than 0 and 1, which getCount (2) rules
                        // out. This view is never added to the container.
                        view = View(container.context)
                    }
                }
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Works for both pages, because instantiateItem returns the page view itself as
                // the key object, as isViewFromObject expects.
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }

        // The tab strip is bound after the adapter is set, so it can read the two page titles from
        // getPageTitle.
        vSmartTab.setViewPager(vPager)
    }


    // Both layouts are assigned in onCreate. Reading them earlier, for example from a bus event,
    // throws UninitializedPropertyAccessException.
    lateinit var layLiveGroupEvaScenicSpotUnhandledList1: LiveGroupEvaScenicSpotUnhandledListLayout

    lateinit var layLiveGroupEvaScenicSpotList2: LiveGroupEvaScenicSpotListLayout2


    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.LIVE_EVA_REFRESH -> {
                // Reloads both pages, even if they are not on screen at the moment.
                layLiveGroupEvaScenicSpotUnhandledList1.requestLiveEvaScenicSpotUnhandledList(liveGroupInfo, true)
                layLiveGroupEvaScenicSpotList2.requestLiveGroupUnEvaScenicSpotList2(liveGroupInfo, true)
            }
        }
    }
}
