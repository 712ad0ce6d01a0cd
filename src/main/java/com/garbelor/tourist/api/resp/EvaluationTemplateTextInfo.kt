/*
 * Wraps evaluation template texts; `extraReal` unwraps `data.mouldList`, so callers receive the
 * inner list rather than the wrapper.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class EvaluationTemplateTextInfo : ApiEntity() {

    lateinit var data: EvaluationTemplateTextInfo

    lateinit var mouldList: List<EvaluationTemplateTextInfo>

    var content: String? = null
    var createTime: Long? = null
    var id: Long = 0

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.mouldList
    }

}
