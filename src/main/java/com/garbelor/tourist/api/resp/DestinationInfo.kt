package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 目的地
 */
class DestinationInfo : ApiEntity() {

    lateinit var data: DestinationInfo
    lateinit var destinationInfo: List<DestinationInfo>
    /**
     * Reading id before it is set throws, unlike the nullable fields.
     */
    lateinit var id: String // 目的地编号
    var name: String? = null // 目的地名称
    var countryName: String? = null // 所在国家
    var provinceId: Long? = null // 所在省份ID
    var provinceName: String? = null // 所在省份名称
    var countryDestinationInfo: String? = null // 国内或国外
    var provinceDestinationInfo: String? = null // 省份
    var type: Int? = null // 1为目的地 2为出发地 3为目的地城市 4为景区
    var isHot: Int? = null // 0为否 1为是

    override fun extraReal(): Any {
        // Returns the list inside data rather than data itself.
        return data.destinationInfo
    }
}
