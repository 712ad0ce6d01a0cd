/*
 * Shows one product's details. onCreate reads the product id from the intent, wires the buttons
 * and requests the product. On success, showData stores the product in productInfo and fills the
 * header, schedule, review, rich-text intro and media pager from it. The pager adapter and the
 * share classes read productInfo, imageList and isVideo from here. When the product has a video
 * URL, its thumbnail becomes pager page 0 and a BDCloudVideoView is created and started. The
 * lifecycle methods pause, background and release that player. isFullScreen and
 * isControllerDisplaying hold the landscape and controller state shared by the back handling, the
 * full-screen toggle and the delayed auto-hide.
 */
package com.garbelor.tourist.business.explain

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v4.view.ViewPager
import com.baidu.cloud.media.player.IMediaPlayer
import com.bumptech.glide.Glide
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.ImageInfo
import com.garbelor.tourist.api.resp.LiveScenicSpotInfo
import com.garbelor.tourist.api.resp.LiveSpeechInfo
import com.garbelor.tourist.api.resp.ProductInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.baiduvideoplayer.FullScreenUtils
import com.garbelor.tourist.baiduvideoplayer.widget.BDCloudVideoView
import com.garbelor.tourist.business.guide.GuideEvaScenicSpotListActivity
import com.garbelor.tourist.business.guide.GuideInfoActivity
import com.garbelor.tourist.business.message.chat.ConversationActivity
import com.garbelor.tourist.calendar
import com.garbelor.tourist.loge
import com.garbelor.tourist.logd
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.toast
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.AlertDialog2
import com.garbelor.tourist.view.RatioImageView
import com.garbelor.tourist.zeroFill
import com.garbelor.tourist.zeroTrim
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.activity_product_detail_activity.*
import java.util.Calendar

