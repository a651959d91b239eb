/*
 * Fills discussion post rows with a round user photo, a heading, a body and a formatted date, each
 * read at the same position from parallel lists. The row count follows headings, so the other
 * three lists need at least as many entries.
 */
package app.garrero;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DiscussionPostsAdapter extends BaseAdapter {

	Activity activity;
	LayoutInflater inflater;
	ArrayList<String> timestamps;
	ArrayList<String> headings;
	ArrayList<String> photoUrls;
	ArrayList<String> contents;

	public DiscussionPostsAdapter(Activity activity,
			ArrayList<String> headings, ArrayList<String> timestamps,
			ArrayList<String> photoUrls, ArrayList<String> contents) {
		this.activity = activity;
		this.headings = headings;
		this.timestamps = timestamps;
		this.contents = contents;
		this.photoUrls = photoUrls;
	}

	@Override
	public int getCount() {
		return headings.size();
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
			convertView = inflater
					.inflate(R.layout.discussion_posts_cell, null);
		}
		CircleImageView photo = (CircleImageView) convertView
				.findViewById(R.id.photo);
		photo.setDefaultImageResId(R.drawable.circular_user_place_holder);
		photo.setImageUrl(photoUrls.get(position), AppController
				.getInstance().getImageLoader());
		TextView heading = (TextView) convertView.findViewById(R.id.heading);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		TextView date = (TextView) convertView.findViewById(R.id.date);

		heading.setText(
				headings.get(position)
				);
		content.setText(
				contents.get(position)
				);
		try {
			// The current time is written first and then replaced by the post's time. If the
			// timestamp is not a number, parseLong throws and the catch only logs, so the row
			// keeps showing the current time.
			date.setText(
					AppController
							.getInstance().dateFormat
							.format(System.currentTimeMillis())
					);
			// Timestamps hold seconds, so appending three zeros turns them into milliseconds: "12"
			// becomes 12000.
			date.setText(
					AppController
							.getInstance().dateFormat
							.format(Long.parseLong(timestamps.get(position)
									+ "000"))
					);
		} catch (Exception e) {
			Log.e("date.setText", e.toString());
		}
		return convertView;
	}
}
