package com.garbelor.tourist.api.resp

import kotlin.jvm.JvmOverloads

class GuideObj {

    var userId: Int? = 0
    var userType: Int? = 0
    var icon: String? = null
    var realName: String? = null
    var nickName: String? = null
    var evaScore: String? = null

    var platformId: String? = null

    /** Real name if set, otherwise nick name; names over 16 chars are cut to 14 plus "..". */
    @JvmOverloads
    fun displayName(): String {
        // An empty realName also falls back to nickName, but an empty nickName is kept.
        var name = if (realName != null && realName!!.isNotEmpty()) realName else nickName
        if (name == null) {
            // Empty only when realName is null or empty and nickName is null.
            return ""
        } else {
            if (name.length > 16) {
                // For example, a 20-char name becomes its first 14 chars plus "..", 16 in all.
                name = "${name.substring(0, 14)}.."
            }
            return name
        }
    }
}
