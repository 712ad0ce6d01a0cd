/*
 * Holds a destination city. equals and hashCode use only city_id, so entries with the same id but
 * different names or descriptions count as equal and collapse to one in hash sets and maps.
 * toString returns the city name.
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity

class DestinationEntity(
        var city_id: String,
        var city_name: String,
        var city_description: String?

) : BaseEntity() {

    override fun equals(other: Any?): Boolean {
        if (other is DestinationEntity) {
            if (other.city_id == city_id) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return city_id.hashCode()
    }

    override fun toString(): String {
        return city_name
    }

}
