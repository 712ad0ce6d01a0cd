/*
 * Adds device and app headers to each request that passes through this OkHttp interceptor, then
 * forwards the rebuilt request down the chain. The platform and app version headers are always
 * sent; the brand header is conditional.
 */
package com.garbelor.tourist.api.interceptor

import android.os.Build
import com.garbelor.tourist.Candy
import com.garbelor.tourist.hasChinese
import com.garbelor.tourist.logd
import okhttp3.Interceptor
import okhttp3.Response

@Suppress("DEPRECATION")
class AddDeviceInfoInterceptor : Interceptor {


    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val builder = request.newBuilder()

        // 添加Sys release
        builder.addHeader("platform", "Android ${Build.VERSION.RELEASE}")
        // 当前应用版本
        builder.addHeader("appVersion", Candy.appVersionCode.toString())
        // 设备制造商与型号
        if (!Build.BRAND.hasChinese()) {
            // The brand header is sent only when the brand has no Chinese characters; a Chinese
            // model is replaced by an empty string, so the value becomes "Brand " with a trailing
            // space.
            builder.addHeader("brand", "${Build.BRAND} ${if (!Build.MODEL.hasChinese()) Build.MODEL else ""}")
        }
        // This log prints the brand even when the brand header was skipped.
        logd("request add Head [platform-Android ${Build.VERSION.RELEASE}][appVersion-${Candy.appVersionCode}][brand-${Build.BRAND}]")

        return chain.proceed(builder.build())

    }


}
