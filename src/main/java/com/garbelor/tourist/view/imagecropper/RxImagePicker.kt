/*
 * Starts the album or the camera through a headless ResultFragment and turns the answer into an
 * Observable. The public calls build an intent and pass it to startForResult. That call attaches
 * the fragment, starts the intent and emits once when the result is OK, then completes. Bitmap
 * work in decode runs on the io scheduler, and the result is observed back on the main thread.
 */
package com.garbelor.tourist.view.imagecropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Picks pictures from the album or the camera through the system apps and emits the result. A
 * headless fragment starts the other app and receives its answer; when the user backs out the
 * Observable completes without a value. Bitmaps are cut to the asked size (centre crop) or
 * scaled to fit in it.
 */
class RxImagePicker(private val activity: FragmentActivity) {

    /**
     * Height of the translucent status bar over the activity. The system apps draw their own
     * screens, so the picker keeps the value but does not lay anything out with it.
     */
    private var translucentStatusHeight = 0

    /**
     * Returns this so the call can be chained after the constructor.
     */
    fun setTranslucentStatusHeight(height: Int): RxImagePicker {
        translucentStatusHeight = height
        return this
    }

    /** One picture from the album, as a bitmap of width x height. */
    fun queryAlbum(title: String, width: Int, height: Int, crop: Boolean): Observable<Bitmap> {
        val pick = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The chooser's title is the only visible use of title. An OK answer without a data Uri
        // becomes an error, not an empty completion.
        return startForResult(Intent.createChooser(pick, title))
            .map { it.data ?: throw IllegalStateException("no picture returned") }
            .observeOn(Schedulers.io())
            .map { decode(it, width, height, crop) }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /** A new photo from the camera, as a bitmap of width x height. The title is not shown: the camera app has its own screen. */
    fun takeCamera(title: String, width: Int, height: Int, crop: Boolean): Observable<Bitmap> =
        takeCamera()
            .observeOn(Schedulers.io())
            .map { decode(it, width, height, crop) }
            .observeOn(AndroidSchedulers.mainThread())

    /** A new photo from the camera, saved to a file in the cache directory, as its Uri. */
    fun takeCamera(): Observable<Uri> = Observable.defer {
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used then.
        val dir = activity.externalCacheDir ?: activity.cacheDir
        // The timestamp gives each shot a new file. Observable.defer computes it again on every
        // subscription.
        val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
        // The authority string must match a FileProvider declared for the file's directory, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With EXTRA_OUTPUT the camera writes to the given Uri, so the Uri known beforehand is
        // emitted rather than anything read from the result data.
        startForResult(intent).map { uri }
    }

    /** Up to max pictures from the album, as their Uris. */
    fun queryMulti(max: Int): Observable<List<Uri>> {
        val intent = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1)
        return startForResult(intent).map<List<Uri>> { data ->
            val list = mutableListOf<Uri>()
            // Several picks arrive in clipData and a single pick in data. If neither is present,
            // the list is empty.
            val clip = data.clipData
            if (clip != null) {
                // For example, 5 picks with max 3 keep the first 3.
                for (i in 0 until Math.min(clip.itemCount, max)) list.add(clip.getItemAt(i).uri)
            } else {
                data.data?.let { list.add(it) }
            }
            list
        }
    }

    /** Starts the intent from a headless fragment; emits the returned data when the result is OK. */
    private fun startForResult(intent: Intent): Observable<Intent> = Observable.create { emitter ->
        val fm = activity.supportFragmentManager
        val fragment = ResultFragment()
        // commitNow attaches the fragment synchronously, because the fragment must be added before
        // it can call startActivityForResult below.
        fm.beginTransaction().add(fragment, TAG).commitNow()
        // Disposing before the answer arrives removes the fragment, unless the state is already
        // saved and a transaction would fail.
        emitter.setCancellable {
            if (fragment.isAdded && !fm.isStateSaved) fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        // A cancelled or failed answer only completes. An OK answer with null data emits an empty
        // Intent, which queryAlbum then turns into its "no picture returned" error.
        fragment.callback = { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) emitter.onNext(data ?: Intent())
            emitter.onComplete()
        }
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes with a
     * power-of-two inSampleSize. The result is then centre-cropped to exactly w x h, or scaled
     * down to fit inside w x h.
     */
    private fun decode(uri: Uri, width: Int, height: Int, crop: Boolean): Bitmap {
        val resolver = activity.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalStateException("not a picture: $uri")

        // Without a target size the picture is bounded by the screen.
        val dm = activity.resources.displayMetrics
        val w = if (width > 0) width else dm.widthPixels
        val h = if (height > 0) height else dm.heightPixels
        var sample = 1
        // Halves while both halved sides still reach the target. For example, 4000x3000 with a
        // 1080x1080 target gives sample 2, because 2000 and 1500 reach 1080 but 1000 does not.
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2
        val src = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalStateException("not a picture: $uri")

        return if (crop) {
            // The larger ratio makes the scaled image cover the whole target. Continuing the
            // example with 2000x1500: scale is max(0.54, 0.72) = 0.72, so the crop is 1500x1500
            // taken from x = 250, y = 0, then scaled to 1080x1080.
            val scale = Math.max(w.toFloat() / src.width, h.toFloat() / src.height)
            val cw = Math.min(src.width, Math.round(w / scale))
            val ch = Math.min(src.height, Math.round(h / scale))
            val cropped = Bitmap.createBitmap(src, (src.width - cw) / 2, (src.height - ch) / 2, cw, ch)
            val result = Bitmap.createScaledBitmap(cropped, w, h, true)
            // Bitmap.createBitmap and createScaledBitmap may hand back their input unchanged, so a
            // bitmap is recycled only when it is not the one returned.
            if (cropped !== src && cropped !== result) cropped.recycle()
            if (src !== result) src.recycle()
            result
        } else {
            // Capped at 1 so the image is never enlarged. For example, 2000x1500 into 1080x1920
            // gives scale 0.54 and a 1080x810 result. The max(1, …) keeps a side from rounding to
            // 0.
            val scale = Math.min(1f, Math.min(w.toFloat() / src.width, h.toFloat() / src.height))
            if (scale >= 1f) src
            else Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.width * scale)), Math.max(1, Math.round(src.height * scale)), true)
                .also { if (it !== src) src.recycle() }
        }
    }

    /** Receives the other app's answer and removes itself. */
    class ResultFragment : Fragment() {
        internal var callback: ((Int, Intent?) -> Unit)? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Results for other request codes pass through untouched.
            if (requestCode != REQUEST_CODE) return
            fragmentManager?.run { if (!isStateSaved) beginTransaction().remove(this@ResultFragment).commitAllowingStateLoss() }
            val cb = callback
            // The callback is cleared before it is invoked, so each answer reaches the emitter
            // once.
            callback = null
            cb?.invoke(resultCode, data)
        }
    }

    companion object {
        private const val TAG = "RxImagePicker"
        private const val REQUEST_CODE = 0x5A1
    }
}
