/*
 * Response entity whose extraReal hands back its nested data object.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class RechargePayInfo : ApiEntity() {
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var data:RechargePayInfo
    lateinit var payInfo:String

}
