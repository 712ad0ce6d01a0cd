/*
 * Shows the user's profile page: it inflates the layout, wires each entry so a click opens its
 * screen, and fills the header from the current user. refreshPersonProperties reads
 * App.get().currentUser and runs when the page is first set up and again on login, logout and
 * refresh bus events, so the header follows account changes without reloading the fragment. The
 * share entry opens a dialog whose choice is sent to ShareHelper. The single qqShareListener is
 * passed both to the QQ share call and to the Tencent result handling in onActivityResult, so
 * every QQ share outcome reaches the same logging callbacks.
 */
package com.garbelor.tourist.business.home

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.activity
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.account.AccountInfoEditActivity
import com.garbelor.tourist.business.live.LiveGroupGiftActivity
import com.garbelor.tourist.business.live.eva.UserCenterEvaGroupActivity
import com.garbelor.tourist.business.live.eva.UserCenterEvaScenicSpotActivity
import com.garbelor.tourist.business.profile.BalanceActivity
import com.garbelor.tourist.business.profile.ConcernActivity
import com.garbelor.tourist.business.profile.CouponsActivity
import com.garbelor.tourist.business.profile.MyExplainOrderListActivity
import com.garbelor.tourist.business.profile.OrderListActivity
import com.garbelor.tourist.business.profile.SettingsActivity
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.logd
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.ShareHelper
import com.garbelor.tourist.Linker
import com.garbelor.tourist.view.ShareDialog
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.android.synthetic.main.main_profile_fragment2.*

/**
 * 我的样式2
 */
class MainProfileFragment2 : BaseFragment() {

