/*
 * Hosts three CouponListLayout pages in a ViewPager, one per coupon status, with vSmartTab as the
 * tab strip. The three layouts are built once in onCreate and reused; instantiateItem adds the
 * matching one to the container and starts a first-page fetch for it, and destroyItem removes it
 * again. The tab titles come from the same list that sets the page count.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R

import kotlinx.android.synthetic.main.activity_coupons.*

class CouponsActivity : BaseActivity() {

    // Kept for the activity's lifetime, so the pager reuses the same view object each time a page
    // comes back.
    lateinit var couponListLayout1: CouponListLayout
    lateinit var couponListLayout2: CouponListLayout
    lateinit var couponListLayout3: CouponListLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupons)
        layTitle?.title("我的优惠券")

        vPager.run {
            couponListLayout1 = CouponListLayout(context)
            couponListLayout2 = CouponListLayout(context)
            couponListLayout3 = CouponListLayout(context)
            adapter = object : PagerAdapter() {

                val list = listOf("可使用", "已使用", "已过期")
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return when (position) {
                        0 -> {
                            couponListLayout1.run {
                                // statusType 1, 2 and 3 follow CouponListLayout's mapping of
                                // unused, used and expired. A fetch from the first page runs every
                                // time this page is instantiated.
                                requestGetCouponList("0", "0", 1, true)
                                container.addView(this)
                                // The layout itself is returned as the page key, which
                                // isViewFromObject and destroyItem rely on.
                                this@run
                            }
                        }
                        1 -> {
                            couponListLayout2.run {
                                requestGetCouponList("1", "0", 2, true)
                                container.addView(this)
                                this@run
                            }
                        }
                        2 -> {
                            couponListLayout3.run {
                                requestGetCouponList("", "1", 3, true)
                                container.addView(this)
                                this@run
                            }
                        }
                        else -> View(container.context)
                    }
                }

                // obj is the view that instantiateItem returned for this position.
                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                // Key and view are the same object, so identity equality is enough.
                override fun isViewFromObject(view: View, obj: Any): Boolean {
                    return view == obj
                }

                override fun getCount(): Int {
                    return list.size
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return list[position]
                }

            }

            // The tabs take their labels from getPageTitle.
            vSmartTab.setViewPager(vPager)

        }

    }
}
