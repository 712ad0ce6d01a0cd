/*
 * Drives the explain screens under Robolectric against TestBackend and checks both what the
 * screens show and what the backend stored. Helpers create state through the API directly, so each
 * test can begin on the screen it is about: booked makes an unpaid order, richWithPassword tops up
 * the balance and sets a password, and preparing opens a loaded booking screen. open builds an
 * explicit Intent with String extras. Most tests use session 801 of product 701 at 99.00 per seat;
 * one uses 802 so that 801's seat count is left alone. waitFor, toastAfter, root and all come from
 * the group test file.
 */
package com.garbelor.tourist.explain

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.Coupon
import com.garbelor.tourist.api.resp.ExplainOrder
import com.garbelor.tourist.business.explain.ExplainOrderAddMemberActivity
import com.garbelor.tourist.business.explain.ExplainOrderAddMemberLayout
import com.garbelor.tourist.business.explain.ExplainOrderChooseCouponActivity
import com.garbelor.tourist.business.explain.ExplainOrderDetailActivity
import com.garbelor.tourist.business.explain.ExplainOrderMemberListActivity
import com.garbelor.tourist.business.explain.ExplainOrderPayActivity
import com.garbelor.tourist.business.explain.ExplainOrderPrepareActivity
import com.garbelor.tourist.business.explain.ExplainOrderPrepareMemberLayout
import com.garbelor.tourist.business.explain.ExplainProductItemLayout
import com.garbelor.tourist.business.explain.ExplainProductListActivity
import com.garbelor.tourist.business.explain.ExplainScheduleActivity
import com.garbelor.tourist.business.explain.ExplainWaitPayMemberActivity
import com.garbelor.tourist.business.explain.ProductDetailActivity
import com.garbelor.tourist.business.live.LivePayActivity
import com.garbelor.tourist.business.profile.MyExplainOrderListActivity
import com.garbelor.tourist.group.all
import com.garbelor.tourist.group.root
import com.garbelor.tourist.group.signIn
import com.garbelor.tourist.group.waitFor
import com.garbelor.tourist.group.toastAfter
import com.garbelor.tourist.home.ScreenTest
import com.tbruyelle.rxpermissions2.RxPermissionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ExplainTest : ScreenTest() {

    /**
     * A getter, so the service is looked up again on each use instead of once when the test object
     * is built.
     */
    private val api get() = ApiServiceImpl.get().apiService

    /**
     * Every pair becomes a String extra on an Intent aimed at cls, which is then passed to start.
     */
    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>) =
            start(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { putExtra(it.first, it.second) } })

    /**
     * Grants the permissions to the whole application before a screen asks for them.
     */
    private fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)

    /**
     * The current text of a TextView as a String, so it can be compared with equals.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A booking of [n] people in session 801 (product 701, 99.00 each), not yet paid. */
    private fun booked(n: Int = 1): String {
        // For n = 2 this gives
        // [{"userName":"游客1","tel":"13800000001"},{"userName":"游客2","tel":"13800000002"}]. Phone
        // numbers keep 11 digits only up to n = 9.
        val people = (1..n).joinToString(",", "[", "]") { "{\"userName\":\"游客$it\",\"tel\":\"1380000000$it\"}" }
        // Books n seats in session 801 through createOrder, casts extraReal to ExplainOrder and
        // returns its orderNo; a missing number throws.
        return (api.createOrder("801", people, "$n", "1", "", "1").blockingFirst().extraReal() as ExplainOrder).orderNo!!
    }

    /** Balance topped up through a paid recharge, and a pay password set. */
    private fun richWithPassword(amount: Float) {
        // payInfo is a query string. The value between "out_trade_no=" and the next "&" is
        // reported as paid to TestBackend, and the report must succeed.
        val payInfo = api.recharge(amount, 1).blockingFirst().extraReal().let { (it as com.garbelor.tourist.api.resp.PayInfo).payInfo }
        assertTrue(TestBackend.server.notifyPaid(payInfo.substringAfter("out_trade_no=").substringBefore("&")))
        api.setPayPassword("123456").blockingFirst()
        // The signed-in user in App gets the same amount by hand; for example, 500f is stored as
        // "500.0".
        App.get().currentUser!!.balance = amount.toString()
    }

    /** The booking screen of session 801, loaded with one seat (99.00) for a signed-in user. */
    private fun preparing(): ExplainOrderPrepareActivity {
        signIn()
        // Granted before the screen opens; e6_contactsRefusedForGoodAreNotAskedForAgain covers the
        // case without the grant.
        grant(Manifest.permission.READ_CONTACTS)
        val a = open(ExplainOrderPrepareActivity::class.java, "activity_id" to "801")
        // "确认订单99.0元" means one seat at full price, which appears only once the session has
        // loaded.
        waitFor("session and coupons") { text(a, R.id.explain_order_prepare_confirm) == "确认订单99.0元" }
        return a
    }

    /** The seats paid for so far in session 801, as its screens show them. */
    private fun seats() = (api.getSubscribe("801").blockingFirst().extraReal() as com.garbelor.tourist.api.resp.Activity).activityObj.achievePerson!!

    /**
     * The one stored order with this number; single fails when there is none or more than one.
     */
    private fun explainOrder(no: String) = TestBackend.server.stored("explainOrders").map { it.asJsonObject }.single { it["orderNo"].asString == no }

    @Test
    fun e1_browseExplainProducts() {
        val a = start(ExplainProductListActivity::class.java)
        // The indicator text is checked to know that the product list has arrived.
        waitFor("products") { text(a, R.id.explain_product_list_indicator) == "1 / 2" }
        a.layOut()
        // all walks the decor view in tree order, so first is the first product item laid out; the
        // test expects it to be 701.
        val item = a.root().all<ExplainProductItemLayout>().first()
        item.findViewById<View>(R.id.explain_product_item_con).performClick()
        val next = a.next()!!
        assertTrue(next.isFor(ProductDetailActivity::class.java))
        // The detail screen is given the product id as a String extra.
        assertEquals("701", next.getStringExtra("product_id"))
        a.findViewById<View>(R.id.vTitleMenu).performClick()
        // The title menu leads to the list of my bookings.
        assertTrue(a.next().isFor(MyExplainOrderListActivity::class.java))
    }

    @Test
    fun e2_viewAProductAndItsNextSession() {
        val a = open(ProductDetailActivity::class.java, "product_id" to "701")
        waitFor("product") { text(a, R.id.explain_detail_title) == "故宫半日讲解" }
        // Only the price prefix is fixed; the text after "当前 " is not checked.
        assertTrue(text(a, R.id.explain_detail_schedule_price_info).startsWith("99.00元/人，当前 "))
        a.findViewById<View>(R.id.explain_detail_schedule_con).performClick()
        val session = a.next()!!
        assertTrue(session.isFor(ExplainOrderDetailActivity::class.java))
        assertEquals("801", session.getStringExtra("activity_id"))
        a.findViewById<View>(R.id.product_detail_all_order).performClick()
        // The all-orders link passes the same product id on.
        assertEquals("701", a.next()!!.getStringExtra("product_id"))
    }

    @Test
    fun e3_shareAProductCountsTheShare() {
        val a = open(ProductDetailActivity::class.java, "product_id" to "702")
        val count = a.findViewById<TextView>(R.id.explain_detail_share_count)
        waitFor("product") { text(a, R.id.explain_detail_title).isNotEmpty() }
        // Read after the product loads, so the test works from whatever count the store already
        // held.
        val before = count.text.toString().toInt()
        a.findViewById<View>(R.id.product_detail_share).performClick()
        // (QQ: the WeChat SDK jar fails bytecode verification under Robolectric)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.v_qq).performClick()
        waitFor("share counted") { count.text.toString() == "${before + 1}" }
        // The stored shareNum must equal the new count, which shows the share went through the
        // backend and was not only counted on screen.
        assertEquals(before + 1, TestBackend.server.stored("products").first { it.asJsonObject["id"].asInt == 702 }.asJsonObject["shareNum"].asInt)
    }

    @Test
    fun e3_shareASessionCountsItsProductsShare() {
        signIn()
        // A lambda, so each call reads the store again; a missing shareNum counts as 0.
        val shares = { TestBackend.server.stored("products").first { it.asJsonObject["id"].asInt == 701 }.asJsonObject["shareNum"]?.asInt ?: 0 }
        val before = shares()
        val a = open(ExplainOrderDetailActivity::class.java, "activity_id" to "801")
        val share = a.findViewById<View>(R.id.explain_order_detail_wait_share)
        // The share button gets its listener only once the session has loaded, so the test waits
        // for that.
        waitFor("session") { share.hasOnClickListeners() }
        share.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.v_qq).performClick()
        waitFor("share counted") { shares() == before + 1 }
    }

    @Test
    fun e4_browseSessionsOfADay() {
        val a = open(ExplainScheduleActivity::class.java, "product_id" to "701", "sightId" to "11", "isCustomizeSight" to "0",
                "cityName" to "北京", "sightName" to "故宫")
        a.layOut()
        // a tap on a calendar day asks for that day's sessions
        // the day of session 801 as the stand-in seeded it (today + 2 then), so a run past midnight asks for the same day
        val seeded = TestBackend.server.stored("activities").map { it.asJsonObject }.first { it["id"].asInt == 801 }["startTime"].asLong
        // startTime is stored in seconds, hence the × 1000 for Calendar's milliseconds.
        val day = Calendar.getInstance().apply { timeInMillis = seeded * 1000 }
        // The month is passed as Calendar's zero-based value; the final false is not examined by
        // the test.
        a.getActivityList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), false)
        // The test lays out again on every poll, so rows bound after the response are in the tree
        // when it searches.
        waitFor("the day's session") { a.layOut(); a.root().all<View>().any { it.id == R.id.item_explain_activity_time } }
        // For example, "当前3 / 10人，可收入297.00元": a whole count out of 10 and an amount with two
        // decimals.
        assertTrue(text(a, R.id.item_explain_activity_info_bottom).matches(Regex("当前\\d+ / 10人，可收入\\d+\\.\\d\\d元")))
        // The tap goes to the nearest clickable ancestor of the time view, starting from its
        // parent.
        a.root().all<View>().first { it.id == R.id.item_explain_activity_time }.let { it.parent as View }.let { row ->
            generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        val next = a.next()!!
        assertTrue(next.isFor(ExplainOrderDetailActivity::class.java))
        assertEquals("801", next.getStringExtra("activity_id"))
        // Opened from the schedule, the session screen gets has_schedule "1".
        assertEquals("1", next.getStringExtra("has_schedule"))
    }

    @Test
    fun e5_viewASessionAndBook() {
        signIn()
        val a = open(ExplainOrderDetailActivity::class.java, "activity_id" to "801", "has_product" to "1")
        val book = a.findViewById<View>(R.id.explain_order_detail_wait_order)
        waitFor("session") { book.hasOnClickListeners() }
        book.performClick()
        // Booking from the session screen leads to the booking screen for the same session.
        val next = a.next()!!
        assertTrue(next.isFor(ExplainOrderPrepareActivity::class.java))
        assertEquals("801", next.getStringExtra("activity_id"))
    }

    @Test
    fun e6_bookTwoSeatsWithTheCouponThatFits() {
        val a = preparing()
        val confirm = a.findViewById<TextView>(R.id.explain_order_prepare_confirm)
        // One seat at 99.00 reaches no coupon.
        assertEquals("没有可用的优惠券", text(a, R.id.explain_order_prepare_coupon_date))
        // a second seat only when the first is complete
        assertEquals("请先将上一个游客信息填写完毕！", a.toastAfter { a.findViewById<View>(R.id.explain_order_prepare_add_member).performClick() })
        val rows = { a.root().all<ExplainOrderPrepareMemberLayout>() }
        // A name alone on the first row is enough for the add button to accept a second row.
        rows()[0].setName("张三")
        a.findViewById<View>(R.id.explain_order_prepare_add_member).performClick()
        rows()[1].setName("李四"); rows()[1].setPhone("13800000002")
        // 198.00 reaches the 满100减10 coupon (not 满200减30), which is taken at once
        waitFor("coupon") { confirm.text.startsWith("确认订单18") }
        // 99.00 × 2 = 198.00, and 198.00 − 10 = 188.0.
        assertEquals("确认订单188.0元", confirm.text.toString())

        // the chooser offers the coupons usable for that amount; "不使用" drops it
        a.findViewById<View>(R.id.explain_order_prepare_coupon_con).performClick()
        val choose = a.next()!!
        assertTrue(choose.isFor(ExplainOrderChooseCouponActivity::class.java))
        // The chooser gets the total before any discount, "198.0", to filter coupons by.
        assertEquals("198.0", choose.getStringExtra("discountPrice"))
        // A Coupon with no fields set is the no-coupon answer; the total goes back to 198.0.
        shadowOf(a).receiveResult(choose, Activity.RESULT_OK, Intent().putExtra("result", App.get().gson().toJson(Coupon())))
        assertEquals("确认订单198.0元", confirm.text.toString())

        confirm.performClick()
        // The booking screen finishes once the order exists, and the pay screen follows.
        waitFor("order") { a.isFinishing }
        val pay = a.next()!!
        assertTrue(pay.isFor(ExplainOrderPayActivity::class.java))
        val order = explainOrder(pay.getStringExtra("order_no")!!)
        assertEquals(2, order["number"].asInt)
        // 2 × 99.00 = 198.00 is stored as the total: with no coupon chosen, the order carries
        // none.
        assertEquals("198.00", order["totalPrice"].asString)
    }

    @Test
    fun e6_chooseACoupon() {
        signIn()
        val c = open(ExplainOrderChooseCouponActivity::class.java, "discountPrice" to "198.0")
        waitFor("coupons") { c.layOut(); c.root().all<TextView>().any { it.text.toString().contains("满100减10") } }
        // For 198.0 the list leaves out 满200减30, whose threshold of 200 is not reached.
        assertTrue(c.root().all<TextView>().none { it.text.toString().contains("满200减30") })
        c.root().all<TextView>().first { it.text.toString().contains("满100减10") }
                .let { v -> generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() } }.performClick()
        assertTrue(c.isFinishing)
        // The chosen coupon comes back as JSON in the "result" extra, with its id set.
        val result = App.get().gson().fromJson(shadowOf(c).resultIntent.getStringExtra("result"), Coupon::class.java)
        assertTrue(!result.id.isNullOrEmpty())
    }

    @Test
    fun e6_removedSeatsRenumberTheRowsAndDropACouponThatNoLongerFits() {
        val a = preparing()
        val confirm = a.findViewById<TextView>(R.id.explain_order_prepare_confirm)
        val rows = { a.root().all<ExplainOrderPrepareMemberLayout>() }
        val add = a.findViewById<View>(R.id.explain_order_prepare_add_member)
        rows()[0].setName("张三")
        add.performClick()
        rows()[1].setName("李四"); rows()[1].setPhone("13800000002")
        add.performClick()
        // Three seats cost 297.00; any coupon that fits leaves the total in the 200s, which is all
        // that this prefix checks.
        waitFor("coupon for three") { confirm.text.startsWith("确认订单2") }
        // the middle row goes: the last one is the second now
        rows()[1].findViewById<View>(R.id.item_remove).performClick()
        // Rows are numbered by position, so the old third row is now labelled 听讲游客2.
        assertEquals("听讲游客2", rows()[1].findViewById<TextView>(R.id.item_index).text.toString())
        // Two seats, 198.00, reach 满100减10 only: 198.00 − 10 = 188.0.
        waitFor("coupon for two") { confirm.text.startsWith("确认订单18") }
        // one seat (99.00) is below every coupon: none is kept for the order
        rows()[1].findViewById<View>(R.id.item_remove).performClick()
        waitFor("no coupon") { confirm.text.toString() == "确认订单99.0元" }
        // The coupon field is cleared too, not only left out of the total.
        assertNull(a.coupon)
    }

    @Test
    fun e6_contactsRefusedForGoodAreNotAskedForAgain() {
        signIn()
        // Opened without a grant, so the screen asks for READ_CONTACTS.
        val a = open(ExplainOrderPrepareActivity::class.java, "activity_id" to "801")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        // The RxPermissions fragment is found by its tag and given a denial directly.
        val permissions = a.supportFragmentManager.findFragmentByTag("RxPermissions") as RxPermissionsFragment
        assertEquals("请开启通讯录权限保证应用能够正常运行", a.toastAfter {
            permissions.onRequestPermissionsResult(42, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        })
        // The same recorded request remains, so no second request followed the denial.
        assertSame(asked, shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun e7_addParticipantsToMyBooking() {
        signIn()
        richWithPassword(500f)
        val no = booked()
        // Paid from the balance with the password set above, so the session has a paid member to
        // list.
        api.explainRePay(no, "3", "123456").blockingFirst()
        val list = open(ExplainOrderMemberListActivity::class.java, "activity_id" to "801")
        waitFor("members") { list.layOut(); list.root().all<TextView>().any { it.text.toString().contains("游客1") } }
        list.findViewById<View>(R.id.explain_order_member_list_add).performClick()
        val add = list.next()!!
        assertTrue(add.isFor(ExplainOrderAddMemberActivity::class.java))
        // The recorded Intent is started as an activity, so the add screen runs with the extras
        // the list gave it.
        val a = start(ExplainOrderAddMemberActivity::class.java, add)
        // Submitting with the only row empty is refused.
        assertEquals("请至少添加一位听讲游客！", a.toastAfter { a.findViewById<View>(R.id.explain_order_member_list_add).performClick() })
        a.findViewById<EditText>(R.id.item_name_input).setText("王五")
        a.findViewById<EditText>(R.id.item_phone_input).setText("13800000009")
        a.findViewById<View>(R.id.explain_order_member_list_add).performClick()
        waitFor("order") { a.isFinishing }
        val added = a.next()!!.getStringExtra("order_no")!!
        // The new order holds only the added person: number is 1, not 2.
        assertEquals(1, explainOrder(added)["number"].asInt)
        // once paid, the added people belong to my booking of the session
        api.explainRePay(added, "3", "123456").blockingFirst()
        val session = open(ExplainOrderDetailActivity::class.java, "activity_id" to "801")
        // My booking now shows 2 people: the first seat plus the one added.
        waitFor("my booking") { text(session, R.id.explain_order_detail_pay_info_person) == "2" }
    }

    @Test
    fun e7_anEmptiedRowIsSkippedAndTheRowsAfterItAreStillAdded() {
        signIn()
        // complete, emptied, complete: both complete rows are sent (in session 802, leaving 801's seats to the other cases)
        val a = open(ExplainOrderAddMemberActivity::class.java, "activity_id" to "802")
        val rows = { a.root().all<ExplainOrderAddMemberLayout>() }
        rows()[0].setName("王五"); rows()[0].setPhone("13800000007")
        a.findViewById<View>(R.id.explain_order_add_member_add).performClick()
        rows()[1].setName("赵六"); rows()[1].setPhone("13800000008")
        a.findViewById<View>(R.id.explain_order_add_member_add).performClick()
        rows()[2].setName("钱七"); rows()[2].setPhone("13800000009")
        rows()[1].setName("")
        a.findViewById<View>(R.id.explain_order_member_list_add).performClick()
        waitFor("order") { a.isFinishing }
        assertEquals(2, explainOrder(a.next()!!.getStringExtra("order_no")!!)["number"].asInt)
    }

    @Test
    fun e8_payFromBalanceWithThePayPassword() {
        signIn()
        richWithPassword(500f)
        val no = booked()
        // Taken before paying, so the check afterwards is relative to the current count.
        val seatsBefore = seats()
        val a = open(ExplainOrderPayActivity::class.java, "order_no" to no, "activity_id" to "801")
        waitFor("order") { text(a, R.id.explain_order_pay_money) == "99.00" }
        a.findViewById<View>(R.id.explain_order_pay_count_con).performClick()
        // The people row opens the list of members waiting to pay.
        assertTrue(a.next().isFor(ExplainWaitPayMemberActivity::class.java))

        fun enter(pwd: String) {
            a.findViewById<View>(R.id.explain_order_pay_pay).performClick()
            waitFor("password dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.vCode1)?.isShown == true }
            val d = ShadowDialog.getLatestDialog()
            // Maps each digit to its key on the dialog's keypad; only 0 to 6 are mapped, which
            // covers both passwords used.
            val keys = mapOf('1' to R.id.vCode1, '2' to R.id.vCode2, '3' to R.id.vCode3, '4' to R.id.vCode4, '5' to R.id.vCode5, '6' to R.id.vCode6, '0' to R.id.vCode0)
            pwd.forEach { d.findViewById<View>(keys.getValue(it)).performClick() }
            // Moves the main looper on one second so the payment request and its toast can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // A wrong password leaves the order unpaid.
        assertEquals("支付密码错误", a.toastAfter { enter("654320") })
        assertEquals("unpaid", explainOrder(no)["_state"].asString)
        assertEquals("支付成功", a.toastAfter { enter("123456") })
        assertEquals("paid", explainOrder(no)["_state"].asString)
        // A successful payment adds one seat to session 801.
        assertEquals(seatsBefore + 1, seats())
        val me = TestBackend.server.stored("users").map { it.asJsonObject }.first { it["userId"].asLong == App.get().currentUser!!.userId }
        // 500.00 − 99.00 = 401.00 on the stored user.
        assertEquals("401.00", me["balance"].asString)
    }

    @Test
    fun e8_alipayAnswersUnpaidAndTheOrderCanBeCancelled() {
        signIn()
        // The permissions are granted before the Alipay path runs.
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val no = booked()
        val a = open(ExplainOrderPayActivity::class.java, "order_no" to no, "activity_id" to "801")
        waitFor("order") { text(a, R.id.explain_order_pay_money) == "99.00" }
        // no balance: Alipay only, and the stand-in answers unpaid
        assertEquals("支付失败", a.toastAfter { a.findViewById<View>(R.id.explain_order_pay_pay).performClick() })
        assertEquals("unpaid", explainOrder(no)["_state"].asString)
        a.findViewById<View>(R.id.explain_order_pay_cancel).performClick()
        // Cancelling from the pay screen changes the stored state to "cancelled".
        waitFor("cancelled") { explainOrder(no)["_state"].asString == "cancelled" }
    }

    @Test
    fun e8_waitPayMembers() {
        signIn()
        val no = booked(2)
        val a = open(ExplainWaitPayMemberActivity::class.java, "activity_id" to "801", "order_no" to no)
        // A booking of two gives two name rows.
        waitFor("members") { a.layOut(); a.root().all<TextView>().count { it.id == R.id.item_explain_wait_pay_member_name } == 2 }
    }

    @Test
    fun e9_myBookingsWaitingToPay() {
        signIn()
        val no = booked()
        val a = start(MyExplainOrderListActivity::class.java)
        val pager = a.findViewById<View>(R.id.vPager)
        // Only titles that are shown count, so rows on other pages of the pager are skipped.
        waitFor("unpaid booking") { a.layOut(); pager.all<TextView>().any { it.id == R.id.vTitle && it.isShown } }
        pager.all<TextView>().first { it.id == R.id.vTitle && it.isShown }
                .let { v -> generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() } }.performClick()
        val next = a.next()!!
        assertTrue(next.isFor(ExplainOrderPayActivity::class.java))
        // The tapped booking is the one just made.
        assertEquals(no, next.getStringExtra("order_no"))
    }

    @Test
    fun e10_refundRules() {
        val a = start(LivePayActivity::class.java)
        // The tip text starts with 退费说明.
        assertTrue(text(a, R.id.vTip).startsWith("退费说明"))
    }
}