class ProductDetailActivity : BaseActivity(),
  IMediaPlayer.OnPreparedListener,
  IMediaPlayer.OnCompletionListener,
  IMediaPlayer.OnErrorListener,
  IMediaPlayer.OnInfoListener,
  IMediaPlayer.OnBufferingUpdateListener,
  BDCloudVideoView.OnPlayerStateListener{

  /**
   * productId comes from the "product_id" extra. sightId, cityName, sightName and isCustomizeSight
   * are filled by showData and forwarded as extras to other screens.
   */
  private var productId: String?=null
  private var sightId: String?=null
  private var cityName:String?=null
  private var sightName:String?=null
  private var isCustomizeSight: String?=null
  /**
   * Stays null until initVideoView runs, which happens only for products with a video, so the
   * lifecycle methods reach it with ?.
   */
  private var mVV: BDCloudVideoView? = null
  private var isControllerDisplaying = true
  private var isFullScreen = false
  /**
   * Number of pager pages, including the video thumbnail page when there is one.
   */
  private var imageCount = 0
  /**
   * Pager sources in page order. With a video, index 0 is a synthetic entry holding only the video
   * thumbnail, so product images start at index 1.
   */
  var imageList: MutableList<ImageInfo> = mutableListOf()
  internal var imageUriList:MutableList<Uri> = mutableListOf()
  internal var isVideo:Boolean = false
  /**
   * Set only in showData after the request succeeds; reading it earlier throws, hence the
   * isInitialized checks in the click listeners.
   */
  internal lateinit var productInfo: ProductInfo
  internal val qqShareListener = QqShareListener()

  override fun onRestart() {
    super.onRestart()
    // Paired with enterBackground in onStop, so the player is told each time the screen leaves and
    // returns.
    mVV?.enterForeground()
  }

  override fun onPause() {
    super.onPause()
    mVV?.apply {
      if (isPlaying) {
        pause()
      }
    }
  }

  override fun onStop() {
    mVV?.enterBackground()
    super.onStop()
  }

  override fun onDestroy() {
    // Playback is stopped before the player is released.
    mVV?.stopPlayback()
    mVV?.release()
    super.onDestroy()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.setFormat(PixelFormat.TRANSLUCENT)
    setContentView(R.layout.activity_product_detail_activity)

    productId = intent.getStringExtra("product_id")
    // A missing or empty id shows a dialog whose button dismisses it and finishes the activity.
    if (productId.isNullOrEmpty()) {
      AlertDialog2.Builder(this)
        .setTitle("提示")
        .setMessage("产品信息错误，请重新打开")
        .setPositiveButton("知道了", object: DialogInterface.OnClickListener {
          override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            finish()
          }
        }).create().show()
    }

    explain_detail_guide_icon.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        if (this@ProductDetailActivity::productInfo.isInitialized) productInfo.let {
          startActivity(this@ProductDetailActivity, GuideInfoActivity::class.java, mapOf("guideId" to "${it.guideObj!!.userId}"))
        }
      }
    })

    product_detail_eva_all.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        // Any failure here is swallowed and the click does nothing. This covers a product not yet
        // loaded, a null or non-numeric sightId or isCustomizeSight, or a null evaScore.
        try {
          val lsi = LiveSpeechInfo()
          // Builds a LiveSpeechInfo from the product's sight and guide data, then passes it as
          // JSON under "liveSpeechInfo".
          lsi.sightId = sightId!!.toInt()
          lsi.isCustomizeSight = isCustomizeSight!!.toInt()
          lsi.groupOwner = productInfo.guideObj!!.userId.toString()
          lsi.sightObj = LiveScenicSpotInfo()
          lsi.sightObj!!.sightImage = productInfo.sightObj.sightImage
          lsi.sightObj!!.cityName = productInfo.sightObj.cityName
          lsi.sightObj!!.sightName = productInfo.sightObj.sightName
          lsi.evaScore = productInfo.guideObj.evaScore!!.toFloat()
          startActivity(this@ProductDetailActivity, GuideEvaScenicSpotListActivity::class.java,
            mapOf("liveSpeechInfo" to toJson(lsi)))
        } catch (e: Exception) { }
      }
    })

    product_detail_chat.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        if (this@ProductDetailActivity::productInfo.isInitialized) productInfo.let {
          // Opens a private conversation that targets the guide's user id, titled with the guide's
          // display name.
          startActivity(this@ProductDetailActivity, ConversationActivity::class.java,
            mapOf("targetId" to "${it.guideObj!!.userId}",
            "conversationType" to Conversation.ConversationType.PRIVATE.name,
            "conversationTitle" to it.guideObj!!.displayName()))
        }
      }
    })

    // Sharing is offered only once productInfo is set, because ShareDialogCallback reads it to
    // build the share text.
    product_detail_share.setOnClickListener { if (this::productInfo.isInitialized) ShareClickListener(this).onClick(it) }

    product_detail_all_order.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        if (this@ProductDetailActivity::productInfo.isInitialized) productInfo.let {
          // String templates turn a null field into the text "null" in these extras.
          startActivity(this@ProductDetailActivity, ExplainScheduleActivity::class.java,
            mapOf("product_id" to "${productId}",
            "sightId" to "${sightId}",
            "isCustomizeSight" to "${isCustomizeSight}",
            "cityName" to "${cityName}",
            "sightName" to "${sightName}"))
        }
      }
    })

    product_detail_manager.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        if (this@ProductDetailActivity::productInfo.isInitialized) productInfo.let {
          // Opens the same schedule screen with the same extras as the all-orders button.
          startActivity(this@ProductDetailActivity, ExplainScheduleActivity::class.java,
            mapOf("product_id" to "${productId}",
            "sightId" to "${sightId}",
            "isCustomizeSight" to "${isCustomizeSight}",
            "cityName" to "${cityName}",
            "sightName" to "${sightName}"))
        }
      }
    })

    vBack.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        // In full screen, the back icon returns to portrait instead of leaving the screen.
        if (isFullScreen) {
          requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          product_detail_vp_holder.setUseRatio(true)
          isFullScreen = false
          vp_item_media_controller.fullScreenMode(false)
          FullScreenUtils.showHideBar(this@ProductDetailActivity)
        } else {
          onBackPressed()
        }
      }
    })

    requestProductDetail()
  }

  private fun initVideoView() {
    // Tapping the video area shows or hides the controller.
    vp_item_product_media_holder.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        animSwitchMediaController()
      }
    })

    vp_item_media_controller.setOnFullScreenClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        // Entering full screen forces landscape and turns off the holder's ratio. Both directions
        // schedule the delayed auto-hide, which acts only while full screen is on.
        if (!isFullScreen) {
          requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          product_detail_vp_holder.setUseRatio(false)
          con_indicator.visibility = View.VISIBLE
          isFullScreen = true
          vp_item_media_controller.fullScreenMode(true)
          tryToDelayHideMediaController()
        } else {
          requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          product_detail_vp_holder.setUseRatio(true)
          con_indicator.visibility = View.GONE
          isFullScreen = false
          vp_item_media_controller.fullScreenMode(false)
          tryToDelayHideMediaController()
        }
      }
    })

    // The app key comes from the manifest meta-data entry "BAIDU_CLOUD_APPKEY" and is set before
    // the video view is constructed.
    val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

    val ak = ai.metaData.getString("BAIDU_CLOUD_APPKEY");
    logd(this, "BDCloudVideoView ak loaded")

    BDCloudVideoView.setAK(ak)

    mVV = BDCloudVideoView(this@ProductDetailActivity) // step 3. 创建BDCloudVideoView对象
    mVV!!.setVideoScalingMode(3) // 设置视频的显示模式：原始大小/全屏拉伸/适应比例/裁剪填充。
    vp_item_product_media_holder.addView(mVV)
    // step 4. 在布局中添加一个BDCloudVideoView

    vp_item_media_controller.setMediaPlayerControl(mVV)
    // step 4.5 Optional  在布局中添加播放/暂停/播放条/拉伸等控件

    mVV!!.setLogEnabled(false) // step 5. 设置是否需要打印sdk的log信息

    // 以下是一系列的回调接口，业务逻辑可以在接口中实现。
    mVV!!.setOnPreparedListener(this)
    // The activity itself receives every player callback; these are the overrides further down.
    mVV!!.setOnCompletionListener(this)
    mVV!!.setOnErrorListener(this)
    mVV!!.setOnInfoListener(this)
    mVV!!.setOnBufferingUpdateListener(this)
    mVV!!.setOnPlayerStateListener(this)

    // Starts playback now that the view and listeners are in place.
    initUIByVideoContentInfo()
  }

  private fun initUIByVideoContentInfo() {
    val videoUrl = productInfo.videoUrl
    // initVideoView runs only when showData found a non-empty videoUrl, so in this flow the player
    // is started right after setup.
    if (!videoUrl.isNullOrEmpty()) {
      mVV!!.setVideoPath(productInfo.videoUrl) // step 6. 设置播放的视频url，可以为本地文件path，也可以为http后台链接url。
      mVV!!.start()
    }
  }

  /**
   * 切换当前的播放控制器（播放控制器是否显示的状态）
   */
  private fun animSwitchMediaController() {
    // isControllerDisplaying is flipped only at the end, so both branches act on the state before
    // the toggle.
    if (isControllerDisplaying) {
      con_indicator.visibility = View.GONE
      vp_item_media_controller.hide()
      FullScreenUtils.hideHideBar(this)
    } else {
      if (!isFullScreen) {
        // The indicator is restored only outside full screen.
        con_indicator.visibility = View.VISIBLE
      }
      vp_item_media_controller.show()
      FullScreenUtils.showHideBar(this)
    }

    isControllerDisplaying = !isControllerDisplaying
  }

  /**
   * 尝试延迟一段时间自动隐藏播放控制器
   * @param delay 延迟的毫秒数
   */
  private fun tryToDelayHideMediaController(delay: Long = 5000L) {
    // The runnable re-checks both flags when it fires. If the user already hid the controller or
    // left full screen, it does nothing instead of toggling the controller back on.
    asyncTask(this, Runnable {
      if (isControllerDisplaying && isFullScreen) {
        animSwitchMediaController()
      }
    }, delay)
  }

  override fun onBackPressed() {
    // Back in full screen returns to portrait and restores the bars instead of finishing.
    if (isFullScreen) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      product_detail_vp_holder.setUseRatio(true)
      con_indicator.visibility = View.GONE
      isFullScreen = false
      vp_item_media_controller.fullScreenMode(false)
      FullScreenUtils.showHideBar(this)
    } else {
      super.onBackPressed()
    }
  }

  override fun onPrepared(p0: IMediaPlayer?) {
    logd(this, "onPrepared")
  }

  override fun onCompletion(p0: IMediaPlayer?) {
    logd(this, "onCompletion")
    toast("播放完毕")
  }

  override fun onError(p0: IMediaPlayer?, p1: Int, p2: Int): Boolean {
    loge(this, "onError p1 $p1   p2 $p2  ")
    // Every player error only logs both codes and shows a toast.
    toast("视频播放遇到了问题")
    return false
  }

  override fun onInfo(p0: IMediaPlayer?, p1: Int, p2: Int): Boolean {
    logd(this, "onInfo p1 $p1   p2 $p2  ")
    return false
  }

  override fun onBufferingUpdate(p0: IMediaPlayer?, percent: Int) {
    // Converts the buffered percentage into a position on the duration. For example, a duration of
    // 200000 at 50 percent gives 100000. With no player, the duration counts as 0.
    vp_item_media_controller?.onTotalCacheUpdate(((mVV?.duration ?: 0) * percent / 100f).toLong())
  }

  override fun onPlayerStateChanged(nowState: BDCloudVideoView.PlayerState?) {
    vp_item_media_controller?.changeState()
  }

  private fun requestProductDetail() {
    // productId must be non-null here. The response's productObj is the product shown.
    requester(this).getProductInfo(productId!!)
      .requestSchedulers()
      .attach(this)
      .subscribe(object: SimpleObserver<ProductInfo, ProductInfo>() {
        override fun onSuccess(result: ProductInfo) {
          showData(result.productObj!!)
        }
      }.ui(ReqUi()))
  }

  internal fun share() {
    // Reports the share to the server. On success the local count goes up by one, for example from
    // 7 to 8, and the label is updated without refetching.
    requester(this).explainShare(productId!!, "")
      .requestSchedulers()
      .attach(this)
      .subscribe(object: SimpleObserver<EmptyEntity, EmptyEntity>() {
        override fun onSuccess(result: EmptyEntity) {
          productInfo.shareNum = productInfo.shareNum!!.plus(1)
          explain_detail_share_count.text = "${productInfo.shareNum}"
        }
      }.ui(ReqUi()))
  }

  private fun showData(pi: ProductInfo) {
    // productInfo is assigned first because the pager adapter and click listeners read it.
    productInfo = pi
    sightId = pi.sightId
    // Kept as a string for intent extras; the reviews click parses it back with toInt.
    isCustomizeSight = pi.isCustomizeSight.toString()
    cityName = pi.sightObj.cityName
    sightName = pi.sightObj.sightName
    pi.guideObj.icon.asImageInto(explain_detail_guide_icon, GlideOptions.Circle, R.drawable.default_picture)
    explain_detail_title.text = pi.title
    explain_detail_guide_name.text = pi.guideObj.displayName()
    explain_detail_speech_count.text = "${pi.activityCount}"
    explain_detail_order_count.text = "${pi.personCount}"
    explain_detail_view_count.text = "${pi.view}"
    explain_detail_share_count.text = "${pi.shareNum}"
    // Starts as activityCount and is replaced by timeCount when a schedule exists.
    explain_detail_all_schedule_count.text = "${pi.activityCount}"

    // An activity id of 0 hides the schedule section. Otherwise the section shows its date, time,
    // meeting place and price.
    if (pi.activityObj!!.id == 0) {
      product_detail_schedule_all_con.visibility = View.GONE
    } else {
      explain_detail_all_schedule_count.text = pi.activityObj!!.timeCount
      val startCal = pi.activityObj!!.startTime.calendar()
      // Calendar.MONTH is zero-based, hence +1: a start on March 5 shows 3月5日.
      explain_detail_schedule_date.text = "${startCal.get(Calendar.MONTH)+1}月${startCal.get(Calendar.DAY_OF_MONTH)}日"
      explain_detail_schedule_time.text = "${startCal.get(Calendar.HOUR_OF_DAY).zeroFill()}:${startCal.get(Calendar.MINUTE).zeroFill()}"
      explain_detail_schedule_meet_info.text = "预计讲解${pi.activityObj!!.showTime}分，${pi.activityObj!!.placeName} 集合"
      explain_detail_schedule_price_info.text = "${pi.activityObj!!.money}元/人，当前 ${pi.activityObj!!.achievePerson}/${pi.activityObj!!.number} 人"
      explain_detail_schedule_con.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
          // Opens that activity's order detail with has_product set to "1".
          startActivity(this@ProductDetailActivity, ExplainOrderDetailActivity::class.java,
            mapOf("activity_id" to "${productInfo.activityObj!!.id}",
            "has_product" to "1"))
        }
      })
    }

    // With no reviews, the reviews section and its divider are hidden. Otherwise it shows the
    // guide's score and one review's author, score and text.
    if (pi.evaObj.count == 0) {
      explain_detail_eva_con.visibility = View.GONE
      explain_detail_eva_gray_view.visibility = View.GONE
    } else {
      explain_detail_eva_con.visibility = View.VISIBLE
      explain_detail_eva_gray_view.visibility = View.VISIBLE
      explain_detail_speech_eva_star.set(pi.guideObj.evaScore!!.toFloat())
      explain_detail_speech_eva.text = "${pi.guideObj.evaScore?.zeroTrim()}"
      explain_detail_eva_count.text = "${pi.evaObj.count}人评价"
      pi.evaObj.userObj!!.icon.asImageInto(explain_detail_eva_avatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
      explain_detail_eva_name.text = pi.evaObj.userObj!!.nickName
      explain_detail_eva_star_score.set(pi.evaObj.evaScore!!)
      explain_detail_eva_score.text = "${pi.evaObj.evaScore!!.toString().zeroTrim()}"
      explain_detail_eva_content.text = pi.evaObj.evaContent
    }

    // Intro image URIs in display order, kept apart from the pager list; the image viewer pages
    // through this list.
    var graphicsImageList = mutableListOf<Uri>()
    // Type 1 adds an image, type 2 a text paragraph, and type 3 a title text centred over a
    // background image. Any other type adds nothing.
    pi.graphicsTextList.forEach { item ->
      if (item.type == 1) {
        val img = RatioImageView(this)
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        val imgLp = LinearLayout.LayoutParams(-1, -1)
        imgLp.topMargin = 16
        img.layoutParams = imgLp
        if (!item.text.isNullOrEmpty()) {
          // Loaded as a bitmap through GraphicsImageTarget, so the view receives the image size
          // before the image itself.
          Glide.with(img.context).asBitmap().load(item.text).into(GraphicsImageTarget(img))
        }
        img.setOnClickListener(object: View.OnClickListener {
          override fun onClick(view: View?) {
            iwHelper().show(img, SparseArray<ImageView>().also {
              // The index is looked up when the click happens, by which time the loop has added
              // every intro image. A repeated URL maps to its first position.
              it.put(graphicsImageList.indexOfFirst { it == Uri.parse(item.text) }, img)
            }, graphicsImageList)
          }
        })
        explain_detail_intro_con.addView(img)
        graphicsImageList.add(Uri.parse(item.text))
      } else if (item.type == 2) {
        val tv = TextView(this)
        tv.setTextColor(resources.getColor(R.color.c_black))
        tv.text = item.text
        tv.setTextSize(13f)
        val tvLP = LinearLayout.LayoutParams(-1, -1)
        tvLP.topMargin = 16
        tv.layoutParams = tvLP
        explain_detail_intro_con.addView(tv)
      } else if (item.type == 3) {
        val rl = RelativeLayout(this)
        val rlLp = LinearLayout.LayoutParams(-1, -2)
        rlLp.topMargin = 16;
        rl.layoutParams = rlLp
        val titleImg = RatioImageView(this)
        val titleImgLP = RelativeLayout.LayoutParams(-2, -2)
        titleImgLP.addRule(RelativeLayout.CENTER_IN_PARENT)
        titleImg.setBackgroundResource(R.mipmap.custom_page_title_bg)
        titleImg.layoutParams = titleImgLP
        rl.addView(titleImg)
        val titleTv = TextView(this)
        val titleTvLP = RelativeLayout.LayoutParams(-2, -2)
        titleTvLP.addRule(RelativeLayout.CENTER_IN_PARENT)
        titleTv.text = item.text
        titleTv.setTextColor(resources.getColor(R.color.c_black))
        titleTv.setTextSize(13f)
        titleTv.layoutParams = titleTvLP
        rl.addView(titleTv)
        explain_detail_intro_con.addView(rl)
      }
    }

    // A null or empty prompt shows a placeholder text.
    if (pi.prompt.isNullOrEmpty()) {
      product_detail_note.text = "暂无提示"
    } else {
      product_detail_note.text = "${pi.prompt}"
    }

    // The video thumbnail goes into the lists before the product images, making it pager page 0.
    // The video tab indicator is shown and the page counter hidden.
    if (!pi.videoUrl.isNullOrEmpty()) {
      val data = ImageInfo()
      data.imgUrl = pi.videoThumb
      imageList.add(data)
      imageUriList.add(Uri.parse(data.imgUrl))

      isVideo = true
      con_indicator.visibility = View.VISIBLE
      indicator_count.visibility = View.GONE
    } else {
      isVideo = false
      con_indicator.visibility = View.GONE
      indicator_count.visibility = View.VISIBLE
    }

    pi.imageList.forEach {
      imageList.add(it)
      imageUriList.add(Uri.parse(it.imgUrl))
    }

    // For example, a video plus 3 images gives 4. Without a video, 3 images start the counter at 1
    // / 3.
    imageCount = imageList.size
    indicator_count.text = "1 / ${imageCount}"

    // The player exists only for video products; otherwise the video holder and controller are
    // hidden.
    if (isVideo) {
      initVideoView()
    } else {
      vp_item_product_media_holder.visibility = View.GONE
      vp_item_media_controller.visibility = View.GONE
    }

    product_detail_vp.adapter = ImagePagerAdapter(product_detail_vp, this)
    product_detail_vp.setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(p0: Int) {
      }

      override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
      }

      // With a video, page 0 highlights the video tab and shows and resumes the player. Other
      // pages pause it, highlight the image tab and show the counter.
      override fun onPageSelected(position: Int) {
        if (isVideo) {
          if (position == 0) {
            con_indicator_video.setBackgroundResource(R.drawable.explain_ffa100_4_round)
            con_indicator_image.setBackgroundResource(R.drawable.explain_c2c2c3_4_round)
            indicator_count.visibility = View.GONE
            vp_item_product_media_holder.visibility = View.VISIBLE
            vp_item_media_controller.visibility = View.VISIBLE
            mVV?.start()
          } else {
            mVV?.pause()
            vp_item_product_media_holder.visibility = View.INVISIBLE
            vp_item_media_controller.visibility = View.GONE
            con_indicator.visibility = View.VISIBLE
            con_indicator_video.setBackgroundResource(R.drawable.explain_c2c2c3_4_round)
            con_indicator_image.setBackgroundResource(R.drawable.explain_ffa100_4_round)
            indicator_count.visibility = View.VISIBLE
          }
          // The counter leaves out the thumbnail page. For example, with a video and 3 images,
          // imageCount is 4 and page 2 reads 2 / 3.
          indicator_count.text = "${position}" + " / " + "${imageCount-1}"
        } else {
          // Without a video, pages are numbered from 1. For example, page index 2 of 3 reads 3 /
          // 3.
          indicator_count.text = "${position+1}" + " / " + "${imageCount}"
        }
      }
    })

    con_indicator_video.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        product_detail_vp.setCurrentItem(0, true)
      }
    })

    con_indicator_image.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View?) {
        // Page 1 is the first product image when a video occupies page 0.
        if (imageCount > 0) product_detail_vp.setCurrentItem(1, true)
      }
    })
  }
}
