/*
 * Click handler that hides the read-only search label, shows the editable search field and opens
 * the keyboard on it. Both views are looked up in the activity on every click, so they must exist
 * in its layout.
 */
package com.garbelor.tourist.business.search

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.garbelor.tourist.R
import com.garbelor.tourist.showSoftKeyboard

/**
 * 点击搜索框：换成可输入的搜索框并弹出键盘
 */
class InputClickListener(private val activity: SearchCityActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.findViewById<TextView>(R.id.vInput).visibility = View.GONE
        val vSearchInput = activity.findViewById<EditText>(R.id.vSearchInput)
        vSearchInput.visibility = View.VISIBLE
        activity.showSoftKeyboard(vSearchInput)
    }
}
