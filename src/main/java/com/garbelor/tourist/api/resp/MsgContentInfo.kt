/*
 * Describes a notice with its response wrapper; extraReal returns the whole nested data object,
 * which carries noticeList and noticeInfo.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgContentInfo : ApiEntity() {
    var createTime: Long = 0
    var groupId: String? = null
    var icon: String? = null
    var id: Long = 0
    var nickName: String? = null
    var noticeContent: String? = null
    var noticePics: String? = null
    var noticeType: Int? = null
    var publishTime: Long = 0
    var publishUserId: Int = 0
    var readNum: Int = 0
    var realName: String? = null
    var isUnread: Int = 0
    lateinit var data: MsgContentInfo
    lateinit var noticeList: List<MsgContentInfo>
    lateinit var noticeInfo: MsgContentInfo

    override fun extraReal(): Any = data

    /**
     * Prefers realName, falling back to nickName when realName is null or empty; the result can be
     * null.
     */
    fun displayName(): String? {
        return if (realName.isNullOrEmpty()) nickName else realName
    }
}
