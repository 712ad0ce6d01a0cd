/*
 * Describes a balance message and its response wrapper: extraReal reaches through the nested data
 * object to its messageList, and each message carries group-money, cash, order and recharge
 * records that info() reads by messageType to build display text.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity

class MsgBalanceInfo : ApiEntity() {
    var content: String? = null
    var createTime: Long = 0
    var id: Long = 0
    var isRead: Int? = null
    var messageId: String? = null
    var messageType: Int? = null
    var userId: Long? = null
    var userType: Int? = null
    /**
     * Lateinit fields throw if read before being assigned, so callers must read only those the
     * payload filled in.
     */
    lateinit var data: MsgBalanceInfo
    lateinit var messageList: List<MsgBalanceInfo>
    lateinit var groupMoney: GroupMoney
    lateinit var cashInfo: CashInfo
    lateinit var orderInfo: OrderInfo
    lateinit var rechargeInfo: RechargeInfo

    class GroupMoney : BaseEntity() {
        var balance: String? = null

        var bonus: String? = null

        var createTime: Long = 0

        var groupId: String? = null

        var groupName: String? = null

        var id: Long = 0

        var status: Int? = null

        var type: Int = 0

        var userId: Long? = null

        var userType: Int? = null
    }

    class CashInfo : BaseEntity() {
        var amount: String? = null
        var arrivalTime: Long = 0
        var bankName: String? = null
        var card_no: String? = null
        var cashType: Int? = null
        var createTime: Long = 0
        var fee: String? = null
        var id: Long = 0
        var money: String? = null
        var order_no: String? = null
        var refuseReason: String? = null
        var region: String? = null
        var status: Int? = null
        var subbranch: String? = null
        var userId: Long? = null
        var userType: Int? = null

        /**
         * Shows the bank name with the last four characters of card_no, e.g. bank X with card
         * 6222001234 gives X (1234); a card shorter than four is shown whole, and a null or empty
         * card gives bankName or an empty string.
         */
        fun bankInfo(): String {
            card_no?.let {
                if (it.isNotEmpty()) {
                    return if (it.length < 4) {
                        bankName + " (" + card_no + ")"
                    } else {
                        "" + bankName + " (" + card_no!!.substring(card_no!!.length - 4) + ')'
                    }
                }
            }
            return bankName ?: ""
        }

        /**
         * Only status 5 counts as OK; a null status gives false.
         */
        val isStatusOk: Boolean
            get() = status == 5
    }

    class RechargeInfo : BaseEntity() {
        var completeTime: Long? = null
        var fee: Float? = null
        var payType: Int? = null
        var rechargeId: String? = null
        var rechargeTime: Long? = null
        var totalPrice: Float? = null
        var userId: String? = null
        var userType: Int? = null
    }

    /**
     * Returns the nested data object's message list, not this object's own messageList.
     */
    override fun extraReal(): Any = data.messageList

    fun info(): String {
        // Types 5 and 7 read rechargeInfo and orderInfo, which must be set; any type other than 4
        // to 7 gives an empty string.
        return when (messageType) {
            4 -> "你有一笔投诉订单，赔偿金额已经退到你的余额中，请注意查收~"
            5 -> "已经充值了${rechargeInfo.totalPrice}元到你的余额中，请注意查收"
            6 -> "你有一笔订单已经退款成功，下单金额已经退到你的余额中，请注意"
            7 -> "你预约了${orderInfo.guideDisplayName()}导游，已经付款成功"
            else -> ""
        }
    }
}
