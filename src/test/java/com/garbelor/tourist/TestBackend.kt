/*
 * Shared test setup: a lazily built BackendServer that also redirects the app's server, upload and
 * WeChat OAuth URLs, plus helpers. waitFor pumps the main looper until a condition holds. signIn
 * registers and loads a tourist through the app's real ApiService. server must be read before
 * ApiService is first used, so requests go to it.
 */
package com.garbelor.tourist

import android.os.Looper
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.server.BackendServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: one backend stand-in for the tests of a Robolectric sandbox, with the app pointed at it
 * (Candy.serverUrl, Candy.uploadHost), and helpers to let the app's requests finish.
 */
object TestBackend {
    /**
     * lazy builds the server once per class loader, so tests in the same sandbox share it and its
     * stored users.
     */
    val server: BackendServer by lazy {
        BackendServer(0).also {
            Candy.serverUrl = it.url()
            Candy.uploadHost = it.uploadHost()
            Candy.wechatOAuthUrl = it.url()
        }
    }

    /**
     * Shared counter: the first newPhone call returns 13900000001 and each later call returns one
     * more, so accounts never collide.
     */
    private var phones = 13900000000L

    /** A phone number no test has used yet. */
    fun newPhone() = (++phones).toString()

    /** Runs the main looper until the condition holds (requests run on other threads), or fails after 10 s. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main looper. Callbacks posted there from background
            // threads only execute during these idle calls.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The pause lets request threads make progress between checks.
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Registers a new tourist through the app's ApiService and makes their profile current, as TouristController
     * reads it (register answers the user under userObj, queryTouristInfo the profile under visitorObj).
     */
    fun signIn(phone: String = newPhone(), password: String = "abc12345"): TouristInfo {
        // server.let forces the server to exist before ApiServiceImpl.get() builds the ApiService.
        val api = server.let { ApiServiceImpl.get().apiService }
        // Asking for a code makes the server store one for this phone, which smsCode then reads
        // back for register.
        api.queryVerificationCode("", "86", phone, 1, 1).blockingFirst()
        val user = (api.register(phone, password, server.smsCode(phone)!!, null, 1, 1, "86").blockingFirst().extraReal() as TouristInfo).userObj
        val info = (api.queryTouristInfo(user.userId).blockingFirst().extraReal() as TouristInfo).visitorObj!!
        // Makes the profile current directly, without going through any login screen.
        App.get().currentUser = info
        return info
    }
}
