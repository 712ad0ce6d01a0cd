/*
 * Wraps a response whose data holds a TaskObj in activityObj, and extraReal returns that data.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class ActivityAngelInfo : ApiEntity() {
    lateinit var activityObj: TaskObj
    lateinit var data: ActivityAngelInfo

    override fun extraReal(): Any {
        return data
    }

}
