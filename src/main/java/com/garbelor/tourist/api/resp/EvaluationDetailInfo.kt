/*
 * Evaluation detail record that also serves as a response wrapper; extraReal unwraps data into its
 * guideList of the same type.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class EvaluationDetailInfo : ApiEntity() {
    var createTime: Long = 0L
    lateinit var data: EvaluationDetailInfo
    var evaluationInfo: EvaluationInfo? = null
    var evaluationStatus: Int? = null
    var groupId: String? = null
    var groupRole: Int? = null
    lateinit var guideList: List<EvaluationDetailInfo>
    var guideObj: GuideInfo? = null
    var id: Long = 0L
    var isEvaluation: Int? = null
    var scoreNum: String? = null
    var userId: Long? = null
    var userType: Int? = null

    /**
     * Both data and data.guideList are lateinit, so access throws if either is unset.
     */
    override fun extraReal() = data.guideList
}
