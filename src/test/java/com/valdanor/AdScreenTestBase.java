/*
 * Provides the setup for Robolectric tests of the reward video screen. Each test gets its own stub
 * ad server and loads the sample ad with its URLs pointed there. The screen is then started
 * through the example code. Timers and background results run only when the test idles the main
 * looper. So tick advances whole seconds, nextFrame advances a short slice, and await polls a
 * condition while letting posts run.
 */
package com.valdanor;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.amiibo.rewardvideo.RewardVideoAdActivity;
import com.valdanor.cache.ImageLoadCallback;
import com.valdanor.cache.ImageLoader;
import com.valdanor.example.RewardVideoExample;
import com.valdanor.stub.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the screen as the example does, with the sample ad pointed at a stub ad server of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdScreenTestBase {

    protected StubAdServer server;
    /**
     * Records the listener callbacks as strings in recorder.events, which the tests compare.
     */
    protected final RewardVideoExample.Recorder recorder = new RewardVideoExample.Recorder(false);
    protected ActivityController<RewardVideoAdActivity> controller;
    protected RewardVideoAdActivity activity;

    @Before
    public void startServer() throws Exception {
        // The test builds every URL from the port the server reports, never from a fixed port.
        server = new StubAdServer(0, new File("stubs/media"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String serverUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    protected JSONObject sampleAd() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/sample-ad.json")), StandardCharsets.UTF_8);
        // Every copy of the fixed host and port in the sample file is swapped for this server's,
        // so images, video and reports all reach the stub.
        return new JSONObject(json.replace("http://127.0.0.1:8765", serverUrl()));
    }

    protected void startScreen(JSONObject root) throws Exception {
        controller = RewardVideoExample.start(root, recorder);
        activity = controller.get();
        // One frame lets the posts queued during start run before the test looks at views.
        nextFrame();
    }

    /** Starts the sample ad and has the player prepare its video. */
    protected void startPlaying() throws Exception {
        startScreen(sampleAd());
        RewardVideoExample.prepareVideo(activity);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Idling one second at a time runs each per-second post in turn, so a countdown takes
            // every step rather than one jump.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** A frame lays the window out (and attaches it), which lets waiting posts run. */
    protected void nextFrame() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds: background work posts its results there. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a frame, at least five seconds, before the final
        // assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            nextFrame();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void awaitReport(String... parts) throws InterruptedException {
        await(() -> server.getReports().stream().anyMatch(r -> {
            for (String part : parts) {
                if (!r.contains(part)) {
                    return false;
                }
            }
            return true;
        }));
    }

    /** Bytes read by ImageLoader, or -1 when it failed. */
    protected long loadImage(String url, ImageView view) throws InterruptedException {
        // Long.MIN_VALUE means no answer yet, which keeps it apart from -1 for failure and 0 for a
        // memory hit.
        long[] result = {Long.MIN_VALUE};
        ImageLoader.getInstance().load(url, view, new ImageLoadCallback() {
            @Override
            public void onLoaded(long total) {
                result[0] = total;
            }

            @Override
            public void onFailed() {
                result[0] = -1;
            }
        });
        await(() -> result[0] != Long.MIN_VALUE);
        return result[0];
    }
}
