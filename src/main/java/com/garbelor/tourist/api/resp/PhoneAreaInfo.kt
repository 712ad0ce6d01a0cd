/*
 * Envelope and list item share this class; data carries the area list.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 手机号国家/地区区号
 */
class PhoneAreaInfo : ApiEntity() {

    lateinit var data: List<PhoneAreaInfo>

    var areaCode: String? = null // 区号，如 86
    var areaName: String? = null // 国家或地区名称

    /**
     * Returns the area code list in data.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws if data was never set.
        return data
    }
}
