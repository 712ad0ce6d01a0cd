/*
 * Describes one live group found by a nearby search, with its guide, coordinates, fee and timing
 * fields. Most values are kept as nullable strings rather than numbers, so callers must parse
 * them. The wrapper's `data` holds the payload as the same type, and `extraReal` returns it.
 * `speechList` nests further entries of this type, and `LiveGroupInfo1` carries the group's own
 * details.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity

class LiveSearchNearbyGroupInfo : ApiEntity() {

    /**
     * Filled by the response wrapper; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: LiveSearchNearbyGroupInfo

    var isAllowJoin: String? = null

    var endTime: Long = 0

    var count: Int = 0

    var groupId: String? = null

    var groupObj: LiveGroupInfo1? = null

    var guideObj: GuideInfo? = null

    var sightId: String? = null

    var latitude: String? = null
    var longitude: String? = null
    var status: String? = null
    var percentage: String? = null
    var progress: String? = null
    var livePauseTime: String? = null
    var liveTime: Int? = null
    var showTime: String? = null
    var fee: String? = null
    var feeType: Int = 0
    var startTime: String? = null
    var liveType: String? = null
    var isCustomizeSight: String? = null
    var currentPrice: Float = 0F
    var evaScore: String? = null
    var guideLatitude: String? = null
    var guideLongitude: String? = null

    /**
     * List of entries of this same type; it is lateinit, so it must be assigned before it is read.
     */
    lateinit var speechList: List<LiveSearchNearbyGroupInfo>

    /**
     * Group details nested in `groupObj`; this class has fields only and no behaviour.
     */
    class LiveGroupInfo1 : BaseEntity() {
        var groupId: String? = null
        var id: String? = null
        var craeteTime: Int = 0
        var expireTime: Int = 0
        var evaluationStatus: Int? = null
        var identificationCode: String? = null
        var isOpenCode: String? = null
        var scoreNum: String? = null
        var groupName: String? = null
        var groupStatus: String? = null
        var endLocation: String? = null
        var groupOwner: String? = null
        var groupIcon: String? = null
        var image: String? = null
    }

    /**
     * Returns the nested payload rather than the wrapper itself.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
