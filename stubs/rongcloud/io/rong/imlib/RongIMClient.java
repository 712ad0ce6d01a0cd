// Stand-in for the RongCloud IMLib SDK (not served): connection by token, an in-memory message store and the
// delivery of other users' messages, no network.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

/**
 * A token is "userId:anything" (or the plain user id): connecting with a non-empty token signs in
 * the user id before the first ':'. Sent messages, and other users' messages that {@link #deliverMessage}
 * brings as the server's push would, are kept per user and conversation in memory; received ones stay
 * unread until cleared or acknowledged. Every callback runs on the main thread.
 */
public class RongIMClient {

    /**
     * Only three codes, with no numbers; the SDK's ErrorCode has many more, each with getValue()
     * and getMessage().
     */
    public enum ErrorCode { NOT_CONNECTED, PARAMETER_ERROR, UPLOAD_FAILED }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus { CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ReadReceiptListener {
        void onReadReceiptReceived(Message message);

        void onMessageReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId);

        void onMessageReceiptResponse(Conversation.ConversationType type, String targetId, String messageUId,
                                      HashMap<String, Long> respondUserIdList);
    }

    public static abstract class SendImageMessageWithUploadListenerCallback {
        /** The app uploads the image itself and reports through the listener. */
        public abstract void onAttached(Message message, UploadImageStatusListener listener);

        public abstract void onProgress(Message message, int progress);

        public abstract void onSuccess(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);
    }

    public class UploadImageStatusListener {
        private final Message message;
        private final SendImageMessageWithUploadListenerCallback callback;

        UploadImageStatusListener(Message message, SendImageMessageWithUploadListenerCallback callback) {
            this.message = message;
            this.callback = callback;
        }

