/*
 * Turns images into remote links in two steps. The compress overloads shrink a Uri, file path or
 * Bitmap with Tiny into a local file and emit its path. The upload overloads send such a file to
 * Qiniu with the token from a PictureUploadTokenInfo and emit the resulting link. Every method
 * returns a cold Observable that works only on subscription and then emits one string and
 * completes, or toasts a message and errors. A caller would typically flatMap a compress result
 * into upload, and by default upload progress is posted on Bus.PICTURE_UPLOADING with the file
 * path and percent.
 */
package com.garbelor.tourist.utils

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.garbelor.tourist.App
import com.garbelor.tourist.Bus
import com.garbelor.tourist.Candy
import com.garbelor.tourist.logd
import com.garbelor.tourist.postEvent
import com.garbelor.tourist.api.resp.PictureUploadTokenInfo
import com.zxy.tiny.Tiny
import com.zxy.tiny.callback.FileCallback
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.File

class PictureHelper {

    companion object {

        /** Qiniu's own upload hosts, or the host:port that the setting Candy.uploadHost names (the backend stand-in). */
        private fun uploadManager(): UploadManager = if (Candy.uploadHost.isEmpty()) UploadManager()
                else UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(Candy.uploadHost))).useHttps(false).build())

        /**
         * Uploads the local file at uploadUri.path. The default progress handler tags each event
         * with that path, so listeners can tell several uploads apart.
         */
        fun upload(uploadUri: Uri, ti: PictureUploadTokenInfo,
                   upProgressHandler: UpProgressHandler = UpProgressHandler { _, percent ->
                       postEvent(Bus.PICTURE_UPLOADING, uploadUri.path, percent)
                   }): Observable<String> {
            // Each subscription builds a new UploadManager and starts a fresh upload; nothing is
            // shared between calls.
            return Observable.create { s: ObservableEmitter<String> ->
                val upManager = uploadManager()
                // The key passed here is null, so the stored name is read back from the response's
                // key rather than chosen in this code.
                upManager.put(File(uploadUri.path), null, ti.token,
                        UpCompletionHandler { _, _, response ->
                            try {
                                val remoteUrl = "http://${ti.site}/${response.getString("key")}"
                                logd("PictureHelper upload resp $remoteUrl ${response.getString("key")}")
                                s.onNext(remoteUrl)
                                s.onComplete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Candy.toast("图片上传失败~[${uploadUri.path}]")
                                s.onError(e)
                            }
                        },
                        UploadOptions(null, null, false, upProgressHandler, null)
                )
            }
        }

        /**
         * Compresses the image behind uri into a file and emits that file's path, ready for
         * upload(String).
         */
        fun compress(uri: Uri): Observable<String> {
            return Observable.create { s: ObservableEmitter<String> ->
                Tiny.getInstance()
                        .source(uri)
                        .asFile()
                        .compress(object : FileCallback {
                            override fun callback(isSuccess: Boolean, outfile: String?, t: Throwable?) {
                                if (isSuccess) {
                                    s.onNext(outfile!!)
                                    s.onComplete()
                                } else {
                                    t?.printStackTrace()
                                    Toast.makeText(App.get(),
                                            "源文件受损或内存不足导致压缩失败，请重试或换一张\n$uri",
                                            Toast.LENGTH_SHORT)
                                            .show()
                                    // The error carries only the uri; the Throwable from Tiny is
                                    // printed but not passed on.
                                    s.onError(RuntimeException("PictureHelper uri compress failure $uri"))
                                }
                            }
                        })
            }
        }

        /**
         * Works like the Uri overload but takes the file path directly, which also becomes the tag
         * of the default progress events.
         */
        fun upload(uploadUrl: String, ti: PictureUploadTokenInfo,
                   upProgressHandler: UpProgressHandler = UpProgressHandler { _, percent ->
                       postEvent(Bus.PICTURE_UPLOADING, uploadUrl, percent)
                   }): Observable<String> {
            return Observable.create { s: ObservableEmitter<String> ->
                val upManager = uploadManager()
                upManager.put(File(uploadUrl), null, ti.token,
                        UpCompletionHandler { _, _, response ->
                            try {
                                val remoteUrl = "http://${ti.site}/${response.getString("key")}"
                                logd("PictureHelper upload resp $remoteUrl ${response.getString("key")}")
                                s.onNext(remoteUrl)
                                s.onComplete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Candy.toast("图片上传失败~[$uploadUrl]")
                                s.onError(e)
                            }
                        },
                        UploadOptions(null, null, false, upProgressHandler, null)
                )
            }
        }

        /**
         * originUrl is wrapped in File, so it must be a local path, not a web address.
         */
        fun compress(originUrl: String): Observable<String> {
            return Observable.create { s: ObservableEmitter<String> ->
                Tiny.getInstance()
                        .source(File(originUrl))
                        .asFile()
                        .compress(object : FileCallback {
                            override fun callback(isSuccess: Boolean, outfile: String?, t: Throwable?) {
                                if (isSuccess) {
                                    s.onNext(outfile!!)
                                    s.onComplete()
                                } else {
                                    t?.printStackTrace()
                                    Toast.makeText(App.get(),
                                            "源文件受损或内存不足导致压缩失败，请重试或换一张\n$originUrl",
                                            Toast.LENGTH_SHORT)
                                            .show()
                                    s.onError(RuntimeException("PictureHelper uri compress failure $originUrl"))
                                }
                            }
                        })
            }
        }

        /**
         * Compresses an in-memory Bitmap. The failure toast and error mention outfile because
         * there is no source path to show.
         */
        fun compress(originBitmap: Bitmap): Observable<String> {
            return Observable.create { s: ObservableEmitter<String> ->
                Tiny.getInstance()
                        .source(originBitmap)
                        .asFile()
                        .compress(object : FileCallback {
                            override fun callback(isSuccess: Boolean, outfile: String?, t: Throwable?) {
                                if (isSuccess) {
                                    // Unlike the other overloads, a missing output path on success
                                    // is emitted as an empty string instead of throwing.
                                    s.onNext(outfile ?: "")
                                    s.onComplete()
                                } else {
                                    t?.printStackTrace()
                                    Toast.makeText(App.get(),
                                            "源文件受损或内存不足导致压缩失败，请重试或换一张\n$outfile",
                                            Toast.LENGTH_SHORT)
                                            .show()
                                    s.onError(RuntimeException("PictureHelper bitmap compress failure $outfile"))
                                }
                            }
                        })
            }
        }
    }
}
