/*
 * Hosts the four bottom-menu tab fragments, which are shown and hidden in one container, and acts
 * as the message tab's data source through OnRefreshListener. Message data flows from
 * onRefreshBegin (queryMessageAllInfo) to requestConversations (RongIM local conversations) to
 * deliverMessages. deliverMessages always updates the unread badge but passes data to
 * MainMessageFragment only after that fragment has called onCacheRequest. Bus events for login,
 * logout, new messages and push taps trigger refreshes, start or stop location and reset badges.
 * Location runs only for a logged-in user and is released on logout and in onDestroy.
 */
package com.garbelor.tourist.business.home

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garbelor.tourist.AMapLocationManager
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.PushDispatcher
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.logd
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.spReadLong
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.toJson
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.MsgAllInfo
import com.garbelor.tourist.api.resp.TouristInfo
import com.garbelor.tourist.business.PrimaryMenuLayout
import com.garbelor.tourist.business.account.LoginActivity
import com.garbelor.tourist.business.account.TouristController

import io.reactivex.functions.Consumer
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

/**
 * 主界面：底部菜单切换 首页(0)、消息(1)、我的(2)、直播群(3)。
 * The message and profile positions are the ones PushDispatcher.redirectTo switches to.
 * It also feeds the message tab (OnRefreshListener) and keeps the unread badge.
 */
class MainActivity : BaseActivity(), OnRefreshListener {

    companion object {
        const val MENU_HOME = 0
        const val MENU_MESSAGE = 1
        const val MENU_PROFILE = 2
        const val MENU_LIVE_GROUP = 3
    }

    private lateinit var homeFragment: MainHomeFragment3
    private lateinit var messageFragment: MainMessageFragment
    private lateinit var profileFragment: MainProfileFragment2
    /**
     * The order must match the MENU_* constants, because showFragment uses the list index both as
     * the menu position and in the "menu$i" tag.
     */
    private lateinit var fragments: List<Fragment>

    /** Message tab page asked for by the last switch ("groupMessage"/"conversationMessage"). */
    private var messagePosition = MainMessageFragment.MODE_GROUP_MESSAGE

    /** True once both message lists exist (onCacheRequest), so refresh can reach them. */
    private var messageReady = false
    /**
     * msgAllInfo and the two conversation lists stay null until loaded, and LOGOUT sets them back
     * to null. deliverMessages counts null lists as empty.
     */
    private var msgAllInfo: MsgAllInfo? = null
    private var groupConversations: List<Conversation>? = null
    private var privateConversations: List<Conversation>? = null

    /** Set when a message category was opened, so the lists reload on return. */
    private var refreshOnResume = false

    private lateinit var touristController: TouristController

    /** Keeps the tourist's location (AMapLocationManager.lastLatLng, lastCity) while logged in. */
    private var aMapLocationManager: AMapLocationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The main screen is the bottom of the stack: no swipe-back.
        isSwipeBack = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        touristController = TouristController(this)

        // After a process restart the fragment manager brings the tab fragments back by tag.
        homeFragment = restoredFragment(MENU_HOME) ?: MainHomeFragment3()
        messageFragment = restoredFragment(MENU_MESSAGE) ?: MainMessageFragment()
        profileFragment = restoredFragment(MENU_PROFILE) ?: MainProfileFragment2()
        val liveGroupFragment = restoredFragment(MENU_LIVE_GROUP) ?: MainLiveGroupFragment()
        fragments = listOf(homeFragment, messageFragment, profileFragment, liveGroupFragment)

