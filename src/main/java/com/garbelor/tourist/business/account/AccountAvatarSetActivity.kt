/*
 * Lets the user pick a new avatar picture from the album or the camera, previews it and saves it
 * to the tourist profile. A tap on vUpload opens a sheet with two entries; each requests
 * permissions, then runs RxImagePicker sized to vPreview and, on a bitmap, stores it in bmpAvatar,
 * shows it and schedules upload. upload gets an upload token, compresses and uploads bmpAvatar,
 * then saveProperty writes the returned URL to the profile and finishes with that URL as the
 * result. A back press with a picked bitmap runs upload again instead of leaving.
 */
package com.garbelor.tourist.business.account

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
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
import com.garbelor.tourist.api.resp.PictureUploadTokenInfo
import com.garbelor.tourist.asyncTask
import com.garbelor.tourist.requestPermissions
import com.garbelor.tourist.setResultAndFinish
import com.garbelor.tourist.toastPicSubscribeUnhandledError
import com.garbelor.tourist.utils.PictureHelper
import com.garbelor.tourist.view.SheetDialog
import com.garbelor.tourist.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.account_avatar_set_activity.*

@SuppressLint("InlinedApi")
class AccountAvatarSetActivity : BaseActivity() {

    // Holds the last picked bitmap. It stays null until a picker emits, and onBackPressed and
    // upload both read it.
    var bmpAvatar: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_avatar_set_activity)

        // The current picture URL is optional; when it is absent or empty, the layout's default
        // preview stays in place.
        val pictureUrl = intent.getStringExtra("pictureUrl")
        if (pictureUrl?.isNotEmpty() == true) {
            Glide.with(this).load(pictureUrl).into(vPreview)
        }

        vUpload.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("从相册中选择", DialogInterface.OnClickListener { dialog,_ ->
                        requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                            // The sheet is dismissed once the permission answer arrives, whether
                            // or not access was granted.
                            dialog.dismiss()
                            // The consumer gets true only when access is granted; otherwise
                            // nothing else happens and the sheet just closes.
                            if (it!!) {
                                // The crop is sized to vPreview's measured width and height, so
                                // the picked image fits the preview it replaces.
                                RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                        .queryAlbum("设置生活照", vPreview.width, vPreview.height, true)
                                        .attach(this)
                                        .subscribe(Consumer {
                                            bmpAvatar = it
                                            vPreview.setImageBitmap(it)
                                            // The upload starts after a 1000 ms delay rather than
                                            // inside the picker callback.
                                            asyncTask(this, Runnable { upload() }, 1000)
                                        },Consumer{
                                            toastPicSubscribeUnhandledError(it)
                                        })
                            }
                        })
                    })
                    .addMenu("拍一张", DialogInterface.OnClickListener { dialog, _ ->
                        requestPermissions(this,
                                arrayOf(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                            dialog.dismiss()
                            if (it!!) {
                                // This branch works like the album branch, but it also needs the
                                // camera permission and captures a new photo with takeCamera.
                                RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                        .takeCamera("设置生活照", vPreview.width, vPreview.height, true)
                                        .attach(this)
                                        .subscribe(Consumer {
                                            bmpAvatar = it
                                            vPreview.setImageBitmap(it)
                                            asyncTask(this, Runnable { upload() }, 1000)
                                        },Consumer{
                                            toastPicSubscribeUnhandledError(it)
                                        })
                            }
                        })
                    })
                    .create()
                    .show()
        }

    }

    // While a bitmap is held, Back does not leave directly. The screen closes only through
    // saveProperty's success path, so a failed upload keeps the user here.
    override fun onBackPressed() {
        if (bmpAvatar != null) {
            upload()
        } else {
            super.onBackPressed()
        }
    }

    // This runs two requests in a row, because the compress and upload step needs the token
    // returned by queryUploadToken.
    private fun upload() {
        requester(this)
                .queryUploadToken()
                .requestSchedulers()
                .attach(this)
                .subscribe(object: SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(data: PictureUploadTokenInfo) {

                        // The compressed result is passed on through flatMap, so
                        // PictureHelper.upload runs only after compression emits.
                        PictureHelper.compress(bmpAvatar!!)
                                .flatMap { compressedUrl ->
                                    PictureHelper.upload(compressedUrl, data)
                                }.requestSchedulers()
                                .attach(this@AccountAvatarSetActivity)
                                .subscribe(Consumer {
                                    saveProperty(it)
                                }, io.reactivex.functions.Consumer {
                                    // upload failures are ignored
                                })

                    }
                }.ui(ReqUi().loadingDialog(this, "上传头像中")))
    }

    // The profile edit sends the current nickname and gender along with the new URL. With no
    // current user, they fall back to an empty nickname and gender 0.
    fun saveProperty(uploadedUrl: String) {
        requester(this)
                .editTouristInfo(App.get().getCurrentUser()?.nickName ?: "",
                        uploadedUrl,
                        App.get().getCurrentUser()?.gender ?: 0)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(data: EmptyEntity) {
                        // The result uses the same "pictureUrl" key that onCreate reads, so a
                        // caller can pass it back in when it opens this screen again.
                        setResultAndFinish(arrayOf("pictureUrl"), arrayOf(uploadedUrl))
                    }
                }.ui(ReqUi().loadingDialog(this, "我的头像设置中")))

    }

}
