/*
 * Runs the app's real ApiServiceImpl, with Retrofit, Gson and its persistent cookie jar, against
 * the test backend. It checks the raw error codes for register, login and logout. The backend
 * keeps each sent SMS code, so a test can read it back and register without a phone. Calls are
 * made with blockingFirst, which keeps each test strictly sequential.
 */
package com.garbelor.tourist.api

import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's own ApiServiceImpl (Retrofit, Gson, the persistent cookie jar) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ApiServiceStandInTest {

    @Test
    fun registerThenLogInWithTheSamePhoneAndPassword() {
        val server = TestBackend.server
        val api = ApiServiceImpl.get().apiService
        val phone = TestBackend.newPhone()
        // Requesting a code first makes the backend hold one for this phone, which the register
        // call below reads back.
        assertEquals(ApiEntity.ERR_OK, api.queryVerificationCode("", "86", phone, 1, 1).blockingFirst().err)
        assertEquals(ApiEntity.ERR_OK, api.register(phone, "abc12345", server.smsCode(phone)!!, null, 1, 1, "86").blockingFirst().err)
        val login = api.login(phone, 1, "abc12345", null, 1, 1).blockingFirst()
        assertEquals(ApiEntity.ERR_OK, login.err)
        // The login reports the phone number as the account's platformId.
        assertEquals(phone, login.data.userObj.platformId)
        val wrong = api.login(phone, 1, "abc12346", null, 1, 1).blockingFirst()
        assertEquals(BackendServer.ERR_PASSWORD, wrong.err)
        assertEquals("密码错误", wrong.errMsg)
    }

    @Test
    fun theSessionCookieCarriesTheLoginAndLogoutEndsIt() {
        val server = TestBackend.server
        val api = ApiServiceImpl.get().apiService
        val phone = TestBackend.newPhone()
        api.queryVerificationCode("", "86", phone, 1, 1).blockingFirst()
        // The register call alone sets the session cookie; the next call reaches account data
        // without a separate login.
        val userId = api.register(phone, "abc12345", server.smsCode(phone)!!, null, 1, 1, "86").blockingFirst().data.userObj.userId
        assertEquals(phone, api.queryTouristInfo(userId).blockingFirst().data.visitorObj!!.telephone)
        api.logout().blockingFirst()
        // After logout, the same request made with the same client is answered with the
        // expired-session error.
        assertEquals(ApiEntity.ERR_EXPIRED_SESSION, api.queryTouristInfo(userId).blockingFirst().err)
    }
}
