/*
 * Reads formatted_address from the nested regeocode object and gives an empty string when either
 * value is null.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

class AmapRegeoInfo : BaseEntity() {

    var formatted_address: String? = null

    var regeocode: AmapRegeoInfo? = null

    fun formattedAddress(): String = regeocode?.formatted_address ?: ""

}
