/*
 * Gives the speech summary of a live group at a sight, with audience and speech counts.
 * `extraReal` returns the nested `data` payload of the same type.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class LiveSpeechInfo : ApiEntity() {
    lateinit var data: LiveSpeechInfo

    var groupOwner: String? = null

    var groupId: String? = null

    var sightId: Int = 0

    var audienceCount: String? = null

    var speechCount: String? = null
    var isCustomizeSight: Int = 0
    var evaScore: Float? = null

    /**
     * Lateinit, so it must be assigned before it is read.
     */
    lateinit var speechList: List<LiveSpeechInfo>

    var sightObj: LiveScenicSpotInfo? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
