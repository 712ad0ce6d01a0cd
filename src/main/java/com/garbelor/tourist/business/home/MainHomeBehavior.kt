/*
 * Moves a paged list container and a top header view together in response to nested vertical
 * scrolls inside a CoordinatorLayout. On layout it sizes the page to fill the screen below a title
 * area and a bottom menu, and places it just under the header's content. During each pre-scroll it
 * shifts both views by the same dy, clamping so that the header stops at a sticky edge or returns
 * to rest. It also turns off pager swiping once vertical drag passes a slop, turns it back on when
 * the scroll stops, and notifies scrollingCb after every pre-scroll.
 */
package com.garbelor.tourist.business.home

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.base
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.loge
import com.garbelor.tourist.view.ViewPager2

class MainHomeBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<MainHomePageLayout>(context, attrs) {

    var scrollingCb: OnScrollChangeListener? = null
    private lateinit var layPage: MainHomePageLayout
    private lateinit var layTop: MainHomeTopLayout
    /**
     * When set, the next onLayoutChild recomputes sizes even if the page height is no longer
     * MATCH_PARENT; it is cleared after that pass.
     */
    var reLayout = false
    private lateinit var vPager: ViewPager2
    private val primaryMenuHeight = convertDpToPx(this, 53F)    // primary menu height
    private var horizontalPagingTouch = 0
    /**
     * The dy summed since the nested scroll began, compared against pagingTouchSlop and reset to
     * zero in onStopNestedScroll.
     */
    private var verticalPagingTouch = 0
    private val pagingTouchSlop = convertDpToPx(this, 5F)
    /**
     * The y at which the page sticks once the header is fully pushed up: the title height, plus
     * the status bar height when the status bar is translucent.
     */
    private var pageTopOffset = 0
    /**
     * The largest upward shift of the header. With content 900 and offset 300, the header moves up
     * at most 600, leaving the page at 900 - 600 = 300, which is pageTopOffset.
     */
    private var edgeTopStickyY = 0
    /**
     * The scrollY the header's own NestedScrollView must reach before the header itself starts
     * moving.
     */
    private var edgeScrollY = 0

    override fun onLayoutChild(parent: CoordinatorLayout, child: MainHomePageLayout, layoutDirection: Int): Boolean {
        layPage = child
        vPager = child.findViewById(R.id.vPager)!!
        layTop = parent.findViewById(R.id.layTop)!!
        val lpPage = layPage.layoutParams as CoordinatorLayout.LayoutParams
        // Only the first layout, while the height is still MATCH_PARENT, or a requested relayout
        // sets sizes here; later passes use the default layout and keep the height set earlier.
        return if (lpPage.height == ViewGroup.LayoutParams.MATCH_PARENT || reLayout) {
            pageTopOffset = if (parent.activity().base().isTranslucentStatus) Candy.statusBarHeight + App.get().resources.getDimensionPixelSize(R.dimen.title_height)
            else App.get().resources.getDimensionPixelSize(R.dimen.title_height)
            reLayout = false
            // set list content view to full content height
            lpPage.height = Candy.screenHeight - primaryMenuHeight - pageTopOffset
            layPage.layoutParams = lpPage
            layPage.translationY = layTop.layContent.height.toFloat()
            edgeTopStickyY = layTop.layContent.height - pageTopOffset
            edgeScrollY = layTop.layContent.height - layTop.height
            if (edgeScrollY < 0) edgeScrollY = 0  // top content shorter than the top view
            true
        } else super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: MainHomePageLayout, dependency: View) = dependency.id == R.id.layTop

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: MainHomePageLayout, dependency: View): Boolean {
        return true
    }

    /**
     * Accepts every nested scroll on any axis, so every drag reaches onNestedPreScroll.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, directTargetChild: View, target: View, axes: Int, type: Int) = true

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        horizontalPagingTouch += dx
        verticalPagingTouch += dy
        // After about 5dp of accumulated vertical drag, the pager stops horizontal paging for the
        // rest of this gesture.
        if (vPager.isScrollable && Math.abs(verticalPagingTouch) > pagingTouchSlop) vPager.isScrollable = false
        if (target is NestedScrollView) {
            val pageTabTopSticky = pageTopOffset
            // dy is not written to consumed here, so the header's scroll view still scrolls by the
            // same amount while both views move.
            if (layTop.vNestedScroll.scrollY >= edgeScrollY && dy > 0) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = pageTabTopSticky.toFloat()
                }
            } else if (dy < 0 && layTop.translationY < 0) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                consumed[1] = dy
                if (layTop.translationY > 0) {
                    layTop.translationY = 0f
                    // The page is put back directly under the top content.
                    layPage.translationY = layTop.layContent.height.toFloat()
                }
            }
        } else if (target is RecyclerView) {
            val pageTabTopSticky = pageTopOffset
            // Until the page reaches its sticky position, list scrolling is turned into moving
            // both views, and the list itself stays put.
            if (layPage.translationY > pageTabTopSticky) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                consumed[1] = dy
                loge(this, "home behavior target is RecyclerView [${layTop.translationY}  $edgeTopStickyY]")
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = pageTabTopSticky.toFloat()
                    loge(this, "home behavior onNestedPreScroll layTop ${layTop.translationY}   #dy $${layPage.translationY}")
                } else if (layTop.translationY > 0) {
                    layTop.translationY = 0f
                    layPage.translationY = layTop.layContent.height.toFloat()
                    loge(this, "home behavior onNestedPreScroll layTop ${layTop.translationY}   #dy $${layPage.translationY}")
                }
            } else {
                // check page can scroll and content view to bottom
                if (!layPage.canScrollVertically() && dy < 0) {
                    layTop.translationY -= dy
                    layPage.translationY -= dy
                    consumed[1] = dy
                }
            }
        }
        scrollingCb?.onNestedPreScroll()
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, target: View, velocityX: Float, velocityY: Float): Boolean
            = super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)

    /**
     * Ends the gesture: clears the drag totals and lets the pager swipe again.
     */
    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, target: View, type: Int) {
        verticalPagingTouch = 0
        vPager.isScrollable = true
        horizontalPagingTouch = 0
    }

    /**
     * Called after each nested pre-scroll, whether or not the views moved.
     */
    interface OnScrollChangeListener {
        fun onNestedPreScroll()
    }

}
