/*
 * Shows the locally stored notifications in a list and turns a tap on one into an action chosen by
 * its "section" field: fetching and opening module content, or opening a book, a forum thread or
 * the subscription screen. Content taps pass through a storage-permission gate: the tap sets
 * pendingAction to 1, and checkPermissionsAndProceed either runs fetchContentFile or asks for
 * permission, with onResume retrying once the user comes back. fetchContentFile asks the web
 * service for the content address. Depending on the format, it then downloads an epub through
 * DownloadTask, opens a PDF viewer or hands a media address to a player screen. Every resume
 * without a pending fetch instead sets pendingAction to 2, which clears the download folder once
 * permission is held.
 */
package app.garrero;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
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

public class Notification extends AppCompatActivity {

    /**
     * Parallel lists filled by loadNotifications, where index i in each list and in notifications
     * describes the same row, so the click handler can use one list position for all of them.
     */
    ArrayList<String> sections=new ArrayList<>();
    ArrayList<String> messages=new ArrayList<>();
    ArrayList<String> times=new ArrayList<>();

    NotificationAdapter adapter;
    /**
     * Parsed rows from the store, kept so a click can read fields beyond the three shown columns,
     * such as id, format, code and name.
     */
    JSONArray notifications;
    ListView listView;
    NewsDatabase notificationStore;
    ProgressDialog progressDialog;
    /**
     * Set by a "mod" tap and read by fetchContentFile to pick the web service function; contentId
     * is the id sent with it.
     */
    String format="";
    String contentId="";
    /**
     * Filled from the content response; for document formats it is cut down to the file name and
     * reused by DownloadTask as the name of the output file.
     */
    String contentUrl="";
    com.android.volley.toolbox.StringRequest contentRequest,bookRequest;

    /**
     * Maps a Volley error to a dialog text. NoConnectionError must be tested before NetworkError
     * because it is a subclass of it; an error type not listed here leaves the message empty.
     */
    private void showVolleyError(VolleyError error){
        String message="";
        Log.e("error",""+error.toString());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            message="No Internet Connection";
        }
        else if (error instanceof AuthFailureError) {
            message="Error Occured, Please try later";

        }
        else if (error instanceof ServerError) {
            message="Server Error, Please try later";
        }
        else if (error instanceof NetworkError) {
            message="Network Error, Please try later";
        }
        else if (error instanceof ParseError) {
            message="Error Occured, Please try later";
        }

        AppController.getInstance().showMessageDialog(message,Notification.this);
    }

    private void loadBookDetails(String contentId){
        // The progress dialog is not cancelable, so each exit path of the request below dismisses
        // it.
        progressDialog.show();

        String url="";
        // The query string is built by plain concatenation: the public token comes from
        // preferences, and contentId is appended as given.
        url+=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token","")+"&";
        url+="wsfunction="+"wsapp_get_book_contents"+"&";
        url+="id="+contentId+"&";
        url+="moodlewsrestformat=json";
        bookRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET,
                url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        // The not-found case is recognised only by this exact text in the body;
                        // any other body is stored as is and leads to ProductDetails.
                        if(response.contains("Can not find data record in database table bookstore.")){
                            Toast.makeText(Notification.this,"Book could not be found",Toast.LENGTH_LONG).show();
                        }else{
                            // The raw response is stored under "product_details", and commit
                            // writes it synchronously before ProductDetails is started.
                            AppController.getInstance().preferencesEditor.putString("product_details",response);
                            AppController.getInstance().preferencesEditor.commit();
                            startActivity(new Intent(Notification.this,ProductDetails.class));
                        }


                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        showVolleyError(error);
                    }
                });


