/*
 * Runs each account flow through real activities under Robolectric, with all requests going to the
 * shared BackendServer. Screens are built with open or openFor, driven by view ids, and linked by
 * replaying recorded start intents and results through shadowOf. Tests check
 * App.get().currentUser, shared preferences, the server's stored users and the RongIMClient
 * singleton's connection status. All of these persist between steps, so tests reset currentUser
 * themselves where a flow needs a logged-out app.
 */
package com.garbelor.tourist.account

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.LauncherActivity
import com.garbelor.tourist.Linker
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.TestBackend.server
import com.garbelor.tourist.TestBackend.waitFor
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.PropertyEditActivity
import com.garbelor.tourist.business.WebActivity
import com.garbelor.tourist.business.account.AccountAvatarSetActivity
import com.garbelor.tourist.business.account.AccountInfoCompleteActivity
import com.garbelor.tourist.business.account.AccountInfoEditActivity
import com.garbelor.tourist.business.account.AccountLanguageEditActivity
import com.garbelor.tourist.business.account.AccountPhoneBindActivity
import com.garbelor.tourist.business.account.AccountTagEditActivity
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.business.account.PhoneAreaCodeActivity
import com.garbelor.tourist.business.account.PwdResetActivity
import com.garbelor.tourist.business.account.RegisterActivity
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.profile.AccountInfoActivity
import com.garbelor.tourist.business.profile.AccountSecurityActivity
import com.garbelor.tourist.business.profile.SettingsActivity
import com.garbelor.tourist.business.profile.UnregisterActivity
import com.garbelor.tourist.business.profile.UnregisterResultActivity
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.utils.WxHelper
import com.garbelor.tourist.wxapi.WXEntryActivity
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account jobs A1–A15, each run through its screens as a user does. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * JUnit runs this before every test, so no test reaches the ApiService without the server in
     * place.
     */
    @Before
    fun backend() {
        server // before the app's ApiService is built, so it goes to the stand-in
    }

    /**
     * Searches the server's "users" store by userId. It returns null once the user is gone, which
     * the unregister test relies on.
     */
    private fun storedUser(userId: Long): JsonObject? =
            server.stored("users").map { it.asJsonObject }.firstOrNull { it["userId"].asLong == userId }

    /**
     * Copies the recorded intent and retargets it at cls, keeping its extras, so the original
     * recorded intent is left as it was.
     */
    private fun <T : Activity> openFor(cls: Class<T>, intent: Intent) = open(cls, Intent(intent).setClass(RuntimeEnvironment.getApplication(), cls))

    @Test
    fun a1_startTheAppAndRestoreTheSession() {
        val user = signIn()
        // The token is written where a previous login leaves it, and the test then expects the
        // launcher to reconnect chat.
        spWrite("account", "last_login_ry_token", user.RYToken!!)
        // a new process: nothing in memory, the chat client not connected
        App::class.java.getDeclaredField("loggedInUser").apply { isAccessible = true }.set(App.get(), null)
        RongIMClient.getInstance().logout()
        open(LauncherActivity::class.java)
        // started asserts that the launcher started MainActivity, and its intent is then used to
        // open the screen.
        val main = open(MainActivity::class.java, started(MainActivity::class.java))
        assertEquals(user.userId, App.get().currentUser!!.userId)
        assertEquals(ConnectionStatus.CONNECTED, RongIMClient.getInstance().currentConnectionStatus)
        waitFor("home tab") { main.supportFragmentManager.fragments.isNotEmpty() }
    }

    @Test
    fun a2_logInWithPhoneAndPassword() {
        val user = signIn(password = "pass1234")
        // Clearing the user means only the login screen can make it current again.
        App.get().currentUser = null
        val login = logInAndWait(user.telephone!!, "pass1234")
        assertTrue(login.isFinishing)
        assertEquals(user.userId, App.get().currentUser!!.userId)
        // A successful login also remembers the phone in preferences.
        assertEquals(user.telephone, spReadString("account", "last_login_telephone"))
        assertEquals(ConnectionStatus.CONNECTED, RongIMClient.getInstance().currentConnectionStatus)
    }

    @Test
    fun a3_logInWithAnSmsCode() {
        val user = signIn()
        App.get().currentUser = null
        val login = open(LoginActivity::class.java)
        login.click(R.id.vSwitchLoginType)
        // Gives the switch between login modes time to take effect before visibility is checked.
        idleFor(500)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.vLoginByCode).visibility)
        login.type(R.id.vPhoneNumber, user.telephone!!)
        login.click(R.id.vQueryVerificationCode)
        waitToast("验证码已发送至 ${user.telephone}")
        // The send button stays disabled while the resend countdown runs.
        assertFalse(login.findViewById<View>(R.id.vQueryVerificationCode).isEnabled)
        login.type(R.id.vVerificationCode, server.smsCode(user.telephone!!)!!)
        login.click(R.id.vSubmit)
        started(MainActivity::class.java)
        assertEquals(user.userId, App.get().currentUser!!.userId)
        // the countdown goes on when the screen is opened again
        App.get().currentUser = null
        // A fresh login screen still finds the countdown running, so its state outlives the
        // activity.
        assertFalse(open(LoginActivity::class.java).findViewById<View>(R.id.vQueryVerificationCode).isEnabled)
    }

    /** WeChat's app answers the auth request, as it does, by starting the app's wxapi.WXEntryActivity with the SendAuth.Resp. */
    private fun wechatAnswers(code: String) {
        val app = RuntimeEnvironment.getApplication()
        // A context reporting WeChat's package name, so the SDK's send marks the message as coming
        // from WeChat.
        val wechat = object : ContextWrapper(app) {
            override fun getPackageName() = "com.tencent.mm"
        }
        // errCode 0 is the SDK's OK code. The code field is what the app exchanges for a WeChat
        // user.
        val resp = SendAuth.Resp().apply { errCode = 0; this.code = code; state = "garbelor_tourist_wechat_sdk" }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply { targetPkgName = app.packageName; bundle = Bundle().also(resp::toBundle) })
        // The intent started by send is opened as WXEntryActivity, with the token extra added that
        // the SDK's handleIntent looks for.
        openFor(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token"))
    }

    @Test
    fun a4_logInWithWechat() {
        // WeChat installed (its signature as the SDK checks it); its OAuth service is the backend stand-in's
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        // The controller is kept so this login screen can be destroyed before the second login.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().click(R.id.vWxLogin)
        val req = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.tencent.mm", req.component!!.packageName)
        // The auth request went to WeChat, asking for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", req.getStringExtra("_wxapi_sendauth_req_scope"))
        // an errcode answer (no code) ends in the app's own message
        wechatAnswers("")
        waitToast("微信用户资料获取失败")
        wechatAnswers("code-a4")
        started(MainActivity::class.java)
        // Asks the backend for the same code's WeChat user, to compare its openid and nickname
        // with the tourist created.
        val wx = WxHelper.rxQuestQueryWxOAuth2("code-a4").flatMap { WxHelper.rxQuestQueryWXUserInfo(it) }.blockingFirst()
        val tourist = App.get().currentUser!!
        assertEquals(wx.openid, tourist.openId)
        assertEquals(wx.nickname, tourist.nickName)
        // the same code again: the same tourist
        login.destroy()
        App.get().currentUser = null
        open(LoginActivity::class.java)
        // Logging in again with the same code must map to the existing tourist, not create a new
        // one.
        wechatAnswers("code-a4")
        started(MainActivity::class.java)
        assertEquals(tourist.userId, App.get().currentUser!!.userId)
    }

    @Test
    fun a5_chooseAPhoneAreaCode() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.layPhoneAreaCode)
        val request = shadowOf(login).nextStartedActivityForResult
        // The area picker is started for a result under RequestCode.PHONE_AREA.
        assertEquals(RequestCode.PHONE_AREA, request.requestCode)
        val picker = openFor(PhoneAreaCodeActivity::class.java, request.intent)
        val list = picker.findViewById<RecyclerView>(R.id.vRecycler)
        // The test expects exactly three area codes from the server.
        waitFor("area codes") { list.adapter!!.itemCount == 3 }
        // Without a measure and layout pass the RecyclerView creates no rows, so there would be no
        // text view to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Whichever of the row or the text view has the click listener takes the click; the ||
        // skips the second call once the first one handles it.
        assertTrue(viewWithText(list, "中国香港")!!.let { (it.parent as View).performClick() || it.performClick() })
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The picker's result is handed back to the login screen, which shows the area name and
        // code.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals("中国香港(+852)", login.textOf(R.id.tPhoneAreaCode))
    }

    @Test
    fun a6_registerWithPhoneSmsCodeAndPassword() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.vLoginMore)
        clickInDialog("注册账号")
        // Registration is started for a result from the login screen's "more" dialog.
        val register = openFor(RegisterActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent)
        register.click(R.id.vRule1)
        // The first terms link opens WebActivity with Linker.ruleUser as its url extra.
        assertEquals(Linker.ruleUser, started(WebActivity::class.java).getStringExtra("url"))
        val phone = TestBackend.newPhone()
        register.type(R.id.vPhoneNumber, phone)
        register.click(R.id.vQueryVerificationCode)
        // No toast is awaited here; the test waits until the server holds a code for the phone.
        waitFor("sms code") { server.smsCode(phone) != null }
        register.type(R.id.vVerificationCode, server.smsCode(phone)!!)
        register.type(R.id.vPassword, "abc-12345")
        register.type(R.id.vInviteCode, "FRIEND1")
        register.click(R.id.vAgree)
        register.click(R.id.vSubmit)
        started(AccountInfoCompleteActivity::class.java)
        // After registering, both the login and register screens close and profile completion
        // opens.
        assertTrue(login.isFinishing && register.isFinishing)
        val me = App.get().currentUser!!
        assertEquals(phone, me.telephone)
        // The invite code reaches the server as fillInvitationCode.
        assertEquals("FRIEND1", storedUser(me.userId)!!["fillInvitationCode"].asString)
    }

    @Test
    fun a7_completeTheProfileAfterRegistering() {
        signIn()
        val complete = open(AccountInfoCompleteActivity::class.java)
        complete.onBackPressed()
        // Back does not close profile completion, so the user cannot skip it.
        assertFalse(complete.isFinishing)
        complete.click(R.id.layNickname)
        val edit = shadowOf(complete).nextStartedActivityForResult
        assertEquals("nickname", edit.intent.getStringExtra("action"))
        val editor = openFor(PropertyEditActivity::class.java, edit.intent)
        // The surrounding spaces are trimmed: nickName is expected as "小桔".
        editor.type(R.id.vInput, " 小桔 ")
        editor.click(R.id.vSubmit)
        // The editor's result code and intent are replayed into the completion screen.
        shadowOf(complete).receiveResult(edit.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        complete.click(R.id.layGender)
        clickInDialog("女")
        // The title menu saves; the screen finishes once the server has answered.
        complete.layTitle!!.vMenu!!.performClick()
        waitFor("saved") { complete.isFinishing }
        val me = App.get().currentUser!!
        // Choosing "女" is expected to store gender 0, both in the app and on the server.
        assertEquals("小桔" to 0, me.nickName to me.gender)
        val stored = storedUser(me.userId)!!
        assertEquals("小桔" to 0, stored["nickName"].asString to stored["gender"].asInt)
    }

    @Test
    fun a8_resetAForgottenPassword() {
        val user = signIn()
        App.get().currentUser = null
        val login = open(LoginActivity::class.java)
        login.click(R.id.vLoginMore)
        clickInDialog("找回密码")
        val reset = open(PwdResetActivity::class.java, started(PwdResetActivity::class.java))
        reset.type(R.id.vPhoneNumber, user.telephone!!)
        reset.click(R.id.vQueryVerificationCode)
        waitToast("验证码已发送至 ${user.telephone}")
        reset.type(R.id.vVerificationCode, server.smsCode(user.telephone!!)!!)
        reset.type(R.id.vPassword, "newpass99")
        reset.click(R.id.vSubmit)
        // Reset ends with a toast and closes itself. Logging in with the new password then proves
        // the change.
        waitToast("密码已重置，请使用新密码登录")
        waitFor("reset closes") { reset.isFinishing }
        logInAndWait(user.telephone!!, "newpass99")
        assertEquals(user.userId, App.get().currentUser!!.userId)
    }

    @Test
    fun a9_editMyProfile_avatarAndNickname() {
        signIn()
        val edit = open(AccountInfoEditActivity::class.java)
        edit.click(R.id.layAvatar)
        val pick = shadowOf(edit).nextStartedActivityForResult
        val avatar = openFor(AccountAvatarSetActivity::class.java, pick.intent)
        // the picture as the album/camera picker hands it over
        avatar.bmpAvatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Back triggers the upload, and the screen finishes with the uploaded URL as pictureUrl.
        avatar.onBackPressed()
        waitFor("upload") { avatar.isFinishing }
        val url = shadowOf(avatar).resultIntent.getStringExtra("pictureUrl")!!
        // The last path segment of the URL names the file the server received.
        assertTrue(server.file(url.substringAfterLast('/')) != null)
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(avatar).resultIntent)
        assertEquals(url, App.get().currentUser!!.icon)
        edit.click(R.id.layNickname)
        val nick = shadowOf(edit).nextStartedActivityForResult
        // The nickname result is delivered directly, as the editor would return it, without
        // opening the editor.
        shadowOf(edit).receiveResult(nick.intent, Activity.RESULT_OK, Intent().putExtra("action", "nickname").putExtra("result", "阿桔"))
        waitFor("nickname saved") { App.get().currentUser!!.nickName == "阿桔" }
        val stored = storedUser(App.get().currentUser!!.userId)!!
        assertEquals(url to "阿桔", stored["icon"].asString to stored["nickName"].asString)
    }

    @Test
    fun a10_viewAccountInfoAndBindAPhoneToAWechatAccount() {
        val api = ApiServiceImpl.get().apiService.also { server }
        // loginWx creates a WeChat-only tourist with no phone yet.
        val wx = (api.loginWx("wx-open-a10", "微信用户", 1, "union-a10", "", "1").blockingFirst().extraReal() as TouristInfo).userObj
        App.get().currentUser = (api.queryTouristInfo(wx.userId).blockingFirst().extraReal() as TouristInfo).visitorObj
        val info = open(AccountInfoActivity::class.java)
        assertEquals("微信用户", info.textOf(R.id.vDisplayName))
        info.click(R.id.layPhone)
        val bind = open(AccountPhoneBindActivity::class.java, started(AccountPhoneBindActivity::class.java))
        val phone = TestBackend.newPhone()
        bind.type(R.id.vPhoneNumber, phone)
        bind.click(R.id.vQueryVerificationCode)
        waitFor("sms code") { server.smsCode(phone) != null }
        bind.type(R.id.vVerificationCode, server.smsCode(phone)!!)
        bind.type(R.id.vPassword, "bind1234")
        bind.click(R.id.vSubmit)
        // Waits for the confirmation dialog, identified by its "知道了" button.
        waitFor("bound dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "知道了") != null }
        clickInDialog("知道了")
        waitFor("bind closes") { bind.isFinishing }
        assertEquals(phone, storedUser(wx.userId)!!["telephone"].asString)
        App.get().currentUser = null
        // The bound phone and password now log in to the same WeChat user.
        logInAndWait(phone, "bind1234")
        assertEquals(wx.userId, App.get().currentUser!!.userId)
    }

    @Test
    fun a11_accountSecurity() {
        val user = signIn()
        App.get().currentUser = null
        // Logging in through the screen, not just signIn, sets up what settings and security show.
        logInAndWait(user.telephone!!, "abc12345")
        open(SettingsActivity::class.java).click(R.id.layAccountSecurity)
        val security = open(AccountSecurityActivity::class.java, started(AccountSecurityActivity::class.java))
        assertEquals(user.telephone, security.textOf(R.id.vPhoneNumber))
        // A phone-registered tourist shows "未绑定" for WeChat.
        assertEquals("未绑定", security.textOf(R.id.vWechat))
        security.click(R.id.layPwd)
        started(PwdResetActivity::class.java)
        security.click(R.id.layUnregister)
        started(UnregisterActivity::class.java)
    }

    @Test
    fun a12_unregisterMyAccount() {
        val user = signIn()
        // Settings is opened first so the test can check that unregistering closes it too.
        val settings = open(SettingsActivity::class.java)
        val unregister = open(UnregisterActivity::class.java)
        unregister.click(R.id.vSubmit)
        val result = started(UnregisterResultActivity::class.java)
        // The result screen receives true in its result extra on success.
        assertTrue(result.getBooleanExtra("result", false))
        val screen = open(UnregisterResultActivity::class.java, result)
        assertEquals("账号注销成功", screen.textOf(R.id.vText3))
        assertNull(App.get().currentUser)
        assertTrue(unregister.isFinishing && settings.isFinishing)
        assertNull(storedUser(user.userId))
        // Logging in again with the deleted account's credentials gets the "账号不存在" toast.
        logInOnScreen(user.telephone!!, "abc12345")
        waitToast("账号不存在")
    }

    @Test
    fun a13_logOut() {
        val user = signIn()
        val settings = open(SettingsActivity::class.java)
        // Exit is visible only while logged in.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layExit).visibility)
        settings.click(R.id.layExit)
        waitFor("logged out") { settings.isFinishing }
        assertNull(App.get().currentUser)
        assertEquals(ConnectionStatus.DISCONNECTED, RongIMClient.getInstance().currentConnectionStatus)
        // the server session is closed too
        assertEquals(1001, ApiServiceImpl.get().apiService.queryTouristInfo(user.userId).blockingFirst().err)
    }

    @Test
    fun a14_forcedLogoutWhenAnotherDeviceLogsIn() {
        signIn()
        val main = open(MainActivity::class.java)
        val other = open(SettingsActivity::class.java)
        // RongCloud reports that the account connected on another device
        val listener = RongIMClient::class.java.getDeclaredField("connectionStatusListener").apply { isAccessible = true }
                .get(RongIMClient.getInstance()) as RongIMClient.ConnectionStatusListener
        listener.onChanged(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)
        // Being kicked clears the user and closes other screens, but MainActivity stays open.
        assertNull(App.get().currentUser)
        assertTrue(other.isFinishing)
        assertFalse(main.isFinishing)
        val kickedAt = spReadLong("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT")
        val loginIntent = started(LoginActivity::class.java)
        // The kick time is stored in preferences and passed to the login screen as a string extra,
        // rongKick.
        assertEquals(kickedAt.toString(), loginIntent.getStringExtra("rongKick"))
        open(LoginActivity::class.java, loginIntent)
        assertTrue(viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "确定") != null)
        clickInDialog("确定")
        // Confirming the dialog resets the stored kick time to 0.
        assertEquals(0L, spReadLong("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT"))
        waitFor("chat logged out") { RongIMClient.getInstance().currentConnectionStatus == ConnectionStatus.DISCONNECTED }
    }

    @Test
    fun a15_pickLanguagesAndTags() {
        // Preselected values are joined with "、".
        val langs = open(AccountLanguageEditActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), AccountLanguageEditActivity::class.java).putExtra("selected", "英语、日语"))
        val options = langs.findViewById<View>(R.id.layTagOptions)
        // A value that is already chosen is not offered among the options.
        assertNull(viewWithText(options, "英语"))
        viewWithText(options, "法语")!!.performClick()
        // Clicking a value in the added area removes it.
        viewWithText(langs.findViewById(R.id.layTagAdded), "英语")!!.performClick()
        langs.click(R.id.vAddTag)
        ShadowDialog.getLatestDialog().findViewById<android.widget.EditText>(R.id.vInput).setText("粤语")
        // A custom tag typed in the dialog is added after the picked options.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.vConfirm).performClick())
        langs.layTitle!!.vMenu!!.performClick()
        // The result keeps the remaining values in order, followed by the additions in the order
        // they were made.
        assertEquals("日语、法语、粤语", shadowOf(langs).resultIntent.getStringExtra("selected"))
        val tags = open(AccountTagEditActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), AccountTagEditActivity::class.java).putExtra("selected", ""))
        viewWithText(tags.findViewById(R.id.layTagOptions), "热情")!!.performClick()
        tags.layTitle!!.vMenu!!.performClick()
        assertEquals("热情", shadowOf(tags).resultIntent.getStringExtra("selected"))
    }
}
