/*
 * Mutable account record whose fields are all nullable and start as null.
 */
package com.garbelor.tourist.business.live

import com.garbelor.tourist.BaseEntity

class LiveAccountInfo: BaseEntity() {
    var icon: String? = null
    var name: String? = null
    var type: Int? = null
    var userId: Long? = null
}
