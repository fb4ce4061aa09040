/*
 * Reaches the running Application through ActivityThread.currentApplication by reflection, and
 * turns any reflective failure into IllegalStateException.
 */
package com.valdanor.util;

import android.app.Application;

/**
 * 取得正在运行的 Application，调用方无需传入 Context
 */
public class AppContext {

    public static Application get() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running Application", e);
        }
    }
}
