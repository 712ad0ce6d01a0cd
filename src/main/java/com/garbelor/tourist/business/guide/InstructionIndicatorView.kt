/*
 * Draws a four-tab indicator and reports tab changes to an optional listener. Each of the four
 * click areas selects its index, 0 to 3, and then notifies onTabClickListener, but only when that
 * index differs from currentPosition. setCurrentTab only restyles the labels and underlines and
 * never notifies. The constructor selects tab 0, so the view starts with one tab highlighted.
 */
package com.garbelor.tourist.business.guide

import android.view.View
import android.widget.FrameLayout

import com.garbelor.tourist.R

import kotlinx.android.synthetic.main.view_instruction_indicator.view.*

class InstructionIndicatorView : FrameLayout {

    @kotlin.jvm.JvmOverloads
    constructor(context: android.content.Context, attrs: android.util.AttributeSet? = null) : super(context, attrs) {
        android.view.LayoutInflater.from(context).inflate(R.layout.view_instruction_indicator, this)
        // Clicking the tab that is already selected does nothing, so the listener hears only real
        // changes.
        layProfile.setOnClickListener {
            if (currentPosition != 0) {
                setCurrentTab(0)
                onTabClickListener?.onTabClicked(0)
            }
        }
        layEvaluate.setOnClickListener {
            if (currentPosition != 1) {
                setCurrentTab(1)
                onTabClickListener?.onTabClicked(1)
            }
        }
        // The scenic-spot area drives index 2, whose label and underline are vTrip and vTripLine.
        layScenicSpot.setOnClickListener {
            if (currentPosition != 2) {
                setCurrentTab(2)
                onTabClickListener?.onTabClicked(2)
            }
        }
        layPost.setOnClickListener {
            if (currentPosition != 3) {
                setCurrentTab(3)
                onTabClickListener?.onTabClicked(3)
            }
        }

        setCurrentTab(0)
    }

    // Holds the last index passed to setCurrentTab. The click handlers read it to skip repeated
    // selections.
    var currentPosition = 0
    var onTabClickListener: OnTabClickListener? = null

    // Can be called from outside without firing onTabClicked. The chosen tab gets one text color
    // and a visible underline. The other three get a second color and INVISIBLE underlines, which
    // keep their layout space. An index outside 0 to 3 is still stored but leaves the styling
    // unchanged.
    fun setCurrentTab(pos: Int) {
        currentPosition = pos

        when (pos) {
            0 -> {
                vProfile.setTextColor(0xFF1F1F1F.toInt())
                vProfileLine.visibility = View.VISIBLE
                vEvaluate.setTextColor(0xFF8F8F8F.toInt())
                vEvaluateLine.visibility = View.INVISIBLE
                vTrip.setTextColor(0xFF8F8F8F.toInt())
                vTripLine.visibility = View.INVISIBLE
                vPost.setTextColor(0xFF8F8F8F.toInt())
                vPostLine.visibility = View.INVISIBLE
            }
            1 -> {
                vProfile.setTextColor(0xFF8F8F8F.toInt())
                vProfileLine.visibility = View.INVISIBLE
                vEvaluate.setTextColor(0xFF1F1F1F.toInt())
                vEvaluateLine.visibility = View.VISIBLE
                vTrip.setTextColor(0xFF8F8F8F.toInt())
                vTripLine.visibility = View.INVISIBLE
                vPost.setTextColor(0xFF8F8F8F.toInt())
                vPostLine.visibility = View.INVISIBLE
            }
            2 -> {
                vProfile.setTextColor(0xFF8F8F8F.toInt())
                vProfileLine.visibility = View.INVISIBLE
                vEvaluate.setTextColor(0xFF8F8F8F.toInt())
                vEvaluateLine.visibility = View.INVISIBLE
                vTrip.setTextColor(0xFF1F1F1F.toInt())
                vTripLine.visibility = View.VISIBLE
                vPost.setTextColor(0xFF8F8F8F.toInt())
                vPostLine.visibility = View.INVISIBLE
            }
            3 -> {
                vProfile.setTextColor(0xFF8F8F8F.toInt())
                vProfileLine.visibility = View.INVISIBLE
                vEvaluate.setTextColor(0xFF8F8F8F.toInt())
                vEvaluateLine.visibility = View.INVISIBLE
                vTrip.setTextColor(0xFF8F8F8F.toInt())
                vTripLine.visibility = View.INVISIBLE
                vPost.setTextColor(0xFF1F1F1F.toInt())
                vPostLine.visibility = View.VISIBLE
            }
        }
    }

    // Receives the index, 0 to 3, of the tab the user switched to by clicking.
    interface OnTabClickListener {
        fun onTabClicked(pos: Int)
    }
}
