/*
 * Renders one scenic-spot activity of a trip: a title with an optional start time, a remark line,
 * and one row per sight. Each row holds the sight's text and a three-column picture grid. set
 * takes the entity and an ImageWatcherHelper, which is shared by every row's PictureEntityAdapter.
 * Each call to set replaces the rows built by an earlier call.
 */
package com.garbelor.tourist.business.trip

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.google.gson.reflect.TypeToken
import com.garbelor.tourist.R
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.view.PictureEntity
import com.garbelor.tourist.view.PictureEntityAdapter
import com.garbelor.tourist.view.SpaceItemDecoration
import kotlinx.android.synthetic.main.trip_detail_scenic_spot.view.*
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * TripDetailScenicSpotLayout
 * - 景点活动
 * - 支持图片查看列表
 */
class TripDetailScenicSpotLayout @JvmOverloads constructor(context: Context,
                                                           attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private lateinit var ssi: ScenicSpotEntity

    init {
        LayoutInflater.from(context).inflate(R.layout.trip_detail_scenic_spot, this)
    }

    @SuppressLint("InflateParams")
    @Throws(UnsupportedEncodingException::class)
    fun set(scenicSpotEntity: ScenicSpotEntity, iwHelper: ImageWatcherHelper) {
        ssi = scenicSpotEntity
        // A startTime of 0 means no time is known and adds nothing to the title. Any other value
        // is appended as "(HH:mm)".
        val time = { ssi.startTime.let { if (ssi.startTime != 0L) "(${ssi.startTime.convertToTimeInfo("HH:mm")})" else "" } }
        vScenicSpotTitle.text = "景点活动${time()}"
        // The placeholder appears only when there is neither a description nor any sight. If there
        // are sights but no description, the remark becomes empty and is hidden below.
        if (ssi.desc.isEmpty() && ssi.sights.isEmpty()) {
            vScenicSpotRemark.text = "暂无内容"
        } else {
            // desc arrives URL-encoded and is decoded as UTF-8 before it is wrapped in the remark
            // brackets.
            vScenicSpotRemark.text = if (ssi.desc.isNotEmpty()) "(备注：${URLDecoder.decode(ssi.desc, "UTF-8")})" else ""
        }
        vScenicSpotRemark.visibility = if (vScenicSpotRemark.text.isEmpty()) View.GONE else View.VISIBLE
        // Clearing first keeps repeated set calls from stacking duplicate rows.
        layDetail.removeAllViewsInLayout()
        ssi.sights.indices.forEach { i ->
            val item = LayoutInflater.from(context).inflate(R.layout.trip_detail_list_content_scenic_spot_detail, null)
            val vInfo = item.findViewById<TextView>(R.id.vInfo)
            // Example: for index 0 with name "Lake" and desc "Walk", the text is "1、Lake\n\nWalk".
            // An empty name drops both the number and the blank lines, leaving only desc.
            vInfo.text = ("" +
                    (if (ssi.sights[i].sightsName.isEmpty()) "" else "${i + 1}、")
                    + ""
                    + ssi.sights[i].sightsName
                    + ""
                    + (if (ssi.sights[i].sightsName.isEmpty()) "" else "\n\n")
                    + ""
                    + ssi.sights[i].desc)
            // The text is hidden only when both the name and desc are empty.
            vInfo.visibility = if (vInfo.text.isNullOrEmpty()) View.GONE else View.VISIBLE

            val layPictures = item.findViewById<RecyclerView>(R.id.layPictures)
            val mAdapter = PictureEntityAdapter(iwHelper)
            layPictures.layoutManager = GridLayoutManager(layPictures.context, 3)
            layPictures.addItemDecoration(SpaceItemDecoration(layPictures.context).setSpace(2f))
            layPictures.adapter = mAdapter
            ssi.sights[i].sightsImage.let {
                // sightsImage is a JSON array of URL strings. If it is null or empty, this row's
                // grid is left with no pictures.
                if (!it.isNullOrEmpty()) {
                    val pictureList = layPictures.fromJson<List<String>>(it!!, object : TypeToken<List<String>>() {}.type)
                    val pictureEntityList = ArrayList<PictureEntity>()
                    pictureList.forEach { url ->
                        val entity = PictureEntity()
                        entity.uri = Uri.parse(url)
                        pictureEntityList.add(entity)
                    }
                    mAdapter.set(pictureEntityList)
                }
            }
            layDetail.addView(item)
        }
    }

}
