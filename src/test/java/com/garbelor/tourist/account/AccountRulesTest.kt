/*
 * Drives the login, register, profile and settings screens under Robolectric against the test
 * backend. It checks that bad input and lost sessions end in the expected toast, with no user set
 * and no main screen started. Each test first creates an account through signIn. Where a test must
 * start logged out, it clears App.get().currentUser by hand. Screen actions go through the
 * AccountUi helpers, and results are read from the latest toast, Robolectric's queue of started
 * activities, App.get().currentUser and the backend's record of the SMS codes it sent.
 */
package com.garbelor.tourist.account

import android.content.Intent
import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.TestBackend.server
import com.garbelor.tourist.TestBackend.waitFor
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.business.account.AccountInfoCompleteActivity
import com.garbelor.tourist.business.account.AccountInfoEditActivity
import com.garbelor.tourist.business.account.AccountTagEditActivity
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.business.account.RegisterActivity
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.profile.SettingsActivity
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    /**
     * Reads TestBackend.server before every test, so whatever happens on its first access is done
     * before any screen calls the API.
     */
    @Before
    fun backend() {
        server
    }

    /**
     * generateSequence stops at the first null, so this drains the whole started-activity queue
     * and fails if any drained intent targets MainActivity; the queue is empty afterwards.
     */
    private fun noMainScreen() = assertNull(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .firstOrNull { it.component?.className == MainActivity::class.java.name })

    @Test
    fun loginRefusesAWrongPasswordCodeOrAccount() {
        // signIn creates and logs in a fresh account through the backend; clearing currentUser
        // then makes the login screen behave as for a logged-out user.
        val user = signIn()
        App.get().currentUser = null
        // "abc12" has only five characters, and the toast is read at once without waiting, so this
        // rejection happens within the click itself.
        val login = logInOnScreen(user.telephone!!, "abc12")
        assertEquals("手机号或密码错误", toast())
        // An eight-character password passes the local check, so this one reaches the server, and
        // the test waits for its answer.
        login.type(R.id.vPassword, "abc99999")
        login.click(R.id.vSubmit)
        waitToast("密码错误")
        // A newly generated number was never registered. This opens a second login screen, but the
        // SMS steps below keep using the first one.
        logInOnScreen(TestBackend.newPhone(), "abc12345")
        waitToast("账号不存在")
        // SMS login with a code other than the one sent
        login.click(R.id.vSwitchLoginType)
        // Lets the delayed main-thread work started by the switch run before the SMS fields are
        // typed into.
        idleFor(500)
        login.type(R.id.vPhoneNumber, user.telephone!!)
        login.click(R.id.vQueryVerificationCode)
        waitToast("验证码已发送至 ${user.telephone}")
        // Picks a code sure to differ from the one the server sent: "111111" when the sent code is
        // "000000", otherwise "000000".
        login.type(R.id.vVerificationCode, if (server.smsCode(user.telephone!!) == "000000") "111111" else "000000")
        login.click(R.id.vSubmit)
        waitToast("验证码错误")
        // A refused code must leave no user, keep the login screen open and start no main screen.
        assertNull(App.get().currentUser)
        assertFalse(login.isFinishing)
        noMainScreen()
    }

    @Test
    fun registerChecksPasswordTermsPhoneAndCode() {
        // The phone of an existing account, used to prove that a code request for a registered
        // number is refused.
        val taken = signIn().telephone!!
        App.get().currentUser = null
        val register = open(RegisterActivity::class.java)
        register.type(R.id.vPhoneNumber, taken)
        register.click(R.id.vQueryVerificationCode)
        waitToast("该手机号已注册")
        val phone = TestBackend.newPhone()
        register.type(R.id.vPhoneNumber, phone)
        register.type(R.id.vVerificationCode, "123456")
        // Each password breaks one rule, in the order the screen checks them: a space, length 4
        // (outside 8-20), letters only, and finally a valid password with the agreement box still
        // unticked.
        for ((password, message) in listOf("abc 12345" to "密码不能包含空格", "ab12" to "密码长度要求8-20位",
                "abcdefgh" to "密码需包含字母、数字、符号中至少两种", "abc12345" to "请先勾选同意")) {
            register.type(R.id.vPassword, password)
            register.click(R.id.vSubmit)
            // These toasts are read without waiting, so all four checks happen within the click.
            assertEquals(message, toast())
        }
        // With the agreement ticked, the remaining refusal must come from the server's code check.
        register.click(R.id.vAgree)
        register.click(R.id.vQueryVerificationCode)
        waitToast("验证码已发送至 $phone")
        register.type(R.id.vVerificationCode, if (server.smsCode(phone) == "000000") "111111" else "000000")
        register.click(R.id.vSubmit)
        waitToast("验证码错误")
        assertFalse(register.isFinishing)
        assertNull(App.get().currentUser)
    }

    @Test
    fun anExpiredSessionLogsOutAndOpensLogin() {
        signIn()
        val edit = open(AccountInfoEditActivity::class.java)
        // the server forgets the session
        ApiServiceImpl.get().apiService.logout().blockingFirst()
        // Picking a gender in the dialog sends the change to the server, which is the request that
        // finds the session gone.
        edit.click(R.id.layGender)
        clickInDialog("女")
        waitToast("会话过期，请重新登录")
        assertNull(App.get().currentUser)
        // The app must clear the user and route to the login screen on its own.
        started(LoginActivity::class.java)
    }

    @Test
    fun afterLogoutTheChatStaysDisconnected() {
        val user = signIn()
        App.get().currentUser = null
        // Logs in through the screen rather than only through the backend, so the app's full login
        // path runs before the logout is checked.
        logInAndWait(user.telephone!!, "abc12345")
        val settings = open(SettingsActivity::class.java)
        settings.click(R.id.layExit)
        waitFor("logged out") { settings.isFinishing }
        assertNull(App.get().currentUser)
        // Logout must also leave the RongIM chat connection disconnected.
        assertEquals(ConnectionStatus.DISCONNECTED, RongIMClient.getInstance().currentConnectionStatus)
        // logged out, the settings screen offers no account rows
        val again = open(SettingsActivity::class.java)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layExit).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layUserFunc).visibility)
    }

    @Test
    fun profileNeedsANicknameAndTagsStopAtTen() {
        signIn()
        val complete = open(AccountInfoCompleteActivity::class.java)
        complete.click(R.id.layNickname)
        // The nickname row opens an edit screen for a result. Feeding back an empty "result" for
        // the "nickname" action puts an empty nickname on the form.
        val edit = shadowOf(complete).nextStartedActivityForResult
        shadowOf(complete).receiveResult(edit.intent, android.app.Activity.RESULT_OK,
                Intent().putExtra("action", "nickname").putExtra("result", ""))
        // The title menu submits the form; the empty nickname must stop it with a toast and keep
        // the screen open.
        complete.layTitle!!.vMenu!!.performClick()
        assertEquals("昵称不能为空", toast())
        assertFalse(complete.isFinishing)
        // Ten tags joined by "、", passed as the already selected set.
        val ten = "颜值高、细致周到、热情、积极主动、应变能力强、灵活机动、擅长讲笑话、组织能力强、擅长做游戏、讲解好"
        val tags = open(AccountTagEditActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), AccountTagEditActivity::class.java).putExtra("selected", ten))
        // Tapping an eleventh tag must be refused with a toast, not added.
        viewWithText(tags.findViewById(R.id.layTagOptions), "金嗓子")!!.performClick()
        assertEquals("最多选择 10 个标签", toast())
        tags.layTitle!!.vMenu!!.performClick()
        // Saving returns the selection unchanged, so the refused tag was never added.
        assertEquals(ten, shadowOf(tags).resultIntent.getStringExtra("selected"))
    }
}
