/*
 * Shows a full-screen, portrait-locked rewarded video ad with a seconds countdown, a skip button,
 * a shake or tap prompt, and an end card with app details. The ad data comes from the static
 * AdRegistry, keyed by the intent's "posId" extra. The timer is a CountDownTask that reposts
 * itself every second on the main handler. Whenever the timer is stopped (pause, focus loss,
 * buffering), its remaining count is saved into the activity's remainingSeconds field and a fresh
 * task is built from that field later. Every click target and the shake callback lead to
 * handleAdClick, and exitAd unposts the tasks and finishes.
 */
package com.valdanor.amiibo.rewardvideo;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valdanor.amiibo.AdvertParam;
import com.valdanor.amiibo.CloseType;
import com.valdanor.amiibo.R;
import com.valdanor.amiibo.entity.AppDetail;
import com.valdanor.amiibo.splashAD.SplashAdController;
import com.valdanor.amiibo.view.LinkOpener;
import com.valdanor.cache.FileCache;
import com.valdanor.cache.ImageLoadCallback;
import com.valdanor.cache.ImageLoader;
import com.valdanor.config.AdConfigRegistry;
import com.valdanor.dispatch.AdvertDispatcher;
import com.valdanor.thread.ThreadUtils;
import com.valdanor.tracking.AdTracker;
import com.valdanor.tracking.TrackEventBuilder;
import com.valdanor.util.Logger;
import com.valdanor.util.ScaleInterpolator;

import java.io.File;
import java.util.HashMap;

/**
 * 激励视频Activity
 */

