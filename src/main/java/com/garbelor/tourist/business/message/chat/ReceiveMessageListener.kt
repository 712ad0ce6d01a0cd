/*
 * Handles incoming Rong IM messages. Each message is logged and posted to the event bus, and when
 * no activity is active a private-chat message also raises a system notification that opens the
 * launcher. The notification carries a fixed title and text rather than the message content, and a
 * flag is written to shared preferences before it is shown.
 */
package com.garbelor.tourist.business.message.chat

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import com.garbelor.tourist.App
import com.garbelor.tourist.Bus
import com.garbelor.tourist.LauncherActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.logd
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.spWrite
import com.garbelor.tourist.utils.ActivityCollector
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

/**
 * 单聊，收到消息监听
 */
class ReceiveMessageListener : RongIMClient.OnReceiveMessageListener {

    /**
     * Fixed notification id, so a newer chat notification replaces the previous one instead of
     * stacking.
     */
    private val mChatMessageId: Int = 15


    override fun onReceived(message: Message,i: Int): Boolean {
        logd("ReceiveMessageListener onReceived[$i] $message")


        //显示通知
        if (!ActivityCollector.anyActive()) {
            postNotification(message)
        }
        postEvent(Bus.MESSAGE_RECEIVED_MESSAGE, message,i)
        return false
    }


    private fun postNotification(message: Message) {
        // Group and other conversation types never produce a notification.
        if (message.conversationType != Conversation.ConversationType.PRIVATE) {
            return
        }
        var contentTitle = "伴个桔子游客"
        var contentText = "收到一条新的聊天消息"


        //弹窗
        notifyMessage(contentTitle, contentText)
    }

    @SuppressLint("NewApi")
    private fun notifyMessage(contentTitle: String, contentText: String) {
        //跳转首页，检查该未读消息
        val activity = ActivityCollector.obtainTop()
        // Falls back to the application context when no activity is on top.
        val context: Context = activity ?: App.get()
        val resultIntent = Intent(context, LauncherActivity::class.java)
        // Sets the hasMessage flag under push to true before the notification is posted.
        spWrite(this, "push", "hasMessage", true)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and updates its
        // extras on each call.
        val contentIntent = PendingIntent.getActivity(
            context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationManager = App.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O every notification needs a channel; calling createNotificationChannel
        // with an existing id does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "chat"
            val name = "chatInfo"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            notificationManager.createNotificationChannel(mChannel)
            val channelBuilder = Notification.Builder(context, id)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
            notificationManager.notify(mChatMessageId, channelBuilder.build())
        } else {
            // Before O there are no channels, so NotificationCompat is used with an explicit sound
            // URI.
            val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "5"))
            notificationManager.notify(mChatMessageId, builder.build())
        }
    }
}
