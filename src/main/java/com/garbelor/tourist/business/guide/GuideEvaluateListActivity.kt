/*
 * Shows a guide's evaluations in two swipeable tabs, each a GuideEvaluationFragment that receives
 * the same "guideInfo" JSON string from this activity's intent plus a "mode" argument of "tourist"
 * for the first tab and "ta" for the second. The tab strip is bound to the pager after the adapter
 * is set, and the incoming "mode" extra then decides which tab is shown first.
 */
package com.garbelor.tourist.business.guide

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.db.GuideInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.view.SmartTabLayout1

class GuideEvaluateListActivity : BaseActivity() {

    private var guideInfo: GuideInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_evaluate_list_activity)

        val str = intent.getStringExtra("guideInfo")
        guideInfo = fromJson(this, str, GuideInfo::class.java)
        val mode = intent.getStringExtra("mode")

        val vPager = findViewById<ViewPager>(R.id.vPager)
        // With only two pages, a limit of 5 keeps both fragments alive, so switching tabs does not
        // rebuild the other list.
        vPager.offscreenPageLimit = 5

        // Tab order matters: the "tourist" page is index 0 and the "ta" page is index 1, which the
        // mode check below relies on.
        val adapter = FragmentPagerItemAdapter(
                supportFragmentManager, FragmentPagerItems.with(this)
                .add("游客评价", GuideEvaluationFragment::class.java,
                        Bundle().apply {
                            putString(
                                    "mode",
                                    "tourist"
                            ); putString(
                            "guideInfo",
                            intent.getStringExtra("guideInfo")
                    )
                        })
                .add("旅行社评价", GuideEvaluationFragment::class.java, Bundle().apply {
                    putString(
                            "mode",
                            "ta"
                    ); putString("guideInfo", intent.getStringExtra("guideInfo"))
                })
                .create()
        )
        vPager.adapter = adapter

        val vSmartTab = findViewById<SmartTabLayout1>(R.id.vSmartTab)
        vSmartTab.setViewPager(vPager)

        // Only the exact value "ta" selects the second tab; a missing or different extra leaves
        // the first tab shown.
        if (mode == "ta") {
            findViewById<ViewPager>(R.id.vPager).currentItem = 1
        }
    }

}
