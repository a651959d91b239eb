/*
 * A full-screen video activity that opens a non-cancellable progress dialog as soon as it is
 * created and requests a JSON config. The config address comes from a string resource plus the
 * stored VIDEO_PATH preference. The response handler walks request.files.progressive for the entry
 * whose width is 640 and hands its url to the VidstaPlayer. The player's start callback closes the
 * dialog once playback begins. Any failure, whether no 640 entry, a parse exception or a Volley
 * error, goes through showAlert, which ends the screen. Five buttons swap the player onto fixed
 * addresses.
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

public class PlayVideoScreen extends Activity
{
	/**
	 * Holds the latest config request; each fetchVideoUrl call replaces it.
	 */
	StringRequest request;
	VidstaPlayer player;
	ProgressDialog progressDialog;
	/**
	 * The text "empty" is a sentinel meaning no playable address was found; fetchVideoUrl resets
	 * it before each request and tests it after parsing.
	 */
	String videoUrl = "empty";
	Button
	firstVideoButton	,
			secondVideoButton	,
			thirdVideoButton	,
			fourthVideoButton   ,
			bunnyButton;

	/**
	 * The progress dialog is dismissed first so the alert is not left under it. The alert cannot
	 * be cancelled, and its only button calls finish, so every path that reaches here closes the
	 * activity.
	 */
	private void showAlert(String message, Context context)
	{
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setMessage( message )
			   .setCancelable(false)
			   .setPositiveButton( "OK", new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   dialog.dismiss();
					   PlayVideoScreen.this.finish();
				   }
			   } );

		AlertDialog alert = builder.create();
		alert.setTitle( "Message" );
		alert.show();

	}

	/**
	 * The address is the resource base, then the VIDEO_PATH preference, then "/config"; a path of
	 * "123" yields base + "123/config", and with no stored path the middle part is empty. The
	 * request is queued on the shared AppController queue, so this returns before either listener
	 * runs.
	 */
	public void fetchVideoUrl()
	{
		// Reset so an address from an earlier call cannot pass the check after this one's parse.
		videoUrl = "empty";
		String		 url = getString(R.string.video_config_base) +
							   AppController.getInstance().getPreferences().getString(
							"VIDEO_PATH", "" ) + "/config";
		Log.e( "url",url );
		request = new StringRequest(
				Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Log.e( "onResponse", response + "" );
				try
				{
					JSONObject	 mainObject = new JSONObject( response );
					// A missing or non-object "request" or "files" makes getJSONObject throw,
					// which lands in the catch below.
					mainObject = mainObject.getJSONObject( "request" );
					mainObject = mainObject.getJSONObject( "files" );
					// The value is turned into text and parsed again, so anything that is not a
					// JSON array also throws here.
					JSONArray jsonArray = new JSONArray(
							mainObject.get( "progressive" ).toString() );
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject object = jsonArray.getJSONObject( i );
						// Comparing the text form matches a width of 640 given as a number or a
						// string. The first match wins and break skips any later 640 entries.
						if (object.get( "width" ).toString().equals( "640" ))
						{
							videoUrl = jsonArray.getJSONObject( i )
												.get( "url" )
												.toString();
							break;
						}
					}

					Log.e( "video_url", "" + videoUrl );
					// Still "empty" means no entry had width 640, which covers an empty
					// progressive array.
					if (videoUrl.equals( "empty" ))
						showAlert( "Unable to fetch the Video," +
										   "Please try later", PlayVideoScreen.this );
					else
						player.setVideoSource( videoUrl );
				}
				catch ( Exception e )
				{
					showAlert( "Unable to fetch the Video," +
									   "Please try later", PlayVideoScreen.this );
				}


			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				progressDialog.dismiss();
				String message = "";
				Log.e( "error", error.toString() + "" );
				// Timeouts get the same message as a missing connection. In Volley,
				// NoConnectionError is a subclass of NetworkError, so it has to be tested before
				// NetworkError to keep its own message. An error of any other type leaves the
				// message empty, and the alert then shows no text.
				if (error instanceof TimeoutError || error instanceof NoConnectionError)
				{
					message = "No Internet Connection";
				}
				else if (error instanceof AuthFailureError)
				{
					message = "Error Occured, Please try later";
				}
				else if (error instanceof ServerError)
				{
					message = "Server Error, Please try later";
				}
				else if (error instanceof NetworkError)
				{
					message = "Network Error, Please try later";
				}
				else if (error instanceof ParseError)
				{
					message = "Error Occured, Please try later";
				}
				showAlert( message, PlayVideoScreen.this );

			}
		} );

		AppController.getInstance().addToRequestQueue( request );
		Log.e( "get_video_urlRequest", "sent" );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		Log.e( "PlayVideoScreen","v9" );
		// Stops the display from sleeping while a video plays.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView( R.layout.play_video );

		player = (VidstaPlayer) findViewById( R.id.player );

		// On the success path, this start callback is the only place the loading dialog is
		// dismissed.
		player.setOnVideoStartedListener( new PlayerCallbacks.OnStartListener()
		{
			@Override
			public void onStart(VidstaPlayer vidstaPlayer)
			{
				Log.e( "Listener", "setOnVideoStartedListener" );
				progressDialog.dismiss();
			}
		} );
		player.setOnVideoBufferingListener( new PlayerCallbacks.OnProgressListener()
		{
			@Override
			public void onProgress(VidstaPlayer vidstaPlayer, int time)
			{
				Log.e( "Listener", "setOnVideoBufferingListener" );
			}
		} );

		firstVideoButton = (Button) findViewById( R.id.a );
		secondVideoButton = (Button) findViewById( R.id.b );
		thirdVideoButton = (Button) findViewById( R.id.c );
		fourthVideoButton = (Button) findViewById( R.id.d );
		bunnyButton = (Button) findViewById( R.id.n );


		firstVideoButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// The current stream is stopped before the new source is set. Each of the other
				// buttons does the same with its own fixed address.
				player.stopVideo();
				player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492321.mp4?token=YOUR_TOKEN");
			}
		} );
		secondVideoButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				player.stopVideo();
				player.setVideoSource( "https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492319.mp4?token=YOUR_TOKEN" );
			}
		} );
		thirdVideoButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				player.stopVideo();
				player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492318.mp4?token=YOUR_TOKEN");
			}
		} );
		fourthVideoButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				player.stopVideo();
				player.setVideoSource("https://fpdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/4607/7/198036276/666492310.mp4?token=YOUR_TOKEN");
			}
		} );
		bunnyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.stopVideo();
				player.setVideoSource("http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4");
			}
		});

		// The dialog must exist before fetchVideoUrl runs, because both request listeners and
		// showAlert dismiss it.
		progressDialog = new AnimatedProgressDialog( PlayVideoScreen.this );
		progressDialog.setTitle( "Please Wait" );
		progressDialog.setMessage( "Fetching Video..." );
		progressDialog.setCancelable( false );
		progressDialog.show();

fetchVideoUrl();
	}


}
