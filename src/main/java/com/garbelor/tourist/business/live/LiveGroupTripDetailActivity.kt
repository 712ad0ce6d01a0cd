/*
 * Shows a scenic spot's cover image, title and description for a live group trip. onCreate reads
 * the spot id and a customization flag from the intent, hides the content and requests the spot
 * info. The request's UI helper receives the content layout to fade in, and on success set() fills
 * the views. set() branches on the flag: 0 reads photos(), name and desc(); any other value reads
 * sightImage, sightName and description.
 */
package com.garbelor.tourist.business.live

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.LiveSupplierScenicSpotInfo
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.load

class LiveGroupTripDetailActivity : BaseActivity() {

    private var isCustomizeSight = 0
    private var sightId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_trip_detail_activity)
        // Kept invisible so the empty layout is not shown before the request's UI helper fades it
        // in.
        findViewById<LinearLayout>(R.id.layContent).visibility = View.INVISIBLE
        // When an extra is missing it defaults to 0, so an absent flag takes the non-customized
        // branch.
        sightId = intent.getIntExtra("sightId", 0)
        isCustomizeSight = intent.getIntExtra("isCustomizeSight", 0)
        requestLiveScenicSpotInfo()
    }

    private fun requestLiveScenicSpotInfo() {
        val observable = requester().liveScenicSpotInfo(sightId, isCustomizeSight).requestSchedulers().attach(this)
        observable.subscribe(object : SimpleObserver<LiveSupplierScenicSpotInfo, LiveSupplierScenicSpotInfo>() {
            // Only the nested supplierSightsInfo is passed on, not the outer response.
            override fun onSuccess(o: LiveSupplierScenicSpotInfo) = set(o.supplierSightsInfo)
        }.ui(ReqUi().fadeIn(findViewById(R.id.layContent)).toast()))
    }

    fun set(currScenicSpotInfo: LiveSupplierScenicSpotInfo) {
        if (isCustomizeSight == 0) {
            // 非定制景点
            val pics = currScenicSpotInfo.photos()
            // An empty string gives an empty list without parsing; otherwise the string is parsed
            // as a JSON array of URLs. For example, ["a.jpg","b.jpg"] loads a.jpg as the cover.
            val pictureList: List<String> = if (pics.isEmpty()) ArrayList() else
                currScenicSpotInfo.fromJson<List<String>>(pics, object : TypeToken<List<String>>() {}.type)
            if (pictureList.isEmpty()) {
                findViewById<ImageView>(R.id.vCover).setImageResource(R.mipmap.live_scenic_cover_blur)
            } else {
                findViewById<ImageView>(R.id.vCover).load(pictureList[0], currScenicSpotInfo.centerCrop())
            }
            if (!currScenicSpotInfo.cityName.isNullOrEmpty()) {
                // A city prefixes the title in brackets: city "C" and name "N" give "[C] N".
                findViewById<TextView>(R.id.vText1).text = "[${currScenicSpotInfo.cityName}] ${currScenicSpotInfo.name}"
            } else {
                // If the name is null, the string template renders it as "null".
                findViewById<TextView>(R.id.vText1).text = "${currScenicSpotInfo.name}"
            }
            findViewById<TextView>(R.id.vText2).text = currScenicSpotInfo.desc()
        } else {
            // 定制景点
            val sightImage = currScenicSpotInfo.sightImage
            if (sightImage.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.vCover).setImageResource(R.mipmap.live_scenic_cover_blur)
            } else {
                try {
                    // A value beginning with "http" is loaded as a single URL; any other value is
                    // parsed as a JSON array, and its first entry loads without centerCrop.
                    if (sightImage.startsWith("http")) {
                        // 网络图片
                        findViewById<ImageView>(R.id.vCover).load(sightImage, currScenicSpotInfo.centerCrop())
                    } else {
                        // 网络图片（当成JSON数组处理）
                        val pictureList: List<String> = if (sightImage.isNullOrEmpty()) ArrayList() else
                            currScenicSpotInfo.fromJson<List<String>>(sightImage, object : TypeToken<List<String>>() {}.type)
                        // An empty array leaves the cover as the layout set it, without showing
                        // the placeholder.
                        if (pictureList.isNotEmpty()) {
                            findViewById<ImageView>(R.id.vCover).load(pictureList[0])
                        }
                    }
                } catch (e: Exception) {
                    // A malformed JSON value or a load error ends here and shows the placeholder
                    // cover instead.
                    e.printStackTrace()
                    findViewById<ImageView>(R.id.vCover).setImageResource(R.mipmap.live_scenic_cover_blur)
                }
            }

            if (!currScenicSpotInfo.cityName.isNullOrEmpty()) {
                findViewById<TextView>(R.id.vText1).text = "[${currScenicSpotInfo.cityName}] ${currScenicSpotInfo.sightName}"
            } else {
                findViewById<TextView>(R.id.vText1).text = "${currScenicSpotInfo.sightName}"
            }
            // The description is shown as received; a null value leaves the text empty.
            findViewById<TextView>(R.id.vText2).text = currScenicSpotInfo.description
        }
    }
}
