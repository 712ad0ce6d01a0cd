/*
 * Loads a live group's info by the id passed in the intent, then builds a one-page pager whose
 * page is a LiveGroupEvaGroupLayout that requests that group's evaluation list. The tab strip and
 * pager start hidden, and the request's ReqUi fades the pager in. Both lateinit fields are
 * assigned only after a successful response, so the LIVE_EVA_REFRESH handler depends on reset
 * having already run.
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
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.LiveGroupInfo

import kotlinx.android.synthetic.main.live_group_evaluation_activity.*

class LiveGroupEvaGroupActivity : BaseActivity() {

    lateinit var layLiveGroupEvaGroup: LiveGroupEvaGroupLayout
    lateinit var liveGroupInfo: LiveGroupInfo
    lateinit var liveGroupId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_evaluation_activity)

        layTitle?.title("带团评价")
        vSmartTab.visibility = View.GONE
        vPager.visibility = View.GONE

        liveGroupId = intent.getStringExtra("liveGroupId")

        requestLiveGroupInfo()
    }

    private fun requestLiveGroupInfo() {
        requester().liveGroupInfo(liveGroupId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                override fun onSuccess(o: LiveGroupInfo) {
                    // A missing groupObj closes the screen, so reset never runs and the pager
                    // stays empty.
                    if (o.groupObj == null) {
                        toast("数据错误303")
                        finish()
                    } else {
                        liveGroupInfo = o.groupObj!!
                        reset()
                    }
                }
            }.ui(ReqUi().fadeIn(vPager)))
    }

    private fun reset() {
        layLiveGroupEvaGroup = LiveGroupEvaGroupLayout(vPager.context)

        vPager.adapter = object : PagerAdapter() {

            // This list sets both the page count and the tab titles, so its single entry means
            // only position 0 is ever built.
            val list = listOf("导游带团评价")

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return when (position) {
                    0 -> {
                        // The same layout instance is returned and re-added each time the pager
                        // recreates page 0, and its list is requested again each time.
                        layLiveGroupEvaGroup.also {
                            it.requestLiveEvaGroupList(liveGroupInfo)
                            container.addView(it)
                        }
                    }
                    else -> {
                        // Never added to the container and unreachable while the list has one
                        // entry.
                        View(container.context)
                    }
                }
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // Works because instantiateItem returns the added view itself as the key.
                return view == obj
            }

            override fun getCount(): Int {
                return list.count()
            }

            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }

        // Bound after the adapter is set, so the strip can read its titles.
        vSmartTab.setViewPager(vPager)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        // The base handling runs before the refresh.
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.LIVE_EVA_REFRESH -> {
                // 评价刷新
                layLiveGroupEvaGroup.requestLiveEvaGroupList(liveGroupInfo)
            }
        }
    }

}
