/*
 * Drives the reward video screen end to end under Robolectric against the stub server, checking
 * views, listener events, reports and caching. The countdown tests follow a 15-second ad. tick
 * advances seconds, the reward arrives with 3 seconds left, and the end card replaces the video at
 * zero. Pause, focus loss and buffering each hold the count, and coming back carries it on rather
 * than restarting it.
 */
package com.valdanor.amiibo.rewardvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.valdanor.AdScreenTestBase;
import com.valdanor.amiibo.R;
import com.valdanor.cache.FileCache;
import com.valdanor.example.RewardVideoExample;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class RewardVideoAdActivityTest extends AdScreenTestBase {

    /**
     * Counts a callback by its recorded name, so a repeated call shows up as a number above 1.
     */
    private int count(String event) {
        return Collections.frequency(recorder.events, event);
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) view(R.id.sv_videoView));
    }

    /**
     * Checks the first screen: the sample ad's texts, a single onADShow, the streamed video path
     * and both logos loaded. It then checks the switch from loading to playing once the player
     * prepares.
     */
    @Test
    public void showsTheAd() throws Exception {
        startScreen(sampleAd());
        assertEquals("星河小镇", text(R.id.tv_logo));
        assertEquals("建造属于你的小镇", text(R.id.tv_end_desc));
        assertEquals("立即下载", text(R.id.btn_end_go));
        assertEquals("应用名称：星河小镇 | 开发者: 星河工作室", text(R.id.tv_ad_news));
        assertEquals("应用版本：2.1.0 | ", text(R.id.tv_app_version));
        assertEquals(Arrays.asList("onADShow"), recorder.events);
        assertEquals(serverUrl() + "/video/clip.mp4", video().getVideoPath());
        ImageView logo = view(R.id.iv_logo);
        ImageView endLogo = view(R.id.iv_end_logo);
        await(() -> logo.getDrawable() != null && endLogo.getDrawable() != null);

        assertEquals(View.VISIBLE, view(R.id.iv_loading).getVisibility());
        RewardVideoExample.prepareVideo(activity);
        assertEquals(View.GONE, view(R.id.iv_loading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_bottom_ad).getVisibility());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        // Both reports go out on the worker pool, so the test waits for them at the stub server
        // instead of asserting at once.
        awaitReport("event=video_show", "impId=imp-0001");
        awaitReport("event=video_start", "posId=reward_sample");

        // A cached copy named after the URL's last segment plays instead of the stream.
        File cached = FileCache.getCacheFile("clip.mp4");
        assertTrue(cached.createNewFile());
        startScreen(sampleAd());
        assertEquals(cached.getAbsolutePath(), video().getVideoPath());
    }

    /**
     * Traces the 15-second countdown. After 11 ticks 4 seconds remain. The 12th tick reaches 3,
     * pays the reward once and swaps the timer for the skip label. Two more ticks leave completion
     * unfired, and the 15th stops the video and shows the end card.
     */
    @Test
    public void countdownEndsOnTheEndCard() throws Exception {
        startPlaying();
        assertEquals("15" + activity.getString(R.string.count_down_seconds), text(R.id.btn_timer));
        tick(11);
        assertEquals("4秒", text(R.id.btn_timer));
        assertEquals(0, count("onRewardVerify"));
        tick(1);
        assertEquals(1, count("onRewardVerify"));
        assertEquals("3" + activity.getString(R.string.jump_text), text(R.id.btn_jump));
        assertEquals(View.GONE, view(R.id.btn_timer).getVisibility());
        tick(2);
        assertEquals(0, count("onVideoPlayComplete"));
        tick(1);
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        assertEquals(View.GONE, view(R.id.rl_bottom_ad).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_ad_news).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_end_center_ad_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_ad_close).getVisibility());
        await(() -> view(R.id.iv_video_image).getVisibility() == View.VISIBLE);
        // Five more seconds on the end card must not repeat the reward or the completion.
        tick(5);
        assertEquals(1, count("onRewardVerify"));
        assertEquals(1, count("onVideoPlayComplete"));
    }

    /**
     * The reward was already paid at tick 12. Skipping with 3 seconds left then pauses the video
     * rather than stopping it, and fires skip and then completion, in that order.
     */
    @Test
    public void skipShowsTheEndCardAtOnce() throws Exception {
        startPlaying();
        tick(12);
        view(R.id.btn_jump).performClick();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        assertEquals(View.VISIBLE, view(R.id.rl_end_center_ad_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_ad_close).getVisibility());
        assertEquals(Arrays.asList("onADShow", "onRewardVerify", "onSkippedVideo", "onVideoPlayComplete"), recorder.events);
        tick(5);
        // The skip label keeps the value it had when clicked, and no further callbacks arrive.
        assertEquals("3秒 | 跳过", text(R.id.btn_jump));
        assertEquals(4, recorder.events.size());

        // Coming back to the end card neither seeks the skipped video (its seek restarts playback)
        // nor shows the bottom bar again when the player prepares anew.
        controller.pause().resume();
        RewardVideoExample.prepareVideo(activity);
        // Position 0 shows that the resume did not seek the skipped video.
        assertEquals(0, ((VideoView) view(R.id.sv_videoView)).getCurrentPosition());
        assertEquals(View.GONE, view(R.id.rl_bottom_ad).getVisibility());
    }

    /**
     * Once the end card shows, the first image is already in memory, so loading it reads 0 bytes.
     * Closing must dismiss with USER_CLOSE, finish the activity, stop the pulsing hint and evict
     * that image so it is read again.
     */
    @Test
    public void closeDismissesAndClearsTheFirstImage() throws Exception {
        startPlaying();
        tick(15);
        await(() -> view(R.id.iv_video_image).getVisibility() == View.VISIBLE);
        String firstImage = serverUrl() + "/background.png";
        assertEquals(0, loadImage(firstImage, new ImageView(activity)));

        tick(3); // the tap hint's icon pulses from here on
        view(R.id.iv_ad_close).performClick();
        assertEquals("onADDismissed(USER_CLOSE)", recorder.events.get(recorder.events.size() - 1));
        assertTrue(activity.isFinishing());
        ImageView hintIcon = view(R.id.iv_shake);
        float scale = hintIcon.getScaleX();
        nextFrame();
        // An unchanged scale across a frame shows that the hint's animation has stopped.
        assertEquals(scale, hintIcon.getScaleX(), 0f);
        assertTrue(loadImage(firstImage, new ImageView(activity)) > 0);
    }

    /**
     * Each tap on the speaker toggles the mute on the music stream and swaps its icon to match.
     */
    @Test
    public void speakerMutesAndUnmutesMusic() throws Exception {
        startScreen(sampleAd());
        ImageView volume = view(R.id.iv_volume);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        volume.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_close, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_open, shadowOf(volume.getDrawable()).getCreatedFromResId());
    }

    /**
     * Ticks 4 seconds, then pauses, and three idle seconds leave the timer at 11 (15 - 4).
     * Resuming seeks to 5000 ms and shows 10.
     */
    @Test
    public void pauseFreezesAndResumeSeeks() throws Exception {
        startPlaying();
        tick(4);
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        tick(3);
        assertEquals("11秒", text(R.id.btn_timer));
        controller.resume();
        assertEquals(5000, ((VideoView) view(R.id.sv_videoView)).getCurrentPosition());
        assertEquals("10秒", text(R.id.btn_timer));
        tick(1);
        assertEquals("9秒", text(R.id.btn_timer));
        // The player prepares again when its surface comes back: the count goes on, not back.
        RewardVideoExample.prepareVideo(activity);
        assertEquals("8秒", text(R.id.btn_timer));

        // Focus lost and regained without onPause, as with the notification shade.
        controller.windowFocusChanged(false);
        // While focus is lost the video pauses and the timer holds at 8; getting focus back
        // restarts playback and moves the timer to 7.
        tick(2);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        assertEquals("8秒", text(R.id.btn_timer));
        controller.windowFocusChanged(true);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals("7秒", text(R.id.btn_timer));
    }

    /**
     * The start of buffering shows the spinner and holds the timer at 13 for three ticks. The end
     * of buffering hides the spinner and steps to 12 at once.
     */
    @Test
    public void bufferingFreezesTheCountdown() throws Exception {
        startPlaying();
        tick(2);
        // The screen's info listener is read from the VideoView's field, so the test can raise
        // buffering events by hand.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(view(R.id.sv_videoView), "mOnInfoListener");
        info.onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, view(R.id.iv_loading).getVisibility());
        tick(3);
        assertEquals("13秒", text(R.id.btn_timer));
        info.onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, view(R.id.iv_loading).getVisibility());
        assertEquals("12秒", text(R.id.btn_timer));
        tick(1);
        assertEquals("11秒", text(R.id.btn_timer));
    }

    /**
     * A full back press, down and then up, must leave the activity running.
     */
    @Test
    public void backKeyIsSwallowed() throws Exception {
        startScreen(sampleAd());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    /**
     * A null id is not stored, a second put for the same id replaces the first, and an unknown id
     * gives null.
     */
    @Test
    public void adRegistryKeepsOneAdPerId() {
        RewardAdData first = new RewardAdData(null, null, null, null);
        RewardAdData second = new RewardAdData(null, null, null, null);
        RewardVideoAdActivity.AdRegistry.putAd(null, first);
        assertNull(RewardVideoAdActivity.AdRegistry.getAd(null));
        RewardVideoAdActivity.AdRegistry.putAd("pos", first);
        RewardVideoAdActivity.AdRegistry.putAd("pos", second);
        assertSame(second, RewardVideoAdActivity.AdRegistry.getAd("pos"));
        assertNull(RewardVideoAdActivity.AdRegistry.getAd("unknown"));
    }
}
