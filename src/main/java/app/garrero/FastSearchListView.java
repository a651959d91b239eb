/*
 * A ListView that draws a strip of section labels on its right edge and scrolls to the section
 * under the finger. The labels come from the adapter's SectionIndexer when setAdapter is called.
 * onDraw computes the strip's position and the height of each section, and onTouchEvent uses those
 * values, so a touch is handled correctly only after a draw that follows setAdapter. A touch in
 * the strip sets currentSection, which is drawn as a large overlay in the middle of the list, and
 * a lift schedules HideHandler to hide that overlay.
 */
package app.garrero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class FastSearchListView extends ListView {
    private float sideBarX;
    private float sideBarWidth;
    /**
     * Strip width in dp, scaled by density when drawn; the raw value doubled, 40, is also used as
     * the overlay text size in pixels.
     */
    private static int sideBarDp = 20;
    private String currentSection;
    private String[] sections;
    private int sectionHeight;
    private boolean showOverlay = true;
    private Handler hideHandler;
    private Context context;

    public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public FastSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FastSearchListView(Context context, String orderBy) {
        super(context);
        this.context = context;
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For example, a density of 2 gives a 40 px strip, and a 1080 px wide view with no padding
        // puts it at x = 1040.
        sideBarWidth = sideBarDp * getDensity(context);
        sideBarX = getWidth() - getPaddingRight() - sideBarWidth;
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setAlpha(100);
        canvas.drawRect(sideBarX, getPaddingTop(), sideBarX + sideBarWidth,
                getHeight() - getPaddingBottom(), backgroundPaint);

        // Integer division: 1000 px of height with 26 sections gives 38 px each, so leftover
        // pixels sit below the last label.
        sectionHeight = (getHeight() - getPaddingTop() - getPaddingBottom())
                / sections.length;
        Paint textPaint = new Paint();
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(sideBarWidth / 2);
        for (int i = 0; i < sections.length; i++) {
            // Each label's baseline sits at the bottom of its slot, and it is inset by half the
            // text size from the strip's left edge.
            canvas.drawText(
                    sections[i].toUpperCase(),
                    sideBarX + textPaint.getTextSize() / 2,
                    getPaddingTop() + sectionHeight * (i + 1), textPaint);
        }

        if (showOverlay & currentSection != null && !currentSection.equals("")) {
            Paint textOverlayPaint = new Paint();
            textOverlayPaint.setColor(Color.DKGRAY);
            textOverlayPaint.setTextSize(sideBarDp * 2);
            canvas.drawText(currentSection.toUpperCase(),
                    getWidth() / 2, getHeight() / 2,
                    textOverlayPaint);
        }
    }

    // Keeps a touched section index inside the sidebar's sections
    private int clampSection(int sectionIndex) {
        // A touch above the top padding gives a negative index and one below the last slot gives
        // an index at or past the end; both are pulled back to the nearest section.
        if (sectionIndex < 0)
            return 0;
        if (sectionIndex >= sections.length)
            return sections.length - 1;
        return sectionIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int sectionIndex;
        float eventX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the strip go to the normal list handling.
                if (eventX < sideBarX)
                    return super.onTouchEvent(event);
                // A new sidebar touch shows the overlay again and drops a hide still pending.
                showOverlay = true;
                if (hideHandler != null)
                    hideHandler.removeMessages(0);
                sectionIndex = clampSection((int) Math.floor((event.getY() - getPaddingTop())
                        / sectionHeight));
                currentSection = sections[sectionIndex];
                // The cast requires the adapter to implement SectionIndexer, the same adapter
                // whose sections were read in setAdapter.
                setSelection(((SectionIndexer) getAdapter())
                        .getPositionForSection(sectionIndex));
                break;
            case MotionEvent.ACTION_UP:
                // Hides the overlay 30 seconds after lift; the next sidebar touch shows it again.
                if (hideHandler == null)
                    hideHandler = new HideHandler();
                hideHandler.sendEmptyMessageDelayed(0, 30000L);
                // A lift left of the sidebar ends the list's own gesture, such as an item tap.
                if (eventX < sideBarX)
                    return super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (eventX < sideBarX)
                    return super.onTouchEvent(event);
                // For example, y = 100 below the top padding with sectionHeight 38 gives
                // floor(2.63) = 2, the third section.
                sectionIndex = clampSection((int) Math.floor((event.getY() - getPaddingTop()) / sectionHeight));
                currentSection = sections[sectionIndex];
                setSelection(((SectionIndexer) getAdapter())
                        .getPositionForSection(sectionIndex));
                break;
        }
        // Sidebar touches, and actions other than down, move and up, are consumed here and never
        // reach the ListView.
        return true;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // sections is only assigned when the adapter is a SectionIndexer.
        if (adapter instanceof SectionIndexer)
            sections = (String[]) ((SectionIndexer) adapter).getSections();
    }

    /**
     * Created during a touch event, so it is bound to that thread's Looper, the UI thread, and may
     * change view state there.
     */
    private class HideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showOverlay = false;
            // Redraws the view so that the overlay disappears.
            invalidate();
        }
    }
}
