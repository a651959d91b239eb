/*
 * Shows the posts of one forum discussion and lets the user post a reply to it. onCreate builds an
 * adapter over four parallel lists, wires the buttons and calls loadPosts. loadPosts requests the
 * discussion's posts with the public token and fills the lists, one entry per post. postReply
 * sends the typed reply with the private token, the postid and the "name" extra as subject; on
 * success it clears the input and calls loadPosts again. A refusal the server reports in the
 * response body opens a subscribe dialog, whose image starts Sub. Both requests share one progress
 * dialog, and onDestroy cancels any request that is still pending.
 */
package app.garrero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumReply extends AppCompatActivity {

    TextView subjectView, sendButton;
    EditText replyInput;
    ImageView closeButton, subscribeButton;
    ListView postsListView;
    DiscussionPostsAdapter postAdapter;
    ProgressDialog progressDialog;
    Dialog subscribeDialog;

    /**
     * The four lists are parallel: index i in each belongs to the same post. They are only cleared
     * and appended to in place, never reassigned, because the adapter is built from these same
     * instances in onCreate.
     */
    ArrayList<String> userNames = new ArrayList<String>();
    ArrayList<String> postTimes = new ArrayList<String>();
    ArrayList<String> pictureUrls = new ArrayList<String>();
    ArrayList<String> messages = new ArrayList<String>();

    /**
     * Assigned on each loadPosts call. onDestroy cancels it without a null check, which relies on
     * onCreate always reaching loadPosts.
     */
    StringRequest postsRequest;
    /**
     * Stays null until the first reply is sent, hence the null check in onDestroy.
     */
    StringRequest replyRequest;

    /**
     * The lists are cleared first, and the adapter told, so that a reload after posting replaces
     * the posts rather than appending duplicates.
     */
    private void loadPosts() {

        userNames.clear();
        postTimes.clear();
        pictureUrls.clear();
        messages.clear();
        postAdapter.notifyDataSetChanged();

        progressDialog.show();

        // The query is built by plain concatenation: base string, public token, wsfunction,
        // discussionid, format, each followed by '&' except the last. For discussionid "42" the
        // tail is
        // "&wsfunction=mod_forum_get_forum_discussion_posts&discussionid=42&moodlewsrestformat=json".
        String url = this.getString(R.string.webervice);

        String accessToken = AppController.getInstance().getPreferences().getString("public_token", "");
        url = url + accessToken + "&";

        String wsfunction = "mod_forum_get_forum_discussion_posts";
        url = url + "wsfunction=" + wsfunction + "&";

        // Requires the starting Intent to carry extras with "discussionid"; this value is appended
        // without URL encoding, unlike the parameters in postReply.
        String discussionid = this.getIntent().getExtras().getString("discussionid");
        url = url + "discussionid=" + discussionid + "&";

        url = url + "moodlewsrestformat=json";

        // The URL carries the access token, so only the function name is logged
        Log.e("wsfunction", wsfunction);
        postsRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();

                        try {
                            JSONObject mainObject = new JSONObject(response);
                            // Each element must have userfullname, created, userpictureurl and
                            // message. A missing key throws, which ends the loop and skips the
                            // subject and adapter update below, leaving the posts added so far in
                            // the lists.
                            JSONArray postArray = new JSONArray(mainObject.get("posts").toString());
                            for (int i = 0; i < postArray.length(); i++) {
                                userNames.add(postArray.getJSONObject(i).get("userfullname").toString());
                                postTimes.add(postArray.getJSONObject(i).get("created").toString());
                                pictureUrls.add(postArray.getJSONObject(i).get("userpictureurl").toString());
                                messages.add(postArray.getJSONObject(i).get("message").toString());
                            }

                            // The subject is taken from the last element of the array. An empty
                            // array makes the index -1, which throws into the catch, so the
                            // subject and list stay as they were.
                            subjectView.setText(postArray.getJSONObject(postArray.length() - 1).get("subject").toString());
                            postAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e("Exception", "" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String message = "";
                Log.e("error", "" + error.toString());

                // TimeoutError and NoConnectionError are tested first because in Volley
                // NoConnectionError is a subclass of NetworkError and would otherwise get the
                // network message. An error matching none of these branches leaves message empty,
                // and the dialog is still shown.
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

                AppController.getInstance().showMessageDialog(message, ForumReply.this);
            }
        });
        AppController.getInstance().addToRequestQueue(postsRequest);
        Log.e("get_forum_dis_postsReq", "sent");
    }

    /**
     * Sends the reply as a GET request whose parameters are all in the URL. It uses the private
     * token, where loadPosts uses the public one.
     */
    public void postReply() {

        progressDialog.show();

        String url = this.getString(R.string.webervice);

        String accessToken = AppController.getInstance().getPreferences().getString("private_token", "");
        url = url + accessToken + "&";

        String wsfunction = "mod_forum_add_discussion_post";
        url = url + "wsfunction=" + wsfunction + "&";

        url = url + "moodlewsrestformat=json" + "&";

        // If encoding throws, for example on a missing extra, the catch only logs it. The request
        // still goes out with the URL built up to that point, so the later parameters are absent.
        try {
            String postid = this.getIntent().getExtras().getString("postid");
            postid = URLEncoder.encode(postid, "UTF-8");
            url = url + "postid=" + postid + "&";

            String subject = this.getIntent().getExtras().getString("name");
            subject = URLEncoder.encode(subject, "UTF-8");
            url = url + "subject=" + subject + "&";

            String message = replyInput.getText().toString();
            message = URLEncoder.encode(message, "UTF-8");
            // message is the last parameter, so no trailing '&' is added.
            url = url + "message=" + message;

        } catch (Exception e) {
            Log.e("encode Exception", "" + e.toString());
        }

        // The URL carries the access token, so only the function name is logged
        Log.e("wsfunction", wsfunction);
        replyRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();

                        try {
                            JSONObject mainObject = new JSONObject(response);
                            // The service reports failures inside a normally parsed JSON body, so
                            // they arrive here rather than in the error listener. A message
                            // containing either text below opens the subscribe dialog; any other
                            // exception body gets the generic failure dialog.
                            if (mainObject.has("exception")) {
                                if (mainObject.get("message").toString().contains("Sorry, you are not allowed to post to this forum") ||
                                        mainObject.get("message").toString().contains("Course or activity not accessible.")) {
                                    subscribeDialog.show();
                                } else {
                                    AppController.getInstance().showMessageDialog("Unable to post your question, Please try later.", ForumReply.this);
                                }
                            } else {
                                // After a success the input is cleared and the posts reloaded.
                                // loadPosts clears the lists first and shows the progress dialog
                                // again, right after it was dismissed above.
                                AppController.getInstance().showMessageDialog("Your reply was successfully posted", ForumReply.this);
                                replyInput.setText("");
                                loadPosts();
                            }
                        } catch (Exception e) {
                            // Reached when the response is not a JSON object, or has "exception"
                            // without "message".
                            Log.e("Exception", "" + e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later.", ForumReply.this);
                        }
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

                AppController.getInstance().showMessageDialog(message, ForumReply.this);
            }
        });
        AppController.getInstance().addToRequestQueue(replyRequest);
        Log.e("add_dis_postReq", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ForumReply", "v1");
        this.setContentView(R.layout.forum_reply);

        // Created before loadPosts runs, so the notifyDataSetChanged calls in loadPosts always
        // have an adapter.
        postAdapter = new DiscussionPostsAdapter(this, userNames, postTimes, pictureUrls, messages);

        // Shared by loadPosts and postReply; each one shows it and its listeners dismiss it.
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        // The dialog cannot be dismissed by the user, so it stays up until one of the listeners,
        // or onDestroy, dismisses it.
        progressDialog.setCancelable(false);

        replyInput = (EditText) this.findViewById(R.id.reply);
        closeButton = (ImageView) this.findViewById(R.id.close);
        sendButton = (TextView) this.findViewById(R.id.send);
        subjectView = (TextView) this.findViewById(R.id.question);
        postsListView = (ListView) this.findViewById(R.id.discussion_posts_listview);
        // Built once and reused each time the server refuses a post. Its R.id.content view acts as
        // the button that opens Sub.
        subscribeDialog = new Dialog(this);
        subscribeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subscribeDialog.setContentView(R.layout.subscribe_popup);
        subscribeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subscribeButton = (ImageView) subscribeDialog.findViewById(R.id.content);

        postsListView.setAdapter(postAdapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumReply.this.finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused; whitespace-only text is sent, since it is not
                // trimmed.
                if (!replyInput.getText().toString().isEmpty())
                    postReply();
                else
                    Toast.makeText(ForumReply.this, "Please enter your reply", Toast.LENGTH_SHORT).show();
            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ForumReply.this, Sub.class));
            }
        });

        loadPosts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item closes the screen; other items go to the default handling.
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
    protected void onDestroy() {
        super.onDestroy();
        // A reply arriving after this screen is gone would show its dialogs on a dead window.
        postsRequest.cancel();
        if (replyRequest != null)
            replyRequest.cancel();
        progressDialog.dismiss();
    }
}
