/*
 * Renders orders from parallel lists indexed by position, choosing for each row between a full
 * order cell and an empty placeholder. The choice depends on the order status and the stored
 * "option" preference. Option 0 shows orders whose status lacks "completed", option 1 shows those
 * whose status contains it, and every other row becomes an empty row. Each cell's cancel link
 * carries its position as a tag, and a click hands that position to the OrdersFragment given at
 * construction. getCount uses orderIds alone, so the other lists need at least as many entries.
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

public class OrderAdapter extends BaseAdapter implements View.OnClickListener {

    Activity activity;
    /**
     * Entry i of each list describes the same order, and timestamps hold seconds as text.
     */
    ArrayList<String> orderIds, titles, imageUrls, quantities, authors, totalCosts, orderNumbers, statuses, timestamps;
    LayoutInflater inflater;
    String currencyPrefix;
    OrdersFragment listener;

    public OrderAdapter(Activity activity,
                        ArrayList<String> orderIds,
                        ArrayList<String> titles,
                        ArrayList<String> authors,
                        ArrayList<String> imageUrls,
                        ArrayList<String> quantities,
                        ArrayList<String> totalCosts,
                        ArrayList<String> orderNumbers,
                        ArrayList<String> statuses,
                        ArrayList<String> timestamps,
                        OrdersFragment listener) {
        this.activity = activity;
        this.orderIds = orderIds;
        this.titles = titles;
        this.authors = authors;
        this.imageUrls = imageUrls;
        this.quantities = quantities;
        this.totalCosts = totalCosts;
        this.orderNumbers = orderNumbers;
        this.statuses = statuses;
        this.timestamps = timestamps;
        this.listener = listener;

        // This is the currency string from resources plus a trailing space. The cost line adds a
        // second space after it, so the symbol and the amount end up two spaces apart.
        currencyPrefix = activity.getResources().getString(R.string.Rs) + " ";
    }

    @Override
    public int getCount() {
        return orderIds.size();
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
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // For example, status "pending" with option "0" takes this branch. Status "completed" with
        // option "0" falls through to the empty row, as does any status when the option is neither
        // 0 nor 1.
        if (!statuses.get(position).contains("completed") && Integer.parseInt(AppController.getInstance().getPreferences().getString("option","0")) == 0) {
            Log.e("status : " + statuses.get(position) , "option : " + AppController.getInstance().getPreferences().getString("option","0"));

            // The tag records which layout a recycled view came from. A view inflated from
            // empty_row is therefore never filled as an order cell, and a mismatched view is
            // replaced by a fresh order_cell.
            if (convertView == null || !convertView.getTag().toString().equals("order_cell")) {
                convertView = inflater.inflate(R.layout.order_cell, null);
                convertView.setTag("order_cell");
            }

            NetworkImageView photo = (NetworkImageView) convertView.findViewById(R.id.photo);
            TextView titleView = (TextView) convertView.findViewById(R.id.titles);
            TextView authorView = (TextView) convertView.findViewById(R.id.authors);
            TextView orderIdView = (TextView) convertView.findViewById(R.id.order_id);
            TextView quantityView = (TextView) convertView.findViewById(R.id.quantity);
            TextView dateView = (TextView) convertView.findViewById(R.id.dates);
            TextView totalCostView = (TextView) convertView.findViewById(R.id.total_cost);
            TextView statusView = (TextView) convertView.findViewById(R.id.status);
            TextView cancelView = (TextView) convertView.findViewById(R.id.cancel);
            //Sets the image

            photo.setDefaultImageResId(R.drawable.book_place_holder);
            photo.setImageUrl(imageUrls.get(position), AppController.getInstance().getImageLoader());

            //Sets the title , author , order id , quantity and total cost of the order
            titleView.setText(titles.get(position));
            authorView.setText(authors.get(position));
            orderIdView.setText("OrderID : " + orderNumbers.get(position));
            quantityView.setText("Quantity : " + quantities.get(position) + " Book(s)");

            try {
                // The current time is shown first, so the date view falls back to it when parsing
                // fails. Appending "000" turns seconds into the milliseconds the formatter
                // expects; for example, "120" becomes 120000.
                dateView.setText(AppController.getInstance().dateFormat.format(System.currentTimeMillis()));
                dateView.setText(AppController.getInstance().dateFormat.format(Long.parseLong(timestamps.get(position) + "000")));
            } catch (Exception e) {
            }

            totalCostView.setText(currencyPrefix + " " + totalCosts.get(position));
            //Sets the status of the order  = book is ready for pickup /book has been issued to customer / order canceled
            statusView.setText(statuses.get(position));

            // Cancel ends up visible only when the status contains "confirm". The check after this
            // one decides the final visibility for every status, including "cancelled".
            if(statuses.get(position).equals("cancelled")){
                Log.e("status : " , "" + statuses.get(position));
                cancelView.setVisibility(View.GONE);
            }

            //Sets visibility of cancel for the orders that can not be canceled
            if (statuses.get(position).contains("confirm")) {
                cancelView.setVisibility(View.VISIBLE);
            } else {
                cancelView.setVisibility(View.GONE);
            }

            //Handles cancell click events.
            cancelView.setTag("" + position);
            // The position is stored as text in the view's tag because one listener serves all
            // rows, and onClick parses it back.
            cancelView.setOnClickListener(this);

            return convertView;
        } else if(statuses.get(position).contains("completed") && Integer.parseInt(AppController.getInstance().getPreferences().getString("option","0")) == 1) {
            Log.e("status : " + statuses.get(position) , "option : " + AppController.getInstance().getPreferences().getString("option",""));

            if (convertView == null || !convertView.getTag().toString().equals("order_cell")) {
                convertView = inflater.inflate(R.layout.order_cell, null);
                convertView.setTag("order_cell");
            }

            NetworkImageView photo = (NetworkImageView) convertView.findViewById(R.id.photo);
            TextView titleView = (TextView) convertView.findViewById(R.id.titles);
            TextView authorView = (TextView) convertView.findViewById(R.id.authors);
            TextView orderIdView = (TextView) convertView.findViewById(R.id.order_id);
            TextView quantityView = (TextView) convertView.findViewById(R.id.quantity);
            TextView dateView = (TextView) convertView.findViewById(R.id.dates);
            TextView totalCostView = (TextView) convertView.findViewById(R.id.total_cost);
            TextView statusView = (TextView) convertView.findViewById(R.id.status);
            TextView cancelView = (TextView) convertView.findViewById(R.id.cancel);
            //Sets the image

            photo.setDefaultImageResId(R.drawable.book_place_holder);
            photo.setImageUrl(imageUrls.get(position), AppController.getInstance().getImageLoader());

            //Sets the title , author , order id , quantity and total cost of the order
            titleView.setText(titles.get(position));
            authorView.setText(authors.get(position));
            orderIdView.setText("OrderID : " + orderNumbers.get(position));
            quantityView.setText("Quantity : " + quantities.get(position) + " Books");

            try {
                // Unlike the branch above, this one has no fallback to the current time, so a
                // parse failure leaves whatever date the recycled view last showed.
                dateView.setText(AppController.getInstance().dateFormat.format(Long.parseLong(timestamps.get(position) + "000")));
            } catch (Exception e) {
            }
            totalCostView.setText(currencyPrefix + " " + totalCosts.get(position));
            //Sets the status of the order  = book is ready for pickup /book has been issued to customer / order canceled
            statusView.setText(statuses.get(position));

            //Completed orders can not be canceled
                cancelView.setVisibility(View.GONE);

            return convertView;
        } else{
            Log.e("empty","empty");
            // The empty_row layout is tagged "empty" so later calls reuse it only for other empty
            // rows.
            if (convertView == null || !convertView.getTag().toString().equals("empty")) {
            convertView = inflater.inflate(R.layout.empty_row, null);
            convertView.setTag("empty");
             }
            return convertView;
        }

    }


    @Override
    public void onClick(View view) {

        // getView set the tag to the row position, so parsing it gives the index into the
        // adapter's lists, which confirmCancel on the fragment receives.
        int position = Integer.parseInt(view.getTag().toString());
        listener.confirmCancel(position);
    }
}
