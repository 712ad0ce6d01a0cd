/*
 * Puts five OrderFragment pages in a ViewPager under a tab strip, giving each page a different
 * "status" argument from 0 to 4 so each lists its own set of orders. It reports the page to
 * analytics as started in onResume and as ended in onPause.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.support.v4.view.ViewPager

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.view.SmartTabLayout1

class OrderListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_list_activity)
        val vPager: ViewPager = findViewById(R.id.vPager)
        // A limit of 5 covers the other four pages, so each fragment keeps its view and its loaded
        // list instead of loading again when its tab is revisited.
        vPager.offscreenPageLimit = 5
        val pages = FragmentPagerItems.with(this)
                .add("全部", OrderFragment::class.java, Bundle().apply { putInt("status", 0)}) // 0全部；1待支付；2已支付；3已拒绝；4退款
                .add("待支付", OrderFragment::class.java, Bundle().apply { putInt("status", 1)})
                .add("已支付", OrderFragment::class.java, Bundle().apply { putInt("status", 2)})
                .add("已拒绝", OrderFragment::class.java, Bundle().apply { putInt("status", 3)})
                .add("退款", OrderFragment::class.java, Bundle().apply { putInt("status", 4)})
                .create()
        val adapter = FragmentPagerItemAdapter(supportFragmentManager, pages)
        vPager.adapter = adapter
        val viewPagerTab: SmartTabLayout1 = findViewById(R.id.vSmartTab)
        // The pager already has its adapter here, so the tab strip can take its titles from the
        // pages.
        viewPagerTab.setViewPager(vPager)
    }

    override fun onResume() {
        super.onResume()
        analyticsOnPageStart(this, "我的订单")
    }

    override fun onPause() {
        super.onPause()
        // The same page name is passed as in onResume, so each start has a matching end.
        analyticsOnPageEnd(this, "我的订单")
    }

}
