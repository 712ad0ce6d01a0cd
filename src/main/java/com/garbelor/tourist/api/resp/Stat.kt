/*
 * Response model whose extraReal returns the nested data Stat, throwing if data was never
 * assigned.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class Stat : ApiEntity() {

    var days: Long? = 0L
    var speechCount: Int? = 0
    lateinit var stats: List<Stat>
    var day: Int? = 0
    var money: String? = null
    var month: Int? = 0

    lateinit var data: Stat

    @Throws(Exception::class)
    override fun extraReal(): Any = data

}
