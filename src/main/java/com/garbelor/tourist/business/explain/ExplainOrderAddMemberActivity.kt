/*
 * Collects one or more listener rows, each a name and a phone, for an explanation order and
 * submits them. The rows are ExplainOrderAddMemberLayout views kept in memberList in container
 * order, each indexed by its position. A row's contact button records its index in operatedIndex
 * and opens the picker, and onActivityResult then fills that row. confirmAdd turns the complete
 * rows into a JSON array, creates the order and replaces this screen with the pay screen.
 */
package com.garbelor.tourist.business.explain

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.ExplainOrder
import com.garbelor.tourist.loge
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast
import org.json.JSONArray
import org.json.JSONObject

class ExplainOrderAddMemberActivity : BaseActivity() {

    /**
     * Read from the "activity_id" extra. If the extra is missing this stays null, and confirmAdd
     * rejects it with a toast.
     */
    private var activityId: String? = null
    private var memberList: ArrayList<ExplainOrderAddMemberLayout> = ArrayList()
    /**
     * Mirrors memberList.size after each add or remove.
     */
    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_order_add_member)
        activityId = intent.getStringExtra("activity_id")

        // The screen starts with one empty row at index 0, and that row's remove button does
        // nothing.
        addMember()

        // A new row is added only when every existing row has both a name and a phone; a single
        // incomplete row blocks it.
        findViewById<RelativeLayout>(R.id.explain_order_add_member_add).setOnClickListener {
            for (item in memberList) {
                if (item.getName().isNullOrEmpty() || item.getPhone().isNullOrEmpty()) {
                    toast("请先将上一个游客信息填写完毕！")
                    return@setOnClickListener
                }
            }
            addMember()
        }

        findViewById<TextView>(R.id.explain_order_member_list_add).setOnClickListener {
            confirmAdd()
        }
    }

    private fun confirmAdd() {
        val activityId = activityId ?: run {
            toast("系统数据错误！")
            return
        }
        val peopleList = JSONArray()
        // Rows are read in order and incomplete ones are skipped, so filled rows after them are
        // still sent: complete, empty, complete sends 2 people.
        for (item in memberList) {
            if (item.getName().isNullOrEmpty() || item.getPhone().isNullOrEmpty()) {
                continue
            }
            val ml = JSONObject().apply {
                put("userName", item.getName())
                put("tel", item.getPhone())
            }
            peopleList.put(ml)
        }
        if (peopleList.length() == 0) {
            toast("请至少添加一位听讲游客！")
            return
        }
        loge(peopleList.toString())

        // The people count sent equals the number of complete rows: 3 rows with one incomplete
        // sends "2". The other literal arguments are fixed.
        requestSchedulers(
            flatted = requester().createOrder(
                activityId.toString(),
                peopleList.toString(),
                peopleList.length().toString(),
                "2",
                "",
                "1"
            )
        ).attach(this).subscribe(object : SimpleObserver<ExplainOrder, ExplainOrder>() {
            override fun onSuccess(o: ExplainOrder) {
                // Finishing before starting the pay screen means pressing back there does not
                // return here.
                this@ExplainOrderAddMemberActivity.finish()
                this@ExplainOrderAddMemberActivity.startActivity(
                    ExplainOrderPayActivity::class.java,
                    mapOf(
                        "order_no" to o.orderNo.toString(),
                        "activity_id" to this@ExplainOrderAddMemberActivity.activityId.toString()
                    )
                )
            }
        }.ui(ReqUi().loadingDialog(this, "订单创建中")))
    }

    private fun addMember() {
        val addLayout = ExplainOrderAddMemberLayout(this)
        findViewById<LinearLayout>(R.id.explain_order_add_member_con).addView(addLayout)
        memberList.add(addLayout)
        // A new row's index is its list position, so the third row gets 2 and is labelled as the
        // third listener.
        addLayout.setIndex(memberList.size - 1)
        count = memberList.size
    }

    fun removeMember(memberLayout: ExplainOrderAddMemberLayout) {
        memberList.remove(memberLayout)
        findViewById<LinearLayout>(R.id.explain_order_add_member_con).removeView(memberLayout)
        // keep each layout's index equal to its position in the list
        memberList.forEachIndexed { i, member -> member.setIndex(i) }
        count = memberList.size
    }

    /**
     * A row sets this just before it opens the contact picker. -1 means no row is waiting for a
     * contact.
     */
    var operatedIndex = -1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result with data is treated as a contact pick, whatever the requestCode. The row
        // launches the picker with code 1.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            var phoneNum = ""
            var contactName = ""

            val cursor: Cursor? = if (uri != null) {
                contentResolver.query(uri, arrayOf("display_name", "data1"), null, null, null)
            } else {
                null
            }
            // A result with no uri, or a query that returns no cursor, throws here.
            if (cursor == null) throw NullPointerException()
            // If the cursor holds several rows, the last one wins.
            while (cursor.moveToNext()) {
                contactName = cursor.getString(cursor.getColumnIndex("display_name"))
                phoneNum = cursor.getString(cursor.getColumnIndex("data1"))
            }
            cursor.close()

            loge("联系人：$contactName" + "电话：$phoneNum")
            // Dashes and spaces are removed, so "138-1234 5678" becomes "13812345678".
            phoneNum = phoneNum.replace("-", " ").replace(" ", "")
            contactName = contactName.replace(" ", "")
            // Resetting to -1 after filling makes a later result return without touching any row.
            if (operatedIndex != -1) {
                memberList[operatedIndex].setName(contactName)
                memberList[operatedIndex].setPhone(phoneNum)
                operatedIndex = -1
            } else
                return

        }
    }
}
