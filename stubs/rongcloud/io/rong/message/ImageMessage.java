// Stand-in for the RongCloud IMLib SDK (not served): an image message (local copy, uploaded copy, size extra).
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {

    private Uri thumUri;
    private Uri localUri;
    private Uri remoteUri;
    private Uri mediaUrl;
    private boolean full;
    private String extra;

    public static ImageMessage obtain(Uri thumUri, Uri localUri, boolean isFull) {
        ImageMessage m = new ImageMessage();
        m.thumUri = thumUri;
        m.localUri = localUri;
        m.full = isFull;
        return m;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    /** Set with the uploaded copy's address once the upload succeeds. */
    public void setRemoteUri(Uri remoteUri) {
        this.remoteUri = remoteUri;
        this.mediaUrl = remoteUri;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public boolean isFull() {
        return full;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
