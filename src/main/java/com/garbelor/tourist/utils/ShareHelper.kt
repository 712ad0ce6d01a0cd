/*
 * Two paths share a link. wechat and wechatCircle differ only in the scene they pass to
 * shareToWechat, which needs the WeChat API from WxHelper, loads a thumbnail with Glide and sends
 * the request from the load callback. qq fills a Bundle for the Tencent instance from App and
 * passes on the caller's listener. Every entry point quietly returns when the activity or the SDK
 * object is null.
 */
package com.garbelor.tourist.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garbelor.tourist.App
import com.tencent.connect.share.QQShare
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.tauth.IUiListener
import java.io.ByteArrayOutputStream

/**
 * Shares a link (title, description, thumbnail image) to WeChat friends, WeChat Moments or QQ.
 */
object ShareHelper {

    /**
     * Pixel width and height the Glide target asks for, which keeps the thumbnail bytes small.
     */
    private const val THUMB_SIZE = 120

    fun wechat(act: Activity?, url: String, title: String, desc: String, imageUrl: String) =
            shareToWechat(act, url, title, desc, imageUrl, SendMessageToWX.Req.WXSceneSession)

    fun wechatCircle(act: Activity?, url: String, title: String, desc: String, imageUrl: String) =
            shareToWechat(act, url, title, desc, imageUrl, SendMessageToWX.Req.WXSceneTimeline)

    fun qq(act: Activity?, url: String, title: String, desc: String, imageUrl: String, listener: IUiListener) {
        if (act == null) return
        val tencent = App.get().tencent() ?: return
        val params = Bundle().apply {
            putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            putString(QQShare.SHARE_TO_QQ_TITLE, title)
            putString(QQShare.SHARE_TO_QQ_SUMMARY, desc)
            putString(QQShare.SHARE_TO_QQ_TARGET_URL, url)
            putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl)
        }
        tencent.shareToQQ(act, params, listener)
    }

    /** Loads the thumbnail first; the link is shared without one when it cannot be loaded. */
    private fun shareToWechat(act: Activity?, url: String, title: String, desc: String, imageUrl: String, scene: Int) {
        if (act == null) return
        val api = WxHelper.iwxapi() ?: return
        // With no WeChat app installed, a short toast is shown and nothing is sent.
        if (!api.isWXAppInstalled) {
            Toast.makeText(act, "未安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        val message = WXMediaMessage(WXWebpageObject(url)).apply {
            this.title = title
            this.description = desc
        }
        // Held back until the thumbnail load ends, so thumbData is filled in before the request
        // goes out.
        val send = {
            api.sendReq(SendMessageToWX.Req().apply {
                // Millisecond time keeps each transaction tag distinct between shares.
                transaction = "webpage" + System.currentTimeMillis()
                this.message = message
                this.scene = scene
            })
        }
        Glide.with(act).asBitmap().load(imageUrl).into(object : SimpleTarget<Bitmap>(THUMB_SIZE, THUMB_SIZE) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                message.thumbData = ByteArrayOutputStream().also {
                    // JPEG at quality 80 packs the bitmap into the byte array set as thumbData.
                    resource.compress(Bitmap.CompressFormat.JPEG, 80, it)
                }.toByteArray()
                send()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Same send as on success, with message.thumbData left unset.
                send()
            }
        })
    }
}
