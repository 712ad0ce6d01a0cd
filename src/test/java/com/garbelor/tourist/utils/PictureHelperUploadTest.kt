/*
 * Runs one upload end to end: fetch a token, write a temp file of known bytes, upload it, then
 * compare byte for byte with what the server holds. The comparison looks the file up by the last
 * path segment of the returned URL.
 */
package com.garbelor.tourist.utils

import com.garbelor.tourist.TestBackend
import com.garbelor.tourist.api.ApiServiceImpl
import com.garbelor.tourist.api.resp.PictureUploadTokenInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * PictureHelper's Qiniu upload, pointed at the backend stand-in by Candy.uploadHost, stores the picture under the key
 * that the returned URL names.
 */
@RunWith(RobolectricTestRunner::class)
class PictureHelperUploadTest {

    @Test
    fun anUploadedPictureIsStoredUnderTheKeyItsUrlNames() {
        val server = TestBackend.server
        TestBackend.signIn()
        // The token is requested after signIn, and the same token is handed to
        // PictureHelper.upload.
        val ti = ApiServiceImpl.get().apiService.queryUploadToken().blockingFirst().extraReal() as PictureUploadTokenInfo
        val bytes = "picture".toByteArray()
        val file = File.createTempFile("avatar", ".jpg").apply { writeBytes(bytes) }
        var url: String? = null
        PictureHelper.upload(file.path, ti).subscribe { url = it }
        // url is set inside the subscribe callback, so the test polls for it instead of reading it
        // straight away.
        TestBackend.waitFor("the upload") { url != null }
        // For a URL ending in /k1, the key looked up is k1.
        assertArrayEquals(bytes, server.file(url!!.substringAfterLast('/')))
    }
}
