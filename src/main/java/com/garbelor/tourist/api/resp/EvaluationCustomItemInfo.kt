/*
 * A single label entry, listed in a custom evaluation category's labelList.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

class EvaluationCustomItemInfo : BaseEntity() {
    var createTime: Long? = null
    var cusId: Long? = null
    var id: Long = 0L
    var label: String? = null
    var type: Int? = null
}
