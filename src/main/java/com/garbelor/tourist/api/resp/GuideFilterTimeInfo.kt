/*
 * Response entity that returns the tour-time list held by its Wrapper; each entry has a label and
 * optional start and end times.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity

class GuideFilterTimeInfo : ApiEntity() {

    lateinit var data: Wrapper

    var id: Int = 0
    var tourTime: String? = null
    var startTime: Long? = null
    var endTime: Long? = null

    /**
     * Holds only the list, so extraReal can return data.tourTime directly.
     */
    class Wrapper : BaseEntity() {
        lateinit var tourTime: List<GuideFilterTimeInfo>
    }

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.tourTime
    }
}
