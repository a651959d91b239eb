/*
 * Lists the modules of the course stored in the app preferences, and opens, plays or shares the
 * one the user picks. onCreate builds the list with a header and calls loadCourseContents, which
 * fills the parallel name and instance id lists from a web service response. A tap or shareModule
 * records selectedIndex, shareMode and pendingAction. checkStoragePermission then runs that action
 * once the storage permissions are held, or it runs later from the permission result, the settings
 * return or onResume. loadModuleFile resolves the module's file, then plays it, opens it remotely,
 * shares it, or downloads it with DownloadTask into a folder on external storage.
 */
package app.garrero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.folioreader.ui.folio.activity.FolioActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Covers the deprecated platform APIs used below, such as ProgressDialog, NetworkInfo and
 * CONNECTIVITY_ACTION.
 */
@SuppressWarnings("deprecation")
public class CourseDetail extends AppCompatActivity {

    LayoutInflater inflater;
    /**
     * Holds the photo, heading, description and search row. It is added as a header, so list view
     * positions of modules start at 1, not 0.
     */
    ViewGroup headerView;
    ListView listView;
    /**
     * Each load replaces the matching field with its new request before queueing it.
     */
    StringRequest contentRequest, fileRequest;
    /**
     * loadingDialog covers both web service calls and cannot be cancelled. downloadDialog shows
     * DownloadTask's percent.
     */
    ProgressDialog loadingDialog, downloadDialog;
    CourseDetailAdapter moduleAdapter;
    /**
     * Filled only by the contents response. Entry k of moduleNames and entry k of instanceIds
     * describe the same module, and loadModuleFile reads instanceIds at selectedIndex.
     */
    ArrayList<String> instanceIds = new ArrayList<String>(), moduleNames = new ArrayList<String>();
    TextView heading, description, searchButton;
    NetworkImageView photo;
    /**
     * Set in loadModuleFile's response and read later by DownloadTask, both while writing and in
     * onDownloadComplete.
     */
    String fileUrl, filePath;
    Dialog subscribeDialog;
    ImageView subscribeImage;
    LinearLayout searchLayout;
    EditText searchQuery;
    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * retryOnReconnect is set only when the contents request fails with a timeout or no
     * connection, and it is cleared by the reload it starts and on that request's next success.
     * While it is set, the next connectivity broadcast reloads the contents. shareMode decides
     * between opening and sharing once the module file is resolved.
     */
    Boolean retryOnReconnect = false, shareMode = false;
    /**
     * Index 0 is read and index 1 is write. The same names serve as keys in permissionPrefs.
     */
    String[] storagePermissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Stores, under each permission name, that a request was made, so checkStoragePermission can
     * tell a first request from a later one.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the user is sent to the app settings page, and cleared only in onActivityResult for
     * request code 101.
     */
    private boolean sentToSettings = false;
    /**
     * pendingAction 1 loads the module at selectedIndex, 2 empties the download folder, and any
     * other value does nothing. selectedIndex is a position in the module lists, not in the list
     * view.
     */
    int selectedIndex = 0, pendingAction = 0;
    /**
     * Reassigned on each deleteDownloadedFiles call.
     */
    File courseFolder;

