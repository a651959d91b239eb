/*
 * Shows one text box and a send button under a toolbar. Tapping send builds a mail intent with a
 * fixed subject and the box's text as the body, then starts it, leaving this screen open behind
 * the mail app.
 */
package app.garrero;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Feedback form (HelpFragment): the typed text is handed to a mail app, addressed to the support
 * address the app names elsewhere (LoginActivity).
 */
public class UserFeedback extends AppCompatActivity {

    EditText feedbackField;
    TextView sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Feedback");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feedbackField = (EditText) findViewById(R.id.feedback_text);
        sendButton = (TextView) findViewById(R.id.send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: address reaches mail apps only.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                // The text is read at tap time and may be empty, since nothing checks it before
                // sending.
                intent.putExtra(Intent.EXTRA_TEXT, feedbackField.getText().toString());
                // Each tap starts a new draft; the screen stays open, so the user returns to the
                // typed text afterwards.
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
