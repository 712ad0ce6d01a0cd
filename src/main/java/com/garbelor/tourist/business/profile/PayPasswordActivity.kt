/*
 * Shows the pay password entry layout, and tapping submit only opens PhoneVerifyActivity; nothing
 * else is read or stored here.
 */
package com.garbelor.tourist.business.profile

import android.os.Bundle
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.business.account.PhoneVerifyActivity
import com.garbelor.tourist.startActivity
import kotlinx.android.synthetic.main.pay_password_activity.*

/**
 * 支付密码（入口）
 */
class PayPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_password_activity)

        vSubmit.setOnClickListener {
            startActivity(PhoneVerifyActivity::class.java)
        }
    }
}
