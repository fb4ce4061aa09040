/*
 * Holds one slot's settings: where its events are reported and how strong a shake must be.
 */
package com.valdanor.config;

/**
 * 广告位的设置：上报地址与摇一摇阈值
 */
public class AdConfig {

    //加速度（m/s²）超过它算一次摇晃，静止时约 9.8
    public static final float DEFAULT_SHAKE_THRESHOLD = 15f;

    private final String reportUrl;
    private final float shakeThreshold;

    /**
     * A null or empty reportUrl turns reporting off for the slot, since AdTracker skips such URLs.
     */
    public AdConfig(String reportUrl, float shakeThreshold) {
        this.reportUrl = reportUrl;
        this.shakeThreshold = shakeThreshold;
    }

    //没有上报地址时不上报
    public String getReportUrl() {
        return reportUrl;
    }

    public float getShakeThreshold() {
        return shakeThreshold;
    }
}
