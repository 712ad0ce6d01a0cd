// Stand-in for the Agora Signaling SDK (not served): login, channels and channel messages of one client, no network.
package io.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Behaves as the service does for a single client: login and channel join/leave are confirmed,
 * and a message sent to a joined channel comes back to its sender. Callbacks run on the main thread.
 */
public class AgoraAPIOnlySignal {

    public static final int STATUS_LOGGED_OUT = 0;
    public static final int STATUS_LOGGED_IN = 2;

    public static final int ERR_INVALID_ARGUMENT = 1;
    public static final int ERR_NOT_LOGGED_IN = 2;
    public static final int ERR_NOT_IN_CHANNEL = 3;

    private static AgoraAPIOnlySignal instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String appId;
    private volatile NativeAgoraAPI.CallBack callback;
    private volatile int status = STATUS_LOGGED_OUT;
    private String account;
    private int uid;
    private final Set<String> channels = new HashSet<>();

    private AgoraAPIOnlySignal(String appId) {
        this.appId = appId;
    }

    public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
        if (instance == null) instance = new AgoraAPIOnlySignal(appId);
        return instance;
    }

    public void callbackSet(NativeAgoraAPI.CallBack cb) {
        callback = cb;
    }

    public int getStatus() {
        return status;
    }

    /**
     * token, deviceID, retryTimeInS and retryCount are ignored, and a valid call succeeds at once.
     * The Agora service checks the login against its servers and retries as retryTimeInS and
     * retryCount set.
     */
    public synchronized void login2(String appId, final String account, String token, int uid, String deviceID,
                                    int retryTimeInS, int retryCount) {
        if (account == null || account.isEmpty() || appId == null || !appId.equals(this.appId)) {
            status = STATUS_LOGGED_OUT;
            deliver(new Event() {
                public void to(NativeAgoraAPI.CallBack cb) {
                    cb.onLoginFailed(ERR_INVALID_ARGUMENT);
                }
            });
            return;
        }
        this.account = account;
        this.uid = uid != 0 ? uid : assignUid(account);
        status = STATUS_LOGGED_IN;
        final int assigned = this.uid;
        deliver(new Event() {
            public void to(NativeAgoraAPI.CallBack cb) {
                cb.onLoginSuccess(assigned, 1);
            }
        });
    }

    public synchronized void channelJoin(final String channelID) {
        final int error = status != STATUS_LOGGED_IN ? ERR_NOT_LOGGED_IN
                : channelID == null || channelID.isEmpty() ? ERR_INVALID_ARGUMENT : 0;
        if (error == 0) channels.add(channelID);
        deliver(new Event() {
            public void to(NativeAgoraAPI.CallBack cb) {
                if (error == 0) cb.onChannelJoined(channelID);
                else cb.onError("channelJoin", error, "cannot join " + channelID);
            }
        });
    }

    public synchronized void channelLeave(final String channelID) {
        final boolean left = channels.remove(channelID);
        deliver(new Event() {
            public void to(NativeAgoraAPI.CallBack cb) {
                cb.onChannelLeaved(channelID, left ? 0 : ERR_NOT_IN_CHANNEL);
            }
        });
    }

    /** No client sets user attributes here, so every attribute reads as empty. */
    public void getUserAttr(final String account, final String name) {
        deliver(new Event() {
            public void to(NativeAgoraAPI.CallBack cb) {
                cb.onUserAttrResult(account, name, "");
            }
        });
    }

    public synchronized void messageChannelSend(final String channelID, final String msg, final String msgID) {
        final boolean joined = status == STATUS_LOGGED_IN && channels.contains(channelID);
        final String sender = account;
        final int senderUid = uid;
        deliver(new Event() {
            public void to(NativeAgoraAPI.CallBack cb) {
                if (joined) {
                    cb.onMessageChannelReceive(channelID, sender, senderUid, msg);
                    cb.onMessageSendSuccess(msgID);
                } else {
                    cb.onMessageSendError(msgID, ERR_NOT_IN_CHANNEL);
                }
            }
        });
    }

    private static int assignUid(String account) {
        try {
            return Integer.parseInt(account);
        } catch (NumberFormatException e) {
            return account.hashCode() & 0x7fffffff;
        }
    }

    private interface Event {
        void to(NativeAgoraAPI.CallBack cb);
    }

    /** Delivers to the callback set at delivery time, as callbackSet(null) stops delivery. */
    private void deliver(final Event event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                NativeAgoraAPI.CallBack cb = callback;
                if (cb != null) event.to(cb);
            }
        });
    }
}
