/*
 * A SurfaceView that plays one video, given as bytes, by writing them to a cache file and tracking
 * two states. One is the requested view state (idle, playing, paused), reported to a listener; the
 * other is the MediaPlayer's own progress. prepareAsync writes the file and starts asynchronous
 * preparation. play records the request but starts only when the player is prepared, the screen is
 * on and the surface exists. onPrepared, surfaceCreated and the unlock broadcast each call play
 * again to honour a pending request. Screen-off and surface loss pause playback, release frees the
 * player and stream, and onMeasure fits the view to the video's aspect ratio.
 */
package com.amoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayerView extends SurfaceView {

    private static final String TAG = VideoPlayerView.class.getSimpleName();

    public interface OnPlayerViewStateChangeListener {

        public void onStateChanged(int state);

    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PREPARING = 1;
    private static final int PLAYER_STATE_PREPARED = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_PAUSED = 4;
    private static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;

    private static final int PLAYER_STATE_ERROR = -1;

    /**
     * What callers last asked for; it can read STATE_PLAYING while the player is still preparing,
     * which is how onPrepared knows to start.
     */
    private int mPlayerViewStatus = STATE_IDLE;
    /**
     * Mirrors the MediaPlayer lifecycle as this class drives it; isInPlaybackState reads it so
     * that start, pause and isPlaying are only called on a prepared player.
     */
    private int mMediaPlayerStatus = PLAYER_STATE_IDLE;

    private OnPlayerViewStateChangeListener mOnStateChangeListener;

    private boolean mIsSurfaceCreated;
    /**
     * Seeded from PowerManager on attach and updated by the screen broadcasts; play does nothing
     * while it is false.
     */
    private boolean mIsScreenOn;

    private int mVideoWidth;
    private int mVideoHeight;

    private FileInputStream mMediaFileInputStream;
    private MediaPlayer mMediaPlayer;

    public VideoPlayerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getHolder().addCallback(mSurfaceHolderCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Aspect fit by cross-multiplying, with no division until one side is shrunk. Example: a
        // 1280x720 video offered 1000x1000 gives 1280000 < 720000, which is false, so height
        // becomes 720*1000/1280 = 562. With no video size set, the offered size is used as is.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height < mVideoHeight * width) {
                // The video is relatively taller, e.g. 720x1280 in 1000x1000 gives width
                // 720*1000/1280 = 562.
                width = mVideoWidth * height / mVideoHeight;
            } else {
                height = mVideoHeight * width / mVideoWidth;
            }
        }

        setMeasuredDimension(width, height);
    }

    private BroadcastReceiver mScreenStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_USER_PRESENT arrives after the user unlocks, so playback resumes at unlock
            // rather than at screen-on.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mIsScreenOn = true;
                play();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // pause runs first; clearing the flag afterwards keeps any play call from starting
                // until the next unlock.
                pause();
                mIsScreenOn = false;
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on each attach and unregistered on detach, so the two must stay paired or
        // unregisterReceiver throws.
        getContext().registerReceiver(mScreenStateChangeReceiver, filter);

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // isInteractive replaces isScreenOn from KITKAT_WATCH on. The flag is seeded here because
        // no broadcast reports the state that already holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            mIsScreenOn = pm.isScreenOn();
        } else {
            mIsScreenOn = pm.isInteractive();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getContext().unregisterReceiver(mScreenStateChangeReceiver);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void prepareAsync(byte[] data, String fileExtension) {
        // Releases any earlier player and stream first, so only one video is held at a time; the
        // listener sees STATE_IDLE if a player existed.
        release();

        try {
            // make cache file.
            File cacheDir = new File(getContext().getCacheDir(), "com.amoad.videoad");
            // The name depends only on the extension, so each call overwrites the previous cache
            // file of that type.
            File videoFile = new File(cacheDir, "ad." + fileExtension);
            if (cacheDir.exists() || cacheDir.mkdir()) {
                FileOutputStream mediaFileOutputStream = new FileOutputStream(videoFile);
                try {
                    mediaFileOutputStream.write(data);
                    // sync forces the bytes to disk before the same file is opened again for
                    // reading.
                    mediaFileOutputStream.getFD().sync();
                    mediaFileOutputStream.flush();
                } finally {
                    mediaFileOutputStream.close();
                }
            } else {
                Logger.w(TAG, "make cache directory failed.");
                return;
            }

            // Kept open in a field because the player reads through its file descriptor; release
            // closes it.
            mMediaFileInputStream = new FileInputStream(videoFile);

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            // surfaceCreated does not fire again for a surface that already exists.
            if (mIsSurfaceCreated) {
                mMediaPlayer.setDisplay(getHolder());
            }
            mMediaPlayer.setDataSource(mMediaFileInputStream.getFD());
            // Returns at once; onPrepared later moves the status to PREPARED, or onError moves it
            // to ERROR.
            mMediaPlayer.prepareAsync();
            mMediaPlayerStatus = PLAYER_STATE_PREPARING;
        } catch (IOException e) {
            Logger.w(TAG, e);
            // Drops any half-built player and stream, leaving the view idle.
            release();
        }
    }

    public void play() {
        // The request is recorded even when playback cannot start yet, so a later onPrepared,
        // surfaceCreated or unlock can start it.
        setPlayerViewState(STATE_PLAYING);

        if (isInPlaybackState() && mIsScreenOn && mIsSurfaceCreated) {
            mMediaPlayerStatus = PLAYER_STATE_PLAYING;
            // Every start seeks to 0, so resuming after a pause or screen-off plays the video from
            // the beginning, not from where it stopped.
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
    }

    public void pause() {
        setPlayerViewState(STATE_PAUSED);

        // isPlaying checks the tracked state before asking the player, so pause leaves an
        // unprepared player alone.
        if (isPlaying()) {
            mMediaPlayerStatus = PLAYER_STATE_PAUSED;
            mMediaPlayer.pause();
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            // The idle state is reported only when a player existed; releasing an empty view sends
            // no callback.
            setPlayerViewState(STATE_IDLE);
            mMediaPlayerStatus = PLAYER_STATE_IDLE;
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mMediaFileInputStream != null) {
            try {
                mMediaFileInputStream.close();
            } catch (IOException e) {
                // noop
            }
            mMediaFileInputStream = null;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states, so play can
        // restart a finished video from 0.
        return mMediaPlayer != null &&
                mMediaPlayerStatus != PLAYER_STATE_ERROR &&
                mMediaPlayerStatus != PLAYER_STATE_IDLE &&
                mMediaPlayerStatus != PLAYER_STATE_PREPARING;
    }

    public void setMuted(boolean muted) {
        if (mMediaPlayer != null) {
            float volume = muted ? 1f : 0f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setOnPlayerViewStateChangeListener(OnPlayerViewStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    private void setPlayerViewState(int state) {
        // Only real changes are reported, so repeated play calls notify the listener once.
        if (mPlayerViewStatus != state) {
            mPlayerViewStatus = state;
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onStateChanged(state);
            }
        }
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Without a player yet, prepareAsync hands the surface to the player it creates.
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            // Set before play so that play sees the surface as ready.
            mIsSurfaceCreated = true;
            play();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // noop
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Pauses while the display is still attached, then detaches the player from the
            // surface being destroyed.
            pause();
            mIsSurfaceCreated = false;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }

    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The player's own size replaces any size given through setVideoSize, and setFixedSize
            // makes the surface buffer match the video.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            if (mVideoWidth != 0 && mVideoHeight != 0) {
                getHolder().setFixedSize(mVideoWidth, mVideoHeight);
            }

            mMediaPlayerStatus = PLAYER_STATE_PREPARED;
            // Starts playback if play was requested while the player was preparing.
            if (mPlayerViewStatus == STATE_PLAYING) {
                play();
            }
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion is reported as paused, so the next play call reports STATE_PLAYING again.
            setPlayerViewState(STATE_PAUSED);
            mMediaPlayerStatus = PLAYER_STATE_PLAYBACK_COMPLETED;
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // do not show the error message
            mMediaPlayerStatus = PLAYER_STATE_ERROR;
            // Returning true marks the error as handled, so the completion listener is not called.
            // With the status set to ERROR, play and pause do nothing until prepareAsync runs
            // again.
            return true;
        }
    };

}
