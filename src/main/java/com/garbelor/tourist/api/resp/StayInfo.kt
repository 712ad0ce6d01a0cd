/*
 * Hotel stay response model; extraReal unwraps two levels and returns data.hotelList, so both data
 * and its hotelList must be assigned first.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class StayInfo : ApiEntity() {

    var hotelImages: String? = null
    var id: Long = 0L
    var hotelName: String? = null
    var desc: String? = null

    lateinit var hotelList: List<StayInfo>

    lateinit var data: StayInfo

    @Throws(Exception::class)
    override fun extraReal(): Any = data.hotelList

}
