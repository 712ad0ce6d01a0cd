/*
 * Keeps a page layout stacked under a top layout inside a CoordinatorLayout and moves both views
 * by translationY as nested scrolls arrive. onLayoutChild sizes the page, caches the views and
 * records two scroll edges from the top layout's content height. onNestedPreScroll then shifts
 * both views by dy and clamps them between a pinned position and a fully restored position.
 * onStopNestedScroll clears the per-gesture counters. Layout must run before any nested scroll,
 * because the lateinit view fields are set there.
 */
package com.garbelor.tourist.business.live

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

class LiveScenicSpotBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<LiveScenicSpotPageLayout>(context, attrs) {

  private lateinit var layPage: LiveScenicSpotPageLayout
  private lateinit var vPager: ViewPager2
  private lateinit var layTop: LiveScenicSpotTopLayout
  /**
   * Space above the page: the title height, plus the status bar height when the status bar is
   * translucent.
   */
  private var pageTopOffset: Int = 0
  /**
   * How far layTop may move up, equal to its content height; at that limit the page sits at
   * translationY 0.
   */
  private var edgeTopStickyY: Int = 0
  /**
   * Inner scroll position of layTop's scroll view beyond which upward drags move the views,
   * floored at 0; for example, content 800 and top 600 give 200.
   */
  private var edgeScrollY: Int = 0
  var scrollingCb: OnScrollChangeListener? = null
  /**
   * Setting this true makes the next onLayoutChild resize the page and reset its translation, as
   * on the first layout.
   */
  var reLayout: Boolean = false

  override fun layoutDependsOn(parent: CoordinatorLayout, child: LiveScenicSpotPageLayout, dependency: View): Boolean {
    return dependency.id == R.id.layTop
  }

  /**
   * Nothing is moved here, yet every dependency change is reported as a change of the child.
   */
  override fun onDependentViewChanged(parent: CoordinatorLayout, child: LiveScenicSpotPageLayout, dependency: View): Boolean {
    return true
  }

  override fun onLayoutChild(parent: CoordinatorLayout, child: LiveScenicSpotPageLayout, layoutDirection: Int): Boolean {
    // The lateinit fields are cached here, so any scroll callback that runs before the first
    // layout would throw.
    layPage = child
    vPager = child.findViewById(R.id.vPager)
    layTop = parent.findViewById(R.id.layTop)
    val lpPage = (layPage.layoutParams as CoordinatorLayout.LayoutParams)
    // 首次布局（高度为MATCH_PARENT）或要求重新布局时，计算页面高度和初始偏移
    if (lpPage.height == ViewGroup.LayoutParams.MATCH_PARENT || reLayout) {
      pageTopOffset = if (parent.activity().base().isTranslucentStatus) {
        Candy.statusBarHeight + App.get().resources.getDimensionPixelSize(R.dimen.title_height)
      } else {
        App.get().resources.getDimensionPixelSize(R.dimen.title_height)
      }
      reLayout = false
      // For example, screen 1920, title 144 and status bar 72 give an offset of 216 and a height
      // of 1704.
      lpPage.height = Candy.screenHeight - pageTopOffset
      layPage.layoutParams = lpPage
      loge("initial lpPage.height ${lpPage.height}   layTop.layContent.height.toFloat() ${layTop.layContent.height.toFloat()}")
      layPage.translationY = layTop.layContent.height.toFloat()
      edgeTopStickyY = layTop.layContent.height
      edgeScrollY = layTop.layContent.height - layTop.height
      if (edgeScrollY < 0) edgeScrollY = 0
      return true
    }
    // After the first pass the height is no longer MATCH_PARENT, so later layouts use the default
    // path unless reLayout is set.
    return super.onLayoutChild(parent, child, layoutDirection)
  }

