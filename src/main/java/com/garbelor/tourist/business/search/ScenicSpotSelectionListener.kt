/*
 * Reacts to scenic-spot selection in SearchScenicSpotListActivity and ignores city selection. In
 * single-select mode it stamps the spot with the belongCity name and returns it at once. In
 * multi-select mode it shows either the custom-input view or the submit view, depending on whether
 * the activity adapter's selectedList is empty.
 */
package com.garbelor.tourist.business.search

import android.view.View
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.ScenicSpotInfo

/**
 * 城市或景点选中监听器
 */
class ScenicSpotSelectionListener(private val adapter: SearchScenicSpotListActivity.ScenicSpotListAdapter, private val activity: SearchScenicSpotListActivity) :
        OnCityOrScenicSpotInfoSelectedListener {
    override fun onCitySelected(v: View, cityInfo: CityInfo) {}
    override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
        // The multi flag comes from the constructor's adapter, while the selection list is read
        // from activity.scenicSpotListAdapter.
        if (!adapter.multi) {
        // 单选时直接返回
        scenicSpot.cityName = activity.belongCity.name
        activity.setResultAndFinish(listOf(scenicSpot))
    } else if (activity.scenicSpotListAdapter.selectedList.isEmpty()) {
        // 未选时 显示自定义输入
        activity.vInput.visibility = View.VISIBLE
        activity.vSubmit.visibility = View.GONE
    } else {
        // 选中时 显示提交
        activity.vInput.visibility = View.GONE
        activity.vSubmit.visibility = View.VISIBLE
    }
    }
}
