/*
 * Describes a user's position and profile; extraReal returns data.pos.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class PositionInfo : ApiEntity() {

    var userId: Long = 0
    var position: String? = null
    var icon: String? = null
    var nickName: String? = null
    var gender: Int? = null
    /**
     * Must hold an assigned pos list before extraReal is called.
     */
    lateinit var data: PositionInfo
    lateinit var pos: List<PositionInfo>
    var status: Int = 0

    override fun extraReal(): Any = data.pos

}
