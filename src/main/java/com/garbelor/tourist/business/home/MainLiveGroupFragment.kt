/*
 * Shows two pages of live groups, running and finished, in a ViewPager with tab titles, and
 * reloads both lists on some bus events. onActivityCreated builds both MainLiveGroupListLayout
 * instances before the adapter is set, so instantiateItem can hand them out as pages and request
 * their data. The bus handler refreshes those same two instances after login or a refresh event.
 * The menu icon opens the join-by-number screen.
 */
package com.garbelor.tourist.business.home

import android.os.Build
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.business.live.LiveGroupJoinByNumActivity
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.SmartTabLayout1

class MainLiveGroupFragment: BaseFragment() {
    var layHistoryList: MainLiveGroupListLayout? = null
    var layRunningList: MainLiveGroupListLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_live_group_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view!!.findViewById<View>(R.id.vFit).layoutParams.height = Candy.getStatusBarHeight()
        }
        val pager = view!!.findViewById<ViewPager>(R.id.vPager)
        layRunningList = MainLiveGroupListLayout(pager.context)
        layHistoryList = MainLiveGroupListLayout(pager.context)
        val adapter = object : PagerAdapter() {
            val list = listOf("进行中", "已结束")

            // Page 0 shows the running list and requests it with argument 1; any other position
            // shows the history list with argument 0. The request runs again each time the pager
            // instantiates that page.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view: View?
                if (position == 0) {
                    view = layRunningList
                    layRunningList?.requestLiveGroupList(1)
                } else {
                    view = layHistoryList
                    layHistoryList?.requestLiveGroupList(0)
                }
                container.addView(view)
                return view ?: View(pager.context)
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
            // Each page object is the layout view itself, so a page matches only when the view and
            // the key are the same object.
            override fun isViewFromObject(view: View, obj: Any) = view == obj
            override fun getCount() = list.size
            override fun getPageTitle(position: Int) = list[position]
        }
        pager.adapter = adapter
        view!!.findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(view!!.findViewById<ViewPager>(R.id.vPager))
        val menu = view!!.findViewById<ImageView>(R.id.vMenu1)
        menu.setOnClickListener { menu.startActivity(LiveGroupJoinByNumActivity::class.java) }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        // Reloads both lists on login or a live group refresh. The history list is requested with
        // 3 here, not the 0 used when its page is instantiated.
        if (act == Bus.LOGIN || act == Bus.LIVE_GROUP_REFRESH) {
            layRunningList?.requestLiveGroupList(1)
            layHistoryList?.requestLiveGroupList(3)
        }
    }
}
