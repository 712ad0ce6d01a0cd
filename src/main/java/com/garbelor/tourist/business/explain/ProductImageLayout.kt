/*
 * Wraps an inflated image view that loads a picture from a URL through asImageInto and passes each
 * tap on it to a listener. The listener is optional: until setClickListener is called, taps do
 * nothing.
 */
package com.garbelor.tourist.business.explain

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import com.garbelor.tourist.R
import com.garbelor.tourist.asImageInto

import kotlinx.android.synthetic.main.vp_item_product_image.view.*

/**
 * 项目: Tourist.
 * 功能: 产品图片布局
 */
class ProductImageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnClickListener {
        fun onClickListener(img: ImageView)
    }

    lateinit var listener: OnClickListener

    init {
        LayoutInflater.from(context).inflate(R.layout.vp_item_product_image, this)
        vp_item_product_image.setOnClickListener {
            // The check keeps a tap that comes before a listener is set from throwing on the
            // uninitialized lateinit property.
            if (::listener.isInitialized) {
                listener.onClickListener(vp_item_product_image)
            }
        }
    }

    // 设置图片: imageUrl 图片url
    fun setImage(imageUrl: String) {
        // An empty URL returns early and leaves the image already shown unchanged.
        if (imageUrl.isEmpty()) return
        imageUrl.asImageInto(vp_item_product_image)
    }

    // 绑定点击事件
    fun setClickListener(listener: OnClickListener) {
        this.listener = listener
    }
}
