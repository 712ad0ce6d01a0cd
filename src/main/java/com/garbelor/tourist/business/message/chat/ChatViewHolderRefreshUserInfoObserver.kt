/*
 * Loads a user's avatar into a circular image view once the user-info request succeeds. The user
 * type picks which nested profile supplies the icon: 1 visitor, 2 guide, 3 travel agency. Any
 * other type shows the default circle drawable.
 */
package com.garbelor.tourist.business.message.chat

import android.widget.ImageView
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.UserInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.logd
import com.garbelor.tourist.utils.GlideOptions

class ChatViewHolderRefreshUserInfoObserver(private val imageView: ImageView) : SimpleObserver<UserInfo, UserInfo>() {
    override fun onSuccess(o: UserInfo) {
        // A missing profile object makes the icon null, and that null is still passed to
        // asImageInto along with the default drawable.
        when (o.userType) {
            1 -> {
                o.visitorObj?.icon.asImageInto(imageView, GlideOptions.Circle, R.drawable.default_picture_circle)
                logd(this, "queryUserInfo 1 result o.visitorObj?.icon ${o.visitorObj?.icon}")
            }
            2 -> {
                o.guideObj?.icon.asImageInto(imageView, GlideOptions.Circle, R.drawable.default_picture_circle)
                logd(this, "queryUserInfo 2 result o.guideObj?.icon ${o.guideObj?.icon}")
            }
            3 -> {
                o.travelAgencyObj?.icon.asImageInto(imageView, GlideOptions.Circle, R.drawable.default_picture_circle)
                logd(this, "queryUserInfo 3 result o.travelAgencyObj?.icon ${o.travelAgencyObj?.icon}")
            }
            else -> {
                // Unknown types skip the image loader and set the default drawable directly.
                imageView.setImageResource(R.drawable.default_picture_circle)
                logd(this, "queryUserInfo result default")
            }
        }
    }
}
