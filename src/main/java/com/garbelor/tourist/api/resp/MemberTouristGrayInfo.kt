/*
 * Describes a visitor entry. extraReal reads data.visitorList, so data must be assigned before
 * that call.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class MemberTouristGrayInfo : ApiEntity() {
    lateinit var visitorList: MutableList<MemberTouristGrayInfo>
    lateinit var data: MemberTouristGrayInfo
    @Throws(Exception::class)
    override fun extraReal(): Any = data.visitorList

    var id = 0L // id标识
    var groupId: String? = null // 圈子Id
    var phone: String? = null // 用户手机号
    var userType: Int? = null // 用户状态
    var createTime: Int? = null // 创建时间
    var isJoin: Int? = null // 用户是否已经完成登记

    override fun toString(): String {
        // Returns blank for a null or empty phone, otherwise a label plus the phone.
        return if (phone.isNullOrEmpty()) "" else "游客名称 $phone"
    }
}
