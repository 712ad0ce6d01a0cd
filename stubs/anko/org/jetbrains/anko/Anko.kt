// Stand-in for anko-commons (org.jetbrains.anko, not served): the view helpers find, dip and backgroundColor.
package org.jetbrains.anko

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

/** dp to px with the view's display density. */
fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** Sets the background to a colour; reads the colour of a plain colour background, else 0. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)
