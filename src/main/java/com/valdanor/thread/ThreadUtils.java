/*
 * Shares one main-thread Handler and one thread pool across the SDK: background work runs on the
 * pool and posts its results through the handler.
 */
package com.valdanor.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主线程 Handler 与后台线程池
 */
public class ThreadUtils {

    //同一个 Handler 才能 removeCallbacks 之前 post 的任务
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so tasks never
     * wait behind one another.
     */
    private static final ExecutorService workExecutor = Executors.newCachedThreadPool();

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ExecutorService getWorkExecutor() {
        return workExecutor;
    }
}
