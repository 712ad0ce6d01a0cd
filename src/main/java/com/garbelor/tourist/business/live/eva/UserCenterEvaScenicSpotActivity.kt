/*
 * Hosts two swipeable tabs under a tab strip: the scenic-spot list still awaiting evaluation and
 * the list already evaluated. Both list views are built once in onCreate and reused. Each time the
 * pager instantiates a page, it starts that list's request and attaches the view, and destroyItem
 * detaches it again. A LIVE_EVA_REFRESH bus event asks both lists to reload with true, whether or
 * not their page is currently attached.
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
import kotlinx.android.synthetic.main.live_group_evaluation_activity.*
import java.util.Arrays

class UserCenterEvaScenicSpotActivity : BaseActivity() {

    lateinit var liveGroupInfo: LiveGroupInfo
    lateinit var layUserCenterEvaScenicSpotUnhandledList: UserCenterEvaScenicSpotUnhandledListLayout
    /**
     * Assigned in onCreate before the adapter exists; handleBusEventImpl reads both fields, so an
     * event arriving before then would throw.
     */
    lateinit var layUserCenterEvaScenicSpotList: UserCenterEvaScenicSpotListLayout2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_evaluation_activity)
        layTitle?.title("听过的讲解")

        vPager.apply {
            layUserCenterEvaScenicSpotUnhandledList = UserCenterEvaScenicSpotUnhandledListLayout(context)
            layUserCenterEvaScenicSpotList = UserCenterEvaScenicSpotListLayout2(context)
            adapter = object : PagerAdapter() {

                // The tab titles; this list's size sets the page count, so positions 0 and 1 map
                // to the two lists.
                val list: List<String> = Arrays.asList("未评价", "已评价")

                // Each re-instantiation of a page fetches that list again before the view is
                // re-added to the container.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val view = when (position) {
                        0 -> {
                            (layUserCenterEvaScenicSpotUnhandledList)
                                    .apply {
                                        requestUserCenterEvaScenicSpotUnhandledList()
                                        container.addView(this)
                                    }
                        }
                        1 -> {
                            (layUserCenterEvaScenicSpotList)
                                    .apply {
                                        requestUserCenterEvaScenicSpotList()
                                        container.addView(this)
                                    }
                        }
                        else -> View(container.context)
                    }

                    return view
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                // Pages act as their own keys, because instantiateItem returns the view itself.
                override fun isViewFromObject(view: View, obj: Any) = view == obj

                override fun getCount() = list.size

                override fun getPageTitle(position: Int): CharSequence = list[position]
            }
        }
        // Links the tab strip to the pager, whose titles come from getPageTitle.
        vSmartTab.setViewPager(vPager)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.LIVE_EVA_REFRESH -> {
                // Both lists reload together because an evaluation change can move an entry from
                // one tab to the other.
                layUserCenterEvaScenicSpotUnhandledList.requestUserCenterEvaScenicSpotUnhandledList(true)
                layUserCenterEvaScenicSpotList.requestUserCenterEvaScenicSpotList(true)
            }
        }
    }
}
