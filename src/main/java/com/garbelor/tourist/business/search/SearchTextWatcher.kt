/*
 * Passes the text after every change to the search stream's emitter as a String; the other two
 * callbacks do nothing.
 */
package com.garbelor.tourist.business.search

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.ObservableEmitter

/**
 * 每次输入变化都发给搜索流（由订阅方防抖）
 */
class SearchTextWatcher(private val emitter: ObservableEmitter<CharSequence>) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // toString copies the text, so the emitted value stays fixed while the field keeps being
        // edited.
        emitter.onNext(s.toString())
    }
}
