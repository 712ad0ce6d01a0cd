/*
 * Holds one voter entry and, as a response wrapper, the nested voter list that extraReal()
 * returns.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgVoteMemberInfo : ApiEntity() {

    var id: Long? = null

    var userId: Long? = null
    var userType: Int? = null

    var voteId: Long? = null
    var isVote: Int? = null

    var nickName: String? = null
    var icon: String? = null

    /**
     * This must be set before extraReal() is called, or reading it throws.
     */
    lateinit var data: MsgVoteMemberInfo

    lateinit var voteUserList: List<MsgVoteMemberInfo>

    // The payload is the voter list inside the wrapped response
    override fun extraReal(): Any {
        val info: MsgVoteMemberInfo = data
        return info.voteUserList
    }

}
