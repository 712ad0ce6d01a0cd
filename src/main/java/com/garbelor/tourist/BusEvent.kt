/*
 * Holds an integer action code plus up to two untyped payloads, each null unless a constructor
 * sets it.
 */
package com.garbelor.tourist

class BusEvent(var act: Int) {

    var obj: Any? = null
    var obj2: Any? = null

    constructor(act: Int, obj: Any) : this(act) {
        this.obj = obj
    }

    /**
     * Chains through the two-argument constructor, which sets obj before obj2 is assigned.
     */
    constructor(act: Int, obj: Any, obj2: Any) : this(act, obj) {
        this.obj2 = obj2
    }

    /**
     * Unset payloads print as null, e.g. BusEvent{act=3, obj=null, obj2=null}.
     */
    override fun toString(): String {
        return "BusEvent{" +
                "act=" + act +
                ", obj=" + obj +
                ", obj2=" + obj2 +
                '}'
    }

}
