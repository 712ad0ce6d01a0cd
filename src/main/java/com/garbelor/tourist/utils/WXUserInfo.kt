/*
 * Parsed userinfo reply; nickname defaults to empty, and reading openid before parsing sets it
 * throws.
 */
package com.garbelor.tourist.utils

import com.garbelor.tourist.BaseEntity

class WXUserInfo: BaseEntity() {

    lateinit var openid: String
    var nickname: String = ""
    var headimgurl: String? = null
    var language: String? = null
    var city: String? = null
    var sex: String? = null
    var unionid: String? = null

}
