/*
 * Shows PictureEntity items as square, center-cropped image tiles loaded through Glide. set
 * replaces the whole list and add appends picked local uris. Tapping a tile passes the tapped view
 * and every entry's uri, in list order, to the ImageWatcherHelper given to the constructor.
 */
package com.garbelor.tourist.view

import android.net.Uri
import android.util.SparseArray
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.imagecropper.SquareImageView

class PictureEntityAdapter(private val iwHelper: ImageWatcherHelper): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val pictureInfoList: MutableList<PictureEntity> = mutableListOf()

    /**
     * The incoming entities are the same objects the caller holds, so clearing isSelected changes
     * them too. A null list leaves the adapter empty.
     */
    fun set(dataList: List<PictureEntity>?) {
        pictureInfoList.clear()
        dataList?.run {
            for (it in this) it.isSelected = false
            pictureInfoList.addAll(this) }
        notifyDataSetChanged()
    }

    /**
     * Example: with 3 items, adding 2 uris notifies an insertion at 3 with count 2. A null list
     * adds nothing and sends no notification.
     */
    fun add(localUrls: List<Uri>?) {
        localUrls?.run {
            val lastSize = pictureInfoList.size
            for (url in this) {
                val t = PictureEntity()
                t.localUri = url
                pictureInfoList.add(t)
            }
            notifyItemRangeInserted(lastSize, pictureInfoList.size - lastSize)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PicViewHolder(SquareImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            (holder as PicViewHolder).refresh(pictureInfoList[position])

    override fun getItemCount() = pictureInfoList.size

    private inner class PicViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        internal var iPic: ImageView = itemView as ImageView
        internal lateinit var t: PictureEntity

        init {
            iPic.setOnClickListener { v ->
                val imgList = SparseArray<ImageView>().apply { put(adapterPosition, v as ImageView) }
                val urlList = mutableListOf<Uri>().also { list ->
                    for (t in pictureInfoList) list.add(t.realUri!!)
                }
                iwHelper.show(v as ImageView, imgList, urlList)
            }
        }

        internal fun refresh(pictureInfo: PictureEntity) {
            t = pictureInfo
            // Glide is bound to the view's activity, and the placeholder drawable is shown until
            // the picture loads.
            Glide.with(Candy.activity(iPic))
                .load(t.realUri)
                .apply(RequestOptions.placeholderOf(R.drawable.default_picture))
                .transition(GlideOptions.CrossFade)
                .into(iPic)
        }
    }
}
