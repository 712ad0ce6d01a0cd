package com.garbelor.tourist.business.message

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.MsgAllInfo
import com.garbelor.tourist.api.resp.UserInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.message.chat.ConversationAdapter1
import com.garbelor.tourist.convertToTimeInfo
import com.garbelor.tourist.toJson
import com.garbelor.tourist.utils.GlideOptions
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

/**
 * A message tab list. The first rows are the server message categories of the list's type (group:
 * group updates, evaluations; private: system, orders, balance changes), taken from MsgAllInfo; the
 * RongIM conversations of that type follow. The type is the one last given to [set].
 */
class ConversationListAdapter1 : RecyclerView.Adapter<ConversationListAdapter1.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, conversation: Conversation, position: Int)
    }

    private var itemClickListener: OnItemClickListener? = null
    private var type: Conversation.ConversationType? = null
    private var msgInfo: MsgAllInfo? = null
    private val conversations = ArrayList<Conversation>()
    /** Latest message, title and avatar of each conversation, by targetId. */
    private val latest = HashMap<String, Message>()
    private val titles = HashMap<String, String>()
    private val icons = HashMap<String, String?>()

    fun setItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun notifyMsgInfoChanged(info: MsgAllInfo) {
        msgInfo = info
        notifyItemRangeChanged(0, fixedCount())
    }

    fun set(type: Conversation.ConversationType, list: List<Conversation>) {
        this.type = type
        conversations.clear()
        // a name already fetched is not asked for again: the new Conversation objects take it here
        conversations.addAll(list.filter { it.conversationType == type }.onEach { c -> titles[c.targetId]?.let { c.conversationTitle = it } })
        notifyDataSetChanged()
        conversations.forEach { loadLatest(it) }
        loadTitles(conversations)
    }

    /** Empties the list of that type (on logout). */
    fun clear(type: Conversation.ConversationType) {
        if (this.type != type) return
        msgInfo = null
        conversations.clear()
        latest.clear()
        notifyDataSetChanged()
    }

    fun clearUnread(c: Conversation) {
        val index = indexOf(c.conversationType, c.targetId)
        if (index < 0) return
        conversations[index].unreadMessageCount = 0
        notifyItemChanged(fixedCount() + index)
    }

    /** A message sent or received: its conversation shows it, and a new conversation joins the top. */
    fun notifyMessageChanged(msg: Message) {
        if (type == null || msg.conversationType != type || msg.targetId == null) return
        latest[msg.targetId] = msg
        val index = indexOf(msg.conversationType, msg.targetId)
        if (index >= 0) {
            notifyItemChanged(fixedCount() + index)
        } else {
            val c = Conversation().apply {
                conversationType = msg.conversationType
                targetId = msg.targetId
                conversationTitle = titles[msg.targetId]
            }
            conversations.add(0, c)
            notifyItemInserted(fixedCount())
            loadTitles(listOf(c))
        }
    }

    private fun indexOf(type: Conversation.ConversationType?, targetId: String?) =
            conversations.indexOfFirst { it.conversationType == type && it.targetId == targetId }

    private fun fixedCount() = when (type) {
        Conversation.ConversationType.GROUP -> 2
        Conversation.ConversationType.PRIVATE -> 3
        else -> 0
    }

    override fun getItemCount() = fixedCount() + conversations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_content, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fixed = fixedCount()
        if (position < fixed) {
            bindCategory(holder, position)
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(it, Conversation().apply { conversationType = type }, holder.adapterPosition)
            }
        } else {
            val c = conversations[position - fixed]
            val m = latest[c.targetId]
            holder.vTitle.text = titles[c.targetId] ?: c.conversationTitle ?: c.targetId
            val placeholder = if (c.conversationType == Conversation.ConversationType.GROUP) R.mipmap.default_avatar_group else R.drawable.default_picture_circle
            icons[c.targetId].asImageInto(holder.vAvatar, GlideOptions.Circle, placeholder)
            holder.vContent.text = if (m == null) "" else summary(m)
            holder.vTime.text = if (m == null) "" else (m.sentTime / 1000).convertToTimeInfo()
            holder.showUnread(c.unreadMessageCount)
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemClick(it, c, holder.adapterPosition)
            }
        }
    }

    private fun bindCategory(holder: ViewHolder, position: Int) {
        val info = msgInfo
        // title, then the newest message (lists come newest first), its time and the unread count
        val row: Triple<String, Pair<String, Long>?, Int> = if (type == Conversation.ConversationType.GROUP) {
            when (position) {
                0 -> Triple("团队动态", info?.groupUpdate?.firstOrNull()?.let { it.info() to it.createTime },
                        info?.groupUpdate?.count { it.isRead == 0 } ?: 0)
                else -> Triple("评价消息", info?.evaluation?.firstOrNull()?.let { it.info() to it.createTime },
                        info?.evaluation?.count { it.isRead == 0 } ?: 0)
            }
        } else {
            when (position) {
                0 -> Triple("系统消息", info?.system?.firstOrNull()?.let { it.info() to it.createTime },
                        info?.system?.count { it.isRead == 0 } ?: 0)
                1 -> Triple("订单消息", info?.order?.firstOrNull()?.let { it.info() to it.createTime },
                        info?.order?.count { it.isRead == 0 } ?: 0)
                else -> Triple("余额变动", info?.balance?.firstOrNull()?.let { it.info() to it.createTime },
                        info?.balance?.count { it.isRead == 0 } ?: 0)
            }
        }
        holder.vAvatar.setImageResource(R.mipmap.ic_launcher)
        holder.vTitle.text = row.first
        holder.vContent.text = row.second?.first ?: "暂无消息"
        holder.vTime.text = row.second?.second.convertToTimeInfo()
        holder.showUnread(row.third)
    }

    private fun summary(m: Message): String = when (m.objectName) {
        ConversationAdapter1.Item.TYPE_TEXT -> (m.content as? TextMessage)?.content ?: ""
        ConversationAdapter1.Item.TYPE_IMAGE -> "[图片]"
        ConversationAdapter1.Item.TYPE_VOICE -> "[语音]"
        ConversationAdapter1.Item.TYPE_TEXT_IMAGE -> "[群通知]"
        ConversationAdapter1.Item.TYPE_RAFFLE -> "[群抽奖]"
        else -> "[消息]"
    }

    private fun loadLatest(c: Conversation) {
        RongIMClient.getInstance().getHistoryMessages(c.conversationType, c.targetId, -1, 1, object : RongIMClient.ResultCallback<List<Message>>() {
            override fun onSuccess(list: List<Message>?) {
                val m = list?.firstOrNull() ?: return
                if (latest[c.targetId].let { it == null || it.sentTime < m.sentTime }) latest[c.targetId] = m
                val index = indexOf(c.conversationType, c.targetId)
                if (index >= 0) notifyItemChanged(fixedCount() + index)
            }

            override fun onError(errorCode: RongIMClient.ErrorCode) {
            }
        })
    }

    /** Names and avatars come from the server: group info for groups, user info for private chats. */
    private fun loadTitles(list: List<Conversation>) {
        val unknown = list.filter { it.targetId != null && !titles.containsKey(it.targetId) }
        val groupIds = unknown.filter { it.conversationType == Conversation.ConversationType.GROUP }.map { it.targetId }
        if (groupIds.isNotEmpty()) {
            requester().queryUserChatGroupList(toJson(groupIds))
                    .requestSchedulers()
                    .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                        override fun onSuccess(o: GroupInfo) {
                            o.groupList.forEach { titled(it.groupId, it.groupName, it.groupIcon) }
                        }
                    })
        }
        unknown.filter { it.conversationType == Conversation.ConversationType.PRIVATE }.forEach { c ->
            val userId = c.targetId.toLongOrNull() ?: return@forEach
            requester().queryUserInfo(userId)
                    .requestSchedulers()
                    .subscribe(object : SimpleObserver<UserInfo, UserInfo>() {
                        override fun onSuccess(o: UserInfo) {
                            when (o.userType) {
                                1 -> titled(c.targetId, o.visitorObj?.nickName, o.visitorObj?.icon)
                                2 -> titled(c.targetId, o.guideObj?.displayName(), o.guideObj?.icon)
                                3 -> titled(c.targetId, o.travelAgencyObj?.nickName, o.travelAgencyObj?.icon)
                            }
                        }
                    })
        }
    }

    /** Keeps the name for the row and for the chat the row opens. */
    private fun titled(targetId: String, title: String?, icon: String?) {
        if (title.isNullOrEmpty()) return
        titles[targetId] = title!!
        icons[targetId] = icon
        val index = conversations.indexOfFirst { it.targetId == targetId }
        if (index < 0) return
        conversations[index].conversationTitle = title
        notifyItemChanged(fixedCount() + index)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
        val vTitle: TextView = itemView.findViewById(R.id.vTitle)
        val vContent: TextView = itemView.findViewById(R.id.vContent)
        val vTime: TextView = itemView.findViewById(R.id.vTime)
        val vUnread: TextView = itemView.findViewById(R.id.vUnread)

        fun showUnread(count: Int) {
            vUnread.visibility = if (count > 0) View.VISIBLE else View.GONE
            vUnread.text = if (count > 99) "99+" else count.toString()
        }
    }
}
