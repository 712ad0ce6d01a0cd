/*
 * Fills the header of a scenic-spot page with a cover image, a title and running totals. The
 * layout is inflated in init, and the two view properties are then looked up from it. set()
 * decodes the spot's photos JSON into a string list, shows the first picture or a fallback cover,
 * and writes the title and count lines.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.load
import kotlinx.android.synthetic.main.live_scenic_spot_top_layout.view.*

class LiveScenicSpotTopLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.live_scenic_spot_top_layout, this)
    }

    // These initializers run after init, in declaration order, so the views already exist; placed
    // above init, findViewById would find nothing.
    var vNestedScroll: NestedScrollView = findViewById(R.id.vNestedScroll)
    var layContent: LinearLayout = findViewById(R.id.layContent)

    fun set(currScenicSpotInfo: LiveSupplierScenicSpotInfo) {
        val pics = currScenicSpotInfo.photos()
        // An empty photos string skips parsing and yields an empty list, which leads to the
        // fallback cover.
        val pictureList: List<String> = if (pics.isEmpty()) {
            ArrayList()
        } else {
            currScenicSpotInfo.fromJson(pics, object : TypeToken<List<String>>() {}.type)
        }
        if (pictureList.isEmpty()) {
            vCover.setImageResource(R.mipmap.live_scenic_cover_blur)
        } else {
            vCover.load(
                pictureList[0],
                go = currScenicSpotInfo.centerCrop()
            )
        }

        // With city "Hangzhou" and name "West Lake" the title reads "[Hangzhou] West Lake";
        // without a city only the name is shown.
        if (!currScenicSpotInfo.cityName.isNullOrEmpty()) {
            vText1.text =
                "[" + currScenicSpotInfo.cityName + "] " + currScenicSpotInfo.name
        } else {
            vText1.text = "" + currScenicSpotInfo.name
        }
        vText2.text =
            "累计讲解 ${currScenicSpotInfo.speechCount} 场次，累计听众 ${currScenicSpotInfo.audienceCount} 人次"
    }

}
