package com.garbelor.tourist.business.search

import android.view.View
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo

/**
 * 城市或景点选中监听器
 */
interface OnCityOrScenicSpotInfoSelectedListener {
    /**
     * 城市被选中
     */
    fun onCitySelected(v: View, cityInfo: CityInfo)
    /**
     * 景点被选中
     */
    fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo)
}
