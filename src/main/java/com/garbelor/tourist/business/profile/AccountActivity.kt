/*
 * Account screen with a logout row and a row that opens the unregister screen. On creation it
 * measures the Tiny compression folder and the Glide photo cache folder with
 * Candy.calcFolderLength. It only logs those sizes, next to a fixed zero for the HTTP cache.
 * Logout first sends the server logout request while a loading dialog is shown. Only after that
 * request succeeds does it sign out of RongIM, delete the JPush alias, clear the app's current
 * user and close the screen.
 */
package com.garbelor.tourist.business.profile

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.LinearLayout
import cn.jpush.android.api.JPushInterface
import com.bumptech.glide.Glide
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.Candy
import com.garbelor.tourist.R
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.logd
import com.garbelor.tourist.startActivity
import com.zxy.tiny.core.FileKit
import io.rong.imlib.RongIMClient

@SuppressLint("SetTextI18n")
class AccountActivity : BaseActivity() {

  private val UNIT = 1024f

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.account_activity)

    val httpCacheSize = 0L
    val tinyCacheSize = Candy.calcFolderLength(FileKit.getDefaultFileCompressDirectory())
    val glideCacheSize = Candy.calcFolderLength(Glide.getPhotoCacheDir(this))
    logd(this, "#httpCacheSize $httpCacheSize #tinyCacheSize $tinyCacheSize #glideCacheSize $glideCacheSize")

    findViewById<LinearLayout>(R.id.layExit).setOnClickListener {
      requestLogout()
    }

    findViewById<LinearLayout>(R.id.layUnregister).setOnClickListener {
      startActivity(this@AccountActivity, UnregisterActivity::class.java)
    }

  }

  private fun requestLogout() {
    // All local sign-out steps run only inside onSuccess, so the RongIM, JPush and current-user
    // state stay as they were unless the server request succeeds.
    requestSchedulers(requester().logout())
        .attach(this)
        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
          override fun onSuccess(o: EmptyEntity) {
            logd(this, "ApiServiceImpl RongIMClient.logout")
            RongIMClient.getInstance().logout()
            logd(this, "ApiServiceImpl JPushInterface.deleteAlias 1")
            JPushInterface.deleteAlias(App.get(), 1)
            // This is cleared after the IM and push sign-outs and before finish, so any code that
            // reads App.get().currentUser afterwards sees null.
            App.get().currentUser = null
            this@AccountActivity.finish()
          }
        }.ui(ReqUi().loadingDialog(this, "正在退出登录")))
  }
}
