/*
 * An entity with no payload; extraReal returns one shared empty instance.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 空的实体类
 */
class EmptyEntity : ApiEntity() {

    companion object {
        /**
         * Shared by all instances, so extraReal allocates nothing.
         */
        private val EMPTY = EmptyEntity()
    }

    override fun extraReal(): Any {
        return EMPTY
    }

}
