/*
 * Checks VideoView in Robolectric, with shadows playing the decoder, window, audio service and
 * image download. setUp builds a fresh view for each test, gives it a fixed byte array and shows
 * it. After setUp's idle the data is in the cache file and the player is prepared, but no surface
 * exists yet. Each test then takes host steps one at a time and asserts on the player shadow or
 * the views.
 */
package com.amoad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Written to the cache file as is and compared byte for byte; the media info hook answers
     * every source with the same 10 s media.
     */
    private static final byte[] DATA = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

    private Activity mActivity;
    private VideoView mVideoView;
    private VideoPlayerView mPlayerView;
    private SoundButton mSoundButton;
    /**
     * Set by the create listener, so once a second VideoView is built it points at that view's
     * player.
     */
    private ShadowMediaPlayer mPlayer;
    /**
     * JUnit builds a new instance for each test, so each test gets its own queue.
     */
    private final PausedExecutorService mDownloads = new PausedExecutorService();

    @Before
    public void setUp() {
        // The decoder's part: every data source is a 10 s media, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        // The button's image download waits here until a test runs it.
        ShadowPausedAsyncTask.overrideExecutor(mDownloads);

        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mVideoView = new VideoView(mActivity);
        mPlayerView = (VideoPlayerView) mVideoView.getChildAt(0);
        mSoundButton = (SoundButton) mVideoView.getChildAt(1);
        mVideoView.setData(DATA, "mp4");
        mActivity.setContentView(mVideoView);
        // Runs the work posted by setData, leaving the player prepared before any test body
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's part: the surface is created. */
    private void createSurface() {
        // Only surfaceCreated is sent, never surfaceChanged; each callback gets the view's one
        // fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mPlayerView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void measureAndLayout(int width, int height) {
        // Both sides are bounded EXACTLY, yet the assertions show VideoView reporting less in one
        // dimension to keep the video's aspect.
        mVideoView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        mVideoView.layout(0, 0, mVideoView.getMeasuredWidth(), mVideoView.getMeasuredHeight());
    }

    private void tap() {
        // One ACTION_DOWN at (1, 1), inside the button, toggles it.
        mSoundButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void playsTheDataOnceTheSurfaceIsCreated() throws Exception {
        File cacheFile = new File(mActivity.getCacheDir(), "com.amoad.videoad/ad.mp4");
        assertArrayEquals(DATA, Files.readAllBytes(cacheFile.toPath()));
        assertEquals(State.PREPARED, mPlayer.getState());

        createSurface();
        assertEquals(State.STARTED, mPlayer.getState());
        assertTrue(mPlayerView.isPlaying());

        // Completion stops playback; play() afterwards restarts from position 0.
        mPlayer.invokeCompletionListener();
        assertFalse(mPlayerView.isPlaying());

        mPlayerView.play();
        assertEquals(State.STARTED, mPlayer.getState());
        assertEquals(0, mPlayer.getCurrentPositionRaw());

        // a surface that comes and goes before the data arrives: the later player gets it
        VideoView videoView = new VideoView(mActivity);
        mPlayerView = (VideoPlayerView) videoView.getChildAt(0);
        mActivity.setContentView(videoView);
        createSurface();
        // The fake holder belongs to the view, so this is the same object the callbacks just got.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mPlayerView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        createSurface();
        // The data now arrives after the surface; idling lets the new player take up the current
        // holder.
        videoView.setData(DATA, "mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, mPlayer.getState());
        // Reads private fields by name, so renaming mMediaPlayer or mSurfaceHolder breaks this
        // test.
        Object player = ReflectionHelpers.getField(mPlayerView, "mMediaPlayer");
        assertSame(holder, ReflectionHelpers.getField(player, "mSurfaceHolder"));
    }

    @Test
    public void fitsEachVideoSizeAndPinsTheButton() {
        mVideoView.setVideoSize(1280, 720);
        measureAndLayout(1000, 1000);
        assertEquals(1000, mVideoView.getMeasuredWidth());
        // 1000 × 720 / 1280 = 562.5, truncated to 562, while the width stays 1000.
        assertEquals(562, mVideoView.getMeasuredHeight());
        assertEquals(562, mPlayerView.getMeasuredHeight());

        // a taller video keeps the height, also after a layout in the same space
        mVideoView.setVideoSize(720, 1280);
        measureAndLayout(1000, 1000);
        // Now the height stays 1000 and the width is 1000 × 720 / 1280 = 562.
        assertEquals(562, mVideoView.getMeasuredWidth());
        assertEquals(1000, mPlayerView.getMeasuredHeight());

        // Half of 80 dp in pixels: at density 1.0 that is 40, a 40 × 40 square at the top-left.
        int side = (int) (80 * mActivity.getResources().getDisplayMetrics().density / 2);
        Rect rect = new Rect();
        mVideoView.getSoundButtonHitRect(rect);
        assertEquals(new Rect(0, 0, side, side), rect);
    }

    @Test
    public void pausesOnScreenOffAndPlaysOnUnlock() {
        createSurface();

        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.PAUSED, mPlayer.getState());

        mActivity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, mPlayer.getState());
    }

    @Test
    public void followsOtherMusicAndTogglesTheVolume() {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // With other music active, the player is expected to start at volume 0.
        shadowOf(audioManager).setIsMusicActive(true);

        createSurface();
        assertEquals(State.STARTED, mPlayer.getState());
        assertEquals(0f, mPlayer.getLeftVolume(), 0f);

        // Each tap toggles the mute: 0 becomes 1, then 0 again, and the right channel is checked
        // to show both channels follow.
        tap();
        assertEquals(1f, mPlayer.getLeftVolume(), 0f);
        tap();
        assertEquals(0f, mPlayer.getRightVolume(), 0f);
    }

    /**
     * NATIVE graphics mode makes decoded bitmaps hold real pixels, so getPixel in shownColor
     * returns actual colors.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadsTheButtonImages() {
        assertFalse(mSoundButton.isBitmapDownloaded());
        // Nothing downloads until the executor runs; the idle then delivers the results on the
        // main thread.
        mDownloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mSoundButton.isBitmapDownloaded());

        // the stand-in CDN's "on" image is green, the "off" one red
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), shownColor());
        tap();
        assertEquals(Color.rgb(0xC6, 0x28, 0x28), shownColor());
    }

    private int shownColor() {
        return ((BitmapDrawable) mSoundButton.getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void ignoresARepeatedCheckAndStaysStoppedAfterAnError() {
        // setChecked with an unchanged value does not reach the player again
        mPlayerView.setMuted(false);
        // The button is expected to be checked already, so true is a repeated value and the left
        // volume stays 0.
        mSoundButton.setChecked(true);
        assertEquals(0f, mPlayer.getLeftVolume(), 0f);

        // no start after a player error
        mPlayer.invokeErrorListener(1, 0);
        createSurface();
        assertEquals(State.ERROR, mPlayer.getState());
        assertFalse(mPlayerView.isPlaying());
    }

}
