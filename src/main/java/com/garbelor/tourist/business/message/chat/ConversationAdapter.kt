package com.garbelor.tourist.business.message.chat

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.R
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.utils.GlideOptions
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage

/**
 * Messages of one chat (or the system messages), oldest first. While older messages may still
 * load, a loading row sits at position 0 until [notifyUILoadingRemove]. Messages whose sender is
 * the current user are drawn on the right (holders "1"), all others on the left (holders "2").
 */
class ConversationAdapter1 : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Callback {
        fun onPictureClick(view: ImageView, uri: Uri, uriList: List<Uri>, position: Int)

        fun onMessageResend(view: View, resendMsg: Message, position: Int)
    }

    class Item(val message: Message) {
        companion object {
            const val TYPE_TEXT = "RC:TxtMsg"
            const val TYPE_IMAGE = "RC:ImgMsg"
            const val TYPE_VOICE = "RC:VcMsg"
            const val TYPE_TEXT_IMAGE = "app:TextImageMsg"
            const val TYPE_SYS = "app:SysMsg"
            const val TYPE_RAFFLE = "app:RaffleMsg"
            /** Sender of the messages built from the system message list. */
            const val SENDER_ID_SYS = "system"
        }
    }

    /** Pixel size of a sent picture, kept as JSON in ImageMessage.extra. */
    class ImgSizeInfo(var w: Int, var h: Int)

    /** Page size of history requests. */
    val FETCH_COUNT = 20

    var cb: Callback? = null

    val dataList = ArrayList<Item>()

    private var loading = true

    /** Sent messages up to this time (ms) have been read by the other side. */
    private var readTime = 0L

    private val offset get() = if (loading) 1 else 0

    fun set(list: List<Message>) {
        dataList.clear()
        list.forEach { dataList.add(Item(it)) }
        notifyDataSetChanged()
    }

    /** Older messages go above the ones shown. */
    fun addHistory(list: List<Message>) {
        dataList.addAll(0, list.map { Item(it) })
        notifyItemRangeInserted(offset, list.size)
        // The row below the new ones may drop or gain its time label.
        if (dataList.size > list.size) notifyItemChanged(offset + list.size)
    }

    fun remove(msg: Message) {
        val index = indexOf(msg)
        if (index < 0) return
        dataList.removeAt(index)
        notifyItemRemoved(index + offset)
    }

    /** A message already shown (same id) is redrawn in place, a new one goes to the bottom. */
    fun insertOrUpdate(msg: Message) {
        val index = indexOf(msg)
        if (index >= 0) {
            if (dataList[index].message !== msg) dataList[index] = Item(msg)
            notifyItemChanged(index + offset)
        } else {
            dataList.add(Item(msg))
            notifyItemInserted(dataList.size - 1 + offset)
        }
    }

    /** Id of the oldest message shown, the anchor of the next history page; -1 when none is shown. */
    fun obtainLatestMessageId(): Int = if (dataList.isEmpty()) -1 else dataList[0].message.messageId

    fun notifyUILoadingRemove() {
        if (!loading) return
        loading = false
        notifyItemRemoved(0)
    }

    /** The other side has read everything sent up to the notice's time: those rows show "已读". */
    fun notifyReadNtf(ntf: Message, holder: RxAppCompatActivity) {
        val time = ntf.sentTime
        val snapshot = ArrayList(dataList)
        val lastReadTime = readTime
        Observable.fromCallable { snapshot.filter { isSent(it.message) && it.message.sentTime in (lastReadTime + 1)..time } }
                .requestSchedulers()
                .attach(holder)
                .subscribe(Consumer { items: List<Item> ->
                    if (time > readTime) readTime = time
                    items.forEach {
                        val index = dataList.indexOf(it)
                        if (index >= 0) notifyItemChanged(index + offset)
                    }
                }, NotifyReadErrorConsumer)
    }

    private fun indexOf(msg: Message): Int =
            if (msg.messageId == 0) dataList.indexOfFirst { it.message === msg }
            else dataList.indexOfFirst { it.message.messageId == msg.messageId }

    override fun getItemCount() = dataList.size + offset

    override fun getItemViewType(position: Int): Int {
        if (loading && position == 0) return VIEW_LOADING
        val m = dataList[position - offset].message
        val side = if (isSent(m)) 1 else 2
        return when {
            m.objectName == Item.TYPE_TEXT && m.content is TextMessage -> VIEW_TEXT + side
            m.objectName == Item.TYPE_IMAGE && m.content is ImageMessage -> VIEW_IMAGE + side
            m.objectName == Item.TYPE_VOICE && m.content is VoiceMessage -> VIEW_VOICE + side
            m.objectName == Item.TYPE_TEXT_IMAGE && m.content is MsgTextImageMessage -> VIEW_TEXT_IMAGE + side
            m.objectName == Item.TYPE_RAFFLE -> VIEW_RAFFLE + side
            else -> VIEW_TIP
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_LOADING -> SimpleViewHolder(inflate(parent, R.layout.conversation_item_loading))
        VIEW_TIP -> SimpleViewHolder(inflate(parent, R.layout.conversation_item_tip))
        VIEW_TEXT + 1 -> TextViewHolder(frame(parent, true), this, true)
        VIEW_TEXT + 2 -> TextViewHolder(frame(parent, false), this, false)
        VIEW_IMAGE + 1 -> ImageViewHolder1(frame(parent, true), this)
        VIEW_IMAGE + 2 -> ImageViewHolder2(frame(parent, false), this)
        VIEW_VOICE + 1 -> VoiceViewHolder1(frame(parent, true), this)
        VIEW_VOICE + 2 -> VoiceViewHolder2(frame(parent, false), this)
        VIEW_TEXT_IMAGE + 1 -> TextImageViewHolder1(frame(parent, true), this, parent)
        VIEW_TEXT_IMAGE + 2 -> TextImageViewHolder2(frame(parent, false), this, parent)
        VIEW_RAFFLE + 1 -> RaffleViewHolder1(frame(parent, true), this)
        else -> RaffleViewHolder2(frame(parent, false), this, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatViewHolder) {
            val index = position - offset
            holder.bind(dataList[index], position, showTime(index))
        } else if (getItemViewType(position) == VIEW_TIP) {
            val m = dataList[position - offset].message
            holder.itemView.findViewById<TextView>(R.id.vContent).text =
                    if (m.objectName == Item.TYPE_SYS) "[系统消息]" else "[暂不支持的消息类型]"
        }
    }

    /** The time shows above the first message and above one sent 5 minutes or more after the one before. */
    private fun showTime(index: Int) =
            index == 0 || dataList[index].message.sentTime - dataList[index - 1].message.sentTime >= 5 * 60 * 1000L

    private fun isSent(m: Message): Boolean {
        val me = App.get().currentUser ?: return false
        return m.senderUserId == me.userId.toString()
    }

    private fun inflate(parent: ViewGroup, layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)

    private fun frame(parent: ViewGroup, sent: Boolean) =
            inflate(parent, if (sent) R.layout.conversation_item_sent else R.layout.conversation_item_received)

    class SimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * A message row: time, avatar, send state and a bubble (layContent) that the subclass fills
     * with its content layout.
     */
    abstract class ChatViewHolder(itemView: View, val adapter: ConversationAdapter1, val sent: Boolean, contentLayout: Int)
        : RecyclerView.ViewHolder(itemView) {
        lateinit var mt: Item
        var pos = 0
        val vTime: TextView = itemView.findViewById(R.id.vTime)
        val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
        val vMsgStatus: View = itemView.findViewById(R.id.vMsgStatus)
        val vSending: View = itemView.findViewById(R.id.vSending)
        val vRead: View = itemView.findViewById(R.id.vRead)
        val layContent: ViewGroup = itemView.findViewById(R.id.layContent)
        /** The sender whose avatar was last requested for this row. */
        private var avatarOf: String? = null

        init {
            layContent.addView(LayoutInflater.from(itemView.context).inflate(contentLayout, layContent, false))
            vMsgStatus.setOnClickListener(ChatViewHolderRefreshClickListener(this))
        }

        fun bind(item: Item, position: Int, showTime: Boolean) {
            mt = item
            pos = position
            val m = item.message
            vTime.visibility = if (showTime) View.VISIBLE else View.GONE
            vTime.text = (m.sentTime / 1000).convertToTimeInfo()
            if (sent) {
                vSending.visibility = if (m.sentStatus == Message.SentStatus.SENDING) View.VISIBLE else View.GONE
                vMsgStatus.visibility = if (m.sentStatus == Message.SentStatus.FAILED) View.VISIBLE else View.GONE
                vRead.visibility = if (m.sentStatus == Message.SentStatus.SENT && m.sentTime <= adapter.readTime) View.VISIBLE else View.GONE
                App.get().currentUser?.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
            } else {
                bindSenderAvatar(m.senderUserId)
            }
            bindContent()
        }

        private fun bindSenderAvatar(senderId: String?) {
            if (senderId == avatarOf) return
            avatarOf = senderId
            val userId = senderId?.toLongOrNull()
            if (senderId == Item.SENDER_ID_SYS) {
                vAvatar.setImageResource(R.mipmap.ic_launcher)
            } else if (userId == null) {
                vAvatar.setImageResource(R.drawable.default_picture_circle)
            } else {
                vAvatar.setImageResource(R.drawable.default_picture_circle)
                vAvatar.requester().queryUserInfo(userId)
                        .requestSchedulers()
                        .attach(vAvatar)
                        .subscribe(ChatViewHolderRefreshUserInfoObserver(vAvatar))
            }
        }

        abstract fun bindContent()
    }

    class TextViewHolder(itemView: View, adapter: ConversationAdapter1, sent: Boolean)
        : ChatViewHolder(itemView, adapter, sent, R.layout.conversation_content_text) {
        val vContent: TextView = itemView.findViewById(R.id.vContent)

        init {
            layContent.setOnClickListener(if (sent) TextViewHolder1ClickListener else TextViewHolder2ClickListener)
        }

        override fun bindContent() {
            vContent.text = (mt.message.content as TextMessage).content
        }
    }

    abstract class ImageViewHolder(itemView: View, adapter: ConversationAdapter1, sent: Boolean)
        : ChatViewHolder(itemView, adapter, sent, R.layout.conversation_content_image) {
        val vImage: ImageView = itemView.findViewById(R.id.vImage)

        abstract fun thumUri(content: ImageMessage): Uri?

        override fun bindContent() {
            val content = mt.message.content as ImageMessage
            val size = try {
                content.extra?.let { fromJson(it, ImgSizeInfo::class.java) }
            } catch (e: Exception) {
                null
            }
            // The longer side takes 140dp, the shorter one at least 60dp.
            val max = convertDpToPx(140f)
            val min = convertDpToPx(60f)
            var w = max
            var h = max
            if (size != null && size.w > 0 && size.h > 0) {
                if (size.w >= size.h) h = Math.max(min, max * size.h / size.w) else w = Math.max(min, max * size.w / size.h)
            }
            vImage.layoutParams = vImage.layoutParams.apply {
                width = w
                height = h
            }
            thumUri(content).asImageInto(vImage, GlideOptions.CenterCrop, R.drawable.default_picture)
        }
    }

    class ImageViewHolder1(itemView: View, adapter: ConversationAdapter1) : ImageViewHolder(itemView, adapter, true) {
        init {
            layContent.setOnClickListener(ImageViewHolder1ClickListener(this))
        }

        override fun thumUri(content: ImageMessage): Uri? = content.sentThumUri()
    }

    class ImageViewHolder2(itemView: View, adapter: ConversationAdapter1) : ImageViewHolder(itemView, adapter, false) {
        init {
            layContent.setOnClickListener(ImageViewHolder2ClickListener(this))
        }

        override fun thumUri(content: ImageMessage): Uri? = content.receivedThumUri()
    }

    abstract class VoiceViewHolder(itemView: View, adapter: ConversationAdapter1, sent: Boolean)
        : ChatViewHolder(itemView, adapter, sent, R.layout.conversation_content_voice) {
        val vVoice: ImageView = itemView.findViewById(R.id.vVoice)
        val vDuration: TextView = itemView.findViewById(R.id.vDuration)
        var isPlayingVoice = false

        override fun bindContent() {
            val duration = (mt.message.content as VoiceMessage).duration
            vDuration.text = "$duration\""
            // The bubble grows with the length, up to a minute.
            layContent.minimumWidth = convertDpToPx(60f + 2 * Math.min(duration, 60))
            refreshUIPlaying()
        }

        fun refreshUIPlaying() {
            vVoice.isSelected = isPlayingVoice
        }
    }

    class VoiceViewHolder1(itemView: View, adapter: ConversationAdapter1) : VoiceViewHolder(itemView, adapter, true) {
        init {
            layContent.setOnClickListener(VoiceViewHolder1ClickListener(this))
        }
    }

    class VoiceViewHolder2(itemView: View, adapter: ConversationAdapter1) : VoiceViewHolder(itemView, adapter, false) {
        init {
            layContent.setOnClickListener(VoiceViewHolder2ClickListener(this))
        }
    }

    abstract class NoticeViewHolder(itemView: View, adapter: ConversationAdapter1, sent: Boolean)
        : ChatViewHolder(itemView, adapter, sent, R.layout.conversation_content_text) {
        val vContent: TextView = itemView.findViewById(R.id.vContent)
    }

    class TextImageViewHolder1(itemView: View, adapter: ConversationAdapter1, group: ViewGroup) : NoticeViewHolder(itemView, adapter, true) {
        init {
            layContent.setOnClickListener(TextImageViewHolder1ClickListener(group, this))
        }

        override fun bindContent() {
            vContent.text = textImageSummary(mt.message.content as MsgTextImageMessage)
        }
    }

    class TextImageViewHolder2(itemView: View, adapter: ConversationAdapter1, group: ViewGroup) : NoticeViewHolder(itemView, adapter, false) {
        init {
            layContent.setOnClickListener(TextImageViewHolder2InnerClickListener(group))
        }

        override fun bindContent() {
            vContent.text = textImageSummary(mt.message.content as MsgTextImageMessage)
        }
    }

    class RaffleViewHolder1(itemView: View, adapter: ConversationAdapter1) : NoticeViewHolder(itemView, adapter, true) {
        init {
            layContent.setOnClickListener(RaffleViewHolder1InnerClickListener)
        }

        override fun bindContent() {
            vContent.text = "[群抽奖] 已发起抽奖活动"
        }
    }

    class RaffleViewHolder2(itemView: View, adapter: ConversationAdapter1, group: ViewGroup) : NoticeViewHolder(itemView, adapter, false) {
        init {
            layContent.setOnClickListener(RaffleViewHolder2ClickListener(group, this))
        }

        override fun bindContent() {
            vContent.text = "[群抽奖] 点击参与抽奖"
        }
    }

    companion object {
        private const val VIEW_LOADING = 0
        private const val VIEW_TIP = 1
        private const val VIEW_TEXT = 10
        private const val VIEW_IMAGE = 20
        private const val VIEW_VOICE = 30
        private const val VIEW_TEXT_IMAGE = 40
        private const val VIEW_RAFFLE = 50

        private fun textImageSummary(content: MsgTextImageMessage) = when (content.contentType) {
            MsgTextImageMessage.TYPE_REMIND -> "[提醒]"
            MsgTextImageMessage.TYPE_SAFETY -> "[安全须知]"
            MsgTextImageMessage.TYPE_VOTE -> "[投票]"
            else -> "[群消息]"
        }
    }
}
