/*
 * Booking screen for an explanation order, driven by an activity id from the launching intent.
 * getSubscribe loads the activity and hands it to showData. showData fills the header, adds the
 * first member row and wires the add and confirm buttons. Every add or remove of a member row
 * recomputes count and the total, then asks getCoupon_2 for a coupon, which may replace the coupon
 * applied so far. The shared state is activity, memberList, count, coupon and operatedIndex.
 * activity must be set before any row or price code runs. Results from the coupon chooser and from
 * a contact pick come back through onActivityResult.
 */
package com.garbelor.tourist.business.explain

import android.Manifest
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.api.resp.Coupon
import com.garbelor.tourist.api.resp.ExplainOrder
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.currUser
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.loge
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toDecimal
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.GlideOptions
import io.reactivex.functions.Consumer
import org.json.JSONArray
import org.json.JSONObject

class ExplainOrderPrepareActivity: BaseActivity() {

    /**
     * Read from the "activity_id" intent extra; when it is null, confirmOrder shows an error toast
     * instead of sending an order.
     */
    private var activityId: String? = null
    /**
     * Rows in display order, kept in step with the children of the member container, so a row's
     * list position equals the index given to it by setIndex.
     */
    private var memberList = arrayListOf<ExplainOrderPrepareMemberLayout>()

    /**
     * Set only in showData after the load succeeds; the coupon click checks isInitialized, while
     * the row and price code assume it is already set.
     */
    lateinit var activity: Activity
    /**
     * Coupon currently applied, or null; set by the automatic pick in getCoupon_2 or by the
     * chooser result, and its id is sent with createOrder.
     */
    var coupon: Coupon? = null
    /**
     * Always equal to memberList.size after an add or remove, so the shown total counts every row,
     * filled in or not.
     */
    private var count = 0

