/*
 * Opens picture browsing for a sent image. It builds the list of every image message's URI in the
 * adapter list and passes it, with the clicked image, view and position, to the adapter callback.
 */
package com.garbelor.tourist.business.message.chat

import android.net.Uri
import android.view.View
import io.rong.message.ImageMessage

class ImageViewHolder1ClickListener(private val holder: ConversationAdapter1.ImageViewHolder1) : View.OnClickListener {
    override fun onClick(v: View) {
        // 图片浏览
        val allPictures = ArrayList<Uri>()
        // Keeping only items whose objectName is TYPE_IMAGE is what makes the ImageMessage cast
        // below hold.
        holder.adapter.dataList.filter { it.message.objectName == ConversationAdapter1.Item.TYPE_IMAGE }.forEach {
            allPictures.add((it.message.content as ImageMessage).sentDisplayUri())
        }
        holder.adapter.cb?.onPictureClick(
                holder.vImage,
                (holder.mt.message.content as ImageMessage).sentDisplayUri(),
                allPictures,
                holder.pos
        )
    }
}
