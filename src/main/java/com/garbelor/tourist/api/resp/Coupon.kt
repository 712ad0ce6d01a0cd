package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 优惠券
 */
class Coupon : ApiEntity() {

    var obtainStatus: String? = null // 是否领取
    var couponStatus: String? = null // 使用0：是 1：否
    var id: String? = null // 优惠券Id
    /**
     * Times default to 0L, so 0 can also mean the field was never filled.
     */
    var obtainTime: Long? = 0L // 领取时间
    var beginTime: Long? = 0L // 使用开始
    var endTime: Long? = 0L // 使用结束
    var useTime: Long? = 0L // 使用时间
    var couponId: String? = null // 优惠券编号
    lateinit var couponObj : CouponObj//优惠券对象
    lateinit var data: Coupon // 数据字典
    lateinit var couponList: List<Coupon> // 优惠券列表

    override fun extraReal(): Any {
        // Returns the whole data object, not couponList.
        return data
    }
}
