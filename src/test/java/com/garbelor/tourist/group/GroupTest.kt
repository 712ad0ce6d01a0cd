/*
 * Shared helpers for the screen tests come first, then the group screen tests; ExplainTest imports
 * the helpers too. tree and all flatten a view hierarchy depth-first so views can be found by
 * class or id, starting from the decor view that root returns. waitFor and toastAfter build on
 * TestBackend.waitFor; toastAfter resets ShadowToast first, so the text it returns comes from its
 * action. GroupTest joins a new tourist to seed group g9001 through the API, then drives the
 * apply, list, detail, complaint and evaluation screens and checks the results in
 * TestBackend.server.stored.
 */
package com.garbelor.tourist.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.group.ApplyGroupActivity
import com.garbelor.tourist.business.group.ComplaintsActivity
import com.garbelor.tourist.business.group.EvaluationInputLayout
import com.garbelor.tourist.business.group.GroupCarryNoticeActivity
import com.garbelor.tourist.business.group.GroupDetailActivity
import com.garbelor.tourist.business.group.GroupEvaluationActivity
import com.garbelor.tourist.business.group.GroupEvaluationsActivity
import com.garbelor.tourist.business.group.GroupListActivity
import com.garbelor.tourist.business.group.GroupListCalendarContentLayout
import com.garbelor.tourist.business.group.GroupSafetyNoticeActivity
import com.garbelor.tourist.business.group.GuideEvaluateActivity
import com.garbelor.tourist.business.guide.ScoreView
import com.garbelor.tourist.business.guide.GuideEvaluateListActivity
import com.garbelor.tourist.home.ScreenTest
import com.garbelor.tourist.view.TitleLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Every view under this one of the given class. */
inline fun <reified T : View> View.all(): List<T> = tree(this).filterIsInstance<T>()

/**
 * Pre-order walk: the view itself, then each child's subtree in child order; a view that is not a
 * group gives just itself. For example, a layout holding a TextView and a Button gives [layout,
 * TextView, Button].
 */
fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()

/**
 * The window's decor view; views shown in dialogs belong to other windows and are not under it.
 */
fun Activity.root(): View = window.decorView

/**
 * TestBackend.signIn makes current the getVisitorInfo wrapper (its visitorObj holds the tourist), so userId, telephone and
 * balance read null; the tourist itself is made current here.
 */
fun signIn(): TouristInfo = TestBackend.signIn()

/** TestBackend.waitFor, naming the last toast when it times out. */
fun waitFor(what: String, condition: () -> Boolean) = try {
    TestBackend.waitFor(what, condition)
} catch (e: AssertionError) {
    // On timeout the message adds the latest toast, so a failure also shows what the screen last
    // reported.
    throw AssertionError("$what (last toast: ${ShadowToast.getTextOfLatestToast()})")
}

fun Activity.toastAfter(action: () -> Unit): String {
    // Reset first so that only a toast shown by action can be returned.
    ShadowToast.reset()
    action()
    // Calls TestBackend.waitFor directly, since on a timeout here the latest toast would be null
    // and the wrapper's hint would add nothing.
    TestBackend.waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
    return ShadowToast.getTextOfLatestToast()
}

@RunWith(RobolectricTestRunner::class)
class GroupTest : ScreenTest() {

    private val api get() = ApiServiceImpl.get().apiService

