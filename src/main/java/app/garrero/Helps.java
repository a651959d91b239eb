/*
 * Displays one help text from string resources under a toolbar whose up arrow closes the screen.
 */
package app.garrero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows one of three fixed texts, chosen by AppController helpTopic: 1 is the FAQ, 2 the terms,
 * 3 the privacy policy. Any other value leaves the layout's text and title.
 */
public class Helps extends AppCompatActivity {

    TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.helps);

        contentView = (TextView) this.findViewById(R.id.content);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);

        // helpTopic is read from the shared AppController instance, so the caller sets it before
        // starting this activity.
        if (AppController.getInstance().helpTopic == 1) {
            contentView.setText(this.getString(R.string.faq));
            toolbar.setTitle("F.A.Q");
        } else if (AppController.getInstance().helpTopic == 2) {
            contentView.setText(this.getString(R.string.terms));
            toolbar.setTitle("Terms & Conditions");
        } else if (AppController.getInstance().helpTopic == 3) {
            contentView.setText(this.getString(R.string.privacy));
            toolbar.setTitle("Privacy Policy");
        }

        // The toolbar becomes the action bar after its title is set, and it gets an up arrow that
        // onOptionsItemSelected handles.
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow closes this screen; other items go to the default handling.
            case android.R.id.home:
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
