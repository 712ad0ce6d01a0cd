/*
 * Holds one scenic spot's details from an API response, with the payload in the nested data object
 * that extraReal returns, and treats two instances with the same id as equal.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity
import com.garbelor.tourist.view.PictureEntity

class ScenicSpotInfo : ApiEntity() {

    var id: Long = 0
    var name: String? = null
    var pics: String? = null
    var type: String? = null
    var cityId: Long? = null
    var cityName: String? = null
    var description: String? = null
    var pictureUriList: List<PictureEntity>? = null

    /**
     * This is lateinit, so reading it before the response fills it in throws
     * UninitializedPropertyAccessException, which extraReal passes on.
     */
    lateinit var data: ScenicSpotInfo
    lateinit var sightsInfo: ScenicSpotInfo
    lateinit var sightList: List<ScenicSpotInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    override fun equals(other: Any?): Boolean {
        // A matching id means equal, whatever the other fields hold; differing ids fall back to
        // the superclass check.
        return if (other != null && other is ScenicSpotInfo && id == other.id) true else super.equals(other)
    }

    override fun hashCode(): Int {
        // Folds id and seven nullable fields together, multiplying by 31 at each step and counting
        // null as 0.
        var result = id.hashCode()
        result = 31 * result + (pics?.hashCode() ?: 0)
        result = 31 * result + (cityId?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (cityName?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (pictureUriList?.hashCode() ?: 0)
        return result
    }

}
