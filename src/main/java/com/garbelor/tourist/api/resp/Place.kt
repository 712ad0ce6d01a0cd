/*
 * Models a place record; extraReal returns the nested data Place instead of this instance.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class Place : ApiEntity() {

    var id: Int? = 0
    var placeName: String? = null
    var cityName: String? = null
    var address: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var productId: String? = null
    /**
     * Must be set before extraReal runs, or reading it throws.
     */
    lateinit var data: Place

    /**
     * 列表
     */
    lateinit var placeList: List<Place>

    override fun extraReal(): Any = data

}
