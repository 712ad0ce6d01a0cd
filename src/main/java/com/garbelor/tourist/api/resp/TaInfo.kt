/*
 * Plain profile of a guide or administrator, extending BaseEntity rather than ApiEntity and
 * overriding nothing, with every field nullable and unset by default.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

/**
 * 导游或管理员的资料.
 */
class TaInfo: BaseEntity() {

    var address: String? = null
    var experience: String? = null
    var icon: String? = null
    var nickName: String? = null
    var isMember: Int? = null

    var balance: String? = null   // 可提现的金额
    var integral: String? = null  // 当前导游积分

    var telephone: String? = null
    var userType: Int? = null
    var num: String? = null       // 导游证号
    var userId: Long? = null

}
