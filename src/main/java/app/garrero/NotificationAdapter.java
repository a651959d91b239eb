/*
 * Builds notification rows for a list view from parallel text lists. Each row turns its section
 * key into a fixed heading, shows the matching content text and formats the stored time. Rows are
 * recycled through convertView, and the inflater is created on first use.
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

/**
 * sections, contents and dates are parallel lists indexed by position. The row count comes from
 * sections alone.
 */
public class NotificationAdapter extends BaseAdapter {

    Activity activity;
    ArrayList<String> sections,contents,dates;
    LayoutInflater inflater;
    String currentSection ="";

    public NotificationAdapter(Activity activity, ArrayList<String> sections,ArrayList<String> contents,ArrayList<String> dates) {
        this.activity = activity;
        this.sections = sections;
        this.contents = contents;
        this.dates = dates;
    }

    @Override
    public int getCount() {
        Log.e("size", sections.size() + "");
        return sections.size();
    }

    /**
     * getItem and getItemId both return the position itself, not the row's data.
     */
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
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.notification_cell, null);

        NetworkImageView photo = (NetworkImageView) convertView.findViewById(R.id.photo);
        // No image URL is set here, so the photo shows this default resource.
        photo.setDefaultImageResId(R.mipmap.ic_launcher);
        //Sets the title , content and date
        TextView heading = (TextView) convertView.findViewById(R.id.heading);
        TextView content = (TextView) convertView.findViewById(R.id.content);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        // currentSection is a field. If the lookup fails, it keeps the value from the previous
        // call.
        try {
            currentSection = sections.get(position);
        }
        catch (Exception e){
            Log.e("Exception" ,"heading" +e.toString());
        }
        // Any section not listed here gets an empty heading.
        if(currentSection.equals("mod") )
            heading.setText("New Course Material !");
        else if(currentSection.equals("subscription") )
            heading.setText("New Subscription offer !");
        else if(currentSection.equals("discount") )
            heading.setText("New Discount offer !");
        else if(currentSection.equals("book") )
            heading.setText("New Book has been added !");
        else if(currentSection.equals("forum") )
            heading.setText("Forum: New discussion");
        else if(currentSection.equals("reply") )
            heading.setText("Forum: New Reply");
        else if(currentSection.equals("custom") )
            heading.setText("Libraria");
        else
            heading.setText("");
        try {
            // If contents has no entry for this position, the exception is logged and the content
            // view keeps whatever text the recycled row had.
            content.setText(contents.get(position));
        }
        catch (Exception e){
            Log.e("Exception" ,"heading" +e.toString());
        }
        try {
            // dates holds epoch milliseconds as text. A parse failure is logged and leaves the
            // date empty.
            date.setText(AppController.getInstance().dateFormat.format(Long.parseLong(dates.get(position))));
        }
        catch (Exception e){
            date.setText("");
            Log.e("Exception" ,"heading" +e.toString());
        }
        return convertView;
    }

}
