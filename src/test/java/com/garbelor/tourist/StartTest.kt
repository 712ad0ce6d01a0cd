/*
 * Signs in a tourist, then walks launcher to main screen, checking that the launcher forwards to
 * MainActivity and the session user stays current.
 */
package com.garbelor.tourist

import com.garbelor.tourist.business.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherRestoresTheSessionAndOpensTheMainScreen() {
        // Reading server builds the backend and points the app's URLs at it before any request is
        // made.
        TestBackend.server
        val user = TestBackend.signIn()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The shadow records the intent the launcher started; it is replayed to build
        // MainActivity.
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The home fragment appears only after asynchronous work, so the main looper is run until
        // it does.
        TestBackend.waitFor("home") { main.supportFragmentManager.fragments.isNotEmpty() }
        assertEquals(user.userId, App.get().currentUser!!.userId)
    }
}
