/*
 * Turns each ad event into a GET request against the slot's report URL. send builds the URL on the
 * caller's thread from the slot's config, adding event, posId and impId, then the builder's
 * parameters in order. Only the network call goes to the worker pool. Nothing waits for the
 * result, and a failure is only logged.
 */
package com.valdanor.tracking;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.amiibo.core.BaseAdvertManager;
import com.valdanor.config.AdConfigRegistry;
import com.valdanor.thread.ThreadUtils;
import com.valdanor.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 向广告位的上报地址发送事件（GET，参数在 query 里），在后台线程发送，失败只记日志
 */
public class AdTracker {

    private static final String TAG = "AdTracker";
    private static final AdTracker instance = new AdTracker();

    public static AdTracker getInstance() {
        return instance;
    }

    public void trackClick(String posId, String impId, TrackEventBuilder event) {
        send("click", posId, impId, event);
    }

    public void trackVideoStart(BaseAdvertManager ad, String posId) {
        send("video_start", posId, ad.getAdvert().getImpID(), new TrackEventBuilder());
    }

    public void trackVideoShow(String posId, String impId) {
        send("video_show", posId, impId, new TrackEventBuilder());
    }

    private void send(String eventName, String posId, String impId, TrackEventBuilder event) {
        String reportUrl = AdConfigRegistry.getInstance().getConfig(posId).getReportUrl();
        // Slots without a URL send nothing, and that includes every slot never put into
        // AdConfigRegistry.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        Uri.Builder uri = Uri.parse(reportUrl).buildUpon()
                .appendQueryParameter("event", eventName)
                .appendQueryParameter("posId", posId)
                .appendQueryParameter("impId", impId);
        for (Map.Entry<String, String> param : event.getParams().entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        String url = uri.build().toString();
        ThreadUtils.getWorkExecutor().execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // getResponseCode is what sends the request and waits for the reply, within the
                // two five-second timeouts.
                Logger.debug(TAG, eventName + " -> " + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                Logger.info(TAG, "report failed: " + url + " " + e);
            }
        });
    }
}
