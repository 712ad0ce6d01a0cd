package com.garbelor.tourist.business.live.eva

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import kotlinx.android.synthetic.main.live_group_evaluation_activity.*

/**
 * 评价（团） of the profile: my live groups whose guide I have not evaluated yet. A row opens
 * LiveGroupEvaGroupCreateActivity. The code knows no list of the group evaluations already given
 * (no evaType for them), so the screen has the one page.
 */
class UserCenterEvaGroupActivity : BaseActivity() {

    lateinit var layUserCenterEvaGroupUnhandledList: UserCenterEvaGroupUnhandledListLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_evaluation_activity)
        layTitle?.title("评价导游")

        vPager.apply {
            layUserCenterEvaGroupUnhandledList = UserCenterEvaGroupUnhandledListLayout(context)
            adapter = object : PagerAdapter() {

                val list: List<String> = listOf("未评价")

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return layUserCenterEvaGroupUnhandledList.apply {
                        requestUserCenterEvaUnhandledGroupList(true)
                        container.addView(this)
                    }
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                override fun isViewFromObject(view: View, obj: Any) = view == obj

                override fun getCount() = list.size

                override fun getPageTitle(position: Int): CharSequence = list[position]
            }
        }
        vSmartTab.setViewPager(vPager)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            // An evaluation just given leaves the list.
            Bus.LIVE_EVA_REFRESH -> layUserCenterEvaGroupUnhandledList.requestUserCenterEvaUnhandledGroupList(true)
        }
    }
}
