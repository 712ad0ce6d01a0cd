/*
 * Robolectric tests that drive the app's message screens against a test backend and the chat
 * client, then check what those screens show and which screens they start. Each test first makes a
 * signed-in, connected user with chatUser and opens screens with build. build records every
 * controller so closeScreens can tear them down and log out of chat after the test. Helpers search
 * the view tree for text, click RecyclerView rows once they are laid out, and read a chat screen's
 * messages from its adapter. Results arrive asynchronously, so checks wait on conditions through
 * TestBackend.waitFor rather than asserting at once.
 */
package com.garbelor.tourist.message

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.LauncherActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.PrimaryMenuLayout
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.home.MainMessageFragment
import com.garbelor.tourist.business.message.GroupMemberActivity
import com.garbelor.tourist.business.message.GroupMemberListActivity
import com.garbelor.tourist.business.message.GroupMemberListReadonlyActivity
import com.garbelor.tourist.business.message.MsgBalanceChangeListActivity
import com.garbelor.tourist.business.message.MsgEvaluateListActivity
import com.garbelor.tourist.business.message.MsgGroupUpdateListActivity
import com.garbelor.tourist.business.message.MsgOrderListActivity
import com.garbelor.tourist.business.message.MsgSysListActivity
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.business.message.chat.ConversationAdapter1
import com.garbelor.tourist.business.message.chat.MsgRaffleMessage
import com.garbelor.tourist.business.message.chat.ReadReceiptNtfListener
import com.garbelor.tourist.business.message.chat.XhsEmoticonsKeyBoard2
import com.garbelor.tourist.business.message.raffle.RaffleActivity
import com.garbelor.tourist.business.profile.OrderDetailActivity
import com.garbelor.tourist.view.SwitchView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageTest {

    /**
     * Each access also reads TestBackend.server before returning the service; the value read is
     * discarded, so the only effect is that the backend object is referenced before any API call
     * goes out.
     */
    private val api get() = ApiServiceImpl.get().apiService.also { TestBackend.server }
    /**
     * The same "501" is the guide of the groups written by endedGroupOf and of the orders made in
     * m6 and m7, and m3 expects it back as the group owner.
     */
    private val guideId = "501"

    /** A new tourist, signed in and connected to the chat service with the token the backend gave. */
    private fun chatUser(): TouristInfo {
        TestBackend.server
        // A new phone number on every call gives each test its own account, so rows and messages
        // made by one test do not show up in another.
        val phone = TestBackend.newPhone()
        TestBackend.signIn(phone)
        // as the app's login does: the user (with chat token) from the login answer, the profile is its visitorObj
        val login = api.login(phone, 1, "abc12345", null, 1, 1).blockingFirst().extraReal() as TouristInfo
        // visitorObj!! throws if the profile answer carries no visitor object, which stops the
        // test before any screen is built.
        val u = (api.queryTouristInfo(login.userObj.userId).blockingFirst().extraReal() as TouristInfo).visitorObj!!
        // The user is set before connecting because screens read it; m1 expects its userId in the
        // evaluation screen's extras.
        App.get().currentUser = u
        // The callback is null, so the result of the connect call is not observed here; idling the
        // main looper next lets work posted by connect run before the caller goes on.
        RongIMClient.connect(u.RYToken, null)
        shadowOf(Looper.getMainLooper()).idle()
        return u
    }

    /** A backend collection itself (the stand-in's own copy is package-private). */
    private fun db(coll: String): JsonArray = TestBackend.server.javaClass.getDeclaredMethod("all", String::class.java)
            .apply { isAccessible = true }.invoke(TestBackend.server, coll) as JsonArray

    /** A group of the user that ended yesterday (time passing is all the API can't do), with a raffle. */
    private fun endedGroupOf(u: TouristInfo): String {
        // The nanoTime suffix makes the id differ on every call, and the id is reused as the
        // identification code and inside the group and raffle names, so a test can look for "测试团"
        // followed by the id on screen.
        val id = "t" + System.nanoTime()
        val day = 24 * 3600L
        // Times are in seconds; with day = 86400 the group starts three days back and ends one day
        // back, so it has already ended when the screens ask for it.
        val now = System.currentTimeMillis() / 1000
        db("groups").add(JsonObject().apply {
            addProperty("groupId", id); addProperty("groupName", "测试团$id"); addProperty("guideId", 501)
            addProperty("identificationCode", id); addProperty("startTime", now - 3 * day)
            addProperty("endTime", now - day)
            // Listing the user's id as the only member is what m4 counts as "(1)" and what lets m9
            // and m10 find the group for this user.
            add("_members", JsonArray().apply { add(u.userId) }); add("trips", JsonArray())
        })
        // The raffle is keyed by the same groupId, with one prize "纪念徽章" whose name m10 expects
        // after the draw; counts are stored as strings.
        db("raffles").add(JsonObject().apply {
            addProperty("groupId", id); addProperty("activityName", "抽奖$id"); addProperty("totalNumber", "1")
            add("prizeList", JsonArray().apply { add(JsonObject().apply { addProperty("prizeName", "纪念徽章"); addProperty("prizeNumber", "1") }) })
        })
        return id
    }

    /**
     * Sends a text through the chat client and waits for the server's copy; sent is set only in
     * onSuccess, so an error leaves it null and the wait does not end through onError.
     */
    private fun send(type: Conversation.ConversationType, target: String, text: String): Message {
        var sent: Message? = null
        RongIMClient.getInstance().sendMessage(type, target, TextMessage.obtain(text), null, null, object : IRongCallback.ISendMessageCallback {
            override fun onAttached(m: Message) {}
            override fun onSuccess(m: Message) { sent = m }
            override fun onError(m: Message, e: RongIMClient.ErrorCode){}
        })
        TestBackend.waitFor("sent") { sent != null }
        return sent!!
    }

    /**
     * Opens a chat screen with the conversation type passed as the enum's name ("PRIVATE" or
     * "GROUP"); setup runs the activity through its create, start and resume steps before the
     * activity is returned.
     */
    private fun chat(type: String, target: String, title: String = "chat") = build(ConversationActivity::class.java,
            Intent(App.get(), ConversationActivity::class.java).putExtra("targetId", target)
                    .putExtra("conversationType", type).putExtra("conversationTitle", title)).setup().get()

    /**
     * Holds every controller made by build, in start order, for closeScreens.
     */
    private val started = ArrayList<ActivityController<*>>()

    /** Starts a screen; it is closed after the test, so it leaves no listener behind. */
    private fun <T : Activity> build(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(cls, intent).also { started.add(it) }

    @After
    fun closeScreens() {
        // Reversed order closes the latest screen first; runCatching keeps one failing teardown
        // from skipping the rest, and the chat logout comes after so no open screen is still
        // listening when the client goes away.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        RongIMClient.getInstance().logout()
    }

    /**
     * Walks the tree depth first and gathers the text of every TextView, edit fields included; a
     * leaf that is not a TextView adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches by substring over the activity's own window only, so text inside a dialog, which has
     * its own window, is not seen here.
     */
    private fun Activity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    /**
     * Unlike shows, this needs the whole text to be equal and returns the first match in
     * depth-first order, or null.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { findText(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun RecyclerView.clickRow(position: Int) {
        // findViewHolderForAdapterPosition gives null until that row is laid out, so the wait
        // keeps the click from hitting a missing holder.
        TestBackend.waitFor("row $position") { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun grant(vararg p: String) = shadowOf(App.get()).grantPermissions(*p)

    /**
     * The chat screen's messages as its adapter holds them, in display order, which the history
     * test checks as oldest first.
     */
    private fun messages(a: ConversationActivity) = a.conversationAdapter1.dataList.map { it.message }

    @Test
    fun m1_messageTabShowsCategoriesAndChatsAndOpensThem() {
        chatUser()
        // Sending first creates the private conversation with the guide, so the private list has a
        // chat row besides its fixed rows.
        send(Conversation.ConversationType.PRIVATE, guideId, "在吗")
        val main = build(MainActivity::class.java).setup().get()
        main.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).switchToExpected(MainMessageFragment.MODE_CONVERSATION_MESSAGE, 1, false)
        TestBackend.waitFor("tab") { main.supportFragmentManager.findFragmentByTag("menu1") != null }
        val tab = main.supportFragmentManager.findFragmentByTag("menu1") as MainMessageFragment
        TestBackend.waitFor("lists") {
            // The private list counts 4 rows, the three category rows plus the one chat, which is
            // why the chat is row 3 below.
            tab.groupFragment!!.groupMessageAdapter.itemCount == 2 && tab.privateFragment!!.privateListAdapter1!!.itemCount == 4
        }
        val private = tab.privateFragment!!.view!!.findViewById<RecyclerView>(R.id.vRecycler)
        TestBackend.waitFor("chat row") { main.shows("系统消息") && main.shows("李明") && main.shows("在吗") }
        private.clickRow(0)
        // nextStartedActivity removes the intent it returns, so each later call yields the
        // following started screen.
        assertEquals(MsgSysListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        private.clickRow(3)
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, chat.component!!.className)
        assertEquals(guideId, chat.getStringExtra("targetId"))
        assertEquals("PRIVATE", chat.getStringExtra("conversationType"))
        tab.groupFragment!!.view!!.findViewById<RecyclerView>(R.id.vRecycler).clickRow(1)
        val eva = shadowOf(main).nextStartedActivity
        assertEquals(MsgEvaluateListActivity::class.java.name, eva.component!!.className)
        // The evaluation list is opened with the current user's own id as the "guideId" extra, as
        // m9 does directly.
        assertEquals(App.get().currentUser!!.userId.toString(), eva.getStringExtra("guideId"))
        // logging out as the app does (chat, then user) empties the chat rows, even where a list answer comes late
        RongIMClient.getInstance().logout()
        App.get().currentUser = null
        TestBackend.waitFor("cleared") { !main.shows("在吗") }
    }

    @Test
    fun m1_messageTabListsFillAgainWhenTheScreenIsRecreated() {
        chatUser()
        send(Conversation.ConversationType.PRIVATE, guideId, "在吗")
        val c = build(MainActivity::class.java).setup()
        // Re-read through c.get() on every call, because recreate replaces the activity and its
        // fragments with new instances.
        fun tab() = c.get().supportFragmentManager.findFragmentByTag("menu1") as MainMessageFragment?
        fun filled() = tab()?.groupFragment?.view != null && tab()!!.privateFragment?.view != null &&
                tab()!!.privateFragment!!.privateListAdapter1.itemCount == 4
        c.get().findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).switchToExpected(MainMessageFragment.MODE_CONVERSATION_MESSAGE, MainActivity.MENU_MESSAGE, false)
        TestBackend.waitFor("lists") { filled() }
        // the recreated tab holds the lists its pager shows again, and they fill
        c.recreate()
        TestBackend.waitFor("lists again") { filled() }
    }

    @Test
    fun m2_chatSendsTextPictureAndVoice() {
        chatUser()
        val a = chat("PRIVATE", guideId)
        val bar = a.findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar)
        bar.etChat.setText("你好导游")
        bar.btnSend.performClick()
        // Waiting for SENT status, and not just the row, makes sure the server accepted the text
        // before the edit field is checked.
        TestBackend.waitFor("text sent") { messages(a).any { (it.content as? TextMessage)?.content == "你好导游" && it.sentStatus == Message.SentStatus.SENT } }
        // The input is cleared after a send.
        assertEquals("", bar.etChat.text.toString())
        TestBackend.waitFor("text shown") { a.shows("你好导游") }

        // picture: the album answers with a file, which is compressed, uploaded and sent
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // An 8 by 8 PNG written to the cache directory gives the album answer a real file to
        // compress and upload.
        val png = File(a.cacheDir, "pic.png").apply {
            FileOutputStream(this).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        findText(a.window.decorView, "相册")!!.performClick()
        TestBackend.waitFor("album") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // receiveResult hands the pick result to the screen as if the album had answered, with the
        // file's Uri as data.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        TestBackend.waitFor("picture sent") { messages(a).any { it.content is ImageMessage && it.sentStatus == Message.SentStatus.SENT } }
        val remote = (messages(a).first { it.content is ImageMessage }.content as ImageMessage).remoteUri
        // The uploaded picture must exist on the backend under the last path segment of the
        // message's remote Uri.
        assertNotNull(TestBackend.server.file(remote.lastPathSegment!!))

        // voice: hold the voice key for 2 s
        val voice = bar.btnVoice
        // Both touch events use the same x and y, so the finger never slides up, which is the
        // gesture that would cancel the recording.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The wait also ends once the main looper is idle, so it does not hang if the recording
        // hint never appears.
        TestBackend.waitFor("recording") { findText(a.window.decorView, "手指上滑，取消发送") != null || shadowOf(Looper.getMainLooper()).isIdle }
        // idleFor moves the main looper's clock forward by two seconds, which is what the
        // recording length is measured by here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        voice.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        TestBackend.waitFor("voice sent") { messages(a).any { it.content is VoiceMessage && it.sentStatus == Message.SentStatus.SENT } }
        val history = ArrayList<Message>()
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, guideId, -1, 10,
                object : RongIMClient.ResultCallback<List<Message>>() {
                    override fun onSuccess(t: List<Message>) { history.addAll(t) }
                    override fun onError(e: RongIMClient.ErrorCode) {}
                })
        // Three messages in history means the text, the picture and the voice all reached the
        // server.
        TestBackend.waitFor("history") { history.size == 3 }

        // a picture that can't be compressed is marked failed, not left sending
        findText(a.window.decorView, "相册")!!.performClick()
        TestBackend.waitFor("album again") { shadowOf(a).peekNextStartedActivityForResult() != null }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(File(a.cacheDir, "gone.png"))))
        TestBackend.waitFor("picture failed") { messages(a).any { it.content is ImageMessage && it.sentStatus == Message.SentStatus.FAILED } }
    }

    @Test
    fun m2_failedMessageIsResentAndTheFailedCopyDeleted() {
        chatUser()
        val a = chat("PRIVATE", guideId)
        // The token is kept so the same user can reconnect after the simulated drop.
        val token = App.get().currentUser!!.RYToken
        // the connection drops (the user stays signed in to the chat service)
        RongIMClient::class.java.getDeclaredField("status").apply { isAccessible = true }
                .set(RongIMClient.getInstance(), RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)
        val bar = a.findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar)
        bar.etChat.setText("断网消息")
        bar.btnSend.performClick()
        TestBackend.waitFor("failed") { messages(a).any { it.sentStatus == Message.SentStatus.FAILED } }
        val rv = a.findViewById<RecyclerView>(R.id.layChat)
        TestBackend.waitFor("failed mark") {
            (0 until rv.childCount).any { rv.getChildAt(it).findViewById<View>(R.id.vMsgStatus)?.visibility == View.VISIBLE }
        }
        RongIMClient.connect(token, null)
        // The failed row is the first visible child whose status mark is shown; clicking that mark
        // resends.
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<View>(R.id.vMsgStatus)?.visibility == View.VISIBLE }
        row.findViewById<View>(R.id.vMsgStatus).performClick()
        // A single SENT message means the failed copy was removed from the list, not kept next to
        // the resent one.
        TestBackend.waitFor("resent") { messages(a).size == 1 && messages(a)[0].sentStatus == Message.SentStatus.SENT }
        val history = ArrayList<Message>()
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, guideId, -1, 10,
                object : RongIMClient.ResultCallback<List<Message>>() {
                    override fun onSuccess(t: List<Message>) { history.addAll(t) }
                    override fun onError(e: RongIMClient.ErrorCode) {}
                })
        TestBackend.waitFor("history") { history.isNotEmpty() }
        // The server history holds exactly one copy of the text, so the failed send never reached
        // it.
        assertEquals(listOf("断网消息"), history.map { (it.content as TextMessage).content })
    }

    @Test
    fun m2_historyIsPagedOldestLast() {
        chatUser()
        (1..25).forEach { send(Conversation.ConversationType.PRIVATE, "502", "m$it") }
        val a = chat("PRIVATE", "502")
        // The first page holds 20 messages with the newest, m25, last; fetchOver stays false
        // because older ones remain.
        TestBackend.waitFor("first page") { messages(a).size == 20 }
        assertEquals("m25", (messages(a).last().content as TextMessage).content)
        assertFalse(a.fetchOver)
        // Loading once more brings the last 5, placed before the first page, so the list reads m1
        // to m25 and fetchOver turns true.
        a.getHistoryMessages()
        TestBackend.waitFor("second page") { messages(a).size == 25 }
        assertEquals((1..25).map { "m$it" }, messages(a).map { (it.content as TextMessage).content })
        assertTrue(a.fetchOver)
    }

    @Test
    fun m3_groupChatMenuOpensMembersAndDoNotDisturbIsStored() {
        chatUser()
        // Joining with this code is what makes the user a member of "g9001"; m10's second test
        // opens the same chat without joining and gets no raffle.
        api.applyGroup("900101").blockingFirst()
        val a = chat("GROUP", "g9001", "北京三日游")
        // isVMenuInit is checked first because vMenu is set up only later, and reading it before
        // then throws.
        TestBackend.waitFor("menu") { a.isVMenuInit() && a.vMenu.visibility == View.VISIBLE }
        a.vMenu.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(GroupMemberActivity::class.java.name, next.component!!.className)
        assertEquals("501", next.getStringExtra("groupOwner"))

        val m = build(GroupMemberActivity::class.java, next).setup().get()
        TestBackend.waitFor("members") { m.findViewById<TextView>(R.id.vTouristTip).text.startsWith("游客(") }
        assertEquals("导游(1)", m.findViewById<TextView>(R.id.vGuidesTip).text.toString())
        val switch = m.findViewById<SwitchView>(R.id.vNotificationStatus)
        // The switch starts open, meaning notifications are on, before it is tapped.
        TestBackend.waitFor("status") { switch.isOpened }
        switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        var status: Conversation.ConversationNotificationStatus? = null
        // The status is asked for again on every pass of the wait, and the wait ends when the chat
        // client reports DO_NOT_DISTURB for the group.
        TestBackend.waitFor("stored") {
            RongIMClient.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, "g9001",
                    object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                        override fun onSuccess(t: Conversation.ConversationNotificationStatus) { status = t }
                        override fun onError(e: RongIMClient.ErrorCode) {}
                    })
            status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
        }
        assertFalse(switch.isOpened)
    }

    /**
     * Reading a lateinit property before it is set throws UninitializedPropertyAccessException;
     * catching it turns that into false.
     */
    private fun ConversationActivity.isVMenuInit() = try { vMenu; true } catch (e: UninitializedPropertyAccessException) { false }

    @Test
    fun m4_pickGroupMembersAndReadOnlyList() {
        val u = chatUser()
        val group = endedGroupOf(u)
        val a = build(GroupMemberListActivity::class.java,
                Intent(App.get(), GroupMemberListActivity::class.java).putExtra("groupId", group)).setup().get()
        // The count starts at 1, the one member written by endedGroupOf, already checked.
        TestBackend.waitFor("members") { a.findViewById<TextView>(R.id.vTip).text.toString() == "请选择团成员(1)" }
        // tapping a member's row unchecks it and recounts, tapping it again checks it back
        val rows = a.findViewById<RecyclerView>(R.id.vRecycler)
        rows.clickRow(0)
        assertEquals("请选择团成员(0)", a.findViewById<TextView>(R.id.vTip).text.toString())
        rows.clickRow(0)
        assertEquals("请选择团成员(1)", a.findViewById<TextView>(R.id.vTip).text.toString())
        // With all members checked, select-all unchecks them, so confirming with none shows the
        // toast below and the screen stays open.
        a.findViewById<View>(R.id.laySelectAll).performClick()
        a.layTitle!!.vMenu!!.performClick()
        assertEquals("请勾选至少1位团成员", ShadowToast.getTextOfLatestToast())
        // A second select-all checks every member again, so confirming finishes the screen with a
        // result.
        a.findViewById<View>(R.id.laySelectAll).performClick()
        a.layTitle!!.vMenu!!.performClick()
        assertTrue(a.isFinishing)
        val result = shadowOf(a).resultIntent.getStringExtra("result")
        // The result text carries the member's id; the same text is handed to the read-only list
        // as "personInfoList".
        assertTrue(result, result.contains(u.userId.toString()))

        val r = build(GroupMemberListReadonlyActivity::class.java,
                Intent(App.get(), GroupMemberListReadonlyActivity::class.java).putExtra("personInfoList", result)).setup().get()
        TestBackend.waitFor("listed") { r.shows(u.nickName!!) }
    }

    @Test
    fun m5_systemMessagesShowTheWelcome() {
        chatUser()
        val a = build(MsgSysListActivity::class.java).setup().get()
        TestBackend.waitFor("system message") { a.shows("欢迎使用") }
        // times come in seconds: the message of today shows this year
        assertTrue(a.shows(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString() + "-"))
    }

    @Test
    fun m6_orderMessageOpensTheOrder() {
        chatUser()
        val day = 24 * 3600L
        val now = System.currentTimeMillis() / 1000
        // The order runs from two to three days ahead at 300, and its order number is what the
        // message list must show.
        val order = api.createOrder(501, now + 2 * day, now + 3 * day,
                300f, 0f, 2, "{}", "", null, 0, null, null).blockingFirst().extraReal() as com.garbelor.tourist.api.resp.OrderInfo
        val a = build(MsgOrderListActivity::class.java).setup().get()
        TestBackend.waitFor("order message") { a.shows(order.order_no!!) }
        val rows = a.findViewById<RecyclerView>(R.id.vRecycler)
        // the list is laid out again once the answer is bound: wait for the order's row to stand first
        TestBackend.waitFor("order row") { rows.findViewHolderForAdapterPosition(0)?.itemView?.hasOnClickListeners() == true }
        rows.clickRow(0)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("orderInfo").contains(order.order_no!!))
    }

    @Test
    fun m7_rechargeShowsAsBalanceMessage() {
        chatUser()
        val pay = (api.recharge(88f, 1).blockingFirst().extraReal() as com.garbelor.tourist.api.resp.PayInfo).payInfo
        // The payment string is read as a query; for "a=1&out_trade_no=X&b=2" the first group is
        // "X", and marking that trade paid must report true.
        assertTrue(TestBackend.server.notifyPaid(Regex("out_trade_no=([^&]+)").find(pay)!!.groupValues[1]))
        val a = build(MsgBalanceChangeListActivity::class.java).setup().get()
        TestBackend.waitFor("balance message") { a.shows("充值通知") && a.shows("88") && a.shows("支付宝") }
        // an order paid from the balance, then refunded: the refund's message, newest, shows the order's amount
        api.setPayPassword("123456").blockingFirst()
        val now = System.currentTimeMillis() / 1000
        val o = (api.createOrder(501, now + 2 * 86400L, now + 2 * 86400L, 50f, 0f, 1, "{}", "", null, 0, null, null)
                .blockingFirst().extraReal() as com.garbelor.tourist.api.resp.OrderInfo).orderInfo
        api.payOrder(o.order_no, 3, "123456").blockingFirst()
        api.refundOrder(o.order_no, "行程有变，不去了").blockingFirst()
        val b = build(MsgBalanceChangeListActivity::class.java).setup().get()
        // contains on the text list needs a TextView whose whole text is "50.0", the refund's
        // amount, unlike the substring match of shows.
        TestBackend.waitFor("refund message") { texts(b.window.decorView).contains("50.0") }
    }

    @Test
    fun m8_joiningAGroupShowsAsGroupUpdate() {
        chatUser()
        api.applyGroup("900101").blockingFirst()
        val a = build(MsgGroupUpdateListActivity::class.java).setup().get()
        // Joining shows as a group update naming the group "北京三日游".
        TestBackend.waitFor("group update") { a.shows("北京三日游") }
    }

    @Test
    fun m9_endedGroupAsksForEvaluation() {
        val u = chatUser()
        val group = endedGroupOf(u)
        // As the tab does, the user's own id goes in as the "guideId" extra, and the ended group
        // of endedGroupOf must show with its evaluation key.
        val a = build(MsgEvaluateListActivity::class.java,
                Intent(App.get(), MsgEvaluateListActivity::class.java).putExtra("guideId", u.userId.toString())).setup().get()
        TestBackend.waitFor("evaluation message") { a.shows("测试团$group") && a.shows("去评价") }
        val rows = a.findViewById<RecyclerView>(R.id.vRecycler)
        // the list is laid out again once the answer is bound: wait for the order's row to stand first
        TestBackend.waitFor("order row") { rows.findViewHolderForAdapterPosition(0)?.itemView?.hasOnClickListeners() == true }
        rows.clickRow(0)
        val next = shadowOf(a).nextStartedActivity
        // The started screen gets the group as a "groupInfo" text that contains the group's id.
        assertTrue(next.getStringExtra("groupInfo").contains(group))
    }

    @Test
    fun m10_raffleFromGroupChatDrawsOnce() {
        val u = chatUser()
        val group = endedGroupOf(u)
        val a = chat("GROUP", group)
        // the guide's raffle message in the group chat opens the raffle screen
        RongIMClient.getInstance().deliverMessage(guideId, Conversation.ConversationType.GROUP, group, MsgRaffleMessage())
        val rv = a.findViewById<RecyclerView>(R.id.layChat)
        // Looks through the rows on screen for the raffle holder; it is null until the message is
        // bound.
        fun raffleRow() = (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) }
                .filterIsInstance<ConversationAdapter1.RaffleViewHolder2>().firstOrNull()
        TestBackend.waitFor("raffle message") { raffleRow() != null }
        raffleRow()!!.layContent.performClick()
        TestBackend.waitFor("raffle opened") { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RaffleActivity::class.java.name, next.component!!.className)
        assertEquals(group, next.getStringExtra("groupId"))

        val r = build(RaffleActivity::class.java, next).setup().get()
        // The draw key is pressed only after the prize list is shown and the key is visible.
        TestBackend.waitFor("prizes") { r.shows("纪念徽章") && r.findViewById<View>(R.id.v_submit)?.visibility == View.VISIBLE }
        r.findViewById<View>(R.id.v_submit).performClick()
        TestBackend.waitFor("won") { r.shows("恭喜您中了 一等奖 获得纪念徽章") }
        // Winning also opens a dialog, which shows does not search.
        assertNotNull(ShadowDialog.getLatestDialog())

        // drawn already: opening from the chat's raffle key passes the result along
        findText(a.window.decorView, "抽奖")!!.performClick()
        TestBackend.waitFor("raffle reopened") { shadowOf(a).peekNextStartedActivity() != null }
        // After a draw, the chat's raffle key passes the prize won as "prizeName".
        assertEquals("纪念徽章", shadowOf(a).nextStartedActivity.getStringExtra("prizeName"))
    }

    @Test
    fun m10_raffleKeyForANonMemberSaysThereIsNone() {
        chatUser()
        val a = chat("GROUP", "g9001")
        findText(a.window.decorView, "抽奖")!!.performClick()
        TestBackend.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "对不起，暂无团内抽奖活动！" }
        // No screen is started when the user is not in the group, only the toast.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun m11_backgroundPrivateMessageNotifiesOpensTheMessageTabAndShowsInTheChat() {
        chatUser()
        val nm = App.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // the app goes to the background from its main screen; the guide writes
        val main = build(MainActivity::class.java).setup().pause().stop().get()
        RongIMClient.getInstance().deliverMessage(guideId, Conversation.ConversationType.PRIVATE, guideId, TextMessage.obtain("导游来信"))
        TestBackend.waitFor("notification") { shadowOf(nm).allNotifications.isNotEmpty() }
        // The notification's content intent is read back through the shadow's saved intent, the
        // one a tap would start.
        val tap = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertEquals(LauncherActivity::class.java.name, tap.component!!.className)
        // Creating the launcher with that intent is enough to bring the existing main screen to
        // its message tab.
        build(LauncherActivity::class.java, tap).create()
        TestBackend.waitFor("message tab") { main.supportFragmentManager.findFragmentByTag("menu1")?.isHidden == false }
        assertEquals(MainActivity.MENU_MESSAGE, main.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).currentPosition)

        // in the open chat the guide's messages show, with no notification
        val a = chat("PRIVATE", guideId)
        TestBackend.waitFor("history") { a.shows("导游来信") }
        val bar = a.findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar)
        bar.etChat.setText("看到了吗")
        bar.btnSend.performClick()
        TestBackend.waitFor("sent") { messages(a).any { it.sentStatus == Message.SentStatus.SENT } }
        RongIMClient.getInstance().deliverMessage(guideId, Conversation.ConversationType.PRIVATE, guideId, TextMessage.obtain("马上到"))
        // Three messages are the guide's first text, the user's reply and the new text; the
        // notification count staying at 1 shows the open chat does not notify.
        TestBackend.waitFor("received shown") { a.shows("马上到") && messages(a).size == 3 }
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // The receipt's sentTime is one second ahead, so it covers the reply already sent and
        // should mark it read.
        ReadReceiptNtfListener().onReadReceiptReceived(Message.obtain(guideId, Conversation.ConversationType.PRIVATE, null).apply {
            sentTime = System.currentTimeMillis() + 1000
        })
        val rv = a.findViewById<RecyclerView>(R.id.layChat)
        TestBackend.waitFor("read") {
            (0 until rv.childCount).any { rv.getChildAt(it).findViewById<View>(R.id.vRead)?.visibility == View.VISIBLE }
        }
    }

    @Test
    fun m1_receivedMessageIsUnreadOnTheMessageTabUntilItsChatOpens() {
        chatUser()
        val main = build(MainActivity::class.java).setup().get()
        val menu = main.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)
        menu.switchToExpected(MainMessageFragment.MODE_CONVERSATION_MESSAGE, MainActivity.MENU_MESSAGE, false)
        TestBackend.waitFor("tab") { main.supportFragmentManager.findFragmentByTag("menu1") != null }
        val tab = main.supportFragmentManager.findFragmentByTag("menu1") as MainMessageFragment
        RongIMClient.getInstance().deliverMessage(guideId, Conversation.ConversationType.PRIVATE, guideId, TextMessage.obtain("导游来信"))
        val rows = tab.privateFragment!!.view!!.findViewById<RecyclerView>(R.id.vRecycler)
        // The menu's badge is taken to be the second child of the message item; it must show "1"
        // and then hide.
        val badge = (menu.getChildAt(MainActivity.MENU_MESSAGE) as ViewGroup).getChildAt(1) as TextView
        // the chat's row (after the three categories): its unread mark, "" when hidden
        fun unread() = rows.findViewHolderForAdapterPosition(3)?.itemView?.findViewById<TextView>(R.id.vUnread)
                ?.let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
        TestBackend.waitFor("unread") {
            main.shows("导游来信") && unread() == "1" && badge.visibility == View.VISIBLE && badge.text.toString() == "1"
        }
        // Opening the chat through the intent the row started is what must clear both the row's
        // mark and the badge.
        rows.clickRow(3)
        build(ConversationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        TestBackend.waitFor("read") { unread() == "" && badge.visibility == View.GONE }
    }
}
