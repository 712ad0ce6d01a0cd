/*
 * One class serves as both the response envelope, whose data holds the list, and each banner in
 * it.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 首页轮播
 */
class BannerInfo : ApiEntity() {

    lateinit var data: List<BannerInfo>

    var bannerIcon: String? = null // 图片地址
    var paramType: Int = 0 // 1 网页, 3 导游, 7 景区
    var title: String? = null
    var bannerParam: String = "" // 网页地址、导游 id 或景区 id

    /**
     * Returns the banner list in data.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Reading data before it was set throws UninitializedPropertyAccessException.
        return data
    }
}
