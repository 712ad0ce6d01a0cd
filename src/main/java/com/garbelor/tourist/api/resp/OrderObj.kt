/*
 * Plain holder of order price, coupon, refund and payment-state fields, with no base class.
 */
package com.garbelor.tourist.api.resp

class OrderObj {

    var totalPrice: String? = null
    var obtainPrice: String? = null
    var couponMoney: String? = null
    var createTime: Long? = 0L
    var refundMoney: String? = null
    var isHasPay: Boolean? = false
    var number: Int? = 0
    var userCouponId: String? = null
}
