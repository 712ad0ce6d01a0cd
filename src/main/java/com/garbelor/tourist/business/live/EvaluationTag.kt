/*
 * Selectable named tag whose equality ignores select and compares only name.
 */
package com.garbelor.tourist.business.live

class EvaluationTag(var name: String? = null) {
    var select = false
        set(value) {
            field = value
        }

    override fun equals(other: Any?): Boolean {
        return other is EvaluationTag && other.name == this.name
    }
}
