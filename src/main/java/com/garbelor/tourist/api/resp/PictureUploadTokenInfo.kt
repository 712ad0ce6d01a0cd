/*
 * Response wrapper whose extraReal returns data; the nested instance carries the upload token and
 * site.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class PictureUploadTokenInfo : ApiEntity() {

    lateinit var data: PictureUploadTokenInfo

    override fun extraReal(): Any {
        return data
    }

    var token: String? = null
    var site: String? = null
}
