/*
 * Response model whose extraReal returns the instruction list nested under data; each entry is
 * itself an InstructionInfo with id, type and text.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.BaseEntity
import com.garbelor.tourist.api.ApiEntity

class InstructionInfo : ApiEntity() {
    lateinit var data: Wrapper
    lateinit var id: String
    lateinit var type: String
    var instructions: String? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws if data or its instructions list was never assigned.
        return data.instructions
    }

    class Wrapper : BaseEntity() {
        lateinit var instructions: List<InstructionInfo>
    }

}
