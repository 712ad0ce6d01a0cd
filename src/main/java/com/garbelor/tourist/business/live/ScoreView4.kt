/*
 * Shows a row of five star images that the user can tap to give a whole-number score from 1 to 5,
 * or that can display a read-only fractional average using half stars. The constructor inflates
 * the view_score4 layout, applies an optional horizontal padding from XML attributes and wires a
 * click handler to each star. A tap on star n runs set(n) to redraw the stars, then reports n to
 * the registered OnScoreClickListener. set(Float) draws the average and disables the view, so
 * later taps are ignored. Both set methods paint the same five images, so whichever runs last
 * decides what is shown.
 */
package com.garbelor.tourist.business.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.garbelor.tourist.R
import com.garbelor.tourist.view.RatioImageView
import kotlinx.android.synthetic.main.view_score4.view.*

class ScoreView4(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /** 当前分数 */
    var currScore: Int = 0

    /** 当前平均分数 */
    var currAvgScore: Float = 0f

    // Listener told about a tap after the stars have already been redrawn. It stays null until
    // setOnScoreClickListener is called, and until then taps only update the display.
    private var cb: OnScoreClickListener? = null

    init {
        // The layout must be inflated into this view before any vScoreItem reference below is
        // used, because those references look up children of this view.
        LayoutInflater.from(context).inflate(R.layout.view_score4, this)

        context.obtainStyledAttributes(attrs, R.styleable.RatioView).apply {
            // Reads the attribute at index 0 of the RatioView styleable as a pixel size. The value
            // -1 is returned when the attribute is not set.
            val itemPadding = getDimensionPixelSize(0, -1)
            recycle()
            // The value is copied to a local before recycle, so the typed array is not touched
            // afterwards. A value of 0 still counts and sets the stars' side padding to zero.
            if (itemPadding >= 0) {
                setItemPadding(itemPadding)
            }
        }

        vScoreItem1.setOnClickListener(object : OnClickListener {
            override fun onClick(it: View) {
                // set(Float) turns isEnabled off, so once an average is shown, taps neither change
                // the stars nor reach the listener.
                if (isEnabled) {
                    set(1)
                    // The listener gets the same literal passed to set, so each star always
                    // reports its own position from 1 to 5.
                    cb?.onScoreClick(1)
                }
            }
        })
        vScoreItem2.setOnClickListener(object : OnClickListener {
            override fun onClick(it: View) {
                if (isEnabled) {
                    set(2)
                    cb?.onScoreClick(2)
                }
            }
        })
        vScoreItem3.setOnClickListener(object : OnClickListener {
            override fun onClick(it: View) {
                if (isEnabled) {
                    set(3)
                    cb?.onScoreClick(3)
                }
            }
        })
        vScoreItem4.setOnClickListener(object : OnClickListener {
            override fun onClick(it: View) {
                if (isEnabled) {
                    set(4)
                    cb?.onScoreClick(4)
                }
            }
        })
        vScoreItem5.setOnClickListener(object : OnClickListener {
            override fun onClick(it: View) {
                if (isEnabled) {
                    set(5)
                    cb?.onScoreClick(5)
                }
            }
        })
    }

    // Replaces any earlier listener, because only one is kept.
    fun setOnScoreClickListener(listener: OnScoreClickListener) {
        cb = listener
    }

    // Gives every star the same left and right padding and sets top and bottom padding to 0, which
    // overrides any vertical padding from the layout.
    private fun setItemPadding(p: Int) {
        vScoreItem1.setPadding(p, 0, p, 0)
        vScoreItem2.setPadding(p, 0, p, 0)
        vScoreItem3.setPadding(p, 0, p, 0)
        vScoreItem4.setPadding(p, 0, p, 0)
        vScoreItem5.setPadding(p, 0, p, 0)
    }

    // Shows a whole-number score: the first s stars use the pressed image and the rest use the
    // normal image. It does not change isEnabled or currAvgScore.
    fun set(s: Int) {
        currScore = s
        // Out-of-range input is clamped, not rejected. For example, set(7) stores and shows 5, and
        // set(-2) stores 0 with all stars empty.
        if (currScore < 0) {
            currScore = 0
        } else if (currScore > 5) {
            currScore = 5
        }
        when (currScore) {
            0 -> {
                vScoreItem1.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem2.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            1 -> {
                vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem2.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            2 -> {
                vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            3 -> {
                vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
                vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            4 -> {
                vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem4.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            5 -> {
                vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem4.setImageResource(R.mipmap.evaluation_star_pressed)
                vScoreItem5.setImageResource(R.mipmap.evaluation_star_pressed)
            }
        }
    }

    // Shows an average in thirds of a star. Each whole-star band is split at .33 and .66: a
    // fraction above .33 and up to .66 adds a half star, and a fraction above .66 fills the next
    // star completely.
    fun set(average: Float) {
        // Disabling here makes the row display-only. set(Int) does not re-enable it, so a caller
        // that wants taps again must set isEnabled back to true itself.
        isEnabled = false
        currAvgScore = average
        // Clamped to the range 0 to 5 before the thresholds, so any value of 5 or more shows five
        // full stars and any negative value shows none.
        if (currAvgScore < 0) {
            currAvgScore = 0f
        } else if (currAvgScore > 5) {
            currAvgScore = 5f
        }
        // Thresholds are checked from the top down and every comparison is strict. For example,
        // 3.5 fails the tests for 4.66, 4.33 and 3.66 but passes 3.33, so it shows three pressed
        // stars, a half fourth star and an empty fifth. A value of 3.8 passes 3.66 and shows four
        // full stars.
        if (currAvgScore > 4.66) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_pressed)
        } else if (currAvgScore > 4.33) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_half)
        } else if (currAvgScore > 3.66) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 3.33) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_half)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 2.66) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 2.33) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_half)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 1.66) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 1.33) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_half)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 0.66) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_pressed)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else if (currAvgScore > 0.33) {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_half)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        } else {
            vScoreItem1.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem2.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem3.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem4.setImageResource(R.mipmap.evaluation_star_normal)
            vScoreItem5.setImageResource(R.mipmap.evaluation_star_normal)
        }
    }

    // The owner implements this to learn the score a tap selected. It is called only for taps
    // while the view is enabled, never for set calls made in code.
    interface OnScoreClickListener {
        fun onScoreClick(currScore: Int)
    }
}
