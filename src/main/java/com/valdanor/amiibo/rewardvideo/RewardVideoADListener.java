/*
 * Callbacks a caller implements to follow one reward video from its first showing to its
 * dismissal.
 */
package com.valdanor.amiibo.rewardvideo;

import com.valdanor.amiibo.CloseType;

/**
 * 激励视频回调，由 SDK 的调用方实现
 */
public interface RewardVideoADListener {

    void onADShow();

    void onADClick();

    //倒计时剩 3 秒时发放奖励
    void onRewardVerify();

    void onSkippedVideo();

    void onVideoPlayComplete();

    void onADDismissed(CloseType closeType);
}
