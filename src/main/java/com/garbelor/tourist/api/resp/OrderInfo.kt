/*
 * Models an order response. The outer instance is an API wrapper whose data field holds the real
 * order, and extraReal hands that order back to the ApiEntity layer. The same class also serves as
 * the order record itself, nesting further orders in orderInfo and orderList. Helper methods turn
 * the numeric payType and orderStatus codes into display labels, and equality is keyed on
 * order_no.
 */
package com.garbelor.tourist.api.resp

import android.text.TextUtils
import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.loge

class OrderInfo : ApiEntity() {

    lateinit var data: OrderInfo

    lateinit var orderInfo: OrderInfo

    /**
     * Returns the unwrapped order; calling it before data is assigned throws, since data is
     * lateinit.
     */
    override fun extraReal(): Any {
        return data
    }

    class Refund : BaseEntity() {

        var applyUserId: String? = null
        var refundReason1: String? = null
        var refundReason2: String? = null
    }


    class CarTimeInfo : BaseEntity() {
        var carTime: Long? = null
    }

    var additionalCosts: String? = null      //导游附加费用
    var carServerPrice: String? = null       //服务车辆费用
    var carTimeInfo: List<CarTimeInfo>? = null
    var isMember: Int? = null
    lateinit var orderList: List<OrderInfo>
    var buyUserType: Int = 0
    var isCar: Int? = null
    var totalPrice: String? = null
    var price: String? = null
    var explain: String? = null
    var order_no: String = ""
    var orderType: Int? = null
    var guideName: String? = null
    var guideRealName: String? = null
    var visitorName: String? = null
    var guideIcon: String? = null
    var visitorIcon: String? = null
    var visitorNum: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var orderTime: Long = 0 //预约时间
    var serverCharge: String? = null
    var payTime: Long = 0
    var orderStatus: Int? = null
    var payType: Int? = null
    var refund: List<Refund>? = null
    var endLocation: String? = null
    var cancelReason: String? = null
    var payQRCode: String? = null
    var payStatus: Int? = null
    /**
     * Defaults to 0 when absent and is shown as the refund count in orderStatusDesc.
     */
    var refundNum: Int = 0
    var isRefundNum: Int? = null
    var TAName: String? = null
    var TAIcon: String? = null
    var guideId: String? = null
    var visitorId: String? = null
    var isDelete: Int? = null
    var groupId: String? = null
    var id: String? = null
    var integral: String? = null
    var integralDeduction: String? = null
    var obtainedIntegral: String? = null
    var demandId: Long? = null
    var refuseReason: String? = null
    var byUserInfo: GuideInfo? = null
    var userInfo: GuideInfo? = null


    /**
     * Prefers guideRealName unless it is null or empty; with an empty real name and a null
     * guideName the result is an empty string.
     */
    fun guideDisplayName(): String {
        return if (guideRealName.isNullOrEmpty()) guideName ?: "" else guideRealName ?: ""
    }

    /**
     * Null or any code outside 0 to 4 yields an empty label.
     */
    fun payType(): String {
        return when (payType) {
            0 -> "未支付"
            1 -> "支付宝"
            2 -> "微信"
            3 -> "账户余额"
            4 -> "银联"
            else -> ""
        }
    }

    /**
     * Statuses 5 and 6 append refundNum, so status 5 with refundNum 2 gives a label ending in
     * (2次); null, 7 and unknown codes give an empty string, and unknown codes are logged first.
     */
    fun orderStatusDesc(): String {
        when (orderStatus) {
            null -> return ""
            0 -> return "已取消"
            1 -> return "预约中(等待对方确认)"
            2 -> return "待支付(对方已同意)"
            3 -> return "已支付"
            4 -> return "未支付(对方已拒绝)"
            5 -> return "申请退款中($refundNum" + "次)"
            6 -> return "对方申请退款($refundNum" + "次)"
            7 -> return ""
            8 -> return "已取消(已退款)"
            9 -> return "申请退款失败"
            10 -> return "未支付(已过期)"
            11 -> return "申请退款(已过期)"
            else -> loge(this, "getOrderStatusDesc unhandled orderStatus [$orderStatus]")
        }
        return ""
    }

    /**
     * Two orders with the same order_no match whatever their other fields; otherwise the inherited
     * equals decides.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is OrderInfo && TextUtils.equals(order_no, other.order_no)) {
            return true
        }
        return super.equals(other)
    }
}
