/*
 * Maps animation progress x to |sin(4πx)|, so one run rises and falls four times: x = 0.125 gives
 * 1 and x = 0.25 gives 0.
 */
package com.valdanor.util;

import android.view.animation.Interpolator;

/**
 * 点击提示图标的缩放插值器：4 秒的动画里跳动 4 次
 */
public class ScaleInterpolator implements Interpolator {

    private static final int PULSES = 4;

    @Override
    public float getInterpolation(float input) {
        return (float) Math.abs(Math.sin(input * Math.PI * PULSES));
    }
}
