/*
 * Keeps the app-wide state and shared services, and routes incoming push data into a local news
 * store and a system notification. onCreate must run first: it sets the static instance, the
 * preferences and their shared editor, and the notification builder, intent and manager that
 * showNotification reuses. A single Volley queue is created on first use and feeds both the image
 * loader and every request, including the device registration call. registerDevice reads the
 * private token and the "did" value from the preferences. It writes back "did_updated", or it logs
 * the user out when the server reports the device limit.
 */
package app.garrero;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static AppController instance = null;

    RequestQueue requestQueue;

    /**
     * One editor shared by every caller, so a commit from any screen writes whatever puts are
     * pending from the others.
     */
    SharedPreferences.Editor preferencesEditor;

    ImageLoader imageLoader;
    /**
     * Created in onCreate and handed to the ImageLoader the first time getImageLoader runs.
     */
    BitmapLruCache imageCache;

    StringRequest deviceRequest;

    public int helpTopic;

    SharedPreferences preferences;
    int retryCount = 0;

    String token = "";
    String deviceId = "";
    Boolean backToShop = false;

    //Notification
    Intent notificationIntent;
    PendingIntent pendingIntent;
    Bitmap croppedPicture;
    android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    Uri soundUri;
    NotificationManager notificationManager;
    /**
     * Incremented on every showNotification call.
     */
    int notificationCount = 0;

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy , hh:mm a");
    SimpleDateFormat timeDateFormat = new SimpleDateFormat("hh:mm a , dd-MM-yyyy ");

    Boolean otpVerified = false;
    Boolean isLoggedIn = false;

    public static synchronized AppController getInstance() {
        return instance;
    }

    Boolean deviceLimitReached=false;

    /**
     * Every request gets the same "garrero" tag, so a cancelAll on that tag would reach all of
     * them.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag("garrero");
        getRequestQueue().add(request);
    }

    /**
     * Builds a titled "Message" dialog with one OK button that only dismisses it; back and outside
     * touches do not close it because it is not cancelable.
     */
    public void showMessageDialog(String message, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setTitle("Message");
        dialog.show();

    }
    String language = "";

    /**
     * Reads the push payload by section, stores it as a news row and then posts a notification
     * titled from the message. If a key is missing, the JSON lookup throws and every field not yet
     * read stays "". The row is still inserted, so a payload without "section" is stored with only
     * the given message and the timestamp.
     */
    public void showNotification(JSONObject data, String message) {

        String id = "";
        String section = "";
        String name = "";
        String summary = "";
        String price = "";
        String code = "";
        String startDate = "";
        String endDate = "";
        String validity = "";

        String discount = "";
        String format = "";

        try {
            section = data.get("section").toString();
            name = data.get("name").toString();

            // For "custom", the id is fixed at "0" and the text comes from the payload rather than
            // from the message argument.
            if (section.equals("custom")) {
                id = "0";
                message = data.get("message").toString();
            } else {
                id = data.get("id").toString();
            }
            // Forum and reply payloads reuse the code column for "discussionid" and also take
            // their text from the payload.
            if (section.equals("forum") || section.equals("reply")) {
                id = data.get("id").toString();
                code = data.get("discussionid").toString();
                message = data.get("message").toString();
            }

            if (section.equals("discount")) {
                code = data.get("code").toString();
                startDate = data.get("startdate").toString();
                endDate = data.get("enddate").toString();
                discount = data.get("discount").toString();

                Log.e("summaryC", "");
            } else if (section.equals("subscription")) {
                summary = data.get("summary").toString();
                price = data.get("price").toString();
                validity = data.get("validity").toString();
                discount = data.get("discount").toString();
            } else if (section.equals("mod")) {
                format = data.get("format").toString();
            }

        } catch (Exception e) {
            Log.e("Notification", "Exception" + e.toString());
        }

        // Stored as the epoch-millisecond count in decimal text, for example "1700000000000".
        String date = "" + System.currentTimeMillis();

        NewsDatabase newsDatabase = new NewsDatabase(AppController.getInstance());
        newsDatabase.open();

        // An insert failure is only logged, so the notification below is still shown.
        try {
            newsDatabase.insertNews(id, section, name, summary, price, code, startDate, endDate, validity, discount, format, date, message);
        } catch (Exception e) {
            Log.e("Notification", "Exception" + e.toString());
        }


        newsDatabase.close();

        notificationCount++;

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher));

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.setColor(Color.parseColor("#350C2C"));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with no flags, over the same notificationIntent each time.
        pendingIntent = PendingIntent.getActivity(AppController.this, 0, notificationIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        Log.e("Notificaiton msg", message);
        notificationBuilder.setContentTitle("Garrero: " + message);
        notificationBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message)
                .setBigContentTitle("Garrero: " + message));

        // Uses contains rather than equals, so any section whose name includes "forum" or "reply"
        // gets these titles.
        if (section.contains("forum")) {
            notificationBuilder.setContentTitle("Garrero: New discussion on " + message);
            notificationBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message)
                    .setBigContentTitle("Garrero: New discussion on " + message));

        } else if (section.contains("reply")) {
            notificationBuilder.setContentTitle("Garrero: New Reply on " + message);
            notificationBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message)
                    .setBigContentTitle("Garrero: New Reply on " + message));
        }

        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setLights(Color.BLUE, 500, 500);
        notificationBuilder.setVibrate(new long[]{200, 200, 100, 100});

        notificationBuilder.extend(new android.support.v4.app.NotificationCompat.WearableExtender());
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri != null) {
            notificationBuilder.setSound(soundUri);
        }
        // The fixed id 0 means each new notification replaces the one currently shown instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());

    }

    public RequestQueue getRequestQueue() {
        // Lazily created with the application context, so the queue outlives any single activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Makes sure requestQueue is non-null before the ImageLoader is built on it.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, imageCache);
        }
        return imageLoader;
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    /** The login/token.php form that logs the stored user in again. */
    public Map<String, String> storedLoginParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", preferences.getString("username", ""));
        params.put("password", preferences.getString("password", ""));
        params.put("service", "custom");
        return params;
    }

    /**
     * Sends a GET that registers this device for the stored user, with "did" used as both pushid
     * and uuid. The reply decides whether "did_updated" is saved or the session is dropped.
     */
    public void registerDevice() {

        String url = getString(R.string.webervice) +
                getInstance().getPreferences().getString("private_token", "") + "&";

        url = url + "wsfunction=core_user_add_user_device&";

        url = url + "appid=app.garrero&";

        // If encoding fails, the name parameter is left out entirely and the URL continues with
        // the next field.
        try {
            url = url + "name=" + URLEncoder.encode(Build.DEVICE, "UTF-8") + "&";
        } catch (Exception e) {
            Log.e("name", "Exception:" + e.toString());
        }

        try {
            url = url + "model=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&";
        } catch (Exception e) {
            Log.e("model", "Exception:" + e.toString());
        }

        url = url + "platform=Android&";

        url = url + "version=1.0&";

        url = url + "pushid=" + getInstance().getPreferences().getString("did", "") + "&";

        url = url + "uuid=" + getInstance().getPreferences().getString("did", "") + "&";

        url = url + "moodlewsrestformat=json";

        // The part before "wsfunction=" carries the private token
        Log.e("url", url.substring(url.indexOf("wsfunction=")));

        deviceRequest = new StringRequest(
                Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("add_did onResponse1", "" + response);

                        // An empty JSON array, or a reply saying the key already exists, both
                        // count as registered.
                        if (response.equals("[ ]") || response.contains("existingkeyforthisuser")) {
                            getInstance().preferencesEditor.putString("did_updated", "true");

                            getInstance().preferencesEditor.commit();
                            Log.e("did", "updated on the server");

                        }
                        // Clearing "login" and "private_token" before starting LoginActivity in a
                        // cleared task means no earlier screen remains to return to.
                        if (response.contains("Sorry you Can't add more than 3 devices")) {
                            // Logged out; LoginActivity shows the 3-device message for deviceLimitReached.
                            getInstance().deviceLimitReached = true;
                            getInstance().preferencesEditor.putBoolean("login", false);
                            getInstance().preferencesEditor.remove("private_token");
                            getInstance().preferencesEditor.commit();
                            startActivity(new Intent(getInstance(), LoginActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    }
                }, new Response.ErrorListener() {
            // Errors are ignored, so "did_updated" keeps whatever value it had before.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );

        // Adding request to request queue
        getInstance().addToRequestQueue(deviceRequest);
        Log.e("add_didRequest", "sent");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        imageCache = new BitmapLruCache();
        // Preferences must be opened before the editor, because the editor is taken from them on
        // the next line.
        preferences = getSharedPreferences("app_preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        //Notification
        notificationIntent = new Intent(this, Notification.class);
        notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
