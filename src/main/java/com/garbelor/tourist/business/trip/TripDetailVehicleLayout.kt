/*
 * Shows one transport leg of a trip. It has a title with an optional start time, then a line
 * reading start, icon, destination, where the icon depends on vehicleId, and an optional remark.
 * The icon is drawn by laying an ImageSpan over a placeholder token inside the text.
 */
package com.garbelor.tourist.business.trip

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.garbelor.tourist.R
import com.garbelor.tourist.compatGetDrawable
import com.garbelor.tourist.convertToTimeInfo
import kotlinx.android.synthetic.main.trip_detail_vehicle.view.*

/**
 * TripDetailVehicleLayout
 * - 交通安排
 */
class TripDetailVehicleLayout @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.trip_detail_vehicle, this)
    }

    fun set(vi: VehicleEntity) {
        val time = { if (vi.startTime != 0L) "(${vi.startTime.convertToTimeInfo("HH:mm")})" else "" }
        vVehicleTitle.text = "交通安排${time()}"
        // Missing locations get fallback text, so there is always text on both sides of the icon.
        val startAddressInfo: String = if (vi.startLocation.isNotEmpty()) vi.startLocation else "未填写出发地"
        val endAddressInfo: String = if (vi.endLocation.isNotEmpty()) vi.endLocation else "未填写目的地"
        val vehicleIcon = "[vehicles]"
        val vehicleText = "$startAddressInfo $vehicleIcon $endAddressInfo"
        val spannableString = SpannableString(vehicleText)
        // Example: start "A" and end "B" give "A [vehicles] B". The part before the token is "A ",
        // so startIndex is 2 and endIndex is 2 + 10 = 12, which covers exactly the token.
        val startIndex = vehicleText.split(vehicleIcon)[0].length
        val endIndex = startIndex + vehicleIcon.length
        val drawable: Drawable
        // Ids 1 to 4 pick the plane, car, ship and train icons. Any other id falls back to the
        // unhandled icon.
        drawable = when (vi.vehicleId) {
            1L -> compatGetDrawable(R.mipmap.trip_detail_vehicle_plane, 0.8f)
            2L -> compatGetDrawable(R.mipmap.trip_detail_vehicle_car, 0.8f)
            3L -> compatGetDrawable(R.mipmap.trip_detail_vehicle_ship, 0.8f)
            4L -> compatGetDrawable(R.mipmap.trip_detail_vehicle_train, 0.8f)
            else -> compatGetDrawable(R.mipmap.trip_detail_vehicle_unhandled, 0.8f)
        }

        spannableString.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        vVehicleInfo.text = spannableString
        // The remark text is set even when desc is empty, but in that case it is hidden.
        vVehicleRemark.text = "(备注：${vi.desc})"
        vVehicleRemark.visibility = if (vi.desc.isEmpty()) View.GONE else View.VISIBLE
    }

}
