/*
 * Shows a forum's discussions in a list. They are loaded with Volley from a web-service GET, and
 * the reply is parsed into eight parallel string lists that a ForumRecentAdapter reads in place.
 * loadDiscussions clears and refills those lists, while postNewDiscussion sends a question typed
 * into a dialog and reloads on success. A tap on a row opens ForumReply with that row's ids, a
 * connectivity receiver active between onResume and onPause retries a failed load, and
 * onDestroyView cancels pending requests. Replies saying the user is not enrolled or may not post
 * open a subscribe dialog that leads to Sub.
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumFragment extends Fragment {

	private ForumInteractionListener listener;
	private String firstArgument;
	private String secondArgument;
	/**
	 * Parallel lists: index i in each holds one field of the i-th discussion, and loadDiscussions
	 * adds them together. The adapter reads all of them but postIds, which is only read when a row
	 * is tapped.
	 */
	ArrayList<String> postIds = new ArrayList<String>();
	ArrayList<String> discussions = new ArrayList<String>();
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> pictureUrls = new ArrayList<String>();
	ArrayList<String> fullNames = new ArrayList<String>();
	ArrayList<String> dates = new ArrayList<String>();
	ArrayList<String> replyCounts = new ArrayList<String>();
	ArrayList<String> messages = new ArrayList<String>();
	/**
	 * Kept as fields so onDestroyView can cancel them. postRequest stays null until the first post
	 * is sent.
	 */
	StringRequest discussionRequest;
	StringRequest postRequest;
	ListView discussionList;
	TextView sendButton;
	ImageView newPostButton;
	ImageView subscribeButton;
	Dialog postDialog;
	Dialog subscribeDialog;
	View rootView;
	EditText questionInput;
	EditText commentInput;
	ForumRecentAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * Set by the load callbacks and cleared by the retry it allows. The connectivity receiver
	 * retries only while this is true, so further broadcasts start no second load.
	 */
	Boolean loadFailed = false;
	private BroadcastReceiver networkReceiver;
	private IntentFilter filter;

	/**
	 * The question is checked before the comment, so when both are empty the toast reads "Please
	 * enter Question". The post is sent only when both fields hold text.
	 */
	private void submitIfValid() {
		Boolean valid = true;
		String emptyField = "";

		if (questionInput.getText().toString().length() == 0) {
			valid = false;
			emptyField = "Question";
		} else if (commentInput.getText().toString().length() == 0) {
			valid = false;
			emptyField = "Comment";
		}

		if (valid)
			postNewDiscussion();
		else
			Toast.makeText(
					getActivity(),
					"Please enter " + emptyField,
					Toast.LENGTH_SHORT
					).show();
	}

	private void loadDiscussions() {
		// The lists are cleared, not replaced, because the adapter holds these same instances, and
		// the adapter is told at once. Clearing makes a reload replace earlier results instead of
		// appending to them.
		postIds.clear();
		discussions.clear();
		names.clear();
		pictureUrls.clear();
		fullNames.clear();
		dates.clear();
		messages.clear();
		replyCounts.clear();
		adapter.notifyDataSetChanged();
		progressDialog.show();
		// The token from preferences is appended straight after the base string with no separator
		// of its own. The function, forum and format parameters follow, joined by "&".
		String url = getString(R.string.webervice)
				+ AppController.getInstance().getPreferences()
						.getString("private_token", "")
				+ "&"
				+ "wsfunction=mod_forum_get_forum_discussions_paginated"
				+ "&"
				+ "forumid=4"
				+ "&"
				+ "moodlewsrestformat=json";

		discussionRequest = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e("onResponse", "" + response);
						// Any reply counts as a completed load, even one that fails to parse, so
						// the connectivity receiver will not retry it.
						loadFailed = false;
						try {
							JSONObject responseObject = new JSONObject(response);
							// A "debuginfo" of "Not enrolled", in any letter case, means the user
							// must subscribe. The lists then stay empty and the subscribe dialog
							// opens instead.
							if (responseObject.has("debuginfo")
									&& responseObject
											.get("debuginfo")
											.toString()
											.equalsIgnoreCase("Not enrolled")) {
								subscribeDialog.show();
							} else {
								JSONArray discussionsArr = new JSONArray(
										responseObject.get("discussions")
												.toString());
								// Each discussion adds one value to every list in the same order,
								// which keeps the indexes aligned for the adapter and the click
								// handler. A missing key throws JSONException, and the catch below
								// logs it.
								for (int j = 0; j < discussionsArr.length(); j++) {
									postIds.add(discussionsArr.getJSONObject(j)
											.get("id").toString());
									discussions.add(discussionsArr
											.getJSONObject(j).get("discussion")
											.toString());
									names.add(discussionsArr.getJSONObject(j)
											.get("name").toString());
									pictureUrls
											.add(discussionsArr
													.getJSONObject(j)
													.get("userpictureurl")
													.toString());
									fullNames.add(discussionsArr
											.getJSONObject(j)
											.get("userfullname").toString());
									dates.add(discussionsArr.getJSONObject(j)
											.get("created").toString());
									messages.add(discussionsArr.getJSONObject(j)
											.get("message").toString());
									replyCounts.add(discussionsArr
											.getJSONObject(j).get("numreplies")
											.toString());
								}
								Log.e("message", messages.toString());
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Log.e("Exception", "" + e.toString());
						}

						// Dismissed after the try, so a parse failure still closes the dialog.
						progressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						loadFailed = true;
						String errorMessage = "";
						Log.e("error", "" + error.toString());
						// Timeout and no-connection share one message. Any other VolleyError
						// subtype leaves errorMessage empty, and the dialog is shown with that
						// empty text.
						if (error instanceof TimeoutError
								|| error instanceof NoConnectionError) {
							errorMessage = "No Internet Connection";
						} else if (error instanceof AuthFailureError) {
							errorMessage = "Error Occured, Please try later";
						} else if (error instanceof ServerError) {
							errorMessage = "Server Error, Please try later";
						} else if (error instanceof NetworkError) {
							errorMessage = "Network Error, Please try later";
						} else if (error instanceof ParseError) {
							errorMessage = "Error Occured, Please try later";
						}
						AppController.getInstance().showMessageDialog(
								errorMessage, getActivity());

					}
				});

		// Queuing is asynchronous, so this method returns before either callback runs. Volley
		// delivers both callbacks later on the main thread.
		AppController.getInstance().addToRequestQueue(discussionRequest);

		Log.e("getforumdiscusinRequest", "sent");
	}

	public void postNewDiscussion() {
		progressDialog.show();

		// Parameters travel in the GET query. The string ends with "&" so that the message and
		// subject can be appended next.
		String url = getString(R.string.webervice)
				+ AppController.getInstance().getPreferences()
						.getString("private_token", "") + "&"
				+ "wsfunction=mod_forum_add_discussion" + "&" + "forumid=4"
				+ "&" + "moodlewsrestformat=json" + "&";

		String message = "";
		String subject = "";

		try {
			// Both inputs are URL-encoded as UTF-8, so a question "Why?" is sent as "Why%3F" and
			// spaces become "+". If encoding throws, the parameters after that point are left off
			// and the request still goes out.
			message = URLEncoder.encode(commentInput.getText().toString(),
					"UTF-8");
			url += "message=" + message + "&";
			subject = URLEncoder.encode(questionInput.getText().toString(),
					"UTF-8");
			url += "subject=" + subject;
		} catch (Exception e) {
			Log.e("encode Exception", "" + e.toString());
		}

		postRequest = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e("onResponse", "" + response);
						// Both dialogs close on any reply. On a Volley error below only the
						// progress dialog closes, so the post dialog stays open with the typed
						// text.
						progressDialog.dismiss();
						postDialog.dismiss();
						try {
							JSONObject responseObject = new JSONObject(response);
							// A "discussionid" in the reply marks success, and the list is
							// reloaded so that the new question appears.
							if (responseObject.has("discussionid")) {
								loadDiscussions();
								AppController
										.getInstance()
										.showMessageDialog(
												"Your Question was successfully posted.",
												getActivity());
							} else {
								// Either refusal text opens the subscribe dialog. A reply with no
								// "message" key throws here and ends in the catch's generic
								// failure message.
								if (responseObject
										.get("message")
										.toString()
										.contains(
												"Sorry, you are not allowed to post to this forum")
										|| responseObject
												.get("message")
												.toString()
												.contains(
														"Course or activity not accessible.")) {
									subscribeDialog.show();
								} else {
									AppController
											.getInstance()
											.showMessageDialog(
													"Unable to post your question, Please try later",
													getActivity());
								}
							}
						} catch (Exception e) {
							Log.e("Exception", "" + e.toString());
							AppController.getInstance().showMessageDialog(
									"Unable to post your question, Please try later",
									getActivity());
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Unlike the load error path, this path leaves loadFailed untouched, so a
						// connectivity change never resends a post.
						progressDialog.dismiss();
						String errorMessage = "";
						Log.e("error", "" + error.toString());
						if (error instanceof TimeoutError
								|| error instanceof NoConnectionError) {
							errorMessage = "No Internet Connection";
						} else if (error instanceof AuthFailureError) {
							errorMessage = "Error Occured, Please try later";
						} else if (error instanceof ServerError) {
							errorMessage = "Server Error, Please try later";
						} else if (error instanceof NetworkError) {
							errorMessage = "Network Error, Please try later";
						} else if (error instanceof ParseError) {
							errorMessage = "Error Occured, Please try later";
						}
						AppController.getInstance().showMessageDialog(
								errorMessage, getActivity());

					}
				});

		AppController.getInstance().addToRequestQueue(postRequest);

		Log.e("startnewdiscussnReq", "sent");
	}

	/**
	 * The host must implement ForumInteractionListener; otherwise attaching throws a
	 * RuntimeException and the fragment cannot be shown.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ForumInteractionListener) {
			listener = (ForumInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional and are read from the keys "param1" and "param2". Without
		// arguments both fields stay null.
		if (getArguments() != null) {
			firstArgument = getArguments().getString("param1");
			secondArgument = getArguments().getString("param2");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("forum", "v7");
		// The filter and receiver are only built here. onResume, which runs after this method,
		// registers them.
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Reloads the discussions once connectivity changes after a failed load
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action
						.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo networkInfo = intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// This fires on every connectivity change, including loss. A retry may
					// therefore run while offline, fail, and set loadFailed again for the next
					// change.
					Log.e("Forum",
							"Network Type: " + networkInfo.getTypeName()
									+ ", subtype: "
									+ networkInfo.getSubtypeName()
									+ ", available: "
									+ networkInfo.isAvailable());
					if (loadFailed) {
						loadFailed = false;
						loadDiscussions();
					}

				}
			}
		};
		progressDialog = new AnimatedProgressDialog(getActivity());

		progressDialog.setTitle("Please Wait");

		progressDialog.setMessage("Loading...");

		// Not cancelable while a request is in flight. Every response and error path dismisses it,
		// and so does onDestroyView, which cancels the requests.
		progressDialog.setCancelable(false);

		rootView = inflater.inflate(R.layout.fragment_forum, container, false);

		postDialog = new Dialog(getActivity());
		// The no-title feature has to be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		postDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		postDialog.setContentView(R.layout.forum_post);

		subscribeDialog = new Dialog(getActivity());
		subscribeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		subscribeDialog.setContentView(R.layout.subscribe_popup);
		// Widens the subscribe dialog to the full width, while its height follows its content.
		subscribeDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The view with id content acts as the subscribe button and opens Sub.
		subscribeButton = (ImageView) subscribeDialog
				.findViewById(R.id.content);

		// The inputs and the send button live in the post dialog's layout, not the fragment's, so
		// they are looked up on the dialog.
		questionInput = (EditText) postDialog.findViewById(R.id.question);
		commentInput = (EditText) postDialog.findViewById(R.id.comment);
		sendButton = (TextView) postDialog.findViewById(R.id.send);
		discussionList = (ListView) rootView
				.findViewById(R.id.discussion_listview);
		newPostButton = (ImageView) rootView.findViewById(R.id.new_post);
		// The argument order maps discussions to the adapter's ids, names to headings, pictureUrls
		// to photoUrls, dates to timestamps, messages to contents and fullNames to authors.
		adapter = new ForumRecentAdapter(getActivity(), discussions, names,
				pictureUrls, dates, messages, replyCounts, fullNames);
		discussionList.setAdapter(adapter);

		discussionList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(), ForumReply.class);
				// The position indexes postIds, discussions and names, which stay aligned because
				// loadDiscussions fills them together.
				i.putExtra("postid", postIds.get(position));
				i.putExtra("discussionid", discussions.get(position));
				i.putExtra("name", names.get(position));
				Log.e(
						"forum",
						"postid " + postIds.get(position) + " discussionid"
								+ discussions.get(position) + " name"
								+ names.get(position)
						);
				startActivity(i);
			}
		});

		newPostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postDialog.show();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitIfValid();
			}
		});

		subscribeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Sub.class));
			}
		});

		// Runs last because it needs progressDialog, adapter and subscribeDialog already built.
		// Each new view starts with a fresh load.
		loadDiscussions();

		return rootView;
	}

	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A reply arriving after the view is gone would find no activity for its dialogs. A new
		// view loads the discussions again.
		discussionRequest.cancel();
		// postRequest is null until a post has been sent. discussionRequest is always set, because
		// onCreateView loads before it returns.
		if (postRequest != null)
			postRequest.cancel();
		progressDialog.dismiss();
	}

	public interface ForumInteractionListener {
	}

	@Override
	public void onPause() {
		Log.e("Forum", "onPause");
		super.onPause();
		// Paired with the registration in onResume. The receiver is only registered between the
		// two calls, so retries happen only while the fragment is resumed.
		getActivity().unregisterReceiver(networkReceiver);

	}

	@Override
	public void onResume() {
		Log.e("Forum", "onResume");
		super.onResume();
		getActivity().registerReceiver(networkReceiver, filter);
	}
}
