/*
 * Collects free-text feedback and submits it. As the text changes, the input updates a
 * remaining-characters label and shows or hides a clear button. Focus and the soft keyboard are
 * requested through asyncTask. The submit button checks the trimmed text, sends it with the
 * feedback request under a loading dialog, and closes the screen once the request succeeds.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.showSoftKeyboard
import com.garbelor.tourist.toast
import kotlinx.android.synthetic.main.feedback_activity.*

class FeedbackActivity : BaseActivity() {

  // This value only feeds the remaining-count label. For example, 10 typed characters display 245.
  private val maxLength = 255

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.feedback_activity)
    // The multi-line flag is OR-ed into the existing input type instead of replacing it, so flags
    // set by the layout are kept.
    vInput.inputType = vInput.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    vInput.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        vLimit.text = "${maxLength - s.length}"
        // The clear button is hidden only when the field is empty, and it is shown again as soon
        // as any character is typed.
        vInputClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
      }
    })

    vInput.asyncTask(Runnable {
      vInput.requestFocus()
      vInput.performClick()
      vInput.setSelection(vInput.text.length)
      vInput.showSoftKeyboard(vInput)
    })

    vInputClear.setOnClickListener { vInput.text.clear() }
    vSubmit.setOnClickListener { requestFeedback() }
  }

  private fun requestFeedback() {
    val content = vInput.text.toString().trim()
    // Length is checked after trimming, so "  abcd  " counts as 4 and is rejected with a toast,
    // without making any request.
    if (content.length < 5) {
      toast("内容不得少于5个字")
      return
    }
    requester(this)
        .feedback(content)
        .requestSchedulers()
        .attach(this)
        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
          override fun onSuccess(o: EmptyEntity) {
            toast("已提交")
            this@FeedbackActivity.asyncTask(Runnable { finish() })
          }
        }.ui(ReqUi().loadingDialog(this, "反馈内容提交中")))
  }
}