// add it to the RequestQueue
        AppController.getInstance().addToRequestQueue(bookRequest);
        Log.e("","sent");
    }

    File storageDir;

    /**
     * Removes every entry in the app's download folder; count counts attempts, so failed deletes
     * are still counted. Runs when pendingAction is 2, which onResume sets on each resume without
     * a pending fetch.
     */
    private void deleteDownloadedFiles(){
        int count = 0;
        storageDir = new File(Environment.getExternalStorageDirectory()+ File.separator + "Garrero");
        if(storageDir.exists()){
            String[] list = storageDir.list();
            for (int i = 0; i < list.length; i++)
            {
                count++;
                File myFile = new File(storageDir, list[i]);
                // A subfolder is removed only if it is empty, as File.delete does not recurse.
                myFile.delete();
            }
            Log.e("files_deleted", ""+count);
        }
    }

    String localPath="";

    private void fetchContentFile(){
        // Resetting here makes the fetch run once per tap; the next onResume then sees 0, switches
        // to 2 and clears the download folder.
        pendingAction=0;
        progressDialog.show();
        String url="";
        url+=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("private_token","")+"&";
        // The format picks the web service function, and any other format adds no wsfunction
        // parameter at all. Unlike the book details call, this one uses the private token.
        if(format.equals("audio")){
            url+="wsfunction="+"mod_audio_view"+"&";
        }else if(format.equals("vmvideo")){
            url+="wsfunction="+"mod_vmvideo_view"+"&";
        }else if(format.equals("classnotes")){
            url+="wsfunction="+"mod_classnotes_view"+"&";
        }else if(format.equals("casestudy")){
            url+="wsfunction="+"mod_casestudy_view"+"&";
        }else if(format.equals("bareacts")){
            url+="wsfunction="+"mod_bareacts_view"+"&";
        }
        url+="id="+contentId+"&";
        url+="moodlewsrestformat=json";
        contentRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET,
                url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The content counts as available if either "url" or "hash" is
                            // non-empty; otherwise the "not available" dialog is shown.
                            if( (jsonObject.has("url") && !jsonObject.get("url").toString().isEmpty()) || (jsonObject.has("hash") && !jsonObject.get("hash").toString().isEmpty()) ) {

                                if (jsonObject.has("url")){
                                    contentUrl=jsonObject.get("url").toString();
                                }
                                // When both fields are present, hash is read last and wins as
                                // contentUrl.
                                if (jsonObject.has("hash")){
                                    contentUrl=jsonObject.get("hash").toString();
                                }

                                Log.e("url",""+contentUrl);

                                // For document formats only the last path segment is kept: for
                                // example, ".../files/notes.epub" becomes "notes.epub", and
                                // localPath becomes the external storage root plus the download
                                // folder plus "/notes.epub".
                                if(format.equals("classnotes") || format.equals("casestudy") || format.equals("bareacts")){
                                    contentUrl = contentUrl.substring(contentUrl.lastIndexOf("/") + 1, contentUrl.length());
                                    localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Garrero/" + contentUrl;

                                    Log.e(contentUrl,localPath);
                                    // The folder is created if missing; if mkdirs fails, nothing
                                    // is opened and no dialog is shown, only a log line is
                                    // written.
                                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Garrero");
                                    boolean success = false;
                                    Log.e("folder", folder.getAbsolutePath());
                                    if (!folder.exists()) {
                                        Log.e("folder", "doesnt exist");
                                        success = folder.mkdirs();
                                    } else {
                                        success = true;
                                        Log.e("folder", "exists");
                                    }
                                    if (success) {
                                        // Both the download and the PDF viewer take the response's
                                        // "url" field, not contentUrl. Only epub files are saved
                                        // locally; other documents go to WebViewPdf as a remote
                                        // address.
                                        String[] myTaskParams = {jsonObject.get("url").toString()};
                                        if(localPath.contains(".epub")){
                                            new DownloadTask().execute(myTaskParams);
                                        }else{
                                            Intent i=new Intent(Notification.this,WebViewPdf.class);
                                            i.putExtra("file",jsonObject.get("url").toString());
                                            startActivity(i);
                                        }
                                    } else {
                                        Log.e("flag3", "folder creation failed");
                                    }
                                }else if(format.equals("vmvideo") || format.equals("audio")){
                                    // For media, the whole contentUrl (url or hash) is passed
                                    // through preferences under VIDEO_PATH rather than as an
                                    // Intent extra, and then the video or audio screen is started.
                                    AppController.getInstance().preferencesEditor.putString("VIDEO_PATH",contentUrl);
                                    AppController.getInstance().preferencesEditor.commit();
                                    if(format.equals("vmvideo")){
                                        startActivity(new Intent(Notification.this, PlayVideoScreen.class));
                                    }else{
                                        startActivity(new Intent(Notification.this, PlayVimeoAudioScreen.class));
                                    }

                                }
                            }else{
                                AppController.getInstance().showMessageDialog("Content is not available at this moment,Please try later",Notification.this);

                            }

                        } catch (Exception e) {
                            // A malformed body or a missing field ends here with only a log entry;
                            // the progress dialog was already dismissed above.
                            Log.e("Exception", "" + e.toString());
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error",""+error.toString());
                        showVolleyError(error);
                    }
                });


