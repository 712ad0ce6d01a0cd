/*
 * Groups message lists by category. extraReal returns data.messageList, which is another instance
 * of this class, so both lateinit fields must be assigned first.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgAllInfo : ApiEntity() {
    lateinit var messageList: MsgAllInfo
    lateinit var data: MsgAllInfo
    @Throws(Exception::class)
    override fun extraReal(): Any = data.messageList

    var order: MutableList<MsgOrderInfo>? = null
    var balance: MutableList<MsgBalanceInfo>? = null
    var focus: MutableList<MsgConcernInfo>? = null
    var evaluation: MutableList<MsgEvaInfo>? = null
    var groupUpdate: MutableList<MsgGroupUpdateInfo>? = null
    var system: MutableList<MsgSysInfo>? = null
}
