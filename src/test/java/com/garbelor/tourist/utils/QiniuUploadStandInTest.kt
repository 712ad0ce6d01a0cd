package com.garbelor.tourist.utils

import android.app.Application
import com.garbelor.tourist.server.BackendServer
import com.google.gson.JsonParser
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The served Qiniu SDK, pointed at the backend stand-in's upload host as PictureHelper points it, stores the file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QiniuUploadStandInTest {
    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = BackendServer(0)
    }

    @After
    fun stop() = server.stop()

    private fun uploadToken(): String {
        val cookies = ArrayList<Cookie>()
        val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
                cookies.addAll(list)
            }

            override fun loadForRequest(url: HttpUrl) = cookies
        }).build()
        fun post(path: String, vararg f: Pair<String, String>) = JsonParser().parse(client.newCall(Request.Builder().url(server.url() + path)
                .post(FormBody.Builder().apply { f.forEach { add(it.first, it.second) } }.build()).build()).execute().body()!!.string()).asJsonObject
        post("smsCode/getMobileCode", "mobile" to "13500000001", "type" to "1")
        post("account/register", "platformId" to "13500000001", "password" to "abc12345", "smsCode" to server.smsCode("13500000001"))
        return post("client/getUploadToken")["data"].asJsonObject["token"].asString
    }

    @Test
    fun theSdkUploadsToTheStandInAndGetsTheKeyBack() {
        val bytes = "picture".toByteArray()
        val manager = UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(server.uploadHost()))).useHttps(false).build())
        val info = manager.syncPut(bytes, null, uploadToken(), null)
        assertTrue(info.toString(), info.isOK)
        assertArrayEquals(bytes, server.file(info.response.getString("key")))
    }
}
