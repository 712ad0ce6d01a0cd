/*
 * Receives JPush broadcasts, picks a branch by action string, logs each one, and hands
 * custom-message and notification-opened payloads to PushDispatcher. A custom message goes to
 * PushDispatcher.dispatch, which posts refresh events. An opened notification goes to
 * PushDispatcher.redirect, which stores a pending target. The receiver then either starts
 * LauncherActivity when ActivityCollector holds no MainActivity, or finishes the other screens,
 * restarts MainActivity if nothing is active and posts HANDLE_PUSH_SWITCH. The full bundle
 * contents are dumped only when Candy.DEBUG is set.
 */
package com.garbelor.tourist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.utils.ActivityCollector

import org.json.JSONException
import org.json.JSONObject

class JPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The extras are forced non-null, so a broadcast that carries no extras throws here before
        // anything is logged.
        val bundle = intent.extras!!
        val action = intent.action
        logd("[JPushReceiver] onReceive - $action, extras: ${printBundle(bundle)}")
        when (action) {
            "cn.jpush.android.intent.REGISTRATION" -> {
                val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                logd("[JPushReceiver] 接收Registration Id : $regId")
            }
            "cn.jpush.android.intent.MESSAGE_RECEIVED" -> {
                logd("[JPushReceiver] 接收到推送下来的自定义消息: ${bundle.getString("cn.jpush.android.MESSAGE")!!}")
                val extra = bundle.getString("cn.jpush.android.EXTRA")
                // A null or empty extra calls dispatch with no argument, and dispatch then returns
                // without posting anything; an extra that is not valid JSON throws JSONException
                // out of onReceive.
                if (extra.isNullOrEmpty()) PushDispatcher.dispatch() else PushDispatcher.dispatch(JSONObject(extra))
            }
            "cn.jpush.android.intent.NOTIFICATION_RECEIVED" -> {
                val notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
                logd("[JPushReceiver] 接收到推送下来的通知 $notificationId")
            }
            "cn.jpush.android.intent.NOTIFICATION_OPENED" -> {
                logd("[JPushReceiver] 用户点击打开了通知")

                val extra = bundle.getString("cn.jpush.android.EXTRA")
                // redirect records the target in preferences before any screen is started or any
                // event is posted; with no extra it records the message screen.
                if (extra.isNullOrEmpty()) PushDispatcher.redirect() else PushDispatcher.redirect(JSONObject(extra))
                if (!ActivityCollector.contains(MainActivity::class.java)) { // 通知点击，未开启应用
                    val mainIntent = Intent(context, LauncherActivity::class.java)
                    mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(mainIntent)
                } else { // 通知点击，已开启应用
                    // Asks every other screen to finish, exempting MainActivity by its simple
                    // class name.
                    postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName)
                    // When no tracked activity is active, MainActivity is started again; the
                    // new-task flag is needed because the receiver's context is not an activity.
                    if (!ActivityCollector.anyActive()) {
                        val mainIntent = Intent(context, MainActivity::class.java)
                        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(mainIntent)
                    }
                    // Posted after the finish request and after any restart of MainActivity.
                    postEvent(Bus.HANDLE_PUSH_SWITCH)
                }
            }
            "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" ->
                logd("[JPushReceiver] 用户收到到RICH PUSH CALLBACK: ${bundle.getString("cn.jpush.android.EXTRA")!!}")
            "cn.jpush.android.intent.CONNECTION" -> {
                // Read from the intent rather than from the bundle, defaulting to false when the
                // extra is absent.
                val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                logd("[JPushReceiver] ${intent.action} connected state change to $connected")
            }
            else -> logd("[JPushReceiver] Unhandled intent - ${intent.action}")
        }
    }

    /**
     * Outside debug mode it returns a fixed placeholder and never reads the bundle.
     */
    private fun printBundle(bundle: Bundle): String = if (!Candy.DEBUG) {
        "JPush printBundle not debug mode"
    } else {
        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            // Known keys are read with their own types, and every other key is read as a string.
            when (key) {
                "cn.jpush.android.NOTIFICATION_ID" -> sb.append("\nkey:$key, value:${bundle.getInt(key)}")
                "cn.jpush.android.CONNECTION_CHANGE" -> sb.append("\nkey:$key, value:${bundle.getBoolean(key)}")
                "cn.jpush.android.EXTRA" -> if (bundle.getString("cn.jpush.android.EXTRA")!=null&& bundle.getString("cn.jpush.android.EXTRA")!!.isNotEmpty()) {
                    try {
                        val json = JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
                        val keys = json.keys()
                        while (keys.hasNext()) {
                            val myKey = keys.next()
                            sb.append("\nkey:$key, value: [$myKey - ${json.optString(myKey)}]")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        logd("[JPushReceiver] printBundle Get message extra JSON error!")
                    }
                } else {
                    logd("This message has no Extra data")
                }
                else -> sb.append("\nkey:$key, value:${bundle.getString(key)}")
            }
        }
        sb.toString()
    }
}
