/*
 * Shows the courses of one category, whose id, title, description, count and header image URL are
 * read from shared preferences. The header is built from those values, and a web service GET
 * returns a JSON array that fills five parallel lists shared with DetailsAdapter. Tapping a course
 * row saves that course's fields back to preferences and opens CourseDetail. A connectivity
 * receiver is registered in onResume and unregistered in onPause, and it reloads the list only
 * after a timeout or no-connection failure.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class Details extends AppCompatActivity {
    LayoutInflater inflater;
    ViewGroup header;
    ListView listView;
    NetworkImageView backgroundImage;
    TextView categoryView, descriptionView, countsView;
    ProgressDialog progressDialog;
    DetailsAdapter adapter;
    /**
     * Set once in onCreate, before the first load, and read by the response handler to choose the
     * "max_image" or "picture" field.
     */
    boolean isTablet = false;

    /**
     * These five lists are parallel: index i of each holds a field of the i-th course, in response
     * order. The adapter holds these same list objects, so refilling them and calling
     * notifyDataSetChanged updates the rows without a new adapter.
     */
    ArrayList<String> courseIds = new ArrayList<>();
    ArrayList<String> shortNames = new ArrayList<>();
    ArrayList<String> lockedFlags = new ArrayList<>();
    ArrayList<String> summaries = new ArrayList<>();
    ArrayList<String> pictures = new ArrayList<>();

    StringRequest courseRequest;
    /**
     * Set true only on a timeout or no-connection error, and reset by the reload it starts and by
     * any successful response. The connectivity receiver reloads only while it is true.
     */
    Boolean isOffline=false;

    private void detectTablet(){
        // Compute screen size
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // For example, 1080 by 1920 pixels at 420 dpi gives 2.57 by 4.57 inches, a diagonal of
        // about 5.24, so the screen is not treated as a tablet.
        float widthInches = dm.widthPixels / dm.xdpi;
        float heightInches = dm.heightPixels / dm.ydpi;

        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        // Nothing sets it back to false, so the choice lasts for the life of the activity.
        if(diagonalInches >= 7)
            isTablet = true;
    }

    private void loadCourses(){
        // The dialog cannot be cancelled by the user; it is dismissed by whichever listener runs.
        progressDialog.show();
        // Clearing first keeps a reload from appending a second copy of each course.
        courseIds.clear();
        shortNames.clear();
        lockedFlags.clear();
        summaries.clear();
        pictures.clear();
        // The token is appended straight after the base resource string, and the parameters are
        // joined with "&" without URL encoding. The category id from preferences is sent as the
        // only entry of options[ids][].
        String url=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token", "")+"&";
        url += "wsfunction=wsapp_get_courses&";
        url += "options[ids][]="+AppController.getInstance().getPreferences().getString("category", "")+"&";
        url +="moodlewsrestformat=json";
        Log.e("url", url);
        courseRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        isOffline=false;
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // Each object must have "id", "shortname", "locked", "summary" and the
                            // chosen picture key. A missing key throws a JSONException, which is
                            // caught below, and the entries already added stay in the lists.
                            // toString turns numbers and booleans into text, so a locked value of
                            // true is stored as "true".
                            for (int i=0; i<jsonArray.length(); i++){
                                courseIds.add(jsonArray.getJSONObject(i).get("id").toString());
// Capitalize each word of the short name
                                shortNames.add(capitalizeWords(jsonArray.getJSONObject(i).get("shortname").toString()));
                                lockedFlags.add(jsonArray.getJSONObject(i).get("locked").toString());
                                summaries.add(jsonArray.getJSONObject(i).get("summary").toString());
                                if(isTablet)
                                    pictures.add(jsonArray.getJSONObject(i).get("max_image").toString());
                                else
                                    pictures.add(jsonArray.getJSONObject(i).get("picture").toString());
                            }
                            // Runs only when the whole array has been parsed.
                            adapter.notifyDataSetChanged();
                        }catch (Exception e){
                            Log.e("Exception", "" + e.toString());
                        }
                        // Reached after both a full parse and a caught exception, so the dialog
                        // never stays up on success.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e("error", "" + error.toString());
                String msg="";
                // Only these two error types set isOffline, which lets the connectivity receiver
                // retry. Other errors show a message but never trigger a reload, and an error of
                // none of the listed types shows an empty message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";
                    isOffline = true;
                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(msg, Details.this);
            }
        });
        AppController.getInstance().addToRequestQueue(courseRequest);
    }

    /**
     * Splits on single spaces and uppercases only the first character of each word, leaving the
     * rest unchanged. For example, "data science" becomes "Data Science" and "iOS dev" becomes
     * "IOS Dev". Empty words, from an empty name or doubled spaces, stay empty.
     */
    String capitalizeWords (String name){
        // split drops trailing empty strings, so "art " becomes "Art" without the space, while
        // leading and doubled spaces are kept. An empty name returns an empty string.
        String[] words = name.split(" ");
        StringBuilder ret = new StringBuilder();
        for(int i=0; i < words.length; i++) {
            if(!words[i].isEmpty()) {
                ret.append(Character.toUpperCase(words[i].charAt(0)));
                ret.append(words[i].substring(1));
            }
            // A separator goes only between words, so no space is added after the last one.
            if(i < words.length - 1) {
                ret.append(' ');
            }
        }
        return ret.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // detectTablet runs before loadCourses because the response handler reads isTablet.
        super.onCreate(savedInstanceState);
        Log.e("Details", "v3");
        detectTablet(); // Detect tablet

        // Set up network change broadcasts receiver
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("Details", "Network Type: " + networkInfo.getTypeName() + ", subtype: " + networkInfo.getSubtypeName() + ", available: " + networkInfo.isAvailable());
                    // The check stops the other connectivity changes from starting a load. The
                    // flag is cleared before loadCourses, so a second broadcast that arrives while
                    // the request is in flight does not start another load.
                    if(isOffline) {
                        isOffline = false;
                        loadCourses();
                    }
                }
            }
        };


        //progress dialog
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // The layout has to be set before findViewById can return the list and toolbar.
        setContentView(R.layout.details);

        // The adapter gets the same list objects that loadCourses clears and fills.
        adapter = new DetailsAdapter(Details.this, courseIds, shortNames, lockedFlags, summaries, pictures);

        listView = (ListView) findViewById(R.id.listView);

        inflater = getLayoutInflater();
        // Passing the list as parent with attachToRoot false gives the header the list's layout
        // params without adding it yet.
        header = (ViewGroup) inflater.inflate(R.layout.details_header, listView, false);

        backgroundImage = (NetworkImageView) header.findViewById(R.id.bg);
        categoryView = (TextView) header.findViewById(R.id.category);
        descriptionView = (TextView) header.findViewById(R.id.description);
        countsView = (TextView) header.findViewById(R.id.counts);

        // These values come from preferences saved before this activity starts; a missing key
        // shows an empty string.
        backgroundImage.setImageUrl(AppController.getInstance().getPreferences().getString("urls", ""), AppController.getInstance().getImageLoader());
        categoryView.setText(AppController.getInstance().getPreferences().getString("title", ""));
        descriptionView.setText(AppController.getInstance().getPreferences().getString("description", ""));
        countsView.setText(AppController.getInstance().getPreferences().getString("count", ""));

        // Add header to ListView before setAdapter is called
        listView.addHeaderView(header, null, false);
        // The false third argument to addHeaderView makes the header unselectable, so item clicks
        // come only from course rows.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(AppController.getInstance().getPreferences().getString("title", ""));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Take into account presence of header
                position = position-1;
                AppController.getInstance().preferencesEditor.putString("shortname", shortNames.get(position));
                AppController.getInstance().preferencesEditor.putString("summary", summaries.get(position));
                AppController.getInstance().preferencesEditor.putString("picture", pictures.get(position));
                AppController.getInstance().preferencesEditor.putString("course_id", courseIds.get(position));
                // commit writes synchronously, so the values are stored before CourseDetail
                // starts.
                AppController.getInstance().preferencesEditor.commit();
                Log.e("position", ""+position);
                Log.e("shortnames",shortNames.toString());
                Log.e("shortname",AppController.getInstance().getPreferences().getString("shortname", ""));
                startActivity(new Intent(Details.this, CourseDetail.class));
            }
        });

        loadCourses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        Log.e("inside","onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes this activity and returns to the one below it.
                finish();
                return true;
            case R.id.search:
                Log.e("inside", "search");
                startActivity(new Intent(this, Search.class));
                return true;
            case R.id.notifications:
                startActivity(new Intent(this, Notification.class));
                return true;
            // Items not handled here are passed to the superclass.
            default: return super.onOptionsItemSelected(item);
        }
    }

    // Define the Broadcast receiver
    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;

    // Stop listening for network changes
    @Override
    public void onPause() {
        Log.e("Details", "onPause");
        super.onPause();
        // Pairs with the register call in onResume, so the receiver only runs while the activity
        // is in the foreground.
        unregisterReceiver(connectivityReceiver);
    }

    // Listen for network changes
    @Override
    public void onResume() {
        Log.e("Details", "onResume");
        super.onResume();
        registerReceiver(connectivityReceiver, connectivityFilter);
    }
}
