/*
 * Hosts the home screen's two list pages in a `ViewPager` with a tab strip. Both page views are
 * made once as fields, and the adapter hands out those same instances. Each time the pager
 * instantiates a page, that page reloads from its first item. `requestInfoList` reloads both pages
 * at once, and `canScrollVertically` reports whether the visible page can still scroll up.
 */
package com.garbelor.tourist.business.home

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garbelor.tourist.R
import kotlinx.android.synthetic.main.main_home_page_layout.view.*

class MainHomePageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val pagerAdapter: MainHomePageAdapter = MainHomePageAdapter()
    val layHomeLocationGuideList: MainHomeLocationGuideListLayout = MainHomeLocationGuideListLayout(context)
    val layHomeExplainListLayout: MainHomeExplainListLayout = MainHomeExplainListLayout(context)

    init {
        LayoutInflater.from(context).inflate(R.layout.main_home_page_layout, this)
    }

    // Runs when this view's own XML inflation finishes. By then `init` has added `vPager` and
    // `vSmartTab`, so they can be connected.
    override fun onFinishInflate() {
        super.onFinishInflate()
        vPager.adapter = pagerAdapter
        vSmartTab.setViewPager(vPager)
    }

    fun canScrollVertically(): Boolean {
        val item = pagerAdapter.getItem(vPager.currentItem)
        // `canScrollVertically(-1)` is true while the list can still scroll toward its top. The
        // cast requires the current page to implement `ScrollableViewProvider`.
        return (item as ScrollableViewProvider).scrollableView.canScrollVertically(-1)
    }

    fun requestInfoList() {
        layHomeLocationGuideList.requestQueryLocationGuideList(true)
        layHomeExplainListLayout.requestHomeProductList(true)
    }

    interface ScrollableViewProvider {
        val scrollableView: View
    }

    inner class MainHomePageAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // A page's key object is its view, because `instantiateItem` returns the view itself.
            return view == obj
        }

        override fun getCount(): Int {
            // Must match the positions handled by `getItem` and `getPageTitle`.
            return 2
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "推荐讲解产品"
                1 -> "推荐导游"
                else -> ""
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val content = getItem(position)
            container.addView(content)
            if (position == 0) {
                // Because the page views are reused, each re-instantiation only refreshes the
                // existing list from offset 0.
                layHomeExplainListLayout.requestHomeProductList(true)
            } else if (position == 1) {
                layHomeLocationGuideList.requestQueryLocationGuideList(true)
            }
            return content
        }

        /**
         * Maps pager positions to the two stored views. Any other position throws.
         */
        fun getItem(position: Int): View {
            return when (position) {
                0 -> layHomeExplainListLayout
                1 -> layHomeLocationGuideList
                else -> throw RuntimeException("getItem error position $position")
            }
        }
    }
}
