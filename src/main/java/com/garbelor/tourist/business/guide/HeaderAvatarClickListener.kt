/*
 * Shows the guide's avatar in the activity's image viewer when the header avatar view is tapped.
 */
package com.garbelor.tourist.business.guide

import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.widget.ImageView

class HeaderAvatarClickListener(
    private val holder: GuideDetailActivity.GuideHeaderAdapter.ViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = holder.adapter.activity
        // With a null or empty icon there is nothing to show, so the tap is ignored.
        if (!activity.oi.icon.isNullOrEmpty()) {
            // Index 0 in this map matches the single URI in the list, tying the image to its
            // source ImageView.
            val array = SparseArray<ImageView>()
            array.put(0, holder.vAvatar)
            activity.imageWatcher().show(holder.vAvatar, array, listOf(Uri.parse(activity.oi.icon)))
        }
    }
}
