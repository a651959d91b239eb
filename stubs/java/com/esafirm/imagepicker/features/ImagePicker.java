/*
 * Stand-in for esafirm's ImagePicker: starts ImagePickerActivity for result from a fragment and
 * reads the picked images from its result. The stand-in picker returns the one image tapped and
 * offers no camera, so multi(), limit() and showCamera() change nothing.
 */
package com.esafirm.imagepicker.features;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    static final String EXTRA_TITLE = "com.esafirm.imagepicker.TITLE";
    static final String EXTRA_IMAGE_PATHS = "com.esafirm.imagepicker.IMAGE_PATHS";

    private final Fragment fragment;
    private String title;

    private ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only a Fragment can start the picker here; the library's ImagePicker.create also has an
     * Activity overload.
     */
    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(fragment);
    }

    public ImagePicker imageTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker multi() {
        return this;
    }

    public ImagePicker limit(int count) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ImagePickerActivity.class);
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The images picked, as returned by ImagePickerActivity; empty when there are none. */
    public static List<Image> getImages(Intent intent) {
        ArrayList<Image> images = new ArrayList<Image>();
        if (intent == null || intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS) == null) {
            return images;
        }
        for (String path : intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS)) {
            images.add(new Image(path));
        }
        return images;
    }
}
