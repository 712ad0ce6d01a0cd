/*
 * Response wrapper whose extraReal returns the nested data instance carrying the payInfo string.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class PayInfo : ApiEntity() {

    lateinit var data: PayInfo

    lateinit var payInfo: String

    override fun extraReal(): Any {
        return data
    }
}
