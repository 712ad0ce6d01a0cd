/*
 * Builds one editable tourist row (name, phone, remove button, contact-picker button) for the
 * order form, and talks to its host through the context, which must be an
 * ExplainOrderPrepareActivity. setIndex stores the row's position, and both click handlers depend
 * on it: remove is ignored at index 0, and the picker writes the index to the activity's
 * operatedIndex before launching. getName and getPhone read the live EditText text rather than the
 * stored fields.
 */
package com.garbelor.tourist.business.explain

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.tourist.R

@SuppressLint("ViewConstructor")
class ExplainOrderPrepareMemberLayout
@JvmOverloads
constructor(context: Context) : FrameLayout(context) {

    private var name:String? = null
    private var phone:String? = null
    // Starts at 0, so until setIndex is called the remove button does nothing.
    private var index:Int? = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.item_explain_order_prepare_add_tourist, this)
        findViewById<LinearLayout>(R.id.item_remove).setOnClickListener {
            // The first row can never be removed; the cast throws ClassCastException if the host
            // is not ExplainOrderPrepareActivity.
            if (index != 0) {
                (context as ExplainOrderPrepareActivity).removeMember(this)
            }
        }
        // Records which row opened the picker on the activity before launching it with request
        // code 1.
        findViewById<LinearLayout>(R.id.item_mail_list).setOnClickListener {
            (context as ExplainOrderPrepareActivity).operatedIndex = index!!
            val intent  = Intent()
            intent.setAction(Intent.ACTION_PICK)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
            (context as Activity).startActivityForResult(intent,1)
        }
    }

    fun setIndex(index:Int) {
        this.index = index
        // The label is 1-based, so index 0 shows "听讲游客1".
        findViewById<TextView>(R.id.item_index).setText("听讲游客${index + 1}")
    }

    fun setName(name:String) {
        this.name = name
        findViewById<EditText>(R.id.item_name_input).setText(name)
    }

    fun setPhone(phone:String) {
        this.phone = phone
        findViewById<EditText>(R.id.item_phone_input).setText(phone)
    }

    // Returns whatever the user has typed, which may differ from the value given to setName; it is
    // never actually null.
    fun getName():String?{
        return findViewById<EditText>(R.id.item_name_input).text.toString()
    }
    fun getPhone():String?{
        return findViewById<EditText>(R.id.item_phone_input).text.toString()
    }

}