// add it to the RequestQueue
        AppController.getInstance().addToRequestQueue(contentRequest);
        Log.e("get_selectd_contnt_file","sent");
    }

    /**
     * Rebuilds the list from NewsDatabase.getAllNews, whose text must parse as a JSON array; each
     * element needs "section", "msg" and "time".
     */
    private void loadNotifications(){
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        progressDialog.show();
        notificationStore.open();
        try {
            Log.e("all rows","start");
            String notificationArray= notificationStore.getAllNews();
            Log.e("notificationArray",notificationArray);
            notifications = new JSONArray(notificationArray);

            Log.e("all rows","end");
            // The lists are refilled in place because the adapter was built over these same
            // instances in onCreate.
            sections.clear();
            messages.clear();
            // A row missing one of the keys throws, so the loop stops at that row and the
            // exception is only logged.
            for (int i = 0; i < notifications.length(); i++) {
                sections.add(notifications.getJSONObject(i).get("section").toString());
                messages.add(notifications.getJSONObject(i).get("msg").toString());
                times.add(notifications.getJSONObject(i).get("time").toString());

            }
            // With zero rows the empty text replaces the list; the first lines of this method undo
            // that swap on each reload.
            if(notifications.length()==0){
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("Notification", "Exception" + e.toString());
        }
        progressDialog.dismiss();
    }
    TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Notification","v2");
        setContentView(R.layout.notification);
        permissionPrefs = getSharedPreferences("permissionStatus",Context.MODE_PRIVATE);
        // Starts as an empty array so the field is never null before loading finishes.
        notifications=new JSONArray();
        progressDialog = new AnimatedProgressDialog(Notification.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        // The adapter receives the three parallel lists, which loadNotifications fills at the end
        // of onCreate.
        adapter = new NotificationAdapter(this,sections,messages,times);
        listView = (ListView) findViewById(R.id.listView);
        emptyView = (TextView) findViewById(R.id.no_notification);
        listView.setAdapter(adapter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Notifications");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter.notifyDataSetChanged();
        notificationStore=new NewsDatabase(Notification.this);
        // Opening this screen clears all shown system notifications and resets the shared unread
        // count.
        AppController.getInstance().notificationManager.cancelAll();
        AppController.getInstance().notificationCount = 0;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // sections and notifications share indexes, so position picks the row's full JSON
                // object; a section not listed here does nothing.
                if(sections.get(position).equals("mod")){
                    try {
                        Log.e("mod","id"+ notifications.getJSONObject(position).get("id").toString());
                        Log.e("mod","format"+ notifications.getJSONObject(position).get("format").toString());
                        contentId=notifications.getJSONObject(position).get("id").toString();
                        format=notifications.getJSONObject(position).get("format").toString();
                        // For audio, the row's name is saved under "shortname" before the fetch.
                        if(format.equals("audio")){
                            AppController.getInstance().preferencesEditor.putString("shortname",
                                    notifications.getJSONObject(position).get("name").toString());
                            AppController.getInstance().preferencesEditor.commit();
                        }

                        // Marks the tap as waiting so that, if permission is missing now, onResume
                        // can still run the fetch after the permission dialog or the settings
                        // screen closes.
                        pendingAction=1;
                        checkPermissionsAndProceed();
                    } catch (Exception e) {
                        Log.e("Exception","mod"+ e.toString());
                    }
                }else if(sections.get(position).equals("subscription")){
                    try {
                        Log.e("subscription","id"+ notifications.getJSONObject(position).get("id").toString());
                        startActivity(new Intent(Notification.this,Sub.class));

                    } catch (Exception e) {
                        Log.e("Exception","mod"+ e.toString());
                    }
                }else if(sections.get(position).equals("discount")){
                    try {
                        // Discount rows only log their id.
                        Log.e("discount","do nothing "+"id"+ notifications.getJSONObject(position).get("id").toString());

                    } catch (Exception e) {
                        Log.e("Exception","mod"+ e.toString());
                    }
                }else if(sections.get(position).equals("book")){
                    try {
                        Log.e("book","id"+ notifications.getJSONObject(position).get("id").toString());
                        loadBookDetails(notifications.getJSONObject(position).get("id").toString());


                    } catch (Exception e) {
                        Log.e("Exception","mod"+ e.toString());
                    }
                }else if(sections.get(position).equals("forum") || sections.get(position).equals("reply")){
                    try {
                        Log.e("forum","id"+ notifications.getJSONObject(position).toString());
                        // Forum and reply rows open ForumReply with the row's id as postid, its
                        // code as discussionid and its msg as name.
                        Intent i=new Intent(Notification.this,ForumReply.class);
                        i.putExtra("postid",notifications.getJSONObject(position).get("id").toString());
                        i.putExtra("discussionid",notifications.getJSONObject(position).get("code").toString());
                        i.putExtra("name",notifications.getJSONObject(position).get("msg").toString());
                        Log.e("forum","postid - discussionid"+ notifications.getJSONObject(position).get("id").toString()+""+" name");

                        startActivity(i);

                    } catch (Exception e) {
                        Log.e("Exception","mod"+ e.toString());
                    }
                }
            }
        });

        loadNotifications();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes this screen.
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Remembers, per permission, whether it has been requested before, which tells a first request
     * apart from a repeated one.
     */
    private SharedPreferences permissionPrefs;
    String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set just before the system app settings open, so the next onResume knows to recheck
     * permissions.
     */
    private boolean returnedFromSettings = false;
    /**
     * 0 means nothing to do, 1 means a content fetch for the tapped row, and 2 means clearing the
     * download folder.
     */
    int pendingAction=0;
    @Override
    protected void onResume() {
        super.onResume();
        // After the settings screen, either storage permission being granted is enough to run the
        // pending action here, while checkPermissionsAndProceed below needs both.
        if(returnedFromSettings){
            returnedFromSettings=false;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(Notification.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if(pendingAction==1){
                    fetchContentFile();
                }else if(pendingAction==2){
                    deleteDownloadedFiles();
                }

            }
        }
        Log.e("Course Detail","onResume");
        // A content tap still waiting for the storage permission keeps its fetch.
        if(pendingAction!=1)
            pendingAction=2;
        // This runs on every resume, including the first one after onCreate, so with permission
        // granted the download folder is cleared each time the screen comes to the front unless a
        // fetch is pending.
        checkPermissionsAndProceed();
    }
    /**
     * Runs the pending action only when both storage permissions are held. Otherwise it shows a
     * rationale dialog when the system says one is due. When both were requested before and no
     * rationale is due, it sends the user to the app settings; on first use it asks directly.
     */
    private void checkPermissionsAndProceed(){
        if (ActivityCompat.checkSelfPermission(Notification.this, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(Notification.this, storagePermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Notification.this, storagePermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(Notification.this, storagePermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Message");
                builder.setMessage("Garrero needs storage permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Request code 100 is used for the permission request and 101 for the
                        // settings screen; the retry comes through onResume, which runs again when
                        // the system dialog or the settings screen closes.
                        ActivityCompat.requestPermissions(Notification.this,
                                storagePermissions,
                                100);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                if (permissionPrefs.getBoolean(storagePermissions[0], false) || permissionPrefs.getBoolean(storagePermissions[1], false)) {
                    //Permission was requested before, so send the user to the app settings
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setTitle("Message");
                    builder1.setMessage("Garrero needs storage permissions.");
                    builder1.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            returnedFromSettings = true;
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage Permission", Toast.LENGTH_LONG).show();
                        }
                    });
                    builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder1.show();
                } else {
                    //Just ask for permission
                    ActivityCompat.requestPermissions(Notification.this,
                            storagePermissions,
                            100);
                }

            }


            // Both permissions are marked as requested whichever branch ran, even when the user
            // cancels a dialog, so a later denied attempt without a due rationale goes to the
            // settings branch.
            SharedPreferences.Editor permissionPrefsEditor = permissionPrefs.edit();
            permissionPrefsEditor.putBoolean(storagePermissions[0], true);
            permissionPrefsEditor.putBoolean(storagePermissions[1], true);
            permissionPrefsEditor.commit();
        } else {
            if(pendingAction==1){
                fetchContentFile();
            }else if(pendingAction==2){
                deleteDownloadedFiles();
            }
        }
    }
    /**
     * Downloads an epub from the address given to execute, saves it under contentUrl in the
     * download folder and opens it; it extends the raw AsyncTask type, so each step casts its
     * Object arguments.
     */
    class DownloadTask extends AsyncTask
    {
        @Override
        protected void onPostExecute(Object o) {
            this.openDownloadedFile((String) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadFile((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            this.updateProgress((String[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared progress dialog stays up for the whole download and is dismissed in
            // openDownloadedFile.
            progressDialog.show();
        }

        protected String downloadFile(String... params)
        {
            int count;
            try
            {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Through this we are getting the length of content.
                int fileLength = connection.getContentLength();
                // The file is read through a second stream opened from the URL; the connection
                // above serves only to obtain the content length.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream("/sdcard/Garrero/"+ contentUrl);
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    // Percent done uses integer division: for example, 256000 of 1024000 bytes
                    // gives 25. The value travels as a String and is parsed back in
                    // updateProgress.
                    this.publishProgress(new String[]{"" + (int) ((total * 100) / fileLength)});
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // Success returns localPath, the path the reader opens; any exception returns
                // null, which openDownloadedFile turns into the "not available" dialog.
                return localPath;
            }
            catch(Exception e)
            {

                Log.e("Error: ", ""+e.getMessage());
            }
            return null;
        }

        protected void updateProgress(String... values)
        {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        protected void openDownloadedFile(String downloadedPath)
        {
            progressDialog.dismiss();
            if(downloadedPath==null){
                AppController.getInstance().showMessageDialog("Content is not available at this moment,Please try later",Notification.this);
                return;
            }
            Log.e("download","successful");
            Log.e("file",localPath);
            // Epub files open in FolioActivity with localPath given as an SD card source; any
            // other path goes to WebViewPdf.
            if(localPath.contains(".epub")){

                Intent intent = new Intent(Notification.this, FolioActivity.class);
                intent.putExtra("com.folioreader.epub_asset_path", localPath);
                intent.putExtra("epub_source_type", FolioActivity.EpubSourceType.SD_CARD);
                startActivity(intent);

            }else{
                Intent i=new Intent(Notification.this,WebViewPdf.class);
                i.putExtra("file",localPath);
                startActivity(i);

            }


        }
    }
}
