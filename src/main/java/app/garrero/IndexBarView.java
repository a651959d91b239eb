/*
 * Draws a vertical strip of section labels and turns touches on it into selections. setData must
 * run first, since it supplies the labels, the label indices that fill the strip's slots, the
 * listener, and the paint and margin used in drawing. A press inside the view starts tracking.
 * selectAt then maps each press or drag position to a slot and reports that slot's label index and
 * text to the listener.
 */
package app.garrero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class IndexBarView extends View {

    Context context;

    /**
     * Each entry is an index into labels, and entry i fills the i-th equal slot from the top.
     */
    public ArrayList<Integer> positions;
    ArrayList<String> labels;
    ValueCallback listener;

    Paint paint;
    float margin;

    boolean touching = false;

    /**
     * -1 means no slot is selected; it is reset when a touch ends or leaves the view.
     */
    int selectedIndex = -1;
    float touchY;

    public IndexBarView(Context context) {
        super(context);
        this.context = context;
    }

    public IndexBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public IndexBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public String getLabel(int pos) {
        return labels.get(pos);
    }

    void selectAt(float y) {
        touchY = y;
        // Map the touch position to one of the equally tall section slots
        selectedIndex = (int) ((touchY - this.getTop() - margin) / ((this.getMeasuredHeight() - 2 * margin) / positions.size()));
        // Example: height 600, margin 20 and 5 slots give slots 112 tall, so an offset of 250
        // gives 2.2, truncated to slot 2. The cast truncates toward zero, so offsets up to one
        // slot above the margin also give 0.
        if(selectedIndex>=0 && selectedIndex<positions.size()) {
            int labelIndex = positions.get(selectedIndex);
            String label = labels.get(labelIndex);
            listener.onValueChanged(touchY, labelIndex, label);
        }
    }

    /**
     * The listener argument is stored as the callback, so PinnedHeaderListView is assignable to
     * ValueCallback.
     */
    public void setData(PinnedHeaderListView listener, ArrayList<String> labels, ArrayList<Integer> positions) {
        this.labels = labels;
        this.positions = positions;
        this.listener = listener;
        margin = context.getResources().getDimension(R.dimen.index_bar_view_margin);

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.white));
        paint.setAntiAlias(true);
        paint.setTextSize(context.getResources().getDimension(R.dimen.index_bar_view_text_size));
    }

    /**
     * Only the left edge bounds x, so any touch to its right counts if y lies within the view's
     * height.
     */
    boolean isInside(float x, float y) {
        return x >= getLeft() && y >= getTop() && y <= getTop() + getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With zero or one position, nothing is drawn.
        if(positions != null && positions.size() > 1) {
            float separator = (getMeasuredHeight() - 2 * margin) / positions.size();

            float textHeight = paint.descent() - paint.ascent();
            float textOffset = (separator - textHeight) / 2;

            for(int i = 0; i < positions.size(); i++) {
                float textX = (this.getMeasuredWidth() - paint.measureText(getLabel(positions.get(i)))) / 2;
                canvas.drawText(getLabel(positions.get(i)), textX, margin + i * separator + textOffset + paint.descent(), paint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        switch(me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isInside(me.getX(), me.getY())) {
                    touching = true;
                    selectAt(me.getY());
                    // Returning true keeps the following move and up events coming to this view.
                    return true;
                } else {
                    selectedIndex = -1;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if(touching){
                    touching = false;
                    selectedIndex = -1;
                    return true;
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if(touching) {
                    if(isInside(me.getX(), me.getY())) {
                        selectAt(me.getY());
                        return true;
                    } else {
                        // The touch stays active, so dragging back inside resumes selecting.
                        selectedIndex = -1;
                    }
                }
                return false;
        }
        return false;
    }
}
