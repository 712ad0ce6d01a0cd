/*
 * Toggles playback of a voice message on click. If the holder is marked as playing, it asks the
 * shared AudioPlayManager to stop. Otherwise it starts the message's URI with a listener that sets
 * the holder's playing flag and refreshes its UI on start, stop and completion.
 */
package com.garbelor.tourist.business.message.chat

import android.net.Uri
import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.rongcloud.AudioPlayManager
import com.garbelor.tourist.rongcloud.IAudioPlayListener
import io.rong.message.VoiceMessage

class VoiceViewHolder1ClickListener(private val holder: ConversationAdapter1.VoiceViewHolder1) : View.OnClickListener {
    override fun onClick(v: View) {
        // Here the flag changes only inside the player callbacks below, so it follows what the
        // player reports.
        if (holder.isPlayingVoice) {
            AudioPlayManager.getInstance().stopPlay()
        } else {
            val notifyListener = object : IAudioPlayListener {
                override fun onStart(uri: Uri?) {
                    holder.isPlayingVoice = true
                    holder.refreshUIPlaying()
                }

                override fun onStop(uri: Uri?) {
                    holder.isPlayingVoice = false
                    holder.refreshUIPlaying()
                }

                override fun onComplete(uri: Uri?) {
                    // Completion is handled exactly like a stop.
                    onStop(uri)
                }
            }
            AudioPlayManager.getInstance().startPlay(App.get(), (holder.mt.message.content as VoiceMessage).uri, notifyListener)
        }
    }
}
