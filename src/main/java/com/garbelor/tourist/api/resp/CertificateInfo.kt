/*
 * Mutable holder of a guide's car certificate fields on top of BaseEntity, with no logic.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

/**
 * 导游的车辆认证信息
 */
class CertificateInfo : BaseEntity() {
    var carType: Long? = null // CertificateCarInfo.id
    var drivingCarNum: String? = null // 车牌号
    var carPhoto: String? = null // 车辆照片地址的 json 数组
}
