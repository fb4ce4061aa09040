/*
 * Tells the listener's dismiss callback why the ad screen closed.
 */
package com.valdanor.amiibo;

/**
 * 广告关闭的原因
 */
public enum CloseType {
    USER_CLOSE,   //用户点击关闭
    OTHER         //其他，例如点击后打开了应用
}
