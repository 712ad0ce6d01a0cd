package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveGroupMyMemberTypeInfo : ApiEntity() {
    /**
     * 0表示普通用户，1表示VIP
     */
    var memberType = 0
    lateinit var data: LiveGroupMyMemberTypeInfo
    /**
     * Returns data, which holds memberType; throws if data was never assigned.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any = data
}
