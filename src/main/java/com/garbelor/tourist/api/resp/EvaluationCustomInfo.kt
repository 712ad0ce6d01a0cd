/*
 * Custom evaluation category carrying labels; the response wrapper nests a data object whose
 * evaluationList holds the categories.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class EvaluationCustomInfo : ApiEntity() {
    lateinit var data: EvaluationCustomInfo
    lateinit var evaluationList: List<EvaluationCustomInfo>
    var id: Long = 0L
    var labelList: List<EvaluationCustomItemInfo>? = null
    var title: String? = null

    /**
     * Both data and its evaluationList are lateinit, so both must be assigned first.
     */
    override fun extraReal() = data.evaluationList
}
