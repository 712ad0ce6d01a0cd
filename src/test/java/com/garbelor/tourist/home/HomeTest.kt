/*
 * Robolectric tests drive the app's main screen, with its four tabs, home page, quick menu, QR
 * scanning, nearby sorting and push handling, against TestBackend. ScreenTest launches activities
 * through controllers it records, lays windows out at a fixed size, and reads the intents a screen
 * starts. Before and after each test it tears down recorded activities and takes every collected
 * activity off the EventBus, so bus events reach only the current test's screens. Tests sign in
 * and seed the backend through the real API, then poll with TestBackend.waitFor wherever the
 * result arrives asynchronously.
 */
package com.garbelor.tourist.home

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.App
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.JPushReceiver
import com.garbelor.tourist.LauncherActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.business.PrimaryMenuLayout
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.business.group.ApplyGroupActivity
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.guide.GuideListActivity
import com.garbelor.tourist.business.guide.GuideSearchActivity
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.home.MainHomePageLayout
import com.garbelor.tourist.business.live.LiveGroupActivity
import com.garbelor.tourist.business.live.LiveGroupJoinByNumActivity
import com.garbelor.tourist.business.live.LiveGroupJoinWaitPayActivity
import com.garbelor.tourist.business.live.LiveScenicSpotActivity
import com.garbelor.tourist.business.live.SearchLiveGuideActivity
import com.garbelor.tourist.business.live.SearchLiveScenicSpotActivity
import com.garbelor.tourist.business.message.chat.ReceiveMessageListener
import com.garbelor.tourist.business.message.raffle.RaffleActivity
import com.garbelor.tourist.business.search.SearchCityActivity
import com.garbelor.tourist.isEmpty
import com.garbelor.tourist.utils.ActivityCollector
import com.garbelor.tourist.zxing.MipcaCaptureActivity
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Activities started by a test, destroyed after it; what earlier tests of this JVM left is taken off the bus. */
open class ScreenTest {
    /**
     * Every controller made by launch, kept in launch order so clearAfter can tear them down
     * newest first.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()

    @Before
    fun clearBefore() {
        // The value is discarded. The property is read only for what accessing it sets up, before
        // any screen of the test is launched.
        TestBackend.server
        clearActivities()
    }

    @After
    fun clearAfter() {
        // Newest first, and each lifecycle step is wrapped on its own. A controller that throws,
        // such as one a test already destroyed itself, does not stop the others or fail the test.
        controllers.reversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        clearActivities()
    }

    private fun clearActivities() {
        // Reads ActivityCollector's private static "activities" through reflection. The list is
        // copied with toList before unregistering, so finishAll can change the collector without
        // disturbing the loop.
        val f = ActivityCollector::class.java.getDeclaredField("activities").apply { isAccessible = true }
        (f.get(null) as List<*>).toList().forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
        ActivityCollector.finishAll()
    }

    /**
     * setup() drives the activity through create, start and resume. The controller is recorded
     * first, so even a screen that fails in setup is torn down after the test. By default the
     * intent simply targets cls.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): ActivityController<T> =
            Robolectric.buildActivity(cls, intent).also { controllers += it }.setup()

    /**
     * Returns only the activity; its controller is still recorded for teardown.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T = launch(cls, intent).get()

    /** Measures and lays out the whole window, so pagers and lists create their rows. */
    fun Activity.layOut() {
        val d = window.decorView
        // Exact 1080×1920 specs give every view a definite size. Without a layout pass, pagers and
        // recycler views attach no children.
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        d.layout(0, 0, 1080, 1920)
    }

    /**
     * Each call takes the next queued started intent off the shadow. Calling it again returns a
     * later start, or null once none is left.
     */
    fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * A null intent, or one without a component, gives false.
     */
    fun Intent?.isFor(cls: Class<*>) = this?.component?.className == cls.name
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : ScreenTest() {

    /**
     * A getter, so every use goes through ApiServiceImpl.get() again.
     */
    private val api get() = ApiServiceImpl.get().apiService

    /**
     * Returns once the home fragment tagged "menu0" has a view, with the window already laid out.
     */
    private fun mainController() = launch(MainActivity::class.java).also { c ->
        TestBackend.waitFor("home tab") { tab(c.get(), 0)?.view != null }
        c.get().layOut()
    }

    private fun main(): MainActivity = mainController().get()

    /**
     * Tabs are looked up by the tags "menu0" to "menu3".
     */
    private fun tab(m: MainActivity, i: Int): Fragment? = m.supportFragmentManager.findFragmentByTag("menu$i")

    /**
     * Indices of tab fragments that are added and not hidden. A correct switch leaves exactly one,
     * e.g. listOf(2) for the profile tab.
     */
    private fun shown(m: MainActivity) = (0..3).filter { tab(m, it)?.let { f -> f.isAdded && !f.isHidden } == true }

    private fun menu(m: MainActivity) = m.findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)

