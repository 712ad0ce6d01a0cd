/*
 * Lets the current user complete a profile of avatar, nickname and gender, then submits it.
 * Nickname and gender edits are held in two fields and are copied into the app's current user only
 * after the editTouristInfo request succeeds. The avatar is written to the current user as soon as
 * AccountAvatarSetActivity returns a URL, so the submit step reads it from there. The nickname
 * comes back through onActivityResult and the gender from a bottom sheet, and
 * refreshPersonProperties seeds both fields from the current user when the screen is created.
 */
package com.garbelor.tourist.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bumptech.glide.Glide
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.business.PropertyEditActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.SheetDialog
import kotlinx.android.synthetic.main.account_info_complete_activity.*

class AccountInfoCompleteActivity : BaseActivity() {
    // Pending nickname, which is null until refreshPersonProperties finds a current user; a null
    // or blank value blocks submission.
    private var inputNickname: String? = null
    // Pending gender constant; if it is still null at submit time, the request sends
    // GENDER_FEMALE.
    private var inputGender: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_info_complete_activity)

        layAvatar.setOnClickListener {
            // The avatar picker opens only when a current user exists, and it receives that user's
            // icon under the key "pictureUrl".
            App.get().currentUser?.apply {
                startActivityForResult(
                    AccountAvatarSetActivity::class.java,
                    RequestCode.AVATAR_PICTURE,
                    arrayOf("pictureUrl"),
                    arrayOf("" + icon)
                )
            }
        }

        layNickname.setOnClickListener {
            // The editor gets the shown nickname and a max length of 20, and "nickname" is sent as
            // the action that onActivityResult checks for.
            startActivityForResult(
                PropertyEditActivity::class.java,
                RequestCode.PROPERTY_EDIT,
                arrayOf("title", "content", "maxLength", "action"),
                arrayOf("设置昵称", vNickname.text.toString(), "" + 20, "nickname")
            )
        }

        layGender.setOnClickListener {
            SheetDialog.Builder(this)
                .addMenu("男") { dialog, _ ->
                    dialog.dismiss()
                    // The pending gender changes only when the choice differs from the shown text,
                    // so picking the current value does nothing.
                    if (vGender.text != "男") {
                        vGender.text = "男"
                        inputGender = GuideInfo.GENDER_MALE
                    }
                }
                .addMenu("女") { dialog, _ ->
                    dialog.dismiss()
                    if (vGender.text != "女") {
                        vGender.text = "女"
                        inputGender = GuideInfo.GENDER_FEMALE
                    }
                }
                .create().show()
        }

        // The title menu button submits the profile, and the ?. calls skip the binding if layTitle
        // or vMenu is null.
        layTitle?.vMenu?.setOnClickListener {
            requestCompletePersonInfo()
        }

        refreshPersonProperties()
    }

    private fun refreshPersonProperties() {
        App.get().currentUser?.apply {
            icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.default_picture_circle)
            vNickname.text = nickName
            inputNickname = nickName
            // Every gender other than GENDER_MALE is shown as female, but the raw value is kept in
            // inputGender.
            vGender.text = if (gender == GuideInfo.GENDER_MALE) "男" else "女"
            inputGender = gender
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            // Only an OK result whose action is "nickname" is used; any other editor result with
            // this request code is ignored.
            if (resultCode == Activity.RESULT_OK && "nickname" == data?.getStringExtra("action")) {
                val nickname = data.getStringExtra("result")
                if (vNickname.text != nickname) {
                    vNickname.text = nickname
                    inputNickname = nickname
                }
            }
        } else if (requestCode == RequestCode.AVATAR_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                App.get().currentUser?.let { user ->
                    val url = data?.getStringExtra("pictureUrl")
                    // A null or empty URL is ignored, so the previous avatar stays.
                    if (url.isNullOrEmpty().not()) {
                        user.icon = url
                        App.get().currentUser = user
                        Glide.with(this).load(user.icon)
                            .apply(GlideOptions.Circle)
                            .into(vAvatar)
                    }
                }
            }
        }
    }

    private fun requestCompletePersonInfo() {
        // isNullOrBlank rejects null, empty and whitespace-only nicknames before any request is
        // sent.
        if (inputNickname.isNullOrBlank()) {
            toast("昵称不能为空")
            return
        }
        (inputNickname ?: "").let { nickName ->
            val inputIcon = App.get().currentUser?.icon ?: ""
            val inputG = inputGender ?: GuideInfo.GENDER_FEMALE
            // The request runs with a loading dialog, and on success the pending values are copied
            // into the current user before finish is posted through asyncTask.
            requester(this).editTouristInfo(nickName, inputIcon, inputG)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(t: EmptyEntity) {
                        App.get().currentUser?.let { user ->
                            user.nickName = nickName
                            user.gender = inputG
                            App.get().currentUser = user
                        }
                        asyncTask(this@AccountInfoCompleteActivity, Runnable {
                            finish()
                        })
                    }
                }.ui(ReqUi().loadingDialog(this, "资料完善中")))
        }
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }
}
