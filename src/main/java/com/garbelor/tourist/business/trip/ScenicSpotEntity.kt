/*
 * A sightseeing module of a trip day: a start time, a note, an optional sort value and its sights.
 * It implements the module contract that TripDailyEntity uses to validate modules, check them for
 * emptiness and order them.
 */
package com.garbelor.tourist.business.trip

import com.garbelor.tourist.toast

/**
 * 景点活动模块：开始时间、备注和若干景点
 */
class ScenicSpotEntity : TripDailyEntity.VehiclesOrScenicSpots() {

    var startTime = 0L // 开始时间

    var desc = "" // 备注（URL 编码）

    var sort: Int? = null // 排序

    val sights: MutableList<Data> = mutableListOf() // 景点

    /**
     * Only the sights list is checked. A module without sights shows a toast and fails.
     */
    override fun assertDataIntegrity(): Boolean {
        if (sights.isEmpty()) {
            toast("请先添加当前模块的景点")
            return false
        }
        return true
    }

    override fun clear() {
        startTime = 0L
        desc = ""
        sort = null
        sights.clear()
    }

    /**
     * sort plays no part here, so a module holding only a sort value counts as empty and is left
     * out of display.
     */
    override fun isEmpty() = startTime == 0L && desc.isEmpty() && sights.isEmpty()

    /**
     * A null sort orders as 0.
     */
    override fun sort() = sort ?: 0

    /**
     * 景点
     */
    class Data {
        var sightsId = 0L
        var sightsName = ""
        var sightsImage: String? = "" // 图片（JSON 数组）
        var desc = ""

        /** The name alone, so a list of sights joins into their names. */
        override fun toString() = sightsName
    }
}
