/*
 * Used both as the envelope, whose data is the list, and as one version entry.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

/**
 * 版本信息，每个客户端一条
 */
class VersionInfo : ApiEntity() {

    lateinit var data: List<VersionInfo>

    var versionType: Int = 0 // 3 游客 Android
    var versionCode: Int = 0
    var updateInfo: String? = null
    var isUpdate: Int = 0 // 0 可选更新，否则强制更新
    var updateUrl: String? = null

    /**
     * Returns the version list in data.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Unset data makes this throw UninitializedPropertyAccessException.
        return data
    }
}