    /**
     * Calls the receiver directly with a JPush-style broadcast. The action is suffixed, e.g.
     * "MESSAGE_RECEIVED", and the extra is a JSON string or null.
     */
    private fun push(action: String, extra: String?) = JPushReceiver().onReceive(RuntimeEnvironment.getApplication(),
            Intent("cn.jpush.android.intent.$action").putExtra("cn.jpush.android.MESSAGE", "m").putExtra("cn.jpush.android.EXTRA", extra))

    @Test
    fun h1_mainShellSwitchesTabsAndHandlesItsEvents() {
        TestBackend.signIn()
        val m = main()
        assertEquals(listOf(0), shown(m))
        // Ends on 0, so the shell finishes back on home. Each click must leave that tab, and only
        // that tab, shown.
        for (i in listOf(1, 2, 3, 0)) {
            menu(m).getChildAt(i).performClick()
            TestBackend.waitFor("tab $i") { shown(m) == listOf(i) }
        }
        // a guided group waiting for an evaluation puts a dot on "我的"; logout clears it
        val profileBadge = (menu(m).getChildAt(2) as ViewGroup).getChildAt(1)
        // Checked right after posting, so the badge must change during the post call itself.
        EventBus.getDefault().post(BusEvent(Bus.WAIT_EVA_COUNT, true))
        assertEquals(View.VISIBLE, profileBadge.visibility)
        EventBus.getDefault().post(BusEvent(Bus.LOGOUT))
        assertEquals(View.GONE, profileBadge.visibility)
        // signed in on another device: the login screen, told why
        EventBus.getDefault().post(BusEvent(Bus.RONG_KICKED_OFFLINE_BY_OTHER_CLIENT))
        // !! fails the test if the kick started no screen at all.
        val login = m.next()!!
        assertTrue(login.isFor(LoginActivity::class.java) && login.hasExtra("rongKick"))
    }

    @Test
    fun h1_recreatedShellKeepsOneFragmentPerTab() {
        TestBackend.signIn()
        val c = mainController()
        // Recreating while the profile tab is open; the test then expects home to be shown, not
        // the profile tab.
        menu(c.get()).getChildAt(2).performClick()
        c.recreate()
        val m = c.get()
        TestBackend.waitFor("home tab") { shown(m) == listOf(0) }
        // With tags menu0 to menu3 this is 4 == 4. A restored fragment added again under the same
        // tag would give, say, 5 against 4.
        assertEquals(m.supportFragmentManager.fragments.size, m.supportFragmentManager.fragments.map { it.tag }.toSet().size)
        menu(m).getChildAt(2).performClick()
        TestBackend.waitFor("profile tab") { shown(m) == listOf(2) }
    }

    @Test
    fun h2_browseHomeBannerMenuCardAndLists() {
        TestBackend.signIn()
        // The join is done on the backend before home loads, and blockingFirst waits for it, so
        // the first load already finds the group.
        api.liveGroupJoin("700100").blockingFirst()
        val m = main()
        val page = m.findViewById<MainHomePageLayout>(R.id.layPage)
        TestBackend.waitFor("recommended lists") {
            page.layHomeLocationGuideList.guideAdapter.itemCount == 2 && page.layHomeExplainListLayout.productAdapter.itemCount == 1
        }
        val card = m.findViewById<View>(R.id.layLiveGroup)
        TestBackend.waitFor("live-group card") { card.visibility == View.VISIBLE }
        card.performClick()
        assertEquals("L7001", m.next()!!.getStringExtra("liveGroupId"))

        val banner = m.findViewById<ViewPager>(R.id.vBanner)
        // layOut runs on every poll, because banner pages arriving later become children only
        // after another layout pass.
        TestBackend.waitFor("banners") { m.layOut(); banner.adapter!!.count > 1 && banner.childCount > 1 }
        // Clicks every attached page. mapNotNull drops pages whose click started nothing.
        val opened = (0 until banner.childCount).mapNotNull { banner.getChildAt(it).performClick(); m.next() }
        assertTrue(opened.any { it.isFor(GuideInfoActivity::class.java) && it.getStringExtra("guideId") == "501" })
        // liveScenicSpotInfo is passed as a JSON string, so only the supplierId field is matched.
        assertTrue(opened.any { it.isFor(LiveScenicSpotActivity::class.java) && it.getStringExtra("liveScenicSpotInfo")!!.contains("\"supplierId\":11") })

        m.findViewById<View>(R.id.layMenu2).performClick()
        assertTrue(m.next().isFor(GuideListActivity::class.java))
    }

