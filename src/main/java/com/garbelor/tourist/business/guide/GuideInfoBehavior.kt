/*
 * A CoordinatorLayout behavior that places a paged layout under a top layout and moves both
 * together by translationY as the user scrolls. On the first layout pass, or when reLayout is set,
 * it sizes the page to fill the screen below a fixed top offset and records two limits: how far
 * the top may move up before the page sticks, and the inner scroll position at which moving
 * starts. Nested pre-scroll events then shift both views by the same delta, so the gap between
 * them stays constant. While a gesture's vertical travel exceeds a small slop, pager swiping is
 * disabled until the nested scroll stops. onLayoutChild must run before any scroll callback,
 * because it assigns the lateinit views.
 */
package com.garbelor.tourist.business.guide

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.loge
import com.garbelor.tourist.view.ViewPager2

class GuideInfoBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<GuideInfoPageLayout>(context, attrs) {

    private lateinit var layPage: GuideInfoPageLayout
    private lateinit var vPager: ViewPager2
    private lateinit var layTop: GuideInfoTopLayout
    /**
     * The y at which the page sticks: the status bar height plus the title height.
     */
    private val pageTopOffset = Candy.statusBarHeight + App.get().resources.getDimensionPixelSize(com.garbelor.tourist.R.dimen.title_height)
    private var edgeTopStickyY: Int = 0
    private var edgeScrollY: Int = 0
    var reLayout = false
    private var menuHeight = convertDpToPx(this, 48f)

    override fun onLayoutChild(parent: CoordinatorLayout, child: GuideInfoPageLayout, layoutDirection: Int): Boolean {
        layPage = child
        vPager = child.findViewById<ViewPager2>(R.id.vPager)
        layTop = parent.findViewById<GuideInfoTopLayout>(R.id.layTop)
        val lpPage = layPage.layoutParams as CoordinatorLayout.LayoutParams
        // -1 is MATCH_PARENT. For example, a screen height of 1920, menuHeight 144 and offset 240
        // give a page height of 1536.
        if (lpPage.height == -1 || reLayout) {
            reLayout = false
            lpPage.height = Candy.screenHeight - menuHeight - pageTopOffset
            layPage.layoutParams = lpPage
            layPage.translationY = layTop.layContent.height.toFloat()
            // For example, content 900 with offset 240 lets the top move up 660, which leaves the
            // page at 900 - 660 = 240.
            edgeTopStickyY = layTop.layContent.height - pageTopOffset
            edgeScrollY = layTop.layContent.height - layTop.height
            if (edgeScrollY < 0) edgeScrollY = 0
            // Returning true skips the coordinator's default layout of the child on this pass.
            return true
        }
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: GuideInfoPageLayout, dependency: View): Boolean {
        // Depending on layTop makes the page lay out after layTop, whose heights onLayoutChild
        // reads.
        return dependency.id == com.garbelor.tourist.R.id.layTop
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: GuideInfoPageLayout, dependency: View): Boolean {
        return true
    }

    private var verticalPagingTouch = 0
    private var horizontalPagingTouch = 0
    private val pagingTouchSlop = convertDpToPx(this, 5f)

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        loge(this, "guide info behavior onNestedPreScroll dx " + dx + "   #dy " + dy)

        horizontalPagingTouch += dx
        verticalPagingTouch += dy
        // Vertical travel accumulates over the gesture; once it passes the slop, horizontal paging
        // is locked.
        if (vPager.isScrollable() && Math.abs(verticalPagingTouch) > pagingTouchSlop) {
            vPager.setScrollable(false)
        }

        if (target is NestedScrollView) {
            val pageTabTopSticky = pageTopOffset
            // The views start moving up only when the top's inner scroll has reached edgeScrollY;
            // moving past the limit clamps both views to the sticky pose.
            if (layTop.vNestedScroll.scrollY >= edgeScrollY && dy > 0) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = pageTabTopSticky.toFloat()
                }
            } else if (dy < 0) {
                if (layTop.translationY < 0) {
                    layTop.translationY -= dy
                    layPage.translationY -= dy
                    // The downward scroll is reported as consumed, so the scrolling child does not
                    // also scroll.
                    consumed[1] = dy
                    if (layTop.translationY > 0) {
                        layTop.translationY = 0f
                        // Fully expanded, the page sits right under layTop's content.
                        layPage.translationY = layTop.layContent.height.toFloat()
                    }
                }
            }
        } else if (target is RecyclerView) {
            val pageTabTopSticky = pageTopOffset
            // While the page is below its sticky y, every dy moves both views and is consumed,
            // clamped between sticky and fully expanded.
            if (layPage.translationY > pageTabTopSticky) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                consumed[1] = dy
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = pageTabTopSticky.toFloat()
                } else if (layTop.translationY > 0) {
                    layTop.translationY = 0f
                    layPage.translationY = layTop.layContent.height.toFloat()
                }
            } else if (!layPage.canScrollVertically() && dy < 0) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                consumed[1] = dy
            }
        }

        // The listener is notified after every pre-scroll, whichever branch ran.
        scrollingCb?.onNestedPreScroll()
    }

    var scrollingCb: OnScrollChangeListener? = null

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, target: View, velocityX: Float, velocityY: Float): Boolean {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, target: View, type: Int) {
        verticalPagingTouch = 0
        // Paging is re-enabled and the accumulators reset, so each gesture measures its slop from
        // zero.
        vPager.setScrollable(true)
        horizontalPagingTouch = 0
    }

    interface OnScrollChangeListener {
        fun onNestedPreScroll()
    }

}
