/*
 * Collects a complaint about a group and submits it together with the current user's id and the
 * group's id. onCreate reads the group from the "groupInfo" extra into gi and pre-fills the phone
 * from the current user. It also caps the description at 60 characters with a live remaining-count
 * and a clear button, and focuses the input with the keyboard. The submit button calls
 * requestComplaintsGroup, which rejects an empty phone or description before sending.
 */
package com.garbelor.tourist.business.group

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.currUser
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.showSoftKeyboard
import com.garbelor.tourist.toast
import kotlinx.android.synthetic.main.complaints_activity.*

class ComplaintsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.complaints_activity)

        val gson = intent.getStringExtra("groupInfo")
        gi = fromJson(this, gson, GroupInfo::class.java)
        App.get().currentUser?.run {
            // Prefills the phone only when the user has a non-null telephone.
            telephone?.run { vPhoneNumber.setText(telephone) }
        }

        // One value drives both the length filter and the counter, so changing it keeps the two in
        // step.
        val maxLength = 60
        vInput.inputType = vInput.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        val limitRules = ArrayList<InputFilter>()
        limitRules.add(InputFilter.LengthFilter(maxLength))
        vInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The counter shows how many characters remain; with 15 characters typed it reads
                // 45.
                vLimit.text = "" + (maxLength - s.length)
                vInputClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })
        if (limitRules.size > 0) {
            vInput.filters = limitRules.toTypedArray()
        }
        // Focuses the input, moves the cursor after any existing text and opens the soft keyboard,
        // all through asyncTask.
        vInput.asyncTask(Runnable {
            vInput.requestFocus()
            vInput.performClick()
            vInput.setSelection(vInput.text.length)
            vInput.showSoftKeyboard(vInput)
        })

        // Clearing fires onTextChanged, which resets the counter to 60 and hides this button.
        vInputClear.setOnClickListener { vInput.text.clear() }
        vSubmit.setOnClickListener { requestComplaintsGroup() }
    }

    // Set only in onCreate; requestComplaintsGroup reads its groupId.
    private lateinit var gi: GroupInfo

    private fun requestComplaintsGroup() {
        val phone = vPhoneNumber.text.toString()
        val content = vInput.text.toString()
        // The phone is checked first and neither field is trimmed, so whitespace-only input
        // passes.
        if (phone.isNullOrEmpty()) {
            toast("请输入联系电话")
            return
        } else if (content.isNullOrEmpty()) {
            toast("请简单描述你的投诉原因")
            return
        }
        requester()
                .complaintsGroup(currUser().userId, gi.groupId, phone, content)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        toast("投诉已提交")
                        asyncTask(Runnable { finish() })
                    }
                }.ui(ReqUi().loadingDialog(this, "投诉提交中")))
    }

}
