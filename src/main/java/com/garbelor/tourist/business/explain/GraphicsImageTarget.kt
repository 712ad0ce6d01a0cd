/*
 * Receives a bitmap decoded by Glide, hands its pixel width and height to the RatioImageView's set
 * method, then loads that same bitmap into the view through Glide.
 */
package com.garbelor.tourist.business.explain

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garbelor.tourist.view.RatioImageView

class GraphicsImageTarget(private val img:RatioImageView): SimpleTarget<Bitmap>() {
  override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
    val width = resource.width
    val height = resource.height
    img.set(width, height)
    Glide.with(img.context).load(resource).into(img)
  }
}
