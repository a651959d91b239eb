/*
 * Shows and edits the signed-in user's profile through a web service whose URLs are built from a
 * string resource, a stored token and query parameters. onCreateView wires the views and dialogs
 * and calls loadProfile, whose reply fills the fields and sets userId and userJson; saving, the
 * address screen and the password screen all read those two fields. A picture change runs the
 * image picker (request 12), then the Crop activity (203), then uploadProfilePicture. A failed
 * load sets pendingRefresh, and the connectivity receiver, registered only between onResume and
 * onPause, then retries the load.
 */
package app.garrero;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.StringRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The host activity must implement ProfileFragmentListener, or onAttach throws. Profile and
 * picture refreshes are also passed to the host by casting it to NavigationActivity.
 */
public class ProfileFragment extends Fragment {
	
	
	

	
	/**
	 * Assigned in onAttach and cleared in onDetach; the interface declares no methods, so it only
	 * serves as the attach-time type check.
	 */
	private ProfileFragment.ProfileFragmentListener listener;

	
	/**
	 * Filled in onCreate from the "param1" and "param2" argument keys; they stay null when no
	 * arguments bundle was set.
	 */
	private String param1;
	private String param2;
	TextView saveButton, changeAddressText, changePasswordText, religionText;
	TextView changePasswordHeading, changeEmailText;
	EditText firstNameField, lastNameField, phoneField;
	CircleImageView profilePicView;
	RoundedImageView localProfilePicView;
	ProgressDialog progressDialog;
	LinearLayout parentView;
	JSONObject userJson;
	/**
	 * Holds "-1" until a profile reply is parsed. The save button refuses to save while it still
	 * equals "-1". Once set, a later failed load does not reset it.
	 */
	String userId="-1";
    /**
     * Set to true when a load fails and to false when any load reply arrives; the connectivity
     * receiver reloads only while it is true.
     */
    Boolean pendingRefresh=false;
	ListView religionListView;
	ArrayList<String> religionNames;
	ArrayAdapter<String> religionAdapter;
	Dialog religionDialog;
	LinearLayout changePasswordLayout;
	private IntentFilter connectivityFilter;
	private BroadcastReceiver connectivityReceiver;
    View rootView;
    /**
     * Kept so that onDetach can cancel them. Each call replaces the previous reference, so only
     * the most recent request of each kind can be cancelled.
     */
    StringRequest meRequest,uploadRequest,updateRequest;
    ArrayList<Image>selectedImages;

		/**
		 * Sets the same defaults as the field initialisers; religionNames is filled later, in
		 * onCreateView.
		 */
		public ProfileFragment() {
			religionNames=new ArrayList<>();
		    pendingRefresh=false;
			userId="-1";
		}
	
	/**
	 * Dismisses the shared progress dialog and shows one message chosen by error type.
	 * TimeoutError and NoConnectionError are tested first because Volley's NoConnectionError is a
	 * NetworkError and would otherwise get the network message. Any other VolleyError subtype
	 * leaves the message empty, for example a plain VolleyError gives "".
	 */
	private void showVolleyError(VolleyError error){
		progressDialog.dismiss();
		String errorMessage="";
		Log.e("error", "" + error.toString());
		if(error instanceof TimeoutError||error instanceof NoConnectionError){
			errorMessage="No Internet Connection";
		}else if(error instanceof AuthFailureError){
			errorMessage="Error Occured, Please try later";
		}else if(error instanceof ServerError){
			errorMessage="Server Error, Please try later";
		}else if(error instanceof  NetworkError){
			errorMessage="Network Error, Please try later";
		}else if(error instanceof ParseError){
			errorMessage="Error Occured, Please try later";
		}
		AppController.getInstance().showMessageDialog(errorMessage, getActivity());
	}
	
	
	/**
	 * Posts the cropped picture to the upload function, authenticated with the private token. The
	 * body is the raw Base64 text, not a form. The upload counts as successful only when the
	 * response body is exactly the text "null".
	 */
	private void uploadProfilePicture() {
		progressDialog.show();
		String webServiceURL=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("private_token","")+"&";
		webServiceURL=webServiceURL+"wsfunction=wsapp_upload_profile&";
		webServiceURL=webServiceURL+"ext=jpg&";
		webServiceURL=webServiceURL+"moodlewsrestformat=json";
		uploadRequest = new StringRequest(Request.Method.POST, webServiceURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("onResponse", "" + response);
				progressDialog.dismiss();

				if(response.equals("null")) {
					// After a successful upload, retryCount is set and the host refreshes the
					// profile. Then the local view shows croppedPicture scaled to 250x250, so the
					// new picture appears before the server copy is fetched again.
					AppController.getInstance().retryCount=2;
					((NavigationActivity) getActivity()).fetchProfile();
					localProfilePicView.setImageBitmap(Bitmap.createScaledBitmap(AppController.getInstance().croppedPicture, 250, 250, true));
					AppController.getInstance().showMessageDialog("Profile picture has been sucessfully updated", getActivity());

				}else{
					AppController.getInstance().showMessageDialog("Failed to update profile picture.Please try later", getActivity());
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showVolleyError(error);
			}
		}) {
			/*
            Passing some request headers
         */
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/text");
				headers.put("charset", "TYPE_UTF8_CHARSET");

				Log.e("headers", "" + headers.toString());
				return headers;
			}

