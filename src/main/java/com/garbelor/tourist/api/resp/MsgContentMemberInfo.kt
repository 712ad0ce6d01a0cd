/*
 * Member entry of a notice that also acts as its own response envelope: extraReal reads the
 * relationList of the nested data object.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgContentMemberInfo : ApiEntity() {
    var id = 0L
    var createTime = 0L
    var icon: String? = null
    var nickName: String? = null
    var noticeId: Long? = null
    var noticeType: Int? = null
    var userId = 0L
    var userType: Int? = null
    var groupId: String? = null
    var isRead = 0
    var content: String? = null

    lateinit var relationList: List<MsgContentMemberInfo>

    lateinit var data: MsgContentMemberInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Both data and its relationList are lateinit, so this throws if either was never
        // assigned.
        return data.relationList
    }
}
