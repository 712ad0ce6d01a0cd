/*
 * Carries a tourist's account fields from an API response, and extraReal hands back the inner data
 * instance. visitorObj and userObj nest further TouristInfo objects, and userObj must be assigned
 * before it is read.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class TouristInfo : ApiEntity() {

    lateinit var data:TouristInfo

    override fun extraReal(): Any {
        return data
    }

    var areaCode: String? = null
    var balance: String? = null
    var experience: String? = null
    var focusNum: Int? = null
    var gender: Int? = null
    var groupNum: Int? = null
    var groupUserType: Int? = null
    var icon: String? = null
    var integral: String? = null
    var lv: Int? = null
    var nickName: String? = null
    var openId: String? = null
    var platformId: String? = null
    var RYToken: String? = null
    var telephone: String? = null
    var userId: Long = 0
    var visitorObj: TouristInfo? = null
    /**
     * These two counts start at 0 rather than null.
     */
    var waitEvaSightNum: Int? = 0
    var waitEvaGroupNum: Int? = 0

    lateinit var userObj: TouristInfo

}
