// Stand-in for the RongCloud IMLib SDK (not served): one message of a conversation.
package io.rong.imlib.model;

public class Message {

    public enum SentStatus { SENDING, SENT, FAILED }

    private int messageId;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private String objectName;
    private MessageContent content;
    private String senderUserId;
    private long sentTime;
    private long receivedTime;
    private SentStatus sentStatus;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message m = new Message();
        m.targetId = targetId;
        m.conversationType = type;
        m.content = content;
        m.objectName = content == null ? null : MessageContent.objectNameOf(content.getClass());
        return m;
    }

    /** 0 until the client stores the message. */
    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    @Override
    public String toString() {
        return "Message{id=" + messageId + ", " + conversationType + "/" + targetId + ", " + objectName
                + ", sender=" + senderUserId + ", sentTime=" + sentTime + ", " + sentStatus + "}";
    }
}
