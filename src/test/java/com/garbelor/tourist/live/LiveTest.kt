/*
 * Robolectric tests that drive the live-group screens against the in-process test backend. Each
 * test signs in a fresh tourist and prepares server state through the same API service the app
 * uses, such as joining by invitation code, funding the balance or setting a pay password. It then
 * starts activities, clicks views and checks toasts, visible text and the intents each screen
 * starts. Helpers read membership and balance back from the backend with blocking calls, so the
 * assertions cover what was stored and not only what the screen showed. Asynchronous answers are
 * awaited by polling with waitFor, and timed UI steps by advancing the main looper clock.
 */
package com.garbelor.tourist.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.TestBackend.waitFor
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.api.resp.LiveGroupIsJoinedInfo
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.home.MainLiveGroupFragment
import com.garbelor.tourist.business.live.LiveGiftFuncLayout
import com.garbelor.tourist.business.live.LiveGroupActivity
import com.garbelor.tourist.business.live.LiveGroupGiftActivity
import com.garbelor.tourist.business.live.LiveGroupJoinByNumActivity
import com.garbelor.tourist.business.live.LiveGroupJoinWaitPayActivity
import com.garbelor.tourist.business.live.LiveGroupTripDetailActivity
import com.garbelor.tourist.business.live.LiveGroupTripListActivity
import com.garbelor.tourist.business.live.LiveRoomTouristActivity
import com.garbelor.tourist.business.live.LiveScenicSpotActivity
import com.garbelor.tourist.business.live.SearchLiveGuideActivity
import com.garbelor.tourist.business.live.SearchLiveScenicSpotActivity
import com.garbelor.tourist.business.live.XhsEmoticonsKeyBoard3
import com.garbelor.tourist.business.live.eva.LiveGroupEvaGroupActivity
import com.garbelor.tourist.business.live.eva.LiveGroupEvaGroupCreateActivity
import com.garbelor.tourist.business.live.eva.LiveGroupEvaScenicSpotActivity
import com.garbelor.tourist.business.live.eva.LiveGroupEvaScenicSpotCreateActivity
import com.garbelor.tourist.business.live.eva.UserCenterEvaGroupActivity
import com.garbelor.tourist.business.live.eva.UserCenterEvaScenicSpotActivity
import com.garbelor.tourist.business.PrimaryMenuLayout
import com.garbelor.tourist.home.ScreenTest
import com.garbelor.tourist.server.BackendServer
import com.garbelor.tourist.zxing.MipcaCaptureActivity
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The tests rely on backend data that the assertions themselves expose: invitation code 700100
 * joins group L7001 at sight 11, 700200 joins L7002 at sight 21, and 700300 joins L7003, whose
 * sight 31 has an ended explanation.
 */
@RunWith(RobolectricTestRunner::class)
class LiveTest : ScreenTest() {

    /**
     * A getter, not a stored value, so every use reads the service instance that is current at
     * that moment.
     */
    private val api get() = ApiServiceImpl.get().apiService

    /**
     * Int extras stay Int, so "source" to 1 can be read with getIntExtra. Every other value is
     * stored as its toString, so JSON text and ids arrive as String extras.
     */
    private fun intent(cls: Class<*>, vararg extras: Pair<String, Any>) = Intent(RuntimeEnvironment.getApplication(), cls).apply {
        extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
    }

    /** A new tourist, current with their full profile (the visitorObj the profile request answers). */
    private fun signIn(): TouristInfo = TestBackend.signIn()

    /**
     * Unwraps the blocking answer with extraReal and the cast. The !! makes the test fail at once
     * when the backend has no such group.
     */
    private fun group(id: String) = (api.liveGroupInfo(id).blockingFirst().extraReal() as LiveGroupInfo).groupObj!!

    /**
     * This Gson JSON is the form the screens take in their "liveGroupInfo" extra.
     */
    private fun groupJson(id: String) = Gson().toJson(group(id))

    /**
     * Asks the backend whether the current tourist belongs to the group at that sight. The
     * liveStatus result is used directly as a Boolean by the assertions.
     */
    private fun joined(id: String, sightId: Int) =
            (api.liveGroupIsJoined(id, "$sightId", "0").blockingFirst().extraReal() as LiveGroupIsJoinedInfo).liveStatus

