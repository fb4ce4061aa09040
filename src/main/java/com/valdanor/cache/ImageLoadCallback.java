/*
 * Reports one ImageLoader result; exactly one of the two methods runs per load.
 */
package com.valdanor.cache;

/**
 * 图片加载结果，在主线程回调
 */
public interface ImageLoadCallback {

    //total: 从网址读取的字节数，内存缓存命中时为 0
    void onLoaded(long total);

    void onFailed();
}
