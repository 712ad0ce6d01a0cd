/*
 * QR code response model: extraReal returns data, and liveObj can hold a further LiveQrCodeInfo
 * with the live status, sight and money details.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveQrCodeInfo : ApiEntity() {
    var groupId: String? = null
    var money: Float? = null
    var liveProgress: Int? = null// 直播状态 0：直播中，1：直播暂停,2:直播结束
    var type: String? = null
    var isCustomizeSight: Int? = null// 是否是客户自定义景点(1：表示是,0:表示不是)
    var sightId: Int? = null// 景点id
    var liveObj: LiveQrCodeInfo? = null// 直播相关信息
    lateinit var data: LiveQrCodeInfo

    @Throws(Exception::class)
    override fun extraReal(): Any = data
}
