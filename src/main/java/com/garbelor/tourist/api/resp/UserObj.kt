/*
 * Plain holder of a user's icon, nickname and id, where userId starts at 0.
 */
package com.garbelor.tourist.api.resp

class UserObj {
    var icon: String? = null
    var nickName: String? = null
    var userId: Int? = 0
}
