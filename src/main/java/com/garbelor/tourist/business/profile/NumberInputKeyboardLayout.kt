/*
 * A numeric keypad view that inflates its own layout and routes every digit and delete button to
 * one click handler. That handler forwards the pressed key as a string to a single registered
 * listener.
 */
package com.garbelor.tourist.business.profile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.garbelor.tourist.R
import kotlinx.android.synthetic.main.layout_number_input.view.*

class NumberInputKeyboardLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
  : RelativeLayout(context, attributeSet), View.OnClickListener {

  // Receives the digits "0" to "9" as strings, or "del" for the delete key.
  interface OnKeyClickListener {
    fun onNumKeyDown(value: String)
  }

  fun setOnKeyClickListener(listener: OnKeyClickListener) {
    cb = listener
  }

  // This is the same field that setOnKeyClickListener assigns, so setting a new listener replaces
  // the old one.
  var cb: OnKeyClickListener? = null

  init {
    LayoutInflater.from(context).inflate(R.layout.layout_number_input, this)
    vCode1.setOnClickListener(this)
    vCode2.setOnClickListener(this)
    vCode3.setOnClickListener(this)
    vCode4.setOnClickListener(this)
    vCode5.setOnClickListener(this)
    vCode6.setOnClickListener(this)
    vCode7.setOnClickListener(this)
    vCode8.setOnClickListener(this)
    vCode9.setOnClickListener(this)
    vCode0.setOnClickListener(this)
    vDelete.setOnClickListener(this)
  }

  override fun onClick(v: View) {
    // Clicks are ignored while no listener is set. A view that matches none of the keys is also
    // ignored.
    cb?.let {
      when (v) {
        vCode1 -> it.onNumKeyDown("1")
        vCode2 -> it.onNumKeyDown("2")
        vCode3 -> it.onNumKeyDown("3")
        vCode4 -> it.onNumKeyDown("4")
        vCode5 -> it.onNumKeyDown("5")
        vCode6 -> it.onNumKeyDown("6")
        vCode7 -> it.onNumKeyDown("7")
        vCode8 -> it.onNumKeyDown("8")
        vCode9 -> it.onNumKeyDown("9")
        vCode0 -> it.onNumKeyDown("0")
        vDelete -> it.onNumKeyDown("del")
      }
    }
  }

}
