/*
 * Toggles playback of a voice message on click. A holder marked as playing is stopped through the
 * shared AudioPlayManager. Otherwise the message's URI starts with a listener that sets the
 * holder's playing flag and refreshes its UI on start, stop and completion.
 */
package com.garbelor.tourist.business.message.chat

import android.net.Uri
import android.view.View
import com.garbelor.tourist.App
import com.garbelor.tourist.rongcloud.AudioPlayManager
import com.garbelor.tourist.rongcloud.IAudioPlayListener
import io.rong.message.VoiceMessage

class VoiceViewHolder2ClickListener(private val holder: ConversationAdapter1.VoiceViewHolder2) : View.OnClickListener {
    override fun onClick(v: View) {
        if (holder.isPlayingVoice) {
            AudioPlayManager.getInstance().stopPlay()
            // The flag is cleared right away here, before any stop callback arrives, unlike
            // VoiceViewHolder1ClickListener.
            holder.isPlayingVoice = false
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
                    // onStop clears the flag again, so this assignment repeats it.
                    holder.isPlayingVoice = false
                    onStop(uri)
                }
            }
            AudioPlayManager.getInstance().startPlay(App.get(), (holder.mt.message.content as VoiceMessage).uri, notifyListener)
        }
    }
}
