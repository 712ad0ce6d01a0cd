/*
 * Holds a carry instruction's name and state; toString returns only the name.
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity

class CarryNoticeEntity(
        var instructions_name: String,
        var instructions_state: String

) : BaseEntity() {

    override fun toString(): String {
        return instructions_name
    }

}
