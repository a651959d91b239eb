/*
 * Binds check boxes labelled from items to the parallel checkedStates list and writes each toggle
 * back into that list by row index. The index travels in each box's tag as a string. Every change
 * is reported to the hosting activity, which must be a Filter or the cast in onCheckedChanged
 * throws ClassCastException.
 */
package app.garrero;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import java.util.ArrayList;

public class CheckBoxListAdapter extends BaseAdapter implements
		OnCheckedChangeListener {

	Activity activity;
	LayoutInflater inflater;
	ArrayList<String> items;
	ArrayList<Boolean> checkedStates;

	public CheckBoxListAdapter(Activity activity, ArrayList<String> items,
			ArrayList<Boolean> checkedStates) {
		this.activity = activity;
		this.items = items;
		this.checkedStates = checkedStates;
	}

	@Override
	public int getCount() {
		return items.size();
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
			convertView = inflater.inflate(R.layout.check_box_cell, null);
		}

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		// The tag is set before the listener and before setChecked. A callback fired while a
		// recycled box is being bound therefore writes to this row's index, and it stores the same
		// value back.
		checkBox.setTag("" + position);
		checkBox.setText(items.get(position));// set text

		checkBox.setOnCheckedChangeListener(this);
		checkBox.setChecked(checkedStates.get(position));
		return convertView;

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.e("catalogapp ", "onCheckedChanged" + buttonView.getTag().toString()
				+ "   " + isChecked);
		// A tag of "3" updates index 3 of the very list the caller passed in, so the caller sees
		// the change.
		checkedStates.set(Integer.parseInt(buttonView.getTag().toString()),
				isChecked);
		Log.e("catalogapp ", "category inside" + checkedStates.toString());
		((Filter) activity).logCategories();

	}

}
