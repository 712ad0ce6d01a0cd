/*
 * Response entity whose single class serves as the outer wrapper, the nested data and each
 * arrangement entry, so guideArrange and guideAppend hold lists of this same type.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class GuideArrangeInfo : ApiEntity() {

    lateinit var data: GuideArrangeInfo

    lateinit var guideArrangeInfo: GuideArrangeInfo
    lateinit var guideArrangeList: GuideArrangeInfo

    var id: Long = 0
    var type: Int = 0
    var guideObj: GuideInfo? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var remarks: String? = null
    var count: Int = 0
    var createTime: Long = 0
    lateinit var guideArrange: List<GuideArrangeInfo>
    var guideAppend: List<GuideArrangeInfo>? = null

    /**
     * Returns the nested data object itself, not a list; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    override fun extraReal(): Any {
        return data
    }
}
