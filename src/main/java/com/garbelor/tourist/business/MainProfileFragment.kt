/*
 * Builds the tourist's "my profile" tab. Once the activity is created it sizes a status-bar
 * spacer, gives each of seven rows a click handler, and fills the header from
 * App.get().currentUser. Every row first checks isLogined with its own view. Most rows then open a
 * screen, and the share row opens a dialog. refreshPersonProperties draws the header and runs
 * again on login, logout and profile-refresh bus events. The single qqShareListener is passed both
 * to the QQ share call and to the Tencent result routing in onActivityResult, so both paths report
 * to the same logger.
 */
package com.garbelor.tourist.business

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.garbelor.tourist.App
import com.garbelor.tourist.BaseFragment
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.Rule
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.isLogined
import com.garbelor.tourist.activity
import com.garbelor.tourist.logd
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.zeroTrim
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.utils.ShareHelper
import com.garbelor.tourist.view.ShareDialog
import com.garbelor.tourist.business.profile.AccountInfoActivity
import com.garbelor.tourist.business.profile.BalanceActivity
import com.garbelor.tourist.business.profile.ConcernActivity
import com.garbelor.tourist.business.profile.OrderListActivity
import com.garbelor.tourist.business.profile.SettingsActivity
import com.garbelor.tourist.business.guide.TouristEvaluateListActivity
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

/**
 * 游客端-Tab=我的Fragment
 */
class MainProfileFragment : BaseFragment() {

    // QQ分享回调
    private val qqShareListener = object: IUiListener {
        // All three callbacks only log, so a finished, failed or cancelled QQ share changes
        // nothing on screen.
        override fun onComplete(value: Any?) {
            logd("qqShareListener onComplete")
        }

        override fun onError(error: UiError?) {
            logd("qqShareListener onError $error")
        }

        override fun onCancel() {
            logd("qqShareListener onCancel")
        }
    }

    /**
     * The layout is inflated with attachToRoot false, and the framework attaches the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_profile_fragment, container, false)
    }

    /**
     * This runs after onCreateView has returned the inflated layout, and every view!! lookup below
     * depends on that view existing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Fit
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above the spacer gets the status bar's height. On older versions it
            // keeps the height it was inflated with.
            view!!.findViewById<View>(R.id.vFit).apply {
                layoutParams!!.height = Candy.statusBarHeight
            }
        }

        // 个人资料
        val layPersonInfo = view!!.findViewById<LinearLayout>(R.id.layPersonInfo)
        // Each row follows the same pattern: it passes its own view to isLogined, and only on true
        // starts its target activity from that view. On false nothing happens in this handler.
        layPersonInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isLogined(layPersonInfo)) {
                    startActivity(layPersonInfo, AccountInfoActivity::class.java)
                }
            }
        })
        // 钱包
        val layBalance = view!!.findViewById<LinearLayout>(R.id.layBalance)
        layBalance.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (isLogined(layBalance)) {
                    startActivity(layBalance, BalanceActivity::class.java)
                }
            }
        })
        // 订单
        val layOrder = view!!.findViewById<LinearLayout>(R.id.layOrder)
        layOrder.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (isLogined(layOrder)) {
                    startActivity(layOrder, OrderListActivity::class.java)
                }
            }
        })
        // 评价
        val layEvaluate = view!!.findViewById<LinearLayout>(R.id.layEvaluate)
        layEvaluate.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                if (isLogined(layEvaluate)) {
                    // The evaluation list gets the current user serialized by the app's Gson,
                    // passed as the extra keyed "guideInfo".
                    startActivity(layEvaluate, TouristEvaluateListActivity::class.java, mapOf("guideInfo" to App.get().gson().toJson(App.get().currentUser)))
                }
            }
        })
        // 关注
        val layConcern = view!!.findViewById<LinearLayout>(R.id.layConcern)
        layConcern.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isLogined(layConcern)) {
                    startActivity(layConcern, ConcernActivity::class.java)
                }
            }
        })
        // 分享
        val layShare = view!!.findViewById<LinearLayout>(R.id.layShare)
        layShare.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                if (isLogined(layShare)) {
                    // The dialog is shown over the activity that holds the view.
                    layShare.activity().also { activity ->
                        ShareDialog.Builder(activity)
                            .setCallback(object : ShareDialog.Callback{
                                // The dialog is dismissed before the share starts. Each known
                                // platform string shares the same link from Rule.SHARE(), the same
                                // title, content and logo, and an unmatched string does nothing.
                                // Only the QQ call is given qqShareListener.
                                override fun onClick(dialog: Dialog, platform: String) {
                                    dialog.dismiss()
                                    when (platform) {
                                        "wechat" -> ShareHelper.wechat(activity, Rule.SHARE(), "伴个桔子游客端", Rule.SHARE_CONTENT, Rule.APP_LOGO)
                                        "qq" -> ShareHelper.qq(activity, Rule.SHARE(), "伴个桔子游客端", Rule.SHARE_CONTENT, Rule.APP_LOGO, qqShareListener)
                                        "wechat_circle" -> ShareHelper.wechatCircle(activity, Rule.SHARE(), "伴个桔子游客端", Rule.SHARE_CONTENT, Rule.APP_LOGO)
                                    }
                                }
                            })
                            .create()
                            .show()
                    }
                }
            }
        })
        // 设置
        val laySettings = view!!.findViewById<LinearLayout>(R.id.laySettings)
        // Settings is also gated on login, so a logged-out user cannot open it from this tab.
        laySettings.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (isLogined(laySettings)) {
                    startActivity(laySettings, SettingsActivity::class.java)
                }
            }
        })

        // 刷新资料
        refreshPersonProperties()
    }

    /**
     * 处理事件总线
     */
    override fun handleBusEventImpl(event: BusEvent) {
        // The base class handles the event first, and then this fragment reacts to its own acts.
        super.handleBusEventImpl(event)

        val act = event.act
        // Login, logout and profile refresh all lead to the same full redraw, and any other act is
        // ignored here.
        if (act == Bus.LOGIN) {
            refreshPersonProperties()
        } else if (act == Bus.LOGOUT) {
            refreshPersonProperties()
        } else if (act == Bus.PERSON_PROPERTIES_REFRESH) {
            refreshPersonProperties()
        }
    }

