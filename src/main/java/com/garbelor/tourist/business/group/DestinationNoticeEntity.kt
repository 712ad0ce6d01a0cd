/*
 * Holds a city notice with mutable fields. Equality compares only cityId, so two notices whose
 * cityId is null are equal, and each hashes to 0.
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity

class DestinationNoticeEntity : BaseEntity() {
    var name: String? = null
    var cityId: Long? = null
    var desc: String? = null
    override fun equals(other: Any?): Boolean {
        if (other is DestinationNoticeEntity) {
            return cityId == other.cityId
        }
        return false
    }

    override fun hashCode(): Int {
        return cityId?.hashCode() ?: 0
    }


}
