/*
 * Plain record linking an image URL to a product id.
 */
package com.garbelor.tourist.api.resp

class ImageInfo {

    var id: Int? = 0
    var isRemove: Int? = 0
    var imgUrl: String? = null
    var productId: Int? = 0

}
