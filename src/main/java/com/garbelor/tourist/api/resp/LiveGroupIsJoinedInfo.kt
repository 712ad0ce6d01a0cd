/*
 * Response model whose extraReal returns data; liveStatus defaults to false, meaning not joined.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveGroupIsJoinedInfo : ApiEntity() {
    lateinit var data: LiveGroupIsJoinedInfo
    var liveStatus = false// 判断用户是否已经加入群组 true 表示已加入群组

    @Throws(Exception::class)
    override fun extraReal(): Any = data
}
