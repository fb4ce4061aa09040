/*
 * Holds the ad slot id that configs, reports and registries are keyed by.
 */
package com.valdanor.amiibo;

/**
 * 广告位参数
 */
public class AdvertParam {

    private final String id;   //广告位 id

    public AdvertParam(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
