package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

/**
 * Pairs a setting's content string with an integer setupType that defaults to 0.
 */
class UserConfigEntity : BaseEntity() {
    var content: String? = null
    var setupType: Int = 0
}
