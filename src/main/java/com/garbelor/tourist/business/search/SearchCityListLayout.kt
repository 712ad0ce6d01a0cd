/*
 * One page of the city picker that lists history, hot and all cities through a CityListAdapter.
 * The caller sets a listener for picks and fills the rows with set; the two can happen in either
 * order, since the adapter reads the listener at click time.
 */
package com.garbelor.tourist.business.search

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.CityInfo

/**
 * 城市列表页（国内或国际）：历史、热门和全部城市
 */
class SearchCityListLayout(activity: Activity) : FrameLayout(activity) {

    private val cityAdapter = CityListAdapter()

    init {
        LayoutInflater.from(activity).inflate(R.layout.search_city_list_layout, this)
        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.layoutManager = LinearLayoutManager(activity)
        vRecycler.adapter = cityAdapter
    }

    fun setListener(listener: OnCityOrScenicSpotInfoSelectedListener) {
        cityAdapter.listener = listener
    }

    /**
     * @param china whether this page shows domestic cities; the lists are already filtered
     */
    fun set(china: Boolean, dbCityList: List<CityInfo>, historyCityList: List<CityInfo>, hotCityList: List<CityInfo>) {
        // Replaces all rows with the history, hot and alphabetical sections built from the lists
        // exactly as given.
        cityAdapter.set(CityListAdapter.sections(dbCityList, historyCityList, hotCityList))
    }
}
