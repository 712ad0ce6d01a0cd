package com.garbelor.tourist.rongcloud;

import android.net.Uri;

/**
 * 音频播放状态的接口监听
 */

public interface IAudioPlayListener {

    /**
     * 该音频播放已经停止
     * @param uri  音频路径
     */
    public void onStop(Uri uri);

    /**
     * 该音频已开始播放
     * @param uri 音频路径
     */
    public void onStart(Uri uri);

    /**
     * 该音频播放完毕
     * @param uri  音频路径
     */
    public void onComplete(Uri uri);
}
