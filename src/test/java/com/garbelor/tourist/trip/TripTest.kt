/*
 * Robolectric tests that open the trip detail screen and its picture screen on a group read from
 * TestBackend, then check what each shows once its data arrives. groupJson builds the intent
 * payload through the API after sign-in, and open starts an activity with that payload and an edit
 * flag. Each test then polls TestBackend.waitFor until the RecyclerView adapter or a toast reaches
 * the expected state, because the screens fill in after the activity starts.
 */
package com.garbelor.tourist.trip

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.business.trip.TripDetailActivity
import com.garbelor.tourist.business.trip.TripDetailImageActivity
import com.garbelor.tourist.home.ScreenTest
import com.garbelor.tourist.view.PictureEntityAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TripTest : ScreenTest() {

    /** The seed group (4 days, sights on the first two), joined by a new tourist, as the group screen passes it on. */
    private fun groupJson(): String {
        TestBackend.signIn()
        val api = ApiServiceImpl.get().apiService
        api.applyGroup("900101").blockingFirst()
        // Only the inner groupInfo object of the GroupInfo response is serialized, with the app's
        // own Gson, so the extra has the same JSON form the app produces.
        return App.get().gson().toJson((api.queryGroupInfo("g9001").blockingFirst().extraReal() as GroupInfo).groupInfo)
    }

    /**
     * Both extras are strings: "edit" is passed as the text "true", not as a boolean.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, groupInfo: String) =
            start(cls, Intent(RuntimeEnvironment.getApplication(), cls).putExtra("groupInfo", groupInfo).putExtra("edit", "true"))

    /**
     * Only children the RecyclerView has attached are read, and mapNotNull drops rows without a
     * view of that id, so the list can be shorter than childCount.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun t1_viewTextItinerary() {
        // groupJson runs before the activity starts, so the sign-in and the applyGroup call are
        // done by the time the screen queries its data.
        val a = open(TripDetailActivity::class.java, groupJson())
        val rv = a.findViewById<RecyclerView>(R.id.vRecycler)
        // overview, digest header, 4 digest rows, 4 day rows
        TestBackend.waitFor("itinerary") { rv.adapter!!.itemCount == 10 }
        // The layout pass must follow the wait, or texts() sees no attached rows for the newly
        // filled adapter.
        a.layOut()
        assertEquals("景点 共2处", a.findViewById<TextView>(R.id.vTotalScenicSpot).text.toString())
        val spots = rv.texts(R.id.vScenicSpot)
        // take(4) compares only the first four texts: the two days with sights, then the two empty
        // days. Later rows with the same id are not checked.
        assertEquals(listOf("故宫", "颐和园", "暂无内容", "暂无内容"), spots.take(4))

        a.findViewById<View>(R.id.vList).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun t1_unknownGroupShowsTheServerError() {
        // Called only for its sign-in and applyGroup side effects; its JSON is replaced with an
        // unknown groupId.
        groupJson()
        val a = open(TripDetailActivity::class.java, "{\"groupId\":\"nope\"}")
        // Any toast ends the wait; its text is not compared.
        TestBackend.waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        // the day index opens only over a loaded itinerary
        assertEquals(View.GONE, a.findViewById<View>(R.id.vList).visibility)
    }

    @Test
    fun t2_viewItineraryPictures() {
        val a = open(TripDetailImageActivity::class.java, groupJson())
        val rv = a.findViewById<RecyclerView>(R.id.vRecycler)
        TestBackend.waitFor("pictures") { rv.adapter!!.itemCount == 2 }
        // each picture is a file the backend serves
        val pictures = a.javaClass.getDeclaredField("tripPictureAdapter").apply { isAccessible = true }.get(a) as PictureEntityAdapter
        // Each uri is fetched over java.net.URL. A failed fetch throws and fails the test, and an
        // empty body fails the assertion.
        pictures.pictureInfoList.forEach { assertTrue(java.net.URL(it.uri.toString()).readBytes().isNotEmpty()) }
    }
}
