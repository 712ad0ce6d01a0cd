// Stand-in for the Agora RTC SDK (the served native engine cannot load on the JVM): engine events.
package io.agora.rtc;

/** Every method is a no-op; a handler overrides the ones it needs. */
public abstract class IRtcEngineEventHandler {

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
}
