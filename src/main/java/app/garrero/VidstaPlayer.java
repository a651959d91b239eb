/*
 * init builds the children: a black frame holding a full-size SurfaceView and a translucent time
 * label in the bottom-start corner. setVideoSource lazily creates one MediaPlayer, whose prepared
 * callback sets the prepared flag, starts playback and schedules progressRunnable on the Handler.
 * The runnable refreshes the label and reposts itself each second until stopVideo or detaching
 * removes it. The surface callbacks attach and detach the display whenever the surface comes and
 * goes, so the player may be created before or after the surface. stopVideo resets the player for
 * reuse, while onDetachedFromWindow releases it, and a later setVideoSource then builds a new one.
 */
package app.garrero;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A video view on MediaPlayer: a SurfaceView for the picture and a small "elapsed / duration"
 * label. setVideoSource prepares the URL and playback starts by itself once it is prepared. The
 * start listener is called when playback starts; the progress listener is called once a second
 * while the video plays, with the position in milliseconds.
 */
public class VidstaPlayer extends FrameLayout implements SurfaceHolder.Callback {

    private static final long PROGRESS_INTERVAL = 1000L;

    MediaPlayer mediaPlayer;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    TextView timeView;
    /**
     * Guards calls that MediaPlayer allows only after preparation, such as getDuration and stop.
     * It is set in onPrepared and cleared by stopVideo and onDetachedFromWindow.
     */
    boolean prepared = false;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the view. Both
     * the label updates and the progress listener run on that thread.
     */
    Handler progressHandler = new Handler();
    PlayerCallbacks.OnStartListener onStartListener;
    PlayerCallbacks.OnProgressListener onProgressListener;

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, which ends the loop once the player is gone or has been
            // reset.
            if (mediaPlayer == null || !prepared)
                return;
            showTime();
            // The listener is called only while the video is playing. While paused, the label
            // still refreshes each second.
            if (mediaPlayer.isPlaying() && onProgressListener != null)
                onProgressListener.onProgress(VidstaPlayer.this, mediaPlayer.getCurrentPosition());
            // Reposts even while paused, so the loop runs until stopVideo or onDetachedFromWindow
            // removes the callback.
            progressHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VidstaPlayer(Context context) {
        super(context);
        init(context);
    }

    public VidstaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VidstaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        // ARGB black with alpha 0x99 (153 of 255, about 60% opaque), so the video shows through
        // behind the label.
        timeView.setBackgroundColor(0x99000000);
        // Converts 4 dp to pixels; for example, density 2.0 gives 8 px on every side.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        timeView.setPadding(padding, padding, padding, padding);
        addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public void setOnVideoStartedListener(PlayerCallbacks.OnStartListener listener) {
        onStartListener = listener;
    }

    /**
     * Receives the once-a-second calls made by progressRunnable while the video plays.
     */
    public void setOnVideoBufferingListener(PlayerCallbacks.OnProgressListener listener) {
        onProgressListener = listener;
    }

    /**
     * Prepares the given URL asynchronously and starts playing it when it is ready.
     */
    public void setVideoSource(String url) {
        // Only the first call, or the first after a detach, creates the player and its prepared
        // listener; later calls reuse them.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    prepared = true;
                    player.start();
                    showTime();
                    if (onStartListener != null)
                        onStartListener.onStart(VidstaPlayer.this);
                    // Removing first keeps a single loop running when onPrepared fires again for a
                    // new source after stopVideo.
                    progressHandler.removeCallbacks(progressRunnable);
                    progressHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
                }
            });
            // If the surface already exists, the display is attached now. Otherwise surfaceCreated
            // attaches it later.
            if (surfaceHolder != null)
                mediaPlayer.setDisplay(surfaceHolder);
        }
        try {
            // MediaPlayer accepts setDataSource only in its idle state. A second source without
            // stopVideo in between throws IllegalStateException, which is only logged.
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("VidstaPlayer", "" + e.toString());
        }
    }

    /**
     * Stops playback and resets the player, so that setVideoSource can be called again.
     */
    public void stopVideo() {
        progressHandler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            // stop is valid only once the player is prepared, hence the guard. reset is valid in
            // any state and returns the player to idle, ready for setDataSource.
            if (prepared)
                mediaPlayer.stop();
            mediaPlayer.reset();
        }
        prepared = false;
        timeView.setText("");
    }

    /**
     * Called only from onPrepared or while prepared is true, because getDuration is invalid before
     * preparation.
     */
    private void showTime() {
        timeView.setText(TimeFormatter.formatTime(mediaPlayer.getCurrentPosition(), false)
                + " / " + TimeFormatter.formatTime(mediaPlayer.getDuration(), false));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the display is cleared; the player is not paused, so playback continues without a
        // picture until a new surface is attached.
        surfaceHolder = null;
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the native player and nulls the field, so setVideoSource builds a fresh player
        // if the view is attached and used again.
        progressHandler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        super.onDetachedFromWindow();
    }
}
