/*
 * Fills the header area of a guide profile: the cover and avatar images, the name, level, gender
 * and dishonesty icons, a one-line info summary, the angel badge, the motto, and two scores, each
 * shown as text and as a bar. The init block inflates the layout and caches the scroll container
 * and content views. set() does all of the binding in one pass from the given GuideInfo. It keeps
 * no other state apart from gi.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.business.live.ScoreView4
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.spReadInt
import com.garbelor.tourist.toDecimal

class GuideInfoTopLayout(mContext: Context, attrs: AttributeSet?) : LinearLayout(mContext, attrs) {

    lateinit var gi: GuideInfo
    lateinit var vNestedScroll: NestedScrollView
    lateinit var layContent: LinearLayout

    init {
        LayoutInflater.from(mContext).inflate(R.layout.guide_info_top_layout, this)
        // These are looked up once after inflation, so callers can reach the scroll container and
        // the content area directly.
        vNestedScroll = findViewById(R.id.vNestedScroll)
        layContent = findViewById(R.id.layContent)
    }

    fun set(guideInfo: GuideInfo) {
        gi = guideInfo
        // The cover image falls back to the blurred cover resource.
        gi.lifeIcon.asImageInto(findViewById(R.id.vCover), GlideOptions.Origin, R.mipmap.live_scenic_cover_blur)
        gi.icon.asImageInto(findViewById(R.id.vAvatar), GlideOptions.Circle)
        findViewById<TextView>(R.id.vDisplayName).text = gi.displayName(12)
        findViewById<ImageView>(R.id.vLevel).setImageResource(gi.lvRes())
        // Only 1 maps to the male icon; any other value shows the female icon.
        findViewById<ImageView>(R.id.vGender).setImageResource(when (gi.gender) {
            1 -> R.mipmap.gender_male
            else -> R.mipmap.gender_female
        })

        // The badge is visible only for the value 1; any other value hides it and frees its space.
        findViewById<ImageView>(R.id.vDishonesty).visibility = when (gi.isDishonesty) {
            1 -> View.VISIBLE
            else -> View.GONE
        }

        // The summary starts with the location, then adds the birthday info and the tour time,
        // each only when non-empty and each after a space. For example, location "A", empty
        // birthday info and tour time "B" give "A B带团经验".
        var info = gi.location
        val birthInfo = gi.birthdayInfo()
        if (birthInfo.isNotEmpty()) {
            info += " $birthInfo"
        }
        val tt = gi.tourTime()
        if (tt != null && tt.isNotEmpty()) {
            info += " ${tt}带团经验"
        }
        findViewById<TextView>(R.id.vInfo).text = info

        // Angel badge shows only while the activity is on and the guide is certified
        if (0 == gi.spReadInt("ACTIVITY", "ANGEL_STATUS")) {
            findViewById<ImageView>(R.id.vExplainAngel).visibility = (View.GONE)
        } else {
            // When the flag is nonzero, any angel status other than certified hides the badge.
            when (gi.angelStatus) {
                GuideInfo.ANGEL_STATUS_CERT_CERTED -> {
                    findViewById<ImageView>(R.id.vExplainAngel).visibility = (View.VISIBLE)
                }
                else -> {
                    findViewById<ImageView>(R.id.vExplainAngel).visibility = (View.GONE)
                }
            }
        }


        // A null or empty motto is replaced by fixed placeholder text.
        findViewById<TextView>(R.id.vMotto).text = if (gi.lifeMotto.isNullOrEmpty())
            "这位同学很懒，什么也没有写~"
        else
            gi.lifeMotto
        try {
            // A score appears as text only when it is non-empty and parses to a nonzero number, so
            // "0" shows the grey placeholder. A non-numeric string makes toFloat throw, and the
            // catch below then skips every remaining step in this block.
            if (gi.abilityScore?.isNotEmpty() == true && gi.abilityScore!!.toFloat() != 0F) {
                findViewById<TextView>(R.id.vScoreText1).text = (gi.abilityScore!!.toFloat().toDecimal())
                // The colours are Long literals converted with toInt, since an opaque ARGB value
                // such as 0xff000000 is too large for a positive Int literal. Real scores are
                // black and the placeholder is grey.
                findViewById<TextView>(R.id.vScoreText1).setTextColor(0xff000000.toInt())
            }else{
                findViewById<TextView>(R.id.vScoreText1).text = ("暂无评分")
                findViewById<TextView>(R.id.vScoreText1).setTextColor(0xff808080.toInt())
            }
            if (gi.serverScore?.isNotEmpty() == true && gi.serverScore!!.toFloat() != 0f) {
                findViewById<TextView>(R.id.vScoreText2).text = gi.serverScore!!.toFloat().toDecimal()
                findViewById<TextView>(R.id.vScoreText2).setTextColor(0xff000000.toInt())
            }else{
                findViewById<TextView>(R.id.vScoreText2).text = ("暂无评分")
                findViewById<TextView>(R.id.vScoreText2).setTextColor(0xff808080.toInt())
            }

            // Runs even after the placeholder branch; a null or non-numeric score sets its bar
            // to zero.
            findViewById<ScoreView4>(R.id.vScore1).set(gi.abilityScore?.toFloatOrNull() ?: 0F)
            findViewById<ScoreView4>(R.id.vScore2).set(gi.serverScore?.toFloatOrNull() ?: 0F)
        } catch (e: java.lang.Exception) {
            // After an exception, the score views not yet reached keep whatever they showed
            // before.
            e.printStackTrace()
        }
    }
}
