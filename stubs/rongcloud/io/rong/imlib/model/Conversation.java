// Stand-in for the RongCloud IMLib SDK (not served): a conversation's type, target, title and unread count.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType { NONE, PRIVATE, GROUP }

    public enum ConversationNotificationStatus { DO_NOT_DISTURB, NOTIFY }

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;
    /** Received messages not read yet. */
    private int unreadMessageCount;

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
