/*
 * Group-change message that also serves as its list envelope (extraReal returns data.messageList).
 * info turns messageType into user-facing text and names the group leader through displayName.
 * Transfer and Apply are nested records, each holding GuideInfo user objects. transfer, apply and
 * data are lateinit, so reading one that was never assigned throws.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity

class MsgGroupUpdateInfo : ApiEntity() {

    var isRead: Int = 0
    var id: Long = 0
    var userType: Int? = null
    var userId: Long? = null
    var createTime: Long = 0
    var groupId: String? = null
    var content: String? = null
    var messageType: Int? = null
    var groupIcon: String? = null
    var groupNickName: String? = null
    var groupRealName: String? = null
    var groupName: String? = null
    var groupGuideIcon: String? = null

    lateinit var transfer: Transfer

    lateinit var apply: Apply

    lateinit var data: MsgGroupUpdateInfo
    lateinit var messageList: List<MsgGroupUpdateInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    fun displayName(): String? {
        // Prefers the real name and falls back to the nickname when the real name is null or
        // empty; the result can still be null.
        return if (!groupRealName.isNullOrEmpty()) groupRealName else groupNickName
    }

    fun info(): String {
        // 0 gives the application text, 1 the invitation, 2 the removal; null or any other code
        // yields "". For example, type 2 with groupName "A" names the leader and "A".
        return when (messageType) {
            0 -> {
                "你申请加入团\"$groupName\"！"
            }
            2 -> {
                "你已经被团长\"${displayName()}\"移出旅游团\"$groupName\""
            }
            1 -> {
                "你已经被团长\"${displayName()}\"邀请加入旅游团\"$groupName\""
            }
            else -> ""
        }
    }

    /**
     * Pairs guideId with userObj and guideNewId with userNewObj.
     */
    class Transfer : BaseEntity() {
        var id: Long = 0
        var groupId: String? = null
        var status: Int = 0
        var guideId: Long? = null
        var guideNewId: Long? = null
        var transferTime: Long = 0

        var userObj: GuideInfo? = null

        var userNewObj: GuideInfo? = null
    }

    /**
     * Application record whose userObj holds the applicant details as GuideInfo.
     */
    class Apply : BaseEntity() {
        var id: Long = 0
        var groupId: String? = null
        var userType: Int? = null
        var userId: Long? = null
        var applyTime: Long = 0
        var opType: Int? = null
        var applyType: Int? = null

        var userObj: GuideInfo? = null
    }
}
