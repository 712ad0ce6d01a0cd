/*
 * Holds the live-guiding state of one scenic spot, together with its guide, sight and group. The
 * response wrapper puts the actual payload in `data`, which is an instance of the same class, and
 * `extraReal` hands that payload back. Two instances are equal when their `sightId` values match.
 * `homeLiveTimeInfo` turns `liveTime` seconds into a short elapsed-time label.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveScenicSpotLiveInfo : ApiEntity() {
    /**
     * Nested payload of the same type; if it was never set, `extraReal` throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: LiveScenicSpotLiveInfo

    var guideObj: GuideInfo? = null

    var sightObj: LiveScenicSpotInfo? = null

    var groupObj: LiveGroupInfo? = null

    var liveId: Int = 0

    var sightId: Int = 0

    var isAllowJoin: Int = 0

    var isCustomizeSight: Int = 0

    var showTime: Int = 0

    // 直播时间 s
    var liveTime: Int = 0

    var liveProcess: Int = 0

    var currentPrice: Float? = null

    // 导游的评分
    var evaScore: String? = null

    // 计费类型
    var feeType: Int = -1

    var fee: Float = 0F

    var percentage: Int = -1

    lateinit var liveInfoList: List<LiveScenicSpotLiveInfo>

    lateinit var liveObjList: List<LiveScenicSpotLiveInfo>

    var status: Int = 1

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /** 景点id相同即视为相等 */
    override fun equals(other: Any?): Boolean {
        if (other is LiveScenicSpotLiveInfo) {
            return other.sightId == sightId
        }
        return false
    }

    /**
     * Returns `sightId` so that hashing agrees with `equals`.
     */
    override fun hashCode(): Int {
        return sightId
    }

    fun homeLiveTimeInfo(): String {
        // Hours are not wrapped into days. For example, 3725 s gives h=1 and m=2, which shows
        // "已讲解1时2分钟", and anything under 60 s gives m=0 and the just-started text.
        val h = liveTime / 3600
        val m = liveTime % (24 * 3600) % 3600 / 60
        val timeStr = when {
            h == 0 -> when {
                m == 0 -> "刚刚开始讲解"
                else -> "已讲解${m}分钟"
            }
            else -> "已讲解${h}时${m}分钟"
        }
        return timeStr
    }
}
