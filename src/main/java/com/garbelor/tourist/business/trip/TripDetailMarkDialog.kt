/*
 * A bottom dialog listing a trip's days, built only through Builder, since the constructor is
 * private. setListener and setGroupInfo store values in a Params holder. create then makes the
 * dialog, shapes its window and inflates one row per day. Tapping a row dismisses the dialog
 * first, then reports the day and its list position to the listener.
 */
package com.garbelor.tourist.business.trip

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.convertToTimeInfo

/**
 * 行程目录：按天列出行程，点击某天后回调并关闭
 */
class TripDetailMarkDialog private constructor(context: Context, themeId: Int) : Dialog(context, themeId) {

    interface ItemClickListener {
        fun onTripDailyMarkClick(view: View, tripDailyEntity: TripDailyEntity, position: Int)
    }

    /**
     * Collects Builder settings until create. dailyList defaults to empty, which gives a dialog
     * with no rows.
     */
    internal class Params {
        lateinit var mContext: Context
        internal var listener: ItemClickListener? = null
        internal var dailyList: List<TripDailyEntity> = emptyList()
    }

    class Builder(context: Context) {
        internal val p = Params()

        init {
            p.mContext = context
        }

        fun setListener(listener: ItemClickListener): Builder {
            p.listener = listener
            return this
        }

        fun setGroupInfo(dailyList: List<TripDailyEntity>): Builder {
            p.dailyList = dailyList
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): TripDetailMarkDialog {
            // Each create call builds a new dialog from the same Params.
            val dialog = TripDetailMarkDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)

            dialog.window?.also { window ->
                window.setWindowAnimations(R.style.Animation_Bottom_Rising)
                // Zero decor padding together with a MATCH_PARENT width lets the sheet span the
                // full screen width.
                window.decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.BOTTOM)
            }

            // Inflated without a parent; setContentView attaches it to the dialog.
            val mLayoutView = LayoutInflater.from(p.mContext).inflate(R.layout.trip_detail_mark_dialog, null)
            val layDays = mLayoutView.findViewById<LinearLayout>(R.id.layDays)
            p.dailyList.forEachIndexed { position, entity ->
                val item = LayoutInflater.from(p.mContext).inflate(R.layout.trip_detail_mark_item, layDays, false)
                // "第1天 03月05日"; the date uses the same format as the trip list.
                item.findViewById<TextView>(R.id.vDay).text = "第${entity.idx + 1}天"
                item.findViewById<TextView>(R.id.vDate).text = entity.groupDate.convertToTimeInfo("MM-dd_CH_without_zero")
                item.setOnClickListener {
                    dialog.dismiss()
                    // position is the row's index in dailyList and can differ from the day's idx.
                    p.listener?.onTripDailyMarkClick(it, entity, position)
                }
                layDays.addView(item)
            }
            mLayoutView.findViewById<View>(R.id.vClose).setOnClickListener { dialog.dismiss() }

            dialog.setContentView(mLayoutView)
            // Touching outside or pressing back closes the dialog without calling the listener.
            dialog.setCanceledOnTouchOutside(true)
            dialog.setCancelable(true)
            return dialog
        }
    }
}
