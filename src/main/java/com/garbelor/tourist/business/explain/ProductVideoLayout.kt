/*
 * Inflates the product video item layout and loads a cover picture from a URL into its image view
 * through asImageInto.
 */
package com.garbelor.tourist.business.explain

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.garbelor.tourist.R
import com.garbelor.tourist.asImageInto

import kotlinx.android.synthetic.main.vp_item_product_video.view.*

/**
 * 项目: Tourist.
 * 功能: 产品视频布局
 */
class ProductVideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.vp_item_product_video, this)
    }

    // 设置图片: imageUrl 图片url
    fun setImage(imageUrl: String) {
        // An empty URL is ignored, so any image loaded earlier stays visible.
        if (imageUrl.isEmpty()) return
        imageUrl.asImageInto(vp_item_product_video_image)
    }
}
