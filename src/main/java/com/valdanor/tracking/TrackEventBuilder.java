/*
 * Collects extra query parameters for one report. The linked map keeps them in the order they were
 * set, and setting type again replaces the earlier value.
 */
package com.valdanor.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上报事件的参数
 */
public class TrackEventBuilder {

    private final Map<String, String> params = new LinkedHashMap<>();

    //点击类型：1 打开了已安装的应用，2 开始下载
    public TrackEventBuilder setType(int type) {
        params.put("type", String.valueOf(type));
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
