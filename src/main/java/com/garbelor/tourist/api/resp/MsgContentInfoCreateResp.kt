/*
 * Response envelope whose extraReal hands back the nested data object, which carries the created
 * noticeId.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MsgContentInfoCreateResp : ApiEntity() {
    var noticeId = 0L

    lateinit var data: MsgContentInfoCreateResp

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
