/*
 * Response entity that returns the guideType list from its nested data; each entry reuses this
 * class.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.utils.gson.Ignore

class GuideTypeInfo : ApiEntity() {

    lateinit var data: GuideTypeInfo

    var id: Long = 0
    var type: Int? = null
    var comment: String? = null

    lateinit var guideType: List<GuideTypeInfo>

    /**
     * Holds GuideInfo objects attached to a type; it stays null until assigned.
     */
    @Ignore
    var tempList: List<GuideInfo>? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.guideType
    }
}
