/*
 * Wires the app into WeChat login. The app id and secret are read lazily from the application's
 * manifest meta-data and cached. An IWXAPI built from the id sends the authorization request. Two
 * Rx observables then turn the authorization code into a token reply, and the token reply into a
 * user profile. The expected order is login(), then rxQuestQueryWxOAuth2 with the code, then
 * rxQuestQueryWXUserInfo with its result. Each observable builds its own OkHttp client per
 * subscription and reports transport failures through onError.
 */
package com.garbelor.tourist.utils

import android.content.pm.PackageManager
import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import com.garbelor.tourist.fromJson
import com.garbelor.tourist.loge
import com.garbelor.tourist.logd
import com.garbelor.tourist.toast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observable
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class WxHelper {

    companion object {

        /**
         * Both values are cached after the first non-null read, and volatile makes a cached value
         * visible across threads.
         */
        @Volatile
        private var wechatAppId: String? = null
        @Volatile
        private var wechatSecret: String? = null

        /**
         * Returns the cached id or reads WECHAT_APP_ID from meta-data. A missing key leaves it
         * null so the next call reads again, and any exception shows a toast and returns the
         * current value.
         */
        fun wechatAppId(): String? {
            try {
                if (wechatAppId == null) {
                    val ai = App.get().packageManager.getApplicationInfo(App.get().packageName, PackageManager.GET_META_DATA)
                    wechatAppId = ai.metaData.getString("WECHAT_APP_ID")
                    logd("wechatAppId $wechatAppId")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Candy.toast("wechatAppId setup fail")
            }
            return wechatAppId
        }

        /**
         * Uses the same lazy caching as wechatAppId for WECHAT_SECRET, and the log records only
         * whether a value was found.
         */
        internal fun wechatSecret(): String? {
            try {
                if (wechatSecret == null) {
                    val ai = App.get().packageManager.getApplicationInfo(App.get().packageName, PackageManager.GET_META_DATA)
                    wechatSecret = ai.metaData.getString("WECHAT_SECRET")
                    logd("wechatSecret " + if (wechatSecret == null) "null" else "***")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Candy.toast("wechatSecret setup fail")
            }
            return wechatSecret
        }

        /**
         * Creates and registers a new IWXAPI on every call instead of caching one. If that throws,
         * it shows a toast and returns null.
         */
        fun iwxapi(): IWXAPI? {
            var iwxapi: IWXAPI? = null
            try {
                iwxapi = WXAPIFactory.createWXAPI(App.get(), wechatAppId(), true).apply {
                    registerApp(wechatAppId())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toast("iwxapi setup fail")
            }
            return iwxapi
        }

        /**
         * Returns nothing, and sends nothing when iwxapi() yields null.
         */
        fun login() {
            val req = SendAuth.Req()
            // The scope asks for user-info access, and state is a fixed value sent along with the
            // request.
            req.scope = "snsapi_userinfo"
            req.state = "garbelor_tourist_wechat_sdk"
            iwxapi()?.sendReq(req)
        }

        /**
         * Nothing is sent until subscription, and every subscription repeats the exchange with the
         * same code.
         */
        fun rxQuestQueryWxOAuth2(code: String): Observable<WXOAuth2Resp> {
            return Observable.create<WXOAuth2Resp> { e ->
                val httpLoggingInterceptor = HttpLoggingInterceptor()
                // Full request and response bodies are logged only when Candy.DEBUG is set.
                httpLoggingInterceptor.level = if (Candy.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                val mOkHttpClient = OkHttpClient.Builder()
                        .addInterceptor(httpLoggingInterceptor)
                        .build()
                val url = "${Candy.wechatOAuthUrl}sns/oauth2/access_token?appid=${wechatAppId()}&secret=${wechatSecret()}&code=$code&grant_type=authorization_code"
                // the app secret is kept out of the logs
                val logUrl = url.replace(Regex("secret=[^&]*"), "secret=***")
                logd("rxQuestQueryWxOAuth2 enqueue authUrl: $logUrl")
                val request = Request.Builder()
                        .url(url)
                        .build()
                val call = mOkHttpClient.newCall(request)
                // The call is asynchronous, so emissions arrive on OkHttp's callback thread, not
                // the subscriber's.
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call?, err: IOException?) {
                        loge("rxQuestQueryWxOAuth2 enqueue onFailure: $logUrl")
                        // Wraps the cause's message in a new IOException, or a fixed message when
                        // the cause has none.
                        e.onError(IOException(err?.message ?: "rxQuestQueryWxOAuth2 onFailure"))
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // Reading bytes consumes the body, so the one array is reused for both
                        // logging and parsing.
                        val bytes = response?.body()?.bytes()
                        bytes?.let {
                            logd("rxQuestQueryWxOAuth2 enqueue resp: ${String(bytes)}")
                            val mWXOAuth2Resp = fromJson<WXOAuth2Resp>(
                                    String(bytes),
                                    WXOAuth2Resp::class.java
                            )
                            // The HTTP status is never checked, so a parsed errcode alone decides
                            // failure: errcode 1 with errmsg bad becomes onError with WX[1][bad].
                            if (mWXOAuth2Resp.errcode != null) {
                                logd("WX[${mWXOAuth2Resp.errcode}][${mWXOAuth2Resp.errmsg}]")
                                e.onError(IllegalArgumentException("WX[${mWXOAuth2Resp.errcode}][${mWXOAuth2Resp.errmsg}]"))
                            } else {
                                // On success, exactly one token reply is emitted and then the
                                // stream completes.
                                e.onNext(mWXOAuth2Resp)
                                e.onComplete()
                            }
                        }
                    }
                })
            }
        }

        /**
         * Reading ai.openid throws if it was never set, and because that happens inside create it
         * reaches onError.
         */
        fun rxQuestQueryWXUserInfo(ai: WXOAuth2Resp): Observable<WXUserInfo> {
            return Observable.create<WXUserInfo> { e ->
                val httpLoggingInterceptor = HttpLoggingInterceptor()
                httpLoggingInterceptor.level = if (Candy.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                val mOkHttpClient = OkHttpClient.Builder()
                        .addInterceptor(httpLoggingInterceptor)
                        .build()
                // Values are concatenated without encoding, so a null access_token appears as the
                // text null.
                val url = "${Candy.wechatOAuthUrl}sns/userinfo?access_token=" +
                        ai.access_token + "&openid=" + ai.openid
                logd("rxQuestQueryWXUserInfo enqueue requestUrl: $url")
                val request = Request.Builder()
                        .url(url)
                        .build()
                val call = mOkHttpClient.newCall(request)
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call?, err: IOException?) {
                        loge("rxQuestQueryWXUserInfo enqueue onFailure: $url")
                        e.onError(IOException(err?.message ?: "rxQuestQueryWXUserInfo onFailure"))
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        val bytes = response?.body()?.bytes()
                        bytes?.let {
                            logd("rxQuestQueryWXUserInfo enqueue resp : ${String(bytes)}")
                            // Unlike the token exchange there is no errcode check, so any parsable
                            // body is emitted as a WXUserInfo.
                            val mWXUserInfo = fromJson<WXUserInfo>(String(bytes), WXUserInfo::class.java)
                            e.onNext(mWXUserInfo)
                            e.onComplete()
                        }
                    }
                })
            }
        }

    }

}
