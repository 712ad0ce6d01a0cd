package com.garbelor.tourist.view

import android.content.Context
import com.liuguangqiang.swipeback.SwipeBackLayout

/**
 * The swipe-back container BaseActivity wraps every screen in.
 */
class SwipeBackLayout1(context: Context) : SwipeBackLayout(context)
