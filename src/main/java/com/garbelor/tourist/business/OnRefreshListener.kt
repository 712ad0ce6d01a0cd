package com.garbelor.tourist.business

/**
 * 刷新回调
 */
interface OnRefreshListener {

    /**
     * 刷新开始
     */
    fun onRefreshBegin()

    /**
     * 请求缓存
     */
    fun onCacheRequest()

    /**
     * 初始化位置
     */
    fun onInitPositionRequest(): String

    /**
     * 已读消息列表
     */
    fun onRead(type: String? = null)

}
