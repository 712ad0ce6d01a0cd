/*
 * Wallet balance screen that shows the current user's balance and links to the recharge,
 * withdrawal log and pay-password screens. On creation it sets up the shared-element transition on
 * Lollipop and above and shows the balance from App.get().currentUser. It then asks the server
 * whether a pay password exists. The refresh icon only posts PUSH_REFRESH_PERSON_INFO, and the
 * label is rewritten when a PERSON_PROPERTIES_REFRESH event arrives. Page analytics start in
 * onResume and end in onPause.
 */
package com.garbelor.tourist.business.profile

import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.HasPayPasswordInfo
import com.garbelor.tourist.currUser
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.view.transition.TransitionUtils

class BalanceActivity : BaseActivity() {

  /**
   * This stays null until requestHasPayPassword succeeds, and while it is null, taps on the
   * pay-password row do nothing.
   */
  private var hasPayPassword: Boolean? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.balance_activity)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.sharedElementEnterTransition = TransitionUtils.makeWalletBalanceSharedElementEnterTransition()
      window.sharedElementExitTransition = window.sharedElementEnterTransition
      setEnterSharedElementCallback(WalletBalanceEnterSharedElementCallback(this))
    }

    //充值
    findViewById<LinearLayout>(R.id.layRecharge).setOnClickListener {
      startActivity(this@BalanceActivity, RechargeActivity::class.java)
    }
    //提现明细
    findViewById<LinearLayout>(R.id.layWithdrawLog).setOnClickListener {
      startActivity(this@BalanceActivity, BalanceLogActivity::class.java)
    }
    // 支付密码
    findViewById<LinearLayout>(R.id.layPayPassword).setOnClickListener {
      hasPayPassword?.let {
        if (it) {
          startActivity(this@BalanceActivity, PayPasswordActivity::class.java)
        } else {
          startActivity(
              this@BalanceActivity,
              PayPasswordSetActivity::class.java,
              mapOf("action" to "setPayPassword")
          )
        }
      }
    }

    findViewById<ImageView>(R.id.vBalanceRefresh).setOnClickListener {
      postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
    }

    // The !! throws if no user is logged in, so this screen needs a current user before it opens.
    findViewById<TextView>(R.id.vBalance).text = App.get().currentUser!!.balance

    requestHasPayPassword()
  }

  private fun requestHasPayPassword() {
    requestSchedulers(requester().hasPayPassword())
        .attach(this)
        .subscribe(object : SimpleObserver<HasPayPasswordInfo, HasPayPasswordInfo>() {
          override fun onSuccess(o: HasPayPasswordInfo) {
            // Only an isPayPassword value of 1 counts as set. A value of 0, or any other value,
            // sends the row to PayPasswordSetActivity with action=setPayPassword.
            hasPayPassword = o.isPayPassword == 1
          }
        })
  }

  override fun handleBusEventImpl(event: BusEvent) {
    super.handleBusEventImpl(event)
    when (event.act) {
      Bus.WALLET_PAY_PASSWORD_SET -> {
        // This is set locally when a password is created elsewhere, so the next tap opens
        // PayPasswordActivity without a new request.
        hasPayPassword = true
      }
      Bus.PERSON_PROPERTIES_REFRESH -> {
        findViewById<TextView>(R.id.vBalance).text = this@BalanceActivity.currUser().balance
      }
    }
  }

  override fun onResume() {
    super.onResume()
    analyticsOnPageStart("我的钱包")
  }

  override fun onPause() {
    super.onPause()
    analyticsOnPageEnd("我的钱包")
  }
}
