package com.garbelor.tourist.business.home

/**
 * 列表刷新回调
 */
interface OnRefreshListener {
    /**
     * 开始刷新数据
     */
    fun onRefreshBegin()
    /**
     * 读取缓存
     */
    fun onCacheRequest()
    /**
     * 读取要初始化的坐标位置，用于请求
     */
    fun onInitPositionRequest() : String
    /**
     * 读取
     * @param type 读取类型
     */
    fun onRead(type: String? = null)
}
