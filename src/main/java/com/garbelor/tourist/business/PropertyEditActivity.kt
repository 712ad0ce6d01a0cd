/*
 * Edits one text value on a screen with a character limit from the maxLength extra and a live
 * count of the characters typed. On submit it returns the trimmed text together with the action
 * extra, unchanged.
 */
package com.garbelor.tourist.business

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.showSoftKeyboard

/**
 * 编辑一个文本属性。Extras: title, content, maxLength (String), action.
 * Returns RESULT_OK with action (as passed in) and result (the trimmed text).
 */
class PropertyEditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.property_edit_activity)

        val action = intent.getStringExtra("action") ?: ""
        // maxLength arrives as a string, and a missing or non-numeric value falls back to 20; for
        // example "abc" gives 20.
        val maxLength = intent.getStringExtra("maxLength")?.toIntOrNull() ?: 20
        layTitle?.title(intent.getStringExtra("title") ?: "")

        val vInput = findViewById<EditText>(R.id.vInput)
        val vCount = findViewById<TextView>(R.id.vCount)
        // The filter is set before setText below, so initial content longer than maxLength is cut
        // to maxLength characters.
        vInput.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        vInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                vCount.text = "${s.length}/$maxLength"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        vInput.setText(intent.getStringExtra("content") ?: "")
        vInput.setSelection(vInput.text.length)
        // Sets the counter directly so it is right even if setText raised no change event.
        // Example: content "hello" with a limit of 20 reads 5/20.
        vCount.text = "${vInput.text.length}/$maxLength"
        showSoftKeyboard(vInput)

        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            // Text is trimmed only here, so the counter also counts leading and trailing spaces
            // that the result drops.
            setResultAndFinish(arrayOf("action", "result"), arrayOf(action, vInput.text.toString().trim()))
        }
    }
}
