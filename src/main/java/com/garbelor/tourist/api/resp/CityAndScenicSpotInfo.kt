/*
 * Models a city and scenic-spot response whose payload nests the same type under data, which
 * extraReal unwraps.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 城市及对应景区
 */
class CityAndScenicSpotInfo : ApiEntity() {

    lateinit var data: CityAndScenicSpotInfo
    lateinit var cityList: List<CityInfo> // 城市列表
    lateinit var citySightsList: CityAndScenicSpotInfo // 城市对应景区数量
    lateinit var sightsList: List<ScenicSpotInfo> // 景区列表

    override fun extraReal(): Any {
        // Throws if data or its citySightsList was never assigned, since both are lateinit.
        return data.citySightsList
    }

}
