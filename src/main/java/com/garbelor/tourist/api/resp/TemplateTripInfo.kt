/*
 * Holds a trip-template response and copies one day of it into a TripDailyEntity. extraReal
 * returns the nested data instance, so callers read the fields from that inner object. convertTo
 * refills the target's vehicles, scenic spots, merged list, meals and hotel from the template's
 * lists, then returns the same object it was given.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.business.trip.ScenicSpotEntity
import com.garbelor.tourist.business.trip.TripDailyEntity
import com.garbelor.tourist.business.trip.VehicleEntity
import java.util.Collections

class TemplateTripInfo : ApiEntity() {

    /**
     * Must be assigned before extraReal runs; reading it first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data:TemplateTripInfo

    override fun extraReal(): Any {
        return data
    }

    var buyType: Int? = null
    var createTime: Long? = null
    var dinnerInfo: List<ScenicSpotsInfoForQuery.DinnerInfo>? = null
    var hotelInfo: List<ScenicSpotsInfoForQuery.HotelInfo>? = null
    var id: Long = 0
    var isFreeStyle: Int? = null
    var label: String? = null
    var mouldId: Long = 0
    var mouldType: Int? = null
    var scenicSpotInfo: List<ScenicSpotsInfoForQuery.ScenicSpotInfo>? = null
    var score: String? = null
    lateinit var travelMouldInfo: TemplateTripInfo
    var travelName: String? = null
    var userId: Long? = null
    var userType: Int? = null
    var vehicleInfo: List<ScenicSpotsInfoForQuery.VehicleInfo>? = null
    lateinit var groupTravelList: List<TemplateTripInfo>

    /**
     * Overwrites the given entity in place rather than building a new one. Earlier vehicles,
     * spots, meals and hotel are discarded even when the matching source list is null.
     */
    fun convertTo(result: TripDailyEntity): TripDailyEntity {
        //vehicleInfo数据转换
        result.vehicles.clear()
        vehicleInfo?.forEach {
            result.vehicles.add(VehicleEntity().apply {
                vehicleId = it.vehicleId
                startLocation = it.startLocation
                endLocation = it.endLocation
                startTime = it.startTime
                desc = it.desc
                sort = it.sort
            })
        }
        //scenicSpotInfo -> scenicSpots 数据转换
        result.scenicSpots.clear()
        scenicSpotInfo?.forEach {
            result.scenicSpots.add(ScenicSpotEntity().apply {
                startTime = it.startTime
                desc = it.desc
                sort = it.sort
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
        //vehicles + scenicSpots -> vehiclesOrScenicSpots 数据合并并排序
        result.vehiclesOrScenicSpots.clear()
        // Vehicles are added before spots, and COMPARATOR then sets the final order.
        // Collections.sort is stable, so entries the comparator ranks equal keep vehicles ahead of
        // spots.
        result.vehiclesOrScenicSpots.addAll(result.vehicles)
        result.vehiclesOrScenicSpots.addAll(result.scenicSpots)
        Collections.sort(result.vehiclesOrScenicSpots, TripDailyEntity.VehiclesOrScenicSpots.COMPARATOR)

        result.dinners.clear()
        // Only the first dinnerInfo element is used and later ones are ignored. A null or empty
        // list leaves the meals cleared.
        dinnerInfo?.let {
            if (it.isNotEmpty()) {
                result.dinners.breakfast = it[0].breakfast
                result.dinners.breakfastDesc = it[0].breakfastDesc
                result.dinners.lunch = it[0].lunch
                result.dinners.lunchDesc = it[0].lunchDesc
                result.dinners.dinner = it[0].dinner
                result.dinners.dinnerDesc = it[0].dinnerDesc
            }
        }
        result.hotels.clear()
        // As with meals, only the first hotel entry is copied.
        hotelInfo?.let {
            if (it.isNotEmpty()) {
                result.hotels.hotelName = it[0].hotelName
                result.hotels.hotelImage = it[0].hotelImage
                result.hotels.desc = it[0].desc
            }
        }
        // Defaults to 0, so a null isFreeStyle never leaves an older value on the result.
        result.isFreeStyle = 0
        isFreeStyle?.let {
            result.isFreeStyle = it
        }
        return result
    }
}
