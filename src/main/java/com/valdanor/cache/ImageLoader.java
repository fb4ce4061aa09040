/*
 * Loads an image for a view in two stages. First it looks the URL up in memory on the calling
 * thread. Otherwise a worker reads the whole URL into bytes, decodes them and posts the outcome to
 * the main handler. memoryCache is touched only on the main thread, so load must be called there.
 * Failures are not cached, so the next load of the same URL reads it again, and clearCache forces
 * the same for a URL that succeeded.
 */
package com.valdanor.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.valdanor.thread.ThreadUtils;
import com.valdanor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载：后台读取网址（http 或 file），主线程设置到 ImageView，已加载的图片按网址保存在内存里
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final ImageLoader instance = new ImageLoader();

    //只在主线程读写
    private final Map<String, Bitmap> memoryCache = new HashMap<>();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void load(String url, ImageView view, ImageLoadCallback cb) {
        Bitmap kept = memoryCache.get(url);
        if (kept != null) {
            view.setImageBitmap(kept);
            // Zero bytes marks a memory hit, which the tests use to tell a cached image from a
            // fetched one.
            cb.onLoaded(0);
            return;
        }
        ThreadUtils.getWorkExecutor().execute(() -> {
            Bitmap bitmap = null;
            long total = 0;
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                total = out.size();
                // decodeByteArray returns null for bytes that are not an image, and that ends in
                // onFailed just like an exception does.
                bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            } catch (Exception e) {
                Logger.info(TAG, "load failed: " + url + " " + e);
            }
            // Copies into effectively final locals so the posted lambda can capture them.
            Bitmap result = bitmap;
            long bytes = total;
            ThreadUtils.getMainHandler().post(() -> {
                if (result == null) {
                    cb.onFailed();
                    return;
                }
                memoryCache.put(url, result);
                view.setImageBitmap(result);
                cb.onLoaded(bytes);
            });
        });
    }

    public void clearCache(String url) {
        memoryCache.remove(url);
    }
}
