/*
 * Opens picture browsing for a received image. It collects every image message in the adapter list
 * and passes that list, with the clicked image's URI, view and position, to the adapter callback.
 */
package com.garbelor.tourist.business.message.chat

import android.net.Uri
import android.view.View
import io.rong.message.ImageMessage

class ImageViewHolder2ClickListener(private val holder: ConversationAdapter1.ImageViewHolder2) : View.OnClickListener {
    override fun onClick(v: View) {
        // 图片浏览
        val allPictures = ArrayList<Uri>()
        holder.adapter.dataList.filter { it.message.objectName == ConversationAdapter1.Item.TYPE_IMAGE }.forEach {
            // Every listed image, whichever side sent it, contributes its receivedDisplayUri here.
            allPictures.add((it.message.content as ImageMessage).receivedDisplayUri())
        }
        holder.adapter.cb?.onPictureClick(
                holder.vImage,
                (holder.mt.message.content as ImageMessage).receivedDisplayUri(),
                allPictures,
                holder.pos
        )
    }
}
