/*
 * Presents a chosen guide for booking, showing the avatar and display name parsed from the JSON
 * string extra "guideInfo". The permission button opens the system's app-details settings for this
 * app. Cancel closes the screen, and submit passes the same guide, re-serialized, to
 * OrderCreateActivity.
 */
package com.garbelor.tourist.business.guide

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.startActivity
import com.garbelor.tourist.toJson
import com.garbelor.tourist.utils.GlideOptions

import kotlinx.android.synthetic.main.guide_book_activity.*

class GuideBookActivity : BaseActivity() {

    private lateinit var guideInfo: GuideInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_book_activity)

        // Parsed before any view is filled, since the avatar, name and submit action all read
        // guideInfo.
        guideInfo = fromJson(intent.getStringExtra("guideInfo"), GuideInfo::class.java)

        guideInfo.icon.asImageInto(vAvatar, GlideOptions.Circle, R.mipmap.default_avatar_183_test)
        vDisplayName.text = guideInfo.displayName()

        vPermission.setOnClickListener {
            // 跳转到应用程序页面
            val packageURI = Uri.parse("package:${App.get().packageName}")
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI))

        }

        vCancel.setOnClickListener { finish() }
        vSubmit.setOnClickListener {
            // Re-serialized under the same "guideInfo" key, so the next screen can parse it the
            // same way this one does.
            startActivity(OrderCreateActivity::class.java, mapOf("guideInfo" to toJson(guideInfo)))
        }
    }
}
