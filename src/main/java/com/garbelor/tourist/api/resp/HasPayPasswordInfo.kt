/*
 * Response entity whose extraReal returns the nested data object carrying the isPayPassword
 * integer flag.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class HasPayPasswordInfo : ApiEntity() {

    lateinit var data: HasPayPasswordInfo

    var isPayPassword: Int = 0

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
