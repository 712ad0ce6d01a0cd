/*
 * Holds one order message and, when used as a response wrapper, the nested message list. info()
 * turns the numeric status and applicant-type codes into a display sentence built from the
 * attached orderInfo.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgOrderInfo : ApiEntity() {

    var id: Long = 0

    var userId: Long? = null
    var userType: Int? = null

    var order_no: String? = null
    var orderStatus: Int? = null
    var applyUserType: Int? = null
    var messageType: Int? = null

    var isRead: Int = 0

    var createTime: Long = 0

    var content: String? = null

    lateinit var data: MsgOrderInfo

    lateinit var messageList: List<MsgOrderInfo>

    lateinit var orderInfo: OrderInfo

    // The payload is the message list inside the wrapped response
    override fun extraReal(): Any {
        val info: MsgOrderInfo = data
        return info.messageList
    }

    fun info(): String {
        // Who applied for the refund, by user type code
        val refundName = when (applyUserType) {
            1 -> orderInfo.visitorName
            2 -> orderInfo.guideDisplayName()
            3 -> orderInfo.TAName
            10 -> "星河旅游平台"
            else -> ""
        }
        // Message text by order status code
        return when (orderStatus) {
            1 -> "你已经预约了导游${orderInfo.guideDisplayName()}。"
            2 -> "导游${orderInfo.guideDisplayName()}已经接受了你的订单，赶快去付费吧~"
            4 -> "导游${orderInfo.guideDisplayName()}已经拒绝了你的订单。"
            3 -> "付款成功，祝你旅途开心~"
            6 -> "导游${orderInfo.guideDisplayName()}已经发起退款申请。"
            8 -> "用户${refundName}发起的退款申请审核成功，订单已取消。"
            9 -> "用户${refundName}发起的退款申请审核失败。"
            else -> ""
        }
    }
}
