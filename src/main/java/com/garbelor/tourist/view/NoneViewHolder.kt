/*
 * Declares a view holder that adds nothing to the view it wraps.
 */
package com.garbelor.tourist.view

import android.support.v7.widget.RecyclerView
import android.view.View

class NoneViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
