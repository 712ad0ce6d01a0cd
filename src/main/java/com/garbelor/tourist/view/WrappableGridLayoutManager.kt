package com.garbelor.tourist.view

import android.content.Context
import android.support.v7.widget.GridLayoutManager

/**
 * A grid whose RecyclerView may wrap its content (as inside a scroll view): the support library's
 * auto-measure, on for GridLayoutManager, then measures every row.
 */
class WrappableGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
