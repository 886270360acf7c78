/*
 * Drives one VideoView from data to button images, doing each host step by hand between the
 * caller's calls. Shadow hooks capture the newest player and hold image downloads. The main looper
 * is drained after each step, so posted work and broadcasts have run before a state is printed.
 */
package com.amoad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The library's example, run in Robolectric:
 * mvn test -Dtest=VideoViewExample -Dvideo=FILE -Dsize=WxH
 * It does what a caller does with a VideoView, and the host's part (decoder, surface, touch,
 * screen broadcasts), printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewExample {

    private ShadowMediaPlayer mPlayer;

    @Test
    public void run() {
        File video = new File(System.getProperty("video", ""));
        // Expects WxH: 1280x720 gives 1280 and 720, while a value without x leaves one element, so
        // reading size[1] later throws.
        String[] size = System.getProperty("size", "0x0").split("x");
        byte[] data;
        // An unreadable file ends the run after printing why, before any view exists.
        try {
            data = Files.readAllBytes(video.toPath());
        } catch (IOException e) {
            System.out.println("cannot read video file '" + video + "': " + e);
            return;
        }
        // Takes the text after the last dot: clip.mp4 gives mp4, and with no dot lastIndexOf is
        // -1, so the whole name is kept.
        String extension = video.getName().substring(video.getName().lastIndexOf('.') + 1);

        // host: the decoder knows the media, the image download runs when asked
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each new player's shadow replaces mPlayer, so every print reads the latest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        PausedExecutorService downloads = new PausedExecutorService();
        // Downloads wait in the paused executor until runAll at the end.
        ShadowPausedAsyncTask.overrideExecutor(downloads);

        // caller
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoView videoView = new VideoView(activity);
        videoView.setData(data, extension);
        activity.setContentView(videoView);
        // Lets the work that setData posted run, so the cache file is written before it is
        // printed.
        idle();
        File cacheFile = new File(activity.getCacheDir(), "com.amoad.videoad/ad." + extension);
        System.out.println("cache file: " + cacheFile + " (" + cacheFile.length() + " bytes)");
        System.out.println("player after setData: " + mPlayer.getState());
        videoView.setVideoSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));

        // host: the window creates the surface
        VideoPlayerView playerView = (VideoPlayerView) videoView.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(playerView).getFakeSurfaceHolder();
        // Robolectric creates no surface itself, so each registered callback is told of one here.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        System.out.println("player after surface created: " + mPlayer.getState());
        View parent = (View) videoView.getParent();
        System.out.println("measured size: " + videoView.getMeasuredWidth() + " x "
                + videoView.getMeasuredHeight() + " (in " + parent.getWidth() + " x "
                + parent.getHeight() + ")");
        Rect hitRect = new Rect();
        videoView.getSoundButtonHitRect(hitRect);
        System.out.println("sound button hit rect: " + hitRect.toShortString());

        // host: a tap on the sound button, then screen-off and unlock
        SoundButton soundButton = (SoundButton) videoView.getChildAt(1);
        // One ACTION_DOWN at (1, 1) flips the mute state; the tests see the volume move between 0
        // and 1.
        soundButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        System.out.println("volume after tap: " + mPlayer.getLeftVolume());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts arrive on the main looper, so the player state changes only after idling.
        idle();
        System.out.println("player after screen off: " + mPlayer.getState());
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        System.out.println("player after unlock: " + mPlayer.getState());

        downloads.runAll();
        // Delivers the finished downloads' results on the main thread.
        idle();
        System.out.println("button images arrived: " + soundButton.isBitmapDownloaded());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
