/*
 * One day of a trip, with transport and sightseeing modules, dining and stay. Vehicles and scenic
 * spots are edited in their own lists and merged into vehiclesOrScenicSpots only by
 * convertUIListForDisplay. That method must be called again after either list changes, or the
 * merged list goes stale.
 */
package com.garbelor.tourist.business.trip

import java.util.Comparator

/**
 * 行程中的一天：交通、景点活动、用餐和住宿
 */
class TripDailyEntity {

    var idx = 0 // 界面中的排序位置

    var travelId = 0L // 行程 id

    var groupDate = 0L // 当天日期（秒）

    var isFreeStyle = 0 // 1 为自由活动

    val vehicles: MutableList<VehicleEntity> = mutableListOf() // 交通

    val scenicSpots: MutableList<ScenicSpotEntity> = mutableListOf() // 景点活动

    /**
     * vehicles and scenicSpots merged, in display order (see COMPARATOR).
     */
    val vehiclesOrScenicSpots: MutableList<VehiclesOrScenicSpots> = mutableListOf()

    val dinners = DiningEntity() // 用餐

    val hotels = StayEntity() // 住宿

    /**
     * Rebuilds vehiclesOrScenicSpots from vehicles and scenicSpots, skipping empty modules. The
     * sort is stable, so on equal sort values vehicles stay before scenic spots.
     */
    fun convertUIListForDisplay() {
        vehiclesOrScenicSpots.clear()
        vehiclesOrScenicSpots.addAll(vehicles.filter { !it.isEmpty() })
        vehiclesOrScenicSpots.addAll(scenicSpots.filter { !it.isEmpty() })
        // For example, vehicles [v sort 3, v sort 1] and spots [s sort 1] give [v1, s1, v3].
        vehiclesOrScenicSpots.sortWith(VehiclesOrScenicSpots.COMPARATOR)
    }

    /**
     * 交通或景点活动模块
     */
    abstract class VehiclesOrScenicSpots {

        /** 数据是否完整，不完整时提示 */
        abstract fun assertDataIntegrity(): Boolean

        /** 清空 */
        abstract fun clear()

        /**
         * True when the module holds nothing to show. convertUIListForDisplay leaves such modules
         * out.
         */
        abstract fun isEmpty(): Boolean

        /** 排序值 */
        abstract fun sort(): Int

        companion object {
            /** 按 sort() 升序 */
            val COMPARATOR: Comparator<VehiclesOrScenicSpots> = Comparator { a, b -> a.sort().compareTo(b.sort()) }
        }
    }

    /**
     * 住宿
     */
    class StayEntity {
        var hotelName = "" // 酒店名称
        var hotelImage = "" // 酒店图片（JSON 数组）
        var desc = "" // 描述

        /**
         * All three fields empty counts as no stay.
         */
        val isEmpty: Boolean
            get() = hotelName.isEmpty() && hotelImage.isEmpty() && desc.isEmpty()

        fun clear() {
            hotelName = ""
            hotelImage = ""
            desc = ""
        }
    }
}
