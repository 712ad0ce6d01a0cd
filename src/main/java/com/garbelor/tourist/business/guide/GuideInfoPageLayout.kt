/*
 * Shows a guide's profile as swipeable tabbed pages, with a ViewPager2 holding the pages and a
 * SmartTabLayout1 strip showing their titles. set() stores the guide, chooses the page set from
 * its status, asks each page layout to load its own data, then attaches the adapter and binds the
 * tab strip. The adapter's getCount, getPageTitle and getItem all read type, so these three must
 * stay in step. canScrollVertically reports on whichever page is current.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.view.SmartTabLayout1
import com.garbelor.tourist.view.ViewPager2

class GuideInfoPageLayout(mContext: Context, attrs: AttributeSet?) : LinearLayout(mContext, attrs) {

    lateinit var gi: GuideInfo
    private val pagerAdapter = GuideInfoPageAdapter()

    val layBasic = GuideInfoBasicLayout(mContext)
    val layEvaluationList = GuideEvaGroupListLayout(mContext)
    val layScenicSpot = GuideEvaScenicSpotSummaryListLayout(mContext)
    private val layGuideExplain = GuideExplainListLayout(mContext)
    /**
     * Value 1 gives three pages; any other value gives four.
     */
    var type = 1

    init {
        LayoutInflater.from(mContext).inflate(R.layout.guide_info_page_layout, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

    }

    fun canScrollVertically():Boolean{
        // Maps the current index to the same view the adapter shows. canScrollVertically(-1) is
        // true once that page has scrolled away from its top.
        val item = pagerAdapter.getItem(findViewById<ViewPager2>(R.id.vPager).currentItem) as ScrollableViewProvider
        return item.getScrollableView().canScrollVertically(-1)
    }

    fun set(guideInfo: GuideInfo) {
        gi = guideInfo

        // Certified explainers get the extra booking page
        when(gi.comissionerStatus){
            // Only this status changes type; any other status leaves it as it was.
            GuideInfo.EXPLAIN_STATUS_CERT_CERTED ->type = 2
        }

        layBasic.resetBasicInfo(gi)
        layGuideExplain.requestGetProductList(gi.userId.toString(), true)
        layScenicSpot.requestGuideScenicSpotList(true, gi.userId)
        layEvaluationList.requestEvaluationList(gi.userId)
        // The adapter is attached after type is settled, so the first getCount already returns the
        // final count. The tab strip is bound afterwards so it reads this adapter's titles.
        findViewById<ViewPager2>(R.id.vPager).adapter = pagerAdapter
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(findViewById(R.id.vPager))
    }

    interface ScrollableViewProvider {
        fun getScrollableView(): View
    }

    inner class GuideInfoPageAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return if (type ==1 ) 3 else 4
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Pages are long-lived fields; removing them here lets the same instance be added
            // again later.
            container.removeView(`object` as View)
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles follow getItem's position order. For type 2, the explain page at index 2
            // moves the scenic spot page to index 3.
            return if (type == 1) when (position) {
                0 -> "个人主页"
                1 -> "带团评价"
                2 -> "讲解评价"
                else -> ""
            } else when (position) {
                0 -> "个人主页"
                1 -> "带团评价"
                2 -> "讲解预约"
                3 -> "讲解评价"
                else -> ""
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val content = this.getItem(position)
            container.addView(content)
            return content
        }

        fun getItem(position: Int): View {
            return if (type ==1 ) when (position) {
                0 -> layBasic
                1 -> layEvaluationList
                2 -> layScenicSpot
                else -> throw RuntimeException("getItem error position $position")
            } else when (position) {
                0 -> layBasic
                1 -> layEvaluationList
                2 -> layGuideExplain
                3 -> layScenicSpot
                else -> throw RuntimeException("getItem error position $position")
            }
        }

    }

}