    @Test
    fun h2_quickMenuLabelsNameTheScreensTheyOpen() {
        TestBackend.signIn()
        val m = main()
        // For each quick-menu item, the label in its first child must equal the title bar text of
        // the screen it opens.
        for (id in listOf(R.id.layMenu1, R.id.layMenu2, R.id.layMenu3, R.id.layMenu4)) {
            val item = m.findViewById<ViewGroup>(id)
            item.performClick()
            val next = m.next()!!
            @Suppress("UNCHECKED_CAST")
            val screen = start(Class.forName(next.component!!.className) as Class<Activity>, next)
            val title = screen.findViewById<View>(R.id.layTitle).findViewById<TextView>(R.id.vTitle).text.toString()
            assertEquals(title, (item.getChildAt(0) as TextView).text.toString())
        }
    }

    @Test
    fun h2_signedOutHomeSendsEveryEntryToLogin() {
        // No sign-in: every entry point checked below must send the user to login.
        val m = main()
        val banner = m.findViewById<ViewPager>(R.id.vBanner)
        TestBackend.waitFor("banners") { m.layOut(); banner.childCount > 0 }
        assertEquals(View.GONE, m.findViewById<View>(R.id.layLiveGroup).visibility)
        // The first banner page counts as an entry too. Each click is followed by exactly one
        // next(), so every entry must start a screen itself.
        for (v in listOf(m.findViewById(R.id.layMenu1), m.findViewById(R.id.layCode), m.findViewById(R.id.vSearchInput), banner.getChildAt(0))) {
            v.performClick()
            assertTrue(m.next().isFor(LoginActivity::class.java))
        }
        // after logging in (the login screen posts LOGIN) home reloads and shows the current live group
        TestBackend.signIn()
        api.liveGroupJoin("700100").blockingFirst()
        EventBus.getDefault().post(BusEvent(Bus.LOGIN))
        TestBackend.waitFor("live-group card") { m.findViewById<View>(R.id.layLiveGroup).visibility == View.VISIBLE }
        m.findViewById<View>(R.id.layMenu1).performClick()
        assertTrue(m.next().isFor(SearchLiveScenicSpotActivity::class.java))
    }

    @Test
    fun h3_callCustomerService() {
        val m = main()
        // ACTION_DIAL only fills in the dialer, so no call permission is involved.
        m.findViewById<View>(R.id.layService).performClick()
        val dial = m.next()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:010-00000000"), dial.data)
    }

    @Test
    fun h4_scanQrCodeFromHome() {
        TestBackend.signIn()
        val m = main()
        // Local helper: click the scan entry, answer the scanner as if it returned text, then
        // start the screen home chose for it.
        fun <T : Activity> scan(text: String, opens: Class<T>): T {
            m.findViewById<View>(R.id.layCode).performClick()
            // scan holds the request code and the intent that receiveResult matches the answer
            // against.
            val scan = shadowOf(m).nextStartedActivityForResult
            assertTrue(m.next().isFor(MipcaCaptureActivity::class.java))
            assertEquals(RequestCode.SCAN_QR_CODE, scan.requestCode)
            // the scanner's answer comes back to the main screen, which hands it to home
            shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result", text))
            val next = m.next()
            assertTrue(next.isFor(opens))
            return start(opens, next!!)
        }
        // a live-group QR code of a group not joined yet leads to its pay screen, as scanned on the join screen
        val code = """{"type":"liveQrCodeProgress","liveObj":{"groupId":"L7001","sightId":11,"isCustomizeSight":0,"money":9.9}}"""
        val join = scan(code, LiveGroupJoinByNumActivity::class.java)
        var pay: Intent? = null
        // pay is set inside the poll, because the join screen starts the pay screen only after its
        // request comes back.
        TestBackend.waitFor("pay screen") { pay = join.next(); pay != null }
        assertTrue(pay.isFor(LiveGroupJoinWaitPayActivity::class.java))
        assertEquals(code, pay!!.getStringExtra("liveQrCodeInfo"))
        // any other code applies for that tour group
        scan("900101", ApplyGroupActivity::class.java)
        // Passes once the latest toast shows the applied message, which proves the application
        // request was sent.
        TestBackend.waitFor("applied") { ShadowToast.getTextOfLatestToast() == "已申请，等待团主批准入团" }
    }

