// Stand-in for the Agora Signaling SDK (not served): the callbacks of the signalling client.
package io.agora;

public class NativeAgoraAPI {

    /** Every method is a no-op; the app overrides the ones it needs. */
    public static class CallBack {
        public void onLoginSuccess(int uid, int fd) {}

        public void onLoginFailed(int ecode) {}

        public void onLogout(int ecode) {}

        public void onChannelJoined(String channelID) {}

        public void onChannelLeaved(String channelID, int ecode) {}

        public void onChannelUserJoined(String account, int uid) {}

        public void onChannelUserLeaved(String account, int uid) {}

        public void onUserAttrResult(String account, String name, String value) {}

        public void onMessageInstantReceive(String account, int uid, String msg) {}

        public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {}

        public void onMessageSendSuccess(String messageID) {}

        public void onMessageSendError(String messageID, int ecode) {}

        public void onError(String name, int ecode, String desc) {}

        public void onLog(String txt) {}
    }
}
