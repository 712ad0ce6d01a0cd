/*
 * Shows a ViewPager with one page, which holds a ConcernListLayout created once in onCreate. That
 * layout is added to the container when page 0 is instantiated, and any other position gets an
 * empty View. Because each page object is the view itself, destroyItem removes whatever was
 * returned and isViewFromObject compares by identity. onResume and onPause report the start and
 * end of the page with the same title string.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart

class ConcernActivity : BaseActivity() {
    private lateinit var concernListLayout : ConcernListLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.concern_activity)

        findViewById<ViewPager>(R.id.vPager).let {
            concernListLayout = ConcernListLayout(it.context)
            it.adapter = object : PagerAdapter(){
                // This list sets both the page count and the page titles. Adding an entry adds a
                // page that gets a blank View unless instantiateItem handles its position.
                val list = listOf("关注")
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val rView: View
                    when(position){
                        // The same layout instance is reused. Adding it again while it still has a
                        // parent would throw, so destroyItem must remove it first.
                        0 -> rView = concernListLayout.apply {
                            container.addView(this)
                        }
                        else -> rView = View(container.context)
                    }
                    return rView
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

                override fun getCount(): Int = list.size

                override fun getPageTitle(position: Int): CharSequence {
                    return list[position]
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        analyticsOnPageStart("我的关注")
    }
    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd("我的关注")
    }
}