    /**
     * 刷新游客的资料
     */
    private fun refreshPersonProperties() {
        // A null currentUser is treated as logged out and takes the else branch.
        val touristEntity = App.get().currentUser
        if (touristEntity != null) {
            // 已经登录
            val iconUrl = touristEntity.icon
            val vAvatar = view!!.findViewById<ImageView>(R.id.vAvatar)
            // The avatar URL is loaded with the Circle options, and
            // R.drawable.default_picture_circle is passed along with it.
            iconUrl.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
            view!!.findViewById<TextView>(R.id.vDisplayName).text = touristEntity.nickName
            view!!.findViewById<TextView>(R.id.vWalletBalance).visibility = View.VISIBLE
            // The balance row is made visible only in this branch, and its value is formatted
            // through zeroTrim.
            view!!.findViewById<TextView>(R.id.vWalletBalance).text = zeroTrim(touristEntity.balance)
            // Both branches scroll back to the top, so the page always starts at the header after
            // a login or logout.
            view!!.findViewById<ScrollView>(R.id.layScroll).scrollTo(0, 0)
        } else {
            // 未登录
            view!!.findViewById<ImageView>(R.id.vAvatar).setImageResource(R.mipmap.default_avatar_183_test)
            // When logged out, the header shows a fixed avatar and the "未登录" label. The balance is
            // hidden and reset to "0", so the previous user's amount is not left in the view.
            view!!.findViewById<TextView>(R.id.vDisplayName).text = "未登录"
            view!!.findViewById<TextView>(R.id.vWalletBalance).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.vWalletBalance).text = "0"
            view!!.findViewById<ScrollView>(R.id.layScroll).scrollTo(0, 0)
        }
    }

    /**
     * Activity results reach the Tencent SDK here so that QQ share outcomes get back to
     * qqShareListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request and result codes are logged before any routing, which helps trace results
        // that Tencent does not handle.
        logd("main profile fragment onActivityResult  requestCode[${requestCode}]   resultCode[${resultCode}]")

        // qq分享回调
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        // onActivityResultData has already been called for every result. When requestCode equals
        // 10100 and resultCode is one of the three listed values, handleResultData is also called
        // with the same data and listener.
        if (requestCode == 10100) {
            if (resultCode == 10103
                || resultCode == 10104
                || resultCode == 11103) {
                Tencent.handleResultData(data, qqShareListener)
            }
        }
    }
}
