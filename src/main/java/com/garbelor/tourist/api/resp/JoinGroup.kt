/*
 * Response model whose extraReal returns the nested data JoinGroup, not groupObj.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class JoinGroup : ApiEntity() {

    lateinit var groupObj: JoinGroupObj
    lateinit var data: JoinGroup

    @Throws(Exception::class)
    override fun extraReal(): Any = data

}