        val vPrimaryMenu = findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)
        vPrimaryMenu.setMenus(listOf("首页", "消息", "我的", "直播群"))
        vPrimaryMenu.listener = object : PrimaryMenuLayout.OnMenuSwitchListener {
            override fun onMenuSwitched(position: Int, arg: Any?) {
                // Only the message menu carries a String arg. If the fragment has no view yet, it
                // reads messagePosition later through onInitPositionRequest.
                if (position == MENU_MESSAGE && arg is String) {
                    messagePosition = arg
                    if (messageFragment.view != null) messageFragment.setPrimaryItem(arg)
                }
                showFragment(position)
            }
        }
        vPrimaryMenu.switchToExpected(null, MENU_HOME, false)

        // Replays a notification tap stored before this screen existed (see PushDispatcher).
        asyncTask(Runnable { PushDispatcher.redirectTo(this) })
        // messageReady is still false at this point, so this first load updates only the badge
        // until the message tab calls onCacheRequest.
        onRefreshBegin()
        startAMapLocation()
    }

    /**
     * inline with reified is what lets as? T check the real fragment type at runtime.
     */
    private inline fun <reified T : Fragment> restoredFragment(position: Int) =
            supportFragmentManager.findFragmentByTag("menu$position") as? T

    /**
     * Adds the chosen fragment on first use with the tag that restoredFragment looks up, and hides
     * the other added fragments. Fragments that were never added are left alone.
     */
    private fun showFragment(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, f ->
            if (i == position) {
                if (f.isAdded) transaction.show(f) else transaction.add(R.id.layFragment, f, "menu$i")
            } else if (f.isAdded) {
                transaction.hide(f)
            }
        }
        // Allowing state loss lets a switch go through even after the state has been saved, such
        // as a push redirect arriving late; the switch may then be missing from the saved state.
        transaction.commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        postEvent(Bus.MAIN_ACTIVITY_RESUME)
        if (refreshOnResume) {
            // The flag is cleared before refreshing, so one return triggers exactly one reload.
            refreshOnResume = false
            onRefreshBegin()
        }
    }

    override fun onPause() {
        super.onPause()
        postEvent(Bus.MAIN_ACTIVITY_PAUSE)
    }

    override fun onDestroy() {
        stopAMapLocation()
        super.onDestroy()
    }

    /** Starts locating for a logged-in tourist once the location permission is granted. */
    private fun startAMapLocation() {
        // Does nothing when logged out or when location is already running.
        if (App.get().currentUser == null || aMapLocationManager != null) return
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), Consumer<Boolean> {
            // Checked again inside the callback because a LOGIN event could call startAMapLocation
            // a second time while the permission request is pending.
            if (it && aMapLocationManager == null) {
                aMapLocationManager = AMapLocationManager.newInstance().apply {
                    resetLocationClientOption(true, true, 30_000)
                    startLocation()
                }
            }
        })
    }

    private fun stopAMapLocation() {
        aMapLocationManager?.stopLocationAndRelease()
        // Clearing the field allows startAMapLocation to create a new manager after the next
        // login.
        aMapLocationManager = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of requests a fragment started itself are routed by super (their codes carry
        // the fragment index in the upper bits). Those started through the activity are passed
        // on here: the QR scan to home, which started it, the rest (QQ share) to profile.
        if (requestCode and 0xffff0000.toInt() != 0) return
        val target = if (requestCode == RequestCode.SCAN_QR_CODE) homeFragment else profileFragment
        // A fragment that was never shown is not added and so cannot receive the result.
        if (target.isAdded) target.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.HANDLE_PUSH_SWITCH -> PushDispatcher.redirectTo(this)
            Bus.RONG_KICKED_OFFLINE_BY_OTHER_CLIENT -> {
                val kickedAt = spReadLong("account", "RongIMClient_KICKED_OFFLINE_BY_OTHER_CLIENT")
                // The long stored under that key is passed on as the "rongKick" String extra.
                startActivity(Intent(this, LoginActivity::class.java).putExtra("rongKick", kickedAt.toString()))
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_origin)
            }
            Bus.PUSH_REFRESH_PERSON_INFO -> requestPersonInfo()
            Bus.WAIT_EVA_COUNT -> findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)
                    .setBadge(MENU_PROFILE, if (event.obj == true) -1 else 0)
            Bus.LOGIN -> {
                onRefreshBegin()
                startAMapLocation()
            }
            Bus.PUSH_NEW_MESSAGE, Bus.RONG_COULD_CONNECTED,
            Bus.MESSAGE_RECEIVED_MESSAGE, Bus.MESSAGE_PRIMARY_TAB_CLEAR_UNREAD -> onRefreshBegin()
            Bus.LOGOUT_STOP_AMAP_LOCATION -> stopAMapLocation()
            Bus.LOGOUT -> {
                stopAMapLocation()
                msgAllInfo = null
                groupConversations = null
                privateConversations = null
                // Writing "" matters because onCacheRequest skips empty strings, so the previous
                // user's overview is not restored.
                spWrite("message", "allInfo", "")
                val vPrimaryMenu = findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu)
                vPrimaryMenu.setBadge(MENU_MESSAGE, 0)
                vPrimaryMenu.setBadge(MENU_PROFILE, 0)
            }
        }
    }

    /** 刷新当前用户资料，结果经 App.currentUser 广播 */
    private fun requestPersonInfo() {
        val user = App.get().currentUser ?: return
        touristController.queryTouristInfo(user.userId, object : SimpleObserver<TouristInfo, TouristInfo>() {
            override fun onSuccess(o: TouristInfo) {}
        })
    }

    //<editor-fold desc="OnRefreshListener: message tab">
    override fun onRefreshBegin() {
        // When logged out, the fail path still updates the badge from whatever conversation lists
        // are held.
        if (App.get().currentUser == null) {
            deliverMessages(fail = true)
            return
        }
        requester().queryMessageAllInfo()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<MsgAllInfo, MsgAllInfo>() {
                    override fun onSuccess(o: MsgAllInfo) {
                        msgAllInfo = o
                        // Kept in prefs for onCacheRequest after a restart.
                        spWrite("message", "allInfo", toJson(o))
                        // Conversations are fetched only after the overview succeeds, so an
                        // overview failure leaves the previous conversation lists in place.
                        requestConversations()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        deliverMessages(fail = true)
                    }
                })
    }

    /** 融云本地会话列表，分为群聊和私聊 */
    private fun requestConversations() {
        RongIMClient.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
            override fun onSuccess(list: List<Conversation>?) {
                // runOnUiThread is used because the callback changes fields and views that
                // deliverMessages reads and updates.
                runOnUiThread {
                    val all = list ?: emptyList()
                    groupConversations = all.filter { it.conversationType == Conversation.ConversationType.GROUP }
                    privateConversations = all.filter { it.conversationType == Conversation.ConversationType.PRIVATE }
                    deliverMessages(fail = false)
                }
            }

            override fun onError(errorCode: RongIMClient.ErrorCode) {
                logd("MainActivity getConversationList onError $errorCode")
                runOnUiThread {
                    // Keeps the last lists, or uses empty ones, so that refresh receives non-null
                    // values even on failure.
                    groupConversations = groupConversations ?: emptyList()
                    privateConversations = privateConversations ?: emptyList()
                    deliverMessages(fail = false)
                }
            }
        }, Conversation.ConversationType.GROUP, Conversation.ConversationType.PRIVATE)
    }

    /** Hands the data to the message tab (once its lists exist) and updates the unread badge. */
    private fun deliverMessages(fail: Boolean) {
        // Example: 3 unread messages in a group and 2 in a private chat give a badge of 5.
        val unread = (groupConversations.orEmpty() + privateConversations.orEmpty()).sumBy { it.unreadMessageCount }
        findViewById<PrimaryMenuLayout>(R.id.vPrimaryMenu).setBadge(MENU_MESSAGE, unread)
        // Before onCacheRequest the tab's lists do not exist. The data is not lost, because
        // onCacheRequest delivers it once all three values are present.
        if (!messageReady || !messageFragment.isAdded) return
        if (fail) messageFragment.fail() else messageFragment.refresh(msgAllInfo, groupConversations, privateConversations)
    }

    override fun onCacheRequest() {
        messageReady = true
        // The last overview is kept in prefs, so the tab has content before the request returns.
        if (msgAllInfo == null) {
            val cached = spReadString("message", "allInfo")
            if (cached.isNotEmpty()) msgAllInfo = fromJson(cached, MsgAllInfo::class.java)
        }
        // If anything is still missing, the refresh already in progress delivers the data when it
        // completes.
        if (msgAllInfo != null && groupConversations != null && privateConversations != null) {
            deliverMessages(fail = false)
        }
    }

    /**
     * The message tab asks for this when it is created, to open the page chosen by the last menu
     * switch.
     */
    override fun onInitPositionRequest(): String = messagePosition

    override fun onRead(type: String?) {
        // The opened list marks its messages read on the server; reload when back here.
        refreshOnResume = true
    }
    //</editor-fold>
}
