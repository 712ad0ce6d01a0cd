/*
 * The only addition to PtrClassicFrameLayout is one switch set in init; the JvmOverloads
 * constructors let the view be inflated from XML or built in code.
 */
package com.garbelor.tourist.view

import android.content.Context
import android.util.AttributeSet
import `in`.srain.cube.views.ptr.PtrClassicFrameLayout

/**
 * Pull-to-refresh frame for content that also pages sideways: a horizontal drag is left to the
 * content and does not start a pull.
 */
class MPtrClassicFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : PtrClassicFrameLayout(context, attrs, defStyle) {
    init {
        disableWhenHorizontalMove(true)
    }
}
