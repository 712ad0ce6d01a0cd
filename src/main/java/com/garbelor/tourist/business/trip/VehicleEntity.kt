/*
 * Holds one transport leg of a day's trip: vehicle id, start and end places, start time,
 * description and an optional sort position. It checks, clears and tests itself through its parent
 * type's overrides.
 */
package com.garbelor.tourist.business.trip

import com.garbelor.tourist.toast

class VehicleEntity : TripDailyEntity.VehiclesOrScenicSpots() {

    var vehicleId = 0L // 交通工具 id

    var startLocation = "" // 交通模块出发地

    var endLocation = "" // 交通模块目的地

    var startTime = 0L // 交通模块出行时间

    var desc = "" // 交通描述

    var sort: Int? = null // 排序

    override fun assertDataIntegrity(): Boolean {
        // Checks run in order, and only the first missing field is toasted. startTime and desc may
        // stay unset.
        return when {
            vehicleId == 0L -> {
                toast("请先选择当前模块的交通出行方式")
                return false
            }
            startLocation.isEmpty() -> {
                toast("请先设置当前模块的出发地")
                false
            }
            endLocation.isEmpty() -> {
                toast("请先设置当前模块的目的地")
                false
            }
            else -> true
        }
    }

    override fun clear() {
        vehicleId = 0L
        startLocation = ""
        endLocation = ""
        startTime = 0L
        desc = ""
        sort = null
    } // 清空

    override fun isEmpty() = vehicleId == 0L && startLocation.isEmpty() && endLocation.isEmpty()
            && startTime == 0L && desc.isEmpty()

    override fun sort() = sort ?: 0
}
