/*
 * Holds one selectable star option with its name, count, id and selection flag.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity

class EvaluationStarInfo(
        var name: String,
        var count: Int,
        var id: Int,
        var selected: Boolean
) : BaseEntity()
