/*
 * Models a product with its places, graphics-text lists, guide, images, activity, sight and
 * evaluation; extraReal returns the nested data object. The nullable fields default to 0 or null,
 * while each lateinit field throws if it is read before assignment.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class ProductInfo : ApiEntity() {

    var id: Int? = 0
    var title: String? = null
    var userId: String? = null
    var userType: Int? = 0
    var ctiyId: String? = null
    /**
     * Holds PlaceInfo entries, not Place.
     */
    lateinit var placeList: List<PlaceInfo>
    var text: String? = null
    var createTime: Long? = 0
    var updateTime: Long? = 0
    var view: Int? = 0
    var shareNum: Int? = 0
    var status: Int? = 0
    lateinit var graphicsTextList: List<GraphicsText>
    var sightId: String? = null
    var isCustomizeSight: Int? = 0
    var isTop: Int? = 0
    var sort: Int? = 0
    var isRecommend: Int? = 0
    var speechCount: Int? = 0
    var orderCount: Int? = 0
    var activityCount: Int? = 0
    lateinit var productGraphicsTextList: List<GraphicsText>
    var videoUrl: String? = null
    var videoThumb: String? = null
    var orderNumber: Int? = 0
    var personCount: Int? = 0
    var guideName: String? = null
    lateinit var guideObj: GuideObj
    var count: Int? = 0
    var evaScore: String? = null
    lateinit var imageList: List<ImageInfo>
    var prompt: String? = null
    lateinit var activityObj: Activity
    /**
     * Self-typed, so a product can nest another product, and productList can nest more.
     */
    lateinit var productObj: ProductInfo
    lateinit var productList: List<ProductInfo>
    lateinit var sightObj: SightObj
    lateinit var evaObj: EvaObj

    /**
     * extraReal returns this value, so it must be assigned first.
     */
    lateinit var data: ProductInfo

    override fun extraReal(): Any = data
}
