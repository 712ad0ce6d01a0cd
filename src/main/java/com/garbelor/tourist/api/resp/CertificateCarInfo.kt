/*
 * The envelope object holds the list in data, and each car type in that list is an instance of
 * this same class.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 车辆类型
 */
class CertificateCarInfo : ApiEntity() {

    lateinit var data: List<CertificateCarInfo>

    var id: Long = 0
    var name: String? = null
    var minServer: String? = null // 推荐最低费用（元/天）
    var maxServer: String? = null // 推荐最高费用（元/天）

    /**
     * Returns the car type list in data.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws UninitializedPropertyAccessException if data was never filled.
        return data
    }
}
