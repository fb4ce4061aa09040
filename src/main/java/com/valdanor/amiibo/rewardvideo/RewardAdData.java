/*
 * Adds the caller's reward-video listener to the shared ad bundle. The dispatcher keys screen
 * sizes by this object, and the tests store instances per slot id in AdRegistry.
 */
package com.valdanor.amiibo.rewardvideo;

import android.content.Context;

import com.valdanor.amiibo.AdvertParam;
import com.valdanor.amiibo.core.BaseAdvertManager;
import com.valdanor.amiibo.entity.Advert;

/**
 * 激励视频广告数据：广告内容、位置参数和调用方的回调，放进 AdRegistry 后启动 RewardVideoAdActivity
 */
public class RewardAdData extends BaseAdvertManager {

    private final RewardVideoADListener listener;

    /**
     * Every argument may be null, because the constructor only stores them.
     */
    public RewardAdData(Context context, AdvertParam advertParam, Advert advert, RewardVideoADListener listener) {
        super(context, advertParam, advert);
        this.listener = listener;
    }

    public RewardVideoADListener getListener() {
        return listener;
    }
}