			@Override
			public byte[] getBody() {
				Log.e("uplod_profil_picRequest", "getBody");
				// Volley asks for the body when it sends the request, so croppedPicture is read
				// and compressed at that moment, not when the request is built.
				String encodedImage=encodeBitmapToBase64(AppController.getInstance().croppedPicture);

				return encodedImage.getBytes();
			}
		};

		AppController.getInstance().addToRequestQueue(uploadRequest);
		Log.e("uplod_profil_picRequest", "sent");
	}

	// Percent-encodes a query parameter value
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Sends the edited fields as query parameters of a GET to the update function, authenticated
	 * with the public token, while load and upload use the private one. Only fields that the user
	 * can type into are encoded.
	 */
	private void saveProfile() {

		Log.e("change_belief", "value");
		Log.e("change_belief",religionText.getText().toString());
		progressDialog.show();
		String webServiceURL=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token","")+"&";
		webServiceURL=webServiceURL+"wsfunction=wsapp_update_users&";
		webServiceURL=webServiceURL+"moodlewsrestformat=json&";
		webServiceURL=webServiceURL+"users[0][id]="+userId+"&";
		webServiceURL=webServiceURL+"users[0][firstname]="+encodeQueryValue(firstNameField.getText().toString())+"&";
		webServiceURL=webServiceURL+"users[0][lastname]="+encodeQueryValue(lastNameField.getText().toString())+"&";
		webServiceURL=webServiceURL+"users[0][customfields][0][type]=religiousbelief&";
		// Any religion text containing "Select" counts as no choice, so an empty value is sent.
		// This lets the layout's placeholder text pass through without being saved as a belief.
		if(religionText.getText().toString().contains("Select")){
			webServiceURL=webServiceURL+"users[0][customfields][0][value]=&";
		}else{
			webServiceURL=webServiceURL+"users[0][customfields][0][value]="+encodeQueryValue(religionText.getText().toString())+"&";
		}
		webServiceURL=webServiceURL+"users[0][phone1]="+encodeQueryValue(phoneField.getText().toString())+"&";
		// Copies icq back unchanged from the last loaded profile. If userJson is null or has no
		// "icq", the exception is logged and that parameter is left out.
		try {
			webServiceURL=webServiceURL+"users[0][icq]="+userJson.get("icq").toString()+"&";
		}catch(Exception e){
			Log.e("Exception", e.toString());
		}
		webServiceURL=webServiceURL+"users[0][lang]=en";

		updateRequest = new StringRequest(Request.Method.GET, webServiceURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("onResponse", "" + response);
				progressDialog.dismiss();
				// The profile is refreshed on every reply before the status is checked, so the
				// screen reloads even when the update was rejected.
				AppController.getInstance().retryCount=2;
				((NavigationActivity)getActivity()).fetchProfile();
				try {
					JSONObject jsonResponse = new JSONObject(response);
					// Success needs a "status" key whose string form is "true", so both the JSON
					// boolean true and the string "true" pass. Invalid JSON falls to the catch
					// block and shows the failure message.
					if(jsonResponse.has("status")&&jsonResponse.get("status").toString().equals("true")){
						AppController.getInstance().showMessageDialog("Profile was updated successfully !", getActivity());
						// toggleSoftInput flips the keyboard state; it does not always hide the
						// keyboard.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					}else{
						AppController.getInstance().showMessageDialog("Unable to update profile, Please try later !", getActivity());
					}
				}catch(Exception e){
					Log.e("Exception", "" + e.toString());
					AppController.getInstance().showMessageDialog("Unable to update profile, Please try later !", getActivity());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showVolleyError(error);
			}
		});

		AppController.getInstance().addToRequestQueue(updateRequest);
		Log.e("save_profile", "sent");
	}
	
	/**
	 * Fetches the current user with the private token and fills the form. The reply must contain
	 * every key read below, or the first missing key throws and the whole reply is treated as a
	 * parse failure.
	 */
	private void loadProfile() {
		progressDialog.show();
		String webServiceURL=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("private_token","")+"&";
		webServiceURL=webServiceURL+"wsfunction=wsapp_me&";
		webServiceURL=webServiceURL+"moodlewsrestformat=json";
		meRequest = new StringRequest(Request.Method.GET, webServiceURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Cleared before parsing; if parsing then fails, the error listener reached
				// through deliverError sets it back to true.
				pendingRefresh=false;
				Log.e("onResponse", "" + response);
				progressDialog.dismiss();
				try {
					userJson=new JSONObject(response);
					// Fields are set one by one, so a failure partway through leaves the earlier
					// ones, including userId, already updated.
					userId=userJson.get("id").toString();
					firstNameField.setText(userJson.get("firstname").toString());
					lastNameField.setText(userJson.get("lastname").toString());
					changePasswordText.setText(userJson.get("password").toString());
					changeEmailText.setText(userJson.get("email").toString());
					phoneField.setText(userJson.get("phone1").toString());
					// Joins the address parts with ", " and skips empty parts. For example,
					// address "12 Main St", an empty aim, city "Pune" and state "MH" give "12 Main
					// St, Pune, MH".
					String address="";
					if(!userJson.get("address").toString().isEmpty()) {
						address = userJson.get("address").toString();
					}

					if(!userJson.get("aim").toString().isEmpty()){
						address=address+", "+userJson.get("aim").toString();
					}
					if(!userJson.get("city").toString().isEmpty()){
						address=address+", "+userJson.get("city").toString();
					}
					if(!userJson.get("state").toString().isEmpty()){
						address=address+", "+userJson.get("state").toString();
					}
					// An empty belief leaves the layout's existing text in place, which
					// saveProfile later treats as no choice if it contains "Select".
					if(!userJson.get("religiousbelief").toString().isEmpty()){
						religionText.setText(userJson.get("religiousbelief").toString());
					}
					changeAddressText.setText(address);
					profilePicView.setImageUrl(userJson.get("userpictureurl").toString(), AppController.getInstance().getImageLoader());
					
				} catch (Exception e) {
					Log.e("Exception", "" + e.toString());
					// Routes parse failures through the same error listener as network failures,
					// so both mark a pending refresh and show a message.
					meRequest.deliverError(new ParseError(e));
				}

				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Uses the same message mapping as showVolleyError, and also sets pendingRefresh
				// so that the next connectivity change retries the load.
				pendingRefresh=true;
				progressDialog.dismiss();
				String errorMessage="";
				Log.e("error", "" + error.toString());
				if(error instanceof TimeoutError||error instanceof NoConnectionError){
					errorMessage="No Internet Connection";
				}else if(error instanceof AuthFailureError){
					errorMessage="Error Occured, Please try later";
				}else if(error instanceof ServerError){
					errorMessage="Server Error, Please try later";
				}else if(error instanceof  NetworkError){
					errorMessage="Network Error, Please try later";
				}else if(error instanceof ParseError){
					errorMessage="Error Occured, Please try later";
				}
				AppController.getInstance().showMessageDialog(errorMessage, getActivity());
			}
		});
        AppController.getInstance().addToRequestQueue(meRequest);
        Log.e("get_profileRequest", "sent");

    }
	

	/**
	 * Compresses at JPEG quality 100. Base64.DEFAULT inserts line breaks into the output, and
	 * those are part of the uploaded text.
	 */
	public String encodeBitmapToBase64(Bitmap image) {
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
		return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
	}
	
	/**
	 * Request code 12 must match the branch in onActivityResult. Multi mode with limit 1 still
	 * returns a list, of which only the first image is used.
	 */
	public void openImagePicker(){
		ImagePicker
				.create(this) // Activity or Fragment
				.imageTitle("Tap to select") // image selection title
				.multi() // multi mode
				.limit(1) // max images can be selected
				.showCamera(true) // show camera or not
				.start(12); // start image picker activity with request code
	}
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data){
		 Log.e("onActivityResult","onActivityResult");
		 Log.e("requestCode",""+requestCode);
		 Log.e("resultCode",""+resultCode);

		 if(data!=null){
			 Log.e("data",""+data.toString());
		 }else{
			 Log.e("data","was null");
		 }

		 if (requestCode == 1&& resultCode == Activity.RESULT_OK) {
                loadProfile();
		 }else  if (requestCode == 12&& resultCode == Activity.RESULT_OK&& data != null){
			 selectedImages = (ArrayList<Image>) ImagePicker.getImages(data);
			 if(selectedImages.size()>0){
				 Uri imageUri = Uri.parse(selectedImages.get(0).getPath());

				 Log.e("uri before",""+imageUri);
				 Intent intent=new Intent(getActivity(),Crop.class).putExtra("uri",imageUri.toString());
				 startActivityForResult(intent,203);
			 }

		 }else if(requestCode==203){
			 if (resultCode == Activity.RESULT_OK) {
                 try{
                     // The network image view is hidden and the local one shown, so a successful
                     // upload displays the cropped bitmap in place.
                     profilePicView.setVisibility(View.GONE);
                     localProfilePicView.setVisibility(View.VISIBLE);
                     uploadProfilePicture();


                 }catch (Exception e){
                     Log.e("Exception",e.toString());
                 }
			 }else{
				 Log.e("crop error","error");
			 }
		 }
	
	 }
	    
	    
	    /**
	     * Declares no methods; it is used only as a marker that the host activity must implement.
	     */
	    public interface ProfileFragmentListener {
	       
	    }


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ProfileFragmentListener) {
			listener = (ProfileFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			param1 = getArguments().getString("param1");
			param2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.e("Profile","v5");
		

		rootView = inflater.inflate(R.layout.fragment_profile, container, false);

		// The list is cleared before it is filled, so re-creating the view does not add the names
		// a second time.
		religionNames.clear();
		religionNames.add("Hinduism");
		religionNames.add("Buddhism");
		religionNames.add("Islamic");
		religionNames.add("Sikhism");
		religionNames.add("Jainism");
		religionNames.add("Nirankari");
		religionNames.add("Others");

		religionDialog = new Dialog( getActivity());
		religionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		religionDialog.setContentView(R.layout.list_popup);
		religionListView = (ListView) religionDialog.findViewById(R.id.listView);

		religionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.religion_cell, R.id.religion, religionNames);
		religionListView.setAdapter(religionAdapter);
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Called on every connectivity change while the fragment is resumed. It reloads only when
		// an earlier load failed, and it does not check whether the network is now connected.
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				if (i.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo networkInfo = i.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					Log.e("NetworkListenerActivity", "Network Type: " + networkInfo.getTypeName() + ", subtype: " + networkInfo.getSubtypeName() + ", available: " + networkInfo.isAvailable());
					if(pendingRefresh){
						loadProfile();
					}

				}
			}
		};
		
		// One non-cancelable dialog is shared by load, save and upload; each response and error
		// path dismisses it.
		progressDialog= new AnimatedProgressDialog( getActivity());
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		parentView=(LinearLayout)rootView.findViewById(R.id.parent_view);
		changePasswordLayout=(LinearLayout)rootView.findViewById(R.id.change_password_layout);
		localProfilePicView=(RoundedImageView)rootView.findViewById(R.id.user_profile_pic_local);
		changePasswordText=(TextView)rootView.findViewById(R.id.change_password);
		changeEmailText=(TextView)rootView.findViewById(R.id.change_email);
		changeAddressText=(TextView)rootView.findViewById(R.id.change_address);
		religionText=(TextView)rootView.findViewById(R.id.change_belief);
		saveButton=(TextView)rootView.findViewById(R.id.save);
		changePasswordHeading=(TextView)rootView.findViewById(R.id.change_password_heading);
		profilePicView=(CircleImageView)rootView.findViewById(R.id.user_profile_pic);
		firstNameField=(EditText)rootView.findViewById(R.id.user_name);
		lastNameField=(EditText)rootView.findViewById(R.id.last_name);
		phoneField=(EditText)rootView.findViewById(R.id.phone_number);
		
		profilePicView.setDefaultImageResId(R.drawable.circular_user_place_holder);
		profilePicView.setErrorImageResId(R.drawable.circular_user_place_holder);

		religionText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View view) {
				religionDialog.show();
			}
		});

		religionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent,  View view, int position, long id) {
				religionDialog.dismiss();
				// The chosen name becomes religionText, which saveProfile sends as the belief
				// value.
				religionText.setText(religionNames.get(position));
			}
		});
		
		changePasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes userId as it currently stands, which is "-1" if no profile has loaded
				// yet.
				startActivity(new Intent(  getActivity(), Password.class).putExtra("user_id",userId));
			}
		});
		
		parentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		});
		
		changePasswordHeading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			   startActivity(new Intent(  getActivity(), Password.class).putExtra("user_id",userId));
			}
		});
		changePasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(  getActivity(), Password.class).putExtra("user_id",userId));
			}
		});
		
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks saving until a load has supplied a real user id, because the update
				// request identifies the user by that id.
				if(userId.equals("-1")){
					AppController.getInstance().showMessageDialog("Unable to save profie at this moment! Please try later", getActivity());
				}else {
					saveProfile();
				}
			}
		});
		
		changeEmailText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(getActivity());
				builder.setMessage("Email can not be changed , If you want to change your eamil,Please write to us on support@app.example").setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				});
				android.support.v7.app.AlertDialog alert=builder.create();
				alert.setTitle("Warning !");
				alert.show();
			}
		});
		
		changeAddressText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Each address part is added in its own try block, so a missing key skips only
				 // that extra. A null userJson skips all four extras. Request code 1 leads to a
				 // reload in onActivityResult.
				 Intent intent=new Intent(getActivity(),Address.class);
					intent.putExtra("user_id",userId);
				try {
				     intent.putExtra("address",userJson.getString("address"));
				}catch(Exception e){
					Log.e("address", "Exception:"+e.toString());
				}
				try {
					intent.putExtra("aim",userJson.getString("aim"));
				}catch(Exception e){
					Log.e("aim", "Exception:"+e.toString());
				}
				try {
					intent.putExtra("city",userJson.getString("city"));
				}catch(Exception e){
					Log.e("city", "Exception:"+e.toString());
				}
				try {
					intent.putExtra("state",userJson.getString("state"));
				}catch(Exception e){
					Log.e("state", "Exception:"+e.toString());
				}
				startActivityForResult(intent,1);
			}
		});
		
		
		profilePicView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openImagePicker();
			}
		});
		
		localProfilePicView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openImagePicker();
			}
		});
				
		Log.e("social",""+AppController.getInstance().getPreferences().getBoolean("social",false));
		
		// Accounts flagged "social" in preferences get no password section.
		if(AppController.getInstance().getPreferences().getBoolean("social",false)){
			changePasswordLayout.setVisibility(View.GONE);
		}
		
		loadProfile();
		return rootView;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		// Replies arriving after this would reach a null activity, so they are dropped.
		if(meRequest!=null) meRequest.cancel();
		if(uploadRequest!=null) uploadRequest.cancel();
		if(updateRequest!=null) updateRequest.cancel();
	}

	@Override
	public void onPause() {
		Log.e("NetworkListenerActivity", "onPause");
		super.onPause();
		getActivity().unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onResume() {
		Log.e("NetworkListenerActivity", "onResume");
		super.onResume();
		getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
	}
}
