/*
 * Pairs a display title with an integer type and a mutable select flag, and toString returns the
 * title.
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity
import java.util.Comparator

class CarryNoticeUIEntity(t: String = "", type: Int = 1) : BaseEntity() {

    companion object {

        /**
         * Puts entries whose t is 0 first, then selected entries; all other pairs are ties. For
         * example, t=0 against t=1 gives -1, and two selected entries give 0.
         */
        val COMPARATOR = Comparator<CarryNoticeUIEntity> { o1, o2 ->
            var ret = -1
            when {
                o1.t == 0 -> if (o2.t == 0) 0 else ret
                o2.t == 0 -> 1
                o1.select -> if (o2.select) 0 else ret
                o2.select -> 1
                else -> 0
            }
        }

    }

    val t: Int = type

    // here t is the constructor parameter, not the property above
    val title: String = t

    var select: Boolean = false

    override fun toString(): String {
        return title
    }

}
