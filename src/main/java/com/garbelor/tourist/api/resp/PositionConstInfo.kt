/*
 * Carries position timing and distance settings; extraReal unwraps two levels and returns
 * data.positions.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class PositionConstInfo : ApiEntity() {

    lateinit var data: PositionConstInfo

    var reportIntervalTime = 20
    /**
     * 拉数据的时间
     */
    var pullIntervalTime = 20
    var minReportDistance = 10
    /**
     * 位置信息
     */
    lateinit var positions: List<PositionConstInfo>

    /**
     * Throws if either data or its positions list is unassigned.
     */
    override fun extraReal(): Any = data.positions

}
