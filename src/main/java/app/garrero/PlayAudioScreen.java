/*
 * Plays one audio track whose source, title and picture come from shared preferences. onCreate
 * shows a loading dialog and starts PlaybackTask, which calls startPlayback off the main thread.
 * When the player reports it is prepared, the dialog closes and a Runnable posted to the
 * main-thread handler refreshes the progress bar and time labels every second. The play, pause,
 * forward and rewind buttons all act on the same mediaPlayer field, and pausedPosition carries the
 * resume point between them. releasePlayer and removal of the progress callback run when playback
 * completes and in onDestroy.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PlayAudioScreen extends AppCompatActivity implements View.OnClickListener {

    private MediaPlayer mediaPlayer;
    ImageButton playButton, rewindButton, pauseButton, forwardButton;
    TextView audioName;
    String audioPath = "";
    NetworkImageView albumArt;
    /**
     * In milliseconds; written by pause, forward and rewind and used when resuming a stopped
     * player.
     */
    private int pausedPosition = 0;
    Handler handler = null;
    ProgressBar progressBar;
    ProgressDialog loadingDialog;
    TextView progressValue,durationValue;
    /**
     * Created only in onPrepared and posted to handler; it reposts itself until removed.
     */
    Runnable progressUpdater;

    /**
     * Bar max is the duration and progress the position, both in milliseconds. Labels are mm:ss
     * using minutes mod 60 and seconds mod 60: 125000 ms gives "02:05", and 3725000 ms also gives
     * "02:05" because hours are dropped. Needs a non-null mediaPlayer.
     */
    private void updateProgress() {

        progressBar.setMax(mediaPlayer.getDuration());
        progressBar.setProgress(mediaPlayer.getCurrentPosition());

        long position = mediaPlayer.getCurrentPosition();
        long duration = mediaPlayer.getDuration();
        String positionText="";
        String durationText="";

        // If formatting fails, the exception is logged and the label is set to the empty text.
        try {
            positionText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(position) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(position)
                    % TimeUnit.MINUTES.toSeconds(1));
        } catch (Exception e) {
            Log.e("Exception",e.toString());
        }

        progressValue.setText(positionText);

        try {
            durationText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(duration)
                            % TimeUnit.MINUTES.toSeconds(1));

        } catch (Exception e) {
            Log.e("Exception",e.toString());
        }


        durationValue.setText(durationText);
    }

    /**
     * Releasing first keeps at most one player alive. Listeners are attached before setDataSource
     * and prepare so no event is missed. prepare blocks until the source is ready, which is why
     * PlaybackTask calls this in the background; an IOException goes to the caller.
     */
    private void startPlayback(String fullPath) throws IOException {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                // After release the field is null, so the next play click rebuilds the player with
                // startPlayback and starts from the beginning; pausedPosition is not used on that
                // path.
                releasePlayer();
                if(handler != null) {
                    handler.removeCallbacks(progressUpdater);
                }
            }

        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer player) {
                Log.e("setOnPreparedListener", "start");
                // Closes the dialog shown in onCreate on success; failure paths close it in their
                // catch blocks instead.
                loadingDialog.dismiss();
                // Refresh the progress display every second
                progressUpdater = new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                        // Reposts itself one second later; ticks go on until removeCallbacks runs
                        // on completion or in onDestroy.
                        handler.postDelayed(this, 1000);
                    }
                };
                handler.postDelayed(progressUpdater, 0);

                Log.e("setOnPreparedListener","end");
            }
        });
        mediaPlayer.setDataSource(fullPath);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * A raw AsyncTask: onCreate calls execute(new String[0]), so the Object... array is really a
     * String[] and the cast in doInBackground works. playInBackground ignores the values, and its
     * String result reaches onPostExecute on the main thread.
     */
    class PlaybackTask extends AsyncTask {


        /**
         * Same branching as the play button: no player means build one and start it, and a stopped
         * player resumes from pausedPosition. Returns null on success or the exception text on
         * failure.
         */
        protected String playInBackground(String... params) {
            try {
                if (mediaPlayer == null) {
                    Log.e("playing", "" + pausedPosition);
                    startPlayback(audioPath);
                } else if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                    Log.e("resume",""+pausedPosition);
                    mediaPlayer.seekTo(pausedPosition);
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                loadingDialog.dismiss();
                Log.e("onClick Exception",  "" + e.toString());
                return e.toString();
            }

            return null;
        }

        protected void showPauseButton(String failure) {
            // failure is what playInBackground returned: null once playing, the failure otherwise.
            if (failure != null) {
                AppController.getInstance().showMessageDialog("Unable to play the audio,Please try later", PlayAudioScreen.this);
                return;
            }
            // Reached only when playInBackground returned null, meaning playback started or
            // resumed.
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return playInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object failure) {
            showPauseButton((String) failure);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                // Nulled after release so every later check sees that no player exists; if release
                // throws, the exception is printed and the field is left as it was.
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                try {
                    // A null player, either never started or released on completion, is rebuilt
                    // from audioPath; otherwise a stopped player resumes at pausedPosition.
                    if (mediaPlayer == null) {
                        Log.e("playing",""+pausedPosition);
                        startPlayback(audioPath);
                    }else if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                        Log.e("resume",""+pausedPosition);
                        mediaPlayer.seekTo(pausedPosition);
                        mediaPlayer.start();
                    }

                    // Runs only if the calls above did not throw; on an exception the buttons stay
                    // unchanged.
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    Log.e("onClick Exception", ""+e.toString());
                }
                break;
            case R.id.pause:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Saved so the next play click resumes from here.
                    pausedPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
                break;

            case R.id.forward:
                try {

                    if (mediaPlayer != null) {
                        pausedPosition = mediaPlayer.getCurrentPosition();
                        mediaPlayer.pause();
                        // Jumps 10000 ms forward from the current position, e.g. 42000 to 52000,
                        // and playback continues from there.
                        mediaPlayer.seekTo(pausedPosition + 10000);
                        mediaPlayer.start();
                        pauseButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        // Refreshes the labels and bar at once instead of waiting for the next
                        // one-second tick.
                        updateProgress();
                    }


                } catch (Exception e) {

                    Log.e("forward Exception",  e.toString());

                }
                break;

            case R.id.rewind:
                try {

                    if (mediaPlayer != null) {

                        pausedPosition = mediaPlayer.getCurrentPosition();
                        mediaPlayer.pause();
                        // Jumps 10000 ms back, e.g. 42000 to 32000.
                        mediaPlayer.seekTo(pausedPosition - 10000);
                        mediaPlayer.start();
                        pauseButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        updateProgress();

                    }

                } catch (Exception e) {

                    Log.e("rewind Exception", e.toString());

                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_audio_screen);

        // Passed directly to MediaPlayer.setDataSource when playback starts.
        audioPath = AppController.getInstance().getPreferences().getString("AUDIO_PATH","");

        loadingDialog = new AnimatedProgressDialog(this);
        loadingDialog.setTitle("Please Wait");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        // Created on the main thread, so progressUpdater and its UI updates run there.
        handler = new Handler();

        // Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Audio Player");
        setSupportActionBar(toolbar);

        playButton = (ImageButton) findViewById(R.id.play);
        rewindButton = (ImageButton) findViewById(R.id.rewind);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        forwardButton = (ImageButton) findViewById(R.id.forward);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        audioName = (TextView) findViewById(R.id.audio_name);
        albumArt = (NetworkImageView) findViewById(R.id.album_art);

        //Enabling the Up button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        albumArt.setImageUrl(AppController.getInstance().getPreferences().getString("picture", ""), AppController.getInstance().getImageLoader());
        audioName.setText(AppController.getInstance().getPreferences().getString("shortname", ""));

        progressValue = (TextView) findViewById(R.id.progress_value);
        durationValue  = (TextView) findViewById(R.id.audio_duration);
        playButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        // Shown before the task starts; onPrepared or the catch in playInBackground dismisses it.
        loadingDialog.show();
        new PlaybackTask().execute(new String[0]);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both steps run in one call on the main thread, so no progress tick can run between
        // releasing the player and removing the callback.
        releasePlayer();
        if(handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only finishes the activity; onDestroy then releases the player.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
