/*
 * Builds a horizontal bar of equally wide menu items from a list of titles, each item a title with
 * a small badge over it, and tracks one selected position. setMenus rebuilds the child views and
 * the titles and badges lists, whose indices match the item positions. switchToExpected changes
 * currentPosition, repaints the titles through refreshSelection and then notifies listener.
 * setBadge fills and resizes the badge at an index. Switching and badges check their index against
 * those lists, so nothing happens until setMenus has run.
 */
package com.garbelor.tourist.business

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.Candy

/**
 * 主界面底部菜单。每个菜单项一个标题和一个角标（未读数或红点）。
 */
class PrimaryMenuLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Receives each accepted switch, after the bar has already redrawn the new selection.
     */
    interface OnMenuSwitchListener {
        /**
         * @param arg the value passed to switchToExpected, handed on to the page
         */
        fun onMenuSwitched(position: Int, arg: Any?)
    }

    var listener: OnMenuSwitchListener? = null

    /** -1 until the first switch. */
    var currentPosition = -1
        private set

    /**
     * Index i holds the title of the item at position i, matching badges and the child views; only
     * setMenus fills these lists.
     */
    private val titles = ArrayList<TextView>()
    private val badges = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Color.WHITE)
    }

    fun setMenus(menus: List<String>) {
        // All three are cleared so that a second call replaces the menus instead of appending.
        // currentPosition is kept, so after a shorter list no title may be highlighted.
        removeAllViews()
        titles.clear()
        badges.clear()
        menus.forEachIndexed { position, menu ->
            val item = FrameLayout(context)
            val vTitle = TextView(context).apply {
                text = menu
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            }
            item.addView(vTitle, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            val vBadge = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xffff3b30.toInt())
                }
                visibility = View.GONE
            }
            val size = Candy.convertDpToPx(16f)
            // The badge is anchored top center, then moved 24dp right and 4dp down by the margins,
            // so it overlaps the upper right of the title.
            item.addView(vBadge, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = Candy.convertDpToPx(4f)
                leftMargin = Candy.convertDpToPx(24f)
            })
            // A tap passes ignoreSame as true, so tapping the item already selected does not
            // notify the listener again.
            item.setOnClickListener { switchToExpected(null, position, true) }
            // Width 0 with weight 1 gives every item an equal share of the bar's width.
            addView(item, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            titles.add(vTitle)
            badges.add(vBadge)
        }
        // Applies the current selection colors to the new titles.
        refreshSelection()
    }

    /**
     * Selects the menu at position and tells the listener.
     * @param arg passed on to the listener, for the page to act on (may be null)
     * @param ignoreSame when true, choosing the menu already selected does nothing
     */
    fun switchToExpected(arg: Any?, position: Int, ignoreSame: Boolean) {
        // Out-of-range positions, including any switch made before setMenus, are ignored without
        // changing state.
        if (position < 0 || position >= titles.size) return
        if (ignoreSame && position == currentPosition) return
        currentPosition = position
        refreshSelection()
        // Runs after refreshSelection, so the bar already shows the new selection when the
        // listener runs. With ignoreSame false, choosing the same position notifies again.
        listener?.onMenuSwitched(position, arg)
    }

    /**
     * @param count 0 hides the badge, a negative count shows a dot, otherwise the number (99+)
     */
    fun setBadge(position: Int, count: Int) {
        val vBadge = badges.getOrNull(position) ?: return
        // Example: 5 shows "5" at 16dp, 150 shows "99+", and -1 shows an empty 8dp dot. For 0 the
        // badge is hidden, though its text and size are still set to "0" and 16dp.
        vBadge.visibility = if (count == 0) View.GONE else View.VISIBLE
        vBadge.text = when {
            count < 0 -> ""
            count > 99 -> "99+"
            else -> "$count"
        }
        val size = Candy.convertDpToPx(if (count < 0) 8f else 16f)
        // Assigning layoutParams back, rather than only mutating them, makes the view lay out
        // again at the new size.
        vBadge.layoutParams = vBadge.layoutParams.apply {
            width = size
            height = size
        }
    }

    private fun refreshSelection() {
        titles.forEachIndexed { i, vTitle ->
            vTitle.setTextColor(if (i == currentPosition) 0xff1f1f1f.toInt() else 0xff999999.toInt())
            // isFakeBoldText changes the paint directly, which does not redraw the view by itself,
            // so the invalidate below is needed.
            vTitle.paint.isFakeBoldText = i == currentPosition
            vTitle.invalidate()
        }
    }
}
