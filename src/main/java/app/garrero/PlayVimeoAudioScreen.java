/*
 * An activity that plays a stream fetched from a remote JSON config, sharing the play_video layout
 * and the same behaviour as the plain video screen. onCreate keeps the screen on, wires the player
 * callbacks and five source buttons, shows a blocking progress dialog, and then calls
 * fetchVideoUrl. That request's response selects the progressive file with width 640 and passes
 * its url to the VidstaPlayer. The player's start callback removes the dialog. Every failure ends
 * in showAlert, whose OK button finishes the activity, so the user is never left on a screen with
 * nothing to play.
 */
package app.garrero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayVimeoAudioScreen extends Activity {
    /**
     * Reassigned on each fetchVideoUrl call; only the latest request is kept here.
     */
    StringRequest request;
    VidstaPlayer player;
    ProgressDialog progressDialog;
    /**
     * "empty" stands for no usable address; it is reset before each fetch and checked once parsing
     * ends.
     */
    String videoUrl = "empty";
    Button
            firstVideoButton,
            secondVideoButton,
            thirdVideoButton,
            fourthVideoButton,
            bunnyButton;

    /**
     * Dismisses the progress dialog before building the alert so the two do not stack. Because the
     * alert is not cancellable and OK calls finish, the caller's screen always closes after the
     * message.
     */
    private void showAlert(String message, Context context) {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        PlayVimeoAudioScreen.this.finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle("Message");
        alert.show();

    }

    /**
     * https://player.vimeo.com/video/$(video_id)/config
     */


    public void fetchVideoUrl() {
        // Without this reset, an address left by an earlier fetch would skip the failure check
        // below.
        videoUrl = "empty";
        // The request address is the resource base, then VIDEO_PATH, then "/config". For example,
        // a stored path of "555" gives base + "555/config". An absent preference contributes an
        // empty segment.
        String url = getString(R.string.video_config_base)+
                AppController.getInstance().getPreferences().getString(
                        "VIDEO_PATH", "") + "/config";
        Log.e("url", url);
        request = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", response + "");
                try {
                    // The response is read as an object, then "request", then "files". A missing
                    // key at any level throws and goes to the catch, which shows the failure
                    // alert.
                    JSONObject mainObject = new JSONObject(response);
                    mainObject = mainObject.getJSONObject("request");
                    mainObject = mainObject.getJSONObject("files");
                    // The progressive value is reparsed from its text form, so a value that is not
                    // an array fails here and goes to the catch.
                    JSONArray jsonArray = new JSONArray(
                            mainObject.get("progressive").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Width is compared as text, so 640 matches whether the JSON holds a
                        // number or a string. Only the first matching entry is used, because break
                        // ends the scan.
                        if (object.get("width").toString()
                                .equals("640")) {
                            videoUrl = jsonArray.getJSONObject(i)
                                    .get("url")
                                    .toString();
                            break;
                        }
                    }

                    Log.e("video_url", "" + videoUrl);
                    // The sentinel survives only when no entry matched, including when the array
                    // is empty, so that case gets the same alert as a parse failure.
                    if (videoUrl.equals("empty"))
                        showAlert("Unable to fetch the Video," +
                                "Please try later", PlayVimeoAudioScreen.this);
                    else
                        player.setVideoSource(videoUrl);

                } catch (Exception e) {
                    showAlert("Unable to fetch the Video," +
                            "Please try later", PlayVimeoAudioScreen.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for transport-level failures, where onResponse is never called.
                progressDialog.dismiss();
                String message = "";
                Log.e("error", error.toString() + "");
                // The checks run in order. Since Volley's NoConnectionError extends NetworkError,
                // this test has to come before the NetworkError one. A timeout is shown as a lost
                // connection. Any type not listed keeps the message as "", and the alert appears
                // without text.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    message = "No Internet Connection";
                } else if (error instanceof AuthFailureError) {
                    message = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    message = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    message = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    message = "Error Occured, Please try later";
                }
                showAlert(message, PlayVimeoAudioScreen.this);

            }
        });

        // Queued on the app-wide queue; the listeners run later, after this method has returned.
        AppController.getInstance().addToRequestQueue(request);
        Log.e("get_video_urlRequest", "sent");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole time this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.e("PlayVideoScreen", "v9");
        setContentView(R.layout.play_video);

        player = (VidstaPlayer) findViewById(R.id.player);

        // Playback starting is the normal signal that loading is done, so this is where the dialog
        // closes on success.
        player.setOnVideoStartedListener(new PlayerCallbacks.OnStartListener() {
            @Override
            public void onStart(VidstaPlayer vidstaPlayer) {
                Log.e("Listener", "setOnVideoStartedListener");
                progressDialog.dismiss();
            }
        });
        // Buffering progress is only logged; the time value is not used.
        player.setOnVideoBufferingListener(new PlayerCallbacks.OnProgressListener() {
            @Override
            public void onProgress(VidstaPlayer vidstaPlayer, int time) {
                Log.e("Listener", "setOnVideoBufferingListener");
            }
        });

        firstVideoButton = (Button) findViewById(R.id.a);
        secondVideoButton = (Button) findViewById(R.id.b);
        thirdVideoButton = (Button) findViewById(R.id.c);
        fourthVideoButton = (Button) findViewById(R.id.d);
        bunnyButton = (Button) findViewById(R.id.n);


        // Each button stops the current stream before setting its own fixed source, so a new
        // stream does not start over the old one.
        firstVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                player.stopVideo();
                player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492321.mp4?token=YOUR_TOKEN");
            }
        });
        secondVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.stopVideo();
                player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492319.mp4?token=YOUR_TOKEN");
            }
        });
        thirdVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.stopVideo();
                player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492318.mp4?token=YOUR_TOKEN");
            }
        });
        fourthVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.stopVideo();
                player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492310.mp4?token=YOUR_TOKEN");
            }
        });
        bunnyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.stopVideo();
                player.setVideoSource("http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4");
            }
        });

        // The dialog is created and shown before the fetch, because the response, error and start
        // paths all dismiss it.
        progressDialog = new AnimatedProgressDialog(PlayVimeoAudioScreen.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Fetching Video...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        fetchVideoUrl();
    }


}
