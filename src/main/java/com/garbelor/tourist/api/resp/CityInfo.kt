/*
 * Models departure cities and provinces; the response nests a CityInfo under data, and extraReal
 * returns that nested object unchanged.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 出发城市模型
 */
class CityInfo : ApiEntity() {

    lateinit var data: CityInfo
    lateinit var cityList: List<CityInfo> // 城市列表
    lateinit var provinceList: List<CityInfo> // 省列表
    var cityName: String? = null // 所在城市名称
    var provinceName: String? = null // 所在省份名称
    var name: String? = null // 名称
    var namePy: String? = null // 名称拼音
    var namePinyin: String? = null // 名称拼音简写
    var countryName: String? = null // 所在国名称
    var sightsNum: Int? = null // 包含景点数量
    var cityNum: Int? = null // 包含城市数量
    var type: Int? = null           // 1为目的地 2为出发地 3为目的地城市 4为景区
    var isHot: Int? = null // 0为否 1为是
    var id: Long = 0 // 编号
    /**
     * 当是type为4时
     */
    lateinit var cityInfo: CityInfo

    override fun extraReal(): Any {
        // Throws if data was never assigned.
        return data
    }

    /**
     * Equal only when ids match and this name is non-null and equal, so an entry with a null name
     * is never equal, not even to itself.
     */
    override fun equals(other: Any?): Boolean {
        return other != null &&
                other is CityInfo &&
                id == other.id &&
                (name != null && name == other.name)
    }
}
