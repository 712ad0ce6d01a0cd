// Stand-in for the Agora RTC SDK (the served native engine cannot load on the JVM): one client's channel and audio route, no media transport.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import java.util.Random;

/**
 * Joins and leaves channels for a single client and routes audio through the platform's
 * AudioManager. No other user is ever in the channel, so no remote audio or volume arrives.
 */
public class RtcEngine {

    public static final int ERR_OK = 0;
    public static final int ERR_INVALID_ARGUMENT = -2;
    public static final int ERR_REFUSED = -5;

    private static RtcEngine instance;

    private final AudioManager audioManager;
    private final IRtcEngineEventHandler handler;
    private String channel;
    private boolean defaultToSpeakerphone;
    private boolean localAudioEnabled = true;
    private boolean remoteAudioMuted;

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("no app id");
        if (instance == null) instance = new RtcEngine(context, handler);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) instance.leaveChannel();
        instance = null;
    }

    /** uid 0 lets the engine pick one; the handler hears onJoinChannelSuccess. */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) return ERR_INVALID_ARGUMENT;
        if (channel != null) return ERR_REFUSED;
        long start = SystemClock.elapsedRealtime();
        channel = channelName;
        int assigned = uid != 0 ? uid : new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        if (audioManager != null) audioManager.setSpeakerphoneOn(defaultToSpeakerphone);
        // The handler hears the join before joinChannel returns, on the calling thread. The Agora
        // engine reports a join later, from its own thread.
        handler.onJoinChannelSuccess(channelName, assigned, (int) (SystemClock.elapsedRealtime() - start));
        return ERR_OK;
    }

    public synchronized int leaveChannel() {
        // No event follows, whereas the Agora engine reports onLeaveChannel.
        channel = null;
        return ERR_OK;
    }

    public int enableLocalAudio(boolean enabled) {
        // The flag is only stored, so no microphone is started or stopped, unlike the Agora
        // engine.
        localAudioEnabled = enabled;
        return ERR_OK;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        remoteAudioMuted = muted;
        return ERR_OK;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        defaultToSpeakerphone = defaultToSpeaker;
        return ERR_OK;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        if (audioManager != null) audioManager.setSpeakerphoneOn(enabled);
        return ERR_OK;
    }
}
