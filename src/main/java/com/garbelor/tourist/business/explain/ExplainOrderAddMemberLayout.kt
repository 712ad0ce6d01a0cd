/*
 * A single listener input row: a name field, a phone field, a remove button and a contact-list
 * button. It assumes its context is ExplainOrderAddMemberActivity and calls back into it to remove
 * itself or to record which row a picked contact should fill.
 */
package com.garbelor.tourist.business.explain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.tourist.R

class ExplainOrderAddMemberLayout
@JvmOverloads
constructor(context: Context) : FrameLayout(context) {

    // The row's position in the activity's list, kept current by setIndex; a value of 0 blocks
    // removal.
    private var index: Int? = 0
    private var name: String? = null
    private var phone: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_explain_order_prepare_add_tourist, this)
        findViewById<LinearLayout>(R.id.item_remove).setOnClickListener {
            // The row at index 0 can never be removed, so the list always keeps at least one row.
            if (index != 0) {
                (context as ExplainOrderAddMemberActivity).removeMember(this)
            }
        }
        findViewById<LinearLayout>(R.id.item_mail_list).setOnClickListener {
            val cActivity = (context as ExplainOrderAddMemberActivity)
            // The activity reads this index in onActivityResult to pick which row to fill.
            cActivity.operatedIndex = index ?: throw NullPointerException()
            val intent = Intent()
            intent.action = "android.intent.action.PICK" //指定执行动作
            intent.addCategory("android.intent.category.DEFAULT") //指定执行的类别
            intent.type = "vnd.android.cursor.dir/phone_v2" //指定数据及其类型
            (context as Activity).startActivityForResult(intent, 1) //显式调用联系人列表
        }
    }

    // The label is one-based, so index 0 is shown as 听讲游客1.
    fun setIndex(index: Int) {
        this.index = index
        findViewById<TextView>(R.id.item_index).text = "听讲游客${index + 1}"
    }

    fun setName(name: String) {
        this.name = name
        findViewById<EditText>(R.id.item_name_input).setText(name)
    }

    fun setPhone(phone: String) {
        this.phone = phone
        findViewById<EditText>(R.id.item_phone_input).setText(phone)
    }

    // Reads the live input text, not the name field, so typed edits count. The result is never
    // null, only empty.
    fun getName(): String? = findViewById<EditText>(R.id.item_name_input).text.toString()

    fun getPhone(): String? = findViewById<EditText>(R.id.item_phone_input).text.toString()

}
