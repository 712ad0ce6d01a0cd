/*
 * Group template model that also acts as its own response wrapper, with extraReal returning data;
 * convertBy fills this instance from a GroupInfo.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 模板团队.
 */
class TemplateGroupInfo : ApiEntity() {
    var groupIcon: String? = null
    var groupName: String? = null
    var mouldId: Long = 0L
    var baseScore: String? = null
    var buyType: Int? = null
    var carryInfo: String? = null
    var createTime: String? = null
    var endLocation: String? = null
    var destinationInfo: String? = null
    var discountScore: String? = null
    var startLocation: String? = null
    var travelNumber: Int? = null
    var type: Int? = null
    var userId: Long? = null
    var userType: Int? = null
    var mouldType: Int? = 0
    var label: String? = null

    lateinit var groupMouldList: List<TemplateGroupInfo>

    lateinit var groupMouldInfo: TemplateGroupInfo

    lateinit var data: TemplateGroupInfo

    @Throws(Exception::class)
    override fun extraReal(): Any = data

    /**
     * Mutates and returns this; fields it does not copy, such as mouldId and the scores, keep
     * their current values.
     */
    fun convertBy(gi: GroupInfo): TemplateGroupInfo {
        this.groupIcon = gi.groupIcon
        this.groupName = gi.groupName
        this.startLocation = gi.startLocation
        this.endLocation = gi.endLocation
        // With a null groupNotice, destinationInfo and carryInfo keep their earlier values instead
        // of being cleared.
        gi.groupNotice?.let {
            this.destinationInfo = it.destinationInfo
            this.carryInfo = it.carryInfo
        }
        return this
    }

}
