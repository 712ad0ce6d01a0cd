/*
 * Lets touch paging of a ViewPager be turned off and on again. While scrollable is false, both
 * touch hooks return false without calling the superclass, so the pager neither takes a drag from
 * its children nor turns the page. It starts scrollable, and setCurrentItem still changes pages
 * either way.
 */
package com.garbelor.tourist.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by touch can be switched off, so a CoordinatorLayout behavior can keep
 * a vertical drag from also turning the page.
 */
public class ViewPager2 extends ViewPager {

    private boolean scrollable = true;

    public ViewPager2(Context context) {
        super(context);
    }

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
