/*
 * Robolectric tests that cover guide browsing, filtering and search, profiles, following and chat,
 * spot and group evaluations, booking, order screens, balance payment and car details, all against
 * TestBackend's server. The helpers start and set up screens, idle the main looper so posted work
 * runs, search the visible view tree for text, and tap a calendar cell with a synthetic touch.
 * bookingForm, pickTripDates and pickCity chain screens by starting each next intent and handing
 * results back with receiveResult. order and signInWithBalance create state through the API. Dates
 * come from day(offset), relative to today, so the tests need no fixed date.
 */
package com.garbelor.tourist.guide

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.TestBackend.waitFor
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.CityInfo
import com.garbelor.tourist.api.resp.EvaluationInfo
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.api.resp.OrderInfo
import com.garbelor.tourist.api.resp.PayInfo
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.group.GroupEvaluationActivity
import com.garbelor.tourist.business.guide.GroupTripTimeActivity
import com.garbelor.tourist.business.guide.GuideBookActivity
import com.garbelor.tourist.business.guide.GuideCarInfoActivity
import com.garbelor.tourist.business.guide.GuideEvaScenicSpotListActivity
import com.garbelor.tourist.business.guide.GuideEvaluateListActivity
import com.garbelor.tourist.business.guide.GuideFilterActivity
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.guide.GuideListActivity
import com.garbelor.tourist.business.guide.GuideSearchActivity
import com.garbelor.tourist.business.guide.OrderCreateActivity
import com.garbelor.tourist.business.guide.OrderCreateCompleteActivity
import com.garbelor.tourist.business.guide.OrderPayActivity
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.business.profile.OrderDetailActivity
import com.garbelor.tourist.business.profile.PayPasswordSetActivity
import com.garbelor.tourist.business.search.SearchCityActivity
import com.garbelor.tourist.view.AlertDialog
import com.garbelor.tourist.view.SimpleMonthView
import com.garbelor.tourist.view.SwitchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.gson.Gson
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GuideTest {

    /**
     * A getter, so every call reads ApiServiceImpl.get() afresh and reaches the server directly.
     */
    private val api get() = ApiServiceImpl.get().apiService

    @Before
    fun pointTheAppAtTheBackend() {
        // Reading TestBackend.server before each test runs whatever TestBackend does on first
        // access, before any screen starts.
        TestBackend.server
    }

    // ------------------------------------------------------------------ helpers

    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T =
            Robolectric.buildActivity(cls, Intent(App.get(), cls).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * The intent's explicit component must name cls, so an intent that targets another activity
     * fails here. component!! throws on an implicit intent.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T {
        assertEquals(cls.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Lets posted work and layout frames run. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The texts of the shown TextViews under the view. */
    private fun texts(v: View): List<String> = when {
        // Any view that is not VISIBLE (invisible or gone) hides its whole subtree, because the
        // recursion stops there.
        v.visibility != View.VISIBLE -> emptyList()
        // Groups are checked before TextViews, and EditTexts and buttons are TextViews, so their
        // texts are included.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Idles first so pending updates are drawn, then matches substrings, so a text such as
     * "出发：date" is found by its prefix.
     */
    private fun shows(a: Activity, text: String): Boolean {
        frames()
        return texts(a.window.decorView).any { it.contains(text) }
    }

    /** The list row (a child of a RecyclerView) showing the text. */
    private fun row(root: View, text: String): View {
        frames()
        // Matches the first direct child of a RecyclerView, depth-first, whose visible texts
        // contain the text; an outer row matches before any nested list inside it is searched.
        fun find(v: View): View? = when {
            v.parent is RecyclerView && texts(v).any { it.contains(text) } -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Throws if no row shows the text.
        return find(root)!!
    }

    /** Clicks the shown text the way a finger would: on the nearest view that takes clicks. */
    private fun clickText(root: View, text: String) {
        // Matches exact text, unlike shows, and does not check visibility.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Climbs from the matched TextView through its parents and clicks the first one with a
        // click listener. The climb ends when a parent is not a View, and first throws if no view
        // in the chain takes clicks.
        generateSequence(find(root)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /**
     * Consumes the recorded intent, so a second call returns the next started activity, or null if
     * there is none.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity

    /**
     * Keeps the current time of day and moves only the date, so day(4) is exactly four days from
     * now.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

    /**
     * Locale.US keeps the digits ASCII, as in "2024-01-05"-style strings.
     */
    private fun ymd(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)

    /** A three-day guide order made through the API, as the booking screens make it (times in seconds), with a car on the first days. */
    private fun order(guideId: Long, fromDay: Int, price: Float, carDays: Int = 0, extra: Float = 0f, carPrice: Float = 0f): OrderInfo {
        // Times are in seconds. The end is two days after the start, so the trip spans three
        // calendar days.
        val start = day(fromDay).timeInMillis / 1000
        // The car flag is 1 only when carDays > 0. The car-day list holds the starts of the first
        // carDays days: with carDays 3 it is [s,s+86400,s+172800], and with 0 it is "[]".
        return api.createOrder(guideId, start, start + 2 * 86400, price, extra, 2, """[{"city_id":"1","city_name":"北京"}]""", "",
                null, if (carDays > 0) 1 else 0, carPrice, (0 until carDays).joinToString(",", "[", "]") { "${start + it * 86400}" })
                .blockingFirst().let { (it.extraReal() as OrderInfo).orderInfo }
    }

    /**
     * Returns the first stored order whose order_no matches; it throws if there is none.
     */
    private fun storedOrder(no: String) = TestBackend.server.stored("orders").map { it.asJsonObject }.first { it["order_no"].asString == no }

    private fun signIn(): TouristInfo = TestBackend.signIn()

    /** Signs in with a pay password and the given balance (recharged through the payment notification). */
    private fun signInWithBalance(balance: Float, payPassword: String?): TouristInfo {
        val me = signIn()
        // A balance of zero or less skips the recharge, leaving whatever balance sign-in gave.
        if (balance > 0) {
            // The trade number is cut from the pay string, so "a=1&out_trade_no=X&b=2" gives X.
            // Without that key, substringAfter returns the whole string.
            val payInfo = (api.recharge(balance, 1).blockingFirst().extraReal() as PayInfo).payInfo
            // The balance is credited only through the paid notification, which must report
            // success.
            assertTrue(TestBackend.server.notifyPaid(payInfo.substringAfter("out_trade_no=").substringBefore("&")))
        }
        // With null, no pay password is set, which leads to the set-password path in the payment
        // tests.
        if (payPassword != null) api.setPayPassword(payPassword).blockingFirst()
        // The tourist is re-read so that the balance includes the recharge, and that object
        // becomes the current user.
        return (api.queryTouristInfo(me.userId).blockingFirst().extraReal() as TouristInfo).visitorObj!!.also { App.get().currentUser = it }
    }

    /** Taps the day of the month on the trip calendar's page for that month, as a finger would. */
    private fun tapDay(gtt: GroupTripTimeActivity, c: Calendar) {
        val now = Calendar.getInstance()
        // Counts the months from today's month. For example, from November to January of the next
        // year: 1*12 + 0 - 10 = 2.
        val page = (c[Calendar.YEAR] - now[Calendar.YEAR]) * 12 + c[Calendar.MONTH] - now[Calendar.MONTH]
        val adapter = gtt.groupTripTimeAdapter
        // A fresh holder is bound to the page outside the RecyclerView, so any month can be tapped
        // even if it is not on screen.
        val holder = adapter.onCreateViewHolder(gtt.findViewById(R.id.vRecycler), 0)
        adapter.onBindViewHolder(holder, page)
        val month = holder.itemView as SimpleMonthView
        // The width is fixed at 700 px and the height is left free, so the taps below use known
        // coordinates.
        month.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        month.layout(0, 0, 700, month.measuredHeight)
        // Converts the dp margins and row heights below into pixels.
        val dp = month.resources.displayMetrics.density
        val first = (c.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        // The cell index is the day minus 1 plus the weekday offset of the 1st from the week's
        // first day. For example, with weeks starting Sunday and the 1st on a Wednesday, the
        // offset is (4-1+7)%7 = 3, so day 10 is cell 12: row 1, column 5.
        val cell = c[Calendar.DAY_OF_MONTH] - 1 + (first[Calendar.DAY_OF_WEEK] - first.firstDayOfWeek + 7) % 7
        // The column centre uses a 12dp side margin and seven equal columns across the width minus
        // 24dp.
        val x = 12 * dp + (cell % 7 + 0.5f) * (700 - 24 * dp) / 7
        // The row centre sits below a 74dp top band, with rows 40dp tall.
        val y = 74 * dp + (cell / 7 + 0.5f) * 40 * dp
        // Only an ACTION_UP event is sent; the month view treats it as the tap.
        month.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Opens the booking form for the guide the way the guide page does (page → hint → form). */
    private fun bookingForm(guideId: String): OrderCreateActivity {
        val info = start(GuideInfoActivity::class.java, "guideId" to guideId)
        // The test does not tap until the guide's info has loaded.
        waitFor("guide") { info.guideInfo != null }
        info.findViewById<View>(R.id.layOrder).performClick()
        // Each hop starts the intent the previous screen recorded, and start() checks that it
        // targets the expected class.
        val book = start(GuideBookActivity::class.java, next(info))
        book.findViewById<View>(R.id.vSubmit).performClick()
        return start(OrderCreateActivity::class.java, next(book))
    }

    /** Picks the trip dates on GroupTripTimeActivity and hands its result back to the form. */
    private fun pickTripDates(form: OrderCreateActivity, from: Calendar, to: Calendar) {
        form.findViewById<View>(R.id.layGroupTripTime).performClick()
        val request = next(form)
        // The request always carries freeTime "1234567"; the screen then loads the guide's own
        // free time.
        assertEquals("1234567", request.getStringExtra("freeTime"))
        val gtt = start(GroupTripTimeActivity::class.java, request)
        // Reads the adapter's private field "action" by reflection, and waits until it is set
        // before tapping any day.
        val adapterAction = gtt.groupTripTimeAdapter.javaClass.getDeclaredField("action").apply { isAccessible = true }
        waitFor("free time") { adapterAction.get(gtt.groupTripTimeAdapter) != null }
        tapDay(gtt, from)
        tapDay(gtt, to)
        // The second tap completes the range, and the screen finishes itself.
        assertTrue(gtt.isFinishing)
        // Delivers the result code and intent that the trip screen set back to the form, as the
        // framework would.
        shadowOf(form).receiveResult(request, shadowOf(gtt).resultCode, shadowOf(gtt).resultIntent)
    }

    /** Picks a city on SearchCityActivity and hands its result back to the form. */
    private fun pickCity(form: OrderCreateActivity, id: Long, name: String) {
        form.findViewById<View>(R.id.layDestination).performClick()
        val request = next(form)
        // The form opens the city search in scenic-spot mode.
        assertEquals("true", request.getStringExtra("isScenicSpotMode"))
        val search = start(SearchCityActivity::class.java, request)
        // Sets the chosen city directly through the screen's result method instead of searching.
        search.setResultAndFinish(CityInfo().apply { this.id = id; this.name = name; type = Candy.CHINA }, null)
        shadowOf(form).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    /** Types into the field as the keyboard does: through its input connection, under its input type. */
    private fun type(a: Activity, id: Int, text: String) {
        val field = a.findViewById<EditText>(id)
        // The field must accept focus, or the test fails here.
        assertTrue(field.requestFocus())
        // Committing through the input connection applies the field's input type and filters,
        // unlike setText; that is why text in words stays out of the fee field.
        field.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
    }

    private fun typePayPassword(code: String) {
        val dialog = ShadowDialog.getLatestDialog()
        // Each digit is mapped to its key id by reflection, so '1' becomes the field R.id.vCode1.
        code.forEach { d -> dialog.findViewById<View>(R.id::class.java.getField("vCode$d").getInt(null)).performClick() }
        // Idles 900 ms after the last key so the dialog can act on the full code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun g1_browseGuidesByType() {
        // Type "3" selects the third page, index 2, of the three type pages.
        val list = start(GuideListActivity::class.java, "initTypeId" to "3")
        val pager = list.findViewById<ViewPager>(R.id.vPager)
        waitFor("types") { pager.adapter?.count == 3 }
        assertEquals(2, pager.currentItem)
        waitFor("guides of type 3") { shows(list, "王芳") }
        val row = row(list.window.decorView, "王芳")
        // The sibling rows under the same list show no row for the type-1 guide, so the list is
        // filtered by type.
        assertFalse(texts(row.parent as View).any { it.contains("李明") })
        row.performClick()
        // The tapped row opens the profile of guide 502.
        assertEquals("502", next(list).getStringExtra("guideId"))
    }

    @Test
    fun g2_filterGuidesByAreaDatesGenderAndLanguage() {
        val filter = start(GuideFilterActivity::class.java)
        // The filter conditions open in a popup as the screen starts.
        waitFor("conditions") { shadowOf(App.get()).latestPopupWindow?.isShowing == true }
        val pop = shadowOf(App.get()).latestPopupWindow.contentView
        pop.findViewById<View>(R.id.vArea).performClick()
        val areaRequest = next(filter)
        // The area result is a JSON item of city type, naming the city with id 1.
        shadowOf(filter).receiveResult(areaRequest, Activity.RESULT_OK, Intent().putExtra("result",
                """{"cityId":1,"type":${com.garbelor.tourist.business.search.SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY},"content":{"id":1,"name":"北京"}}"""))
        pop.findViewById<View>(R.id.vFreeTime).performClick()
        // The free-time range is from day 12 to day 13, as yyyy-MM-dd strings.
        shadowOf(filter).receiveResult(next(filter), Activity.RESULT_OK,
                Intent().putExtra("startTimeInfo", ymd(day(12))).putExtra("endTimeInfo", ymd(day(13))))
        // Gender is chosen by tapping its label's nearest clickable ancestor.
        clickText(pop, "男")
        pop.findViewById<View>(R.id.vConfirm).performClick()
        // Beijing guides are 501 and 503; only 503 is free on those days
        waitFor("filtered") { filter.findViewById<TextView>(R.id.vCount).text.toString() == "已为你搜索出 1 位桔子" }
        assertTrue(shows(filter, "张伟"))

        pop.findViewById<View>(R.id.vLanguage).performClick()
        // Area, dates and gender stay set; adding this language leaves no guide.
        shadowOf(filter).receiveResult(next(filter), Activity.RESULT_OK, Intent().putExtra("selected", "英语"))
        pop.findViewById<View>(R.id.vConfirm).performClick()
        waitFor("no guide") { filter.findViewById<TextView>(R.id.vCount).text.toString() == "已为你搜索出 0 位桔子" }
        // a language the picker offers finds the guides who speak it
        pop.findViewById<View>(R.id.vLanguage).performClick()
        // The new language replaces the previous one, and the same filters find one guide.
        shadowOf(filter).receiveResult(next(filter), Activity.RESULT_OK, Intent().putExtra("selected", "日语"))
        pop.findViewById<View>(R.id.vConfirm).performClick()
        waitFor("guide speaking it") { filter.findViewById<TextView>(R.id.vCount).text.toString() == "已为你搜索出 1 位桔子" }
    }

    @Test
    fun g3_searchGuidesWithSuggestionsAndHistory() {
        val me = signIn()
        val search = start(GuideSearchActivity::class.java)
        // An empty search is refused at once, so its toast is read without any wait.
        search.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast())

        search.findViewById<EditText>(R.id.vSearchInput).setText("杭州")
        // Typing shows the suggestion key together with a matching guide.
        waitFor("suggestion") { search.findViewById<View>(R.id.vKey).visibility == View.VISIBLE && shows(search, "王芳") }
        search.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("result") { search.findViewById<RecyclerView>(R.id.vRecycler).adapter!!.itemCount > 0 && shows(search, "王芳") }
        // History is kept per user under "searchHistory#<userId>" in the "guide" preferences as a
        // JSON array; equality means only this search is recorded.
        waitFor("history") { Candy.spReadString("guide", "searchHistory#${me.userId}") == """["杭州"]""" }
    }

    @Test
    fun g4_viewAGuideProfile() {
        val info = start(GuideInfoActivity::class.java, "guideId" to "501")
        waitFor("profile") { shows(info, "李明") }
        // No one is signed in here, so the follow label starts in its not-followed state.
        assertEquals("关注TA", info.findViewById<TextView>(R.id.vConcern).text.toString())
        assertEquals(501L, info.guideInfo!!.userId)
        // The scores load after the profile, so the test waits for them.
        waitFor("scores") { info.findViewById<TextView>(R.id.vScoreText1).text.toString() == "4.7" }
        assertEquals("4.9", info.findViewById<TextView>(R.id.vScoreText2).text.toString())
    }

    @Test
    fun g5_followAndUnfollowAGuide() {
        signIn()
        val info = start(GuideInfoActivity::class.java, "guideId" to "503")
        waitFor("profile") { info.guideInfo != null }
        val vConcern = info.findViewById<TextView>(R.id.vConcern)
        // The same control toggles: the first tap follows and the second unfollows.
        info.findViewById<View>(R.id.layConcern).performClick()
        waitFor("followed") { vConcern.text.toString() == "已关注" }
        // Reads the first page (0, size 20) of the tourist's follow list from the server.
        val follows = { (api.queryConcernList(0, 20).blockingFirst().extraReal() as GuideInfo).guideList.map { it.userId } }
        assertEquals(listOf(503L), follows())
        info.findViewById<View>(R.id.layConcern).performClick()
        waitFor("unfollowed") { vConcern.text.toString() == "关注TA" }
        assertEquals(emptyList<Long>(), follows())
    }

    @Test
    fun g5_followWithoutASessionAsksToLogIn() {
        // Clears the local user before the profile opens.
        App.get().currentUser = null
        val info = start(GuideInfoActivity::class.java, "guideId" to "503")
        waitFor("profile") { info.guideInfo != null }
        // The logout happens on the server after the profile has loaded, so the tap meets an
        // expired session.
        api.logout().blockingFirst()
        info.findViewById<View>(R.id.layConcern).performClick()
        waitFor("session gate") { ShadowToast.getTextOfLatestToast() == "会话过期，请重新登录" }
        // The refused follow leaves the label unchanged.
        assertEquals("关注TA", info.findViewById<TextView>(R.id.vConcern).text.toString())
    }

    @Test
    fun g6_chatWithAGuide() {
        signIn()
        val info = start(GuideInfoActivity::class.java, "guideId" to "502")
        waitFor("profile") { info.guideInfo != null }
        info.findViewById<View>(R.id.layChat).performClick()
        val chat = next(info)
        assertEquals(ConversationActivity::class.java.name, chat.component!!.className)
        assertEquals("502", chat.getStringExtra("targetId"))
        // The chat opens as a private conversation titled with the guide's name.
        assertEquals("PRIVATE", chat.getStringExtra("conversationType"))
        assertEquals("王芳", chat.getStringExtra("conversationTitle"))
    }

    @Test
    fun g7_readAGuidesExplainEvaluationsForOneSpot() {
        signIn()
        api.liveGroupJoin("700100").blockingFirst()
        // This evaluation has score "5" and text, and uses the same group, spot 11 and custom flag
        // 0 that the list's extra names.
        api.liveEvaScenicSpotCreate("5", "L7001", "讲得真好", "11", "0").blockingFirst()
        val list = start(GuideEvaScenicSpotListActivity::class.java,
                "liveSpeechInfo" to """{"groupOwner":"501","groupId":"L7001","sightId":11,"isCustomizeSight":0}""")
        val recycler = list.findViewById<RecyclerView>(R.id.vRecycler)
        // the rows follow the spot's header, below the fold
        waitFor("evaluations") { recycler.scrollToPosition(recycler.adapter!!.itemCount - 1); shows(list, "讲得真好") }
        // the page's filters: the stars, and "with text"
        signIn()
        api.liveGroupJoin("700100").blockingFirst()
        api.liveEvaScenicSpotCreate("5", "L7001", "", "11", "0").blockingFirst()
        // Queries the list with a score filter (type) and a with-text filter (isContent); null
        // content is mapped to "".
        fun found(type: String, isContent: String) = (api.guideInfoEvaScenicSpotList(0, 100, "11", "0", "501", type, isContent)
                .blockingFirst().extraReal() as EvaluationInfo).evaluation.map { it.evaContent ?: "" }
        assertTrue(found("5", "1").contains("讲得真好"))
        // The with-text filter drops the empty evaluation.
        assertFalse(found("5", "1").contains(""))
        // Filtering by score 4 drops the score-5 evaluation.
        assertFalse(found("4", "").contains("讲得真好"))
    }

    @Test
    fun g8_bookAGuide() {
        signIn()
        val form = bookingForm("503")
        pickTripDates(form, day(4), day(5))
        // The form shows the picked start date after the trip screen's result.
        assertTrue(shows(form, "出发：${ymd(day(4))}"))
        pickCity(form, 1, "北京")
        assertTrue(shows(form, "北京"))
        // Car days 2, with a daily fee of 400 and an extra of 50, give the 850.00 total checked
        // below.
        type(form, R.id.vCarDay, "2")
        type(form, R.id.vPrice, "400")
        type(form, R.id.vPrice2, "50")
        type(form, R.id.vDesc, "请到酒店接我")
        form.findViewById<View>(R.id.vSubmit).performClick()
        // The order is created asynchronously, so the test waits for the completion screen to be
        // started.
        waitFor("order") { shadowOf(form).peekNextStartedActivity() != null }
        val done = next(form)
        assertEquals(OrderCreateCompleteActivity::class.java.name, done.component!!.className)
        // The order number is parsed from the completion intent's JSON and looked up in the server
        // store.
        val o = storedOrder(Gson().fromJson(done.getStringExtra("orderInfo"), OrderInfo::class.java).order_no!!)
        assertEquals("503", o["guideId"].asString)
        assertEquals("850.00", o["totalPrice"].asString) // 400 a day for two days, plus 50
        assertEquals("2", o["visitorNum"].asString)
        assertEquals("请到酒店接我", o["explain"].asString)
        assertEquals(2, o["orderStatus"].asInt) // accepted: the dates lie in the guide's free time
        // The start day is cut to local midnight; its milliseconds are not cleared, but the
        // division by 1000 drops them.
        assertEquals(day(4).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis / 1000,
                o["startTime"].asLong)
    }

    @Test
    fun g8_aGuidesDaysOffCannotBePicked() {
        signIn()
        val form = bookingForm("501") // free Monday to Friday
        form.findViewById<View>(R.id.layGroupTripTime).performClick()
        val gtt = start(GroupTripTimeActivity::class.java, next(form))
        // This guide's free days load as "12345".
        waitFor("free time") { gtt.freeTime == "12345" }
        // Finds the first Saturday at least three days ahead; from(n) adds n days to it.
        val sat = day(3).apply { while (get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) add(Calendar.DAY_OF_MONTH, 1) }
        val from = { n: Int -> (sat.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, n) } }
        // The taps fall on Saturday, Monday and Tuesday. The Saturday tap does not take, so the
        // range starts on Monday (from(2)).
        listOf(0, 2, 3).forEach { tapDay(gtt, from(it)) }
        assertEquals(ymd(from(2)), shadowOf(gtt).resultIntent.getStringExtra("startTimeInfo"))
    }

    @Test
    fun g8_bookingFormRules() {
        signIn()
        val form = bookingForm("501")
        // Clicks submit and reads the latest toast at once, so each refusal below must happen
        // synchronously.
        val submit = { form.findViewById<View>(R.id.vSubmit).performClick(); ShadowToast.getTextOfLatestToast() }
        val orders = { TestBackend.server.stored("orders").size() }
        val before = orders()
        // The trip dates are checked first.
        assertEquals("请填写出行时间", submit())
        // days the guide is free (Monday and Tuesday), whatever today is
        val mon = day(3).apply { while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DAY_OF_MONTH, 1) }
        pickTripDates(form, mon, (mon.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) })
        // the guide's car is audited: the car section shows with its switch on, and asks for the car
        val driver = form.findViewById<SwitchView>(R.id.vDriver)
        assertTrue(driver.isOpened)
        assertEquals("请填写车型及费用", submit())
        // A down/up pair at (1,1) toggles the switch off.
        driver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        driver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // With the switch off, the car price rows are removed.
        assertEquals(0, form.findViewById<ViewGroup>(R.id.layDriverPriceWrapper).childCount)
        type(form, R.id.vCarDay, "1")
        // Once the car is off, the next missing field is the destination.
        assertEquals("请添加目的地", submit())
        pickCity(form, 2, "杭州")
        // the fee field takes numbers only: a fee typed in words stays out of it
        type(form, R.id.vPrice, "五十")
        assertEquals("", form.findViewById<EditText>(R.id.vPrice).text.toString())
        assertEquals("请输入导服费", submit())
        // "." passes the number-only input but is refused as a fee value.
        type(form, R.id.vPrice, ".")
        assertEquals("请输入正确的导服费", submit())
        // None of the refused submits stored an order.
        assertEquals(before, orders())
    }

    @Test
    fun g8_anOrderWithoutTheCarKeepsTheCarPrice() {
        signIn()
        val form = bookingForm("501")
        // The car price row can be tapped only after the guide's car type has loaded.
        waitFor("car type") { form.guideCarTypeInfo != null }
        form.findViewById<View>(R.id.layDriverPrice).performClick()
        // The car price comes back from its picker as the string "300".
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, Intent().putExtra("carPrice", "300"))
        val mon = day(3).apply { while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DAY_OF_MONTH, 1) }
        pickTripDates(form, mon, (mon.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) })
        val driver = form.findViewById<SwitchView>(R.id.vDriver)
        val toggle = { listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { driver.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) } }
        // The switch is turned off before the order is sent.
        toggle()
        type(form, R.id.vCarDay, "1")
        pickCity(form, 1, "北京")
        type(form, R.id.vPrice, "400")
        form.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("order") { shadowOf(form).peekNextStartedActivity() != null }
        // an order sent without the car leaves the car price set before: switched on again, the car row shows it
        toggle()
        // The kept price "300" is shown as the float 300.0 followed by the per-day unit.
        assertTrue(form.findViewById<TextView>(R.id.vCarPriceValue).text.endsWith("300.0元/天"))
    }

    @Test
    fun g9_orderCreatedOpensChatAndDetail() {
        signIn()
        // the fee and the car are daily rates: 600×3 + 50 + 400×3
        val oi = order(503, 4, 600f, carDays = 3, extra = 50f, carPrice = 400f)
        val done = start(OrderCreateCompleteActivity::class.java, "orderInfo" to Gson().toJson(oi))
        assertEquals("￥3050.0", done.findViewById<TextView>(R.id.vTotalPrice).text.toString())
        assertEquals("3天", done.findViewById<TextView>(R.id.vCarDay).text.toString())
        done.findViewById<View>(R.id.vEnterChat).performClick()
        val chat = next(done)
        assertEquals(ConversationActivity::class.java.name, chat.component!!.className)
        assertEquals("503", chat.getStringExtra("targetId"))
        done.findViewById<View>(R.id.vDetail).performClick()
        // The detail screen is started asynchronously, so the test waits for its intent.
        waitFor("detail") { shadowOf(done).peekNextStartedActivity() != null }
        val detail = next(done)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertTrue(detail.getStringExtra("orderInfo")!!.contains(oi.order_no!!))
        val shown = start(OrderDetailActivity::class.java, "orderInfo" to detail.getStringExtra("orderInfo")!!)
        // The cost line shows the daily fee times the number of days, 3.
        assertEquals("￥600.0/天 *3", shown.findViewById<TextView>(R.id.vCost).text.toString())
        assertEquals("总费用：￥3050.0", shown.findViewById<TextView>(R.id.vTotalPrice).text.toString())
    }

    @Test
    fun g10_payAnOrderFromTheBalance() {
        // Balance 3500 and pay password 123456.
        signInWithBalance(3500f, "123456")
        val oi = order(503, 4, 600f, carDays = 3, extra = 50f, carPrice = 400f)
        val pay = start(OrderPayActivity::class.java, "orderInfo" to Gson().toJson(oi))
        assertEquals("确认支付￥3050.0", pay.findViewById<TextView>(R.id.vSubmit).text.toString())
        pay.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("pay password dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Enters the password set at sign-in.
        typePayPassword("123456")
        waitFor("paid") { ShadowToast.getTextOfLatestToast() == "已对该订单付款" }
        // Status moves from 2 to 3 once the order is paid.
        assertEquals(3, storedOrder(oi.order_no!!)["orderStatus"].asInt)
        // 3500 - 3050 leaves 450.00.
        assertEquals("450.00", api.queryTouristInfo(App.get().currentUser!!.userId).blockingFirst().let { (it.extraReal() as TouristInfo).visitorObj!!.balance })
    }

    @Test
    fun g10_balancePaymentRules() {
        // a wrong pay password leaves the order unpaid and the balance whole
        signInWithBalance(1000f, "123456")
        // A three-day order at 300 per day.
        val oi = order(503, 4, 300f)
        var pay = start(OrderPayActivity::class.java, "orderInfo" to Gson().toJson(oi))
        pay.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("pay password dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        typePayPassword("654321")
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // The order keeps status 2 after the refused payment.
        assertEquals(2, storedOrder(oi.order_no!!)["orderStatus"].asInt)

        // without a pay password the screen sends the user to set one
        signInWithBalance(1000f, null)
        pay = start(OrderPayActivity::class.java, "orderInfo" to Gson().toJson(order(503, 4, 300f)))
        pay.findViewById<View>(R.id.vSubmit).performClick()
        // Waits specifically for the app's own AlertDialog, not any dialog.
        waitFor("set password hint") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val hint = ShadowDialog.getLatestDialog()
        assertEquals("请先设置交易密码", hint.findViewById<TextView>(R.id.vMessage).text.toString())
        // Confirming opens the set-password screen in setPayPassword mode.
        hint.findViewById<View>(R.id.vConfirm).performClick()
        val set = next(pay)
        assertEquals(PayPasswordSetActivity::class.java.name, set.component!!.className)
        assertEquals("setPayPassword", set.getStringExtra("action"))

        // an order whose start time has passed cannot be paid
        pay = start(OrderPayActivity::class.java, "orderInfo" to Gson().toJson(order(503, -1, 300f)))
        // An order that started yesterday disables submit as soon as the screen starts, with no
        // wait.
        assertFalse(pay.findViewById<View>(R.id.vSubmit).isEnabled)
        assertTrue(shows(pay, "订单已过期"))
    }

    @Test
    fun g10_alipayStandInAnswersUnpaid() {
        // A tourist with no balance and no pay password.
        signInWithBalance(0f, null)
        // Grants phone-state and storage permissions so the screen's permission checks pass.
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val oi = order(503, 4, 300f)
        val pay = start(OrderPayActivity::class.java, "orderInfo" to Gson().toJson(oi))
        pay.findViewById<View>(R.id.vSubmit).performClick()
        waitFor("alipay answer") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // The failed payment leaves the screen open and the order unpaid at status 2.
        assertFalse(pay.isFinishing)
        assertEquals(2, storedOrder(oi.order_no!!)["orderStatus"].asInt)
    }

    @Test
    fun g11_viewAGuidesCarCertificate() {
        val car = start(GuideCarInfoActivity::class.java, "certificateInfo" to """{"carType":1,"drivingCarNum":"京A00001"}""")
        // Car type 1 is shown by its label, and the price range below follows from it.
        waitFor("car type") { car.findViewById<TextView>(R.id.vCarType).text.toString() == "五座轿车" }
        assertEquals("京A00001", car.findViewById<TextView>(R.id.vCarNumber).text.toString())
        assertEquals("￥300.0-600.0/天", car.findViewById<TextView>(R.id.vCarPrice).text.toString())
    }

    @Test
    fun g12_readAGuidesEvaluationsFromTouristsAndAgencies() {
        signIn()
        api.applyGroup("900101").blockingFirst()
        // A tourist who joined g9001 evaluates guide 501 with text.
        api.createEvaluation(5, 5, 5, 4, 5, 5, 501, "导游很专业", 0, "g9001", "").blockingFirst()
        val list = start(GuideEvaluateListActivity::class.java, "guideInfo" to """{"userId":501}""", "mode" to "ta")
        // Mode "ta" opens the list on page index 1.
        assertEquals(1, list.findViewById<ViewPager>(R.id.vPager).currentItem)
        // shows searches the whole decor view, so rows on both pager pages count.
        waitFor("both tabs") { shows(list, "导游很专业") && shows(list, "远方旅行社") }

        row(list.window.decorView, "远方旅行社").performClick()
        // The agency row opens the group evaluation screen through the intent it recorded.
        val ta = start(GroupEvaluationActivity::class.java, next(list))
        waitFor("agency evaluation") { shows(ta, "带团专业，游客满意") && shows(ta, "李明") }

        row(list.window.decorView, "导游很专业").performClick()
        val detail = next(list)
        // A tourist's row opens the same screen in "tourist" mode.
        assertEquals("tourist", detail.getStringExtra("mode"))
        val tourist = start(GroupEvaluationActivity::class.java, detail)
        waitFor("tourist evaluation") { shows(tourist, "导游很专业") && shows(tourist, "北京三日游") }
        // the guide page's lists: tourists' evaluations (userType 1) and travel agencies' (3)
        fun from(userType: String) = (api.guideInfoEvaGroupList(0, 100, """["1","3","4"]""", "501", "", "", userType)
                .blockingFirst().extraReal() as EvaluationInfo).evaluation.map { it.userObj?.nickName }
        // Only the agency's entry comes back for userType 3.
        assertEquals(listOf("远方旅行社"), from("3"))
        assertFalse(from("1").contains("远方旅行社"))
    }
}
