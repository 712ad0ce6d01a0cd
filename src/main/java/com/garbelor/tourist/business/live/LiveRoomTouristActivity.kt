/*
 * Runs a tourist's view of a live guided room: it shows group, guide and timing info, plays the
 * guide's audio over the Agora RTC worker, and carries chat, praise, gift and status messages over
 * the Agora signalling API. Startup takes the group passed in the intent as JSON, refreshes it
 * from the server, fills the header, and then joins the text channel. Incoming channel JSON is
 * parsed and posted on the Bus as LIVE_NEW_MESSAGE, and handleBusEventImpl feeds it to the chat
 * list or to the status logic. liveStatus drives everything: 2 starts the talk timer and joins
 * audio, while the other states stop the timer and leave audio. Two flags, initialLiveConnected
 * and initialSignalConnected, keep joins and leaves balanced, and onDestroy undoes all of them.
 */
package com.garbelor.tourist.business.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.binaryfork.spanny.Spanny
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.AgoraToken
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.LiveGiftInfo
import com.garbelor.tourist.api.resp.LiveGroupInfo
import com.garbelor.tourist.business.home.MainActivity
import com.garbelor.tourist.business.live.sdk.AGEventHandler
import com.garbelor.tourist.business.live.sdk.WorkerThread
import com.garbelor.tourist.view.AlertDialog
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.centerCrop
import com.garbelor.tourist.circleCrop
import com.garbelor.tourist.compatGetColor
import com.garbelor.tourist.convertDpToPx
import com.garbelor.tourist.currUser
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.initialAdapter
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.load
import com.garbelor.tourist.loge
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.zeroFill

import io.agora.AgoraAPIOnlySignal
import io.agora.NativeAgoraAPI
import io.agora.rtc.IRtcEngineEventHandler

import io.reactivex.disposables.Disposable

import jp.wasabeef.glide.transformations.BlurTransformation

import sj.keyboard.widget.FuncLayout

/**
 * Shared mutable state here (liveStatus, speakingTime, planTotalTime, channelId) is written by
 * server refreshes, Bus messages and the timer, and read by the UI refresh methods, so any new
 * writer should call notifyRealLiveUIChanged or notifyUIRecordTimeInfoChanged afterwards.
 */
class LiveRoomTouristActivity : BaseActivity() {

    /**
     * Starts at 1, the "not started" branch of notifyRealLiveUIChanged; resetBasicInfo and message
     * type 30 overwrite it.
     */
    private var liveStatus: Int = 1
    /**
     * Cooldown between praise sends, in seconds, because the click handler divides the millisecond
     * difference by 1000 before comparing.
     */
    private val freeGiftSentTimeInterval = 60

    /**
     * Assigned from the intent extra in onCreate, then replaced by the server copy in
     * requestGroupInfo.
     */
    private lateinit var liveGroupInfo: LiveGroupInfo
    /**
     * Compared as a string with RTC volume uids, so the guide's audio level can be picked out of
     * the per-speaker list.
     */
    private var guideId: Long? = null
    /**
     * Holds the guide's roomNo; it names both the RTC channel and the signalling channel, and
     * joins are skipped while it is null.
     */
    private var channelId: String? = null
    private var channelTitle: String? = null

    private var isEnableSpeakerphone: Boolean = false
    /**
     * Planned talk length in seconds, or -1 when the group has no live item with status 2;
     * resetBasicInfo uses its sign to decide whether to reset the counters.
     */
    private var planTotalTime: Int = 0
    /**
     * Elapsed talk seconds; seeded from the server or from a type 30 message, then raised by one
     * on each timer tick.
     */
    private var speakingTime: Int = 0
    private var speakingRecordTask: Disposable? = null
    /**
     * Epoch millis of the last praise; 0 means the first click always passes the cooldown check.
     */
    private var lastPraiseSendTime : Long = 0
    /**
     * Together with isFuncViewDisplay this records whether the soft keyboard or the function panel
     * is open, so the header drops back only when both are closed.
     */
    var isSoftkeyboardDisplay =  false
    var isFuncViewDisplay =  false
    private lateinit var liveGiftFuncView: LiveGiftFuncLayout
    val liveChatAdapter = LiveChatAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        statusBackgroundColor = compatGetColor(android.R.color.transparent)
        isStatusBarDarkTheme = false
        isSwipeBack = false
        super.onCreate(savedInstanceState)

        // Keeps the screen on for as long as this activity's window is visible during the live
        // session.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        /** UI **/
        setContentView(R.layout.live_room_tourist_activity)
        // basic info
        liveGroupInfo = fromJson(intent.getStringExtra("liveGroupInfo"), LiveGroupInfo::class.java)
        // guideObj may be null in the intent copy, in which case guideId stays null and no volume
        // uid will match it.
        guideId = liveGroupInfo.guideObj?.userId
        // before info
        findViewById<FrameLayout>(R.id.layLiveHead).visibility = View.INVISIBLE
        // Content stays hidden until requestGroupInfo's ReqUi fades it in.
        findViewById<ConstraintLayout>(R.id.layContent).visibility = View.INVISIBLE
        // Example: on a 1920 px screen where 60 dp is 180 px, the content area gets 1740 px.
        findViewById<ConstraintLayout>(R.id.layContent).layoutParams.height = Candy.screenHeight - convertDpToPx(60F)
        findViewById<ConstraintLayout>(R.id.layPay).visibility = View.GONE
        findViewById<TextView>(R.id.vPay).setOnClickListener {
            toast( "todo")
            findViewById<ConstraintLayout>(R.id.layPay).visibility = View.GONE
        }

