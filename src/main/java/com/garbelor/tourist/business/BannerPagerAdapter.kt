/*
 * Builds the header ViewPager's pages from the holder's bannerList, one center-cropped image per
 * page. With two or more banners the count is Int.MAX_VALUE, so the pager can keep sliding
 * forward. A single banner gives a count of 1, and an empty list gives 0.
 */
package com.garbelor.tourist.business

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.garbelor.tourist.api.resp.BannerInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.business.guide.GuideDetailActivity

internal class BannerPagerAdapter(private val holder: MainHomeFragment.HomeHeaderAdapter.ViewHolder): PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Wrapping by list size maps the very large positions back onto the list; with 3 banners,
        // position 7 shows banner 1.
        val bi = holder.bannerList[position % holder.bannerList.size]
        bi.bannerIcon.asImageInto(imageView)
        container.addView(imageView)
        imageView.setOnClickListener {
            // Taps act only when isLogined passes. A missing title becomes an empty string, and
            // any paramType other than 1 or 3 is ignored.
            if (imageView.isLogined()) {
                // “类型 1:uri 3:攻略”
                if (bi.paramType == 3) {
                    imageView.startActivity(GuideDetailActivity::class.java, mapOf("guideId" to bi.bannerParam))
                } else if (bi.paramType == 1){
                    imageView.startActivity(WebActivity::class.java, mapOf("title" to (bi.title?:""), "uri" to bi.bannerParam))
                }
            }
        }
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return if (holder.bannerList.size <= 1) holder.bannerList.size else Int.MAX_VALUE
    }

}
