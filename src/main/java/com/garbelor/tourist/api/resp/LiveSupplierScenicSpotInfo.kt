/*
 * One class serves as both the response envelope and its payload. data, the nested sight info and
 * the list all reuse this type, and extraReal returns data. The helpers build an address, a photo
 * JSON and a description from its fields.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.toJson

class LiveSupplierScenicSpotInfo : ApiEntity() {
    lateinit var supplierSightsInfo: LiveSupplierScenicSpotInfo
    lateinit var data: LiveSupplierScenicSpotInfo
    lateinit var supplierSightsList: MutableList<LiveSupplierScenicSpotInfo>
    override fun extraReal(): Any = data
    var count: Long = 0
    var name: String? = null
    var cityId: Long = 0
    var audienceCount: Int = 0
    var listeningCount: Int = 0
    var speechCount: Int = 0
    var cityName: String? = null
    var provinceName: String? = null
    var address: String? = null
    var description: String? = null
    var longitude: String? = null
    var latitude: String? = null
    var sightName: String? = null
    var sightLv: String? = null
    var openHours: String? = null
    var sightImage: String? = null
    var localFormattedAddress: String? = null
    var supplierId: Int = 0
    var supplierDesc: MutableList<LiveSupplierScenicSpotDescInfo>? = null

    fun address(): String {
        // Eight names, four cities in short and 市 form, skip the province prefix. cityName 北京市
        // with address 朝阳路 gives 北京市朝阳路. Any other city gives provinceName+cityName+address, and a
        // null part is concatenated as the text null.
        return if (
            "上海市" == cityName
            || "北京市" == cityName
            || "天津市" == cityName
            || "重庆市" == cityName
            || "上海" == cityName
            || "北京" == cityName
            || "天津" == cityName
            || "重庆" == cityName
        ) cityName + address
        else provinceName + cityName + address
    }

    // JSON array of the desc entries of type 2
    fun photos(): String {
        val pics = ArrayList<String>()
        supplierDesc?.forEach {
            // Each type-2 entry must carry a non-null desc, because !! throws otherwise.
            if (it.type == 2) pics.add(it.desc!!)
        }
        return toJson(pics)
    }

    // desc of the first entry of type 1
    fun desc(): String {
        return supplierDesc?.firstOrNull { it.type == 1 }?.desc ?: ""
    }
}
