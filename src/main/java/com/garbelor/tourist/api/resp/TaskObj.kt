/*
 * Task record of nullable numbers with preset defaults; type starts at 1, and the money and
 * percentage fields are Float.
 */
package com.garbelor.tourist.api.resp

/**
 * 任务.
 */
class TaskObj {

    var isEnable: Int? = 0
    var endTime: Long? = 0L
    var startTime: Long? = 0L
    var isFinished: Int? = 0
    var periods: Int? = 0
    var type: Int? = 1
    var hasTakedMoney: Float? = 0.0f
    var percentage: Float? = 0.0f
    var promotionMoney: Float? = 0.0f

}
