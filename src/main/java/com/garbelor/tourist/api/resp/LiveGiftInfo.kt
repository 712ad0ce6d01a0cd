/*
 * Gift response model that is both the wrapper and its own payload: extraReal returns data, whose
 * fields describe one gift or, through giftList, several.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveGiftInfo : ApiEntity() {
    var giftIcon: String? = null// 礼物图标
    var id = 0
    var giftName: String? = null// 礼物名字
    var totalPrice: String? = null// 礼物单价*礼物数量
    var needMoney: Float? = null// 礼物价格
    var createTime: Long = 0// 礼物创建时间
    var giftType: Int? = null// 礼物类型(0:互动礼物，1:展示礼物)
    var totalCount: Int? = null// 所送礼物数量
    var typeNum: Int? = null// 礼物种类,总共送多少种礼物
    var giftList: List<LiveGiftInfo>? = null// 礼物列表
    /**
     * Reading this before it is assigned throws.
     */
    lateinit var data: LiveGiftInfo
    @Throws(Exception::class)
    override fun extraReal(): Any = data
}
