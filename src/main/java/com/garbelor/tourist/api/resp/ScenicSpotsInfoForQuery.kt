/*
 * Models one day of a trip returned by a query, with nested entry classes for vehicles, scenic
 * spots, meals and hotels, and converts it into the app's TripDailyEntity. extraReal returns the
 * day list found under data.travelList, so parsing must set both lateinit fields first.
 * convertToScenicSpot copies the vehicles and spots and merges them into one list sorted by
 * TripDailyEntity's comparator. It then takes the meals and the hotel from the first entry of
 * their lists only.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.business.trip.ScenicSpotEntity
import com.garbelor.tourist.business.trip.TripDailyEntity
import com.garbelor.tourist.business.trip.VehicleEntity

import java.util.Collections

class ScenicSpotsInfoForQuery : ApiEntity() {

    var id: Long = 0
    var travelType: Int = 0
    var vehicleInfo: List<VehicleInfo>? = null
    /**
     * Inside this class the name resolves to the nested ScenicSpotInfo below, not to the top-level
     * class of the same name in this package.
     */
    var scenicSpotInfo: List<ScenicSpotInfo>? = null
    var dinnerInfo: List<DinnerInfo>? = null
    var hotelInfo: List<HotelInfo>? = null
    var travelImage: String? = null
    var groupDate: Long = 0
    /**
     * This is private behind isFreeStyle() and setFreeStyle(), so outside code reads and writes it
     * only through those functions; convertToScenicSpot copies it into the result.
     */
    private var isFreeStyle: Int = 0
    var groupId: String = ""
    var createTime: Long = 0

    lateinit var data: ScenicSpotsInfoForQuery
    lateinit var travelList: List<ScenicSpotsInfoForQuery>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.travelList
    }

    fun isFreeStyle(): Int {
        return isFreeStyle
    }

    fun setFreeStyle(isFreeStyle: Int) {
        this.isFreeStyle = isFreeStyle
    }

    /**
     * uiIdx becomes the result's idx; when the argument is omitted it is 0.
     */
    fun convertToScenicSpot(uiIdx: Int = 0): TripDailyEntity {
        val ss = TripDailyEntity()
        ss.idx = uiIdx // 排序位置
        ss.travelId = id

        vehicleInfo?.forEach {
            ss.vehicles.add(VehicleEntity().apply {
                vehicleId = it.vehicleId
                startLocation = it.startLocation
                endLocation = it.endLocation
                startTime = it.startTime
                desc = it.desc
                sort = it.sort
            })
        }

        scenicSpotInfo?.forEach {
            ss.scenicSpots.add(ScenicSpotEntity().apply {
                startTime = it.startTime
                desc = it.desc
                sort = it.sort // API给的初始值
                // Empties the new entity's sight list first, so it holds only this spot's
                // sightsInfo entries; a null sightsInfo leaves it empty.
                sights.clear()
                it.sightsInfo?.forEach {
                    sights.add(ScenicSpotEntity.Data().apply {
                        sightsId = it.sightsId
                        sightsName = it.sightsName
                        sightsImage = it.sightsImage
                        desc = it.desc
                    })
                }
            })
        }

        // Vehicles are added before scenic spots and the sort then orders the combined list;
        // ss.vehicles and ss.scenicSpots keep their own copies as well.
        ss.vehiclesOrScenicSpots.addAll(ss.vehicles)
        ss.vehiclesOrScenicSpots.addAll(ss.scenicSpots)
        Collections.sort(ss.vehiclesOrScenicSpots, TripDailyEntity.VehiclesOrScenicSpots.COMPARATOR)

        // Only the first meal record is read; a null or empty list leaves ss.dinners as
        // TripDailyEntity created it.
        if (dinnerInfo != null && dinnerInfo!!.isNotEmpty()) {
            ss.dinners.breakfast = dinnerInfo!![0].breakfast
            ss.dinners.breakfastDesc = dinnerInfo!![0].breakfastDesc
            ss.dinners.lunch = dinnerInfo!![0].lunch
            ss.dinners.lunchDesc = dinnerInfo!![0].lunchDesc
            ss.dinners.dinner = dinnerInfo!![0].dinner
            ss.dinners.dinnerDesc = dinnerInfo!![0].dinnerDesc
        }

        // The hotel follows the same rule: the first record is used and any further entries are
        // ignored.
        if (hotelInfo != null && hotelInfo!!.isNotEmpty()) {
            with(ss.hotels) {
                this.hotelName = hotelInfo!![0].hotelName
                this.hotelImage = hotelInfo!![0].hotelImage
                this.desc = hotelInfo!![0].desc
            }
        }

        // groupDate and the free-style flag are copied last; groupId, travelImage and createTime
        // are not carried over.
        ss.groupDate = this.groupDate
        ss.isFreeStyle = isFreeStyle
        return ss
    }

    class DinnerInfo : BaseEntity() {
        var id: Long = 0
        var breakfast: Int = 0
        var lunch: Int = 0
        var dinner: Int = 0
        var travelId: Long = 0
        var breakfastDesc: String = ""
        var lunchDesc: String = ""
        var dinnerDesc: String = ""
    }

    class HotelInfo : BaseEntity() {
        var id: Long = 0
        var travelId: Long = 0
        var hotelName: String = ""
        var hotelImage: String = ""
        var desc: String = ""
    }

    class ScenicSpotInfo : BaseEntity() {
        var travelId: Long = 0
        var id: Long = 0
        var desc: String = ""
        var startTime: Long = 0
        var sort: Int = 0
        var sightsInfo: List<SInfo>? = null

        class SInfo : BaseEntity() {
            var activityId: Long = 0
            var id: Long = 0
            var sightsId: Long = 0
            var sightsName: String = ""
            var sightsImage: String = ""
            var desc: String = ""
        }
    }

    class VehicleInfo : BaseEntity() {
        var id: Long = 0
        var vehicleId: Long = 0
        var startLocation: String = ""
        var endLocation: String = ""
        var startTime: Long = 0
        var desc: String = ""
        var sort: Int = 0
        var travelId: Long = 0
    }
}
