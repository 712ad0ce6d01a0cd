/*
 * Describes a follow notification; extraReal returns the nested data object's messageList, and
 * info() builds the text from the follower's nickname in userObj.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgConcernInfo : ApiEntity() {
    var content: String? = null
    var createTime: Long = 0
    var focusId: Long? = null
    var focusUserType: Int? = null
    var id: Long = 0
    var isRead: Int = 0
    var userId: Long? = null
    var userType: Int? = null
    lateinit var data: MsgConcernInfo
    lateinit var messageList: List<MsgConcernInfo>
    lateinit var userObj: GuideInfo

    override fun extraReal(): Any = data.messageList

    /**
     * userObj must be set before this is called.
     */
    fun info(): String {
        return "${userObj.nickName}关注了你"
    }
}