    @Test
    fun l3_nearbySortReadsTheDevicesFixFromHome() {
        TestBackend.signIn()
        val app = RuntimeEnvironment.getApplication()
        // Granted before launch, so home can request location updates when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val m = main()
        // the device's GPS gives a fix at West Lake, Hangzhou
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // The simulated fix is only delivered to listeners already registered, so the test first
        // waits for a GPS request.
        TestBackend.waitFor("location asked") { gps.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // time is set from the current clock so the fix carries a real timestamp.
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.25; longitude = 120.16; time = System.currentTimeMillis() })
        // the AMap client hands it on after some seconds of the device's clock
        TestBackend.waitFor("fix kept") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !AMapLocationManager.lastLatLng().isEmpty() }

        m.findViewById<View>(R.id.layMenu3).performClick()
        val nearby = start(SearchLiveGuideActivity::class.java, m.next()!!)
        // Lays the screen out on every call. Children without a vTitle view are left out of the
        // rows.
        fun rows() = nearby.layOut().let { nearby.findViewById<RecyclerView>(R.id.vRecycler) }
                .let { r -> (0 until r.childCount).map { r.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.vTitle) != null } }
        fun names() = rows().map { it.findViewById<TextView>(R.id.vTitle).text.toString() }
        TestBackend.waitFor("lives") { names().size == 2 }
        // vMenu2 switches the sort. The wait passes once the expected nearest live is the first
        // row.
        nearby.findViewById<View>(R.id.vMenu2).performClick()
        TestBackend.waitFor("nearest first") { names().firstOrNull() == "西湖讲解直播" }
        // each row: its distance from the fix, how far its explanation has got, and its guide's score
        val shown = rows()
        // (?s) lets .* cross line breaks. The text must have a distance with a kilometre or metre
        // unit, a line break, then a progress percentage.
        shown.forEach { assertTrue(it.findViewById<TextView>(R.id.vInfo).text.matches(Regex("(?s)距离 [0-9.]+(公里|米)\\n.*估计讲解进度\\d+%"))) }
        // Scores are read in display order, so this also checks the order after sorting.
        assertEquals(listOf("4.5", "4.8"), shown.map { it.findViewById<TextView>(R.id.vScoreValue).text.toString() })
    }

    @Test
    fun h5_searchGuidesFromHomeBar() {
        TestBackend.signIn()
        val m = main()
        m.findViewById<View>(R.id.vSearchInput).performClick()
        assertTrue(m.next().isFor(GuideSearchActivity::class.java))
    }

    @Test
    fun pu1_pushMessagesRefreshProfileAndLiveGroup() {
        TestBackend.signIn()
        val m = main()
        // Only the backend changes here; the app's user changes only after the push with type
        // 10007.
        api.editTouristInfo("新昵称", "", 1).blockingFirst()
        push("MESSAGE_RECEIVED", "{\"type\":10007}")
        TestBackend.waitFor("profile refreshed") { App.get().currentUser!!.nickName == "新昵称" }

        val card = m.findViewById<View>(R.id.layLiveGroup)
        assertEquals(View.GONE, card.visibility)
        // let the home's first live-group answer ("none yet") arrive before joining: the card is disabled while it is asked for
        val banner = m.findViewById<ViewPager>(R.id.vBanner)
        TestBackend.waitFor("home's live group") { banner.adapter!!.count > 0 && card.isEnabled }
        api.liveGroupJoin("700100").blockingFirst()
        // This push, type 10901, must make home fetch the live group again and show the card.
        push("MESSAGE_RECEIVED", "{\"type\":10901}")
        TestBackend.waitFor("live-group card") { card.visibility == View.VISIBLE }
    }

    /**
     * Records the act of every BusEvent posted on the default bus, in posting order.
     */
    class Collector {
        val acts = ArrayList<Int>()

        @Subscribe
        fun on(e: BusEvent) {
            acts += e.act
        }
    }

    @Test
    fun pu1_dispatchPostsTheEventsOfEachType() {
        // The finally block unregisters it, so it cannot collect events from later tests.
        val c = Collector().also { EventBus.getDefault().register(it) }
        try {
            // Clears the record, pushes, and returns a copy. This works because the dispatch posts
            // during push itself.
            fun posted(extra: String?): List<Int> {
                c.acts.clear()
                push("MESSAGE_RECEIVED", extra)
                return c.acts.toList()
            }
            assertEquals(listOf(Bus.GROUP_INFO_CHANGED), posted("{\"type\":10003}"))
            assertEquals(listOf(Bus.PUSH_REFRESH_PERSON_INFO, Bus.PUSH_NEW_MESSAGE), posted("{\"type\":10106}"))
            // Order matters: one type may post several events, and the list must match the order
            // they were posted in.
            assertEquals(listOf(Bus.PUSH_REFRESH_ORDER_INFO, Bus.GROUP_INFO_CHANGED, Bus.PUSH_NEW_MESSAGE), posted("{\"type\":10150}"))
            assertEquals(listOf(Bus.PUSH_NEW_MESSAGE, Bus.PUSH_REFRESH_PERSON_INFO), posted("{\"type\":10507}"))
            assertEquals(listOf(Bus.PUSH_NOTIFY_RAFFLE_RESULT), posted("{\"type\":10202}"))
            // A missing extra, or a type that is not a number, must post nothing and must not
            // throw.
            assertEquals(emptyList<Int>(), posted(null))
            assertEquals(emptyList<Int>(), posted("{\"type\":\"x\"}"))
        } finally {
            EventBus.getDefault().unregister(c)
        }
    }

    @Test
    fun pu2_notificationTapOpensTheRightScreen() {
        TestBackend.signIn()
        val c = mainController()
        val m = c.get()
        // Another screen sits above main, so the tap must close it before main can switch tabs.
        val other = launch(SearchCityActivity::class.java)
        push("NOTIFICATION_OPENED", "{\"type\":10901}")
        assertTrue(other.get().isFinishing)
        // Destroyed here by the test. clearAfter's repeated calls on this controller are absorbed
        // by runCatching.
        other.pause().stop().destroy()
        // The menu position is set during the push, while the fragment switch is only waited for.
        assertEquals(2, menu(m).currentPosition)
        TestBackend.waitFor("profile tab") { shown(m) == listOf(2) }

        push("NOTIFICATION_OPENED", "{\"type\":10201,\"groupId\":\"g9001\"}")
        val raffle = m.next()!!
        assertTrue(raffle.isFor(RaffleActivity::class.java))
        assertEquals("g9001", raffle.getStringExtra("groupId"))

        // with the app in the background the main screen is brought up again, then switches
        c.pause()
        push("NOTIFICATION_OPENED", "{\"type\":10005}")
        // Read from the application's shadow, since with main paused the start comes from the
        // application context.
        val up = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Infix and binds tighter than !=, so this reads (flags and FLAG_ACTIVITY_NEW_TASK) != 0.
        assertTrue(up.isFor(MainActivity::class.java) && up.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        TestBackend.waitFor("message tab") { shown(m) == listOf(1) }
    }

    @Test
    fun pu2_tapsWithTheAppClosedStartThroughTheLauncher() {
        TestBackend.signIn()
        val app = RuntimeEnvironment.getApplication()
        // a private chat message with no screen open: a notification that opens the launcher
        ReceiveMessageListener().onReceived(Message.obtain("501", Conversation.ConversationType.PRIVATE, TextMessage.obtain("你好")), 0)
        // single() fails on zero notifications or more than one.
        val note = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertTrue(shadowOf(note.contentIntent).savedIntent.isFor(LauncherActivity::class.java))

        // A tap of type 10902 with no screen open must start the launcher in a new task.
        push("NOTIFICATION_OPENED", "{\"type\":10902}")
        val launch = shadowOf(app).nextStartedActivity
        assertTrue(launch.isFor(LauncherActivity::class.java))
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val launcher = start(LauncherActivity::class.java, launch)
        // Main is started with whatever intent the launcher sent on, so the tab requested by the
        // tap must survive both hops.
        val m = start(MainActivity::class.java, launcher.next()!!)
        TestBackend.waitFor("profile tab") { shown(m) == listOf(2) }
    }
}
