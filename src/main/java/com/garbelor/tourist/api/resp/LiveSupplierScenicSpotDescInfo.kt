/*
 * Plain data holder with an id, text, type, sort key, creation time and supplier id.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

class LiveSupplierScenicSpotDescInfo : BaseEntity() {
    var id: Int = 0
    var desc: String? = null
    var type: Int = 0
    var sort: String? = null
    var createTime: Int = 0
    var supplierId: Int = 0
}
