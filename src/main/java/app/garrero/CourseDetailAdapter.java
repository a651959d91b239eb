package app.garrero;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The row count follows instanceIds, but the text comes from moduleNames, so moduleNames needs at
 * least instanceIds.size() entries.
 */
public class CourseDetailAdapter extends BaseAdapter implements
		View.OnClickListener {

	Activity activity;
	LayoutInflater inflater;
	ArrayList<String> instanceIds;
	ArrayList<String> moduleNames;

	public CourseDetailAdapter(Activity activity, ArrayList<String> moduleNames,
			ArrayList<String> instanceIds) {
		this.activity = activity;
		this.instanceIds = instanceIds;
		this.moduleNames = moduleNames;
	}

	@Override
	public int getCount() {
		return instanceIds.size();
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
			convertView = inflater.inflate(R.layout.course_detail_cell, null);
		}

		TextView topic = (TextView) convertView.findViewById(R.id.topic);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		TextView duration = (TextView) convertView.findViewById(R.id.duration);
		ImageView action = (ImageView) convertView.findViewById(R.id.action);

		// The icon is chosen from the "type" preference on every bind. Any value other than audio
		// or vmvideo gets the arrow.
		if (AppController.getInstance().getPreferences().getString("type", "")
				.equals("audio"))
			action.setImageResource(R.drawable.ic_music_note_black_24dp);
		else if (AppController.getInstance().getPreferences()
				.getString("type", "").equals("vmvideo"))
			action.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
		else
			action.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

		String row = moduleNames.get(position);

		// Rows have the form "topic|content|duration"
		if (row.contains("|")) {
			try {
				// For "a|b|c": topic "a", content "b", duration "c". With "a|b|c|d" the content is
				// "b|c". With a single bar such as "a|b", the content substring runs from 2 to 1
				// and throws; topic is already set and the catch blanks content and duration.
				topic.setText(
						row.substring(0, row.indexOf("|"))
						);// set text

				content.setText(
						row.substring(row.indexOf("|") + 1, row.lastIndexOf("|"))
						);// set text
				duration.setText(
						row.substring(row.lastIndexOf("|") + 1, row.length())
						);// set text
			} catch (Exception e) {
				content.setText("");
				duration.setText(
						""
						);// set text
				Log.e("courseadapterexception", e.toString());
			}
		} else {
			// Without a bar only the topic is set, and a recycled row's content and duration
			// are cleared.
			topic.setText(
					row
					);// set text
			content.setText("");
			duration.setText("");
		}

		// For shortname "bareacts" (any case) this replaces the type icon with a share button. The
		// position is stored as the tag for onClick.
		if (AppController.getInstance().getPreferences().getString("shortname", "").
				equalsIgnoreCase("bareacts")) {
			action.setImageResource(R.drawable.ic_share_black_24dp);
			action.setOnClickListener(this);
			action.setTag(position);
		}
		return convertView;
	}

	/**
	 * The host activity must be a CourseDetail. The tag is set only in the bareacts branch.
	 */
	@Override
	public void onClick(View v) {
		((CourseDetail)activity).shareModule(Integer.parseInt(v.getTag().toString()));		
	}

}
