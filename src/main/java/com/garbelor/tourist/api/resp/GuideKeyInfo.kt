/*
 * Response entity that unwraps the keyword list from its nested data; each keyword entry reuses
 * this class with an id, type and creation time.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class GuideKeyInfo : ApiEntity() {

    lateinit var data: GuideKeyInfo

    var id: Long = 0
    var type: Int = 0
    var keyword: String? = null
    var createTime: Int = 0

    lateinit var keywordList: List<GuideKeyInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.keywordList
    }
}
