/*
 * A layout that places a video player view and a sound toggle button together at the top-left
 * corner, sizing itself to the player. Video bytes and sizes are passed straight through to the
 * player, and the button's checked state is forwarded to the player's volume. Whenever the player
 * enters STATE_PLAYING, the button is set from whether other music is active. That change then
 * reaches the volume through the button's own listener.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.widget.RelativeLayout;

final class VideoView extends RelativeLayout {

    private static final String TAG = VideoView.class.getSimpleName();

    private VideoPlayerView mVideoPlayerView;
    private SoundButton mSoundButton;

    VideoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mVideoPlayerView = new VideoPlayerView(context);
        mVideoPlayerView.setOnPlayerViewStateChangeListener(mOnPlayerViewStateChangeListener);
        addView(mVideoPlayerView);

        mSoundButton = new SoundButton(context);
        mSoundButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // A new SoundButton starts unchecked, so this call is a real change: it shows the checked
        // image and calls the listener. The player has no MediaPlayer yet, so setMuted does
        // nothing here.
        mSoundButton.setChecked(true);
        addView(mSoundButton);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both children get the parent's specs; this view then takes the player's aspect-fitted
        // size, while the button keeps its own fixed size.
        mVideoPlayerView.measure(widthMeasureSpec, heightMeasureSpec);
        mSoundButton.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                mVideoPlayerView.getMeasuredWidth(), mVideoPlayerView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children sit at the top-left corner, and the button draws over the video because it
        // was added later.
        mVideoPlayerView.layout(
                0, 0, mVideoPlayerView.getMeasuredWidth(), mVideoPlayerView.getMeasuredHeight());
        mSoundButton.layout(
                0, 0, mSoundButton.getMeasuredWidth(), mSoundButton.getMeasuredHeight());
    }

    /**
     * getHitRect reports the button's bounds in this view's coordinates, which lets callers test
     * whether a touch on this view falls on the button.
     */
    public void getSoundButtonHitRect(Rect outRect) {
        mSoundButton.getHitRect(outRect);
    }

    public void setVideoSize(int width, int height) {
        mVideoPlayerView.setVideoSize(width, height);
        // The new video size changes the aspect fit, so layout must run again; requesting it
        // through the player view marks the player and this view both.
        mVideoPlayerView.requestLayout();
    }

    public void setData(byte[] data, String fileExtension) {
        mVideoPlayerView.prepareAsync(data, fileExtension);
    }

    private VideoPlayerView.OnPlayerViewStateChangeListener mOnPlayerViewStateChangeListener =
            new VideoPlayerView.OnPlayerViewStateChangeListener() {
                @Override
                public void onStateChanged(int newState) {
                    if (newState == VideoPlayerView.STATE_PLAYING) {
                        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                        // The button is checked when no other audio is reported active. If the
                        // state changes, the listener forwards it to setMuted; if the button is
                        // already in that state, nothing is forwarded.
                        mSoundButton.setChecked(!audioManager.isMusicActive());
                    }
                }
            };

    private SoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new SoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean checked) {
            mVideoPlayerView.setMuted(checked);
        }

    };

}
