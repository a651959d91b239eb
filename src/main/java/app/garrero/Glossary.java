/*
 * Lists glossary words in alphabetical sections with a pinned header, an index bar and a search
 * box, and shows a word's meaning in a dialog. loadGlossary fetches a JSON object whose values are
 * arrays of entries with "word" and "text", and collects every word into words. SectionBuilderTask
 * sorts a copy on a background thread and builds listItems (letter headers interleaved with words)
 * and sectionPositions. On the UI thread it then installs these lists, a new adapter and the index
 * bar. Typed text goes to the adapter's filter. WordFilter keeps the words that start with the
 * text and runs the section task again on them. Tapping a row looks the word up in glossaryJson
 * under its upper-case first letter.
 */
package app.garrero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Glossary extends AppCompatActivity {

    // Data
    ArrayList<String> listItems;
    /**
     * Position in listItems of each letter header. For the words Bear, apple, Ant: listItems is
     * [A, Ant, apple, B, Bear] and sectionPositions is [0, 3].
     */
    ArrayList<Integer> sectionPositions;
    /**
     * Every word from the response, unsorted, in the order of the keys and arrays. WordFilter
     * reads this list, and the section task is first run on it.
     */
    ArrayList<String> words;


    /**
     * Only afterTextChanged acts. adapter stays null until the first section list is built, so
     * text typed before then does not filter.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String filterText = s.toString();
            if (adapter != null && filterText != null) {
                adapter.getFilter().filter(filterText);
            }
        }
    };

    // Views
    LinearLayout mainLayout;
    TextView emptyView;
    ProgressBar loadingView;
    EditText searchView;
    PinnedHeaderListView listView;
    SectionedListAdapter adapter;
    static final String[] sampleCountries = new String[]{
            "East Timor",
            "Ecuador"
    };
    StringRequest glossaryRequest;
    /**
     * Kept after loading so showMeaning can find a word's text. It is null until a response has
     * parsed as a JSON object.
     */
    JSONObject glossaryJson;
    ProgressDialog progressDialog;
    Dialog meaningDialog;
    TextView wordView, meaningView;

    /**
     * Like the other screens, it puts the public token into a GET URL. The result is delivered to
     * the listener on the UI thread, which fills words and starts the section task.
     */
    private void loadGlossary() {
        progressDialog.show();

        String url = this.getString(R.string.webervice);

        String publicToken = AppController.getInstance().getPreferences().getString("public_token", "");
        url = url + publicToken + "&";

        String wsfunction = "wsapp_get_legal_glossary";
        url = url + "wsfunction=" + wsfunction + "&";

        String moodlewsrestformat = "json";
        url = url + "moodlewsrestformat=" + moodlewsrestformat;

        // The URL carries the access token, so only the function name is logged
        Log.e("wsfunction", wsfunction);

        glossaryRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", response);

                        try {
                            Log.e("flag", "1");
                            glossaryJson = new JSONObject(response);
                            Log.e("flag", "2");
                            // Each top-level value is parsed as an array of entries. A value that
                            // does not parse, or an entry without "word", is stopped by the inner
                            // catch; that key's remaining entries are skipped, but the other keys
                            // still load.
                            Iterator<String> keys = glossaryJson.keys();
                            while (keys.hasNext()) {
                                String currKey = keys.next();
                                Log.e("flag3", currKey + "");
                                try {
                                    JSONArray entries = new JSONArray(glossaryJson.get(currKey).toString());
                                    Log.e("flag", "4");
                                    Log.e("flag length ", "" + entries.length());
                                    for (int i = 0; i < entries.length(); i++) {
                                        words.add(entries.getJSONObject(i).getString("word"));
                                    }
                                } catch (Exception e) {
                                    Log.e("Glossary", "keysA" + e.toString());
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Glossary", "keysA" + e.toString());
                        }

                        Log.e("flag", "5");
                        Log.e("mItems", words.toString());
                        // The section build runs even after a parse failure, so a failed load ends
                        // in the empty view. The task receives words itself and sorts a copy.
                        new SectionBuilderTask().execute(words);
                        // Dismissed as soon as the task is started; the task's own loading view
                        // covers the time until the sections are built.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String message = "";
                Log.e("error", "" + error.toString());

                if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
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

                AppController.getInstance().showMessageDialog(message, Glossary.this);
            }
        });
        // A fixed 10000 ms timeout and zero retries: retry rethrows at once, so the first timeout
        // or failure reaches the error listener.
        glossaryRequest.setRetryPolicy(new RetryPolicy() {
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
                Log.e("error", volleyError.toString());
                // No retries: the error goes on to the error listener.
                throw volleyError;
            }
        });
        // Lets Volley answer from its cache when it holds a usable response for this URL.
        glossaryRequest.setShouldCache(true);
        AppController.getInstance().addToRequestQueue(glossaryRequest);
        Log.e("get_all_glossaryRequest", "sent");
    }

    /**
     * The first letter, upper-cased, selects the array, so "apple" is looked up under "A" and
     * matched with equalsIgnoreCase. If no entry matches, nothing is shown. An empty word, a null
     * glossaryJson or a missing key throws, and the exception is only logged.
     */
    private void showMeaning(String word) {
        String startingLetter = word.substring(0, 1).toUpperCase();
        try {
            JSONArray entries = new JSONArray(glossaryJson.get(startingLetter).toString());
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString("word").equalsIgnoreCase(word)) {
                    wordView.setText(entries.getJSONObject(i).getString("word"));
                    meaningView.setText(entries.getJSONObject(i).getString("text"));
                    meaningDialog.show();
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "meaning ex" + e.toString());
        }
    }

    private void initViews() {
        this.setContentView(R.layout.main_act);
        searchView = (EditText) this.findViewById(R.id.search_view);
        // Only logs the key or action, and returns false so the default editor handling still
        // happens.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null) {
                    Log.e("getKeyCode", "getKeyCode" + event.getKeyCode());
                    Log.e("actionId", "actionId" + actionId);
                }
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    Log.e("TAG", "Done pressed");
                }
                return false;
            }
        });
        mainLayout = (LinearLayout) this.findViewById(R.id.main_layout);
        loadingView = (ProgressBar) this.findViewById(R.id.loading_view);
        listView = (PinnedHeaderListView) this.findViewById(R.id.list_view);
        emptyView = (TextView) this.findViewById(R.id.empty_view);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("Legal Glossary");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Built once and reused; showMeaning only changes its two TextViews and shows it.
        meaningDialog = new Dialog(this);
        meaningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        meaningDialog.setContentView(R.layout.glossary);
        wordView = (TextView) meaningDialog.findViewById(R.id.word);
        meaningView = (TextView) meaningDialog.findViewById(R.id.meaning);
    }

    /**
     * Called from publishResults with the filter text. The index bar is hidden while any text is
     * typed, because the filtered sections no longer cover the full alphabet.
     */
    private void toggleIndexBar(String filterText) {
        if (filterText != null && filterText.length() > 0) {
            // When filtering, turn off index bar
            listView.setIndexBarVisibility(false);
        } else {
            // Not filtering, turn on index bar
            listView.setIndexBarVisibility(true);
        }
    }

    /**
     * Called from finishLoading after the activity's lists have been swapped for the task's, so
     * the new adapter and the index bar get the freshly built lists. The adapter is replaced each
     * time, and searchWatcher always filters through the current one.
     */
    private void setupSectionList() {
        adapter = new SectionedListAdapter(this, listItems, sectionPositions);
        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the header view for your section row
        View sectionRowView = inflater.inflate(R.layout.section_row_view, listView, false);
        listView.setPinnedHeaderView(sectionRowView);

        // Inflate the index bar view for your section list as well
        IndexBarView indexBarView = (IndexBarView)
                inflater.inflate(R.layout.index_bar_view, listView, false);
        indexBarView.setData(listView, listItems, sectionPositions);
        listView.setIndexBarView(indexBarView);

        // Inflate the preview view that shows a larger alphabet character
        // when the index bar is pressed
        View previewView = inflater.inflate(R.layout.preview_view, listView, false);
        listView.setPreviewView(previewView);
        listView.setOnScrollListener(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("onConfigurationChanged", "newConfig");
        // Android calls this only for configuration changes the activity declares it handles
        // itself. Here it only reports whether a hardware keyboard was exposed or hidden.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Log.e("keyboard visible", "keyboard visible");
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Log.e("keyboard hidden", "keyboard hidden");
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Glossary", "v30");

        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        initViews();

        // Initialize member variables
        words = new ArrayList<String>();
        sectionPositions = new ArrayList<Integer>();
        listItems = new ArrayList<String>();

        // The tapped row's R.id.row_title text is taken as the word. A row without that view makes
        // the lookup throw, and the exception is caught and logged here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.e("setOnItemClickListener", ((TextView) view.findViewById(R.id.row_title)).getText().toString());
                    showMeaning(((TextView) view.findViewById(R.id.row_title)).getText().toString());
                } catch (Exception e) {
                    Log.e("ItemClick error", e.toString());
                }
            }
        });
        loadGlossary();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Added here, after onRestoreInstanceState has restored the EditText's text. A restored
        // search text therefore does not start a filter.
        searchView.addTextChangedListener(searchWatcher);
        super.onPostCreate(savedInstanceState);
    }


    /**
     * A raw Comparator that casts both arguments to String and orders them ignoring case, e.g.
     * "apple" before "Bear".
     */
    public class WordComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            String word1 = (String) o1;
            String word2 = (String) o2;
            return compareWords(word1, word2);
        }

        public int compareWords(String word1, String word2) {
            return word1.compareToIgnoreCase(word2);
        }
    }

    /**
     * Empty lists and empty search text are left out, so only non-empty values are stored under
     * these keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save app state - listItems, sectionPositions, filter text
        if (listItems != null && listItems.size() > 0) {
            outState.putStringArrayList("mListItems", listItems);
        }
        if (sectionPositions != null && sectionPositions.size() > 0) {
            outState.putIntegerArrayList("mListSectionPos", sectionPositions);
        }
        String filterText = searchView.getText().toString();
        if (filterText != null && filterText.length() > 0) {
            outState.putString("constraint", filterText);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds listItems and sectionPositions from a word list. The task fills lists of its own on
     * a background thread and hands them to the activity, the adapter and the index bar only in
     * finishLoading, on the UI thread.
     */
    private class SectionBuilderTask extends AsyncTask<ArrayList<String>, Void, Void> {
        // These hide the activity's lists of the same names until finishLoading.
        private ArrayList<String> listItems = new ArrayList<String>();
        /**
         * Filled only on the background thread; the activity sees them only after finishLoading
         * assigns them.
         */
        private ArrayList<Integer> sectionPositions = new ArrayList<Integer>();

        private void showLoading(View contentView, View loadingView, View emptyView) {
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        private void showList(View contentView, View loadingView, View emptyView) {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        private void showEmpty(View contentView, View loadingView, View emptyView) {
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            Log.e("AsyncTask", "1");
            // Show the loading view, hide the others
            showLoading(listView, loadingView, emptyView);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            Log.e("AsyncTask", "2");

            // A copy is sorted, as the filter may be reading the list passed in (words itself).
            ArrayList inputList = new ArrayList(params[0]);

            // The guard tests the activity's full words list, not the input. A filter that matches
            // nothing passes an empty copy, which produces no rows and leads to the empty view.
            if (words.size() > 0) {
                Collections.sort(inputList, new WordComparator());
                String previousLetter = "";
                Iterator<String> iterator = inputList.iterator();
                while (iterator.hasNext()) {
                    String word = iterator.next();
                    // Words are grouped by their first character, upper-cased in the default
                    // locale. Because the sort ignores case, "apple" and "Ant" fall under the same
                    // "A" header.
                    String firstLetter = word.substring(0, 1);
                    firstLetter = firstLetter.toUpperCase(Locale.getDefault());
                    if (!previousLetter.equals(firstLetter)) {
                        previousLetter = firstLetter;
                        listItems.add(previousLetter);
                        listItems.add(word);
                        // indexOf finds the header just added. In [A, Ant, apple, B, Bear], "B" is
                        // at position 3.
                        sectionPositions.add(listItems.indexOf(previousLetter));
                    } else {
                        listItems.add(word);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

        protected void finishLoading(Void result) {
            Log.e("AsyncTask", "3");
            // A cancelled task leaves the activity's lists, adapter and views as they were.
            if (!isCancelled()) {
                Glossary.this.listItems = listItems;
                Glossary.this.sectionPositions = sectionPositions;
                if (listItems.size() <= 0) {
                    // There are no words to display, show empty text
                    showEmpty(listView, loadingView, emptyView);
                } else {
                    // There are words, display them
                    setupSectionList();
                    showList(listView, loadingView, emptyView);
                }
            }
            // finishLoading is the body of onPostExecute, so the superclass method is called from
            // here.
            super.onPostExecute(result);
        }
    }

    /**
     * Runs performFiltering on a filter worker thread and publishResults on the UI thread. Each
     * result starts a new section build.
     */
    public class WordFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case on both sides by lower-casing in the default locale. "ap"
            // matches "Apple" but not "Map".
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();

            // Note: this is not efficient if filtering large amounts of data
            if (constraint == null || constraint.toString().length() <= 0) {
                // With no text, the full words list itself is returned. The section task copies it
                // before sorting, so words is never reordered.
                synchronized (this) {
                    results.count = words.size();
                    results.values = words;
                }
            } else {
                ArrayList filteredList = new ArrayList();
                // Locks this filter instance while the words list is read.
                synchronized (this) {
                    for (String word : words) {
                        if (word.toLowerCase(Locale.getDefault()).startsWith(filterString)) {
                            filteredList.add(word);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Every published result, including an empty text that restores all words, rebuilds
            // the sections from scratch. The index bar is switched first.
            ArrayList filteredList = (ArrayList) results.values;
            toggleIndexBar(constraint.toString());
            new SectionBuilderTask().execute(filteredList);
        }
    }
}
