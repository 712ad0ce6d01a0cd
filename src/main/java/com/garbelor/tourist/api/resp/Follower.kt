/*
 * Describes a follower record whose identifiers are all kept as strings; `extraReal` returns the
 * nested `data` entry, while `followerList` holds several entries.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class Follower : ApiEntity () {

    var type: String? = null
    var status: String? = null
    var check: String? = null
    var speechId: String? = null
    var activityId: String? = null
    var id: String? = null
    var userId: String? = null
    var productId: String? = null
    var orderNo: String? = null
    var smsWarn: String? = null
    var userName: String? = null
    var tel: String? = null
    /**
     * Lateinit, so reading it before the response sets it throws.
     */
    lateinit var visitorObj // 游客信息
            : TouristInfo
    var createTime: Long? = 0

    lateinit var data: Follower

    lateinit var followerList: List<Follower>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

}
