package com.garbelor.tourist.api.resp

/**
 * 优惠券对象
 */
class CouponObj {
    var id: String? = null // 编号
    var couponName: String? = null // 优惠券名称
    var couponNum: String? = null // 使用次数
    var beginTime: Long? = 0L // 开始时间
    var endTime: Long? = 0L // 结束时间
    var couponImage: String? = null // 优惠券图片
    var couponCode: String? = null // 优惠券编码, 全局唯一标示
    /**
     * The amount fields are strings, so parse them before doing arithmetic.
     */
    var couponType: String? = null // 1:抵扣卷 2:打折券
    var couponIntensity: String? = null // 优惠券抵扣金额
    var projectId: String? = null // 项目Id
    var timeType: String? = null // 1为指定时间、2为长期
    var keepDay: String? = null // 优惠券自领取保留日期
    var fullPrice: String? = null // 满减
    var couponUpper: String? = null // 领取限制
    var desc: String? = null // 描述
    var createTime: Long? = 0L // 创建时间
    var obtainNum: Int? = 0 // 已领取数量
    var isOnline: String? = null // 1为正常 0为暂停
    var discountPrice: String? = null//折扣价格
    var isDelete: String? = null // 是否删除 0：否 1：是
}
