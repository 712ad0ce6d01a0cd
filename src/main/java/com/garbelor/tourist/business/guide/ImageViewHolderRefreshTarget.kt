/*
 * Glide target that, once a bitmap is ready, sets the holder's image view to the bitmap's pixel
 * width and height and then loads that same bitmap into the view.
 */
package com.garbelor.tourist.business.guide

import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ImageViewHolderRefreshTarget(
        private val holder: GuideInfoBasicLayout.GuideBasicAdapter.ImageViewHolder
) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val width = resource.width
        val height = resource.height
        holder.vImage.set(width, height)
        Glide.with(holder.vImage.context)
                .load(resource)
                .into(holder.vImage)
    }
}
