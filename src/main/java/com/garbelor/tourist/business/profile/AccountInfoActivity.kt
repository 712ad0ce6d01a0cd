/*
 * Shows the current user's avatar, nickname, phone and gender, all read from
 * App.get().currentUser. The same refresh routine runs once in onCreate and again whenever a
 * PERSON_PROPERTIES_REFRESH bus event arrives, so changes made on other screens appear here
 * without reopening the page. The title menu opens the edit screen, the avatar opens an image
 * viewer, and the phone row opens phone binding. The resume and pause hooks report this page's
 * start and end to analytics.
 */
package com.garbelor.tourist.business.profile

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Bus
import com.garbelor.tourist.BusEvent
import com.garbelor.tourist.R
import com.garbelor.tourist.analyticsOnPageEnd
import com.garbelor.tourist.analyticsOnPageStart
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.business.account.AccountInfoEditActivity
import com.garbelor.tourist.business.account.AccountPhoneBindActivity
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.utils.GlideOptions

class AccountInfoActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_info_activity)

        layTitle?.vMenu?.apply {
            // Ripple drawables need API 21, so older devices keep the default menu background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundResource(R.drawable.black_ripple)
            }
            setOnClickListener { this.startActivity(AccountInfoEditActivity::class.java) }
        }

        findViewById<ImageView>(R.id.vAvatar).setOnClickListener {
            val url = App.get().currentUser?.icon
            // With no user or an empty icon URL, tapping the avatar does nothing.
            if (!url.isNullOrEmpty()) {
                // The viewer gets index 0 mapped to the avatar view, matching the single image URI
                // in the list passed beside it.
                val views = SparseArray<ImageView>()
                views.put(0, findViewById(R.id.vAvatar))
                iwHelper().show(findViewById(R.id.vAvatar),
                        views,
                        listOf(Uri.parse(App.get().currentUser?.icon)))
            }
        }

        findViewById<LinearLayout>(R.id.layPhone).setOnClickListener {
            val phone = App.get().currentUser?.telephone
            // The binding screen opens only when no phone is stored; once a number exists, the row
            // ignores taps.
            if (phone.isNullOrEmpty()) {
                this@AccountInfoActivity.startActivity(AccountPhoneBindActivity::class.java)
            }
        }

        refreshPersonProperties()
    }

    private fun refreshPersonProperties() {
        // When there is no current user, nothing is filled in and the layout's defaults stay
        // visible.
        App.get().currentUser?.run {
            findViewById<ImageView>(R.id.vAvatar).visibility = View.VISIBLE
            asImageInto(icon, findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, R.drawable.default_picture_circle)
            findViewById<TextView>(R.id.vDisplayName).text = nickName
            // Each refresh scrolls the page back to the top.
            findViewById<ScrollView>(R.id.layScroll).scrollTo(0, 0)
            findViewById<TextView>(R.id.vPhone).text = telephone
            // Only gender value 1 gets the first label; 0, unknown or any other value falls to the
            // second.
            findViewById<TextView>(R.id.vGender).text = if (gender == 1) "男" else "女"
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        // The base class handles the event first, then a profile-refresh event reloads the fields.
        super.handleBusEventImpl(event)
        if (event.act == Bus.PERSON_PROPERTIES_REFRESH) {
            refreshPersonProperties()
        }
    }

    override fun onResume() {
        super.onResume()
        // The same page name is used in onPause, so each start is paired with a matching end.
        analyticsOnPageStart(this, "个人信息")
    }

    override fun onPause() {
        super.onPause()
        analyticsOnPageEnd(this, "个人信息")
    }

}
