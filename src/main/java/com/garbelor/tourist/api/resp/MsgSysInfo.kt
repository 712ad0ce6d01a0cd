/*
 * Holds one system message and, as a response wrapper, the nested message list that extraReal()
 * returns. info() shows the raw content.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgSysInfo : ApiEntity() {

    var id: Long = 0

    var userId: Long? = null
    var userType: Int? = null

    var messageType: Int? = null

    var isRead: Int = 0

    var isAll: Int = 0

    var createTime: Long = 0

    var content: String? = null

    lateinit var data: MsgSysInfo

    lateinit var messageList: List<MsgSysInfo>

    // The payload is the message list inside the wrapped response
    override fun extraReal(): Any {
        val info: MsgSysInfo = data
        return info.messageList
    }

    fun info(): String {
        // A null content shows as an empty string.
        return content ?: ""
    }

}
