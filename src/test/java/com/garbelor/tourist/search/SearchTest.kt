/*
 * Exercises the city and scenic-spot pickers end to end under Robolectric against TestBackend.
 * Each test opens an activity with string extras, waits for the backend data to appear in its
 * lists, clicks rows or search results, and reads the JSON the activity sets as its result. The
 * helpers find the city list on the first ViewPager page and read row names, including section
 * headers. Tests that need a signed-in user call TestBackend.signIn before opening the activity.
 */
package com.garbelor.tourist.search

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.business.search.SearchCityActivity
import com.garbelor.tourist.business.search.SearchScenicSpotListActivity
import com.garbelor.tourist.business.search.SwitchCityActivity
import com.garbelor.tourist.home.ScreenTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest : ScreenTest() {

    /**
     * City JSON with id 1; the spot tests pass it as belongCity, and id 1 is the cityId the other
     * tests expect for 北京.
     */
    private val beijing = "{\"id\":1,\"name\":\"北京\",\"type\":4}"

    /**
     * Every extra goes in as a String, so flags such as "multi" to "false" reach the activity as
     * the text "false", not as a Boolean.
     */
    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>) =
            start(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { putExtra(it.first, it.second) } })

    /** The list of the first city page, laid out. */
    private fun Activity.cityRows(): RecyclerView {
        // Lays the activity out first so the ViewPager has created its first page before the
        // lookup.
        layOut()
        return (findViewById<ViewPager>(R.id.vPager).getChildAt(0) as ViewGroup).findViewById(R.id.vRecycler)
    }

    private fun Activity.waitForRows(what: String, until: (List<String>) -> Boolean): RecyclerView {
        var rows: RecyclerView? = null
        // Lays out again and re-reads the list on every poll, so the returned list is the one the
        // condition last passed on.
        TestBackend.waitFor(what) { layOut(); rows = cityRows(); until(rows!!.names()) }
        return rows!!
    }

    /**
     * Reads only attached children, not the adapter's full count, and section headers count as
     * rows too.
     */
    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.vName).text.toString() }

    /**
     * indexOf takes the first row with that name, so a city shown under both the hot cities header
     * and its letter section is clicked in the hot cities section.
     */
    private fun RecyclerView.click(name: String) = getChildAt(names().indexOf(name)).performClick()

    private fun Activity.result(key: String): String {
        // Checks RESULT_OK before reading the extra, so a cancelled pick fails on the result code.
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent.getStringExtra(key)!!
    }

    @Test
    fun s1_pickCityFromListOrByKeyword() {
        TestBackend.signIn()
        val a = open(SearchCityActivity::class.java, "action" to "city", "isScenicSpotMode" to "false", "multi" to "false")
        val rows = a.waitForRows("cities") { "杭州" in it }
        // Hot cities come first, then one letter header per group; 北京 and 杭州 each appear twice.
        assertEquals(listOf("热门城市", "北京", "杭州", "B", "北京", "H", "杭州", "X", "西安"), rows.names())
        // Row index 2, the hot-city entry; picking it finishes the activity at once because multi
        // is "false".
        rows.click("杭州")
        assertTrue(a.isFinishing)
        assertEquals(2, JSONObject(a.result("result")).getLong("cityId"))
        assertEquals("city", a.result("action"))

        // the pick heads the next visit; a keyword finds a city by its pinyin
        val b = open(SearchCityActivity::class.java, "action" to "city")
        b.waitForRows("history") { it.take(2) == listOf("最近访问", "杭州") }
        // Clicking the input row brings up the search field and the result list.
        b.findViewById<View>(R.id.vInput).performClick()
        b.findViewById<EditText>(R.id.vSearchInput).setText("xian")
        val results = b.findViewById<RecyclerView>(R.id.vSearchResult)
        TestBackend.waitFor("search result") { b.layOut(); results.visibility == View.VISIBLE && results.childCount == 1 }
        results.getChildAt(0).performClick()
        assertEquals(3, JSONObject(b.result("result")).getLong("cityId"))
    }

    @Test
    fun s1_spotModeGoesThroughTheCitysSpots() {
        // In spot mode, picking a city does not finish the activity but asks for a spot in that
        // city.
        val a = open(SearchCityActivity::class.java, "action" to "spot", "isScenicSpotMode" to "true", "multi" to "false")
        a.waitForRows("cities") { "北京" in it }.click("北京")
        val spots = shadowOf(a).nextStartedActivityForResult
        assertTrue(spots.intent.isFor(SearchScenicSpotListActivity::class.java))
        assertEquals(RequestCode.SCENIC_SPOT, spots.requestCode)
        assertEquals(1, JSONObject(spots.intent.getStringExtra("belongCity")!!).getLong("id"))
        // Hands the spot screen's result back to the picker, which nests the spot under content2
        // in its own result.
        shadowOf(a).receiveResult(spots.intent, Activity.RESULT_OK, Intent().putExtra("scenicSpot", "{\"id\":11,\"cityId\":1,\"name\":\"故宫\"}"))
        val item = JSONObject(a.result("result"))
        assertEquals("故宫", item.getJSONObject("content2").getString("name"))

        // a keyword in spot mode also finds spots
        val b = open(SearchCityActivity::class.java, "action" to "spot", "isScenicSpotMode" to "true")
        b.findViewById<View>(R.id.vInput).performClick()
        b.findViewById<EditText>(R.id.vSearchInput).setText("兵马")
        val results = b.findViewById<RecyclerView>(R.id.vSearchResult)
        TestBackend.waitFor("search result") { b.layOut(); results.childCount == 1 }
        // Spot search results show the spot's city in brackets after the spot's name.
        assertEquals("兵马俑（西安）", results.getChildAt(0).findViewById<TextView>(R.id.vName).text.toString())
        results.getChildAt(0).performClick()
        assertEquals(31, JSONObject(b.result("result")).getJSONObject("content2").getLong("id"))
    }

    @Test
    fun s2_switchCityByLocation() {
        TestBackend.signIn()
        val a = open(SwitchCityActivity::class.java, "action" to "city", "hasDefault" to "true")
        var rows = a.waitForRows("cities") { "西安" in it }
        // The location row holds the prompt text until a location is known.
        assertEquals(listOf("定位城市", "点击定位当前城市", "不限", "全部城市"), rows.names().take(4))
        rows.click("点击定位当前城市")
        assertNotNull(a.aMapLocationManager)
        // what the location SDK reports: the device is in 北京市
        AMapLocationManager::class.java.getDeclaredField("lastCity").apply { isAccessible = true }.set(null, "北京市")
        // The location passed is null, so the toast and the new row can only come from the static
        // field set above.
        a.locationCallback.onLocationChanged(null)
        assertEquals("定位完成！你当前在北京市", ShadowToast.getTextOfLatestToast())
        // Reads the list again after the callback; row 1 now shows 北京 where the prompt was.
        rows = a.cityRows()
        assertEquals("北京", rows.names()[1])
        rows.getChildAt(1).performClick()
        assertEquals(1, JSONObject(a.result("result")).getLong("cityId"))
    }

    @Test
    fun s3_pickScenicSpotsInCity() {
        // With multi "true", clicks toggle rows and the result is sent only through vSubmit.
        val a = open(SearchScenicSpotListActivity::class.java, "belongCity" to beijing, "action" to "spot", "multi" to "true")
        val rv = a.findViewById<RecyclerView>(R.id.vRecycler)
        TestBackend.waitFor("spots") { a.layOut(); rv.childCount == 2 }
        rv.getChildAt(0).performClick()
        rv.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, a.vSubmit.visibility)
        a.vSubmit.performClick()
        val spots = JSONArray(a.result("scenicSpots"))
        // The array holds the spots in the order they were clicked, and each spot carries the name
        // of the city from belongCity.
        assertEquals(listOf("故宫", "颐和园"), (0 until spots.length()).map { spots.getJSONObject(it).getString("name") })
        assertEquals("北京", spots.getJSONObject(0).getString("cityName"))
    }

    @Test
    fun s3_singlePickCustomPlaceAndEmptyCity() {
        val a = open(SearchScenicSpotListActivity::class.java, "belongCity" to beijing, "action" to "spot", "multi" to "false")
        val rv = a.findViewById<RecyclerView>(R.id.vRecycler)
        TestBackend.waitFor("spots") { a.layOut(); rv.childCount == 2 }
        rv.getChildAt(1).performClick()
        assertEquals("颐和园", JSONObject(a.result("scenicSpot")).getString("name"))

        // City id 4 has no spots on the backend, so the empty layout shows.
        val b = open(SearchScenicSpotListActivity::class.java, "belongCity" to "{\"id\":4,\"name\":\"东京\",\"type\":2}", "multi" to "false")
        TestBackend.waitFor("empty city") { b.findViewById<View>(R.id.layEmpty).visibility == View.VISIBLE }
        // The input opens a dialog for a custom place name. The returned spot takes that name, and
        // its description is built from the name.
        b.vInput.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.vInput).setText("浅草寺")
        dialog.findViewById<View>(R.id.vConfirm).performClick()
        val custom = JSONObject(b.result("scenicSpot"))
        assertEquals("浅草寺", custom.getString("name"))
        assertEquals("浅草寺的目的地须知", custom.getString("description"))
    }
}