    /**
     * Runs pendingAction right away when both permissions are granted. Otherwise it takes one of
     * three paths to get them: a rationale dialog whose Grant asks again with code 100, a dialog
     * leading to the settings page, or a direct request with code 100. The results come back
     * through onRequestPermissionsResult or onActivityResult, and each of those runs pendingAction
     * itself.
     */
    private void checkStoragePermission() {
        // Missing either one of the two permissions takes the request path.
        if (ActivityCompat.checkSelfPermission(this, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, storagePermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after a plain denial, when the user has not chosen to
            // stop being asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Message");
                builder.setMessage("Garrero needs storage permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(CourseDetail.this, storagePermissions, 100);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(storagePermissions[0], false) || permissionPrefs.getBoolean(storagePermissions[1], false)) {
                //Previously Permission Requested
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Message");
                builder.setMessage("Garrero needs storage permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        sentToSettings = true;
                        // Reached when a request was recorded before and no rationale is due. That
                        // is the state after the user chose not to be asked again: the system then
                        // shows no prompt, so only the settings page can grant.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Request code 101 is matched in onActivityResult, which clears
                        // sentToSettings; until then it makes onResume check again.
                        startActivityForResult(intent, 101);
                        Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage Permission", Toast.LENGTH_LONG).show();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // Nothing is recorded yet, so this is a first request and the system prompt is
                // shown directly.
                ActivityCompat.requestPermissions(this, storagePermissions, 100);
            }
            // Recorded after all three branches. The next call with permissions still missing and
            // no rationale due therefore goes to the settings dialog instead of a direct request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.putBoolean(storagePermissions[1], true);
            editor.commit();
        } else {
            // Both are granted, so the deferred action runs now. pendingAction is not reset, so a
            // later call with the same value repeats it.
            if (pendingAction == 1) {
                loadModuleFile(selectedIndex);
            } else if (pendingAction == 2) {
                deleteDownloadedFiles();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail);
        Log.e("CourseDetail", "v3");
        // A private store holding only the requested-before flags for the two permissions.
        permissionPrefs = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Created here but registered only between onResume and onPause. Connectivity changes
        // while paused are missed, and retryOnReconnect stays set until a broadcast arrives while
        // resumed.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("CourseDetail", "Network Type: " + networkInfo.getTypeName() + ", subtype: " + networkInfo.getSubtypeName() + ", available: " + networkInfo.isAvailable());
                    // Only a pending retry reloads. The flag is cleared first, so repeated
                    // broadcasts don't stack reloads; a timeout or lost connection on that reload
                    // sets it again.
                    if (retryOnReconnect) {
                        retryOnReconnect = false;
                        loadCourseContents();
                    }
                }
            }
        };
        // Cannot be cancelled, so the user waits until a web service listener dismisses it.
        loadingDialog = new AnimatedProgressDialog(this);
        loadingDialog.setTitle("Please Wait");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        // A horizontal bar with max 100, matching the whole-percent values DownloadTask publishes.
        downloadDialog = new AnimatedProgressDialog(this);
        downloadDialog.setMessage("Loading file. Please wait...");
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);
        moduleAdapter = new CourseDetailAdapter(this, moduleNames, instanceIds);
        listView = (ListView) findViewById(R.id.listView);
        inflater = getLayoutInflater();
        // Inflated against listView with attachToRoot false, so it gets list layout params but is
        // attached only by addHeaderView.
        headerView = (ViewGroup) inflater.inflate(R.layout.course_detail_header, listView, false);
        photo = (NetworkImageView) headerView.findViewById(R.id.photo);
        heading = (TextView) headerView.findViewById(R.id.heading);
        description = (TextView) headerView.findViewById(R.id.description);
        searchLayout = (LinearLayout) headerView.findViewById(R.id.search_ll);
        searchQuery = (EditText) headerView.findViewById(R.id.search_query);
        searchButton = (TextView) headerView.findViewById(R.id.search_btn);
        // isSelectable false makes the header inert, so taps on it never reach the item click
        // listener.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(moduleAdapter);
        moduleAdapter.notifyDataSetChanged();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Course Detail");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The course's picture, short name and summary come from the app preferences. A missing
        // key yields an empty string and a blank field.
        photo.setImageUrl(AppController.getInstance().getPreferences().getString("picture", ""), AppController.getInstance().getImageLoader());
        heading.setText(AppController.getInstance().getPreferences().getString("shortname", ""));
        description.setText(AppController.getInstance().getPreferences().getString("summary", ""));

