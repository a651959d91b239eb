/*
 * Clips the NetworkImageView's normal drawing to a centred circle, rebuilding one reused Path on
 * every onDraw.
 */
package app.garrero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView drawn as a circle: the image is clipped to the largest circle that
 * fits the view, centred.
 */
public class CircleImageView extends NetworkImageView {

    private Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side, so the circle fits: a 200 x 100 view gives radius 50, centred at
        // (100, 50).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Save and restore bracket the clip, so it does not carry over into drawing done after
        // this view.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
