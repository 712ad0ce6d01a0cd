package com.garbelor.tourist.api

import com.garbelor.tourist.server.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test

/**
 * The backend stand-in (stubs/server) over plain HTTP, one rule per test.
 */
class BackendServerTest {
    private lateinit var server: BackendServer
    private val cookies = ArrayList<Cookie>()
    private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
            cookies.removeAll { c -> list.any { it.name() == c.name() } }
            cookies.addAll(list)
        }

        override fun loadForRequest(url: HttpUrl) = cookies.filter { it.expiresAt() > System.currentTimeMillis() }
    }).build()

    @Before
    fun start() {
        server = BackendServer(0)
    }

    @After
    fun stop() = server.stop()

    private fun post(path: String, vararg fields: Pair<String, String>): JsonObject {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val body = client.newCall(Request.Builder().url(server.url() + path).post(form).build()).execute().body()!!.string()
        return JsonParser().parse(body).asJsonObject
    }

    private fun register(phone: String, password: String): JsonObject {
        post("smsCode/getMobileCode", "s" to "", "areaCode" to "86", "mobile" to phone, "type" to "1", "userType" to "1")
        return post("account/register", "platformId" to phone, "password" to password, "smsCode" to (server.smsCode(phone) ?: ""),
                "client" to "1", "userType" to "1", "areaCode" to "86")
    }

    private fun err(o: JsonObject) = o["err"].asInt

    @Test
    fun registerNeedsTheIssuedCodeAndANewPhone() {
        post("smsCode/getMobileCode", "s" to "", "areaCode" to "86", "mobile" to "13800000001", "type" to "1", "userType" to "1")
        val wrong = if (server.smsCode("13800000001") == "000000") "111111" else "000000"
        assertEquals(BackendServer.ERR_SMS_CODE, err(post("account/register", "platformId" to "13800000001", "password" to "abc12345",
                "smsCode" to wrong, "areaCode" to "86")))
        assertEquals(BackendServer.ERR_OK, err(register("13800000001", "abc12345")))
        assertEquals(BackendServer.ERR_PHONE_TAKEN, err(post("smsCode/getMobileCode", "mobile" to "13800000001", "type" to "1")))
    }

    @Test
    fun loginChecksPasswordOrSmsCode() {
        register("13800000002", "abc12345")
        assertEquals(BackendServer.ERR_PASSWORD, err(post("account/login", "platformId" to "13800000002", "loginType" to "1", "password" to "nope")))
        val ok = post("account/login", "platformId" to "13800000002", "loginType" to "1", "password" to "abc12345")
        assertEquals("13800000002", ok["data"].asJsonObject["userObj"].asJsonObject["platformId"].asString)
        post("smsCode/getMobileCode", "mobile" to "13800000002", "type" to "2")
        assertEquals(BackendServer.ERR_OK, err(post("account/login", "platformId" to "13800000002", "loginType" to "2",
                "smsCode" to server.smsCode("13800000002"))))
    }

    @Test
    fun loginOnlyRequestsNeedTheSessionCookie() {
        assertEquals(BackendServer.ERR_EXPIRED_SESSION, err(post("client/getVisitorInfo", "userId" to "1")))
        register("13800000003", "abc12345")
        assertEquals("13800000003", post("client/getVisitorInfo")["data"].asJsonObject["visitorObj"].asJsonObject["telephone"].asString)
        post("client/logout")
        assertEquals(BackendServer.ERR_EXPIRED_SESSION, err(post("client/getVisitorInfo")))
    }

    @Test
    fun ordersChangeStateAndBalancePaymentNeedsPasswordAndBalance() {
        register("13800000004", "abc12345")
        val day = 24 * 3600L
        val start = System.currentTimeMillis() / 1000 + 2 * day // in seconds; guide 501 is free from day 1 to day 10
        val order = post("visitor/createOrder", "guideId" to "501", "startTime" to "$start", "endTime" to "${start + day}",
                "serverCharge" to "300", "additionalCosts" to "0", "visitorNum" to "2", "endLocation" to "", "explain" to "", "isCar" to "0")
        val no = order["data"].asJsonObject["orderInfo"].asJsonObject["order_no"].asString
        assertEquals(2, order["data"].asJsonObject["orderInfo"].asJsonObject["orderStatus"].asInt)
        assertEquals(BackendServer.ERR_PAY_PASSWORD, err(post("visitor/paymentOrder", "order_no" to no, "payType" to "3", "payPassword" to "123456")))
        post("client/setPayPassword", "payPassword" to "123456")
        assertEquals(BackendServer.ERR_BALANCE, err(post("visitor/paymentOrder", "order_no" to no, "payType" to "3", "payPassword" to "123456")))
        val list = post("order/getOrderList", "startIndex" to "0", "num" to "10", "status" to "1")["data"].asJsonObject["orderList"].asJsonArray
        assertEquals(no, list[0].asJsonObject["order_no"].asString)
        assertEquals(BackendServer.ERR_OK, err(post("visitor/visitorCancelOrder", "order_no" to no, "cancelReason" to "改期")))
        assertEquals(0, post("order/getOrderInfo", "order_no" to no)["data"].asJsonObject["orderInfo"].asJsonObject["orderStatus"].asInt)
    }

    @Test
    fun aRechargeCountsOnceItsPaymentIsNotified() {
        register("13800000007", "abc12345")
        val payInfo = post("visitor/createRecharge", "price" to "50", "payType" to "1")["data"].asJsonObject["payInfo"].asString
        assertEquals("0.00", post("client/getVisitorInfo")["data"].asJsonObject["visitorObj"].asJsonObject["balance"].asString)
        assertEquals(true, server.notifyPaid(payInfo.substringAfter("out_trade_no=").substringBefore("&")))
        assertEquals("50.00", post("client/getVisitorInfo")["data"].asJsonObject["visitorObj"].asJsonObject["balance"].asString)
    }

    @Test
    fun followsAndFeedbackAreStored() {
        register("13800000005", "abc12345")
        assertEquals(BackendServer.ERR_OK, err(post("client/focusOP", "guideId" to "502", "OPType" to "1")))
        assertEquals(BackendServer.ERR_FOLLOW_SAME, err(post("client/focusOP", "guideId" to "502", "OPType" to "1")))
        val list = post("client/getFocusList", "startIndex" to "0", "num" to "10")["data"].asJsonObject["guideList"].asJsonArray
        assertEquals(502L, list[0].asJsonObject["userId"].asLong)
        post("client/userFeedback", "content" to "很好用")
        assertEquals("很好用", server.stored("feedback")[0].asJsonObject["content"].asString)
    }

    @Test
    fun qiniuStyleUploadStoresTheFileUnderItsKey() {
        register("13800000006", "abc12345")
        val token = post("client/getUploadToken")["data"].asJsonObject["token"].asString
        val bytes = byteArrayOf(1, 2, 3, 4)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token)
                .addFormDataPart("file", "a.jpg", RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build()
        val resp = client.newCall(Request.Builder().url(server.url()).post(body).build()).execute()
        val key = JsonParser().parse(resp.body()!!.string()).asJsonObject["key"].asString
        assertArrayEquals(bytes, server.file(key))
    }
}
