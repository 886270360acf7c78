/*
 * An image toggle that shows one of two bitmaps and reports each change of its checked state to a
 * listener. The bitmaps are fetched over the network and kept in a static array that every
 * instance shares. The constructor scales the image matrix by a factor from the context, then
 * starts a background download if either bitmap is still missing. The download's results are
 * copied into the shared array on the main thread and the current image is refreshed. A touch
 * flips the state on ACTION_DOWN through setChecked, so the image and the listener stay in step.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

final class SoundButton extends ImageView {

    private static final String TAG = SoundButton.class.getSimpleName();

    private static final int IMG_ON = 0;
    private static final int IMG_OFF = 1;
    private static final String[] IMG_URLS = {
            "https://cdn.example/creatives/shared/movie/sound_on.png",
            "https://cdn.example/creatives/shared/movie/sound_off.png"};
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;

    /**
     * Indexed by IMG_ON and IMG_OFF, parallel to IMG_URLS. It is static so that one download
     * serves every button, and a slot stays null until its download succeeds.
     */
    private static Bitmap[] sImgs = new Bitmap[IMG_URLS.length];

    private final float mScale;
    private boolean mChecked;

    public SoundButton(Context context) {
        super(context);

        // Example: if getDensity returns 3, the scale is 1.5, so the 80-pixel images are drawn and
        // measured at 120 by 120.
        mScale = AMoAdUtils.getDensity(context) / 2f;

        Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        downloadBitmapIfNeed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and reports the scaled fixed size, e.g. (int) (80 *
        // 1.5) = 120 on each side.
        setMeasuredDimension(
                (int) (IMG_WIDTH * mScale),
                (int) (IMG_HEIGHT * mScale));
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Guards against re-entry: if the listener calls setChecked itself, the state and image still
     * change but no nested callback is sent.
     */
    private boolean mBroadcasting;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;

            // Until the download finishes the chosen slot is null and the image is cleared;
            // downloadBitmapIfNeed's completion handler sets it again.
            setImage(mChecked);

            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(mChecked);
                }
                mBroadcasting = false;
            }
        }
    }

    private void setImage(boolean checked) {
        setImageBitmap(sImgs[checked ? IMG_ON : IMG_OFF]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setChecked(!mChecked);
        }

        // Returning true for every action keeps the rest of the gesture coming to this view, while
        // only ACTION_DOWN toggles, so one tap flips the state once.
        return true;
    }

    public boolean isBitmapDownloaded() {
        for (Bitmap bitmap : sImgs) {
            if (bitmap == null) {
                return false;
            }
        }

        return true;
    }

    public void downloadBitmapIfNeed() {
        if (!isBitmapDownloaded()) {
            new BitmapDownloadTask(new BitmapDownloadTask.CompletionHandler() {
                @Override
                public void completed(Bitmap[] results) {
                    // Runs on the main thread. A failed slot is copied in as null, so
                    // isBitmapDownloaded stays false and the next button constructed downloads
                    // again.
                    System.arraycopy(results, 0, sImgs, 0, results.length);
                    setImage(mChecked);
                }
            }).execute(IMG_URLS);
        }
    }

    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap[]> {

        private static final String TAG = BitmapDownloadTask.class.getSimpleName();

        private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

        interface CompletionHandler {
            void completed(Bitmap[] results);
        }

        private final CompletionHandler mHandler;

        public BitmapDownloadTask(CompletionHandler handler) {
            mHandler = handler;
        }

        @Override
        protected Bitmap[] doInBackground(String... params) {
            Bitmap[] bitmaps = new Bitmap[params.length];

            // Each URL is fetched in turn. An IOException leaves that slot null and moves on to
            // the next, while cancellation ends the loop early.
            for (int i = 0; i < params.length && !isCancelled(); i++) {
                InputStream in = null;
                try {
                    URL url = new URL(params[i]);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    in = connection.getInputStream();
                    // decodeStream returns null when the data cannot be decoded as an image, which
                    // also leaves the slot empty.
                    bitmaps[i] = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Logger.w(TAG, e);
                } catch (OutOfMemoryError oome) {
                    Logger.w(TAG, oome);
                    // stop downloading the remaining images when memory runs out
                    return bitmaps;
                } finally {
                    // The finally block closes the stream after success and after either caught
                    // error. A failure to close is ignored because the bitmap has already been
                    // decoded or lost.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            // noop
                        }
                    }
                }
            }

            return bitmaps;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            // If the task was cancelled, AsyncTask calls onCancelled instead, and the handler is
            // never reached.
            mHandler.completed(bitmaps);
        }

    }

    public interface OnCheckedChangeListener {

        public void onCheckedChanged(boolean checked);

    }

}
