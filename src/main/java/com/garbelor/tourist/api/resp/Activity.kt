/*
 * Models an activity record from an API response, with nested order, product, sight, guide, place
 * and coupon objects and lists of related activities. The payload sits in data, which extraReal
 * returns, and two helpers map the numeric status to a label and a color.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class Activity : ApiEntity() {
    var id: Int? = 0
    var activityId: Int? = 0
    var userId: Int? = 0
    var createTime: Long? = 0
    var productId: Int? = 0
    var startTime: Long? = 0
    var showTime: Int? = 0
    var number: Int? = 0
    var placeId: Int? = 0
    var status: Int? = 0
    var isFreeze: Int? = 0
    var sightId: Int? = 0
    var isCustomizeSight: Int? = 0
    var isConfirm: Int? = 0
    var confirmTime: Long? = 0
    var finishedTime: Long? = 0
    var isCheck: Int? = 0
    var isLive: Int? = 0
    var faildTime: Long? = 0
    var achievePerson: Int? = 0
    var groupId: String? = null
    var orderNo: String? = null
    var orderMoney: String? = null
    var refundMoney: String? = null
    var income: String? = null
    var unixTime: Long? = 0
    var timeCount: String? = null
    var freezeReason: String? = null
    var undoReason: String? = null

    /**
     * These lateinit objects throw UninitializedPropertyAccessException if they are read before
     * being assigned.
     */
    lateinit var orderObj: OrderObj
    lateinit var productObj: ProductInfo
    lateinit var sightObj: SightObj
    lateinit var guideObj: GuideObj
    lateinit var place: Place
    var placeName: String? = null
    var money: String? = null

    lateinit var activityObj: Activity
    lateinit var couponObj: CouponObj
    lateinit var graphicsTextList: List<GraphicsText>
    lateinit var activityList: List<Activity>
    lateinit var otherList: List<Activity>

    var activityCount: Int? = 0
    var personCount: Int? = 0
    var buyerCount: Int? = 0

    lateinit var data: Activity

    /**
     * Statuses 1 to 4 each get their own label; any other value, including 0, yields an empty
     * string.
     */
    fun getStatusLabel(status: Int): String {
        return when (status) {
            1 -> "拼单中"
            2 -> "拼单成功"
            3 -> "拼单取消"
            4 -> "拼单失败"
            else -> ""
        }
    }

    /**
     * The colors are fully opaque ARGB values, and toInt is needed because the literals exceed Int
     * range. Statuses 3 and 4 share a color, and unknown values reuse the color of status 1.
     */
    fun getStatusColor(status: Int): Int {
        return when (status) {
            1 -> 0xffffa100.toInt()
            2 -> 0xff3bc04d.toInt()
            3 -> 0xffb70000.toInt()
            4 -> 0xffb70000.toInt()
            else -> 0xffffa100.toInt()
        }
    }

    /**
     * Returns the nested data object, so data must be assigned before this is called.
     */
    override fun extraReal(): Any {
        return data
    }

}
