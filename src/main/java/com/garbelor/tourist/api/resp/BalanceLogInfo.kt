/*
 * Describes one balance log entry, and data.balanceList carries the list of entries that extraReal
 * returns.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class BalanceLogInfo : ApiEntity() {

    var id: Long = 0
    var createTime: Long = 0
    var type: Int? = null
    var userType: Int? = null
    var belongTo: Int? = null
        private set
    var userId: Long? = null
    var balance: String? = null
    var content: String? = null
    lateinit var data: BalanceLogInfo

    lateinit var balanceList: List<BalanceLogInfo>

    /**
     * Reaches two levels down, so both data and its balanceList must be assigned or the call
     * throws.
     */
    override fun extraReal(): Any {
        return data.balanceList
    }

}
