/*
 * Builds one shared Retrofit ApiService the first time get() is called, on an OkHttp client with
 * body logging only in debug builds, cookies persisted to shared preferences, and a disk response
 * cache under the app cache directory. Callers reach it as ApiServiceImpl.get().apiService, and
 * App.get() must already return a context by then.
 */
package com.garbelor.tourist.api

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.garbelor.tourist.App
import com.garbelor.tourist.Candy
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiServiceImpl private constructor() {

    val apiService: ApiService

    init {
        // 打印Http日志信息
        val httpClientBuilder = OkHttpClient.Builder()
        httpClientBuilder.addInterceptor(HttpLoggingInterceptor()
                // 开发版打印详细的信息，否则不打印
                .setLevel(if (Candy.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))

        // 设置HTTP的cookie插件
        httpClientBuilder.cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(App.get())))

        // 设置缓存的插件
        val cacheDirectory = File(App.get().cacheDir, "okHttpCache")
        // The size limit is 300 × 1024 × 1024 = 314,572,800 bytes.
        val cache = Cache(cacheDirectory, 300L * 1024 * 1024)
        httpClientBuilder.cache(cache)

        // Retrofit构建
        val builder = Retrofit.Builder().baseUrl(Candy.serverUrl)
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        // baseUrl is read from Candy.serverUrl once, here, so the instance keeps that value.
        apiService = builder.build().create(ApiService::class.java)
    }

    companion object {
        @Volatile private var apiServiceImpl: ApiServiceImpl? = null

        fun get(): ApiServiceImpl {
            // The outer check skips locking after creation; the inner check stops two threads that
            // both saw null from building two clients.
            if (apiServiceImpl == null) {
                synchronized(ApiServiceImpl::class.java) {
                    if (apiServiceImpl == null) {
                        apiServiceImpl = ApiServiceImpl()
                    }
                }
            }
            // Cannot be null here, since the branch above assigns it whenever it was null.
            return apiServiceImpl!!
        }
    }
}