public class RewardVideoAdActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Taken from the registered ad data in onCreate. It receives the show, click, reward, skip,
     * completion and dismissal callbacks, and every call site checks it for null first.
     */
    private RewardVideoADListener adListener;


    /**
     * Built in initAdController with a callback into onShake, then started and stopped by
     * updateAdVisibility as the screen gains or loses visibility and focus.
     */
    private SplashAdController adController;  //逻辑处理类
    private AudioManager audioManager;       //音量管理

    private ViewGroup bottomAdContainer;     //底部广告区域容器
    private ViewGroup endCenterContainer;    //中间广告区域容器
    private ViewGroup shakeMask;       //中间摇一摇区域容器

    private VideoView videoView;             //视频播放器
    private ImageView volumeIcon;           //音量按钮
    private ImageView videoImage;           //中间画面
    private Button timerButton;             //定时按钮
    private Button jumpButton;              //跳过按钮
    private ImageView closeIcon;            //关闭icon
    private ImageView logoImage;            //底部logo图标
    private TextView logoText;              //底部logo文字
    private TextView descText;              //底部广告描述文字
    private Button goButton;                //底部跳转按钮

    private RewardAdData adData;             //广告数据
    private AdvertParam advertParam;         //广告参数

    private boolean soundOn;                 //表示声音是不是打开的

    /**
     * Set in initViews to half the total countdown using integer division, so a 15-second ad
     * starts shaking at 7.
     */
    private int shakeStartSeconds;           //开始摇一摇时的剩余秒数
    private TextView newsText;               //应用名称与开发者文字
    private ImageView loadingView;          //视频加载图标
    private TextView privacyText;            //隐私政策链接
    private TextView permissionText;            //权限跳转
    private TextView versionText;               // 版本
    private RotateAnimation loadingAnimation;



    private int screenWidth;
    private int screenHeight;
    private ImageView shakeIcon;
    private TextView hintText;
    private ImageView endLogoImage;
    private TextView endLogoText;
    private TextView endDescText;
    private Button endGoButton;

    /**
     * Only used here to keep the screen on while the video surface is shown.
     */
    private SurfaceHolder surfaceHolder;


    /**
     * Set only when a click opened an installed app, so that returning to this screen dismisses
     * the ad instead of resuming it.
     */
    private boolean ctaClicked;

    /**
     * The task currently driving the timer; while it runs, its own count is the live one and
     * remainingSeconds is stale until it is saved back.
     */
    private CountDownTask countDown;
    private ObjectAnimator shakeAnimator;
    /**
     * Once true, CountDownTask.run returns at once, and onVideoPrepared, onResume and focus regain
     * no longer restart playback or the timer.
     */
    private boolean skipped = false;
    /**
     * Started either by the skip button or by the countdown reaching zero; exitAd unposts it and
     * cancels its animator.
     */
    private ShakeHintTask shakeHintTask;
    Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * True between onPause and the next onResume; it tells pauseOnFocusChange to leave the restart
     * to onResume.
     */
    private boolean paused = false;
    /**
     * Set only when losing focus actually stopped a running task, so regaining focus restarts only
     * what was stopped.
     */
    private boolean focusLost = false;
    /**
     * Guards the show and start reports so they are sent once per activity even if the video is
     * prepared again.
     */
    private boolean countDownStarted = false;
    /**
     * Saved count used to rebuild the timer; it starts at the ad's total, and 0 means the video
     * has finished.
     */
    private int remainingSeconds;

    private void initAdController(Context ctx) {
        // The config is looked up by ad id, so advertParam must already be set; onCreate assigns
        // it just before this call.
        adController = new SplashAdController(ctx, () -> onShake(), AdConfigRegistry.getInstance().getConfig(advertParam.getId()));
        //手机的摇晃事件
    }

    //摇晃事件 就是点击激励视频的
    private void onShake() {
        // The controller calls this when it detects a shake, so a shake takes the same click path
        // as tapping the ad.
        Logger.info("RewardVideoView", "onShakingAction.");
        handleAdClick();

    }

    /**
     * Common click path for taps and shakes: it either opens the installed app or starts a
     * download, reports the click, then tells the listener.
     */
    private void handleAdClick() {
        // The dispatcher receives the screen size measured in onCreate before it acts on the
        // click.
        AdvertDispatcher.getInstance().setScreenSize(adData, screenWidth, screenHeight);
        // A true result means an installed app was opened, so ctaClicked makes the next visibility
        // gain close this screen with CloseType.OTHER.
        if (AdvertDispatcher.getInstance().openInstalledApp(adData)) {
            ctaClicked = true;
            // Click type 1 marks the installed-app path; type 2 below marks the download path.
            AdTracker.getInstance().trackClick(advertParam.getId(), adData.getAdvert().getImpID(), new TrackEventBuilder().setType(1));
        } else {
            AdTracker.getInstance().trackClick(advertParam.getId(), adData.getAdvert().getImpID(), new TrackEventBuilder().setType(2));
            // The listener is passed along so the download code can report to it as well.
            AdvertDispatcher.getInstance().startDownload(advertParam.getId(), adData, this.adListener);
        }
        if (this.adListener != null) {
            this.adListener.onADClick();
        }
    }

    private void setShakeStartSeconds(int shakeStartSeconds) {
        this.shakeStartSeconds = shakeStartSeconds;
    }

    //视频准备播放
    private void onVideoPrepared(MediaPlayer mediaPlayer) {


        // A count of 0 means the video already ended, and skipped that the skip button was used, so
        // a later prepare must not restart playback or the timer.
        if (remainingSeconds == 0 || skipped) {
            return;
        }

        // Playback after a seekTo from onResume begins here, once the seek finishes, rather than
        // right after prepare.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (videoView != null) {
                    videoView.start();
                }
            }
        });

        // Hides the spinner that initViews started, because the first frame is now ready.
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
        // Sends the dispatcher's show report and the video-start report only on the first prepare.
        if (!countDownStarted) {
            AdvertDispatcher.getInstance().reportVideoShow(adData);
            reportVideoStart();  //视频上报

            countDownStarted = true;

        }

        if (videoView != null) {
            videoView.requestFocus();

            // 尚未开始计时（首次）时直接开始播放
            if (remainingSeconds > 0 && remainingSeconds == adData.getAdvert().getVideoCountdownNumber()) {
                videoView.start();
            }
        }
        // The older task is unposted first and its count kept. Two tasks on the handler would each
        // decrement every second, and a stale count would repeat seconds.
        if (countDown != null) {
            remainingSeconds = countDown.getRemainingSeconds();
            ThreadUtils.getMainHandler().removeCallbacks(countDown);
        }

        // Rebuilt from the saved count, so after a prepare with 9 seconds left the timer continues
        // at 9.
        this.countDown = new CountDownTask(this.remainingSeconds, this.shakeStartSeconds);
        Logger.info("RewardVideoView", "1");
        // Below KitKat the task is created but not run, so no countdown appears on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.info("RewardVideoView", "onVideoPrepared-countDown.run()");
            this.countDown.run();

        }


        // The app details and bottom bar appear only once the video is ready; the end card and the
        // skip path hide them again.
        if (newsText != null) {
            newsText.setVisibility(View.VISIBLE);
        }
        if (permissionText != null) {
            permissionText.setVisibility(View.VISIBLE);
        }
        if (privacyText != null) {
            privacyText.setVisibility(View.VISIBLE);
        }
        if (versionText != null) {
            versionText.setVisibility(View.VISIBLE);
        }
        if (bottomAdContainer != null) {
            bottomAdContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the device's music stream, not just this player, so the mute state reaches other
     * audio on that stream.
     */
    private void toggleVolume(View v) {
        if (soundOn) {
            if (volumeIcon != null) {
                volumeIcon.setImageResource(R.drawable.volume_close);
            }

            soundOn = false;


            // Versions after M (N and later) mute with adjustStreamVolume, which also shows the
            // system volume UI; older ones use setStreamMute.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

            }
            audioManager.setMicrophoneMute(false);
        } else {
            if (volumeIcon != null) {
                volumeIcon.setImageResource(R.drawable.volume_open);
            }
            // soundOn is flipped before the stream call so that updateVolumeIcon and later toggles
            // read the new state.
            soundOn = true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

            }
        }

    }

    //绑定广告数据
    private void bindAdData(RewardAdData adData) {
        // Each text is replaced only when the ad value is non-empty; otherwise the layout's own
        // text stays. The same three values fill both the bottom bar and the end card.
        if (!TextUtils.isEmpty(adData.getAdvert().getLogoName())) {

            if (logoText != null) {
                logoText.setText(adData.getAdvert().getLogoName());
            }
        }
        if (!TextUtils.isEmpty(adData.getAdvert().getDescription())) {
            if (descText != null) {

                descText.setText(adData.getAdvert().getDescription());
            }
        }
        if (!TextUtils.isEmpty(adData.getAdvert().getButton())) {
            if (goButton != null) {
                goButton.setText(adData.getAdvert().getButton());
            }
        }

        if (!TextUtils.isEmpty(adData.getAdvert().getLogoName())) {
            if (endLogoText != null) {

                endLogoText.setText(adData.getAdvert().getLogoName());
            }
        }
        if (!TextUtils.isEmpty(adData.getAdvert().getDescription())) {
            if (endDescText != null) {

                endDescText.setText(adData.getAdvert().getDescription());
            }
        }
        if (!TextUtils.isEmpty(adData.getAdvert().getButton())) {
            if (endGoButton != null) {
                endGoButton.setText(adData.getAdvert().getButton());
            }
        }


        // The app-info texts and the two link listeners are set only when app details exist, which
        // lets the link handlers call getAppDetail without a null check.
        if (adData.getAdvert().getAppDetail() != null) {
            AppDetail appDetail = adData.getAdvert().getAppDetail();
            if (newsText != null) {
                // Builds a single line from the app name and developer, for example "应用名称：X | 开发者:
                // Y".
                newsText.setText("应用名称：" + appDetail.getAppName() + " | 开发者: " + appDetail.getDeveloper());
            }

            if (versionText != null) {
                versionText.setText("应用版本：" + appDetail.getAppVersion() + " | ");
            }

            if (permissionText != null) {
                permissionText.setOnClickListener(v -> {
                    openPermissionLink(adData, v);
                });
            }

            if (privacyText != null) {
                privacyText.setOnClickListener(v -> {
                    openPrivacyLink(adData, v);
                });
            }

        }
    }

    /**
     * Pauses only the video; the countdown is left to the pause and focus handlers.
     */
    private void openPermissionLink(RewardAdData adData, View v) {
        LinkOpener.open(adData.getAdvert().getAppDetail().getPermissionLink());
        if (videoView != null) {
            videoView.pause();
        }
    }

    //绑定广告图表
    private void loadImages(String logoUrl, String endLogoUrl) {

        // On failure each logo view is hidden; a successful load changes nothing else. Empty URLs
        // and missing views are skipped.
        if (!TextUtils.isEmpty(logoUrl)) {
            if (logoImage != null) {
                ImageLoader.getInstance().load(logoUrl, logoImage, new ImageLoadCallback() {
                    @Override
                    public void onLoaded(long total) {
                    }

                    @Override
                    public void onFailed() {
                        if (logoImage != null) {
                            logoImage.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }


        // Same handling for the end-card logo; initViews passes the icon URL for both views.
        if (!TextUtils.isEmpty(endLogoUrl)) {
            if (endLogoImage != null) {
                ImageLoader.getInstance().load(endLogoUrl, endLogoImage, new ImageLoadCallback() {

                    @Override
                    public void onLoaded(long total) {


                    }

                    @Override
                    public void onFailed() {
                        if (endLogoImage != null) {
                            endLogoImage.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }


    }

    /**
     * Becoming visible after a click opened an installed app dismisses the ad with CloseType.OTHER,
     * clears the flag and closes the screen, without restarting shake detection. Otherwise visible
     * starts the controller and hidden stops it.
     */
    private void updateAdVisibility(boolean visible) {

        if (visible) {
            if (ctaClicked) {
                if (adListener != null) {
                    adListener.onADDismissed(CloseType.OTHER);
                }
                ctaClicked = false;
                // exitAd calls updateAdVisibility(false), so the controller is stopped before
                // finish even on this early-return path.
                exitAd();
                return;
            }

            // While visible, the controller runs so that shakes can trigger a click.
            if (adController != null) {
                adController.start();
            }

        } else {
            if (adController != null) {
                adController.stop();
            }

        }
    }


    //视频监听事件
    private boolean onVideoInfo(MediaPlayer mp, int what, int extra) {

        // Buffering freezes the timer without pausing the video, so the countdown does not run
        // ahead of playback during stalls.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // 开始缓存
                Logger.info("RewardVideoView", "net error");
                // Restarts the rotating spinner from scratch and shows it for as long as buffering
                // lasts.
                if (this.loadingView != null) {
                    startLoadingAnimation();
                    this.loadingView.setVisibility(View.VISIBLE);
                }

                // The task's count is saved before unposting it; BUFFERING_END rebuilds the task
                // from this value.
                if (this.countDown != null) {
                    this.remainingSeconds = this.countDown.getRemainingSeconds();
                    ThreadUtils.getMainHandler().removeCallbacks(countDown);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // 缓存结束

                if (this.loadingView != null) {
                    this.loadingView.clearAnimation();
                    this.loadingView.setVisibility(View.GONE);
                }

                // Any older task is unposted first so that only one task decrements per second.
                if (this.countDown != null) {
                    ThreadUtils.getMainHandler().removeCallbacks(countDown);
                }
                // If buffering ends with no earlier task, this still creates one from the saved
                // count, for example the full total.
                this.countDown = new CountDownTask(this.remainingSeconds, this.shakeStartSeconds);
                Logger.info("RewardVideoView", "2");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logger.info("RewardVideoView", "MediaPlayer.MEDIA_INFO_BUFFERING_END-countDown.run()");
                    this.countDown.run();
                }
                break;
        }

        // Returning false tells MediaPlayer that the info was not consumed here.
        return false;
    }


    private boolean fileExists(String path) {
        // Checks the cached copy of the video; initViews plays from disk when it exists.
        File file = new File(path);
        return file.exists();
    }

    /**
     * Both self-posting tasks are unposted and the looping animators cancelled before finish so
     * nothing runs against this screen afterwards. The controller is stopped as on hide.
     */
    private void exitAd() {
        Logger.info("RewardVideoView", "exit");
        // Both self-posting runnables are removed from the main handler so neither fires after
        // finish.
        if (countDown != null) {
            ThreadUtils.getMainHandler().removeCallbacks(countDown);
        }
        if (shakeHintTask != null) {
            ThreadUtils.getMainHandler().removeCallbacks(shakeHintTask);
            if (shakeHintTask.animatorSet != null) {
                shakeHintTask.animatorSet.cancel();
            }
        }
        shakeAnimator.cancel();

        // Drops the cached image for the ad's first image URL, or for the empty-string fallback
        // when there is none.
        ImageLoader.getInstance().clearCache(getFirstImageUrl());
        updateAdVisibility(false);
        ((Application) this.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        finish();
    }

    private void onCloseClick(View v) {
        Logger.info("RewardVideoView", "exit");
        // The listener hears USER_CLOSE before the teardown in exitAd.
        if (adListener != null) {
            adListener.onADDismissed(CloseType.USER_CLOSE);
        }
        exitAd();
    }

    private void openPrivacyLink(RewardAdData adData, View v) {
        LinkOpener.open(adData.getAdvert().getAppDetail().getPrivacyPolicyLink());
        if (videoView != null) {
            videoView.pause();
        }
    }


    /**
     * The body neither calls super nor finishes, so the back key does nothing; the close icon is
     * the user's way out.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Losing focus saves the count and stops the video and the timer. Gaining focus restarts both
     * unless onPause came in between; then onResume does it.
     */
    private void pauseOnFocusChange(boolean focus) {

        // The timer is stopped only if a task exists, and focusLost is set only then, so regaining
        // focus restarts only a timer that was actually running.
        if (!focus) {
            if (countDown != null) {
                remainingSeconds = countDown.getRemainingSeconds();
                ThreadUtils.getMainHandler().removeCallbacks(countDown);
                focusLost = true;
            }
            if (videoView != null) {
                videoView.pause();
            }
        } else if (focusLost && !paused) {
            focusLost = false;
            // A finished or skipped ad stays stopped; otherwise both video and timer restart from
            // the saved count, with no KitKat check here.
            if (remainingSeconds != 0 && !skipped) {
                if (videoView != null) {
                    videoView.start();
                }
                countDown = new CountDownTask(remainingSeconds, shakeStartSeconds);
                countDown.run();
            }
        }

    }

    /**
     * Any exception, such as a missing advert, a null list or an empty list, falls back to an
     * empty string.
     */
    private String getFirstImageUrl() {
        try {
            return adData.getAdvert().getImgList().get(0);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Self-posting one-second sequence for the end card, counting times down from 3. The runs at
     * 3, 2 and 1 only wait. At 0 it switches to the tap prompt and the touch icon, starts a pulse
     * and shows the mask and close icon. The runs at -1 and -2 wait again, and at -3 it hides the
     * mask and stops reposting.
     */
    class ShakeHintTask implements Runnable {

        /**
         * Run count; the tap prompt appears after three waiting ticks, and the mask is hidden
         * three ticks after that.
         */
        int times = 3;
        AnimatorSet animatorSet;

        @Override
        public void run() {

            if (times == 0) {
                if (hintText != null) {
                    hintText.setText(R.string.click_tips);
                }
                if (shakeIcon != null) {
                    shakeIcon.setImageResource(R.drawable.touch);
                }
                // Scales the icon from 0.7 to full size on both axes together, driven by
                // ScaleInterpolator.
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(shakeIcon, "scaleX", 0.7f, 1f);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(shakeIcon, "scaleY", 0.7f, 1f);


                // Infinite repeats keep the pulse going until exitAd cancels animatorSet.
                animatorX.setRepeatCount(ValueAnimator.INFINITE);
                animatorY.setRepeatCount(ValueAnimator.INFINITE);
                animatorSet = new AnimatorSet();
                // 组合动画
                animatorSet.playTogether(animatorX,  // 缩放
                        animatorY
                );
                // Each pulse cycle takes 4000 ms.
                animatorSet.setDuration(4000);  //动画时间
                animatorSet.setInterpolator(new ScaleInterpolator());   // 插值器
                animatorSet.start();
                if (shakeMask != null) {
                    shakeMask.setVisibility(View.VISIBLE);
                }
                if (closeIcon != null) {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            } else if (times <= -3) {
                if (shakeMask != null) {
                    shakeMask.setVisibility(View.GONE);
                }
                if (closeIcon != null) {
                    closeIcon.setVisibility(View.VISIBLE);
                }
                return;
            }
            times--;
            // Reposts itself one second later on the main handler.
            ThreadUtils.getMainHandler().postDelayed(this, 1000);

        }
    }


    /**
     * Skip handler. skipped = true stops the countdown task, and the listener gets onSkippedVideo
     * followed by onVideoPlayComplete.
     */
    private void showEndCard(View v) {
        // Pausing instead of stopping playback leaves the last frame under the end card until the
        // background image loads.
        if (videoView != null) {
            videoView.pause();
        }


        // Set before any other step so that a still-posted CountDownTask returns at once on its
        // next run.
        skipped = true;
        if (newsText != null) {
            newsText.setVisibility(View.GONE);
        }
        if (permissionText != null) {
            permissionText.setVisibility(View.GONE);
        }
        if (privacyText != null) {
            privacyText.setVisibility(View.GONE);
        }
        if (versionText != null) {
            versionText.setVisibility(View.GONE);
        }
        // The skip and close controls swap, so the close icon is now the only way out.
        if (jumpButton != null) {
            jumpButton.setVisibility(View.GONE);
        }
        if (closeIcon != null) {
            closeIcon.setVisibility(View.VISIBLE);
        }

        if (bottomAdContainer != null) {
            bottomAdContainer.setVisibility(View.GONE);
        }
        if (endCenterContainer != null) {
            endCenterContainer.setVisibility(View.VISIBLE);
        }
        // Starts the same end-card prompt sequence that the countdown starts at zero.
        shakeHintTask = new ShakeHintTask();
        shakeHintTask.run();

        String videoBackgroundUrl = this.adData.getAdvert().getVideoBackgroundUrl();
        // A background image covers the video area only if it loads; on failure the image view is
        // hidden.
        if (!TextUtils.isEmpty(videoBackgroundUrl)) {

            ImageLoader.getInstance().load(videoBackgroundUrl, videoImage, new ImageLoadCallback() {
                @Override
                public void onLoaded(long total) {
                    videoImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailed() {
                    videoImage.setVisibility(View.GONE);
                }
            });

        }


        // The listener receives onSkippedVideo followed by onVideoPlayComplete. onRewardVerify is
        // not called on this path, because the countdown never reached 3.
        if (this.adListener != null) {
            this.adListener.onSkippedVideo();
            this.adListener.onVideoPlayComplete();
        }
    }

    private void updateVolumeIcon() {
        // Shows the icon that matches soundOn, which initViews sets to true before calling this,
        // and wires taps to toggleVolume.
        if (volumeIcon == null) {
            return;
        }
        volumeIcon.setImageResource(soundOn ? R.drawable.volume_open
                : R.drawable.volume_close);
        volumeIcon.setOnClickListener(this::toggleVolume);
    }

    private void onGoClick(View v) {
        handleAdClick();
    }


    //点击广告逻辑
    private void onHintClick(View v) {
        handleAdClick();
    }

    private void onShakeIconClick(View v) {
        handleAdClick();
    }

    /**
     * All six targets (bottom button, bottom bar, end button, end container, shake icon, hint
     * text) go to handleAdClick.
     */
    private void bindClickListeners() {

        if (goButton != null) {
            goButton.setOnClickListener(this::onGoClick);
        }
        if (bottomAdContainer != null) {

            bottomAdContainer.setOnClickListener(this::onBottomAdClick);

        }
        if (endGoButton != null) {
            endGoButton.setOnClickListener(this::onEndGoClick);
        }
        if (endCenterContainer != null) {

            endCenterContainer.setOnClickListener(this::onEndContainerClick);

        }
        if (shakeIcon != null) {
            shakeIcon.setOnClickListener(this::onShakeIconClick);
        }
        if (hintText != null) {

            hintText.setOnClickListener(this::onHintClick);
        }

    }


    //点击中间广告区域逻辑
    private void onEndContainerClick(View v) {
        handleAdClick();
    }

    private void onEndGoClick(View v) {
        handleAdClick();
    }

    //绑定关闭按钮点击逻辑
    private void bindCloseClick() {
        if (closeIcon != null) {
            closeIcon.setOnClickListener(this::onCloseClick);
        }
    }

    //点击底部点击逻辑
    private void onBottomAdClick(View v) {
        handleAdClick();
    }


    //上报视频播放
    private void reportVideoStart() {
        // The start report runs on the worker executor, off the main thread that calls it from
        // onVideoPrepared.
        ThreadUtils.getWorkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AdTracker.getInstance().trackVideoStart(adData, adData.getAdvertParam().getId());
            }
        });
    }


    //绑定跳过按钮点击逻辑
    private void bindJumpClick() {
        // Skip is wired to showEndCard; the button itself becomes visible only once the countdown
        // reaches 3.
        if (jumpButton == null) {
            return;
        }
        jumpButton.setOnClickListener(this::showEndCard);
    }


    //倒计时逻辑
    class CountDownTask implements Runnable {

        /**
         * The task keeps its own copy of the count; the activity reads it through
         * getRemainingSeconds whenever it unposts the task.
         */
        int remainingSeconds;
        int shakeStartSeconds;
        /**
         * run returns early when this flag is true.
         */
        boolean finished = false;

        CountDownTask(int remaining, int shakeStart) {
            remainingSeconds = remaining;
            shakeStartSeconds = shakeStart;
        }

        public int getRemainingSeconds() {
            return remainingSeconds;
        }

        @Override
        public void run() {
            // Checked first, so a skip ends the ticking even if the task was already posted.
            if (skipped) {
                return;
            }
            if (finished) {
                return;
            }
            // 开始摇一摇


            if (remainingSeconds == shakeStartSeconds) {
                // The shake mask stays up for three ticks, from shakeStartSeconds down to
                // shakeStartSeconds minus 3.
                if (shakeMask != null) {

                    shakeMask.setVisibility(View.VISIBLE);
                    shakeAnimator.start();


                }
            }
            // The mask hides three ticks after it appeared; with 15 total seconds it shows at 7
            // and hides at 4.
            if (remainingSeconds == (shakeStartSeconds - 3)) {
                if (shakeMask != null) {
                    shakeMask.setVisibility(View.GONE);
                    shakeAnimator.cancel();

                }
            }


            // Above 3 seconds, only the timer is shown. With 15 total seconds, the runs from 15
            // down to 4 show that number and then decrement.
            if (remainingSeconds > 3) {
                timerButton.setVisibility(View.VISIBLE);
                // The post-decrement shows the current value first, so "15…" is displayed and 14
                // is stored for the next tick.
                String time = remainingSeconds-- + getResources().getString(R.string.count_down_seconds);
                timerButton.setText(time);

            } else if (remainingSeconds <= 0) {

                // At 0 the end card replaces the video: the app details, skip button and bottom
                // bar are hidden, and the end container and close icon are shown.
                if (newsText != null) {
                    newsText.setVisibility(View.GONE);
                }
                if (permissionText != null) {
                    permissionText.setVisibility(View.GONE);
                }
                if (privacyText != null) {
                    privacyText.setVisibility(View.GONE);
                }
                if (versionText != null) {
                    versionText.setVisibility(View.GONE);
                }
                if (jumpButton != null) {
                    jumpButton.setVisibility(View.GONE);
                }
                if (bottomAdContainer != null) {
                    bottomAdContainer.setVisibility(View.GONE);
                }
                if (endCenterContainer != null) {
                    endCenterContainer.setVisibility(View.VISIBLE);
                }
                if (closeIcon != null) {
                    closeIcon.setVisibility(View.VISIBLE);
                }
                if (videoView != null) {
                    // Playback is stopped, not paused, because nothing resumes the video after the
                    // countdown ends.
                    videoView.stopPlayback();
                }


                String videoBackgroundUrl = adData.getAdvert().getVideoBackgroundUrl();
                if (!TextUtils.isEmpty(videoBackgroundUrl)) {

                    ImageLoader.getInstance().load(videoBackgroundUrl, videoImage, new ImageLoadCallback() {
                        @Override
                        public void onLoaded(long total) {
                            videoImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailed() {
                            videoImage.setVisibility(View.GONE);

                        }
                    });

                }

                // The end-card prompt sequence starts here just as it does after a skip.
                shakeHintTask = new ShakeHintTask();
                shakeHintTask.run();


                if (adListener != null) {
                    adListener.onVideoPlayComplete();
                }
                // Returning without reposting ends the ticking for good.
                return;
            } else {
                // From 3 down to 1, the timer hides and the skip button counts down instead,
                // showing 3, 2 and 1 before the end card at 0.
                timerButton.setVisibility(View.GONE);
                // The reward is granted exactly once, on the tick when 3 seconds remain.
                if (remainingSeconds == 3) {
                    if (adListener != null) {
                        adListener.onRewardVerify();
                    }
                }

                if (jumpButton != null) {
                    String time = remainingSeconds-- + getResources().getString(R.string.jump_text);
                    jumpButton.setText(time);
                    jumpButton.setVisibility(View.VISIBLE);
                }

            }
            // Reposts itself one second later; every path except the end case and the early
            // returns reaches this line.
            ThreadUtils.getMainHandler().postDelayed(this, 1000);
        }
    }

    private void startLoadingAnimation() {
        // Rotates the spinner once per second around its centre, repeating without end.
        loadingAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(1000);
        /** 表示动画执行次数，如果x < 0，表示无限等执行下去 */
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        // The animation is attached with setAnimation and cleared by onVideoPrepared and by the
        // buffering-end handler.
        loadingAnimation.setFillAfter(true);

        loadingAnimation.setStartOffset(10);
        if (loadingView != null) {
            loadingView.setAnimation(loadingAnimation);
        }
    }

    private void setFullScreenFlags() {
        Window window = getWindow();
        // On Lollipop and later, the layout draws behind the status and navigation bars with
        // sticky immersive mode and a transparent status bar; KitKat only gets a translucent
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = window.getDecorView();
            int ui = decor.getSystemUiVisibility();
            ui |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            ui |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            ui |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            ui |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decor.setSystemUiVisibility(ui);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.info("RewardVideoView", "onCreate");
        setFullScreenFlags();
        setContentView(R.layout.reward_video_view);


        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display size is kept for handleAdClick, which passes it to the dispatcher.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // The ad must have been registered with AdRegistry.putAd under the intent's "posId" extra
        // before this activity starts; the listener and params are both read from it.
        adData = AdRegistry.getAd(getIntent().getStringExtra("posId"));
        adListener = adData.getListener();
        advertParam = adData.getAdvertParam();
        ctaClicked = false;
        // The controller is created before the views; it is only started once
        // updateAdVisibility(true) runs.
        initAdController(this);
        initViews();
    }

    public void initViews() {
        // Resets skip state, then finds every view. Missing views are tolerated by the null checks
        // used throughout.
        skipped = false;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        videoView = (VideoView) findViewById(R.id.sv_videoView);
        volumeIcon = (ImageView) findViewById(R.id.iv_volume);

        videoImage = (ImageView) findViewById(R.id.iv_video_image);
        timerButton = (Button) findViewById(R.id.btn_timer);
        jumpButton = (Button) findViewById(R.id.btn_jump);

        closeIcon = (ImageView) findViewById(R.id.iv_ad_close);


        soundOn = true;


        bottomAdContainer = (ViewGroup) findViewById(R.id.rl_bottom_ad);
        logoImage = (ImageView) findViewById(R.id.iv_logo);
        logoText = (TextView) findViewById(R.id.tv_logo);
        descText = (TextView) findViewById(R.id.tv_desc);
        goButton = (Button) findViewById(R.id.btn_go);
        endCenterContainer = (ViewGroup) findViewById(R.id.rl_end_center_ad_container);
        endLogoImage = (ImageView) findViewById(R.id.iv_end_logo);
        endLogoText = (TextView) findViewById(R.id.tv_end_logo);
        endDescText = (TextView) findViewById(R.id.tv_end_desc);
        endGoButton = (Button) findViewById(R.id.btn_end_go);

        shakeMask = (ViewGroup) findViewById(R.id.fl_shake_mask);
        shakeIcon = (ImageView) findViewById(R.id.iv_shake);
        if (shakeIcon != null) {
            shakeIcon.setImageResource(R.drawable.shake);
        }

        hintText = (TextView) findViewById(R.id.tv_hin);
        newsText = (TextView) findViewById(R.id.tv_ad_news);
        loadingView = (ImageView) findViewById(R.id.iv_loading);
        privacyText = (TextView) findViewById(R.id.tv_app_privacy);
        permissionText = (TextView) findViewById(R.id.tv_app_permission);
        versionText = (TextView) findViewById(R.id.tv_app_version);


        // 喇叭按钮，绑定点击事件，显示正确的图标
        if (volumeIcon != null) {
            updateVolumeIcon();
        }
        // 跳过按钮，绑定点击事件
        if (jumpButton != null) {
            bindJumpClick();
        }

        // X关闭按钮，绑定点击事件
        if (closeIcon != null) {
            bindCloseClick();
        }


        // 底部logo图标、文字、描述、跳转按钮，走图片加载框架处理，绑定点击事件
        bindClickListeners();

        // Both the bottom and end-card logos use the same icon URL.
        loadImages(adData.getAdvert().getIconUrl(), adData.getAdvert().getIconUrl());

        bindAdData(adData);

        startLoadingAnimation();

        // The shake point is set before the count so that any task built later gets both values.
        setShakeStartSeconds(adData.getAdvert().getVideoCountdownNumber() / 2);
        if (videoView != null) {
            surfaceHolder = videoView.getHolder();
            surfaceHolder.setKeepScreenOn(true);
        }

        // Starting the count at the full total is what lets onVideoPrepared and onResume recognise
        // the first start.
        remainingSeconds = adData.getAdvert().getVideoCountdownNumber();
        // The wobble turns 0, 45, -30 and back to 0 degrees every 800 ms, repeating until
        // CountDownTask or exitAd cancels it.
        shakeAnimator = ObjectAnimator.ofFloat(shakeIcon,
                "rotation", 0, 45, -30, 0);
        shakeAnimator.setDuration(800);
        shakeAnimator.setRepeatCount(ValueAnimator.INFINITE);


        if (adData.getAdvert().getVideoUrl() != null && videoView != null) {
            String videoUrl = adData.getAdvert().getVideoUrl();
            // The cache file name is the text after the last slash, so a URL ending in
            // "/clips/ad.mp4" maps to "ad.mp4"; with no slash the whole URL is used.
            int lastSlash = videoUrl.lastIndexOf("/");
            String localName = videoUrl.substring(lastSlash + 1);
            String localPath = FileCache.getCacheFile(localName).getAbsolutePath();
            // A cached copy is played from disk; otherwise the video streams from the URL.
            if (fileExists(localPath)) {
                videoView.setVideoPath(localPath);
            } else {
                videoView.setVideoPath(videoUrl);
            }

            videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
            // The buffering listener is only set on API 17 and later, so older versions never
            // freeze the timer during stalls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                videoView.setOnInfoListener((mediaPlayer, what, extra) -> onVideoInfo(mediaPlayer, what, extra));
            }

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.info("RewardVideoView", "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // The controller update runs before the timer logic, so a pending ctaClicked can close the
        // screen first.
        updateAdVisibility(hasFocus);
        this.pauseOnFocusChange(hasFocus);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.info("RewardVideoView", "onActivityResumed");
        // Handles a pending ctaClicked first; if it finishes the activity, isFinishing below skips
        // the restart.
        updateAdVisibility(true);
        if (videoView != null) {
            // paused is set only in onPause, so the first onResume after onCreate skips this block
            // and playback waits for onVideoPrepared. A screen that closed on the way back skips it
            // too.
            if (paused && !isFinishing()) {
                if (remainingSeconds != 0 && !skipped) {

                    // A count that is still the full total means the video never started, so it
                    // plays from the beginning.
                    if (remainingSeconds == adData.getAdvert().getVideoCountdownNumber()) {
                        //首次
                        videoView.start();
                    } else {
                        //赋值
                        int currentMs = adData.getAdvert().getVideoCountdownNumber() * 1000 - remainingSeconds * 1000;
                        videoView.seekTo(currentMs);
                    }

                    // onPause already unposted the previous task, so this new one is the only one
                    // ticking.
                    countDown = new CountDownTask(this.remainingSeconds, this.shakeStartSeconds);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Logger.info("RewardVideoView", "onActivityResumed-countDown.run");
                        this.countDown.run();

                    }

                }
            }
        }
        // Clearing both flags means the focus gain that usually follows onResume does not start a
        // second task.
        paused = false;
        focusLost = false;

    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("RewardVideoView", "onActivityPaused");
        // Stops the shake controller, then pauses the video and saves the count so onResume can
        // continue from it.
        updateAdVisibility(false);
        if (videoView != null) {
            videoView.pause();
            if (countDown != null) {
                remainingSeconds = countDown.getRemainingSeconds();
                Logger.debug("RewardVideoView", "on pause .time = " + remainingSeconds);
                ThreadUtils.getMainHandler().removeCallbacks(countDown);
            }
        }

        // Set even without a video view; onResume only reads it when a video view exists.
        paused = true;

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (adListener != null) {
            // The show callback fires once the window is attached, before the video is prepared.
            adListener.onADShow();
        }
    }

    /**
     * The SurfaceHolder.Callback methods have empty bodies; playback is driven by the VideoView
     * listeners.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }


    /**
     * Process-wide static map that hands ad data to this activity through a string id, because the
     * data is not passed in the intent.
     */
    public static class AdRegistry {
        private static final HashMap<String, RewardAdData> adMap = new HashMap<>();

        public static RewardAdData getAd(String adId) {
            return adMap.get(adId);
        }

        public static void putAd(String adId, RewardAdData ad) {
            // A null id is ignored; registering an id again replaces the earlier ad.
            if (adId == null) {
                return;
            }
            adMap.put(adId, ad);
        }
    }
}
