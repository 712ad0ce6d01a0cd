/*
 * Evaluation-reminder message, with extraReal returning data.messageList; info builds prompt text
 * asking the user to rate a finished group trip.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgEvaInfo : ApiEntity() {

    lateinit var data: MsgEvaInfo
    var isRead: Int = 0
    var createTime: Long = 0
    var groupInfo: GI? = null
    lateinit var messageList: List<MsgEvaInfo>

    fun info(): String {
        // A null groupInfo or groupName is interpolated as the literal text "null".
        return "亲，你参加的团\"${groupInfo?.groupName}\"行程已经结束了。快去为你这次的旅行做出评价。"
    }

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    class GI : GroupInfo() {

        /**
         * Extra flag on the group info, exposed through the explicit getter and setter below.
         */
        private var isEvaluation: Int? = null

        fun isEvaluation(): Int? {
            return isEvaluation
        }

        fun setEvaluation(isEvaluation: Int?) {
            this.isEvaluation = isEvaluation
        }

    }

}