    /**
     * Row waiting for a contact pick, or -1 for none; it is public so it can be set from outside,
     * and a contact result only fills a row when it is not -1.
     */
    var operatedIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain_order_prepare)
        reqContactPermission()
        // Must be read before getSubscribe, which sends it.
        activityId = intent.getStringExtra("activity_id")
        getSubscribe()
        // Opens the coupon chooser with the total for all rows, for example money "30" and 2 rows
        // send "60.0".
        findViewById<RelativeLayout>(R.id.explain_order_prepare_coupon_con).setOnClickListener {
            // Before the activity has loaded, a tap does nothing.
            if (this::activity.isInitialized) activity.let {
                val discountPrice = it.money!!.toFloat() * count
                startActivityForResult(ExplainOrderChooseCouponActivity::class.java, RequestCode.CODE_COUPON, arrayOf("discountPrice"), arrayOf(discountPrice.toString()))
            }
        }
    }

    private fun reqContactPermission() {
        requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), Consumer<Boolean> {
            if (!it) {
                toast("请开启通讯录权限保证应用能够正常运行")
                // Each refusal shows the toast and asks again, unless the user chose not to be asked.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) reqContactPermission()
            }
        })
    }

    private fun getSubscribe() {
        // On success it unwraps activityObj from the response and passes that to showData.
        requester().getSubscribe(activityId.toString()).requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<Activity, Activity>() {
                    override fun onSuccess(o: Activity) {
                        showData(o.activityObj)
                    }
                }.ui(ReqUi()))
    }

    /**
     * Stores the activity first because addMember and every price label read it; the button
     * listeners are attached only once the data exists.
     */
    private fun showData(activity: Activity) {
        this.activity = activity
        activity.guideObj.icon.asImageInto(findViewById<ImageView>(R.id.explain_order_prepare_guide_icon), GlideOptions.Circle)
        findViewById<TextView>(R.id.explain_order_prepare_top_line_1).text = "您正在预约${activity.guideObj.displayName()}在${activity.sightObj.sightName}的讲解产品"
        findViewById<TextView>(R.id.explain_order_prepare_top_line_2).text = "讲解费${activity.money}元/人"
        findViewById<TextView>(R.id.explain_order_prepare_top_line_3).text = "${activity.startTime.secondsDayTimeInfo()}开始,预计讲解${activity.showTime}分钟"
        addMember()
        // addMember has just run on an empty list, so index 0 is the first row, which is prefilled
        // with the current user's phone.
        val memberLayout = memberList[0]
        memberLayout.setPhone(currUser().telephone!!)
        findViewById<RelativeLayout>(R.id.explain_order_prepare_add_member).setOnClickListener {
            // Adding is refused while any row lacks a name or phone; return@setOnClickListener
            // ends the whole click, not just this pass of the loop.
            memberList.forEach {
                if(it.getName().isNullOrEmpty() || it.getPhone().isNullOrEmpty()){
                    toast("请先将上一个游客信息填写完毕！")
                    return@setOnClickListener
                }
            }
            addMember()
        }
        findViewById<TextView>(R.id.explain_order_prepare_confirm).setOnClickListener {
            confirmOrder()
        }
    }

    /**
     * Builds a JSON array of {"userName","tel"} objects, and sends its length, not count, as the
     * number of people, so half-filled rows add neither a person nor a price.
     */
    private fun confirmOrder() {
        activityId?.let {
            val tourist = JSONArray()
            // Incomplete entries are skipped; the complete ones are collected
            for (member in memberList) {
                if(member.getName().isNullOrEmpty())
                    continue
                if(member.getPhone().isNullOrEmpty())
                    continue
                tourist.put(JSONObject().apply {
                    put("userName", member.getName())
                    put("tel", member.getPhone())
                })
            }
            // No complete row gives a toast and no request.
            if(tourist.length() == 0){
                toast("请至少添加一位听讲游客！")
                return
            }
            loge(tourist.toString())
            // An empty string stands for "no coupon", both when none is applied and when the
            // applied one has a null id.
            val couponId = if(coupon == null) "" else coupon!!.id
            requester().createOrder(it, tourist.toString(), tourist.length().toString(), "1", couponId ?: "", "1").requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<ExplainOrder, ExplainOrder>() {
                        override fun onSuccess(o: ExplainOrder) {
                            // Closing this screen first means Back from payment does not return
                            // here; the pay screen gets the new order number and the activity id.
                            finish()
                            startActivity(ExplainOrderPayActivity::class.java, mapOf("order_no" to o.orderNo.toString() , "activity_id" to activityId.toString()))
                        }
                    }.ui(ReqUi().loadingDialog(this, "订单创建中")))
        } ?: toast("系统数据错误！")
    }

    /**
     * Adds the view and the list entry together, then refreshes count, labels and coupon; for
     * example money "25" with 3 rows shows "75.0元".
     */
    private fun addMember() {
        val itemMember = ExplainOrderPrepareMemberLayout(this)
        findViewById<LinearLayout>(R.id.explain_order_prepare_member_con).addView(itemMember)
        memberList.add(itemMember)
        // The index is the row's position; removeMember numbers the rows again.
        itemMember.setIndex(memberList.size - 1)
        count = memberList.size
        findViewById<TextView>(R.id.explain_order_prepare_buy_count).text = "${count}人"
        findViewById<TextView>(R.id.explain_order_prepare_all_money).text = "${activity.money!!.toFloat() * count}元"
        getCoupon_2()
    }

    /**
     * Removes the row from list and container, then renumbers: removing the middle of rows 0,1,2
     * leaves 0,1.
     */
    fun removeMember(memberLayout: ExplainOrderPrepareMemberLayout) {
        memberList.remove(memberLayout)
        findViewById<LinearLayout>(R.id.explain_order_prepare_member_con).removeView(memberLayout)
        memberList.forEachIndexed { i, member -> member.setIndex(i) }
        count = memberList.size
        findViewById<TextView>(R.id.explain_order_prepare_buy_count).text = "${count}人"
        findViewById<TextView>(R.id.explain_order_prepare_all_money).text = "${activity.money!!.toFloat() * count}元"
        getCoupon_2()
    }

    /**
     * Sends the current total as a string and looks at the returned list. With exactly one coupon
     * it applies that coupon; with any other count it clears the coupon. Because this runs on
     * every add or remove, a coupon picked by hand is overwritten.
     */
    private fun getCoupon_2() {
        val discountPrice = activity.money!!.toFloat() * count
        requester().getCouponList(0, 1, arrayOf("0", "1", "3").contentToString(), "0", discountPrice.toString(), "0").requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<Coupon, Coupon>() {
                    override fun onSuccess(o: Coupon) {
                        if(o.couponList.size == 1) {
                            findViewById<TextView>(R.id.explain_order_prepare_coupon_name).text = "使用${o.couponList[0].couponObj.couponName}代金券"
                            findViewById<TextView>(R.id.explain_order_prepare_coupon_date).text = "（有效期至${o.couponList[0].endTime.secondsDayTimeInfo("yyyy-MM-dd")}）"
                            findViewById<TextView>(R.id.explain_order_prepare_confirm).text = ""
                            coupon = o.couponList[0]
                            // Total minus the coupon's discount, clamped at zero: 60 with a 10
                            // discount gives 50, and 5 with a 10 discount gives 0, then formatted
                            // by toDecimal(2).
                            var confirmPrice = (activity.money!!.toFloat() * count) - coupon!!.couponObj.discountPrice!!.toFloat()
                            if (confirmPrice < 0) confirmPrice = 0f
                            findViewById<TextView>(R.id.explain_order_prepare_confirm).text = "确认订单${confirmPrice.toDecimal(2)}元"
                        } else {
                            coupon = null
                            findViewById<TextView>(R.id.explain_order_prepare_coupon_name).text = ""
                            findViewById<TextView>(R.id.explain_order_prepare_coupon_date).text = "没有可用的优惠券"
                            findViewById<TextView>(R.id.explain_order_prepare_confirm).text = ""
                            // Here the raw Float is printed without toDecimal, for example "60.0".
                            findViewById<TextView>(R.id.explain_order_prepare_confirm).text = "确认订单${activity.money!!.toFloat() * count}元"
                        }
                    }
                }.ui(ReqUi()))
    }

    /**
     * Only RESULT_OK is handled; the coupon request code is checked by value, and every other code
     * is treated as a contact pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCode.CODE_COUPON) {
                data?.getStringExtra("result")?.let {
                    if (it.isNullOrEmpty()) return@let
                    loge(it)
                    val iCoupon = fromJson(it, Coupon::class.java)
                    // A coupon with a null or empty id from the chooser means no coupon was
                    // chosen, so the applied one is cleared and the full total is shown.
                    if (iCoupon.id.isNullOrEmpty()) {
                        coupon = null
                        findViewById<TextView>(R.id.explain_order_prepare_coupon_name).text = ""
                        findViewById<TextView>(R.id.explain_order_prepare_coupon_date).text = "没有可用的优惠券"
                        findViewById<TextView>(R.id.explain_order_prepare_confirm).text = ""
                        findViewById<TextView>(R.id.explain_order_prepare_confirm).text = "确认订单${activity.money!!.toFloat() * count}元"
                    } else {
                        coupon = iCoupon
                        findViewById<TextView>(R.id.explain_order_prepare_coupon_name).text = "使用${coupon!!.couponObj.couponName}代金券"
                        findViewById<TextView>(R.id.explain_order_prepare_coupon_date).text = "（有效期至${coupon!!.endTime.secondsDayTimeInfo("yyyy-MM-dd")}）"
                        // Same clamped calculation as the automatic pick, using the chosen
                        // coupon's discount.
                        var confirmPrice = (activity.money!!.toFloat() * count) - coupon!!.couponObj.discountPrice!!.toFloat()
                        if (confirmPrice < 0) confirmPrice = 0f
                        findViewById<TextView>(R.id.explain_order_prepare_confirm).text = "确认订单${confirmPrice.toDecimal(2)}元"
                    }
                }
            } else {
                // Result of the contact picker: fill the selected member with the chosen contact
                data?.let {
                    var contactName = ""
                    var phoneNum = ""
                    val uri: Uri? = it.data
                    var cursor: Cursor? = null
                    if (uri != null) {
                        // Asks only for the display name and number columns of the picked contact
                        // URI.
                        cursor = contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
                    }
                    // With several rows, the last row's name and number win.
                    while (cursor!!.moveToNext()) {
                        val index_name = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                        val index_num = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        contactName = cursor.getString(index_name)
                        phoneNum = cursor.getString(index_num)
                    }
                    cursor.close()
                    loge("联系人：${contactName}电话：${phoneNum}")
                    // Dashes become spaces, then all spaces are dropped, so "12-34 56" becomes
                    // "123456".
                    phoneNum = phoneNum.replace("-", " ").replace(" ", "")
                    contactName = contactName.replace(" ", "")
                    // The values go only to the row marked before the pick, and the reset stops a
                    // later result from writing to the same row.
                    if (operatedIndex != -1) {
                        memberList[operatedIndex].setName(contactName)
                        memberList[operatedIndex].setPhone(phoneNum)
                        operatedIndex = -1
                    }
                }
            }
        }
    }

}
