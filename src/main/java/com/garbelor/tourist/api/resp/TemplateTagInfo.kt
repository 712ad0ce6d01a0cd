/*
 * Template tag model whose extraReal returns data, which carries separate travelMouldLabel and
 * groupMouldLabel lists; select starts as false.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 模板标签.
 */
class TemplateTagInfo : ApiEntity() {

    var createTime: Long = 0L

    var id: Long = 0L

    /**
     * This is a non-null lateinit, so reading label before it is assigned throws.
     */
    lateinit var label: String

    var userId: Long = 0L

    var userType: Int = 0

    lateinit var travelMouldLabel: List<TemplateTagInfo>
    lateinit var groupMouldLabel: List<TemplateTagInfo>

    lateinit var data: TemplateTagInfo

    var select: Boolean = false

    @Throws(Exception::class)
    override fun extraReal(): Any = data

}
