/*
 * Stand-in for Android-Image-Cropper's CropImageView: an ImageView showing a bitmap whose
 * getCroppedImage() crops it. There is no crop window to drag: with a fixed aspect ratio
 * (1:1, the library's default ratio) the crop is the largest centred rectangle of that ratio,
 * otherwise it is the whole bitmap.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extends ImageView, whereas the library's CropImageView is a FrameLayout holding an image view
 * and a draggable crop overlay.
 */
public class CropImageView extends ImageView {

    /**
     * The ratio is fixed at 1:1 here, while the library lets setAspectRatio change it.
     */
    private static final int ASPECT_RATIO_X = 1;
    private static final int ASPECT_RATIO_Y = 1;

    private Bitmap bitmap;
    private boolean fixedAspectRatio;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** The cropped part of the bitmap, or null when no bitmap is set. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        if (!fixedAspectRatio) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = (int) ((long) width * ASPECT_RATIO_Y / ASPECT_RATIO_X);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * ASPECT_RATIO_X / ASPECT_RATIO_Y);
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
