/*
 * Fills each details row with a network-loaded photo, a heading and a text body, all read at the
 * same position from parallel lists handed in by the caller. The row count comes from ids alone,
 * so headings, contents and photoUrls must each hold at least ids.size() entries or getView throws
 * IndexOutOfBoundsException.
 */
package app.garrero;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

	Activity activity;
	LayoutInflater inflater;
	ArrayList<String> ids;
	ArrayList<String> lockedFlags;
	ArrayList<String> headings;
	ArrayList<String> contents;
	ArrayList<String> photoUrls;

	public DetailsAdapter(Activity activity, ArrayList<String> ids,
			ArrayList<String> headings, ArrayList<String> lockedFlags,
			ArrayList<String> contents, ArrayList<String> photoUrls) {
		this.activity = activity;
		this.ids = ids;
		this.headings = headings;
		this.lockedFlags = lockedFlags;
		this.contents = contents;
		this.photoUrls = photoUrls;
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
		// The inflater is fetched lazily when the first row is built and is reused for every later
		// one.
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		// A recycled row still holds the previous row's views, and the photo, heading and content
		// below are each overwritten, so nothing stale carries over.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.details_cell, null);
		}

		NetworkImageView photo = (NetworkImageView) convertView
				.findViewById(R.id.photo);
		TextView heading = (TextView) convertView.findViewById(R.id.heading);
		TextView content = (TextView) convertView.findViewById(R.id.content);

		photo.setImageUrl(photoUrls.get(position), AppController
				.getInstance().getImageLoader());
		heading.setText(headings.get(position));// set text

		content.setText(contents.get(position));// set text

		return convertView;
	}
}
