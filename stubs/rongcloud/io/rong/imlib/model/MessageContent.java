// Stand-in for the RongCloud IMLib SDK (not served): base of every message content.
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

public abstract class MessageContent {

    /** The object name from the class's @MessageTag, or null when it has none. */
    public static String objectNameOf(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        return tag == null ? null : tag.value();
    }
}
