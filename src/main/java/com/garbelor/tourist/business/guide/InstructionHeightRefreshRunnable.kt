/*
 * Stores the instruction item view's height in instructionHeight, which
 * InstructionTabClickListener subtracts when scrolling to a section.
 */
package com.garbelor.tourist.business.guide

class InstructionHeightRefreshRunnable(
    private val holder: GuideDetailActivity.GuideInstructionAdapter.ViewHolder
) : Runnable {
    override fun run() {
        holder.adapter.activity.instructionHeight = holder.itemView.height
    }
}
