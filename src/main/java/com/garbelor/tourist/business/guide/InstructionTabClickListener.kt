/*
 * Maps instruction tab taps to scroll moves in the detail page's RecyclerView. Each tab first
 * jumps instantly to an adapter position. It then posts a smooth scroll to App.mDispatcher, so
 * that scroll runs after this call instead of inside it.
 */
package com.garbelor.tourist.business.guide

import android.support.v7.widget.RecyclerView
import com.garbelor.tourist.App
import com.garbelor.tourist.R

class InstructionTabClickListener(
    private val holder: GuideDetailActivity.GuideInstructionAdapter.ViewHolder
) : InstructionIndicatorView.OnTabClickListener {
    override fun onTabClicked(pos: Int) {
        val activity = holder.adapter.activity
        // The flag is set before any scrolling and is never reset in this listener.
        activity.isNeedInterceptScrollingCallback = true
        when (pos) {
            0 -> {
                // Tab 0 jumps to position 1 and then smooth-scrolls to 0. The animation toward the
                // top starts from nearby instead of from far down the list.
                activity.virtualLayoutManager.scrollToPositionWithOffset(1, 0)
                App.mDispatcher.post { activity.findViewById<RecyclerView>(R.id.vRecycler).smoothScrollToPosition(0) }
            }
            1 -> {
                // Tab 1 jumps to position 3, then shifts back so the section is not hidden.
                activity.virtualLayoutManager.scrollToPositionWithOffset(3, 0)
                // pull the section down below the title bar and the tab strip
                App.mDispatcher.post {
                    val instructHeight = activity.instructionHeight
                    // layTitle is force-unwrapped, so a null title layout throws when the posted
                    // block runs.
                    val titleHeight = activity.layTitle!!.height
                    // Example: with a 120px title and an 80px instruction item, the list moves up
                    // by -200px, so the section starts below both.
                    activity.findViewById<RecyclerView>(R.id.vRecycler).smoothScrollBy(0, -(titleHeight + instructHeight))
                }
            }
            2 -> {
                // Tab 2 repeats tab 1's correction for position 4. Any other pos does nothing.
                activity.virtualLayoutManager.scrollToPositionWithOffset(4, 0)
                App.mDispatcher.post {
                    val instructHeight = activity.instructionHeight
                    val titleHeight = activity.layTitle!!.height
                    activity.findViewById<RecyclerView>(R.id.vRecycler).smoothScrollBy(0, -(titleHeight + instructHeight))
                }
            }
        }
    }
}