        // The emoticon keyboard bar hosts text entry, the send and praise buttons, and the gift
        // panel added below.
        val kbar = findViewById<XhsEmoticonsKeyBoard3>(R.id.ekBar)
        kbar.let {
            // The gift panel is created once and kept in a field so that both close callbacks and
            // resetBasicInfo can reach it.
            liveGiftFuncView = LiveGiftFuncLayout(it.context)
            it.addFuncView(liveGiftFuncView)
            it.listener = object :
                    XhsEmoticonsKeyBoard3.OnSoftKeywordStateChangedListener {
                // Moves the header up by the keyboard height and scrolls chat to its newest row,
                // so the latest messages stay visible above the keyboard.
                override fun onSoftPop(height: Int) {
                    findViewById<RecyclerView>(R.id.layChat).scrollToPosition(liveChatAdapter.itemCount - 1)
                    findViewById<FrameLayout>(R.id.layLiveHead).translationY = -height.toFloat()
                    isSoftkeyboardDisplay = true
                }

                override fun onSoftClose() {
                    isSoftkeyboardDisplay = false
                    // Closing either panel also hides the gift pay view inside the gift panel.
                    liveGiftFuncView.dismissPayView()
                    // The header is reset only when neither the keyboard nor the function panel is
                    // open; otherwise switching from one to the other would make it jump.
                    if(!isSoftkeyboardDisplay && !isFuncViewDisplay ) {
                        findViewById<FrameLayout>(R.id.layLiveHead).translationY = 0F
                    }
                }

            }
            it.addOnFuncKeyBoardListener(object : FuncLayout.OnFuncKeyBoardListener {
                override fun OnFuncPop(height: Int) {
                    findViewById<RecyclerView>(R.id.layChat).scrollToPosition(liveChatAdapter.itemCount - 1)
                    // Unlike onSoftPop, this uses the whole keyboard bar's current height rather
                    // than the height argument.
                    findViewById<FrameLayout>(R.id.layLiveHead).translationY = -kbar.height.toFloat()
                    isFuncViewDisplay = true
                }

                override fun OnFuncClose() {
                    isFuncViewDisplay = false
                    liveGiftFuncView.dismissPayView()
                    if(!isSoftkeyboardDisplay && !isFuncViewDisplay) {
                        findViewById<FrameLayout>(R.id.layLiveHead).translationY = 0F
                    }
                }

            })
            it.btnSend.setOnClickListener {
                // Sends whatever is in the input box, including empty text, and then clears the
                // box.
                sendText("" + findViewById<XhsEmoticonsKeyBoard3>(R.id.ekBar).etChat.text)
                findViewById<XhsEmoticonsKeyBoard3>(R.id.ekBar).etChat.setText("")
            }
            it.vPraise.setOnClickListener {
                // Whole seconds since the last praise. Example: sent 45 s ago gives i = 45, which
                // is under 60, so the toast shows 15 and nothing is sent.
                val i = (System.currentTimeMillis() - lastPraiseSendTime) / 1000
                if(i < freeGiftSentTimeInterval) {
                    kbar.toast("" + (freeGiftSentTimeInterval - i) + "秒后才能再次发送")
                    return@setOnClickListener
                }
                sendPraise()
                // The timestamp is taken after sending, so the cooldown counts from this click.
                lastPraiseSendTime = System.currentTimeMillis()
            }
        }

        findViewById<ImageView>(R.id.vMuteImage).setOnClickListener {
            // This only mutes or unmutes playback of remote streams; local audio is turned off
            // separately in liveChannelJoin.
            mAudioMuted = !mAudioMuted
            if (mAudioMuted) {
                agoraLiveWorkApi.rtcEngine.muteAllRemoteAudioStreams(true)
                findViewById<TextView>(R.id.vMute).text = "静音中"
                findViewById<ImageView>(R.id.vMuteImage).setImageResource(R.mipmap.live_mute_pressed)
            } else {
                agoraLiveWorkApi.rtcEngine.muteAllRemoteAudioStreams(false)
                findViewById<TextView>(R.id.vMute).text = "静音"
                findViewById<ImageView>(R.id.vMuteImage).setImageResource(R.mipmap.live_mute_normal)
            }
        }

