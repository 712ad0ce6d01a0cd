/*
 * A launch screen with no content of its own. It restores the saved session, turns a pending
 * chat-message flag into a "message" push event, starts MainActivity and finishes at once.
 */
package com.garbelor.tourist

import android.content.Intent
import android.os.Bundle

import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.utils.ActivityCollector

/**
 * 启动页：恢复上次登录的会话，然后打开主界面
 */
class LauncherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the user from prefs and reconnects RongIM with the stored token.
        App.get().getCurrentUser()
        // Opened from a chat notification (or with one pending): show the message tab. MainActivity
        // replays push/event through PushDispatcher.redirectTo.
        if (spReadBoolean("push", "hasMessage")) {
            // Cleared so the next plain launch does not redirect to messages again.
            spWrite("push", "hasMessage", false)
            // An event already stored by a push keeps priority over the message tab.
            if (spReadString("push", "event").isEmpty()) spWrite("push", "event", "message")
        }
        startActivity(Intent(this, MainActivity::class.java))
        // A running MainActivity (singleTask) is only brought forward: it replays the redirect on this event.
        if (ActivityCollector.contains(MainActivity::class.java)) postEvent(Bus.HANDLE_PUSH_SWITCH)
        // Finishing here keeps the launch screen out of the back stack.
        finish()
    }
}
