/*
 * A guide's name and phone pair, whose text form is "name - phone".
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity

/**
 * 导游信息(姓名、电话)
 */
class GuideEntity(var guide_name: String, var guide_phone: String) : BaseEntity() {

    override fun toString(): String {
        return this.guide_name + " - " + guide_phone
    }

}
