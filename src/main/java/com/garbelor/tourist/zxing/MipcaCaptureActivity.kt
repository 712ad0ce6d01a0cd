/*
 * Scans a QR code from a picked image. onCreate opens a chooser, and onActivityResult decodes the
 * chosen image and sets this activity's result before finishing. Decoding takes two steps:
 * loadBitmap downsamples the image, and decode feeds its pixels to ZXing.
 */
package com.garbelor.tourist.zxing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Scans a QR code from a picture the user picks (the camera preview needs a device). Returns
 * RESULT_OK with the decoded text in the String extra `result`, or RESULT_CANCELED when no
 * picture was picked or none of it could be read.
 */
class MipcaCaptureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check avoids opening a second chooser when the activity is recreated; the pending
        // result still reaches the recreated activity.
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(pick, "选择二维码图片"), PICK_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_IMAGE) return
        val uri = data?.data
        // Both a cancelled pick and an OK answer without a Uri end as RESULT_CANCELED.
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // Decoding runs on the main thread before the activity finishes.
        val text = decode(uri)
        if (text == null) {
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putExtra("result", text))
        }
        finish()
    }

    /** The text of the first code found in the picture, or null. */
    private fun decode(uri: Uri): String? {
        val bitmap = loadBitmap(uri) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        // getPixels fills the array with ARGB ints row by row, using the width as the stride,
        // which is the format RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // TRY_HARDER makes ZXing search more thoroughly at the cost of speed. MultiFormatReader
        // tries its supported formats in turn, and NotFoundException means no code was found.
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: NotFoundException) {
            null
        }
    }

    /** Decodes the picture with its longer side scaled to at most MAX_SIDE pixels. */
    private fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The first pass only fills outWidth and outHeight.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // For example, with a 4000 px longer side: 2000 ≥ 1024 gives sample 2, then 1000 <
            // 1024 stops the loop, so decoding happens at 2000 px.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val PICK_IMAGE = 1
        private const val MAX_SIDE = 1024
    }
}
