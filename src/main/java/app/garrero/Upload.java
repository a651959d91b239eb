/*
 * Reads "title" and "description" from the shared preferences once in onCreate and shows them in
 * two text views under a toolbar whose up arrow closes the screen.
 */
package app.garrero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Screen of the dashboard's upload row. HomeFragment stores the tapped row's "title" and
 * "description" in the preferences just before opening it.
 */
public class Upload extends AppCompatActivity {

    TextView titleView, descriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Upload");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);

        // An absent key shows as empty text. The values are read only here, so preferences written
        // while the screen is open are not shown.
        titleView.setText(AppController.getInstance().getPreferences().getString("title", ""));
        descriptionView.setText(AppController.getInstance().getPreferences().getString("description", ""));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
