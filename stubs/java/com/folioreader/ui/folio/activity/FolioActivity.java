/*
 * Stand-in for FolioReader's FolioActivity, the EPUB reader screen. It opens the book file named
 * by the extra "com.folioreader.epub_asset_path" (a path on the device when "epub_source_type" is
 * SD_CARD) and shows the file's name, or says that the file cannot be found. It renders no pages.
 */
package com.folioreader.ui.folio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;

public class FolioActivity extends Activity {

    public static final String INTENT_EPUB_SOURCE_PATH = "com.folioreader.epub_asset_path";
    public static final String INTENT_EPUB_SOURCE_TYPE = "epub_source_type";

    public enum EpubSourceType {
        SD_CARD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(INTENT_EPUB_SOURCE_PATH);
        EpubSourceType sourceType = (EpubSourceType) getIntent().getSerializableExtra(INTENT_EPUB_SOURCE_TYPE);
        File file = path == null ? null : new File(path);

        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        if (sourceType == EpubSourceType.SD_CARD && file != null && file.isFile()) {
            textView.setText(file.getName());
        } else {
            Log.e("FolioActivity", "cannot open book: " + path);
            textView.setText("Cannot open the book: " + (file == null ? "no file given" : file.getName() + " not found"));
        }
        setContentView(textView);
    }
}
