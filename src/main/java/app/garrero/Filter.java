/*
 * Fetches the category list once on create and shows each name with a check box. fetchCategories
 * fills categoryNames and checkedStates in step and then notifies the adapter, which holds these
 * same two list objects. logCategories reads the lists back by index. A progress dialog blocks the
 * screen until either the response listener or the error listener dismisses it.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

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

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists the shop's book categories (wsapp_book_homepage) with check boxes. CheckBoxListAdapter
 * writes into checkedStates and then calls logCategories.
 */
public class Filter extends AppCompatActivity {

    ListView listView;
    CheckBoxListAdapter adapter;
    ProgressDialog progressDialog;
    StringRequest categoriesRequest;
    /**
     * Backs the adapter; checkedStates holds one entry per name, in the same order.
     */
    ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Both lists are handed to the adapter in onCreate, so they must be changed in place, never
     * reassigned.
     */
    ArrayList<Boolean> checkedStates = new ArrayList<>();

    /**
     * Logs the names of the checked categories.
     */
    public void logCategories() {
        ArrayList<String> checkedNames = new ArrayList<>();
        // Reads checkedStates at the same position, so the two lists must have equal length.
        for (int i = 0; i < categoryNames.size(); i++) {
            if (checkedStates.get(i)) {
                checkedNames.add(categoryNames.get(i));
            }
        }
        Log.e("categories", "checked:" + checkedNames.toString());
    }

    private void fetchCategories() {
        // Cleared before the request, so a repeated fetch does not append duplicates.
        categoryNames.clear();
        checkedStates.clear();
        progressDialog.show();
        // The URL is the webervice string followed by the public token, then the function and
        // format parameters; an unset token adds nothing to the URL.
        String url = getString(R.string.webervice) +
                AppController.getInstance().getPreferences().getString("public_token", "") +
                "&" + "wsfunction=wsapp_book_homepage" + "&" +
                "moodlewsrestformat=json";

        categoriesRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                progressDialog.dismiss();
                try {
                    JSONArray bookCategories = new JSONArray(response);
                    // Each name is paired with an unchecked state. If parsing fails midway, the
                    // pairs added so far remain.
                    for (int i = 0; i < bookCategories.length(); i++) {
                        categoryNames.add(bookCategories.getJSONObject(i).get("name").toString());
                        checkedStates.add(false);
                    }
                } catch (Exception e) {
                    Log.e("Exception", "" + e.toString());
                }
                // Runs even after a parse error, so the list shows whatever was added before the
                // failure.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String message = "";
                Log.e("error", "" + error.toString());
                // Order matters: in Volley, NoConnectionError is a NetworkError, so it must be
                // tested before the NetworkError branch. Errors that match no branch leave the
                // message empty.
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
                AppController.getInstance().showMessageDialog(message, Filter.this);
            }
        });
        AppController.getInstance().addToRequestQueue(categoriesRequest);
        Log.e("book_categoriesRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Filter");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Not cancelable, so the dialog stays up until a listener in fetchCategories dismisses it.
        progressDialog = new AnimatedProgressDialog(Filter.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new CheckBoxListAdapter(Filter.this, categoryNames, checkedStates);
        listView.setAdapter(adapter);

        // Called last because it uses the progressDialog and the adapter set up above.
        fetchCategories();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes this screen; other items go to the superclass.
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