  override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: LiveScenicSpotPageLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
    return true
  }

  private var horizontalPagingTouch = 0
  private var verticalPagingTouch = 0
  private val pagingTouchSlop = convertDpToPx(5f).toInt()
  override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: LiveScenicSpotPageLayout, target: View,
                                 dx: Int, dy: Int, consumed: IntArray, type: Int) {
    horizontalPagingTouch += dx
    verticalPagingTouch += dy
    // The counter sums signed dy, so a drag past 5dp disables horizontal paging until the gesture
    // stops; back-and-forth motion can cancel out.
    if (vPager.isScrollable && Math.abs(verticalPagingTouch) > pagingTouchSlop) {
      vPager.isScrollable = false
    }
    if (target is NestedScrollView) { // 滑上去改变topView，滑下来改变topView
      val pageTabTopSticky = 0
      // Consumed is not set here, so the scroll view also scrolls by the same dy while both views
      // move up.
      if (layTop.vNestedScroll.scrollY >= edgeScrollY && dy > 0) {
        layTop.translationY = layTop.translationY - dy
        layPage.translationY = layPage.translationY - dy
        // Clamp example: edge 800, translation -790, dy 20 gives -810, which is clamped to -800
        // with the page pinned at 0.
        if (layTop.translationY < -edgeTopStickyY) {
          layTop.translationY = -edgeTopStickyY.toFloat()
          layPage.translationY = pageTabTopSticky.toFloat()
        }
      } else if (dy < 0) {
        // Downward drags are fully consumed only while layTop is partly hidden; otherwise the
        // scroll view keeps them.
        if (layTop.translationY < 0) {
          layTop.translationY = layTop.translationY - dy
          layPage.translationY = layPage.translationY - dy
          consumed[1] = dy
          if (layTop.translationY > 0) {
            layTop.translationY = 0f
            // On full restore the page sits at the content height, as at layout.
            layPage.translationY = layTop.layContent.height.toFloat()
          }
        }
      }
    } else if (target is RecyclerView) {
      val pageTabTopSticky = 0
      loge("live scenicSpot behavior target is RecyclerView root [${layPage.translationY}  ${pageTopOffset}]")
      // Until the page reaches 0, every dy in either direction is consumed and moves both views,
      // bounded at the pinned and restored positions.
      if (layPage.translationY > pageTabTopSticky) {
        layTop.translationY = layTop.translationY - dy
        layPage.translationY = layPage.translationY - dy
        consumed[1] = dy
        loge("live scenicSpot behavior target is RecyclerView [${layTop.translationY}  ${edgeTopStickyY}]")
        if (layTop.translationY < -edgeTopStickyY) {
          layTop.translationY = -edgeTopStickyY.toFloat()
          layPage.translationY = pageTabTopSticky.toFloat()
          loge("live scenicSpot behavior onNestedPreScroll layTop ${layTop.translationY}   #dy $${layPage.translationY}")
        } else if (layTop.translationY > 0) {
          layTop.translationY = 0f
          layPage.translationY = layTop.layContent.height.toFloat()
          loge("live scenicSpot behavior onNestedPreScroll layTop ${layTop.translationY}   #dy $${layPage.translationY}")
        }
      } else if (!layPage.canScrollVertically() && dy < 0) { // 如果child根本不能向上滑，那么外部layout直接滑回即可。
        // There is no clamp on this path; the page leaves 0, so the next call takes the branch
        // above.
        layTop.translationY = layTop.translationY - dy
        layPage.translationY = layPage.translationY - dy
        consumed[1] = dy
      }
    }
    // Fires on every pre-scroll, whether or not anything moved.
    scrollingCb?.onNestedPreScroll()
  }

  override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: LiveScenicSpotPageLayout, target: View,
                                velocityX: Float, velocityY: Float): Boolean {
    return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
  }

  override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: LiveScenicSpotPageLayout, target: View, type: Int) {
    // Resetting here makes the next gesture count its slop from zero with paging enabled again.
    verticalPagingTouch = 0
    vPager.isScrollable = true
    horizontalPagingTouch = 0
  }

  interface OnScrollChangeListener {
    fun onNestedPreScroll()
  }
}
