/*
 * Drives one reward video ad end to end the way a caller and the Android host would. It parses the
 * ad JSON, stores the config and the ad under the ad's posId, and starts the activity. It then
 * fires the video's prepared callback and steps the main looper one second at a time until the
 * close icon appears. start and prepareVideo are public static, and Recorder is a public listener,
 * so other tests can reuse the same setup.
 */
package com.valdanor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.valdanor.amiibo.AdvertParam;
import com.valdanor.amiibo.CloseType;
import com.valdanor.amiibo.R;
import com.valdanor.amiibo.entity.Advert;
import com.valdanor.amiibo.rewardvideo.RewardAdData;
import com.valdanor.amiibo.rewardvideo.RewardVideoADListener;
import com.valdanor.amiibo.rewardvideo.RewardVideoAdActivity;
import com.valdanor.config.AdConfig;
import com.valdanor.config.AdConfigRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the SDK caller's part and the host's (Android, here Robolectric) part. Reads an ad
 * from a JSON file (-Dad=..., default stubs/sample-ad.json), plays it to the end, taps the close icon,
 * and prints each callback and each timer / skip-button text as it changes.
 * Run: mvn -q test -Dtest=RewardVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {

    /** Records the callbacks in order, and prints each one as it comes when echo is set. */
    public static class Recorder implements RewardVideoADListener {
        /**
         * Callbacks are appended in arrival order, so tests can count them or read the last one.
         */
        public final List<String> events = new ArrayList<>();
        private final boolean echo;

        public Recorder(boolean echo) {
            this.echo = echo;
        }

        private void add(String event) {
            events.add(event);
            if (echo) {
                System.out.println(event);
            }
        }

        public void onADShow() { add("onADShow"); }
        public void onADClick() { add("onADClick"); }
        public void onRewardVerify() { add("onRewardVerify"); }
        public void onSkippedVideo() { add("onSkippedVideo"); }
        public void onVideoPlayComplete() { add("onVideoPlayComplete"); }
        public void onADDismissed(CloseType closeType) { add("onADDismissed(" + closeType + ")"); }
    }

    /** The caller's part: settings into AdConfigRegistry, the ad into AdRegistry, the screen started with posId. */
    public static ActivityController<RewardVideoAdActivity> start(JSONObject root, RewardVideoADListener listener) throws Exception {
        // The same posId string keys the config registry and the ad registry, and is also passed
        // as the intent extra.
        String posId = root.getString("posId");
        JSONObject config = root.getJSONObject("config");
        // A missing reportUrl gives null, and a missing shakeThreshold gives
        // AdConfig.DEFAULT_SHAKE_THRESHOLD. The double is narrowed to float.
        AdConfigRegistry.getInstance().putConfig(posId, new AdConfig(config.optString("reportUrl", null),
                (float) config.optDouble("shakeThreshold", AdConfig.DEFAULT_SHAKE_THRESHOLD)));
        // Animation frames wait for the clock instead of moving it on by themselves.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        RewardAdData ad = new RewardAdData(app, new AdvertParam(posId), new Advert(root.getJSONObject("ad")), listener);
        RewardVideoAdActivity.AdRegistry.putAd(posId, ad);
        Intent intent = new Intent(app, RewardVideoAdActivity.class).putExtra("posId", posId);
        // Robolectric's setup() takes the activity through create, start and resume and makes it
        // visible before returning.
        return Robolectric.buildActivity(RewardVideoAdActivity.class, intent).setup();
    }

    /** What the player does once the video is ready. */
    public static void prepareVideo(RewardVideoAdActivity activity) {
        VideoView videoView = activity.findViewById(R.id.sv_videoView);
        // The shadow VideoView never prepares media itself, so the stored listener is invoked
        // directly with a fresh MediaPlayer.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    @Test
    public void run() throws Exception {
        // -Dad=path overrides the sample file.
        String path = System.getProperty("ad", "stubs/sample-ad.json");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        RewardVideoAdActivity activity = start(root, new Recorder(true)).get();
        TextView timer = activity.findViewById(R.id.btn_timer);
        TextView jump = activity.findViewById(R.id.btn_jump);
        View close = activity.findViewById(R.id.iv_ad_close);
        prepareVideo(activity);
        // Holds the last printed line, so each text change is printed once.
        String shown = "";
        for (int second = 0; close.getVisibility() != View.VISIBLE; second++) {
            // The skip button's text takes precedence over the timer's. When neither is visible,
            // text equals shown and nothing is printed.
            String text = jump.getVisibility() == View.VISIBLE ? "skip: " + jump.getText()
                    : timer.getVisibility() == View.VISIBLE ? "timer: " + timer.getText() : shown;
            if (!text.equals(shown)) {
                System.out.println(text);
                shown = text;
            }
            // Guard against a video that never ends. With videoCountdownNumber 15, the loop throws
            // on second 21, the first value above 20.
            if (second > root.getJSONObject("ad").getInt("videoCountdownNumber") + 5) {
                throw new AssertionError("the video did not end");
            }
            // Moves the main looper's clock on by one second and runs the tasks that fall due.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        close.performClick();
        System.out.println(activity.isFinishing() ? "screen finished" : "screen still open");
    }
}
