/*
 * Maps slot ids to AdConfig for the whole process, and its synchronized methods let any thread
 * read and write the map. A lookup never returns null: an unknown slot gets a shared default with
 * no report URL and a shake threshold of 15.
 */
package com.valdanor.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 按广告位 id 保存设置，调用方在启动广告前放入
 */
public class AdConfigRegistry {

    private static final AdConfigRegistry instance = new AdConfigRegistry();
    private static final AdConfig DEFAULT_CONFIG = new AdConfig(null, AdConfig.DEFAULT_SHAKE_THRESHOLD);

    private final Map<String, AdConfig> configs = new HashMap<>();

    public static AdConfigRegistry getInstance() {
        return instance;
    }

    /**
     * A second put for the same slot replaces the first.
     */
    public synchronized void putConfig(String posId, AdConfig config) {
        configs.put(posId, config);
    }

    //没有保存的广告位得到默认设置
    public synchronized AdConfig getConfig(String posId) {
        AdConfig config = configs.get(posId);
        return config != null ? config : DEFAULT_CONFIG;
    }
}