    /**
     * The balance comes back as the backend's two-decimal string, so tests compare exact text such
     * as "10.10".
     */
    private fun balance() = (api.queryTouristInfo(0).blockingFirst().extraReal() as TouristInfo).visitorObj!!.balance

    /** Sets the pay password 123456 and tops the balance up through a notified Alipay recharge. */
    private fun fund(amount: Float) {
        // The password is set first because every balance payment in these tests ends on the
        // pay-password dialog, and the digits typed there are 123456.
        api.setPayPassword("123456").blockingFirst()
        val payInfo = (api.recharge(amount, 1).blockingFirst().extraReal() as PayInfo).payInfo
        // The trade number is the text between "out_trade_no=" and the next "&", so
        // "a=1&out_trade_no=X9&b=2" gives "X9". The assertion makes sure the backend accepted the
        // notification, so the balance really grew.
        assertTrue(TestBackend.server.notifyPaid(payInfo.substringAfter("out_trade_no=").substringBefore("&")))
    }

    /**
     * Builds the JSON a scanned code carries. Money is interpolated as a Float, so 9.9f reads 9.9
     * and 0f reads 0.0. Passing another type, such as "userInfo", gives a code the join screen
     * must refuse.
     */
    private fun qr(groupId: String, sightId: Int, money: Float, type: String = "liveQrCodeProgress") =
            """{"type":"$type","liveObj":{"groupId":"$groupId","sightId":$sightId,"isCustomizeSight":0,"money":$money}}"""

    /**
     * A depth-first, pre-order list of the view and all its descendants, so first() picks the
     * topmost match in tree order.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun Activity.texts(): List<String> {
        layOut()
        // Only shown TextViews count, so text on hidden pages, tabs or dialogs does not satisfy a
        // check.
        return all(window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    }

    /** Clicks the list row that shows the text. */
    private fun Activity.clickRow(text: String) {
        layOut()
        // Takes the first shown TextView containing the text as a substring. A missing row throws
        // NoSuchElementException and fails the test.
        var v: View = all(window.decorView).first { it is TextView && it.isShown && it.text.toString().contains(text) }
        // Climbs to the direct child of the RecyclerView, the row's item view, because that is the
        // view holding the row's click listener. With no RecyclerView above, the cast of a
        // non-View parent fails.
        while (v.parent !is RecyclerView) v = v.parent as View
        v.performClick()
    }

    /** Types digits on the pay password dialog and lets its 800 ms delay pass. */
    private fun typePayPassword(digits: String) {
        // Indexed by digit value: the character '3' minus '0' is 3, which selects vCode3.
        val keys = listOf(R.id.vCode0, R.id.vCode1, R.id.vCode2, R.id.vCode3, R.id.vCode4, R.id.vCode5, R.id.vCode6, R.id.vCode7, R.id.vCode8, R.id.vCode9)
        // The keyboard is looked up in the latest dialog, so the pay-password dialog must be the
        // last one shown when this runs.
        val keyboard = ShadowDialog.getLatestDialog().findViewById<View>(R.id.l_number_input_keyboard)
        digits.forEach { keyboard.findViewById<View>(keys[it - '0']).performClick() }
        // Advancing one second on the main looper covers the dialog's delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun l1_joinLiveGroupByCodeOrQr() {
        signIn()
        val a = start(LiveGroupJoinByNumActivity::class.java)
        // An empty code is refused before any request is sent, so the toast can be checked right
        // away.
        a.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("邀请码不能为空", toast())
        a.findViewById<EditText>(R.id.vInputCode).setText("700100")
        a.findViewById<View>(R.id.vSubmit).performClick()
        var next: Intent? = null
        // The join answer arrives asynchronously, so the started intent is polled for rather than
        // read once.
        waitFor("group opened") { next = a.next(); next != null }
        assertTrue(next.isFor(LiveGroupActivity::class.java))
        assertEquals("L7001", next!!.getStringExtra("liveGroupId"))
        assertTrue(joined("L7001", 11))

        // a scanned code of a group not joined yet opens the pay screen with the raw text
        signIn()
        val b = start(LiveGroupJoinByNumActivity::class.java)
        b.findViewById<View>(R.id.layScan).performClick()
        val scan = shadowOf(b).nextStartedActivityForResult
        assertTrue(b.next().isFor(MipcaCaptureActivity::class.java))
        // The scanner must be started for a result under SCAN_QR_CODE, because receiveResult below
        // routes its answer by that request code.
        assertEquals(RequestCode.SCAN_QR_CODE, scan.requestCode)
        val code = qr("L7001", 11, 9.9f)
        // Delivers the scanned text the way the scanner answers, in the "result" extra, for the
        // intent that was recorded.
        shadowOf(b).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result", code))
        waitFor("pay screen") { next = b.next(); next != null }
        assertTrue(next.isFor(LiveGroupJoinWaitPayActivity::class.java))
        assertEquals(code, next!!.getStringExtra("liveQrCodeInfo"))
        // Source 1 marks the scan path; the nearby-guide list in l3 passes 2.
        assertEquals(1, next!!.getIntExtra("source", 0))
    }

