/*
 * Lets the user search a glossary downloaded from a web service and read a word's meaning.
 * fetchGlossary requests the glossary through the app's shared request queue and keeps the
 * response as a JSON object keyed by upper-case first letters, each holding entries with "word"
 * and "text". Each edit of the search box runs searchWords, which fills the parallel lists
 * matchedWords and matchedIndices from one letter's array. A tap on a result uses matchedIndices
 * to open that entry in a dialog. After a failure for lack of connection, a connectivity receiver
 * retries the fetch while the activity is between onResume and onPause.
 */
package app.garrero;

import android.app.Dialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegalGlossary extends AppCompatActivity {
    /**
     * The adapter shows this same list, which is why it is only cleared and refilled;
     * notifyDataSetChanged then updates the view.
     */
    ArrayList<String> matchedWords = new ArrayList<String>();
    /**
     * Kept in step with matchedWords: entry i is the index in currentWords of the word shown at
     * row i.
     */
    ArrayList<Integer> matchedIndices = new ArrayList<Integer>();
    ArrayAdapter<String> adapter;
    EditText searchBox;
    ListView listView;
    ProgressDialog progressDialog;
    JSONObject glossaryJson;
    StringRequest request;
    Dialog meaningDialog;
    TextView wordView,meaningView;
    String currentLetter;
    /**
     * The array of the letter searched last; taps read from it.
     */
    JSONArray currentWords;
    private BroadcastReceiver networkReceiver;
    private IntentFilter networkFilter;
    /**
     * Set only after a timeout or no-connection failure and cleared by any response; the
     * connectivity receiver refetches only while it is true.
     */
    Boolean retryPending=false;
    /**
     * Matches ignore case: word and query are both lower-cased. For example, "Ab" searches bucket
     * "A" for words containing "ab", "Ab", "aB" or "AB".
     */
    private void searchWords(String search){
        Log.e("search_glossary",search);
        matchedWords.clear();
        matchedIndices.clear();
        // Notifying first empties the visible list even if the lookup below throws.
        adapter.notifyDataSetChanged();
        try {
            currentLetter=search.substring(0,1).toUpperCase();
            // A letter with no key, or a glossaryJson not yet parsed, throws here, and the catch
            // leaves the list empty.
            currentWords=new JSONArray(glossaryJson.get(currentLetter).toString());
            for(int i=0;i<currentWords.length();i++){
               // Only the first letter's array is searched, so the query "bet" looks only under
               // "B" and misses words of other letters that contain "bet".
               if(currentWords.getJSONObject(i).getString("word").toLowerCase().contains(search.toLowerCase())){
                   matchedWords.add(currentWords.getJSONObject(i).getString("word"));
                   matchedIndices.add(i);
               }
            }
        } catch (Exception e) {
            Log.e("search_glossary",e.toString());

        }
        adapter.notifyDataSetChanged();
    }
private void fetchGlossary(){
    progressDialog.show();
    // The URL is the resource string, the token saved under "public_token", then the function name
    // and the JSON format parameter.
    String url=getString(R.string.webervice)+ AppController.getInstance().getPreferences().getString("public_token","")+"&";
    url+="wsfunction=wsapp_get_legal_glossary"+"&";
    url+="moodlewsrestformat=json";
    Log.e("url",url);
request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {
retryPending=false;
        Log.e("onResponse",""+System.currentTimeMillis());
        try{
            // On a parse failure the previous glossaryJson is kept and the error is only logged.
            glossaryJson=new JSONObject(response);

        }catch(Exception e){
            Log.e("Exception",""+e.toString());
        }
        Log.e("processing","end");
        progressDialog.dismiss();


    }
}, new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        String errorMsg="";
        Log.e("error",""+error.toString());
        // Timeout and no-connection are tested first: in Volley, NoConnectionError is a
        // NetworkError, so below that branch it would get the network message and no retry.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            errorMsg = "No Internet Connection";
            retryPending=true;
        } else if (error instanceof AuthFailureError) {
            errorMsg = "Error Occured, Please try later";
        } else if (error instanceof ServerError) {
            errorMsg = "Server Error, Please try later";
        } else if (error instanceof NetworkError) {
            errorMsg = "Network Error, Please try later";
        } else if (error instanceof ParseError) {
            errorMsg = "Error Occured, Please try later";
        }
        // An error of any other type leaves errorMsg empty, and the dialog shows it as is.
        AppController.getInstance().showMessageDialog(errorMsg, LegalGlossary.this);


    }
});
    // With a 10-second timeout, a retry count of 0 and a retry that rethrows, the first failure
    // goes straight to the error listener.
    request.setRetryPolicy(new RetryPolicy() {
    @Override
    public int getCurrentTimeout() {
        return 10000;
    }


    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public void retry(VolleyError volleyError) throws VolleyError {
        Log.e("error",volleyError.toString());
        // No retries: the error goes on to the error listener.
        throw volleyError;
    }
});
    request.setShouldCache(true);
    AppController.getInstance().addToRequestQueue(request);
    Log.e("get_all_glossaryRequest","sent");

}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_glossary);
        networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("Legal Glossary", "Network Type: " + netInfo.getTypeName() + ", subtype: " + netInfo.getSubtypeName() + ", available: " + netInfo.isAvailable());
                    // Each connectivity broadcast while a retry is pending starts a new fetch; if
                    // that fetch also fails for lack of connection, the flag is set again.
                    if(retryPending){
                        fetchGlossary();
                    }
                }

            }
        };
        meaningDialog = new Dialog(this);
        meaningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        meaningDialog.setContentView(R.layout.glossary);
        wordView=(TextView)meaningDialog.findViewById(R.id.word);
        meaningView=(TextView)meaningDialog.findViewById(R.id.meaning);
        searchBox=(EditText)findViewById(R.id.search);
        adapter=new ArrayAdapter<String>(this,R.layout.simple_adpter_cell,R.id.item,matchedWords);
        // The dialog must exist before fetchGlossary, which shows it first; being non-cancelable,
        // it stays up until the response or error listener dismisses it.
        progressDialog=new AnimatedProgressDialog(LegalGlossary.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Legal Glossary");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView=(ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Rows are read through matchedIndices from currentWords; a failed lookup is only logged
        // and no dialog opens.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try{
                    Log.e("word","meaning");
                    // position is the adapter position, which matchedIndices maps to an index in
                    // currentWords.
                    Log.e(currentWords.getJSONObject(matchedIndices.get(position)).getString("word"),currentWords.getJSONObject(matchedIndices.get(position)).getString("text"));
                    wordView.setText(currentWords.getJSONObject(matchedIndices.get(position)).getString("word"));
                    meaningView.setText(currentWords.getJSONObject(matchedIndices.get(position)).getString("text"));
                    meaningDialog.show();
                }catch (Exception e){
                    Log.e("Exception",e.toString());
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(searchBox.getText().toString().length()!=0 && !searchBox.getText().toString().isEmpty())searchWords(searchBox.getText().toString());
                else {
                    matchedWords.clear();
                    matchedIndices.clear();
                    adapter.notifyDataSetChanged();
                }

            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (keyEvent != null) {
                    Log.e("getKeyCode","getKeyCode"+keyEvent.getKeyCode());
                }
                Log.e("actionId","actionId"+actionId);
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    Log.e("TAG", "Done pressed");
                }
                // Returning false leaves the action to the default handling; this listener only
                // logs.
                return false;
            }
        });
        fetchGlossary();



    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onPause() {
        Log.e("Legal Glossary","onPause");
        super.onPause();
        // Pairs with registerReceiver in onResume, so reconnect retries happen only while the
        // activity is in the foreground.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        Log.e("Legal Glossary","onResume");
        super.onResume();
        registerReceiver(networkReceiver, networkFilter);
    }


}
