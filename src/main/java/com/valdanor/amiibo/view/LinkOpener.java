/*
 * Opens a link in whatever app handles viewing it, starting from the Application context.
 */
package com.valdanor.amiibo.view;

import android.content.Intent;
import android.net.Uri;

import com.valdanor.util.AppContext;

/**
 * 在浏览器里打开链接（隐私政策、权限说明）
 */
public class LinkOpener {

    public static void open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // An Application context has no task of its own, so the new task flag is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.get().startActivity(intent);
    }
}
