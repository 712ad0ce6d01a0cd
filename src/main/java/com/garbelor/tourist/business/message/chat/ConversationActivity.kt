/*
 * Shows one private or group chat and lets the user send text, image and voice messages in it. The
 * conversation is built from intent extras. History is loaded from RongIMClient one page at a time
 * into conversationAdapter1. Input comes from an emoticon keyboard bar that has a function panel
 * (album, camera, raffle), a hold-to-talk voice button and a send button. Each send path posts
 * Bus.MESSAGE_SENT_MESSAGE on attach, success and error, and handleBusEventImpl passes those
 * events and received messages for this conversation to insertOrUpdate. Unread status is cleared
 * when the screen opens, on each matching incoming message and on pause.
 */
package com.garbelor.tourist.business.message.chat

import android.Manifest
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.qiniu.android.storage.UpProgressHandler
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.anim
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.currUser
import com.garbelor.tourist.isAlive
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.toastPicSubscribeUnhandledError
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.GroupInfo
import com.garbelor.tourist.api.resp.PictureUploadTokenInfo
import com.garbelor.tourist.business.message.GroupMemberActivity
import com.garbelor.tourist.business.message.raffle.RaffleActiveInfo
import com.garbelor.tourist.business.message.raffle.RaffleActivity
import com.garbelor.tourist.rongcloud.AudioPlayManager
import com.garbelor.tourist.rongcloud.AudioRecordManager
import com.garbelor.tourist.utils.PictureHelper
import com.garbelor.tourist.utils.PtrHeaderHelper
import com.garbelor.tourist.view.imagecropper.RxImagePicker
import com.garbelor.tourist.view.recyclerview.ScrollHelper

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.functions.Consumer
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage

import java.util.Collections

import sj.keyboard.widget.FuncLayout

class ConversationActivity : BaseActivity() {
    /**
     * Assigned in onCreate and given to the chat list; handleBusEventImpl reads its last visible
     * position to decide whether to follow new messages.
     */
    private lateinit var chatLayoutManager: LinearLayoutManager
    /**
     * True while a history query is in flight; getHistoryMessages returns early while it is set,
     * and both result callbacks reset it.
     */
    private var isQueryingHistory = false
    /**
     * Set once a history page comes back null or shorter than FETCH_COUNT; after that,
     * scroll-to-top and getHistoryMessages stop querying.
     */
    var fetchOver = false

    /**
     * Assigned in onCreate. The keyboard listeners, send callbacks and history loader all scroll
     * to its itemCount - 1 to show the newest row.
     */
    lateinit var conversationAdapter1: ConversationAdapter1

    /**
     * Built from intent extras in onCreate; its type and targetId address every send and history
     * query and filter every bus event.
     */
    lateinit var c: Conversation

    /**
     * Set only when loadGroupAvatarAndTitle gets a non-empty group list; the group menu reads
     * groupOwner from it and only becomes visible after it is set.
     */
    lateinit var gi: GroupInfo
    /**
     * Title-bar menu for group chats; it is created hidden and faded in once group info has
     * arrived.
     */
    lateinit var vMenu: View

    /**
     * Receives finished recordings from AudioRecordManager and sends them as voice messages; it is
     * registered in onStart and unregistered in onStop.
     */
    private val uiSendVoiceMessageCallback = object : AudioRecordManager.ISendMessageCallback {
        override fun onVoiceMessageSend(voiceMsg: VoiceMessage?) {
            // The !! throws if the manager hands over a null message.
            sendVoiceImage(voiceMsg!!)
        }
    }

