/*
 * Fills each forum row with the poster's photo, the discussion name, its message, the reply count
 * and a "by author >> date" line. All of these are read at the same position from parallel lists
 * that the caller fills and clears in place. ids only sets the row count, so every other list must
 * hold at least ids.size() entries.
 */
package app.garrero;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class ForumRecentAdapter extends BaseAdapter {

	Activity activity;
	LayoutInflater inflater;
	ArrayList<String> timestamps;
	ArrayList<String> headings;
	ArrayList<String> photoUrls;
	ArrayList<String> ids;
	ArrayList<String> contents;
	ArrayList<String> replyCounts;
	ArrayList<String> authors;
	/**
	 * Holds the formatted date for the row being bound. It is a field, not a local, so every bind
	 * has to reset it.
	 */
	String dateText = "";

	public ForumRecentAdapter(Activity activity, ArrayList<String> ids,
			ArrayList<String> headings, ArrayList<String> photoUrls,
			ArrayList<String> timestamps, ArrayList<String> contents,
			ArrayList<String> replyCounts, ArrayList<String> authors) {
		this.activity = activity;
		this.ids = ids;
		this.headings = headings;
		this.photoUrls = photoUrls;
		this.timestamps = timestamps;
		this.contents = contents;
		this.replyCounts = replyCounts;
		this.authors = authors;
	}

	@Override
	public int getCount() {
		return ids.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.forum_recent_cell, null);
		}

		NetworkImageView photo = (NetworkImageView) convertView
				.findViewById(R.id.photo);
		// The default image is set before the URL, so a row shows the placeholder while the photo
		// loads.
		photo.setDefaultImageResId(R.drawable.circular_user_place_holder);
		photo.setImageUrl(
				photoUrls.get(position),
				AppController.getInstance().getImageLoader()
				);
		TextView heading = (TextView) convertView.findViewById(R.id.heading);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		TextView views = (TextView) convertView.findViewById(R.id.views);
		TextView date = (TextView) convertView.findViewById(R.id.date);

		heading.setText(
				headings.get(position)
				);
		content.setText(
				contents.get(position)
				);
		views.setText(
				replyCounts.get(position)
				);
		Log.e(
				"forum",
				"heading:"
						+ headings.get(position) + "content:"
						+ contents.get(position) + "views:"
						+ replyCounts.get(position) + "date"
						+ timestamps.get(position)
				);
		try {
			// A timestamp that fails to parse leaves "empty" here instead of the previous row's
			// date.
			dateText = "empty";
			// Timestamps are in seconds; append "000" to get milliseconds
			dateText = AppController
					.getInstance().dateTimeFormat
					.format(Long.parseLong(timestamps.get(position) + "000"));
		} catch (Exception e) {
			Log.e("date.setText", e.toString());
		}
		// With the author "admin" and the timestamp "60", the line reads "by admin >> " followed
		// by 60000 ms formatted with dateTimeFormat.
		date.setText(
				"by " + authors.get(position) + " >> " + dateText
				);

		return convertView;
	}
}
