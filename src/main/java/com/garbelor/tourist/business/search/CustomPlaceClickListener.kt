/*
 * When clicked, opens an AddPropertyInfoDialog asking for a custom place name. On confirm it
 * dismisses the dialog and builds a ScenicSpotInfo whose city name and name are both the input
 * text, with a description built from that name. It then passes the spot as a one-item list to the
 * activity's setResultAndFinish.
 */
package com.garbelor.tourist.business.search

import android.view.View
import com.garbelor.tourist.api.resp.ScenicSpotInfo
import com.garbelor.tourist.view.AddPropertyInfoDialog

/**
 * 自定义地点点击
 */
class CustomPlaceClickListener(private val activity: SearchScenicSpotListActivity) : View.OnClickListener {
    override fun onClick(it: View) {
        val context = activity.vInput.context
        AddPropertyInfoDialog.Builder(context)
                .setTip("设置自定义地点", "请输入自定义地点名称", 20)
                .setCallback(object : AddPropertyInfoDialog.Callback {
                    override fun onInfoConfirm(
                        dialog: AddPropertyInfoDialog,
                        input: String
                    ) {
                        dialog.dismiss()
                        val scenicSpot = ScenicSpotInfo()
                        scenicSpot.cityName = input
                        scenicSpot.name = input
                        // For the input 西湖, the description becomes 西湖的目的地须知.
                        scenicSpot.description = "${scenicSpot.cityName}的目的地须知"
                        activity.setResultAndFinish(listOf(scenicSpot))
                    }
                })
                .create()
                .show()
    }
}
