/*
 * Exercises what a click on the reward video screen does, with Robolectric shadows standing in for
 * the package manager, DownloadManager, VideoView and accelerometer. An installed target app is
 * launched, and a missing one is downloaded. The privacy link opens a browser and pauses the
 * video, and shake clicks count once and only while allowed. Every click test checks that
 * onADClick arrived exactly once in the shared recorder, then waits for a click report carrying
 * the given query parts.
 */
package com.valdanor.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.VideoView;

import com.valdanor.AdScreenTestBase;
import com.valdanor.amiibo.CloseType;
import com.valdanor.amiibo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Collections;

public class AdClickTest extends AdScreenTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts every onADClick the recorder holds, so a click delivered twice shows up as 2.
     */
    private int clicks() {
        return Collections.frequency(recorder.events, "onADClick");
    }

    @Test
    public void clickOpensTheInstalledApp() throws Exception {
        // Registering a MAIN/LAUNCHER activity for this package lets the package manager resolve a
        // launch intent for it, and the click is expected to start that exact component.
        ComponentName launcher = new ComponentName("com.sample.town", "com.sample.town.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        startPlaying();

        view(R.id.btn_go).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, clicks());
        awaitReport("event=click", "type=1");

        // Pausing and resuming stands for the user coming back from the opened app. Fifteen ticks
        // later the last callback must be a dismissal with CloseType.OTHER, and the screen must be
        // finishing.
        controller.pause().resume();
        tick(15);
        assertEquals("onADDismissed(" + CloseType.OTHER + ")", recorder.events.get(recorder.events.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickDownloadsTheMissingApp() throws Exception {
        // No launcher is registered here, so the click is expected to take the download path
        // rather than start an activity.
        startScreen(sampleAd());
        view(R.id.rl_end_center_ad_container).performClick();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        View screen = activity.getWindow().getDecorView();
        // The download URI carries the decor view's width and height as the w and h query
        // parameters.
        assertEquals(serverUrl() + "/download/town.apk?w=" + screen.getWidth() + "&h=" + screen.getHeight(),
                shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/town.apk"));
        assertEquals(1, clicks());
        awaitReport("event=click", "type=2", "impId=imp-0001");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void privacyLinkOpensTheBrowserAndPausesTheVideo() throws Exception {
        startPlaying();
        view(R.id.tv_app_privacy).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(serverUrl() + "/privacy.html", started.getDataString());
        VideoView video = view(R.id.sv_videoView);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    /**
     * Trace: still hidden after 7 ticks, shown at tick 8, still shown at tick 10 and hidden again
     * at tick 11, which is three ticks visible.
     */
    @Test
    public void shakeMaskShowsForThreeTicksAtHalfTheCountdown() throws Exception {
        startPlaying();
        tick(7);
        assertEquals(View.GONE, view(R.id.fl_shake_mask).getVisibility());
        tick(1);
        assertEquals(View.VISIBLE, view(R.id.fl_shake_mask).getVisibility());
        tick(2);
        assertEquals(View.VISIBLE, view(R.id.fl_shake_mask).getVisibility());
        tick(1);
        assertEquals(View.GONE, view(R.id.fl_shake_mask).getVisibility());
    }

    @Test
    public void oneShakeIsOneClickWhileVisible() throws Exception {
        startScreen(sampleAd());
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The accelerometer is added only after the screen started, so the pause/resume cycle lets
        // the screen register with it again.
        controller.pause().resume();

        // An x value of 3 is expected to stay under the shake threshold. Five readings of 30 each
        // exceed it, yet they must yield a single click.
        shake(sensors, accelerometer, 3f);
        assertEquals(0, clicks());
        for (int i = 0; i < 5; i++) {
            shake(sensors, accelerometer, 30f);
        }
        assertEquals(1, clicks());
        awaitReport("event=click", "type=2");

        tick(2);
        // A strong shake while the screen is paused must not add a click.
        controller.pause();
        shake(sensors, accelerometer, 30f);
        assertEquals(1, clicks());
    }

    /**
     * Sends one reading to every listener registered on the shadow manager: x as given, 0 on y and
     * 9.8 on z for gravity at rest.
     */
    private void shake(ShadowSensorManager sensors, Sensor accelerometer, float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 0f, 9.8f}).build());
    }
}
