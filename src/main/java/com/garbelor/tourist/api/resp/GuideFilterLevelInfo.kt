/*
 * Response entity whose nested data carries the grades list; each grade reuses this class with a
 * name and optional level bounds.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class GuideFilterLevelInfo : ApiEntity() {

    lateinit var data: GuideFilterLevelInfo
    lateinit var grades: List<GuideFilterLevelInfo>

    var id: Int = 0
    var name: String? = null
    var minLevel: Int? = null
    var maxLevel: Int? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.grades
    }
}
