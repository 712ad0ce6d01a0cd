/*
 * Builds the product media pager's pages from the activity's state. When the activity has a video,
 * page 0 is a video-thumbnail layout; every other page is an image layout for the matching
 * imageList entry. The page view itself is the key object returned to the pager, so
 * isViewFromObject compares it directly and destroyItem removes it. The page count is
 * imageList.size, which includes the thumbnail entry that showData puts first when there is a
 * video.
 */
package com.garbelor.tourist.business.explain

import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.garbelor.tourist.view.ViewPager2

class ImagePagerAdapter(private val viewPager: ViewPager2, private val activity: ProductDetailActivity): PagerAdapter() {
  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val layout: FrameLayout
    if (activity.isVideo && position == 0) {
      val pVideoLayout = ProductVideoLayout(viewPager.context)
      pVideoLayout.setImage(activity.productInfo.videoThumb!!)
      container.addView(pVideoLayout)
      layout = pVideoLayout
    } else {
      val pImageLayout = ProductImageLayout(viewPager.context)
      pImageLayout.setImage(activity.imageList[position].imgUrl!!)
      pImageLayout.setClickListener(object: ProductImageLayout.OnClickListener {
        override fun onClickListener(img: ImageView) {
          activity.iwHelper().show(img, SparseArray<ImageView>().also {
            // The viewer gets a map with one entry. Its key is this image's index in imageUriList,
            // found by matching the parsed URL. Duplicate URLs resolve to the first match, and no
            // match gives key -1.
            it.put(activity.imageUriList.indexOfFirst{ it == Uri.parse(activity.imageList[position].imgUrl) }, img)
          }, activity.imageUriList)
        }
      })
      container.addView(pImageLayout)
      layout = pImageLayout
    }
    return layout
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    container.removeView(obj as View)
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean {
    return view == obj
  }

  override fun getCount(): Int {
    return activity.imageList.size
  }

}
