/*
 * Hosts a tabbed pager of three scenic-spot pages and passes one spot's info out to them. The
 * three page views are built once as fields, and the inner adapter hands out those same instances
 * by position. onFinishInflate binds the adapter to vPager and the tab strip to the pager. set()
 * starts the explain-list and group-list requests keyed by the spot's supplierId and gives the
 * full info to the basic page, while canScrollVertically() lets a parent ask whether the visible
 * page can still scroll upward.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.loge
import com.garbelor.tourist.view.SmartTabLayout1
import com.garbelor.tourist.view.ViewPager2
import kotlinx.android.synthetic.main.live_scenic_spot_page_layout.view.*

class LiveScenicSpotPageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // Pages are created eagerly, so set() can fill them before the pager shows them, and the
    // adapter reuses these instances instead of creating new ones.
    val layScenicSpotExplainList: LiveScenicSpotExplainListLayout =
        LiveScenicSpotExplainListLayout(context)
    val layScenicSpotGroupList: LiveScenicSpotGroupListLayout = LiveScenicSpotGroupListLayout(context)
    val layScenicSpotBasic: LiveScenicSpotBasicLayout = LiveScenicSpotBasicLayout(context)

    // Every page returned by getItem must implement this, because canScrollVertically() casts the
    // current page to this type.
    interface ScrollableViewProvider {
        fun getScrollableView(): View
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.live_scenic_spot_page_layout, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // onFinishInflate runs only when this view is inflated from XML, after construction, so
        // pagerAdapter is already initialized here even though it is declared below.
        vPager.adapter = pagerAdapter
        vSmartTab.setViewPager(vPager)
    }

    private val pagerAdapter = LiveScenicSpotPageAdapter()

    fun canScrollVertically(): Boolean {
        // Direction -1 asks whether the page can scroll up, so this is false only when the page
        // sits at its top.
        return (pagerAdapter.getItem(vPager.currentItem) as ScrollableViewProvider).getScrollableView().canScrollVertically(-1)
    }

    fun set(currScenicSpotInfo: LiveSupplierScenicSpotInfo) {
        loge(this, "LiveScenicSpotPageLayout requestContents")
        layScenicSpotExplainList.requestLiveScenicSpotExplainList(
            currScenicSpotInfo.supplierId.toString(),
            "",
            true
        )
        layScenicSpotGroupList.requestLiveScenicSpotGroupList(
            currScenicSpotInfo.supplierId,
            true
        )
        layScenicSpotBasic.set(currScenicSpotInfo)
    }

    inner class LiveScenicSpotPageAdapter : PagerAdapter() {

        override fun getCount(): Int = 3

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        /**
         * The same instance is removed here and later re-added by instantiateItem, so a page keeps
         * its loaded data across pager rebuilds.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = getItem(position)
            container.addView(item)
            return item
        }

        /**
         * Only positions 0 to 2 are valid, matching getCount() of 3; anything else throws.
         */
        fun getItem(position: Int): View {
            return when (position) {
                0 -> layScenicSpotExplainList
                1 -> layScenicSpotGroupList
                2 -> layScenicSpotBasic
                else -> throw RuntimeException("getItem error position $position")
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "正在拼单"
                1 -> "正在直播"
                2 -> "景区信息"
                else -> ""
            }
        }
    }

}