    /**
     * Kept so loadGroupAvatarAndTitle can call init again with the owner flag once the current
     * user turns out to own the group.
     */
    private lateinit var simpleKeyboardFuncView: SimpleKeyboardFuncView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conversation_activity)

        // The type extra is matched against enum names, so "GROUP" gives GROUP, while a missing or
        // unknown value gives NONE.
        val con = Conversation().apply {
            conversationType = when (intent.getStringExtra("conversationType")) {
                Conversation.ConversationType.PRIVATE.name -> Conversation.ConversationType.PRIVATE
                Conversation.ConversationType.GROUP.name -> Conversation.ConversationType.GROUP
                else -> Conversation.ConversationType.NONE
            }
            targetId = intent.getStringExtra("targetId")
            conversationTitle = intent.getStringExtra("conversationTitle")
        }
        layTitle?.title(con.conversationTitle)
        c = con

        // 设置键盘
        val keyboardBar: XhsEmoticonsKeyBoard2 = findViewById(R.id.ekBar)
        // The panel starts in non-owner mode. Album and camera first request their permissions and
        // do nothing unless every permission is granted.
        SimpleKeyboardFuncView(keyboardBar.context).apply {
            init(con.conversationType, false)
            setOnFuncClickListener { _: View?, key: String?, _: Int ->
                when (key) {
                    "album" -> this@apply.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Consumer { allGranted: Boolean ->
                                if (allGranted!!) {
                                    // The picker is limited to one image with queryMulti(1); only
                                    // the first Uri of a non-empty result is sent, and an empty
                                    // result sends nothing.
                                    RxImagePicker(this@ConversationActivity).setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .queryMulti(1)
                                            .attach(this@ConversationActivity)
                                            .subscribe({ t ->
                                                if (t.size > 0) {
                                                    sendImageMessage(t.get(0))
                                                }
                                            }, {
                                                this@apply.toastPicSubscribeUnhandledError(it)
                                            })
                                }
                            })
                    "camera" -> this@apply.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Consumer { allGranted: Boolean ->
                                if (allGranted!!) {
                                    // A captured photo's Uri is sent directly; picker errors go to
                                    // the same toast helper as the album path.
                                    RxImagePicker(this@ConversationActivity).setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .takeCamera()
                                            .attach(this@ConversationActivity)
                                            .subscribe({ t: Uri ->
                                                sendImageMessage(t)
                                            }, {
                                                this@apply.toastPicSubscribeUnhandledError(it)
                                            })
                                }
                            })
                    "raffle" ->
                        this@apply.requester()
                                .raffleActive(con.targetId, this@apply.currUser().userId)
                                .requestSchedulers()
                                .attach(this@apply)
                                .subscribe(object : SimpleObserver<RaffleActiveInfo, RaffleActiveInfo>() {
                                    // isVisitor "1" opens RaffleActivity with the group id. If
                                    // isLuckDraw is also "1", prize name and level are added to
                                    // the extras. Any other isVisitor value shows a toast saying
                                    // no raffle is available. A loading dialog is shown while the
                                    // request runs.
                                    override fun onSuccess(o: RaffleActiveInfo) {
                                        if ("1" == o.isVisitor) {
                                            if ("1" == o.isLuckDraw) {
                                                this@apply.startActivity(RaffleActivity::class.java, mapOf("prizeName" to o.prizeName
                                                        , "prizeLv" to o.prizeLv, "groupId" to con.targetId))
                                            } else {
                                                this@apply.startActivity(RaffleActivity::class.java, mapOf("groupId" to con.targetId))
                                            }
                                        } else {
                                            toast("对不起，暂无团内抽奖活动！")
                                        }
                                    }
                                }.ui(ReqUi().loadingDialog(this@ConversationActivity, "正在加载抽奖活动信息..")))
                }
            }

            keyboardBar.addFuncView(this)
            simpleKeyboardFuncView = this
        }
        // Overlay shown while the soft keyboard or function panel is open. Touching it resets the
        // keyboard bar and returns true, so the tap closes input instead of reaching the chat
        // list.
        val vInterceptor = findViewById<View>(R.id.vKeyboardInterceptor)
        vInterceptor.setOnTouchListener { _, _ ->
            findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar).reset()
            true
        }
        keyboardBar.listener = object : XhsEmoticonsKeyBoard2.OnSoftKeywordStateChangedListener {
            override fun onSoftPop(height: Int) {
                vInterceptor.visibility = View.VISIBLE
                // Keeps the newest message in view above the raised keyboard; the function-panel
                // listener below does the same.
                findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun onSoftClose() {
                vInterceptor.visibility = View.GONE
            }
        }
        keyboardBar.addOnFuncKeyBoardListener(object : FuncLayout.OnFuncKeyBoardListener {
            override fun OnFuncPop(height: Int) {
                vInterceptor.visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun OnFuncClose() {
                vInterceptor.visibility = View.GONE
            }
        })

        // The field's text is read first and then cleared, so the whole text is sent.
        keyboardBar.btnSend.setOnClickListener {
            sendTextMessage(findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar).etChat.text.toString())
            findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar).etChat.setText("")
        }
        // Negative because the touch listener's event.y is relative to the voice button, so this
        // line sits 50dp above its top edge; at density 2 it is -100 px.
        val cancelLine = -keyboardBar.convertDpToPx(50f)
        // true means releasing the button sends the recording, and false means releasing discards
        // it; each new recording starts in send mode.
        var lastTouchToSendState = true
        keyboardBar.btnVoice.run {
            this.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Set before the permission request because its result may arrive after
                        // the finger is lifted. Recording starts only if the button is still held
                        // when permission is granted.
                        voicePressing = true
                        keyboardBar.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { allGranted: Boolean ->
                                    if (allGranted!!) {
                                        if (voicePressing) {
                                            lastTouchToSendState = true
                                            AudioRecordManager.getInstance().startRecord(this@ConversationActivity.findViewById<RecyclerView>(R.id.layChat), c.conversationType, c.targetId)
                                        }
                                    }
                                })
                    }
                    MotionEvent.ACTION_UP -> {
                        // Releasing sends or discards depending on which side of cancelLine the
                        // last move ended.
                        voicePressing = false
                        if (lastTouchToSendState) {
                            AudioRecordManager.getInstance().stopRecord()
                        } else {
                            AudioRecordManager.getInstance().destroyRecord()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        voicePressing = true
                        // With cancelLine at -100, a move to y = -120 switches to cancel and
                        // willCancelRecord; returning to y = -40 calls continueRecord and restores
                        // send mode.
                        if (event.y < cancelLine) {
                            lastTouchToSendState = false
                            AudioRecordManager.getInstance().willCancelRecord()
                        } else {
                            lastTouchToSendState = true
                            AudioRecordManager.getInstance().continueRecord()
                        }
                    }
                    // A cancelled gesture ends the same way as a release: the recording is sent or
                    // discarded by the last move state.
                    MotionEvent.ACTION_CANCEL -> {
                        voicePressing = false

                        if (lastTouchToSendState) {
                            AudioRecordManager.getInstance().stopRecord()
                        } else {
                            AudioRecordManager.getInstance().destroyRecord()
                        }
                    }
                }
                // Consuming every event keeps the whole press-move-release gesture on this button.
                true
            }
        }

        // RecyclerView + 下拉刷新
        findViewById<PtrFrameLayout>(R.id.layRefresh).run {
            // The pull-to-refresh frame has a blank header, and onRefreshBegin ends any refresh at
            // once, so pulling loads nothing; older messages load through scroll-to-top instead.
            PtrHeaderHelper.initBlank(context, this)
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Pulling is allowed only when the chat list cannot scroll further up.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, this@ConversationActivity.findViewById<RecyclerView>(R.id.layChat), header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    if (isRefreshing) {
                        refreshComplete()
                    }
                }
            })
        }

        val rv = findViewById<RecyclerView>(R.id.layChat)
        chatLayoutManager = LinearLayoutManager(rv.context)
        rv.layoutManager = chatLayoutManager
        conversationAdapter1 = ConversationAdapter1().apply {
            cb = object : ConversationAdapter1.Callback {
                override fun onPictureClick(view: ImageView, uri: Uri, uriList: List<Uri>, position: Int) {
                    // The viewer's key is the index of the tapped Uri, matched by identity (===),
                    // so only the same Uri instance in uriList matches.
                    iwHelper().show(view, SparseArray<ImageView>().apply { put(uriList.indexOfFirst { it === uri }, view) }, uriList)
                }

                override fun onMessageResend(view: View, resendMsg: Message, position: Int) {
                    // The failed message is resent through the matching send path, with the
                    // original passed along so its old copy is removed when the new one attaches;
                    // other object names are ignored.
                    when (resendMsg.objectName) {
                        ConversationAdapter1.Item.TYPE_TEXT -> sendTextMessage((resendMsg.content as TextMessage).content, resendMsg)
                        ConversationAdapter1.Item.TYPE_IMAGE -> sendImageMessage((resendMsg.content as ImageMessage).localUri, resendMsg)
                        ConversationAdapter1.Item.TYPE_VOICE -> sendVoiceImage((resendMsg.content as VoiceMessage), resendMsg)
                    }
                }
            }
        }

        rv.run {
            itemAnimator = ChatAnimator()
            adapter = conversationAdapter1
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Starting to drag the list resets the keyboard bar, which closes any open
                    // input.
                    when (rv.scrollState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> this@ConversationActivity.findViewById<XhsEmoticonsKeyBoard2>(R.id.ekBar).reset()
                    }
                }
            })
        }

        // Reaching the top of the list loads an older page off the main thread unless fetchOver is
        // set; getHistoryMessages applies its own guards as well.
        ScrollHelper.init1(findViewById(R.id.layChat), findViewById<RecyclerView>(R.id.layChat).layoutManager as LinearLayoutManager,
                object : ScrollHelper.OnScrollStateChangedListener2() {
                    override fun onScrollToTop() {
                        if (fetchOver) {
                            loge("onScrollToTop fetchOver true")
                        } else {
                            loge("onScrollToTop  to getHistory messages  ~~~~~~")
                            this@ConversationActivity.asyncTask(Runnable {
                                this@ConversationActivity.getHistoryMessages()
                            })
                        }
                    }
                })

        // Unread status is cleared before the first page loads. The first page and the group setup
        // then run through asyncTask.
        clearMessagesUnreadStatus()
        asyncTask(Runnable {
            getHistoryMessages()

            // 群组聊天: 添加群成员菜单, 并查询群信息, 当前身份是群主时更新键盘功能区
            if (c.conversationType == Conversation.ConversationType.GROUP) {
                // The menu starts hidden and is faded in by loadGroupAvatarAndTitle. Its click
                // passes groupOwner as a string, plus the conversation extras under the same keys
                // onCreate reads.
                vMenu = layTitle!!.addImageMenu(R.mipmap.conversation_detail)
                vMenu.setOnClickListener {
                    this@ConversationActivity.startActivity(
                            GroupMemberActivity::class.java,
                            mapOf("groupOwner" to "" + gi.groupOwner, "targetId" to c.targetId
                                    , "conversationType" to c.conversationType.name
                                    , "conversationTitle" to c.conversationTitle))
                }
                vMenu.visibility = View.GONE

                loadGroupAvatarAndTitle()
            }
        })
    }

    /**
     * Whether the voice button is currently held; the permission callback checks it before
     * starting a recording.
     */
    private var voicePressing = false

    fun loadGroupAvatarAndTitle() {
        // Queries with a one-element JSON array of this group's id and uses only the first
        // returned entry. An empty list leaves gi unset and the menu hidden. If the user owns the
        // group, the panel is re-initialised in owner mode.
        requester().queryUserChatGroupList(toJson(listOf(c.targetId)))
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                    override fun onSuccess(o: GroupInfo) {
                        if (!o.groupList.isEmpty()) {
                            gi = o.groupList[0] as GroupInfo
                            vMenu.anim(R.anim.fade_in, 0)
                            if (gi.groupOwner == currUser().userId) {
                                // it's owner of this group
                                simpleKeyboardFuncView.init(c.conversationType, true)
                            }
                        }
                    }
                })

    }

    fun getHistoryMessages() {
        // Only one query may run at a time, and no query runs after the last page or while the
        // activity is finishing.
        if (isFinishing || fetchOver || isQueryingHistory) return
        isQueryingHistory = true

        // -1 is treated as the adapter having no messages yet, which selects the first-page branch
        // below.
        val latestId = conversationAdapter1.obtainLatestMessageId()
        // Requests up to FETCH_COUNT messages before latestId; the callback body is an expression
        // that always yields Unit.
        RongIMClient.getInstance().getHistoryMessages(c.conversationType, c.targetId, latestId, conversationAdapter1.FETCH_COUNT, object : RongIMClient.ResultCallback<MutableList<Message>>() {
            override fun onSuccess(p0: MutableList<Message>?) = if (isAlive()) {
                isQueryingHistory = false

                if (!p0.isNullOrEmpty()) {
                    if (latestId == -1) {
                        // Each page is reversed in place so it runs oldest to newest. The first
                        // page replaces the contents and scrolls to the bottom; later pages go in
                        // through addHistory.
                        conversationAdapter1.set(p0!!.apply { Collections.reverse(this) })
                        findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount - 1)
                    } else {
                        conversationAdapter1.addHistory(p0!!.apply { Collections.reverse(this) })
                    }
                }

                // 返回数量不足一页, 说明历史消息已取完
                fetchOver = p0 == null || p0.size < conversationAdapter1.FETCH_COUNT
                // Once fetching is over, the adapter is told to remove its loading indicator.
                if (fetchOver) conversationAdapter1.notifyUILoadingRemove()

                Unit
            } else Unit

            // Only the in-flight flag is reset, so the next scroll-to-top retries; fetchOver is
            // left unchanged.
            override fun onError(p0: RongIMClient.ErrorCode?) {
                isQueryingHistory = false

                loge("getHistoryMessages onError $p0")
            }
        })
    }

    /**
     * 发送文本消息.
     */
    private fun sendTextMessage(message: String, resentMsg: Message? = null) {
        // All three callbacks post MESSAGE_SENT_MESSAGE, so handleBusEventImpl inserts the message
        // on attach and updates the same entry on success or failure through insertOrUpdate.
        RongIMClient.getInstance().sendMessage(c.conversationType, c.targetId, TextMessage.obtain(message), null, null, object : IRongCallback.ISendMessageCallback {
            override fun onAttached(p0: Message) {
                // On a resend, the old failed copy is removed from the adapter and deleted from
                // local storage only after the new copy is attached.
                if (resentMsg != null) {
                    conversationAdapter1.remove(resentMsg)
                    RongIMClient.getInstance().deleteMessages(intArrayOf(resentMsg.messageId), null)
                }
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
                // Scrolling is skipped if the activity is no longer alive when the callback
                // arrives.
                if (this@ConversationActivity.isAlive()) {
                    findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount - 1)
                }
            }

            override fun onError(p0: Message, p1: RongIMClient.ErrorCode) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }

            override fun onSuccess(p0: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }
        })
    }

    private fun sendImageMessage(pictureUri: Uri, resentMsg: Message? = null) {
        // pictureUri is used as both the thumbnail and the local Uri, and the message is sent
        // without the full-image flag.
        val imageMessage = ImageMessage.obtain(pictureUri, pictureUri, false)
        try {
            // Only the bounds are decoded (inJustDecodeBounds), so no bitmap is allocated. The
            // width and height go into extra as JSON for the adapter. Any failure, including a
            // null descriptor hitting !!, falls back to 300x300.
            val parcelFileDescriptor = contentResolver.openFileDescriptor(pictureUri, "r")!!
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
            imageMessage.extra = toJson(ConversationAdapter1.ImgSizeInfo(options.outWidth, options.outHeight))
        } catch (e: Exception) {
            e.printStackTrace()
            imageMessage.extra = toJson(ConversationAdapter1.ImgSizeInfo(300, 300))
        }

        val message = Message.obtain(c.targetId, c.conversationType, imageMessage)

        // The upload is done by this code: onAttached fetches a token, compresses the file at
        // pictureUri.path, uploads it, reports progress, and finally reports the returned URL
        // through listener.success.
        RongIMClient.getInstance().sendImageMessage(message, null, null, object : RongIMClient.SendImageMessageWithUploadListenerCallback() {
            override fun onAttached(message: Message, listener: RongIMClient.UploadImageStatusListener) {
                requester()
                        .queryUploadToken()
                        .requestSchedulers()
                        .attach(this@ConversationActivity)
                        .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                            override fun onSuccess(o: PictureUploadTokenInfo) {
                                PictureHelper.compress(pictureUri.path)
                                        .flatMap {
                                            PictureHelper.upload(it, o, object : UpProgressHandler {
                                                override fun progress(key: String?, percent: Double) {
                                                    // The upload progress fraction is scaled to a
                                                    // percentage, so 0.42 is reported as 42.
                                                    listener.update((percent * 100).toInt())
                                                }
                                            })
                                        }
                                        .requestSchedulers()
                                        .attach(this@ConversationActivity)
                                        .subscribe({ t: String ->
                                            listener.success(Uri.parse(t))
                                        }, {
                                            // Compression or upload failure shows a toast and
                                            // marks the image upload as failed.
                                            toastPicSubscribeUnhandledError(it)
                                            listener.error()
                                        })
                            }

                            // If fetching the token fails, the upload is marked failed so the
                            // message does not stay pending.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                listener.error()
                            }
                        })

                // Resend cleanup happens as in sendTextMessage; then the new message is posted and
                // the list scrolls to the bottom.
                if (resentMsg != null) {
                    conversationAdapter1.remove(resentMsg)
                    RongIMClient.getInstance().deleteMessages(intArrayOf(resentMsg.messageId), null)
                }
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun onProgress(p0: Message, p1: Int) {
            }

            override fun onSuccess(p0: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }

            override fun onError(p0: Message, p1: RongIMClient.ErrorCode?) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }
        })
    }

    private fun sendVoiceImage(voiceMsg: VoiceMessage, resentMsg: Message? = null) {
        // The recording is wrapped as a message for this conversation and follows the same attach,
        // success and error posting as text messages.
        val message = Message.obtain(c.targetId, c.conversationType, voiceMsg)
        RongIMClient.getInstance().sendMessage(message, null, null, object : IRongCallback.ISendMessageCallback {
            override fun onAttached(p0: Message) {
                if (resentMsg != null) {
                    conversationAdapter1.remove(resentMsg)
                    RongIMClient.getInstance().deleteMessages(intArrayOf(resentMsg.messageId), null)
                }
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
                findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun onSuccess(p0: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }

            override fun onError(p0: Message, p1: RongIMClient.ErrorCode) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }
        })
    }

    /**
     * Events for any other conversation are ignored; a match requires both the type and the
     * targetId.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.MESSAGE_RECEIVED_MESSAGE -> {
                val msg = event.obj as Message
                if (msg.conversationType == c.conversationType && msg.targetId == c.targetId) {
                    // Follows new messages only near the bottom. With 30 items, a last visible
                    // position of 27 or more scrolls, while a reader at position 10 stays put. The
                    // scroll target is itemCount, which becomes the last index once the message is
                    // inserted.
                    val currentPos = (chatLayoutManager.findLastVisibleItemPosition())
                    // 停留在底部附近时才自动滚动到最新消息
                    if (currentPos >= conversationAdapter1.itemCount - 3) {
                        findViewById<RecyclerView>(R.id.layChat).scrollToPosition(conversationAdapter1.itemCount)
                    }
                    // Each incoming message for the open conversation is marked read right away,
                    // and a read receipt is sent.
                    clearMessagesUnreadStatus() // 清除未读状态

                    conversationAdapter1.insertOrUpdate(msg)
                }
            }

            Bus.MESSAGE_SENT_MESSAGE -> {
                val msg = event.obj as Message
                if (msg.conversationType == c.conversationType && msg.targetId == c.targetId) {
                    // The same entry is updated as a sent message moves from attached to success
                    // or failure.
                    conversationAdapter1.insertOrUpdate(msg)
                }
            }

            Bus.MESSAGE_RECEIVED_READ_NTF -> {
                val msg = event.obj as Message
                if (msg.conversationType == c.conversationType && msg.targetId == c.targetId) {
                    // Read receipts for this conversation go to the adapter to update the affected
                    // messages.
                    conversationAdapter1.notifyReadNtf(msg, this)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears unread status again on leaving the screen, so messages that arrived meanwhile are
        // counted as read.
        clearMessagesUnreadStatus()
    }

    private fun clearMessagesUnreadStatus() {
        // Clears unread status up to the current time and notifies other screens through the bus
        // with this conversation, then sends a read receipt stamped with the current time.
        RongIMClient.getInstance().clearMessagesUnreadStatus(c.conversationType, c.targetId, System.currentTimeMillis(), null)
        postEvent(Bus.MESSAGE_CLEAR_UNREAD, c) // 通知清除该会话的未读标记.
        // 发送已读回执
        RongIMClient.getInstance().sendReadReceiptMessage(c.conversationType, c.targetId, System.currentTimeMillis())
    }

    override fun onStart() {
        super.onStart()
        AudioRecordManager.getInstance().registerUICallback(uiSendVoiceMessageCallback)
    }

    override fun onStop() {
        // Once off screen, the callback is unregistered, any recording in progress is stopped and
        // destroyed, and audio playback is stopped.
        AudioRecordManager.getInstance().unregisterUICallback(uiSendVoiceMessageCallback)
        AudioRecordManager.getInstance().stopRecord()
        AudioRecordManager.getInstance().destroyRecord()

        AudioPlayManager.getInstance().stopPlay()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
