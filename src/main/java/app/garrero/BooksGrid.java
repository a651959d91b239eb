/*
 * Shows a two-column grid of book cards built from a JSON array saved in shared preferences under
 * "filtered_products". onResume builds the cards on the first resume only, so coming back from
 * another screen keeps the grid as it was. Tapping a card reads its tag as an index into products,
 * saves that product's JSON under "product_details" and opens ProductDetails. The toolbar's search
 * item opens Search, and its home item closes this screen.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.wefika.flowlayout.FlowLayout;

import org.json.JSONArray;

public class BooksGrid extends AppCompatActivity implements View.OnClickListener {
    LayoutInflater inflater;
    FlowLayout cardsLayout;
    ProgressDialog progressDialog;
    JSONArray products;
    int screenWidth = 0, cardWidth, cardMargin;
    FlowLayout.LayoutParams cardParams = null;
    Boolean firstLoad = true;

    public void loadBooks() {

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Each card takes 47% of the screen width plus a 2% left margin, so two cards fill 98% and
        // a third wraps. For example, at 1080 px: width 507, margin 21, two cards use 1056 px, and
        // a third would need 528 more.
        cardWidth = (screenWidth * 47) / 100;
        cardMargin = (screenWidth * 2) / 100;
        cardParams = new FlowLayout.LayoutParams(cardWidth, FlowLayout.LayoutParams.WRAP_CONTENT);
        // Only left and top margins are set, so the spacing between cards comes from the next
        // card's left margin.
        cardParams.setMargins(cardMargin, cardMargin, 0, 0);
        // Any parse or missing-field error jumps to the catch below and is only logged, so cards
        // added before the failure stay on screen.
        try {
            products = new JSONArray(AppController.getInstance().getPreferences().getString("filtered_products", ""));
            for (int i = 0; i<products.length(); i++) {
                View view = inflater.inflate(R.layout.book_grid, null, false);
                view.setLayoutParams(cardParams);
                NetworkImageView book_photo = ((NetworkImageView) view.findViewById(R.id.book_photo));
                TextView book_title = ((TextView) view.findViewById(R.id.book_title));
                TextView book_author = ((TextView) view.findViewById(R.id.book_author));
                TextView book_cost = ((TextView) view.findViewById(R.id.book_cost));
                book_photo.setDefaultImageResId(R.drawable.book_place_holder);
                book_photo.setImageUrl(products.getJSONObject(i).get("picture").toString(), AppController.getInstance().getImageLoader());
                book_title.setText(products.getJSONObject(i).get("title").toString());
                book_author.setText("By " + products.getJSONObject(i).get("author").toString());
                book_cost.setText(getString(R.string.Rs) + " " + products.getJSONObject(i).get("price").toString());
                view.setOnClickListener(this);
                // The index is stored as a string tag and parsed back in onClick. This works
                // because products is filled only once, on the first resume.
                view.setTag("" + i);

                cardsLayout.addView(view);
            }
            // An empty array adds no cards, so a message dialog is shown in place of the grid.
            if (products.length() == 0)
                AppController.getInstance().showMessageDialog("No matching books were founds !!", this);
        } catch (Exception e) {
            Log.e("Exception", "" + e);
        }
    }

    @Override
    public void onClick(View view) {
        int index = Integer.parseInt(view.getTag().toString());
        try {
            // The product is saved as JSON text, and commit writes it synchronously, so it is
            // stored before the next screen starts.
            AppController.getInstance().preferencesEditor.putString("product_details", products.get(index).toString());
            AppController.getInstance().preferencesEditor.commit();
            startActivity(new Intent(this, ProductDetails.class));
        } catch (Exception e) {
            Log.e("Exception", "" + e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("BooksGrid", "v1");
        setContentView(R.layout.books);
        // loadBooks needs inflater and cardsLayout, and onCreate always runs before onResume, so
        // both are set by the time the first load happens.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        cardsLayout = (FlowLayout) findViewById(R.id.cards);

        //Loading progress dialog
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Books");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        boolean returnValue;
        int id = item.getItemId();

        if (id == R.id.search) {
            startActivity(new Intent(this, Search.class));
            returnValue = true;
        } else if (id == android.R.id.home) {
            finish();
            returnValue = true;
        } else {
            // Any other item is handed to the base class.
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking the flag stops cards being added twice when the activity resumes again.
        if (firstLoad) {
            loadBooks();
            firstLoad = false;
        }
        // This check runs on every resume, including the first, so the screen closes whenever
        // backToShop is set.
        if (AppController.getInstance().backToShop)
            finish();
    }
}
