/*
 * Maps a name to a file in the SDK's directory under the app's external files dir. The directory
 * is created on demand, but the file itself is not.
 */
package com.valdanor.cache;

import com.valdanor.util.AppContext;

import java.io.File;

/**
 * SDK 的文件缓存目录，位于应用自己的外部文件目录下
 */
public class FileCache {

    private static final String DIR_NAME = "valdanor_cache";

    public static File getCacheFile(String name) {
        File dir = new File(AppContext.get().getExternalFilesDir(null), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
