/*
 * Response entity that unwraps its nested data to return the arrangement list.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class GuideArrangeInfo2Active : ApiEntity() {

    lateinit var data: GuideArrangeInfo2Active

    lateinit var guideArrangeList: List<GuideArrangeInfo>

    override fun extraReal(): Any {
        return data.guideArrangeList
    }

}
