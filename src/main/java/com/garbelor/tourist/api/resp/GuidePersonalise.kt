/*
 * Plain record of one personalisation option: type, description, sort order.
 */
package com.garbelor.tourist.api.resp

class GuidePersonalise {

    var type: Int? = 0
    var desc: String? = null
    var sort: Int? = 0
}
