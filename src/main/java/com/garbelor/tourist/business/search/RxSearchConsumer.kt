/*
 * Handles each search keyword. An empty keyword clears and hides the results; any other keyword
 * queries the server and fills the activity's shared searchAdapter. In scenic spot mode one query
 * returns both cities and sights, with cities listed first; otherwise only cities are searched.
 * Each reply replaces the whole result list and makes the result view visible.
 */
package com.garbelor.tourist.business.search

import android.support.v7.widget.RecyclerView
import android.view.View
import io.reactivex.functions.Consumer

import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.CityAndScenicSpotInfo
import com.garbelor.tourist.api.resp.CityInfo

/**
 * 关键字搜索：空关键字收起结果；景点模式下同时搜城市和景点，否则只搜城市
 */
class RxSearchConsumer(private val activity: SearchCityActivity) : Consumer<CharSequence> {

    override fun accept(keyword: CharSequence) {
        val vSearchResult = activity.findViewById<RecyclerView>(R.id.vSearchResult)
        // Trimming means input made only of spaces counts as empty.
        val key = keyword.toString().trim()
        if (key.isEmpty()) {
            // The adapter is cleared as well as hidden, so old results do not reappear when the
            // view is shown again.
            activity.searchAdapter.set(emptyList())
            vSearchResult.visibility = View.GONE
            return
        }
        if (activity.isScenicSpotMode) {
            activity.requester().queryCityAndScenicSpotListByKeyword(key)
                    .requestSchedulers()
                    .attach(activity)
                    .subscribe(object : SimpleObserver<CityAndScenicSpotInfo, CityAndScenicSpotInfo>() {
                        override fun onSuccess(o: CityAndScenicSpotInfo) {
                            val items = ArrayList<SearchCityAndScenicSpotResultAdapter.Item>()
                            // Cities come first, then sights, each in the order the server
                            // returned them.
                            o.cityList.forEach { items.add(cityItem(it)) }
                            o.sightsList.forEach {
                                items.add(SearchCityAndScenicSpotResultAdapter.Item().apply {
                                    // A sight item takes the sight's own city id. desc is filled
                                    // only for sights.
                                    cityId = it.cityId
                                    content2 = it
                                    desc = it.description
                                    type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT
                                })
                            }
                            show(vSearchResult, items)
                        }
                    })
        } else {
            activity.requester().queryCityListByKeyword(key)
                    .requestSchedulers()
                    .attach(activity)
                    .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
                        override fun onSuccess(o: CityInfo) {
                            // The city reply carries its results in cityList, which maps
                            // one-to-one onto result items.
                            show(vSearchResult, o.cityList.map { cityItem(it) })
                        }
                    })
        }
    }

    /**
     * Builds a city item with the city's id as cityId, leaving desc null.
     */
    private fun cityItem(city: CityInfo) = SearchCityAndScenicSpotResultAdapter.Item().apply {
        cityId = city.id
        content = city
        type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
    }

    /**
     * Shared by both reply paths, so results always replace the list and show the view together.
     */
    private fun show(vSearchResult: RecyclerView, items: List<SearchCityAndScenicSpotResultAdapter.Item>) {
        activity.searchAdapter.set(items)
        vSearchResult.visibility = View.VISIBLE
    }
}
