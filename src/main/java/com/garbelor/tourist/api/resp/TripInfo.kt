/*
 * Response wrapper whose inner data instance carries only a trip's travelId.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class TripInfo : ApiEntity() {

    lateinit var data:TripInfo

    override fun extraReal(): Any {
        return data
    }

    var travelId: Long = 0

}
