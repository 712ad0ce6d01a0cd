/*
 * Response for a user whose inner data holds optional guide, travel agency and tourist objects
 * alongside an integer userType.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class UserInfo : ApiEntity() {

    lateinit var data: UserInfo

    override fun extraReal(): Any {
        return data
    }

    var guideObj: GuideInfo? = null
    var travelAgencyObj: TaInfo? = null
    var userType: Int? = null
    var visitorObj: TouristInfo? = null

}
