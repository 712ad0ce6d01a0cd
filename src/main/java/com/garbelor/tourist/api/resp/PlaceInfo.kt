/*
 * Same shape as Place plus cityId, with productId numeric; extraReal returns the nested data
 * object.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class PlaceInfo : ApiEntity() {

    var id: Int? = 0
    var placeName: String? = null
    var cityName: String? = null
    var address: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var productId: Int? = 0
    var cityId: Int? = 0

    /**
     * If data is unset, extraReal throws UninitializedPropertyAccessException.
     */
    lateinit var data: PlaceInfo

    override fun extraReal(): Any = data

}
