/*
 * Carries only the city name taken from a location response.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

class LocationInfo : BaseEntity() {
    var cityName: String? = null // 城市名称
}