    // One shared instance, given to ShareHelper.qq and to both Tencent calls in onActivityResult,
    // so QQ completion, error and cancel all arrive here; it only logs.
    private val qqShareListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            logd(this, "qqShareListener onComplete")
        }
        override fun onError(error: UiError?) {
            logd(this, "qqShareListener onError $error")
        }
        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The synthetic view properties used later resolve against this inflated view, so all
        // wiring has to wait until after this returns.
        return inflater.inflate(R.layout.main_profile_fragment2, container, false)
    }

    // Wiring and the first refresh happen here, after the view exists, and end with
    // refreshPersonProperties so the header matches the current user on first display.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The spacer vFit takes the status bar height so the content below it starts under
            // that area; on older versions the layout's own height is kept.
            vFit.layoutParams.height = Candy.getStatusBarHeight()
        }

        // 个人信息
        layPersonInfo.setOnClickListener {
            // Each entry passes the clicked view to isLogined and opens its screen only when that
            // returns true; Settings below is the one entry with no such check.
            if (isLogined(layPersonInfo)) startActivity(layPersonInfo, AccountInfoEditActivity::class.java)
        }

        // 游币（钱包）
        layBalance.setOnClickListener {
            if (isLogined(layBalance)) startActivity(layBalance, BalanceActivity::class.java)
        }

        // 商城订单
        layOrder.setOnClickListener {
            if (isLogined(layOrder)) startActivity(layOrder, OrderListActivity::class.java)
        }

        // 讲解员订单
        layExplainOrder.setOnClickListener {
            if (isLogined(layExplainOrder)) startActivity(layExplainOrder, MyExplainOrderListActivity::class.java)
        }

        // 我的礼物
        layGift.setOnClickListener {
            if (isLogined(layGift)) startActivity(layGift, LiveGroupGiftActivity::class.java)
        }

        // 直播游记-评价（团）
        layEvaGroup.setOnClickListener {
            if (isLogined(layEvaGroup)) startActivity(layEvaGroup, UserCenterEvaGroupActivity::class.java)
        }

        // 直播游记-评价（景点）
        layEvaScenicSpot.setOnClickListener {
            if (isLogined(layEvaScenicSpot)) startActivity(layEvaScenicSpot, UserCenterEvaScenicSpotActivity::class.java)
        }

        // 关注
        layConcern.setOnClickListener {
            if (isLogined(layConcern)) startActivity(layConcern, ConcernActivity::class.java)
        }

        // 优惠券
        layCoupon.setOnClickListener {
            if (isLogined(layCoupon)) startActivity(layCoupon, CouponsActivity::class.java)
        }

        // 分享
        layShare.setOnClickListener {
            // A new dialog is built on every click, using the activity that hosts layShare as the
            // context for both the dialog and the share call.
            if (isLogined(layShare)) {
                val hostActivity = layShare.activity()
                ShareDialog.Builder(hostActivity)
                    .setCallback(object : ShareDialog.Callback {
                        override fun onClick(dialog: Dialog, platform: String) {
                            // The dialog is closed first, so it goes away whichever platform was
                            // picked.
                            dialog.dismiss()
                            platform ?: return
                            // The platform string picks the share target; any string other than
                            // the three listed does nothing. Only the QQ call receives a listener.
                            when (platform) {
                                "wechat" -> ShareHelper.wechat(hostActivity, Linker.shareAppDownload(), "鲜活你的旅行", Linker.shareAppDownloadText, Linker.shareAppLogo)
                                "wechat_circle" -> ShareHelper.wechatCircle(hostActivity, Linker.shareAppDownload(), "鲜活你的旅行", Linker.shareAppDownloadText, Linker.shareAppLogo)
                                "qq" -> ShareHelper.qq(hostActivity, Linker.shareAppDownload(), "鲜活你的旅行", Linker.shareAppDownloadText, Linker.shareAppLogo, qqShareListener)
                            }
                        }
                    })
                    .create()
                    .show()
            }
        }

        // 设置
        laySettings.setOnClickListener { startActivity(laySettings, SettingsActivity::class.java) }

        // 刷新数据
        refreshPersonProperties()

    }


    // Login, logout and an explicit refresh request all redraw the header in the same way; any
    // other act is left to the superclass.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        when (act) {
            Bus.LOGIN -> {
                refreshPersonProperties()
            }
            Bus.LOGOUT -> {
                refreshPersonProperties()
            }
            Bus.PERSON_PROPERTIES_REFRESH -> {
                refreshPersonProperties()
            }
        }
    }


    private fun refreshPersonProperties() {
        // A null user means nobody is logged in, and the else branch shows placeholder values.
        val person = App.get().currentUser
        if (person != null) {
            // 头像
            person.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
            // 个人信息
            vDisplayName.text = person.nickName
            // 性别
            vGender.visibility = View.VISIBLE
            // Only a gender of exactly 1 shows the male icon; null or any other value shows the
            // female icon.
            vGender.setImageResource(if (person.gender != null && 1 == person.gender) R.mipmap.gender_male else R.mipmap.gender_female)
            // 游币
            vWalletBalance.text = person.balance
            // 关注、团
            vConcern.text = person.focusNum.toString() + ""
            vGroup.text = person.groupNum.toString() + ""
            // 景点的评价信息
            if (person.waitEvaSightNum != null && person.waitEvaSightNum != 0) {
                waitEvaExpCount.visibility = View.VISIBLE
                // The badge caps at two digits: 42 shows "42", 150 shows "99+", and null or 0
                // hides the badge entirely.
                if (person.waitEvaSightNum!! > 99) {
                    waitEvaExpCount.text = "99+"
                } else {
                    waitEvaExpCount.text = person.waitEvaSightNum.toString() + ""
                }
            } else {
                waitEvaExpCount.visibility = View.GONE
            }
            // 分组的评价信息
            if (person.waitEvaGroupNum != null && person.waitEvaGroupNum != 0) {
                waitEvaGrpCount.visibility = View.VISIBLE
                // Same rule as the scenic spot badge: a count above 99 shows "99+", and null or 0
                // hides the badge.
                if (person.waitEvaGroupNum!! > 99) {
                    waitEvaGrpCount.text = "99+"
                } else {
                    waitEvaGrpCount.text = person.waitEvaGroupNum.toString() + ""
                }
            } else {
                waitEvaGrpCount.visibility = View.GONE
            }
            // 滚动回顶部
            layScroll.scrollTo(0, 0)
        } else {
            // Every field is reset here so values left over from a previous user don't remain
            // after logout.
            vAvatar.setImageResource(R.mipmap.default_avatar_183_test)
            vDisplayName.text = "未登录"
            vGender.visibility = View.GONE
            vWalletBalance.text = "0"
            vConcern.text = "0"
            vGroup.text = "0"
            waitEvaGrpCount.visibility = View.GONE
            waitEvaExpCount.visibility = View.GONE
            // Both branches scroll back to the top, so the header is visible after each refresh.
            layScroll.scrollTo(0, 0)
        }
    }


    // for QQ
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logd(this, "main profile fragment onActivityResult  requestCode[$requestCode]   resultCode[$resultCode]")
        // Every activity result is forwarded to the Tencent SDK with the shared listener, so a
        // share launched from this fragment can report back.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        // handleResultData is called in addition only for request code 10100 combined with one of
        // the three listed result codes.
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, qqShareListener)
        }
    }

}
