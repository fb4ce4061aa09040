package com.valdanor.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主线程 Handler 与后台线程池
 */
public class ThreadUtils {

    private static Handler mainHandler;
    private static final ExecutorService workExecutor = Executors.newCachedThreadPool();

    //同一个 Handler 才能 removeCallbacks 之前 post 的任务
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static ExecutorService getWorkExecutor() {
        return workExecutor;
    }
}