    /** A new tourist in the seed group g9001 (code 900101); the group as its screens pass it on. */
    private fun joined(): GroupInfo {
        signIn()
        // Joins with code 900101, then reads group g9001 back; the inner groupInfo of the response
        // is returned.
        api.applyGroup("900101").blockingFirst()
        return (api.queryGroupInfo("g9001").blockingFirst().extraReal() as GroupInfo).groupInfo
    }

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>) =
            start(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { putExtra(it.first, it.second) } })

    /**
     * The member ids of g9001 as kept in its _members array.
     */
    private fun members() = TestBackend.server.stored("groups").first { it.asJsonObject["groupId"].asString == "g9001" }
            .asJsonObject["_members"].asJsonArray.map { it.asLong }

    @Test
    fun gr1_askToJoinByCode() {
        val me = signIn()
        val a = start(ApplyGroupActivity::class.java)
        // The code is entered with spaces around it, and the join still succeeds.
        a.findViewById<EditText>(R.id.vInput).setText(" 900101 ")
        val text = a.toastAfter { a.findViewById<View>(R.id.vSubmit).performClick() }
        assertEquals("已申请，等待团主批准入团", text)
        // The tourist's id is now among g9001's stored members.
        assertTrue(me.userId in members())
    }

    @Test
    fun gr1_emptyRepeatedAndScannedCodes() {
        joined()
        val a = start(ApplyGroupActivity::class.java)
        assertEquals("请输入团识别码", a.toastAfter { a.findViewById<View>(R.id.vSubmit).performClick() })
        a.findViewById<EditText>(R.id.vInput).setText("900101")
        // A second request from a member gets "已在团中".
        assertEquals("已在团中", a.toastAfter { a.findViewById<View>(R.id.vSubmit).performClick() })
        // the title menu scans; an unknown scanned code is refused by the server
        a.findViewById<TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        val scan = a.next()!!
        ShadowToast.reset()
        // The scanned code comes back through the activity result, under the "result" extra.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("result", "000000"))
        // Waits for at least two toasts after the reset without checking their text.
        waitFor("refusal") { ShadowToast.shownToastCount() >= 2 }
        // The screen stays open after the refusal.
        assertFalse(a.isFinishing)
    }

    @Test
    fun gr2_browseMyGroupsAsCalendarAndList() {
        joined()
        val a = start(GroupListActivity::class.java)
        a.layOut()
        // In calendar mode there is one content layout for the month's group.
        waitFor("month's group") { a.root().all<GroupListCalendarContentLayout>().size == 1 }
        val menu = a.findViewById<TitleLayout>(R.id.layTitle).vMenu as TextView
        menu.performClick()
        // After the switch to list mode the menu reads 日历.
        assertEquals("日历", menu.text.toString())
        // List mode shows two content layouts.
        waitFor("group list") { a.layOut(); a.root().all<GroupListCalendarContentLayout>().size == 2 }
        // The last layout opens the detail of g9001.
        a.root().all<GroupListCalendarContentLayout>().last().performClick()
        val next = a.next()!!
        assertTrue(next.isFor(GroupDetailActivity::class.java))
        assertEquals("g9001", next.getStringExtra("groupId"))
    }

    @Test
    fun gr3_viewGroupDetailsAndNotices() {
        joined()
        val a = open(GroupDetailActivity::class.java, "groupId" to "g9001")
        val code = a.findViewById<TextView>(R.id.vCode)
        // Waits until the code shows and the content is visible.
        waitFor("group") { code.text.toString() == "900101" && a.findViewById<View>(R.id.layContent).visibility == View.VISIBLE }
        assertEquals("李明 - 13900000501", a.findViewById<TextView>(R.id.vGuides).text.toString()) // the guide to dial
        code.performClick()
        // Tapping the code opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        a.findViewById<View>(R.id.laySafetyNotice).performClick()
        assertTrue(a.next().isFor(GroupSafetyNoticeActivity::class.java))
        a.findViewById<View>(R.id.layCarryNotice).performClick()
        val carry = a.next()!!
        assertTrue(carry.isFor(GroupCarryNoticeActivity::class.java))
        // The carry list passed on already contains 身份证.
        assertTrue(carry.getStringExtra("carryNotices")!!.contains("身份证"))
        // the edited carry list comes back, is shown and kept for this group
        val edited = "[{\"t\":1,\"title\":\"护照\",\"select\":true},{\"t\":1,\"title\":\"雨伞\",\"select\":false}]"
        shadowOf(a).receiveResult(carry, Activity.RESULT_OK, Intent().putExtra("carryNotices", edited))
        assertEquals("护照", a.findViewById<TextView>(R.id.vCarryNotice).text.toString())
        // The key is not checked; the test looks only for 护照 among all values in the "group"
        // preferences.
        val prefs = a.getSharedPreferences("group", Context.MODE_PRIVATE).all.values.joinToString()
        assertTrue(prefs.contains("护照"))
    }

    @Test
    fun gr3_gatherAddressIconOfAGroupWithoutStartLocationOpensNothing() {
        joined()
        val a = open(GroupDetailActivity::class.java, "groupId" to "g9001")
        waitFor("group") { a.findViewById<TextView>(R.id.vCode).text.toString() == "900101" && a.findViewById<View>(R.id.layContent).visibility == View.VISIBLE }
        // g9001 has no start location: its icon still shows, and tapping it opens no map
        a.findViewById<View>(R.id.vGatherAddressIcon).performClick()
        // No activity was started by the tap.
        assertNull(shadowOf(a).peekNextStartedActivity())
    }

    @Test
    fun gr4_complainAboutAGroup() {
        val gi = joined()
        val a = open(ComplaintsActivity::class.java, "groupInfo" to App.get().gson().toJson(gi))
        // The phone field starts with the signed-in user's telephone.
        assertEquals(App.get().currentUser!!.telephone, a.findViewById<EditText>(R.id.vPhoneNumber).text.toString())
        assertEquals("请简单描述你的投诉原因", a.toastAfter { a.findViewById<View>(R.id.vSubmit).performClick() })
        // The refused submission stored no complaint for g9001.
        assertEquals(0, TestBackend.server.stored("complaints").count { it.asJsonObject["groupId"].asString == "g9001" })
        // With the input empty, the limit shows 60.
        assertEquals("60", a.findViewById<TextView>(R.id.vLimit).text.toString())
        a.findViewById<EditText>(R.id.vInput).setText("导游迟到")
        assertEquals("投诉已提交", a.toastAfter { a.findViewById<View>(R.id.vSubmit).performClick() })
        // The complaint is stored with the entered text.
        assertTrue(TestBackend.server.stored("complaints").any { it.asJsonObject["content"].asString == "导游迟到" })
    }

    @Test
    fun gr5_evaluateTheGuideThenViewTheEvaluation() {
        val gi = joined()
        val a = open(GroupEvaluationsActivity::class.java, "groupInfo" to App.get().gson().toJson(gi))
        // One input layout is shown, for the group's guide.
        waitFor("guide to evaluate") { a.root().all<EvaluationInputLayout>().size == 1 }
        val input = a.root().all<EvaluationInputLayout>()[0]
        val submit = input.findViewById<View>(R.id.vSubmit)
        // Submitting before any score is given is refused.
        assertEquals("请给导游的服务打分", a.toastAfter { submit.performClick() })
        // a middling score, which the guide's list of all evaluations shows too
        input.all<ScoreView>().forEach { it.findViewById<View>(R.id.vScore3).performClick() }
        assertEquals("请输入评价内容", a.toastAfter { submit.performClick() })
        // vItem6 is the free-text field, stored as evaContent.
        input.findViewById<EditText>(R.id.vItem6).setText("讲解细致")
        submit.performClick()
        // A lambda, so each poll reads the store again.
        val mine = { TestBackend.server.stored("evaluations").any { it.asJsonObject["visitorId"].asLong == App.get().currentUser!!.userId } }
        waitFor("evaluation stored") { mine() }
        val stored = TestBackend.server.stored("evaluations").map { it.asJsonObject }.single {
            it["groupId"].asString == "g9001" && it["visitorId"].asLong == App.get().currentUser!!.userId }
        assertEquals(3, stored["evaScore"].asInt)
        assertEquals("讲解细致", stored["evaContent"].asString)
        assertTrue(stored["customEvaluation"].asString.contains("合理")) // the group's own items were offered

        val id = stored["id"].asString
        // The guide's view of the evaluation shows the group's name.
        val eva = open(GuideEvaluateActivity::class.java, "evaluationId" to id)
        waitFor("evaluation") { eva.findViewById<TextView>(R.id.vGroupName).text.toString() == gi.groupName }
        // Opened in tourist mode, as the tourist tab's rows do.
        val eva2 = open(GroupEvaluationActivity::class.java, "mode" to "tourist", "evaluationId" to id)
        waitFor("evaluation text") { eva2.findViewById<TextView>(R.id.vEvaluateContent6).text.toString() == "讲解细致" }
        // the guide's evaluations: tourists' list and the (empty) agencies' list
        val list = open(GuideEvaluateListActivity::class.java, "guideInfo" to "{\"userId\":${gi.groupOwner}}")
        list.layOut()
        // The text is searched for anywhere under the decor view, so the test does not check which
        // tab it is in.
        waitFor("guide's evaluations") { list.root().all<TextView>().any { it.text.toString() == "讲解细致" } }
    }
}
