/*
 * Shows one guided-explanation session, fetched by the id passed in the intent, and rebuilds the
 * whole screen from each response. getSubscribe loads the session and hands it to showData, and it
 * runs again on a refresh bus event and whenever the countdown reaches zero. showData sets the
 * guide, product, place and headcount views. It then picks one of two layouts: an unpaid layout
 * with a product intro and join actions, or a paid layout with order details, refund info and
 * actions that depend on status. For status 1 a repeating task counts leftTime down each tick, and
 * that task is disposed before every restart and on destroy.
 */
package com.garbelor.tourist.business.explain

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.Activity
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncInterval
import com.garbelor.tourist.logd
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.secondsDayTimeInfo
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.ShareHelper
import com.garbelor.tourist.utils.TimeUtils
import com.garbelor.tourist.view.RatioImageView
import com.garbelor.tourist.view.ShareDialog
import com.garbelor.tourist.view.SheetDialog

import io.reactivex.disposables.Disposable
import io.rong.imlib.model.Conversation

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * Screen state comes from three intent extras read once in onCreate. The countdown fields below
 * hold the only mutable state shared between the response handler and the ticking task.
 */
class ExplainOrderDetailActivity : BaseActivity() {
    /**
     * Session id used for the fetch and as the session argument when an unpaid user shares.
     */
    private var activityId: String? = null
    /**
     * A non-null value makes the product links post EXPLAIN_FINISH_SCHEDULE and close this screen.
     * When null they open ProductDetailActivity.
     */
    private var has_product: String? = null
    /**
     * A non-null value makes the schedule buttons close this screen. When null they open
     * ExplainScheduleActivity with the product and sight details.
     */
    private var has_schedule: String? = null
    /**
     * Handle of the running countdown. It is replaced on each start and disposed on release so
     * that ticks never stack.
     */
    var countdownTask: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_explain_order_detail)

        activityId = intent.getStringExtra("activity_id")
        has_product = intent.getStringExtra("has_product")
        has_schedule = intent.getStringExtra("has_schedule")
        // The first load. Every view is filled only in the success callback, so the layout shows
        // its defaults until the response arrives.
        getSubscribe()
    }
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Other screens can post EXPLAIN_DETAIL_REFRESH to make this one refetch and redraw with
        // current data.
        if(event.act == Bus.EXPLAIN_DETAIL_REFRESH) {
            getSubscribe()
        }
    }

    private fun getSubscribe() {
        // The request is attached to this activity and shown through ReqUi. On success only the
        // nested activityObj is passed to showData.
        attach(requestSchedulers(requester().getSubscribe(activityId.toString())), this).subscribe(object : SimpleObserver<Activity, Activity>() {
            override fun onSuccess(o: Activity) {
                showData(o.activityObj)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Any failure, network or server, shows a toast and closes the screen, so there is
                // never a half-filled detail page.
                toast("不存在的讲解场次！")
                finish()
            }
        }.ui(ReqUi()))
    }

    /**
     * Copied from the response only when status is 1. leftTime is their difference, and
     * nextDisplay decrements it once per tick.
     */
    var mStartTime: Long? = 0
    var mUnixTime: Long? = 0
    var leftTime: Long? = 0
    /**
     * Passed to asyncInterval together with 1. It becomes 5 when the computed time left is already
     * 1 or less.
     */
    var period: Long = 1

    private fun startDisplayTask() {
        // Disposes any earlier ticker before starting a new one. Each refresh while status is 1
        // calls this again, and without this step two tasks would each decrement leftTime.
        countdownTask?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // Every tick runs nextDisplay, which both decrements leftTime and updates the label.
        countdownTask = asyncInterval(1, period, Runnable { nextDisplay() })
    }

    /**
     * Stops the countdown if it is running. A null or already disposed task is left alone, so
     * calling this twice is harmless.
     */
    private fun releaseDisplayTask() {
        countdownTask?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Decrements first, then checks. With leftTime 3 the ticks show 2 and then 1; on the third
     * tick it reaches 0 and the else branch runs.
     */
    private fun nextDisplay() {
        leftTime = leftTime!! - 1
        if (leftTime!! > 0) {
            findViewById<TextView>(R.id.explain_order_detail_time_left).text = TimeUtils.countdownDisplay2(leftTime!!)
        } else {
            findViewById<TextView>(R.id.explain_order_detail_time_left).text = "订单处理中"
            releaseDisplayTask()
            getSubscribe()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticker so it does not keep calling findViewById and getSubscribe after the
        // screen is gone.
        releaseDisplayTask()
    }
    /**
     * Callback passed to the QQ share call. It only logs completion, error or cancel and changes
     * nothing on screen.
     */
    private val qqShareListener = object : IUiListener{
        override fun onComplete(response: Any?) {
            logd(this, "qqShareListener onComplete")
        }

        override fun onError(result: UiError?) {
            logd(this, "qqShareListener onError $result")
        }

        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }
    }

    /**
     * Runs on every successful fetch, so each branch must set both visibility and listeners. A
     * later response may flip the screen from the unpaid layout to the paid one.
     */
    private fun showData(activity: Activity) {
        findViewById<ImageView>(R.id.explain_order_detail_guide_icon).also {
            activity.guideObj.icon.asImageInto(it, GlideOptions.Circle)
        }
        findViewById<TextView>(R.id.explain_order_detail_title).text = activity.productObj.title
        findViewById<TextView>(R.id.explain_order_detail_guide_name).text = activity.guideObj.displayName()
        findViewById<TextView>(R.id.explain_order_detail_speech_count).text = activity.activityCount.toString()
        findViewById<TextView>(R.id.explain_order_detail_order_count).text = activity.personCount.toString()
        // Tapping the guide avatar opens the guide profile, keyed by the guide's user id as a
        // string.
        findViewById<ImageView>(R.id.explain_order_detail_guide_icon).setOnClickListener {
            startActivity(GuideInfoActivity::class.java, mapOf("guideId" to "${activity.guideObj.userId}"))
        }
        // The place label opens a sheet with two external map apps. Each one gets a direction or
        // navigation URI built from the sight name and the place coordinates.
        findViewById<TextView>(R.id.explain_order_detail_info_map).setOnClickListener {
            SheetDialog.Builder(this@ExplainOrderDetailActivity)
                    .addMenu("打开百度地图") { _: DialogInterface?, _: Int ->
                        try {
                            val intent = Intent()
                            // The URI string is joined directly from the sight name and
                            // coordinates, and coord_type marks the coordinate system the latitude
                            // and longitude are given in.
                            val data = "baidumap://map/direction?destination=name:" +
                                    activity.sightObj.sightName +
                                    "|latlng:" + activity.place.latitude + "," +
                                    activity.place.longitude + "&coord_type=bd09ll" +
                                    "&mode=driving&src=andr.sampletravel.tourist"
                            intent.data = Uri.parse(data)
                            // startActivity throws when no installed app handles the URI scheme.
                            // The catch turns that into a toast that suggests another app.
                            startActivity(intent)
                        } catch (e: Exception) {
                            toast("检测到您好像没有安装百度地图，请尝试其他方式~~~")
                        }
                    }
                    .addMenu("打开高德地图") { _: DialogInterface?, _: Int ->
                        try {
                            val intent = Intent()
                            val data = "androidamap://navi?sourceApplication=SampleTravel&poiname=" +
                                    activity.sightObj.sightName +
                                    "&lat=" + activity.place.latitude +
                                    "&lon=" + activity.place.longitude +
                                    "&dev=1&style=2"
                            intent.data = Uri.parse(data)
                            // Limits resolution to that one package, so the intent fails and
                            // reaches the catch when that app is missing.
                            intent.setPackage("com.autonavi.minimap")
                            startActivity(intent)
                        } catch (e: java.lang.Exception) {
                            toast("检测到您好像没有安装高德地图，请尝试其他方式~~~")
                        }
                    }.create().show()

        }
        activity.status?.let {
            // Status 1 counts down, 2 shows a green label, and 3 or 4 show a gray label. Any other
            // value leaves the colour and label as they are.
            when (it) {
                1 -> {
                    findViewById<LinearLayout>(R.id.explain_order_detail_left_con).setBackgroundResource(R.drawable.explain_bg_status_pink)
                    mStartTime = activity.startTime
                    mUnixTime = activity.unixTime
                    // Same units as startTime. For example, startTime 1000 and unixTime 940 give
                    // leftTime 60, and the countdown then runs from 59 down to 0.
                    leftTime = mStartTime!! - mUnixTime!!
                    // When the start is already reached or passed, the tick period becomes 5.
                    // nextDisplay still decrements by one and refetches once leftTime is not
                    // positive.
                    if (leftTime!! <= 1) {
                        period = 5
                    }
                    startDisplayTask()
                }
                2 -> {
                    // A refresh can move from status 1 to a later status, so the old countdown is
                    // stopped before the static label replaces it.
                    releaseDisplayTask()
                    findViewById<LinearLayout>(R.id.explain_order_detail_left_con).setBackgroundResource(R.drawable.explain_bg_status_green)
                    findViewById<TextView>(R.id.explain_order_detail_time_left).text = activity.getStatusLabel(it)
                }
                4, 3 -> {
                    releaseDisplayTask()
                    findViewById<LinearLayout>(R.id.explain_order_detail_left_con).setBackgroundResource(R.drawable.explain_bg_status_gray)
                    findViewById<TextView>(R.id.explain_order_detail_time_left).text = activity.getStatusLabel(it)
                }
            }
        }
        // Shows the start time as day and time with a suffix. For statuses 3 and 4 the paid-layout
        // branch below overwrites it with the failure time.
        findViewById<TextView>(R.id.explain_order_detail_start_time).text = "${activity.startTime.secondsDayTimeInfo()}开讲"
        findViewById<TextView>(R.id.explain_order_detail_right_count).text = "${activity.achievePerson.toString()} / ${activity.number.toString()}"
        var tv = "尚未达标"
        // Both counts are force-unwrapped. With 3 of 5 people the text stays as the not-yet-met
        // label; with 5 of 5 or 6 of 5 it becomes the met label.
        if (activity.achievePerson!! >= activity.number!!) {
            tv = "已达成单人数"
        }
        findViewById<TextView>(R.id.explain_order_detail_right_money).text = tv
        findViewById<TextView>(R.id.explain_order_detail_info_money).text = "${activity.money.toString()}元"
        findViewById<TextView>(R.id.explain_order_detail_info_long).text = "${activity.showTime.toString()}分钟"
        findViewById<TextView>(R.id.explain_order_detail_info_place).text = activity.place.placeName

        // The unpaid layout is used only when the order is unpaid and the session has not ended in
        // status 3 or 4. An unpaid order with status 3 therefore still gets the paid-style layout
        // with the refund text.
        if (!activity.orderObj.isHasPay!! && activity.status != 3 && activity.status != 4) {
            // Hides every paid-only section and shows the intro and the bottom bar for joining.
            findViewById<RelativeLayout>(R.id.explain_order_detail_pay_info_con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.explain_order_detail_payed_bottom).visibility = View.GONE
            findViewById<LinearLayout>(R.id.explain_order_detail_info_product_detail_con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.explain_order_detail_product_intro_con).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.explain_order_detail_no_pay_bottom).visibility = View.VISIBLE
            // Opens a private chat with the guide, titled with the guide's display name.
            findViewById<RelativeLayout>(R.id.explain_order_detail_wait_chat).setOnClickListener {
                startActivity(ConversationActivity::class.java, mapOf(
                        "targetId" to "${activity.guideObj.userId}",
                        "conversationType" to Conversation.ConversationType.PRIVATE.name,
                        "conversationTitle" to activity.guideObj.displayName()
                ))
            }
            // After a platform is picked, the dialog closes and the share is reported to the
            // server with this session's id. The title and URL then point at this session.
            findViewById<RelativeLayout>(R.id.explain_order_detail_wait_share).setOnClickListener {
                ShareDialog.Builder(this@ExplainOrderDetailActivity).setCallback(ShareDialog.Callback { dialog, platform ->
                    dialog.dismiss()
                    share("", activityId!!)
                    val shareTitle = "我正在预约 ${activity.guideObj.realName} 在 ${activity.sightObj.sightName} ${activity.startTime.secondsDayTimeInfo()} 场的讲解，当前${activity.achievePerson} / ${activity.number}人拼单，和我一起来拼单吧！"
                    // The link ends with activity.id, so the shared page is this session rather
                    // than the product.
                    val shareUrl = "https://share.sample-travel.example/share-explain/index.html?#!/session/${activity.id}"
                    // A null platform, or one other than the three handled names, only reports the
                    // share. No share sheet is opened.
                    if (platform != null) {
                        when (platform) {
                            "wechat" -> {
                                ShareHelper.wechat(this@ExplainOrderDetailActivity, shareUrl,
                                        "一起来约".plus(activity.sightObj.sightName).plus("讲解"),
                                        shareTitle, activity.productObj.videoThumb!!)
                            }
                            "wechat_circle" -> {
                                ShareHelper.wechatCircle(this@ExplainOrderDetailActivity, shareUrl,
                                        "一起来约".plus(activity.sightObj.sightName).plus("讲解"),
                                        shareTitle, activity.productObj.videoThumb!!)
                            }
                            "qq" -> {
                                ShareHelper.qq(this@ExplainOrderDetailActivity, shareUrl,
                                        "一起来约".plus(activity.sightObj.sightName).plus("讲解"),
                                        shareTitle, activity.productObj.videoThumb!!, qqShareListener)
                            }
                            else -> {
                            }
                        }
                    }
                }).create().show()
            }
            findViewById<RelativeLayout>(R.id.explain_order_detail_wait_schedule).setOnClickListener {
                // has_schedule decides between opening the schedule picker with the sight details
                // and just closing this screen.
                if (has_schedule == null) {
                    startActivity(ExplainScheduleActivity::class.java, mapOf("product_id" to "${activity.productObj.id}", "sightId" to "${activity.sightId}", "isCustomizeSight" to "${activity.isCustomizeSight}", "cityName" to "${activity.sightObj.cityName}", "sightName" to "${activity.sightObj.sightName}"))
                } else {
                    finish()
                }
            }
            findViewById<TextView>(R.id.explain_order_detail_wait_order).setOnClickListener {
                // Joining opens the order preparation screen for this session id.
                startActivity(ExplainOrderPrepareActivity::class.java, mapOf("activity_id" to "${activity.id}"))
            }
            findViewById<LinearLayout>(R.id.explain_detail_product_to_detail).setOnClickListener {
                if (has_product == null) {
                    startActivity(ProductDetailActivity::class.java, mapOf("product_id" to "${activity.productObj.id}"))
                } else {
                    // The event is posted before finish so that listeners elsewhere can react to
                    // this screen closing through the product link.
                    postEvent(Bus.EXPLAIN_FINISH_SCHEDULE)
                    finish()
                }
            }
            // consume all touches so the intro scroll view does not react to them
            findViewById<ScrollView>(R.id.explain_detail_product_intro_scroll).setOnTouchListener { v, event -> true }
            // Cleared first because showData runs again on every refresh; otherwise intro items
            // would pile up.
            findViewById<LinearLayout>(R.id.explain_detail_product_intro_con).removeAllViews()
            // Each intro item becomes a view by type: 1 an image, 2 a text block, 3 a label drawn
            // over a title background. Other types are skipped.
            activity.graphicsTextList.forEach {
                when (it.type) {
                    1 -> {
                        val img = RatioImageView(this@ExplainOrderDetailActivity)
                        img.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).also {
                            it.topMargin = 16
                        }
                        if (!it.text.isNullOrEmpty()) {
                            // The image is decoded as a bitmap first so its width and height can
                            // be passed to img.set before the same bitmap is loaded into the view.
                            Glide.with(img.context)
                                    .asBitmap()
                                    .load(it.text)
                                    .into(object : SimpleTarget<Bitmap>() {
                                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                            val width = resource.width
                                            val height = resource.height
                                            img.set(width, height)
                                            Glide.with(img.context).load(resource).into(img)
                                        }
                                    })
                        }
                        // The image view is added at once, even when the text is empty and nothing
                        // will load into it.
                        findViewById<LinearLayout>(R.id.explain_detail_product_intro_con).addView(img)
                    }
                    2 -> {
                        val tv = TextView(this@ExplainOrderDetailActivity)
                        // resources.getColor with only an id is the older API form. It resolves
                        // the colour with the activity's theme ignored.
                        tv.setTextColor(resources.getColor(R.color.c_black))
                        tv.text = it.text
                        tv.textSize = 13f
                        tv.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).also {
                            it.topMargin = 16
                        }
                        findViewById<LinearLayout>(R.id.explain_detail_product_intro_con).addView(tv)
                    }
                    3 -> {
                        //自定义标签
                        val rl = RelativeLayout(this@ExplainOrderDetailActivity)
                        rl.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                            it.topMargin = 16
                        }
                        val titleImg = RatioImageView(this@ExplainOrderDetailActivity)
                        val titleImgLP = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        // The background image and the text are both centred in the same
                        // RelativeLayout, so the label text sits on top of the title image.
                        titleImgLP.addRule(RelativeLayout.CENTER_IN_PARENT)
                        titleImg.setBackgroundResource(R.mipmap.custom_page_title_bg)
                        titleImg.layoutParams = titleImgLP
                        rl.addView(titleImg)

                        val titleTv = TextView(this@ExplainOrderDetailActivity)
                        val titleTvLP = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        titleTvLP.addRule(RelativeLayout.CENTER_IN_PARENT)
                        titleTv.text = it.text
                        titleTv.setTextColor(resources.getColor(R.color.c_black))
                        titleTv.textSize = 13f
                        titleTv.layoutParams = titleTvLP
                        rl.addView(titleTv)
                        findViewById<LinearLayout>(R.id.explain_detail_product_intro_con).addView(rl)
                    }
                    else -> {
                    }
                }

            }

        } else {
            // The paid layout hides the intro and the join bar, then shows order details, the paid
            // bottom bar and the product link.
            findViewById<LinearLayout>(R.id.explain_order_detail_product_intro_con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.explain_order_detail_no_pay_bottom).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.explain_order_detail_pay_info_con).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.explain_order_detail_payed_bottom).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.explain_order_detail_info_product_detail_con).visibility = View.VISIBLE

            // Headcount and total price come from the user's own order, not the session totals
            // shown above.
            findViewById<TextView>(R.id.explain_order_detail_pay_info_person).text = activity.orderObj.number.toString()
            findViewById<TextView>(R.id.explain_order_detail_pay_info_total_price).text = activity.orderObj.totalPrice.toString() + "元"
            activity.status?.let {
                // Chooses which paid actions appear. In status 1 chat and share show; in status 2
                // chat and map show; in statuses 3 and 4 only the other-sessions button shows, and
                // the refund and failure time replace earlier texts.
                when (it) {
                    1 -> {
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_chat).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_share).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_map).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_others).visibility = View.GONE
                    }
                    2 -> {
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_chat).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_share).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_map).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_others).visibility = View.GONE
                    }
                    3 -> {
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_chat).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_share).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_map).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_others).visibility = View.VISIBLE
                        // Overwrites the not-yet-met or met label set above with the refunded
                        // amount.
                        findViewById<TextView>(R.id.explain_order_detail_right_money).text = "${activity.orderObj.refundMoney.toString()}元已退回"
                        findViewById<TextView>(R.id.explain_order_detail_start_time).text = "${activity.faildTime.secondsDayTimeInfo()}失败"
                    }
                    4 -> {
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_chat).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_share).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_map).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.explain_order_detail_payed_others).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.explain_order_detail_right_money).text = "${activity.orderObj.refundMoney.toString()}元已退回"
                        findViewById<TextView>(R.id.explain_order_detail_start_time).text = "${activity.faildTime.secondsDayTimeInfo()}失败"
                    }
                }
            }

            // Same rule as the intro product link: open the product, or post the finish event and
            // close when has_product is set.
            findViewById<LinearLayout>(R.id.explain_order_detail_info_product_detail_con).setOnClickListener {
                if (has_product == null) {
                    startActivity(ProductDetailActivity::class.java, mapOf("product_id" to "${activity.productObj.id}"))
                } else {
                    postEvent(Bus.EXPLAIN_FINISH_SCHEDULE)
                    finish()
                }
            }
            // Lists the people who joined this session.
            findViewById<TextView>(R.id.explain_order_detail_pay_info_person_list).setOnClickListener {
                startActivity(ExplainOrderMemberListActivity::class.java, mapOf("activity_id" to "${activity.id}"))
            }

            findViewById<RelativeLayout>(R.id.explain_order_detail_payed_chat).setOnClickListener {
                startActivity(ConversationActivity::class.java, mapOf(
                        "targetId" to "${activity.guideObj.userId}",
                        "conversationType" to Conversation.ConversationType.PRIVATE.name,
                        "conversationTitle" to activity.guideObj.displayName()
                ))
            }
            // The paid share reports the product id instead of the session id. Its link and title
            // point at the product page, not this session.
            findViewById<RelativeLayout>(R.id.explain_order_detail_payed_share).setOnClickListener {
                ShareDialog.Builder(this@ExplainOrderDetailActivity).setCallback(ShareDialog.Callback { dialog, platform ->
                    dialog.dismiss()
                    share("${activity.productId}", "")
                    val shareTitle = "我正在预约 ${activity.guideObj.realName} 在 ${activity.sightObj.sightName} 的讲解产品，一起来看看吧！"
                    val shareUrl = "https://share.sample-travel.example/share-explain/index.html?#!/product-detail/${activity.productId}"
                    if (platform != null) {
                        when (platform) {
                            "wechat" -> {
                                ShareHelper.wechat(this@ExplainOrderDetailActivity, shareUrl,
                                        "一起来约".plus(activity.sightObj.sightName).plus("讲解"),
                                        shareTitle, activity.productObj.videoThumb!!)
                            }
                            "wechat_circle" -> {
                                ShareHelper.wechatCircle(this@ExplainOrderDetailActivity, shareUrl,
                                        "一起来约".plus(activity.sightObj.sightName).plus("讲解"),
                                        shareTitle, activity.productObj.videoThumb!!)
                            }
                            "qq" -> {
                                ShareHelper.qq(this@ExplainOrderDetailActivity, shareUrl,
                                        "一起来约".plus(activity.sightObj.sightName).plus("讲解"),
                                        shareTitle, activity.productObj.videoThumb!!, qqShareListener)
                            }
                            else -> {

                            }
                        }
                    }
                }).create().show()
            }

            findViewById<RelativeLayout>(R.id.explain_order_detail_payed_map).setOnClickListener {
            }

            // After a failed session this offers other sessions of the same product, following the
            // same has_schedule rule as the unpaid schedule button.
            findViewById<RelativeLayout>(R.id.explain_order_detail_payed_others).setOnClickListener {
                if (has_schedule == null) {
                    startActivity(ExplainScheduleActivity::class.java, mapOf("product_id" to "${activity.productObj.id}", "sightId" to "${activity.sightId}", "isCustomizeSight" to "${activity.isCustomizeSight}", "cityName" to "${activity.sightObj.cityName}", "sightName" to "${activity.sightObj.sightName}"))
                } else {
                    finish()
                }
            }
        }


        // A null or empty prompt shows the placeholder text instead of a blank note.
        if (activity.productObj.prompt.isNullOrEmpty()) {
            findViewById<TextView>(R.id.explain_order_detail_product_note).text = "暂无提示"
        } else {
            findViewById<TextView>(R.id.explain_order_detail_product_note).text = activity.productObj.prompt
        }
    }

    /**
     * Reports a share to the server. The empty success callback means the result does not affect
     * the screen, and errors go only to the base observer.
     */
    fun share(productId: String, activityId: String) {
        attach(requestSchedulers(requester().explainShare(productId, activityId)), this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                    }
                }.ui(ReqUi()))
    }
}
