/*
 * Gives tests the actions and observations of a user on the account screens. open builds an
 * activity through Robolectric's setup, which runs it up to the visible state. type and click act
 * on views found by id. toast, waitToast and started read what the app did. started and
 * noMainScreen both consume the shared queue of started activities, so an intent taken by one is
 * no longer there for the other. signIn and logInAndWait are the two ways into a logged-in state:
 * the first goes straight through the backend, the second through the login screen.
 */
package com.garbelor.tourist.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.business.home.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What a user does on the account screens: open, type, click, and what they see. */
fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

/**
 * Sets the text directly; no key events are sent.
 */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * performClick returns true only when the view has a click listener, so a view that ignores clicks
 * fails the test here.
 */
fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/** The next activity started (dropping others) whose class is cls, waiting for it. */
fun started(cls: Class<*>): Intent {
    // Once a match is stored, it survives later polls, and the condition stays true.
    var found: Intent? = null
    TestBackend.waitFor("start of ${cls.simpleName}") {
        // Each poll takes one intent off the queue; intents for other classes are dropped for
        // good.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (next?.component?.className == cls.name) found = next
        found != null
    }
    // Non-null here, because the wait only returns after found is set.
    return found!!
}

/**
 * The text of the most recent toast, or null if none has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * Only the latest toast counts, so a toast with the same text left over from an earlier step
 * satisfies this at once.
 */
fun waitToast(text: String) = TestBackend.waitFor("toast $text") { toast() == text }

/** Runs delayed main-thread work (animations) for the given time. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Depth-first search in child order that checks the root first. It returns the first TextView,
 * EditText included, whose whole text equals text.
 */
fun viewWithText(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { viewWithText(root.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Clicks the row or button with that text in the dialog shown last. */
fun clickInDialog(text: String) = assertTrue(viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick())

/** Logs in on the login screen with phone and password; returns the screen. */
fun logInOnScreen(phone: String, password: String): LoginActivity {
    // Each call opens a new login screen, so repeated calls leave several open.
    val login = open(LoginActivity::class.java)
    login.type(R.id.vPhoneNumber2, phone)
    login.type(R.id.vPassword, password)
    login.click(R.id.vSubmit)
    return login
}

/** Logs in on the login screen and waits for the main screen. */
fun logInAndWait(phone: String, password: String): LoginActivity =
        logInOnScreen(phone, password).also { started(MainActivity::class.java) }

/**
 * The default password is the one the tests later type on the login screen.
 */
fun signIn(phone: String = TestBackend.newPhone(), password: String = "abc12345"): TouristInfo = TestBackend.signIn(phone, password)