        public void update(final int progress) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(message, progress);
                }
            });
        }

        /** The upload is done: the image message is sent with the uploaded copy's address. */
        public void success(Uri remoteUri) {
            if (message.getContent() instanceof ImageMessage) {
                ((ImageMessage) message.getContent()).setRemoteUri(remoteUri);
            }
            final ErrorCode error = finishSend(message);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) callback.onSuccess(message);
                    else callback.onError(message, error);
                }
            });
        }

        public void error() {
            message.setSentStatus(Message.SentStatus.FAILED);
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(message, ErrorCode.UPLOAD_FAILED);
                }
            });
        }
    }

    private static final RongIMClient INSTANCE = new RongIMClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<>();
    /** key: user id, conversation type and target id. */
    private final Map<String, List<Message>> store = new HashMap<>();
    private final Map<String, Conversation.ConversationNotificationStatus> notificationStatus = new HashMap<>();
    /** Ids of received messages not read yet. */
    private final Set<Integer> unread = new HashSet<>();
    private int lastMessageId = 0;

    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private volatile String userId;
    private ConnectionStatusListener connectionStatusListener;
    private OnReceiveMessageListener onReceiveMessageListener;
    /**
     * Kept but never called: no receipt or receipt request ever arrives in this stub, unlike the
     * SDK, which reports them from its server.
     */
    private ReadReceiptListener readReceiptListener;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        // The context is ignored and no app key is read; the SDK sets up its connection and local
        // storage here.
        INSTANCE.registerBuiltInTypes();
    }

    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        final RongIMClient c = INSTANCE;
        if (token == null || token.isEmpty()) {
            c.main.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onTokenIncorrect();
                }
            });
            return c;
        }
        // Any non-empty token connects; the SDK has its server check the token and calls
        // onTokenIncorrect for a wrong or expired one, here only for a null or empty one.
        int colon = token.indexOf(':');
        final String uid = colon < 0 ? token : token.substring(0, colon);
        c.userId = uid;
        c.changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        c.changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        c.main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(uid);
            }
        });
        return c;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        INSTANCE.onReceiveMessageListener = listener;
    }

    public static void setReadReceiptListener(ReadReceiptListener listener) {
        INSTANCE.readReceiptListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        INSTANCE.connectionStatusListener = listener;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        String name = MessageContent.objectNameOf(type);
        if (name == null) throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        synchronized (INSTANCE) {
            INSTANCE.messageTypes.put(name, type);
        }
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        userId = null;
        changeStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   final ResultCallback<List<Message>> callback) {
        final String uid = userId;
        if (uid == null || type == null || targetId == null || count <= 0) {
            error(callback, uid == null ? ErrorCode.NOT_CONNECTED : ErrorCode.PARAMETER_ERROR);
            return;
        }
        final List<Message> result = new ArrayList<>();
        synchronized (this) {
            List<Message> list = store.get(key(uid, type, targetId));
            if (list != null) {
                for (int i = list.size() - 1; i >= 0 && result.size() < count; i--) {
                    Message m = list.get(i);
                    if (oldestMessageId < 0 || m.getMessageId() < oldestMessageId) result.add(m);
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * The current user's conversations of the given types (all types when none is given) that hold
     * messages, the latest first, each with its count of unread received messages.
     */
    public void getConversationList(final ResultCallback<List<Conversation>> callback,
                                    Conversation.ConversationType... types) {
        String uid = userId;
        if (uid == null) {
            error(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        List<Conversation> result = new ArrayList<>();
        List<Integer> latestIds = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, List<Message>> e : store.entrySet()) {
                List<Message> list = e.getValue();
                if (!e.getKey().startsWith(uid + "|") || list.isEmpty()) continue;
                Message latest = list.get(list.size() - 1);
                if (types.length > 0 && !Arrays.asList(types).contains(latest.getConversationType())) continue;
                Conversation c = new Conversation();
                c.setConversationType(latest.getConversationType());
                c.setTargetId(latest.getTargetId());
                for (Message m : list) {
                    if (unread.contains(m.getMessageId())) c.setUnreadMessageCount(c.getUnreadMessageCount() + 1);
                }
                int i = 0;
                while (i < latestIds.size() && latestIds.get(i) > latest.getMessageId()) i++;
                latestIds.add(i, latest.getMessageId());
                result.add(i, c);
            }
        }
        success(callback, result);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, callback);
    }

    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are ignored; the SDK uses them for the offline push
        // notification that the receiver sees.
        attach(message);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAttached(message);
                ErrorCode error = finishSend(message);
                if (callback == null) return;
                if (error == null) callback.onSuccess(message);
                else callback.onError(message, error);
            }
        });
    }

    public void sendImageMessage(final Message message, String pushContent, String pushData,
                                 final SendImageMessageWithUploadListenerCallback callback) {
        attach(message);
        final UploadImageStatusListener listener = new UploadImageStatusListener(message, callback);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onAttached(message, listener);
            }
        });
    }

    public void deleteMessages(int[] messageIds, final ResultCallback<Boolean> callback) {
        synchronized (this) {
            for (List<Message> list : store.values()) {
                for (Iterator<Message> it = list.iterator(); it.hasNext(); ) {
                    int id = it.next().getMessageId();
                    for (int wanted : messageIds) {
                        if (id == wanted) {
                            it.remove();
                            unread.remove(id);
                            break;
                        }
                    }
                }
            }
        }
        success(callback, Boolean.TRUE);
    }

    /** The conversation's received messages sent up to the timestamp are read. */
    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, long timestamp,
                                          ResultCallback<Boolean> callback) {
        if (userId == null) {
            error(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        markRead(type, targetId, timestamp);
        success(callback, Boolean.TRUE);
    }

    /**
     * Tells the senders that the user has read their messages up to the timestamp, so those are read
     * here too. The senders are not clients of this stand-in.
     */
    public void sendReadReceiptMessage(Conversation.ConversationType type, String targetId, long timestamp) {
        markRead(type, targetId, timestamp);
    }

    /**
     * What the server pushes: a message from another user to the signed-in one, in a private
     * conversation (whose target is the sender) or a group. The content's type must be registered.
     * It is stored received and unread, with an id, the sender and the time, then handed to the
     * receive listener.
     */
    public Message deliverMessage(String senderUserId, Conversation.ConversationType type, String targetId,
                                  MessageContent content) {
        // The SDK has no such public method; its messages come in over its server connection.
        final Message message = Message.obtain(targetId, type, content);
        synchronized (this) {
            String uid = userId;
            if (uid == null) throw new IllegalStateException("no user is connected");
            if (!messageTypes.containsKey(message.getObjectName())) {
                throw new IllegalArgumentException(message.getObjectName() + " is not a registered message type");
            }
            message.setMessageId(++lastMessageId);
            message.setSenderUserId(senderUserId);
            message.setSentTime(System.currentTimeMillis());
            message.setReceivedTime(message.getSentTime());
            message.setSentStatus(Message.SentStatus.SENT);
            keep(uid, message);
            unread.add(message.getMessageId());
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                OnReceiveMessageListener l = onReceiveMessageListener;
                // left is always 0, since each delivery is a single message, whereas the SDK
                // passes the number of messages still queued in a batch.
                if (l != null) l.onReceived(message, 0);
            }
        });
        return message;
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        String uid = userId;
        if (uid == null) {
            error(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        Conversation.ConversationNotificationStatus s;
        synchronized (this) {
            s = notificationStatus.get(key(uid, type, targetId));
        }
        success(callback, s == null ? Conversation.ConversationNotificationStatus.NOTIFY : s);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        String uid = userId;
        if (uid == null) {
            error(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        synchronized (this) {
            notificationStatus.put(key(uid, type, targetId), status);
        }
        success(callback, status);
    }

    private void registerBuiltInTypes() {
        registerMessageType(io.rong.message.TextMessage.class);
        registerMessageType(io.rong.message.ImageMessage.class);
        registerMessageType(io.rong.message.VoiceMessage.class);
    }

    /** Stores the message as sending, with an id, the sender and the time. */
    private synchronized void attach(Message message) {
        message.setMessageId(++lastMessageId);
        message.setSenderUserId(userId);
        message.setSentTime(System.currentTimeMillis());
        message.setSentStatus(Message.SentStatus.SENDING);
        String uid = userId;
        if (uid == null || message.getConversationType() == null || message.getTargetId() == null) return;
        keep(uid, message);
    }

    private synchronized void keep(String uid, Message message) {
        String k = key(uid, message.getConversationType(), message.getTargetId());
        List<Message> list = store.get(k);
        if (list == null) store.put(k, list = new ArrayList<>());
        list.add(message);
    }

    private synchronized void markRead(Conversation.ConversationType type, String targetId, long timestamp) {
        String uid = userId;
        List<Message> list = uid == null ? null : store.get(key(uid, type, targetId));
        if (list == null) return;
        for (Message m : list) {
            if (m.getSentTime() <= timestamp) unread.remove(m.getMessageId());
        }
    }

    /** Marks the message sent, or failed when there is no connection or no conversation; returns the error. */
    private ErrorCode finishSend(Message message) {
        ErrorCode error = null;
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) error = ErrorCode.NOT_CONNECTED;
        else if (message.getConversationType() == null || message.getTargetId() == null) error = ErrorCode.PARAMETER_ERROR;
        message.setSentStatus(error == null ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
        return error;
    }

    private void changeStatus(final ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        main.post(new Runnable() {
            @Override
            public void run() {
                ConnectionStatusListener l = connectionStatusListener;
                if (l != null) l.onChanged(newStatus);
            }
        });
    }

    private <T> void success(final ResultCallback<T> callback, final T value) {
        if (callback == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value);
            }
        });
    }

    private void error(final ResultCallback<?> callback, final ErrorCode code) {
        if (callback == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code);
            }
        });
    }

    private static String key(String userId, Conversation.ConversationType type, String targetId) {
        return userId + "|" + type + "|" + targetId;
    }
}
