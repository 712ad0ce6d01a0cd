/*
 * A Glide target that receives a decoded bitmap and passes its pixel width and height to the
 * holder's vImageItem.set. It then loads that same bitmap into vImageItem through a second Glide
 * request.
 */
package com.garbelor.tourist.business.live

import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class LiveScenicSpotBasicImageTarget(
    private val holder: LiveScenicSpotBasicLayout.LiveScenicSpotBasicAdapter.ItemViewHolder,
): SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val width = resource.width
        val height = resource.height

        holder.vImageItem.set(width, height)

        Glide
            .with(holder.vImageItem.context)
            .load(resource)
            .into(holder.vImageItem)
    }
}
