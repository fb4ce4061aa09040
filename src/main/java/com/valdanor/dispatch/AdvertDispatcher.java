/*
 * Handles what an ad click leads to. If the promoted app is installed, it is launched; otherwise
 * the app is downloaded through the system DownloadManager. The class also sends the video_show
 * report. The screen size stored for an ad fills the placeholders in its download URL. The map is
 * weak, so an entry goes away once nothing else holds the ad.
 */
package com.valdanor.dispatch;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.amiibo.core.BaseAdvertManager;
import com.valdanor.amiibo.rewardvideo.RewardAdData;
import com.valdanor.amiibo.rewardvideo.RewardVideoADListener;
import com.valdanor.cache.FileCache;
import com.valdanor.tracking.AdTracker;
import com.valdanor.util.Logger;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 广告点击的分发：打开已安装的应用，或下载它
 */
public class AdvertDispatcher {

    private static final String TAG = "AdvertDispatcher";
    private static final AdvertDispatcher instance = new AdvertDispatcher();

    //每个广告的屏幕宽高，填进下载地址的 __WIDTH__ / __HEIGHT__；只在主线程读写
    private final Map<BaseAdvertManager, int[]> screenSizes = new WeakHashMap<>();

    public static AdvertDispatcher getInstance() {
        return instance;
    }

    public void setScreenSize(RewardAdData ad, int width, int height) {
        screenSizes.put(ad, new int[]{width, height});
    }

    /**
     * 被推广的应用已安装时，以新任务启动它并返回 true
     */
    public boolean openInstalledApp(BaseAdvertManager ad) {
        // Returns false at once for an empty or missing package name.
        String packageName = ad.getAdvert().getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Context context = ad.getContext();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // The ad's Context may not be an activity, so the new task flag is needed to start another
        // app from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * 用系统 DownloadManager 下载到文件缓存目录，完成后通知栏可点击安装
     */
    public void startDownload(String posId, RewardAdData ad, RewardVideoADListener listener) {
        String url = ad.getAdvert().getDownloadUrl();
        // Without a stored size the placeholders stay in the URL unchanged.
        int[] size = screenSizes.get(ad);
        if (size != null) {
            // Example: a URL ending ?w=__WIDTH__&h=__HEIGHT__ with a stored size of 1080 x 1920
            // becomes ?w=1080&h=1920.
            url = url.replace("__WIDTH__", String.valueOf(size[0])).replace("__HEIGHT__", String.valueOf(size[1]));
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is named after the last path segment, so .../files/game.apk lands at
        // valdanor_cache/game.apk, and two URLs with the same last segment share one file.
        request.setDestinationUri(Uri.fromFile(FileCache.getCacheFile(uri.getLastPathSegment())));
        DownloadManager manager = (DownloadManager) ad.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once and the system service carries on with the transfer; the id
        // appears only in the log.
        long id = manager.enqueue(request);
        Logger.info(TAG, "download " + posId + " #" + id + ": " + url);
    }

    public void reportVideoShow(RewardAdData ad) {
        // Passes the slot id as posId, which also selects the report URL in AdConfigRegistry.
        AdTracker.getInstance().trackVideoShow(ad.getAdvertParam().getId(), ad.getAdvert().getImpID());
    }
}
