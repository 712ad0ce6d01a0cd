/*
 * Mutable record tying an image URL and text to a product; type defaults to 1.
 */
package com.garbelor.tourist.api.resp

class GraphicsText {

    var id: Int? = 0
    var sort: Int? = 0
    var isRemove: Int? = 0
    var imgUrl: String? = null
    var createTime: Long? = 0
    var productId: Int? = 0
    var type: Int? = 1
    var text: String? = null

}