    @Test
    fun l1_unusableQrCodes() {
        signIn()
        val a = start(LiveGroupJoinByNumActivity::class.java)
        // Clicks scan and answers with the given text. It then pops the scanner's start, so a
        // later a.next() sees only what the scanned text opened.
        fun scan(text: String) {
            a.findViewById<View>(R.id.layScan).performClick()
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("result", text))
            a.next() // the scanner
        }
        scan("not a code")
        assertEquals("该二维码无法使用", toast())
        // another type of code, and a wrong invitation code, open nothing
        scan(qr("L7001", 11, 0f, "userInfo"))
        a.findViewById<EditText>(R.id.vInputCode).setText("000000")
        a.findViewById<View>(R.id.vSubmit).performClick()
        // The submit button coming back enabled is taken as the sign that the refusal has arrived.
        waitFor("join refused") { a.findViewById<View>(R.id.vSubmit).isEnabled }
        // One more second lets any delayed screen start happen before the test asserts that
        // nothing opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, a.next())
        assertFalse(a.isFinishing)
    }

    /**
     * Opens the pay screen as the scan path does. It returns once the display name is filled,
     * which means the group's details have loaded.
     */
    private fun waitPay(code: String): LiveGroupJoinWaitPayActivity =
            start(LiveGroupJoinWaitPayActivity::class.java, intent(LiveGroupJoinWaitPayActivity::class.java, "liveQrCodeInfo" to code, "source" to 1)).also { a ->
                waitFor("group shown") { a.findViewById<TextView>(R.id.vDisplayName).text.isNotEmpty() }
            }

    /** Opens the pay dialog of the screen and submits it once the balance is shown. */
    private fun submitPayDialog(a: Activity, alipay: Boolean = false) {
        // Without alipay the dialog's default choice is submitted, which in l2 pays from the
        // balance. Waiting for the "当前余额" text makes the submit happen only after the dialog's
        // balance answer.
        a.findViewById<View>(R.id.vPay).performClick()
        val d = ShadowDialog.getLatestDialog()
        waitFor("balance") { d.findViewById<TextView>(R.id.vBalanceText2).text.contains("当前余额") }
        if (alipay) d.findViewById<View>(R.id.layAlipay).performClick()
        d.findViewById<View>(R.id.vSubmit).performClick()
    }

    @Test
    fun l2_payFromBalanceToJoin() {
        signIn()
        fund(20f)
        val a = waitPay(qr("L7001", 11, 9.9f))
        // The button shows the price from the code, 9.9, as the amount to pay.
        assertEquals("支付 9.9 元加入", a.findViewById<TextView>(R.id.vPay).text.toString())
        // the group's live: its scenic spot, and how far the explanation has got
        assertEquals("[北京] 故宫", a.findViewById<TextView>(R.id.vScenicSpotName).text.toString())
        // The progress must be a positive percentage with no leading zero, such as 35%. A value of
        // 0% or 05% fails the check.
        assertTrue(a.findViewById<TextView>(R.id.vInfo).text.matches(Regex("估计讲解进度 [1-9]\\d*%")))
        submitPayDialog(a)
        // The keyboard dialog appearing means the balance choice was accepted and the password is
        // now asked for.
        waitFor("pay password") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.l_number_input_keyboard) != null }
        typePayPassword("123456")
        var next: Intent? = null
        waitFor("group opened") { next = a.next(); next != null }
        assertTrue(next.isFor(LiveGroupActivity::class.java))
        assertEquals("L7001", next!!.getStringExtra("liveGroupId"))
        assertTrue(joined("L7001", 11))
        // The balance was 20 and the group cost 9.9, so 20 − 9.9 leaves 10.10.
        assertEquals("10.10", balance())
    }

    @Test
    fun l2_unpaidWrongPasswordNoPasswordAndFreeGroups() {
        // no pay password yet: the screen asks to set one
        signIn()
        // The recharge is notified without setting a password first, so this tourist has money but
        // no pay password.
        api.recharge(20f, 1).blockingFirst().let { (it.extraReal() as PayInfo).payInfo }
                .let { TestBackend.server.notifyPaid(it.substringAfter("out_trade_no=").substringBefore("&")) }
        var a = waitPay(qr("L7001", 11, 9.9f))
        submitPayDialog(a)
        // The prompt is accepted whether it sits in the dialog's vMessage view or in any text view
        // of the dialog.
        waitFor("set password prompt") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.vMessage)?.text?.toString() == "请先设置交易密码" ||
                all(ShadowDialog.getLatestDialog().window!!.decorView).any { it is TextView && it.text.toString() == "请先设置交易密码" } }

        // a wrong pay password is refused and nothing is paid
        api.setPayPassword("123456").blockingFirst()
        a = waitPay(qr("L7001", 11, 9.9f))
        submitPayDialog(a)
        waitFor("pay password") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.l_number_input_keyboard) != null }
        // Six wrong digits fill the code, so the dialog submits them and the backend refuses.
        typePayPassword("654321")
        waitFor("refusal") { toast() == "支付密码错误" }
        assertFalse(joined("L7001", 11))
        // The whole 20.00 is still there, so nothing was taken for the refused payment.
        assertEquals("20.00", balance())

        // Alipay (with its permissions allowed) answers unpaid: no membership
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PayTask.setAnswerPaidForTest(false)
        a = waitPay(qr("L7001", 11, 9.9f))
        submitPayDialog(a, alipay = true)
        waitFor("payment failed") { toast() == "支付失败" }
        assertFalse(joined("L7001", 11))

        // a free group is joined at once
        a = waitPay(qr("L7002", 21, 0f))
        assertEquals("免费加入", a.findViewById<TextView>(R.id.vPay).text.toString())
        a.findViewById<View>(R.id.vPay).performClick()
        waitFor("free group opened") { a.next().isFor(LiveGroupActivity::class.java) }
        assertTrue(joined("L7002", 21))
    }

    @Test
    fun l3_nearbyLiveGuidesOpenTheGroupOrThePayScreen() {
        signIn()
        val a = start(SearchLiveGuideActivity::class.java)
        // The row only exists after the nearby-lives request answers.
        waitFor("nearby lives") { a.texts().contains("故宫讲解直播") }
        a.clickRow("故宫讲解直播")
        var next: Intent? = null
        waitFor("pay screen") { next = a.next(); next != null }
        assertTrue(next.isFor(LiveGroupJoinWaitPayActivity::class.java))
        // The nearby list opens the pay screen with source 2 and a code naming the group.
        assertEquals(2, next!!.getIntExtra("source", 0))
        assertTrue(next!!.getStringExtra("liveQrCodeInfo")!!.contains("\"groupId\":\"L7001\""))
        // Once the tourist has joined through the invitation code, the same row opens the group
        // itself.
        api.liveGroupJoin("700100").blockingFirst()
        a.clickRow("故宫讲解直播")
        waitFor("group opened") { next = a.next(); next != null }
        assertEquals("L7001", next!!.getStringExtra("liveGroupId"))
    }

    @Test
    fun l4_browseLiveScenicSpots() {
        signIn()
        // the device was last located in Beijing: the spots of that city are listed
        val city = AMapLocationManager::class.java.getDeclaredField("lastCity").apply { isAccessible = true }
        val before = city.get(null)
        city.set(null, "北京")
        try {
            val a = start(SearchLiveScenicSpotActivity::class.java)
            waitFor("scenic spots") { a.texts().any { it.contains("故宫") } && a.texts().any { it.contains("颐和园") } }
            // 西湖 is in another city, so the list is limited to the located city and does not show
            // every spot.
            assertFalse(a.texts().any { it.contains("西湖") })
            a.clickRow("故宫")
            val next = a.next()
            assertTrue(next.isFor(LiveScenicSpotActivity::class.java))
            // The spot is handed on as JSON carrying its supplierId, here 11.
            assertTrue(next!!.getStringExtra("liveScenicSpotInfo")!!.contains("\"supplierId\":11"))
        } finally {
            city.set(null, before)
        }
    }

    @Test
    fun l5_scenicSpotPageShowsItsLiveGroups() {
        signIn()
        // JSON holding only supplierId is enough for the page to load the spot and its groups.
        val a = start(LiveScenicSpotActivity::class.java, intent(LiveScenicSpotActivity::class.java, "liveScenicSpotInfo" to """{"supplierId":11}"""))
        waitFor("spot and its live groups") { a.texts().any { it.contains("故宫") } && a.texts().any { it.contains("故宫讲解直播") } }
        a.clickRow("故宫讲解直播")
        waitFor("pay screen") { a.next().isFor(LiveGroupJoinWaitPayActivity::class.java) }
        // the 景区信息 tab: the address, with the province outside the four municipalities
        mapOf(11 to "地址：北京东城区景山前街4号", 21 to "地址：浙江杭州西湖区龙井路1号").forEach { (id, address) ->
            val spot = start(LiveScenicSpotActivity::class.java, intent(LiveScenicSpotActivity::class.java, "liveScenicSpotInfo" to """{"supplierId":$id}"""))
            // Page index 2 of the pager is the info tab whose address is checked.
            spot.findViewById<ViewPager>(R.id.vPager).currentItem = 2
            waitFor(address) { spot.texts().contains(address) }
        }
    }

    @Test
    fun l6_myLiveGroupLinksAndExit() {
        signIn()
        api.liveGroupJoin("700100").blockingFirst()
        // Following guide 501, the guide of L7001, makes the group page show the followed state.
        api.concernGuide(501, 1).blockingFirst()
        val a = start(LiveGroupActivity::class.java, intent(LiveGroupActivity::class.java, "liveGroupId" to "L7001"))
        waitFor("group") { a.findViewById<TextView>(R.id.vDisplayName).text.toString() == "李明" }
        assertEquals("已关注", a.findViewById<TextView>(R.id.vConcern).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.vMemberCount).text.endsWith("位听众"))
        // Each entry view is clicked, and the screen it starts is checked. The class's simpleName
        // is the failure message, so a broken link names its screen.
        mapOf(R.id.layGift to LiveGroupGiftActivity::class.java, R.id.layScenicSpot to LiveGroupTripListActivity::class.java,
                R.id.layEvaGroup to LiveGroupEvaGroupActivity::class.java, R.id.layEvaScenicSpot to LiveGroupEvaScenicSpotActivity::class.java,
                R.id.vEnter to LiveRoomTouristActivity::class.java).forEach { (id, cls) ->
            a.findViewById<View>(id).performClick()
            assertTrue(cls.simpleName, a.next().isFor(cls))
        }
        fun leave(a: Activity, group: String, sightId: Int) {
            // The toast is reset first, so an earlier "已退出直播团" cannot satisfy the wait.
            ShadowToast.reset()
            a.findViewById<View>(R.id.layExit).performClick()
            // The confirm button is found by its text anywhere in the latest dialog's tree.
            ShadowDialog.getLatestDialog().window!!.decorView.let { d -> all(d).first { it is TextView && it.text.toString() == "确认退出" }.performClick() }
            waitFor("left") { toast() == "已退出直播团" }
            assertFalse(joined(group, sightId))
        }
        leave(a, "L7001", 11)
        // a group of type 2 is left through exitLive
        api.liveGroupJoin("700200").blockingFirst()
        val b = start(LiveGroupActivity::class.java, intent(LiveGroupActivity::class.java, "liveGroupId" to "L7002"))
        waitFor("group") { b.findViewById<TextView>(R.id.vDisplayName).text.toString() == "王芳" }
        leave(b, "L7002", 21)
    }

    private fun room(): LiveRoomTouristActivity {
        // The room takes the group as JSON in "liveGroupInfo".
        val a = start(LiveRoomTouristActivity::class.java, intent(LiveRoomTouristActivity::class.java, "liveGroupInfo" to groupJson("L7001")))
        // Two or more rows in the chat adapter are taken as the sign that the room has joined its
        // channel.
        waitFor("joined the channel") { a.liveChatAdapter.itemCount >= 2 }
        return a
    }

    @Test
    fun l7_listenAndChatInTheRoom() {
        val me = signIn()
        api.liveGroupJoin("700100").blockingFirst()
        val a = room()
        assertEquals("故宫讲解直播", a.findViewById<TextView>(R.id.vGroupTitle).text.toString())
        val kbar = a.findViewById<XhsEmoticonsKeyBoard3>(R.id.ekBar)
        // The row count is read before sending, so the echo is detected as exactly one new row.
        val before = a.liveChatAdapter.itemCount
        kbar.etChat.setText("老师好")
        kbar.btnSend.performClick()
        waitFor("message echoed") { a.liveChatAdapter.itemCount == before + 1 }
        waitFor("message shown") { a.texts().any { it.contains("老师好") } }
    }

    @Test
    fun l8_l9_sendAGiftFromTheBalanceAndSeeItSent() {
        signIn()
        fund(10f)
        api.liveGroupJoin("700100").blockingFirst()
        val a = room()
        // The gift panel is the first LiveGiftFuncLayout in the room's view tree.
        val gifts = all(a.window.decorView).filterIsInstance<LiveGiftFuncLayout>().first()
        // Two gifts loaded from the backend mark the panel as ready.
        waitFor("gifts") { gifts.giftInfoList.size == 2 }
        all(a.findViewById(R.id.ekBar)).first { it is TextView && it.text.toString() == "礼物" }.performClick()
        // Lets the panel's delayed steps run after the 礼物 key is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        a.layOut()
        gifts.findViewById<View>(R.id.vSend).performClick()
        // Sending with no gift chosen is refused locally with a toast.
        assertEquals("请选择礼物", toast())
        a.layOut()
        // The gift's name label is not the clickable part; its parent cell is.
        all(gifts).first { it is TextView && it.text.toString() == "掌声" }.let { (it.parent as View).performClick() }
        gifts.findViewById<View>(R.id.vSend).performClick()
        // The payment choice sits inside the gift panel, not in a separate dialog as on the join
        // screen.
        val pay = gifts.findViewById<View>(R.id.layPay)
        waitFor("balance") { pay.findViewById<TextView>(R.id.vBalanceText2).text.contains("当前余额") }
        pay.findViewById<View>(R.id.layBalance).performClick()
        pay.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("pay password") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.l_number_input_keyboard) != null }
        // a seventh digit typed while the dialog waits is not taken: the gift is paid once
        typePayPassword("1234567")
        waitFor("gift in the chat") { a.texts().any { it.endsWith("送出掌声x1") } }
        // The balance was 10 and is now 5.00, so one 掌声 cost 5.
        assertEquals("5.00", balance())

        // the group page counts my gifts; they are listed for the group and, from the profile's row, for no group
        val g = start(LiveGroupActivity::class.java, intent(LiveGroupActivity::class.java, "liveGroupId" to "L7001"))
        // "1件" counts the single gift just sent.
        waitFor("gift count") { g.findViewById<TextView>(R.id.vGiftCount).text.toString() == "1件" }
        // The first pass sends the group JSON and the second an empty string. Both lists must show
        // the gift.
        for (group in listOf(groupJson("L7001"), "")) {
            val list = start(LiveGroupGiftActivity::class.java, intent(LiveGroupGiftActivity::class.java, "liveGroupInfo" to group))
            waitFor("sent gifts") { list.texts().contains("掌声 *1") }
        }
    }

    @Test
    fun l10_liveGroupTripAndItsScenicSpot() {
        signIn()
        api.liveGroupJoin("700100").blockingFirst()
        val a = start(LiveGroupTripListActivity::class.java, intent(LiveGroupTripListActivity::class.java, "liveGroupInfo" to groupJson("L7001")))
        waitFor("trip") { a.texts().any { it.contains("故宫") } }
        a.clickRow("故宫")
        // The intent the list built is reused to start the detail screen, so the detail screen
        // gets exactly the extras the list sent.
        val next = a.next()!!
        assertTrue(next.isFor(LiveGroupTripDetailActivity::class.java))
        // Sight 11 is the Forbidden City stop of L7001's trip.
        assertEquals(11, next.getIntExtra("sightId", 0))
        val d = start(LiveGroupTripDetailActivity::class.java, next)
        waitFor("scenic spot") { d.texts().any { it.contains("明清两代的皇家宫殿") } }
    }

    /**
     * A star count from 1 to 5 picks vScoreItem1 to vScoreItem5, so 2 clicks vScoreItem2. Any
     * other value throws an IndexOutOfBoundsException.
     */
    private fun score(a: Activity, view: Int, stars: Int) = a.findViewById<View>(view).findViewById<View>(
            listOf(R.id.vScoreItem1, R.id.vScoreItem2, R.id.vScoreItem3, R.id.vScoreItem4, R.id.vScoreItem5)[stars - 1]).performClick()

    @Test
    fun l11_evaluateTheGuideOfALiveGroup() {
        // The first tourist joins L7003 and evaluates it, leaving an evaluation that belongs to
        // someone else.
        signIn()
        api.liveGroupJoin("700300").blockingFirst()
        api.liveEvaGroupCreate(4, 4, "L7003", "别人的评价", "").blockingFirst()
        // A second signIn switches to a new tourist, and the rest of the test acts as this one.
        val me = signIn()
        api.liveGroupJoin("700300").blockingFirst()
        // a running group's guide is evaluated once the group has ended
        api.liveGroupJoin("700100").blockingFirst()
        // L7001 is still running, so the backend refuses its evaluation with ERR_STATE.
        assertEquals(BackendServer.ERR_STATE, api.liveEvaGroupCreate(5, 5, "L7001", "", "").blockingFirst().err)
        // another tourist's evaluation is not mine: the page offers mine
        val list = start(LiveGroupEvaGroupActivity::class.java, intent(LiveGroupEvaGroupActivity::class.java, "liveGroupId" to "L7003"))
        waitFor("evaluate button") { list.texts().contains("去评价") }
        assertFalse(list.texts().any { it.contains("别人的评价") })
        val a = start(LiveGroupEvaGroupCreateActivity::class.java, intent(LiveGroupEvaGroupCreateActivity::class.java, "liveGroupInfo" to groupJson("L7003")))
        a.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请为导游综合能力打分", toast())
        // layScore1 is the ability score and layScore2 the service score, as the stored fields
        // below show.
        score(a, R.id.layScore1, 2)
        score(a, R.id.layScore2, 5)
        a.findViewById<View>(R.id.vSubmit).performClick()
        // An ability score of 2 counts as a poor review and needs a reason before it is sent.
        assertEquals("差评请说明原因", toast())
        a.findViewById<EditText>(R.id.vInput).setText("讲得太快")
        a.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("submitted") { toast() == "提交完成" }
        // single() fails unless exactly one evaluation was stored by this tourist.
        val e = TestBackend.server.stored("liveEvaluations").map { it.asJsonObject }.single { it["userId"].asLong == me.userId }
        assertEquals(5, e["serverScore"].asInt)
        assertEquals(2, e["abilityScore"].asInt)
        assertEquals("讲得太快", e["evaContent"].asString)
        // the evaluation is listed on the group's page
        waitFor("listed") { list.texts().any { it.contains("讲得太快") } }
    }

    @Test
    fun l12_evaluateTheExplanationAtAScenicSpot() {
        val me = signIn()
        api.liveGroupJoin("700300").blockingFirst()
        val a = start(LiveGroupEvaScenicSpotActivity::class.java, intent(LiveGroupEvaScenicSpotActivity::class.java, "liveGroupInfo" to groupJson("L7003")))
        // the explanation still to evaluate says when it ended (other tourists' evaluations of it are listed beside)
        waitFor("unhandled spot") { a.texts().any { it.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 结束讲解")) } }
        a.clickRow("结束讲解")
        val next = a.next()!!
        assertTrue(next.isFor(LiveGroupEvaScenicSpotCreateActivity::class.java))
        val c = start(LiveGroupEvaScenicSpotCreateActivity::class.java, next)
        c.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("请评分", toast())
        score(c, R.id.layScore1, 4)
        c.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("evaluated") { toast() == "评价完成" }
        val e = TestBackend.server.stored("liveEvaluations").map { it.asJsonObject }.single { it["userId"].asLong == me.userId }
        // Sight 31 is the explanation of group L7003 that has ended.
        assertEquals(31, e["sightId"].asInt)
        assertEquals(4, e["evaScore"].asInt)
    }

    @Test
    fun l13_myPendingEvaluationsFromTheProfile() {
        val me = signIn()
        api.liveGroupJoin("700100").blockingFirst() // running: nothing to evaluate yet
        api.liveGroupJoin("700300").blockingFirst()
        // the profile counts what the pending lists hold
        val counts = (api.queryTouristInfo(me.userId).blockingFirst().extraReal() as TouristInfo).visitorObj!!
        // The profile's counts must match the lists: one ended group and one ended explanation are
        // waiting.
        assertEquals(1, counts.waitEvaGroupNum)
        assertEquals(1, counts.waitEvaSightNum)
        val g = start(UserCenterEvaGroupActivity::class.java)
        waitFor("pending group") { g.texts().any { it.contains("兵马俑讲解直播") } }
        // The running group is not listed among the groups waiting for evaluation.
        assertFalse(g.texts().any { it.contains("故宫讲解直播") })
        g.clickRow("兵马俑讲解直播")
        val next = g.next()!!
        assertTrue(next.isFor(LiveGroupEvaGroupCreateActivity::class.java))
        assertTrue(next.getStringExtra("liveGroupInfo")!!.contains("L7003"))
        // my explanation evaluations list the explanations, not my evaluation of the guide
        api.liveEvaGroupCreate(5, 5, "L7003", "导游很好", "").blockingFirst()
        // The arguments are strings here: score 5 for sight 31 of L7003.
        api.liveEvaScenicSpotCreate("5", "L7003", "好", "31", "0").blockingFirst()
        val s = start(UserCenterEvaScenicSpotActivity::class.java)
        waitFor("done spot evaluation") { s.texts().any { it.contains("兵马俑") } }
        assertFalse(s.texts().any { it.contains("导游很好") })
    }

    @Test
    fun l14_myLiveGroupsRunningAndEnded() {
        signIn()
        api.liveGroupJoin("700100").blockingFirst()
        api.liveGroupJoin("700300").blockingFirst()
        val m = start(MainActivity::class.java)
        // The menu child at MENU_LIVE_GROUP is the live-group tab's button.
        m.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).getChildAt(MainActivity.MENU_LIVE_GROUP).performClick()
        var f: MainLiveGroupFragment? = null
        // A fragment counts as shown only once its view exists.
        waitFor("live tab") { f = m.supportFragmentManager.fragments.filterIsInstance<MainLiveGroupFragment>().firstOrNull { it.view != null }; f != null }
        // Unlike texts(), this does not filter by isShown, so rows in a list that is off screen
        // still count.
        fun shown(l: View) = all(l).filter { it is TextView }.map { (it as TextView).text.toString() }
        // The layout pass runs on each poll so that newly bound rows appear as child views.
        waitFor("running") { m.layOut(); shown(f!!.layRunningList!!).contains("故宫讲解直播") }
        waitFor("ended") { m.layOut(); shown(f!!.layHistoryList!!).contains("兵马俑讲解直播") }
        assertFalse(shown(f!!.layRunningList!!).contains("兵马俑讲解直播"))
    }
}
