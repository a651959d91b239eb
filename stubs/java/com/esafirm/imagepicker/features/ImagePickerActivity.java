/*
 * Stand-in for esafirm's ImagePickerActivity: lists the image files (.jpg, .jpeg, .png) on the
 * device's external storage, at its top level and anywhere under DCIM and Pictures, and returns
 * the one tapped as its result (RESULT_OK). Back returns RESULT_CANCELED.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ImagePickerActivity extends Activity {

    List<File> imageFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra(ImagePicker.EXTRA_TITLE) != null) {
            setTitle(getIntent().getStringExtra(ImagePicker.EXTRA_TITLE));
        }

        // Scans the file system directly instead of querying MediaStore as the library's picker
        // does, so images outside the top level, DCIM and Pictures never appear.
        File root = Environment.getExternalStorageDirectory();
        addImages(root, false);
        addImages(new File(root, Environment.DIRECTORY_DCIM), true);
        addImages(new File(root, Environment.DIRECTORY_PICTURES), true);

        List<String> names = new ArrayList<String>();
        for (File file : imageFiles) {
            names.add(file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1));
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(imageFiles.get(position).getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.EXTRA_IMAGE_PATHS, paths));
                finish();
            }
        });
        setContentView(listView);
    }

    private void addImages(File directory, boolean recursive) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    addImages(file, true);
                }
            } else if (isImage(file.getName())) {
                imageFiles.add(file);
            }
        }
    }

    private static boolean isImage(String name) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png");
    }
}
