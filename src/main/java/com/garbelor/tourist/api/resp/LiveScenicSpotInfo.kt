/*
 * Scenic spot response model; extraReal reaches two levels down and returns data.sightsObj, so it
 * throws unless both lateinit fields were set.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveScenicSpotInfo : ApiEntity() {
    lateinit var data: LiveScenicSpotInfo
    var cityName: String? = null// 城市名称
    var sightName: String? = null// 景点名称
    var sightImage: String? = null// 真实的景点图片
    var isCustomizeSight = 0// 是否是客户自定义景点(1：表示是,0:表示不是)
    var sightId: Int? = null// 景点id
    lateinit var sightsObj: LiveScenicSpotInfo
    @Throws(Exception::class)
    override fun extraReal(): Any = data.sightsObj
}
