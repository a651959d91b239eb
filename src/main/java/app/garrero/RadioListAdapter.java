/*
 * Shows one radio button per label and keeps exactly one of them checked. The shared checkedStates
 * list decides what each row shows. A tap on a row clears every state, marks that row, refreshes
 * the list and then calls logCategories on the host, which must be a Filter activity.
 */
package app.garrero;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

public class RadioListAdapter extends BaseAdapter implements View.OnClickListener {
   Activity activity;
   LayoutInflater inflater;
   ArrayList<String> labels;
    /**
     * Runs parallel to labels; it must be at least as long, because getView reads it at every
     * position counted from labels.
     */
    ArrayList<Boolean> checkedStates;

   public RadioListAdapter(Activity activity, ArrayList<String> labels, ArrayList<Boolean> checkedStates){
      this.activity = activity;
      this.labels = labels;
      this.checkedStates = checkedStates;
   }

    @Override
    public int getCount() {
        return this.labels.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null)
            convertView = inflater.inflate(R.layout.radio_box_cell, null);
       RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.checkBox);
       // The position is stored as text on the whole row and parsed back in onClick. It is reset
       // on every bind because recycled rows move.
       convertView.setTag("" + position);
       radioButton.setText(labels.get(position));
       // Both states are set explicitly, since a recycled row may still show the previous row's
       // check.
       if (!checkedStates.get(position)){
           radioButton.setChecked(false);
       }
       else
           radioButton.setChecked(true);

       convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
       int pos = Integer.parseInt(v.getTag().toString());
       // Clearing every entry first keeps a single selection. For example, [true, false, false]
       // with row 2 tapped becomes [false, false, true].
       for (int i=0; i < checkedStates.size(); i++){
          checkedStates.set(i, false);
       }
       checkedStates.set(pos, true);
       // The states are already updated when logCategories runs, even though the redraw happens
       // later.
       notifyDataSetChanged();
       ((Filter) activity).logCategories();
    }
}
