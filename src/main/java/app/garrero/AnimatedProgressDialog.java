/*
 * Shows a progress dialog built from a custom layout holding a frame animation, which starts when
 * the dialog is shown and stops when it is dismissed.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

public class AnimatedProgressDialog extends ProgressDialog {
    private AnimationDrawable animation;
    public AnimatedProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        animation.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_progress_dialog);
        ImageView imageView = (ImageView) findViewById(R.id.animation);
        imageView.setBackgroundResource(R.drawable.custom_progress_dialog_animation);
        this.animation = (AnimationDrawable) imageView.getBackground();
    }

    @Override
    public void show() {
        // super.show() runs first because showing creates the dialog and calls onCreate the first
        // time, and onCreate assigns animation before start is called.
        super.show();
        animation.start();
    }
}
