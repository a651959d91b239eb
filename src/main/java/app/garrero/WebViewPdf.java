package app.garrero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the document of the extra "file" in a WebView: a URL (HomeFragment, CourseDetail,
 * Notification) or a local path of a downloaded file (CourseDetail, Notification).
 */
public class WebViewPdf extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_pdf);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Document");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.web_view);
        // Keeps redirects inside this view instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());

        // The screen must be started with a "file" extra; with no extras or no such string,
        // getExtras or startsWith throws and onCreate fails.
        String file = getIntent().getExtras().getString("file");
        // A local path (e.g. /sdcard/Garrero/act.pdf) becomes a file:// URL.
        if (file.startsWith("/")) {
            webView.loadUrl("file://" + file);
        } else {
            // Any value not starting with "/", such as an http or https URL, is loaded exactly as
            // given.
            webView.loadUrl(file);
        }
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
