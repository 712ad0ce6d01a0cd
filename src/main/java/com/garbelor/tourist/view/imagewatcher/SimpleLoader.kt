/*
 * Bridges Glide to the image watcher: each Glide target callback is forwarded unchanged to the
 * watcher's LoadCallback.
 */
package com.garbelor.tourist.view.imagewatcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.ielse.imagewatcher.ImageWatcher

/**
 * Loads the full-screen pictures of the image watcher with Glide.
 */
class SimpleLoader : ImageWatcher.Loader {

    override fun load(context: Context, uri: Uri, lc: ImageWatcher.LoadCallback) {
        // The no-argument SimpleTarget asks Glide for the original size. The load is tied to the
        // lifecycle of the context passed in.
        Glide.with(context).load(uri).into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                lc.onResourceReady(resource)
            }

            override fun onLoadStarted(placeholder: Drawable?) {
                lc.onLoadStarted(placeholder)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                lc.onLoadFailed(errorDrawable)
            }
        })
    }
}
