/*
 * Watches the accelerometer between start and stop, and runs the shake callback when the length of
 * the acceleration vector passes the slot's threshold. Each start first drops any earlier
 * registration, so calling start twice never doubles the events. A one-second quiet window after
 * each callback keeps a single shake, which spans many sensor samples, from firing more than once.
 */
package com.valdanor.amiibo.splashAD;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.valdanor.config.AdConfig;
import com.valdanor.util.Logger;

/**
 * 摇一摇：可见时监听加速度传感器，超过阈值回调一次，之后的安静期内同一次摇晃不再回调
 */
public class SplashAdController implements SensorEventListener {

    private static final String TAG = "SplashAdController";
    private static final long QUIET_MS = 1000;

    private final SensorManager sensorManager;
    private final Runnable onShake;
    private final float threshold;
    /**
     * Starts one window in the past, so the first shake passes even while uptimeMillis is still
     * below 1000: now - (-1000) >= 1000.
     */
    private long lastShakeTime = -QUIET_MS;

    public SplashAdController(Context context, Runnable onShake, AdConfig config) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.onShake = onShake;
        this.threshold = config.getShakeThreshold();
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, and stop then unregisters nothing.
        if (sensor == null) {
            Logger.info(TAG, "no accelerometer");
            return;
        }
        sensorManager.unregisterListener(this);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        long now = SystemClock.uptimeMillis();
        // The magnitude includes gravity, so a device at rest reads about 9.8 and stays under the
        // default of 15. Example: readings over the threshold at 500 ms and at 1200 ms fire only
        // at 500, since 700 < 1000; a further reading at 1600 fires again.
        if (Math.sqrt(x * x + y * y + z * z) > threshold && now - lastShakeTime >= QUIET_MS) {
            lastShakeTime = now;
            onShake.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
