/*
 * Holds three nullable fields that default to null, and extends BaseEntity without any extraReal
 * override.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

class ReqEvaluationCustomInfo : BaseEntity() {

    var type: Int? = null
    var label: String? = null
    var content: Int? = null

}
