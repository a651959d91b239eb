/*
 * Shows the home rows from four string lists held by reference: for each position it reuses or
 * inflates a home_cell view, loads the image URL through the shared image loader from
 * AppController, and sets the title and the upper-cased description. The caller fills the lists in
 * place and calls notifyDataSetChanged to refresh.
 */
package app.garrero;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class HomeCellAdapter extends BaseAdapter {
    Activity activity;
    LayoutInflater inflater;
    ArrayList<String> titles;
    ArrayList<String> descriptions;
    ArrayList<String> imageUrls;
    ArrayList<String> counts;

    public HomeCellAdapter(Activity ctx, ArrayList<String> titles, ArrayList<String> descriptions,
                           ArrayList<String> imageUrls, ArrayList<String> counts) {
        activity = ctx;
        this.titles = titles;
        this.descriptions = descriptions;
        this.imageUrls = imageUrls;
        this.counts = counts;
    }

    @Override
    public int getCount() {
        // The row count comes only from the image URL list, so titles and descriptions must hold
        // at least as many entries, or getView throws when it indexes them.
        return imageUrls.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than a row object, so getItem(3) is just 3.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The inflater is fetched on the first row and then reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is; all three fields are overwritten below, so no content
        // from its last position stays visible.
        if (view == null) {
            view = inflater.inflate(R.layout.home_cell, null);
        }
        NetworkImageView imageView = (NetworkImageView) view
                .findViewById(R.id.bg);
        TextView title = (TextView) view
                .findViewById(R.id.category);
        TextView description = (TextView) view
                .findViewById(R.id.description);
        imageView.setImageUrl(imageUrls.get(i), AppController.getInstance().getImageLoader());
        title.setText(titles.get(i));
        description.setText(descriptions.get(i).toUpperCase());
        return view;
    }
}