        // The short name bareacts, in any letter case, switches the screen to search mode: a
        // different title plus the search row whose text loadCourseContents sends.
        if (AppController.getInstance().getPreferences().getString("shortname", "").equalsIgnoreCase("bareacts")) {
            toolbar.setTitle("Bare Acts");
            heading.setText("Bare Acts");
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.GONE);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                shareMode = false;
                // the list has a header view, so item positions are shifted by one
                selectedIndex = position - 1;
                // Action 1 with shareMode just cleared means the module is opened rather than
                // shared.
                pendingAction = 1;
                checkStoragePermission();
            }
        });
        // Shown only when a course other than bare acts returns no modules. Cancelling or
        // dismissing it finishes this activity, and tapping its image opens Sub.
        subscribeDialog = new Dialog(this);
        subscribeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subscribeDialog.setContentView(R.layout.subscribe_popup);
        subscribeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        subscribeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        subscribeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        subscribeImage = (ImageView) subscribeDialog.findViewById(R.id.content);
        subscribeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CourseDetail.this, Sub.class));
            }
        });
        // The first load runs before the search listener is set, so in bare acts mode it sends an
        // empty query.
        loadCourseContents();
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty term is refused. A non-empty one reloads the whole list for that term,
                // replacing the earlier results.
                if (searchQuery.getText().toString().isEmpty()) {
                    AppController.getInstance().showMessageDialog("Please enter a search term", CourseDetail.this);
                } else {
                    InputMethodManager imm = (InputMethodManager) CourseDetail.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the current keyboard state rather than always hiding
                    // it.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    loadCourseContents();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Order matters here: the settings-return check runs with the pendingAction chosen before
     * leaving, and only afterwards is pendingAction replaced by 2. So each resume of a course
     * other than bare acts clears the Garrero download folder once permission is held, or starts a
     * permission request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("sentToSettings", "" + sentToSettings);
        // On a normal return from settings, the platform calls onActivityResult before onResume,
        // and that has already cleared sentToSettings. This branch acts only while the flag is
        // still set.
        if (sentToSettings) {
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                //Got Permission
                if (pendingAction == 1) {
                    loadModuleFile(selectedIndex);
                } else if (pendingAction == 2) {
                    deleteDownloadedFiles();
                }
            }
        }
        Log.e("Course Detail", "onResume");
        // Paired with unregisterReceiver in onPause, so the receiver is registered once per
        // resumed period.
        registerReceiver(connectivityReceiver, connectivityFilter);
        if (!AppController.getInstance().getPreferences().getString("shortname", "").equalsIgnoreCase("bareacts")) {
            pendingAction = 2;
            checkStoragePermission();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the settings page request. Both permissions must be granted; otherwise nothing
        // happens and the user must start the action again.
        if (requestCode == 101) {
            sentToSettings = false;
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                if (pendingAction == 1) {
                    loadModuleFile(selectedIndex);
                } else if (pendingAction == 2) {
                    deleteDownloadedFiles();
                }
                //Got Permission
            }
        }
    }

    @Override
    public void onPause() {
        Log.e("Course Detail", "onPause");
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code of every runtime permission request in this class.
        if (requestCode == 100) {
            boolean granted = false;
            // granted ends true only when every result is granted. For GRANTED then DENIED the
            // loop sets true, then false, and stops. An empty array, as when the request is
            // interrupted, leaves it false.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                if (pendingAction == 1) {
                    loadModuleFile(selectedIndex);
                } else if (pendingAction == 2) {
                    deleteDownloadedFiles();
                }
                //Got Permission
            } else {
                // A due rationale means a plain denial, so the user is offered the request again.
                // Otherwise only a toast follows.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[1])) {
                    Toast.makeText(this, "Permission Required", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Message");
                    builder.setMessage("This app needs Storage permissions.");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            ActivityCompat.requestPermissions(CourseDetail.this, storagePermissions, 100);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Both lists are cleared together, and the adapter told, before the request. Entries then
     * come back only from the response.
     */
    private void loadCourseContents() {
        instanceIds.clear();
        moduleNames.clear();
        moduleAdapter.notifyDataSetChanged();
        loadingDialog.show();
        // Example with token t, course 7 and type classnotes outside bare acts mode: the url
        // continues t&wsfunction=wsapp_get_course_contents&courseid=7&format=classnotes& and ends
        // with the json format parameter.
        String requesturl = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        if (AppController.getInstance().getPreferences().getString("shortname", "").equalsIgnoreCase("bareacts")) {
            try {
                // URLEncoder turns spaces into plus signs, so penal code is sent as
                // query=penal+code. If encoding throws, the whole query parameter is left out,
                // because the concatenation is inside the try.
                requesturl = requesturl + ("query=" + URLEncoder.encode(searchQuery.getText().toString(), "UTF-8") + "&");
            } catch (Exception e) {
                Log.e("query", "Exception:" + e.toString());
            }
        }
        requesturl = requesturl + ("wsfunction=wsapp_get_course_contents&");
        requesturl = requesturl + ("courseid=" + AppController.getInstance().getPreferences().getString("course_id", "") + "&");
        requesturl = requesturl + ("format=" + AppController.getInstance().getPreferences().getString("type", "") + "&");
        requesturl = requesturl + ("moodlewsrestformat=json");
        // the access token is left out of the log
        Log.e("urlget_courses", "" + requesturl.replace(AppController.getInstance().getPreferences().getString("private_token", ""), ""));
        contentRequest = new StringRequest(Request.Method.GET, requesturl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                loadingDialog.dismiss();
                retryOnReconnect = false;
                try {
                    // Expects an array of sections, each with a modules array whose entries carry
                    // name and instance. Both values are added at the same index, so the two lists
                    // stay aligned.
                    JSONArray sectionArray = new JSONArray(response);
                    int count = 0;
                    for (int i = 0; i < sectionArray.length(); i++) {
                        // get returns the nested value, which is turned back into text and parsed
                        // again as an array.
                        JSONArray moduleArray = new JSONArray(sectionArray.getJSONObject(i).get("modules").toString());
                        for (int j = 0; j < moduleArray.length(); j++) {
                            moduleNames.add(moduleArray.getJSONObject(j).get("name").toString());
                            instanceIds.add(moduleArray.getJSONObject(j).get("instance").toString());
                            count++;
                        }
                    }
                    // count totals modules across all sections. Sections with 3 and 0 modules give
                    // 3, so the empty-result handling runs only when no section has any module.
                    if (count == 0) {
                        if (AppController.getInstance().getPreferences().getString("shortname", "").equalsIgnoreCase("bareacts")) {
                            Toast.makeText(CourseDetail.this, "No results", Toast.LENGTH_SHORT).show();
                        } else {
                            subscribeDialog.show();
                        }
                    }
                } catch (Exception e) {
                    // A parse failure midway keeps the entries already added, and the adapter is
                    // still notified below.
                    Log.e("Exception", "" + e.toString());
                    AppController.getInstance().showMessageDialog("Unable to list course content,Please try later", CourseDetail.this);
                }
                // Runs after both a full parse and a failed one, so the list always reflects what
                // was added.
                moduleAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                String message = "";
                Log.e("error", "" + error.toString());
                // The same mapping as handleVolleyError, plus a retry marked for the next
                // connectivity broadcast. Error types not listed leave the message empty.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    message = "No Internet Connection";
                    retryOnReconnect = true;
                } else if (error instanceof AuthFailureError) {
                    message = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    message = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    message = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    message = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(message, CourseDetail.this);
            }
        });
        AppController.getInstance().addToRequestQueue(contentRequest);
        Log.e("get_coursesRequest", "sent");
    }

    /**
     * Asks the web service for the file of the module at index, choosing the view function by the
     * course type. index must be a position in instanceIds, so it is valid only after the contents
     * response has filled the lists.
     */
    private void loadModuleFile(final int index) {
        loadingDialog.show();
        String requesturl = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        // A type not in this chain adds no wsfunction parameter, and the request goes out without
        // one.
        if (AppController.getInstance().getPreferences().getString("type", "").equals("audio")) {
            requesturl = requesturl + ("wsfunction=mod_audio_view&");
        } else if (AppController.getInstance().getPreferences().getString("type", "").equals("vmvideo")) {
            requesturl = requesturl + ("wsfunction=mod_vmvideo_view&");
        } else if (AppController.getInstance().getPreferences().getString("type", "").equals("classnotes")) {
            requesturl = requesturl + ("wsfunction=mod_classnotes_view&");
        } else if (AppController.getInstance().getPreferences().getString("type", "").equals("casestudy")) {
            requesturl = requesturl + ("wsfunction=mod_casestudy_view&");
        } else if (AppController.getInstance().getPreferences().getString("type", "").equals("bareacts")) {
            requesturl = requesturl + ("wsfunction=mod_bareacts_view&");
        }
        requesturl = requesturl + ("id=" + instanceIds.get(index) + "&");
        requesturl = requesturl + ("moodlewsrestformat=json");
        // the access token is left out of the log
        Log.e("url", "" + requesturl.replace(AppController.getInstance().getPreferences().getString("private_token", ""), ""));
        fileRequest = new StringRequest(Request.Method.GET, requesturl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                loadingDialog.dismiss();
                try {
                    JSONObject moduleObject = new JSONObject(response);
                    // A module counts as available when either url or hash holds non-empty text. A
                    // response with neither gets the unavailable message further down.
                    if ((moduleObject.has("url") && !moduleObject.get("url").toString().isEmpty()) || (moduleObject.has("hash") && !moduleObject.get("hash").toString().isEmpty())) {
                        if (moduleObject.has("url")) {
                            fileUrl = moduleObject.get("url").toString();
                        }
                        // When both keys are present, hash is read last and wins. For example, url
                        // a/b.pdf with hash h9 leaves fileUrl as h9.
                        if (moduleObject.has("hash")) {
                            fileUrl = moduleObject.get("hash").toString();
                        }
                        Log.e("url", "" + fileUrl);
                        // Document types need a local path under the download folder; video and
                        // audio need only the link.
                        if (AppController.getInstance().getPreferences().getString("type", "").equals("classnotes")
                                || AppController.getInstance().getPreferences().getString("type", "").equals("casestudy")
                                || AppController.getInstance().getPreferences().getString("type", "").equals("bareacts")) {
                            // Keeps only the text after the last "/", so ".../files/act12.pdf"
                            // becomes "act12.pdf". With no "/" the whole string stays, because -1
                            // + 1 = 0. filePath is then <external storage>/Garrero/act12.pdf.
                            fileUrl = fileUrl.substring((fileUrl.lastIndexOf("/")) + 1, fileUrl.length());
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Garrero/" + fileUrl;
                            Log.e(fileUrl, filePath);
                            boolean isCreated = true;
                            // The same folder as filePath's parent. mkdirs also creates missing
                            // parents, and a failure here stops the whole path with only a log
                            // line.
                            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Garrero");
                            Log.e("folder", folder.getAbsolutePath());
                            if (!folder.exists()) {
                                Log.e("folder", "doesnt exist");
                                isCreated = folder.mkdirs();
                            } else {
                                Log.e("folder", "exists");
                            }
                            if (isCreated) {
                                // The fetch always uses the url key. For document types, a
                                // response carrying only hash throws here in JSONObject.get and
                                // ends in the catch below.
                                String url = moduleObject.get("url").toString();
                                // contains matches .epub anywhere in the path, not only at the
                                // end. An epub is always downloaded, whatever shareMode is,
                                // because the reader opens it from local storage.
                                if (filePath.contains(".epub")) {
                                    new DownloadTask().execute(new String[]{url});
                                } else if (!shareMode) {
                                    // A PDF opened for reading is not downloaded; the viewer gets
                                    // the remote url.
                                    Intent i = new Intent(CourseDetail.this, WebViewPdf.class);
                                    i.putExtra("file", url);
                                    startActivity(i);
                                } else {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    File fileWithinMyDir = new File(filePath);
                                    // A copy left by an earlier download is shared straight away.
                                    // Otherwise DownloadTask fetches it, and onDownloadComplete
                                    // shares it.
                                    if (fileWithinMyDir.exists()) {
                                        Log.e("share file ", "yes it exists");
                                        shareIntent.setType("application/pdf");
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileWithinMyDir));
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Garrero Bare Acts");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, moduleNames.get(selectedIndex));
                                        startActivity(Intent.createChooser(shareIntent, "Share File"));
                                    } else {
                                        Log.e("share file ", "No it does not exists");
                                        new DownloadTask().execute(new String[]{url});
                                    }
                                }
                            } else {
                                Log.e("flag3", "folder creation failed");
                            }
                        } else if (AppController.getInstance().getPreferences().getString("type", "").equals("vmvideo")
                                || AppController.getInstance().getPreferences().getString("type", "").equals("audio")) {
                            // fileUrl here is hash when present, else url. commit writes it
                            // synchronously before the player starts, so the stored link is in
                            // place when the next screen reads it. Types outside both lists stop
                            // here with no further action.
                            AppController.getInstance().preferencesEditor.putString("VIDEO_PATH", fileUrl);
                            AppController.getInstance().preferencesEditor.commit();
                            if (AppController.getInstance().getPreferences().getString("type", "").equals("vmvideo")) {
                                startActivity(new Intent(CourseDetail.this, PlayVideoScreen.class));
                            } else {
                                startActivity(new Intent(CourseDetail.this, PlayVimeoAudioScreen.class));
                            }
                        }
                    } else {
                        AppController.getInstance().showMessageDialog("Content is not available at this moment,Please try later", CourseDetail.this);
                    }
                } catch (Exception e) {
                    // Failures while handling the response are logged and shown as unavailable.
                    Log.e("Exception", "" + e.toString());
                    AppController.getInstance().showMessageDialog("Content is not available at this moment,Please try later", CourseDetail.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Log.e("error", "" + error.toString());
                handleVolleyError(error);
            }
        });
        AppController.getInstance().addToRequestQueue(fileRequest);
        Log.e("get_selectd_contnt_file", "sent");

    }

    /**
     * Maps a Volley failure to a dialog message. NoConnectionError extends NetworkError in Volley,
     * so the timeout and no-connection test must come first; otherwise a lost connection would
     * read as Network Error. Types not listed leave the message empty.
     */
    private void handleVolleyError(VolleyError error) {
        String message = "";
        Log.e("error", "" + error.toString());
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
        AppController.getInstance().showMessageDialog(message, this);
    }

    /**
     * The entry for sharing the module at index, a position in the module lists with no header
     * shift. It goes through the same permission gate as a tap, but with shareMode set.
     */
    public void shareModule(int index) {
        shareMode = true;
        selectedIndex = index;
        pendingAction = 1;
        checkStoragePermission();
        Log.e("share_file", "" + index);
    }

    /**
     * Overrides the platform deleteFile. Instead of a file directly in the private files
     * directory, it removes books/<base>/<name> under that directory, where base is name without
     * its extension. For law.epub that is books/law/law.epub. It returns File.delete's result,
     * which is false when nothing was there.
     */
    @Override
    public boolean deleteFile(String name) {
        String targetDirectory = "", targetFile = "";
        String folderName = stripExtension(name);
        targetDirectory = this.getFilesDir().getAbsolutePath() + "/books/" + folderName;
        targetFile = targetDirectory + "/" + name;
        return new File(targetFile).delete();
    }

    /**
     * Removes the last extension from the final path part: a/b/law.epub gives a/b/law, and a.b.c
     * gives a.b. A name whose only dot is at the start, such as .hidden, stays whole because pos
     * must be above 0. A path naming an existing directory is returned unchanged.
     */
    public String stripExtension(String path) {

        // Get position of last '.'.

        File file = new File(path);
        if (!file.isDirectory()) {
            String name = file.getName();
            int pos = name.lastIndexOf(".");

            // If there wasn't any '.' just return the string as is.
            if (pos > 0) {
                String baseName = name.substring(0, pos);
                // For a bare name getParent is null, and File with a null parent uses the child
                // alone, so law.epub becomes law.
                file = new File(file.getParent(), baseName);
                path = file.getPath();
            }
        }


        // Otherwise return the string, up to the dot.
        return path;
    }

    /**
     * A raw AsyncTask. Its parameter is a String[] with the url at index 0, progress values are
     * percent strings, and the result is null on success or the failure. It writes to filePath,
     * so filePath must already be set in loadModuleFile.
     */
    class DownloadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts, and dismissed in
            // onDownloadComplete.
            downloadDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Callers pass new String[]{url}. A String[] is an Object[], so it arrives as the
            // varargs array itself and this cast holds; a plain String argument would arrive
            // wrapped in an Object[] and fail the cast.
            return downloadFile(((String[])objects));
        }

        @Override
        protected void onProgressUpdate(Object... object) {
            // downloadFile passes a String[] to publishProgress for the same reason, so this cast
            // holds too.
            updateProgress((String[]) object);
        }


        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Object object) {
            // downloadFile returns null on success and the failure otherwise. After a success what
            // follows depends only on filePath, shareMode and selectedIndex.
            onDownloadComplete((String)object);
        }

        /**
         * A non-null result means failure, and only the message is shown. On success an epub opens
         * in the reader and a PDF opens in the viewer from the local path. In share mode the file
         * is offered through a chooser, but only if it exists.
         */
        protected void onDownloadComplete(String result) {
            downloadDialog.dismiss();
            if (result != null) {
                AppController.getInstance().showMessageDialog("Content is not available at this moment,Please try later", CourseDetail.this);
                return;
            }
            Log.e("download", "successful");
            Log.e("file", fileUrl + "...." + filePath);
            if (filePath.contains(".epub")) {
                // The reader gets the local path as its asset path with the SD_CARD source type,
                // which is why epubs are downloaded first.
                Intent ebookIntent = new Intent(CourseDetail.this, FolioActivity.class);
                ebookIntent.putExtra("com.folioreader.epub_asset_path", filePath);
                ebookIntent.putExtra("epub_source_type", FolioActivity.EpubSourceType.SD_CARD);
                startActivity(ebookIntent);
            } else if (!shareMode) {
                Intent i = new Intent(CourseDetail.this, WebViewPdf.class);
                i.putExtra("file", filePath);
                startActivity(i);
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                File fileWithinMyDir = new File(filePath);
                // The file was just written, so it should exist. If it is missing, no chooser is
                // shown.
                if (fileWithinMyDir.exists()) {
                    shareIntent.setType("application/pdf");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileWithinMyDir));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Garrero Bare Acts");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, moduleNames.get(selectedIndex) + "\n\n Try Garrero app https://play.google.com/store/apps/details?id=app.garrero");
                    startActivity(Intent.createChooser(shareIntent, "Share File"));
                }
            }
        }
        /**
         * Downloading file in background thread
         * */
        protected String downloadFile(String... urls) {
            int count;

            try {
                // Only urls[0] is fetched; any further entries are ignored.
                URL url = new URL(urls[0]);
                // This first connection only supplies the length. openStream below opens a second
                // connection for the data.
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typeical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(filePath);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // Progress is a whole percent of bytes so far over the reported length, so
                    // 500000 of 2000000 gives 25. total is a long, so total * 100 doesn't overflow
                    // for large files. An unknown length of -1 keeps progress at 0 throughout.
                    total += count;
                    // publishing the progress....
                    publishProgress(new String[]{"" + (fileLength > 0 ? (int) ((total * 100) / fileLength) : 0)});
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // null is the success signal that onDownloadComplete checks.
                return null;

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                // A partial file would later be shared as if it were complete.
                new File(filePath).delete();
                // The exception's text is never null, so it marks failure.
                return "" + e;
            }
        }

        /**
         * Updating progress bar
         * */
        protected void updateProgress(String... progress) {
            // Turns the percent string back into an int for the bar, whose max is 100.
            downloadDialog.setProgress(Integer.parseInt(progress[0]));
        }

    }

    /**
     * Deletes the entries directly inside <external storage>/Garrero. File.delete fails on a
     * non-empty subfolder, so such folders stay. i ends as the number of entries tried, not the
     * number deleted.
     */
    private void deleteDownloadedFiles() {
        // Rebuilt on each call from the current external storage path.
        courseFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Garrero");
        if (courseFolder.exists()) {
            // list gives bare names, so each is joined back to the folder before deleting.
            String[] files = courseFolder.list();
            int i;
            for (i = 0; i < files.length; i++) {
                new File(courseFolder, files[i]).delete();
            }
            Log.e("files_deleted", "" + i);
        }
    }

}