        // The chat list holds only liveChatAdapter; new rows arrive through
        // handleNewMessageOnUiThread.
        findViewById<RecyclerView>(R.id.layChat).initialAdapter(listOf(liveChatAdapter) )
        findViewById<RecyclerView>(R.id.layChat).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (findViewById<RecyclerView>(R.id.layChat).scrollState) {
                    // When the user starts dragging the chat list, the keyboard bar is reset,
                    // which collapses any open keyboard or panel.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        findViewById<XhsEmoticonsKeyBoard3>(R.id.ekBar).reset()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            }

        })

        /** params **/
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        // The receiver is registered here and unregistered in onDestroy, and it switches the
        // speakerphone on plug and unplug events.
        registerReceiver(headsetPlugReceiver, filter)

        // Sets the default route before any channel join; onJoinChannelSuccess later adjusts it
        // for a wired headset.
        agoraLiveWorkApi.rtcEngine.setDefaultAudioRoutetoSpeakerphone(true)

        // Everything network related starts from this request: header setup, the live state, and
        // the signalling join.
        requestGroupInfo()
    }

    /**
     * Fetches fresh group data and then runs, in order, header setup, live state handling, the
     * time display and the signalling join; this order matters because resetBasicInfo sets
     * channelId and liveStatus, which the later calls read.
     */
    private fun requestGroupInfo() {
        requester().liveGroupInfo("" + liveGroupInfo.groupId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object: SimpleObserver<LiveGroupInfo, LiveGroupInfo>() {
                override fun onSuccess(newInfo: LiveGroupInfo) {
                    // Replaces the intent copy with the server's groupObj; the !! means a response
                    // without it throws inside onSuccess.
                    liveGroupInfo = newInfo.groupObj!!
                    resetBasicInfo()
                    notifyRealLiveUIChanged()
                    notifyUIRecordTimeInfoChanged()
                    // signalJoin is guarded by its flag, so repeated refreshes (triggered from
                    // type 30 messages) do not log in or join again.
                    signalJoin()
                }
            }.ui(ReqUi().run {
                fadeInArr(arrayOf(findViewById<ConstraintLayout>(R.id.layContent)))
                toast()
            }))
    }

    /**
     * Rebuilds the header from liveGroupInfo and picks the current live item, which sets the gift
     * parameters, the timing fields and the cover images.
     */
    private fun resetBasicInfo() {
        val guide = liveGroupInfo.guideObj
        // Sets the channel name used by both the RTC and signalling joins; a guide or roomNo that
        // is null throws here.
        channelId = guide!!.roomNo!!
        channelTitle = "${liveGroupInfo.groupName}"
        layTitle?.title("")
        findViewById<TextView>(R.id.vGroupTitle).text = liveGroupInfo.groupName
        findViewById<ImageView>(R.id.vAvatar).load(guide.icon, guide.circleCrop())

        // concern
        val concern = findViewById<TextView>(R.id.vConcern)
        // isFocus decides both the label and the icon; the click handler below flips them after a
        // successful request.
        concern.text = if (guide.isFocus) "已关注" else "+ 关注"
        val concernImageView = findViewById<ImageView>(R.id.vConcernImage)
        concernImageView.setImageResource(
            if (guide.isFocus) R.mipmap.live_concern_pressed else R.mipmap.live_concern_normal
        )
        // Assigning the listener again on each refresh replaces the earlier one, so a click never
        // fires twice.
        concernImageView.setOnClickListener {
            // Clicks are ignored when isLogined fails or when no guide is known.
            if (!concernImageView.isLogined() || liveGroupInfo.guideObj == null) return@setOnClickListener

            val g = liveGroupInfo.guideObj!!
            // Captures the state before the request: action 1 is sent when not focused and 2 when
            // focused, and on success focus is set to the opposite ("0" or "1").
            val isFinalFocusStatus = g.isFocus
            concernImageView.requester().concernGuide(g.userId, if(!isFinalFocusStatus) 1 else 2)
                .requestSchedulers()
                .attach(concernImageView)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // Writes to the guideObj inside liveGroupInfo as it is at response time,
                        // which a refresh during the request may have replaced.
                        liveGroupInfo.guideObj!!.focus = if(isFinalFocusStatus) "0" else "1"
                        findViewById<TextView>(R.id.vConcern).text =
                            if (liveGroupInfo.guideObj!!.isFocus) "已关注" else "+ 关注"
                        findViewById<ImageView>(R.id.vConcernImage).setImageResource(
                            if (liveGroupInfo.guideObj!!.isFocus) R.mipmap.live_concern_pressed else R.mipmap.live_concern_normal
                        )
                    }
                }.ui(ReqUi().run { loadingDialog(this@LiveRoomTouristActivity, if(isFinalFocusStatus) "正在取消关注" else "正在关注") }))
        }

        // The header stays hidden from onCreate until guide data is available here.
        findViewById<FrameLayout>(R.id.layLiveHead).visibility = View.VISIBLE

        // The first live item with status 2 counts as the one in progress; any other statuses are
        // ignored for choosing it.
        val pre = liveGroupInfo.liveInfoList?.firstOrNull { it.status == 2 }
        // With no item in progress, gift parameters get sightId 0 and customize flag 0, and the
        // blurred placeholder covers are shown.
        if(pre == null ) {
            liveGiftFuncView.initialGiftSendParams("${liveGroupInfo.groupId}", 0 , liveGroupInfo.type ?: 0 , 0)
            // Counters are reset only when there was a plan before, which includes the first call
            // since planTotalTime starts at 0; once planTotalTime is -1, later refreshes keep the
            // speakingTime and liveStatus set by type 30 messages.
            if(planTotalTime >= 0)  {
                speakingTime = 0
                liveStatus = 1
            }
            planTotalTime = -1
            findViewById<ImageView>(R.id.vCoverTop).setImageResource(R.mipmap.live_scenic_cover_blur)
            findViewById<ImageView>(R.id.vCoverBottom).setImageResource(R.mipmap.live_scenic_cover_blur_b)
        } else {
            // The gift panel is told which sight is live, so gifts are tied to it.
            liveGiftFuncView.initialGiftSendParams("${liveGroupInfo.groupId}", pre.sightId, liveGroupInfo.type ?: 0 , pre.isCustomizeSight )
            liveStatus = pre.status
            speakingTime = pre.liveTime
            // showTime is in minutes. Example: showTime 45 gives planTotalTime 2700 seconds.
            planTotalTime = pre.showTime * 60

            val sightImage = pre.sightObj?.sightImage
            // A missing or empty sight image falls back to the same placeholders as the no-live
            // case.
            if(sightImage == null || sightImage.isEmpty() ) {
                findViewById<ImageView>(R.id.vCoverTop).setImageResource(R.mipmap.live_scenic_cover_blur)
                findViewById<ImageView>(R.id.vCoverBottom).setImageResource(R.mipmap.live_scenic_cover_blur_b)
            } else {
                findViewById<ImageView>(R.id.vCoverTop).load(sightImage, centerCrop())
                // The bottom cover shows the same image blurred (radius 12, sampling 2), with the
                // placeholder shown while it loads and a 200 ms cross-fade.
                Glide.with(this)
                    .load(sightImage)
                    .apply(RequestOptions()
                        .transform(BlurTransformation(12, 2))
                        .placeholder(R.mipmap.live_scenic_cover_blur))
                    .transition(DrawableTransitionOptions().crossFade(200))
                    .into(findViewById<ImageView>(R.id.vCoverBottom))
            }
        }
    }

    /**
     * Splits the seconds counters into hours, minutes and seconds. Example: speakingTime 3725
     * gives 1, 2, 5; with plan 3600 the elapsed part is drawn red and followed by the plan 1, 0,
     * 0.
     */
    private fun notifyUIRecordTimeInfoChanged() {
        // Overflow means the talk has run past the plan; it only has an effect in the branch where
        // a positive plan exists.
        val isOverflow = (speakingTime > planTotalTime )

        val speakingHour = speakingTime / 3600
        val speakingMin = speakingTime % 3600 / 60
        val speakingSec = speakingTime % 3600 % 60

        val planHour = planTotalTime / 3600
        val planMin = planTotalTime % 3600 / 60
        val planSec = planTotalTime % 3600 % 60

        findViewById<TextView>(R.id.vTime).visibility = View.VISIBLE

        // With a positive plan, the text is elapsed time followed by the plan; with no plan (0 or
        // -1), only the elapsed time is shown.
        if (planTotalTime > 0) {
            findViewById<TextView>(R.id.vTime).text =
                Spanny().append("已讲解 ").apply {
                    if(isOverflow) {
                        append("${speakingHour.zeroFill()}:${speakingMin.zeroFill()}:${speakingSec.zeroFill()}", ForegroundColorSpan(0xFFFF0000.toInt()))
                    } else {
                        append("${speakingHour.zeroFill()}:${speakingMin.zeroFill()}:${speakingSec.zeroFill()}")
                    }
                }
                    .append(" / ")
                    .append("计划 ${planHour.zeroFill()}:${planMin.zeroFill()}:${planSec.zeroFill()}")

        } else {
            findViewById<TextView>(R.id.vTime).text = Spanny()
                .append("${speakingHour.zeroFill()}:${speakingMin.zeroFill()}:${speakingSec.zeroFill()}")
        }
    }


    /**
     * ~~~~~~~~~~~~~~~~~~~~~~ < 语音视频 > ~~~~~~~~~~~~~~~~~~~~~
     */
    private val agoraLiveWorkApi: WorkerThread = App.get().agoraLiveWorkerThread()
    /**
     * App id passed to the signalling login in signalJoin.
     */
    private val agoraApiAppId: String = App.get().agoraApiAppId()

    /**
     * Set only after a token arrives and joinChannel is called, and cleared in liveChannelLeave;
     * this keeps join and leave paired.
     */
    private var initialLiveConnected = false
    private var mAudioMuted = false

    /**
     * Joins the voice channel as a listener: the local microphone is disabled, remote playback is
     * unmuted, and the event handler is attached before the token request starts the actual join.
     */
    private fun liveChannelJoin() {
        if (channelId != null && !initialLiveConnected) {
            loge("room 进入语音直播间 [${channelId}]")

            // Tourists only listen, so local audio capture is off for this engine.
            agoraLiveWorkApi.rtcEngine.enableLocalAudio(false)
            agoraLiveWorkApi.rtcEngine.muteAllRemoteAudioStreams(false)

            // liveChannelLeave removes the handler again, so the two calls must stay paired.
            agoraLiveWorkApi.eventHandler().addEventHandler(liveCallback)
            getToken("${currUser().userId}")
        }
    }

    /**
     * Asks the server for an RTC token for this user and channel, and joins once it arrives; on
     * failure nothing is joined and the flag stays false.
     */
    private fun getToken(uid: String) {
        requester().queryAgoraToken(uid, channelId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<AgoraToken, AgoraToken>() {
                override fun onSuccess(o: AgoraToken) {
                    // The user id string is converted to an Int because the RTC join takes a
                    // numeric uid; a non-numeric id throws here.
                    agoraLiveWorkApi.joinChannel(o.token, channelId, uid.toInt())
                    loge("LiveRoomGuide liveChannelJoin [${channelId}] ${currUser().userId}")
                    initialLiveConnected = true
                }

            })
    }

    /**
     * Does nothing unless a join completed, so it is safe to call from every non-live state and
     * from onDestroy.
     */
    private fun liveChannelLeave() {
        if (channelId != null && initialLiveConnected) {
            loge("room 退出语音直播间 [${channelId}]")

            agoraLiveWorkApi.eventHandler().removeEventHandler(liveCallback)
            agoraLiveWorkApi.leaveChannel(channelId)
            initialLiveConnected = false
        }
    }

    /**
     * Receives RTC worker events: on join it sets the audio route, and it forwards the guide's
     * volume to the Bus.
     */
    private val liveCallback: AGEventHandler = object : AGEventHandler {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            loge("liveCallback onJoinChannelSuccess channel[$channel] uid[$uid] elapsed[$elapsed]")
            val audioManager = App.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Speakerphone is used only when no wired headset is plugged in; after that,
            // headsetPlugReceiver keeps it updated.
            isEnableSpeakerphone = !audioManager.isWiredHeadsetOn
            agoraLiveWorkApi.rtcEngine.setEnableSpeakerphone(isEnableSpeakerphone)
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            loge("liveCallback onUserOffline uid[$uid] reason[$reason]")
        }

        override fun onExtraCallback(type: Int, vararg data: Any) {
            loge("liveCallback onExtraCallback type[$type] data[$data]   [${data.size}]")
            // For type 8 the payload is read as an array of AudioVolumeInfo; only the entry whose
            // uid matches guideId is forwarded, as LIVE_VOLUME.
            if (8 == type) {
                if (data.isNotEmpty()) {
                    val array = data[0] as Array<IRtcEngineEventHandler.AudioVolumeInfo>
                    for (v in array) {
                        loge("音量回调 [" + v.uid + "]的声音 [" + v.volume + "]")
                        // Both sides are turned into strings so the Int uid and the Long? guideId
                        // can be compared; a null guideId becomes "null" and never matches.
                        if( "" + v.uid == "" + guideId) {
                            loge("音量回调 导游的声音 [" + v.volume + "]")
                            postEvent(Bus.LIVE_VOLUME, v.volume)
                        }
                    }
                }
            } else if (18 == type) {
                if (data.isNotEmpty()) {
                    data[0] as Int
                }

            }
        }

    }


    /**
     * ~~~~~~~~~~~~~~~~~~~~~~ < 文字消息 > ~~~~~~~~~~~~~~~~~~~~~
     */

    private var initialSignalConnected = false

    /**
     * Signalling client from App used for chat; signalJoin registers signalCallback on it and
     * signalLeave clears it.
     */
    private val agoraSignalApi: AgoraAPIOnlySignal = App.get().agoraSignalApi()
    /**
     * Callbacks from the signalling SDK; they do not touch views directly and pass results as Bus
     * events or through helper methods.
     */
    private val signalCallback = object : NativeAgoraAPI.CallBack() {
        override fun onLoginSuccess(uid: Int, fd: Int) {
            loge("agoraSignalApi  onLoginSuccess uid [" + uid + "]  fd[" + fd + "]")
            // After a fresh login, the channel join happens here rather than in signalJoin.
            agoraSignalApi.channelJoin(channelId)
        }

        override fun onLoginFailed(ecode: Int) {
            loge("agoraSignalApi  onLoginFailed ecode [" + ecode + "]")
            postEvent(Bus.LIVE_LOGIN_FAIL, ecode)
        }

        override fun onChannelJoined(channelID: String?) {
            loge("agoraSignalApi onChannelJoined channelID " + channelID + " ")
            // The welcome line is a local tip (type 2) that is posted only to the Bus and never
            // sent to the channel.
            tip("欢迎来到${channelTitle}的直播间。 云途旅行提倡健康的直播环境。请不要传播任何违法、违规、低俗等不良的信息。")
            // Announces this user to the channel as a type 1 message, which the chat renders as a
            // join line.
            sendSelfJoined()

        }

        override fun onUserAttrResult(account: String, name: String, value: String) {
            loge("agoraSignalApi  onUserAttrResult account [" + account + "]  name[" + name + "] value[" + value + "]")
        }

        override fun onChannelUserJoined(account: String, uid: Int) {
            loge("agoraSignalApi  onChannelUserJoined account [" + account + "]  uid[" + uid + "]")
            // Asks for the newcomer's "info" attribute; onUserAttrResult only logs the result.
            agoraSignalApi.getUserAttr(account, "info")
        }

        override fun onChannelUserLeaved(account: String, uid: Int) {
            loge("agoraSignalApi  onChannelUserLeaved account [" + account + "]  uid[" + uid + "]")
        }

        override fun onChannelLeaved(channelID: String?, ecode: Int) {
            loge("agoraSignalApi  onChannelUserLeaved channelID [" + channelID + "]  ecode[" + ecode + "]")
        }

        override fun onLogout(i: Int) {
            loge("agoraSignalApi  onLogout i[" + i + "]")
            postEvent(Bus.LIVE_LOGOUT, i)
        }

        override fun onMessageInstantReceive(account: String, uid: Int, msg: String) {
            loge("agoraSignalApi  onMessageInstantReceive  account = $account uid = $uid msg = $msg")
        }

        override fun onMessageChannelReceive(channelID: String, account: String, uid: Int, msg: String) {
            loge("agoraSignalApi  onMessageChannelReceive  account = $account uid = $uid msg = $msg")
            // Messages for any other channel are dropped.
            if (channelID == channelId) {
                receivedMsg(msg)
            }
        }

        override fun onMessageSendSuccess(messageID: String) {
            loge("agoraSignalApi  onMessageSendSuccess  messageID = $messageID ")
        }

        // A failed send is reported as a Bus event so the toast can be shown from
        // handleBusEventImpl.
        override fun onMessageSendError(messageID: String, ecode: Int) {
            loge("agoraSignalApi  onMessageSendError  messageID = $messageID  ecode = $ecode ")
            postEvent(Bus.LIVE_MSG_SEND_FAIL)
        }

        override fun onError(name: String?, ecode: Int, desc: String?) {
            loge("agoraSignalApi  onError name [" + name + "]  ecode[" + ecode + "]  desc[" + desc + "]")
        }

        override fun onLog(txt: String) {}
    }

    /**
     * Connects to the text channel once: status 0 logs in first and onLoginSuccess joins, while
     * status 2 joins directly.
     */
    private fun signalJoin() {
        if (!initialSignalConnected) {
            loge("room 加入聊天直播间 [" + channelId + "]")
            // Hardware volume keys will adjust the voice-call stream while this activity is in
            // front.
            volumeControlStream = AudioManager.STREAM_VOICE_CALL
            agoraSignalApi.callbackSet(signalCallback)
            if (agoraSignalApi.status == 0) {
                // Logs in with the current user id as the account and a fixed token string.
                agoraSignalApi.login2(agoraApiAppId, "" + currUser().userId, "_no_need_token", 0, "", 5, 1)
            } else if (agoraSignalApi.status == 2) {
                agoraSignalApi.channelJoin(channelId)
            }
            // The flag is set regardless of status, so any later call skips until signalLeave
            // clears it.
            initialSignalConnected = true
        }
    }

    /**
     * Detaches the callback before leaving, so no further signalling events reach this activity.
     */
    private fun signalLeave() {
        if (initialSignalConnected) {
            loge("room 离开聊天直播间 [" + channelId + "]")
            agoraSignalApi.callbackSet(null)
            agoraSignalApi.channelLeave(channelId)
            initialSignalConnected = false
        }
    }


    /**
     * ~~~~~~~~~~~~~~~~~~~~~~ < 音频设置 > ~~~~~~~~~~~~~~~~~~~~~
     */
    // 耳机监听
    private val headsetPlugReceiver = object : BroadcastReceiver() {
        // The headset-plug broadcast carries "state": 0 switches to the speakerphone and 1
        // switches it off; an intent without the extra is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("state")) {
                //如果"state"-->1表示连接上了,0表示未连接.
                if (intent.getIntExtra("state", 0) == 0) {
                    isEnableSpeakerphone = true
                    loge("状态改变：true")
                    agoraLiveWorkApi.rtcEngine.setEnableSpeakerphone(isEnableSpeakerphone)
                } else if (intent.getIntExtra("state", 0) == 1) {
                    loge("状态改变：false")
                    isEnableSpeakerphone = false
                    agoraLiveWorkApi.rtcEngine.setEnableSpeakerphone(isEnableSpeakerphone)
                }
            }

        }
    }


    /**
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ < 其他 > ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    override fun onDestroy() {
        // Cleanup order: stop the talk timer, leave voice, leave chat, then drop the headset
        // receiver registered in onCreate.
        super.onDestroy()
        speakingRecordTask?.dispose()
        liveChannelLeave()
        signalLeave()
        unregisterReceiver(headsetPlugReceiver)
    }

    /**
     * Builds a type 0 chat message with the sender's nickname and group type and sends it to the
     * channel as JSON.
     */
    private fun sendText(content: String) {
        val newMsg = LiveMsgInfo().apply {
            type = 0
            sender = LiveAccountInfo().apply {
                name = currUser().nickName
                type = liveGroupInfo.type
            }
            this.content = content
        }
        // Local chat rows appear only through channel delivery, because nothing is added to the
        // adapter here.
        agoraSignalApi.messageChannelSend(channelId, toJson(newMsg), "")
    }

    /**
     * Sends a type 10 praise message with empty content; the cooldown is checked by the caller,
     * not here.
     */
    fun sendPraise() {
        val newMsg = LiveMsgInfo().apply {
            type = 10
            sender = LiveAccountInfo().apply {
                name = currUser().nickName
                type = liveGroupInfo.type
            }
            this.content = ""
        }
        agoraSignalApi.messageChannelSend(channelId, toJson(newMsg), "")
    }

    /**
     * Sends a type 11 message that carries the gift object; the row only renders when both sender
     * and gift are present.
     */
    fun sendGift(gift: LiveGiftInfo) {
        val newMsg = LiveMsgInfo().apply {
            type = 11
            sender = LiveAccountInfo().apply {
                name = currUser().nickName
                type = liveGroupInfo.type
            }
            this.content = ""
            this.gift = gift
        }
        agoraSignalApi.messageChannelSend(channelId, toJson(newMsg), "")
    }

    /**
     * The join notice carries the nickname in content and has no sender, which matches how type 1
     * rows are rendered.
     */
    private fun sendSelfJoined() {
        val newMsg = LiveMsgInfo().apply {
            type = 1
            content = currUser().nickName
        }
        agoraSignalApi.messageChannelSend(channelId, toJson(newMsg), "")
    }

    /**
     * Every incoming channel message goes through the Bus rather than straight to the adapter.
     */
    private fun receivedMsg(msgJson: String) {
        try {
            val liveMsgInfo = fromJson(msgJson, LiveMsgInfo::class.java)
            postEvent(Bus.LIVE_NEW_MESSAGE, liveMsgInfo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a system line in chat locally (type 2) by posting it on the same Bus path as received
     * messages.
     */
    private fun tip(content: String) {
        val newMsg = LiveMsgInfo().apply {
            type = 2
            this.content = content
        }
        postEvent(Bus.LIVE_NEW_MESSAGE, newMsg)
    }


    /**
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ < 业务逻辑 > ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    override fun handleBusEventImpl(event: BusEvent) {
        // Central handler for this screen's Bus events: chat messages, login, send and logout
        // failures, and guide volume.
        super.handleBusEventImpl(event)
        if(event.act == Bus.LIVE_NEW_MESSAGE) {
            val liveMsgInfo = event.obj as LiveMsgInfo
            handleNewMessageOnUiThread(liveMsgInfo)
        } else if(event.act == Bus.LIVE_LOGIN_FAIL) {
            toast("登录失败，请重新进入房间")
        } else if(event.act == Bus.LIVE_MSG_SEND_FAIL) {
            toast("消息发送失败")
        } else if(event.act == Bus.LIVE_LOGOUT) {
            // Logout codes 102 and 103 each get their own toast text; any other code is shown as a
            // number.
            val i = event.obj as Int
            if(i == 102 ) {
                toast("弹幕连接断开 [$i] reason : 断网")
            } else if(i == 103) {
                toast("弹幕连接断开 [$i] reason : 被挤下线")
            } else {
                toast("弹幕连接断开 [$i]")
            }

        } else if(event.act == Bus.LIVE_VOLUME) {
            val v = (event.obj as Int).toDouble()
            // Maps volume to a pulse scale from 1.0 to 1.5. Example: v = 102 gives 1 + 0.5 × 0.4 =
            // 1.2, and v = 255 gives 1.5.
            val scale = 1 + (0.5 * v / 255.0 ).toFloat()
            findViewById<ImageView>(R.id.vWave).scaleX = scale
            findViewById<ImageView>(R.id.vWave).scaleY = scale
        }
    }

    /**
     * Sends message types to the chat list or, for type 30, to the live state.
     */
    private fun handleNewMessageOnUiThread(liveMsgInfo: LiveMsgInfo) {
        when(liveMsgInfo.type) {
            // These types become chat rows: 0 text, 1 join, 2 tip, 10 praise, 11 gift.
            11, 10, 1, 0, 2 -> {
                liveChatAdapter.add(liveMsgInfo)
                // Scrolls to the newest row once the list has more than one item.
                if(liveChatAdapter.itemCount > 1) {
                    findViewById<RecyclerView>(R.id.layChat).scrollToPosition(liveChatAdapter.itemCount - 1)
                }
            }
            // Type 30 carries a status update; missing fields default to 0 seconds and status 1,
            // and the group is then refetched.
            30 -> {
                speakingTime = liveMsgInfo.liveTime ?: 0
                liveStatus = liveMsgInfo.liveStatus ?: 1
                notifyRealLiveUIChanged(true)
            }
        }
    }

    /**
     * Applies liveStatus to the state label, the talk timer, the voice connection and the wave
     * icon; refreshGroupInfo is true only for type 30 updates, so the refetch's own call here does
     * not fetch again.
     */
    private fun notifyRealLiveUIChanged(refreshGroupInfo: Boolean = false) {
        loge("LiveRoomTouristActivity notifyRealLiveUIChanged [refreshGroupInfo]   ${liveStatus}")
        // Status 2 is the only state that counts time and joins voice.
        if(liveStatus == 2) {
            findViewById<TextView>(R.id.vState).text = "正在讲解"

            // The old timer is disposed first, so repeated calls do not stack timers and speed up
            // the count.
            speakingRecordTask?.dispose()
            // 讲解计时
            speakingRecordTask = asyncInterval(1L, 1L, Runnable {
                speakingTime += 1
                loge("speakingRecordTask notifyUIRecordTimeInfoChanged [${speakingTime}] ")
                // UI time
                notifyUIRecordTimeInfoChanged()
            })

            // liveChannelJoin is guarded by its flag, so a repeat call while connected does
            // nothing.
            liveChannelJoin()
            if(refreshGroupInfo) {
                requestGroupInfo()
            }
        } else if(liveStatus == 3 ) {
            findViewById<TextView>(R.id.vState).text = "已暂停"
            findViewById<ImageView>(R.id.vWave).scaleX = 1.0F
            findViewById<ImageView>(R.id.vWave).scaleY = 1.0F
            speakingRecordTask?.dispose()
            liveChannelLeave()
        } else if(liveStatus == 1) {
            findViewById<TextView>(R.id.vState).text = "尚未开始"
            findViewById<ImageView>(R.id.vWave).scaleX = 1.0F
            findViewById<ImageView>(R.id.vWave).scaleY = 1.0F
            speakingRecordTask?.dispose()
            liveChannelLeave()
        } else if(liveStatus == 4 ) {
            findViewById<TextView>(R.id.vState).text = "讲解结束"
            findViewById<ImageView>(R.id.vWave).scaleX = 1.0F
            findViewById<ImageView>(R.id.vWave).scaleY = 1.0F
            speakingRecordTask?.dispose()
            liveChannelLeave()
            // Only type 2 groups end the session on status 4: a dialog is shown, and after 8000 ms
            // the same refresh and close events are posted even without a tap.
            if(liveGroupInfo.type == 2 ) {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("景点讲解已结束")
                    .setCancelable(false)
                    .setPositiveButton("好的", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog?.dismiss()
                            postEvent(Bus.LIVE_GROUP_REFRESH )
                            postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName )
                        }
                    })
                    .create()
                    .show()

                // FINISH_EXCEPT names MainActivity, so it stays while other screens, this one
                // included, can be closed by the Bus.
                asyncTask(Runnable {
                    postEvent(Bus.LIVE_GROUP_REFRESH )
                    postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName )
                }, 8000L)
            }
        } else {
            // Unknown statuses clear the label and stop the timer but leave the voice connection
            // as it is.
            findViewById<TextView>(R.id.vState).text = ""
            speakingRecordTask?.dispose()
        }
    }

    /**
     * Chat list for the vlayout DelegateAdapter; it only grows, and every row is a single text
     * view.
     */
    class LiveChatAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Rows are kept in arrival order and are never removed.
         */
        private val dataList = mutableListOf<LiveMsgInfo>()

        fun add(source: LiveMsgInfo) {
            dataList.add(source)
            // Notifies exactly one insertion, at the new last index. Example: after the third add,
            // position 2 is inserted.
            notifyItemRangeInserted(dataList.size - 1, 1)
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return LinearLayoutHelper()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.live_chat_list_content, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount() = dataList.size

        /**
         * Renders one message into vText; lmi and pos keep the last bound message and position.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vText = itemView.findViewById<TextView>(R.id.vText)
            lateinit var lmi: LiveMsgInfo
            var pos: Int = -1

            fun refresh(liveMsgInfo: LiveMsgInfo, position: Int) {
                lmi = liveMsgInfo
                pos = position

                // Sender type 1 gets this icon and any other type gets the tourist icon.
                val tipIcon = R.mipmap.live_group_tip2

                // Chooses the text by message type; types not listed, including 30, render as an
                // empty string.
                vText.text = when (lmi.type) {
                    2 -> {
                        lmi.content
                    }
                    // A join row is the nickname followed by the fixed suffix, since
                    // sendSelfJoined puts the nickname in content.
                    1 -> {
                        "${lmi.content}进入了直播间"
                    }
                    0 -> {
                        Spanny()
                            .apply {
                                // A text message with no sender shows only its content, without
                                // icon or name.
                                if (lmi.sender != null) {
                                    append("", ImageSpan(
                                        App.get(),
                                        if (lmi.sender!!.type == 1) tipIcon else R.mipmap.live_tourist_tip2
                                    ))
                                    append(" ")
                                    append(lmi.sender!!.name)
                                    append("：")
                                }
                                append(lmi.content)
                            }
                    }
                    // A gift row needs both sender and gift; if either is missing the row is left
                    // empty. Example: gift "x" with totalCount 3 reads "name 送出xx3" in the gold
                    // colour.
                    11 -> {
                        Spanny()
                            .apply {
                                if (lmi.sender != null) {
                                    if (lmi.gift != null) {
                                        append("", ImageSpan(
                                            App.get(),
                                            if (lmi.sender!!.type == 1) tipIcon else R.mipmap.live_tourist_tip2
                                        ))
                                        append(" ")
                                        append(
                                            "${lmi.sender!!.name} 送出${lmi.gift!!.giftName}x${lmi.gift!!.totalCount}",
                                            ForegroundColorSpan(0xFFE6A843.toInt())
                                        )
                                    }
                                }
                            }
                    }
                    // A praise row always reads as one heart from the sender, whatever the
                    // content; it is empty when there is no sender.
                    10 -> {
                        Spanny()
                            .apply {
                                if (lmi.sender != null) {
                                    append("", ImageSpan(
                                        App.get(),
                                        if (lmi.sender!!.type == 1) tipIcon else R.mipmap.live_tourist_tip2
                                    ))
                                    append(" ")
                                    append(
                                        "${lmi.sender!!.name} 送出爱心x1",
                                        ForegroundColorSpan(0xFFE6A843.toInt())
                                    )
                                }
                            }
                    }

                    else -> ""
                }
            }
        }

    }

}
