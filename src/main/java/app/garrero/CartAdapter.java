/*
 * Shows a shopping cart as a list, one row per index of six parallel string lists (ids, titles,
 * authors, image URLs, prices, quantities). Each row's remove, minus and plus buttons carry the
 * row index as a tag and share this adapter's onClick. That handler works out the new quantity and
 * hands it to the hosting Cart activity's updateQuantity or removeItem. The adapter never edits
 * the lists itself, so a later click starts from whatever the quantities list holds then.
 */
package app.garrero;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class CartAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Must be a Cart, because onClick casts it to Cart; any other activity throws
     * ClassCastException on the first button press.
     */
    Activity activity;
    LayoutInflater inflater;
    ArrayList<String> titles;
    ArrayList<String> authors;
    ArrayList<String> prices;
    /**
     * Row count comes from this list, and getView reads every other list at the same index. So
     * each list must be at least as long as this one, or binding throws IndexOutOfBoundsException.
     */
    ArrayList<String> bookIds;
    ArrayList<String> imageUrls;
    ArrayList<String> quantities;
    /**
     * Worked out once in the constructor from a string resource plus a trailing space, then put in
     * front of every price in getView.
     */
    String currencyPrefix = "";

    public CartAdapter(Activity activity, ArrayList<String> bookIds, ArrayList<String> titles,
                       ArrayList<String> authors, ArrayList<String> imageUrls, ArrayList<String> prices,
                       ArrayList<String> quantities){

        this.activity = activity;
        this.bookIds = bookIds;
        this.titles = titles;
        this.authors = authors;
        this.imageUrls = imageUrls;
        this.prices = prices;
        this.quantities = quantities;
        this.currencyPrefix = activity.getResources().getString(R.string.Rs)+" ";

    }

    @Override
    public int getCount() {
        return bookIds.size();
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
        // The inflater is fetched on the first getView and kept for later rows.
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        // A recycled row is reused as is. This is safe because every field, tag and listener below
        // is set again on each call, so no stale values carry over.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.cart_cell, null);

        NetworkImageView networkImageView = (NetworkImageView) convertView.findViewById(R.id.photo);
        ImageView removeButton = (ImageView) convertView.findViewById(R.id.remove_item);
        // The placeholder is set before the URL, so it shows while the image loads or if it fails.
        networkImageView.setDefaultImageResId(R.drawable.book_place_holder);
        networkImageView.setImageUrl(imageUrls.get(position), AppController.getInstance().getImageLoader());

        EditText quantity = (EditText) convertView.findViewById(R.id.total_qty);

        TextView title=(TextView ) convertView.findViewById(R.id.title);
        TextView author=(TextView ) convertView.findViewById(R.id.author);
        TextView cost = (TextView) convertView.findViewById(R.id.cost);
        ImageButton minusButton = (ImageButton) convertView.findViewById(R.id.minus);
        ImageButton addButton = (ImageButton) convertView.findViewById(R.id.add);
        quantity.setText(quantities.get(position));

        title.setText(titles.get(position));
        author.setText(authors.get(position));

        cost.setText(currencyPrefix+prices.get(position));

        // The position is retagged on every bind because a recycled row may now sit at a different
        // index. All three buttons get the same position, and onClick tells them apart by view id.
        removeButton.setTag(position);
        minusButton.setTag(position);
        addButton.setTag(position);

        removeButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed Integer from getView, read back through its text; for example, tag
        // 3 gives "3" and then 3.
        int position = Integer.parseInt(v.getTag().toString());
        switch (v.getId()) {
            case R.id.add:
                // Quantities must be decimal integer strings, or parseInt throws. For example, "2"
                // becomes 3, and updateQuantity(position, 3) is called.
                int increasedQty = Integer.parseInt(quantities.get(position));
                increasedQty++;
                ((Cart)activity).updateQuantity(position,increasedQty);
                break;
            case R.id.minus:
                Log.e("cflag", "1");
                int reducedQty = Integer.parseInt(quantities.get(position));
                reducedQty--;
                Log.e("cflag", "2");
                // At zero or below the row is removed instead of updated, so a quantity below 1 is
                // never passed on. For example, "1" becomes 0, which calls removeItem.
                if (reducedQty <= 0)
                    ((Cart) activity).removeItem(position);
                else {
                    Log.e("cflag", "3");
                    ((Cart) activity).updateQuantity(position, reducedQty);
                    Log.e("cflag", "d1");
                }
                break;
            case R.id.remove_item:
                ((Cart)activity).removeItem(position);
                break;
        }
    }
}
