/*
 * Fills five parallel lists from the dashboard request made in onCreateView, four of them shown by
 * HomeCellAdapter, and routes a row tap by the keyword its type string contains. Category rows
 * fetch the first category id and open Details; the constitution row passes the storage-permission
 * flow, then downloads an epub to the Garrero folder for FolioActivity or passes another URL to
 * WebViewPdf. pendingAction, read by checkPermissions, onResume, onActivityResult and
 * onRequestPermissionsResult, picks what runs once storage access is granted. A connectivity
 * receiver, registered between onResume and onPause, refetches the dashboard after an offline
 * failure.
 */
package app.garrero;

import android.Manifest;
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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.android.volley.toolbox.StringRequest;
import com.folioreader.ui.folio.activity.FolioActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HomeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class HomeFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument keys read in onCreate; when the fragment has no arguments, paramOne and paramTwo
     * stay null.
     */
    private static final String ARG_PARAM2 = "param2";
    View rootView;
    /**
     * Set once by checkTabletScreen and only ever to true; the dashboard parse then takes each
     * entry's max_image URL instead of its url.
     */
    boolean isTablet = false;
    /**
     * Parallel lists indexed by dashboard position. The first four are handed to the adapter by
     * reference, so fetchDashboard clears and appends them in place instead of replacing them, and
     * the click handler reads all five at the tapped position.
     */
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> descriptions = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> counts = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    ListView listView;
    HomeCellAdapter adapter;
    /**
     * The loading dialog covers each web request and is dismissed in both listeners; the download
     * dialog shows a 0 to 100 bar while the epub is written.
     */
    ProgressDialog loadingDialog, downloadDialog;
    /**
     * Set only when a dashboard request fails with a timeout or no-connection error, and cleared
     * by the refetch it starts and on any successful response. While it is set, the connectivity
     * receiver refetches on the next network broadcast.
     */
    Boolean offline = false;
    StringRequest dashboardRequest, categoriesRequest, constitutionRequest;
    RelativeLayout parentLayout;
    /**
     * Set by fetchConstitution from the returned URL; EpubDownloadTask reads epubFilePath when it
     * writes and when it opens the file, not when it was started.
     */
    File epubFolder;
    String epubFileName, epubFilePath;
    /**
     * Index 0 is read access and index 1 write access; checkPermissions tests both and requests
     * both together under code 100.
     */
    String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Private preferences file permissionStatus that holds a true flag per storage permission once
     * checkPermissions has asked for it; a set flag with no rationale offered sends the user to
     * system settings instead of the system prompt.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the user is sent to the app's system settings page, so that onResume rechecks the
     * permissions on return and runs the pending action. onActivityResult, which runs that action
     * first, clears it.
     */
    private boolean returnedFromSettings = false;
    /**
     * Built in onCreateView for the connectivity action and reused by every onResume registration.
     */
    private IntentFilter intentFilter;
    private String paramOne;
    private String paramTwo;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * The system needs a public no-argument constructor to recreate the fragment, so settings
     * travel through the argument bundle instead.
     */
    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; any other host makes attach fail at once with a
        // RuntimeException rather than later.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home, container, false);
        // Must run before fetchDashboard below, because the response parse reads isTablet to
        // choose which image URL to store.
        checkTabletScreen();
        // Created here so checkPermissions, called from onResume and from row taps, always has the
        // flags file.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        //network status
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Any connectivity broadcast while offline is set triggers one refetch, whatever the new
        // network state is. The flag is cleared before fetchDashboard so a second broadcast
        // arriving before the response does not start another request.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Check if the intent is a connectivity action
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    // Retrieve the NetworkInfo object from the intent
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Log the network type and state
                    Log.e("HOME", "Network Type: " + networkInfo.getTypeName() +
                            ", subtype: " + networkInfo.getSubtypeName() +
                            ", available: " + networkInfo.isAvailable());
                    if (offline) {
                        offline = false;
                        fetchDashboard();
                    }
                }
            }
        };
        Log.e("Home", "v22");
        // Both dialogs are created before fetchDashboard at the end of this method, which shows
        // loadingDialog straight away.
        loadingDialog = new AnimatedProgressDialog(getActivity());
        loadingDialog.setTitle("Please Wait");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        downloadDialog = new AnimatedProgressDialog(getActivity());
        downloadDialog.setMessage("Loading file. Please wait...");
        downloadDialog.setIndeterminate(false);
        // A maximum of 100 matches the whole percentage that downloadFile publishes for each
        // chunk.
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling only closes the dialog; nothing here stops the running download task.
        downloadDialog.setCancelable(true);

        listView = rootView.findViewById(R.id.listView);
        parentLayout = rootView.findViewById(R.id.parent_layout);
        // urls is passed as the adapter's image list, so the row count follows urls.size().
        adapter = new HomeCellAdapter(getActivity(), titles, descriptions, urls, counts);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the tapped row's fields, position as text, and commits synchronously, so
                // the type read back just below and by any activity started here already holds the
                // new values.
                AppController.getInstance().preferencesEditor.putString("option_selected", "" + position);
                AppController.getInstance().preferencesEditor.putString("title", titles.get(position));
                AppController.getInstance().preferencesEditor.putString("description", descriptions.get(position));
                AppController.getInstance().preferencesEditor.putString("urls", urls.get(position));
                AppController.getInstance().preferencesEditor.putString("count", counts.get(position));
                AppController.getInstance().preferencesEditor.putString("type", types.get(position));
                AppController.getInstance().preferencesEditor.commit();
                Log.e("option_selected", "" + position);

                // Keywords are tested in order and the first match wins, so a type containing both
                // audio and books goes to fetchCategories; a type matching none of them does
                // nothing.
                if (AppController.getInstance().getPreferences().getString("type", "").contains("audio") ||
                        AppController.getInstance().getPreferences().getString("type", "").contains("vmvideo") ||
                        AppController.getInstance().getPreferences().getString("type", "").contains("casestudy") ||
                        AppController.getInstance().getPreferences().getString("type", "").contains("classnotes")) {
                    fetchCategories();
                } else if (AppController.getInstance().getPreferences().getString("type", "").contains("legalglossary")) {
                    startActivity(new Intent(getActivity(), Glossary.class));
                } else if (AppController.getInstance().getPreferences().getString("type", "").contains("constitution")) {
                    // With storage already granted checkPermissions runs fetchConstitution at
                    // once; otherwise it runs after the user grants access.
                    pendingAction = 1;
                    checkPermissions();
                } else if (AppController.getInstance().getPreferences().getString("type", "").contains("fourm")) {
                    ((NavigationActivity) getActivity()).navigateTo(7, "forum");
                } else if (AppController.getInstance().getPreferences().getString("type", "").contains("books")) {
                    ((NavigationActivity) getActivity()).navigateTo(2, "shop");
                } else if (AppController.getInstance().getPreferences().getString("type", "").contains("upload")) {
                    startActivity(new Intent(getActivity(), Upload.class));
                } else if (AppController.getInstance().getPreferences().getString("type", "").contains("bareacts")) {
                    // Overwrites type with the exact value bareacts and stores fixed course
                    // fields, using this row's image URL as picture, before opening CourseDetail.
                    AppController.getInstance().preferencesEditor.putString("type", "bareacts");
                    AppController.getInstance().preferencesEditor.putString("shortname", "Bareacts");
                    AppController.getInstance().preferencesEditor.putString("summary", "");
                    AppController.getInstance().preferencesEditor.putString("picture", urls.get(position));
                    AppController.getInstance().preferencesEditor.putString("course_id", "5");
                    AppController.getInstance().preferencesEditor.commit();
                    startActivity(new Intent(getActivity(), CourseDetail.class));
                }
            }
        });
        // Runs on every view creation; the lists are cleared first, so a recreated view refetches
        // rather than showing duplicates.
        fetchDashboard();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not hold the activity.
        listener = null;
    }

    @Override
    public void onPause() {
        Log.e("Home", "onPause");
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        // Registers the connectivity receiver, then, when returning from the settings page, runs
        // the pending action before it is replaced.
        super.onResume();
        //register receiver
        getActivity().registerReceiver(connectivityReceiver, intentFilter);

        //check permission status
        if (returnedFromSettings) {
            // Here either storage permission being granted is enough to run the pending action,
            // while onActivityResult requires both.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // This test has to come before pendingAction is overwritten with 2 below, or a
                // pending constitution fetch would be lost.
                if (pendingAction == 1) {
                    fetchConstitution();
                } else if (pendingAction == 2) {
                    deleteDownloads();
                }
            }
        }
        // Every resume ends by running the permission check with the delete action pending. When
        // storage access is granted, the direct contents of the Garrero folder are removed.
        pendingAction=2;
        checkPermissions();
    }

    // treats screens with a diagonal of 7 inches or more as tablets
    private void checkTabletScreen() {
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);

        // Each axis in inches is pixels over that axis's physical dots per inch. For example 1200
        // by 1920 pixels at 213 dpi on both axes gives about 5.63 and 9.01 inches, a diagonal near
        // 10.6, so isTablet is set.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        if (diagonalInches >= 7.0) {
            isTablet = true;
        }
    }

    //dashboard
    private void fetchDashboard() {
        // Shown for every fetch and dismissed by whichever listener Volley calls.
        loadingDialog.show();

        // The request URL is the webervice string with the public token appended directly, or
        // nothing when no token is stored, followed by the function name and the JSON format
        // parameter.
        String baseUrl = getString(R.string.webervice) +AppController.getInstance().getPreferences().getString("public_token", "") + "&";
        String wsFunction = baseUrl + "wsfunction=wsapp_dashboard&";
        String completeUrl = wsFunction + "moodlewsrestformat=json";
        Log.e("url", "" + completeUrl);

        // Emptied before sending so a refetch replaces the rows; when the request fails they stay
        // empty.
        titles.clear();
        descriptions.clear();
        urls.clear();
        counts.clear();
        types.clear();

        dashboardRequest = new StringRequest(Request.Method.GET, completeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        loadingDialog.dismiss();
                        // Any successful response clears offline, so the connectivity receiver
                        // stops refetching.
                        offline = false;
                        try {
                            // Expects an array of objects with title, description, url or
                            // max_image, count and type. A missing key throws into the catch
                            // below: earlier entries stay, and the lists appended before the
                            // failing key hold one more entry than those after it.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                titles.add(jsonArray.getJSONObject(i).get("title").toString());
                                descriptions.add(jsonArray.getJSONObject(i).get("description").toString());
                                Log.e("isTablet", "" + isTablet);
                                if (isTablet) {
                                    urls.add(jsonArray.getJSONObject(i).get("max_image").toString());
                                } else {
                                    urls.add(jsonArray.getJSONObject(i).get("url").toString());
                                }

                                counts.add(jsonArray.getJSONObject(i).get("count").toString());
                                types.add(jsonArray.getJSONObject(i).get("type").toString());
                                // Notifies after each appended entry, so rows appear while the
                                // loop runs.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Log.e("Exception", "" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                String msg = "";
                Log.e("error", "" + error.toString());
                // Only timeout and no-connection set offline, which lets the connectivity receiver
                // retry; an error of any other type matches no branch and shows a dialog with an
                // empty message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";
                    offline = true;
                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().
                        showMessageDialog(msg, getActivity());
            }
        });
        // Volley delivers both listeners on the main thread, which is why they may touch dialogs
        // and start activities directly.
        AppController.getInstance().addToRequestQueue(dashboardRequest);
    }

    //categories
    private void fetchCategories() {
        loadingDialog.show();

        String baseUrl = getString(R.string.webervice) +AppController.getInstance().getPreferences().getString("public_token", "") + "&";
        String wsFunction = baseUrl + "wsfunction=wsapp_get_categories&";
        String completeUrl = wsFunction + "moodlewsrestformat=json";
        Log.e("url", "" + completeUrl);

        categoriesRequest = new StringRequest(Request.Method.GET, completeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                loadingDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first category's id is stored; an empty array throws in
                    // getJSONObject(0), the catch just logs, and Details is not opened.
                    AppController.getInstance().preferencesEditor.putString("category", jsonArray.getJSONObject(0).get("id").toString());
                    AppController.getInstance().preferencesEditor.commit();
                    startActivity(new Intent(getActivity(), Details.class));
                } catch (Exception e) {
                    Log.e("Exception", "" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                String msg = "";
                Log.e("error", "" + error.toString());
                // Unlike the dashboard fetch, a timeout here does not set offline, so no retry
                // follows a connectivity change.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";

                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().
                        showMessageDialog(msg, getActivity());
            }
        });
        AppController.getInstance().addToRequestQueue(categoriesRequest);
    }

    //constitution
    private void fetchConstitution() {
        loadingDialog.show();

        String baseUrl = getString(R.string.webervice) +AppController.getInstance().getPreferences().getString("public_token", "") + "&";
        String wsFunction = baseUrl + "wsfunction=mod_constitution_view&";
        String withId = wsFunction + "id=7&";
        String completeUrl = withId + "moodlewsrestformat=json";
        Log.e("url", completeUrl);

        constitutionRequest = new StringRequest(Request.Method.GET, completeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                loadingDialog.dismiss();
                try {
                    // Stays true when the folder already exists; only a failed mkdirs turns it
                    // false and blocks both branches below.
                    boolean success = true;

                    JSONObject jsonData = new JSONObject(response);
                    // check for a non-empty url
                    if (jsonData.has("url") && !jsonData.get("url").toString().isEmpty()) {
                        epubFileName = jsonData.get("url").toString();
                        // Keeps the text after the last slash, so a URL ending in /files/book.epub
                        // gives book.epub; with no slash lastIndexOf returns -1 and the whole
                        // string is kept.
                        epubFileName = epubFileName.substring(epubFileName.lastIndexOf("/") + 1, epubFileName.length());

                        // The target file lives directly in the Garrero folder, the same folder
                        // whose direct entries deleteDownloads removes.
                        epubFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Garrero/" + epubFileName;
                        Log.e(epubFileName, epubFilePath);
                        epubFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Garrero");
                        Log.e("folder", "" + epubFolder.getAbsolutePath());
                        if (!epubFolder.exists()) {
                            Log.e("folder", "doesnt exist");
                            success = epubFolder.mkdirs();
                        } else {
                            Log.e("folder", "exists");
                        }

                        // check folder is created or not
                        if (success) {
                            String fileUrl = jsonData.get("url").toString();
                            // Uses contains, not a suffix test, so a name such as a.epub.zip also
                            // takes the download branch; any other URL is handed to WebViewPdf as
                            // the file extra without being downloaded.
                            if (epubFilePath.contains(".epub")) {
                                new EpubDownloadTask().execute(new String[]{fileUrl});
                            } else {
                                Intent i = new Intent(getActivity(), WebViewPdf.class);
                                i.putExtra("file", fileUrl);
                                startActivity(i);
                            }
                        } else {
                            Log.e("flag3", "folder creation failed");
                        }
                    } else {
                        AppController.getInstance()
                                .showMessageDialog("Constitution is not available at this moment,Please try later",
                                        getActivity());
                    }
                } catch (Exception e) {
                    // A response that is not a JSON object shows the same message as a missing or
                    // empty url.
                    AppController.getInstance()
                            .showMessageDialog("Constitution is not available at this moment,Please try later",
                                    getActivity());
                    Log.e("Exception", "" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                String msg = "";
                Log.e("error", "" + error.toString());
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";
                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(msg, getActivity());
            }
        });

        AppController.getInstance().addToRequestQueue(constitutionRequest);
        Log.e("get_constitutionRequest", "sent");
    }

    //permissions implementation
    int pendingAction = 0;

    /**
     * When either permission is missing, one of three paths runs: a rationale dialog whose Grant
     * asks again with code 100; when no rationale is offered but a flag shows an earlier request,
     * a dialog whose Grant opens the app's settings page with code 101; otherwise the system
     * prompt directly. With both granted, pendingAction 1 runs fetchConstitution, 2 runs
     * deleteDownloads, and any other value does nothing.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), storagePermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            // storage permissions not granted
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[1])) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Message");
                builder.setMessage("Garrero needs storage permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(storagePermissions, 100);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(storagePermissions[0], false)
                    || permissionPrefs.getBoolean(storagePermissions[1], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Message");
                builder.setMessage("Garrero needs storage permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Set before leaving so onResume, on return, runs the pending action.
                        returnedFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 101 is what onActivityResult matches when the user comes
                        // back from settings.
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity().getBaseContext(), "Go to Permissions to Grant Storage Permission", Toast.LENGTH_LONG).show();

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else {
                requestPermissions(storagePermissions, 100);
            }

            // The flags are written on every branch, before the user has answered. On the first
            // call both are false and no rationale is offered, so the system prompt shows; if the
            // user then denies with do-not-ask-again, the next call finds no rationale but a set
            // flag and offers the settings page instead.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.putBoolean(storagePermissions[1], true);
            editor.commit();
        } else {
            //all permissions already granted
            if (pendingAction == 1) {
                fetchConstitution();
            } else if (pendingAction == 2) {
                deleteDownloads();
            }
        }
    }

    //delete downloads
    private void deleteDownloads() {
        // Removes only the folder's direct entries; delete returns false for a non-empty subfolder
        // and the results are not checked, so the logged count is entries tried, not entries
        // removed.
        epubFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Garrero");
        if (epubFolder.exists()) {
            String[] files = epubFolder.list();
            int i = 0;
            for (i = 0; i < files.length; i++) {
                new File(epubFolder, files[i]).delete();
            }
            Log.e("files_deleted", "" + i);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings round trip from checkPermissions uses code 101, and both permissions
        // must now be granted for the pending action to run.
        if (requestCode == 101) {
            returnedFromSettings = false;
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction == 1) {
                    fetchConstitution();
                } else if (pendingAction == 2) {
                    deleteDownloads();
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Check that every requested permission has been granted
            boolean allGranted = false;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
                allGranted = true;
            }
            if (allGranted) {
                // storage permission has been granted
                if (pendingAction == 1) {
                    fetchConstitution();
                } else if (pendingAction == 2) {
                    deleteDownloads();
                }
            } else {
                // When the system still offers a rationale the dialog can ask again; otherwise the
                // user chose not to be asked again, so only a toast appears and checkPermissions
                // will later offer the settings page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[1])) {
                    //You can ask again & update the state
                    Toast.makeText(getActivity(), "Permission Required", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Message");
                    builder.setMessage("This app needs Storage permissions.");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestPermissions(storagePermissions, 100);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    //You can tell the user permission is needed.
                    Toast.makeText(getActivity().getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //fetch epub file
    class EpubDownloadTask extends AsyncTask {
        /**
         * Opens one connection only to read the content length, then streams the file through
         * url.openStream in 1024-byte chunks to epubFilePath. Returns null on success; any
         * exception deletes the partial file and returns the exception's text, which openEpub
         * treats as failure.
         */
        protected String downloadFile(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                OutputStream output =
                        new FileOutputStream(epubFilePath);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress(new String[]{"" + (fileLength > 0 ? (int) (total * 100 / fileLength) : 0)});
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (final Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                new File(epubFilePath).delete();
                return "" + e;
            }
            return null;
        }

        // Before starting background thread
        // Show Progress Bar Dialog
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadDialog.show();
        }

        /**
         * Runs on the main thread through onProgressUpdate, so it may update the dialog directly.
         */
        protected void updateProgress(String... progress) {
            // setting progress percentage
            downloadDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Dismisses the dialog first so it closes on both success and failure, then opens the
         * saved file in FolioActivity from external storage.
         */
        protected void openEpub(String failure) {
            downloadDialog.dismiss();
            // failure is what downloadFile returned: null on success, the failure otherwise.
            if (failure != null) {
                AppController.getInstance().showMessageDialog("Constitution is not available at this moment,Please try later", getActivity());
                return;
            }
            Log.e("download", "successful");

            Intent intent = new Intent(getActivity(), FolioActivity.class);
            intent.putExtra("com.folioreader.epub_asset_path", epubFilePath);
            intent.putExtra("epub_source_type", FolioActivity.EpubSourceType.SD_CARD);
            startActivity(intent);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because execute was given a String array, which Java uses as the
            // varargs array itself; onProgressUpdate relies on the same for publishProgress.
            return downloadFile((String[]) objects);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }

        @Override
        protected void onPostExecute(Object o) {
            openEpub((String) o);
        }
    }

    /**
     * Has no methods; the host activity must implement it only so that onAttach accepts it.
     */
    public interface OnFragmentInteractionListener {
    }
}
