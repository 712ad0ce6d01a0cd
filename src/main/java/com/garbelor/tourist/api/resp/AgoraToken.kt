/*
 * Carries a token string, and extraReal returns the nested data object that holds it.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class AgoraToken : ApiEntity() {
    var token: String? = null
    lateinit var data: AgoraToken

    override fun extraReal(): Any {
        return data
    }
}
