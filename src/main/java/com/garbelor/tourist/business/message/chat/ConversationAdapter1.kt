/*
 * Extension functions that choose which URI of an ImageMessage to load. Sent messages prefer the
 * local file for the thumbnail and the remote copy for full display, while received ones use the
 * thumbnail URI or the media URL, falling back in a fixed order.
 */
package com.garbelor.tourist.business.message.chat

import android.net.Uri
import io.rong.message.ImageMessage

fun ImageMessage.sentThumUri(): Uri =
    when {
        this.localUri != null -> this.localUri
        this.mediaUrl != null -> this.mediaUrl
        this.remoteUri != null -> this.remoteUri
        else -> this.thumUri
    }

fun ImageMessage.sentDisplayUri(): Uri =
    when {
        this.remoteUri != null -> this.remoteUri
        this.mediaUrl != null -> this.mediaUrl
        this.localUri != null -> this.localUri
        else -> this.thumUri
    }

fun ImageMessage.receivedThumUri(): Uri =
    when {
        this.thumUri != null -> this.thumUri
        else -> this.mediaUrl
    }

fun ImageMessage.receivedDisplayUri(): Uri =
    when {
        this.mediaUrl != null -> this.mediaUrl
        else -> this.thumUri
    }
