/*
 * Parsed token-exchange reply; a non-null errcode marks a failed exchange.
 */
package com.garbelor.tourist.utils

import com.garbelor.tourist.BaseEntity

class WXOAuth2Resp: BaseEntity() {

    var access_token: String? = null
    lateinit var openid: String

    var errcode: Int? = null
    var errmsg: String? = null

}
