/*
 * Builds a city switch list on a CityListAdapter: the located city first, an optional all-cities
 * entry, then the standard history, hot and alphabetical sections. The located city comes from
 * AMapLocationManager.lastCity() and is matched against the given cities. Without a match, that
 * row forwards its clicks to locationListener instead. listener is stored in the adapter, so it
 * can be set before or after set.
 */
package com.garbelor.tourist.business.search

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.CityInfo

/**
 * 切换城市列表：定位城市、（可选）全部城市、历史、热门和全部城市
 */
class SwitchCityListLayout(activity: Activity) : FrameLayout(activity) {

    private val cityAdapter = CityListAdapter()

    /**
     * Delegates to the adapter, so one listener serves every city row.
     */
    var listener: OnCityOrScenicSpotInfoSelectedListener?
        get() = cityAdapter.listener
        set(value) {
            cityAdapter.listener = value
        }

    /** Clicked when the located city is unknown or not in the list: starts a location request. */
    var locationListener: View.OnClickListener? = null

    init {
        LayoutInflater.from(activity).inflate(R.layout.search_city_list_layout, this)
        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.layoutManager = LinearLayoutManager(activity)
        vRecycler.adapter = cityAdapter
    }

    /**
     * @param hasDefault adds an "all cities" entry (id 0) that picks no particular city
     */
    fun set(hasDefault: Boolean, dbCityList: List<CityInfo>, historyCityList: List<CityInfo>, hotCityList: List<CityInfo>) {
        val rows = ArrayList<CityListAdapter.Row>()
        rows.add(CityListAdapter.Row("定位城市"))
        val lastCity = AMapLocationManager.lastCity()
        // The located city is offered only when it matches a city of the list, by name with or
        // without the trailing "市".
        val located = if (lastCity.isEmpty()) null else dbCityList.firstOrNull {
            // For example, a located 杭州市 matches a list city named either 杭州市 or 杭州.
            it.name == lastCity || it.name == lastCity.removeSuffix("市")
        }
        if (located != null) {
            rows.add(CityListAdapter.Row(located.name ?: "", located))
        } else {
            // An empty location asks the user to locate. A located city with no match is shown as
            // not yet available.
            rows.add(CityListAdapter.Row(if (lastCity.isEmpty()) "点击定位当前城市" else "$lastCity（暂未开通，点击重新定位）",
                    action = View.OnClickListener { locationListener?.onClick(it) }))
        }
        if (hasDefault) {
            // A new CityInfo built only for this row. Picking it reaches onCitySelected like any
            // city, so the receiver sees id 0.
            val all = CityInfo()
            all.id = 0
            all.name = "全部城市"
            rows.add(CityListAdapter.Row("不限"))
            // name was set just above, so the non-null assertion cannot fail.
            rows.add(CityListAdapter.Row(all.name!!, all))
        }
        // The standard sections always follow the located-city and default rows.
        rows.addAll(CityListAdapter.sections(dbCityList, historyCityList, hotCityList))
        cityAdapter.set(rows)
    }
}
