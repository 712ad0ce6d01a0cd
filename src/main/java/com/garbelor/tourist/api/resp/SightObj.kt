/*
 * Carries a sight's name, image, city and coordinates from a response; extraReal returns the
 * lateinit data payload.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class SightObj : ApiEntity() {

    var sightName: String? = null
    var sightImage: String? = null
    var cityName: String? = null
    var cityId: Int? = 0
    var latitude: String? = null
    var longitude: String? = null

    lateinit var data: SightObj

    override fun extraReal(): Any {
        return data
    }
}
