/*
 * Account security screen showing the last login telephone number and whether an open id is
 * stored. Both values are read from the "account" shared-preferences file through spReadString.
 * Its rows open password reset and unregistering.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.business.account.PwdResetActivity
import com.garbelor.tourist.spReadString
import com.garbelor.tourist.startActivity

class AccountSecurityActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.account_security_activity)

    val phone = spReadString(this, "account", "last_login_telephone")
    findViewById<TextView>(R.id.vPhoneNumber).text = phone

    val openId = spReadString(this, "account", "last_login_open_id")
    // An empty stored open id shows the unbound text, and any non-empty value shows the bound
    // text.
    findViewById<TextView>(R.id.vWechat).text = when (openId.isEmpty()) {
      true -> "未绑定"
      false -> "已绑定"
    }

    findViewById<LinearLayout>(R.id.layPwd).setOnClickListener {
      startActivity(
          this@AccountSecurityActivity,
          PwdResetActivity::class.java
      )
    }

    findViewById<LinearLayout>(R.id.layUnregister).setOnClickListener {
      startActivity(this@AccountSecurityActivity, UnregisterActivity::class.java)
    }
  }
}
