/*
 * Carries an order number; `extraReal` returns the nested `data` instance that holds it.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class ExplainOrder : ApiEntity() {

    var orderNo: String? = null

    lateinit var data: ExplainOrder

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

}
