/*
 * Lets the signed-in user edit the avatar, nickname and gender held in App.get().currentUser. The
 * avatar and nickname rows open other activities for a result, which onActivityResult then
 * applies, while gender is picked from a sheet dialog. Nickname and gender changes go through
 * requestEditPersonInfo, which sends the full nickname, icon and gender set to editTouristInfo and
 * writes the changed field into currentUser only after the server succeeds. The avatar result is
 * written straight into currentUser without calling that request. refreshPersonProperties fills
 * the views from currentUser once, during onCreate.
 */
package com.garbelor.tourist.business.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.tourist.App
import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R
import com.garbelor.tourist.RequestCode
import com.garbelor.tourist.asImageInto
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.startActivityForResult
import com.garbelor.tourist.toast
import com.garbelor.tourist.api.ReqUi
import com.garbelor.tourist.api.SimpleObserver
import com.garbelor.tourist.api.attach
import com.garbelor.tourist.api.requestSchedulers
import com.garbelor.tourist.api.requester
import com.garbelor.tourist.api.resp.EmptyEntity
import com.garbelor.tourist.api.resp.GuideInfo
import com.garbelor.tourist.business.PropertyEditActivity
import com.garbelor.tourist.utils.GlideOptions
import com.garbelor.tourist.view.SheetDialog

class AccountInfoEditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_info_edit_activity)

        // 头像
        findViewById<LinearLayout>(R.id.layAvatar).setOnClickListener {
            // With no current user the click does nothing.
            App.get().currentUser?.run {
                // The current icon, or an empty string, is passed under "pictureUrl", and the
                // chosen URL returns under the same key with RequestCode.AVATAR_PICTURE.
                startActivityForResult(AccountAvatarSetActivity::class.java,
                        RequestCode.AVATAR_PICTURE, arrayOf("pictureUrl"), arrayOf(icon ?: ""))
            }
        }

        // 昵称
        findViewById<LinearLayout>(R.id.layNickname).setOnClickListener {
            App.get().currentUser?.run {
                // The "action" value "nickname" comes back in the result intent, and
                // onActivityResult uses it to route the returned text.
                startActivityForResult(PropertyEditActivity::class.java,
                        RequestCode.PROPERTY_EDIT, arrayOf("title", "content", "maxLength", "action"),
                        arrayOf("设置昵称", nickName ?: "", "20", "nickname"))
            }
        }

        // 性别
        findViewById<LinearLayout>(R.id.layGender).setOnClickListener {
            // 选择性别
            SheetDialog.Builder(this).addMenu("男") { dialog, _ ->
                dialog.dismiss()
                // Comparing with the displayed text means picking the gender already shown sends
                // no request. The label changes at once, but currentUser changes only in
                // onSuccess.
                if (findViewById<TextView>(R.id.vGender).text != "男") {
                    findViewById<TextView>(R.id.vGender).text = "男"
                    // The request runs through asyncTask with a 200 ms argument.
                    asyncTask(this@AccountInfoEditActivity, Runnable {
                        requestEditPersonInfo("gender", GuideInfo.GENDER_MALE.toString())
                    }, 200)
                }
            }.addMenu("女") { dialog, _ ->
                dialog.dismiss()
                if (findViewById<TextView>(R.id.vGender).text != "女") {
                    findViewById<TextView>(R.id.vGender).text = "女"
                    asyncTask(this, Runnable {
                        requestEditPersonInfo("gender", GuideInfo.GENDER_FEMALE.toString())
                    }, 200)
                }
            }.create().show()
        }

        refreshPersonProperties()
    }

    // 刷新界面显示
    private fun refreshPersonProperties() {
        // When there is no current user, the views keep their layout defaults.
        App.get().currentUser?.let {
            // 头像
            Glide.with(this).load(it.icon).apply(RequestOptions().centerCrop().circleCrop())
                    .into(findViewById<ImageView>(R.id.vAvatar))

            // 昵称
            findViewById<TextView>(R.id.vNickname).text = it.nickName

            // 性别
            findViewById<TextView>(R.id.vGender).text = if (it.gender == GuideInfo.GENDER_MALE) "男" else "女"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) { // 自定义属性修改
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Only the "nickname" action is handled, and other action values are ignored.
                    when (data?.getStringExtra("action")) {
                        "nickname" -> {
                            val nickname = data?.getStringExtra("result")
                            // An unchanged nickname sends nothing. Inside the task, a null or
                            // blank result only shows a toast and leaves the label and currentUser
                            // as they were.
                            if (findViewById<TextView>(R.id.vNickname).text != nickname) {
                                asyncTask(this@AccountInfoEditActivity, Runnable {
                                    when {
                                        nickname.isNullOrBlank() -> {
                                            toast("昵称不能为空")
                                        }
                                        else -> {
                                            findViewById<TextView>(R.id.vNickname).text = nickname
                                            requestEditPersonInfo("nickName",
                                                    findViewById<TextView>(R.id.vNickname).text.toString())
                                        }
                                    }
                                }, 200)
                            }
                        }
                    }
                }
            }
        } else if (requestCode == RequestCode.AVATAR_PICTURE) { // 头像修改
            when (resultCode) {
                Activity.RESULT_OK -> {
                    App.get().currentUser?.let {
                        val iconUrl: String? = data?.getStringExtra("pictureUrl")
                        // A null or empty URL leaves the avatar unchanged.
                        if (!iconUrl.isNullOrEmpty()) {
                            it.icon = iconUrl
                            // The edited object is written back through the currentUser setter
                            // before the new icon is loaded as a circle, with a default
                            // placeholder.
                            App.get().currentUser = it
                            it.icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle,
                                    R.drawable.default_picture_circle)
                        }
                    }
                }
            }
        }
    }

    /**
     * key is expected to be "nickName" or "gender", and other keys resend the stored values. The
     * API takes all three fields, so the unedited ones come from currentUser. For example, key
     * "nickName" with value "Tom" sends ("Tom", the current icon or "", the current gender or
     * GENDER_FEMALE). For "gender", value must parse as an Int, or toInt throws.
     */
    internal fun requestEditPersonInfo(key: String, value: String) {
        val nickname: String = if (key == "nickName") value else App.get().currentUser?.nickName ?: ""
        val icon: String = App.get().currentUser?.icon ?: ""
        val gender: Int = if (key == "gender") value.toInt() else App.get().currentUser?.gender
                ?: GuideInfo.GENDER_FEMALE
        // The request is bound to this activity by attach and shows a loading dialog while it
        // runs.
        requester(this)
                .editTouristInfo(nickname, icon, gender)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    // The local profile changes only here, so a failed request leaves currentUser
                    // holding the old values.
                    override fun onSuccess(it: EmptyEntity) {
                        App.get().currentUser?.let {
                            when (key) {
                                "gender" -> it.gender = value.toInt()
                                "nickName" -> it.nickName = value
                            }
                            App.get().currentUser = it
                        }
                    }
                }.ui(ReqUi().loadingDialog(this, "资料修改中")))
    }
}
