/*
 * A five-star style rating control: it inflates view_score into itself, and each of its five
 * images sets the score to its own position when tapped. It then notifies cb. All drawing goes
 * through set, which clamps the value to 0..5 and repaints every image. The score field and the
 * images only stay in step when changes go through set. Taps do nothing while this view is
 * disabled.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.garbelor.tourist.R

/**
 * AttributeSet is non-null here, so the view is built from XML inflation or with attributes passed
 * in explicitly.
 */
class ScoreView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Current rating, kept in 0..5 by set. Assigning it directly skips both the clamping and the
     * repaint.
     */
    var score: Int = 0
    /**
     * Called after a tap has changed the score, with this ScoreView as the argument. If it is
     * null, taps still update the score but nobody is notified.
     */
    var cb: View.OnClickListener? = null

    init {
        // Inflating with this as the root attaches the layout's children, which lets the
        // findViewById calls below find vScore1 to vScore5.
        LayoutInflater.from(context).inflate(R.layout.view_score, this)
        // Tapping the nth image checks the enabled state of the whole ScoreView, not the image,
        // then sets the score to n.
        findViewById<ImageView>(R.id.vScore1).setOnClickListener {
            if (isEnabled) {
                set(1)
                // Runs after set, so the listener sees the updated score.
                cb?.onClick(this)
            }
        }
        findViewById<ImageView>(R.id.vScore2).setOnClickListener {
            if (isEnabled) {
                set(2)
                cb?.onClick(this)
            }
        }
        findViewById<ImageView>(R.id.vScore3).setOnClickListener {
            if (isEnabled) {
                set(3)
                cb?.onClick(this)
            }
        }
        findViewById<ImageView>(R.id.vScore4).setOnClickListener {
            if (isEnabled) {
                set(4)
                cb?.onClick(this)
            }
        }
        findViewById<ImageView>(R.id.vScore5).setOnClickListener {
            if (isEnabled) {
                set(5)
                cb?.onClick(this)
            }
        }
        // Gives the control its starting look: score 0 with all five images in the normal
        // drawable.
        this.set(0)
    }

    /**
     * Clamps before drawing, so set(7) stores 5 and selects all five images, and set(-2) stores 0
     * and selects none.
     */
    fun set(s: Int) {
        score = s
        if (score < 0) {
            score = 0
        } else if (score > 5) {
            score = 5
        }
        // Images 1 through score get the selected drawable and the rest get normal; for example,
        // score 3 selects the first three and leaves images 4 and 5 normal.
        when (score) {
            0 -> {
                findViewById<ImageView>(R.id.vScore1).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore2).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore3).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore4).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore5).setImageResource(R.mipmap.account_score_normal)
            }
            1 -> {
                findViewById<ImageView>(R.id.vScore1).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore2).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore3).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore4).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore5).setImageResource(R.mipmap.account_score_normal)
            }
            2 -> {
                findViewById<ImageView>(R.id.vScore1).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore2).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore3).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore4).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore5).setImageResource(R.mipmap.account_score_normal)
            }
            3 -> {
                findViewById<ImageView>(R.id.vScore1).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore2).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore3).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore4).setImageResource(R.mipmap.account_score_normal)
                findViewById<ImageView>(R.id.vScore5).setImageResource(R.mipmap.account_score_normal)
            }
            4 -> {
                findViewById<ImageView>(R.id.vScore1).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore2).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore3).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore4).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore5).setImageResource(R.mipmap.account_score_normal)
            }
            5 -> {
                findViewById<ImageView>(R.id.vScore1).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore2).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore3).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore4).setImageResource(R.mipmap.account_score_selected)
                findViewById<ImageView>(R.id.vScore5).setImageResource(R.mipmap.account_score_selected)
            }
        }
    }
}
