/*
 * Evaluation record that also acts as its own response wrapper, holding a nested copy in data.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class EvaObj : ApiEntity() {
    lateinit var data: EvaObj
    var evaContent: String? = null
    lateinit var userObj:UserObj
    var count: Int? = 0
    var evaScore: Float? = 0.0f
    var evaTime: Long? = 0L

    /**
     * Reading data before it is assigned throws, because it is lateinit.
     */
    override fun extraReal() = data
}
