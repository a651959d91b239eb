/*
 * A ListView that draws up to three extra views over its rows: a pinned section header, an index
 * bar along the right edge and a preview label beside the bar. These views are not added as normal
 * children: onMeasure sizes them, onLayout places them and dispatchDraw paints them after the
 * rows. The adapter must be a SectionedListAdapter, which provides view types and binds the
 * header. Touches go to the index bar first; the bar reports back through onValueChanged, which
 * scrolls the list and sets the preview text and its vertical position.
 */
package app.garrero;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PinnedHeaderListView extends ListView implements ValueCallback {

    View pinnedHeaderView;
    View indexBarView;
    View previewView;
    /**
     * Set only by the cast in setAdapter, so an adapter that is not a SectionedListAdapter throws
     * ClassCastException there.
     */
    ItemViewBinder sectionProvider;
    int pinnedHeaderWidth;
    int pinnedHeaderHeight;
    int indexBarWidth;
    int indexBarHeight;
    /**
     * Y position reported by the index bar; onLayout centres the preview on it.
     */
    float previewOffsetY;
    int previewWidth;
    int previewHeight;
    boolean pinnedHeaderVisible = true;
    /**
     * Starts hidden; onTouchEvent turns it on while the index bar handles the touch.
     */
    boolean previewVisible = false;
    boolean indexBarVisible = true;
    /**
     * Read from resources in setIndexBarView; used as the inset on the bar's top, right and bottom
     * sides.
     */
    int indexBarMargin;
    Context context;

    public PinnedHeaderListView(Context context) {
        super(context);
        this.context=context;
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
    }

    private void setPreviewTextVisibility(Boolean visible){

        if (visible) {
            previewVisible = true;
        } else {
            previewVisible = false;
        }

    }

    @Override
    public void onValueChanged(float yPosition, int itemPosition, String previewText) {
        // Only stored here; the preview moves on the next onLayout.
        this.previewOffsetY = yPosition;

        if(previewView instanceof TextView){
            ((TextView)previewView).setText(previewText);
        }

        // Set List View Item Selection to the same position on IndexBar View Item Selection
        setSelection(itemPosition);
    }

    /**
     * The view type of the first visible row decides the header: 0 hides it, 1 pins it at the top,
     * 2 pushes it up as that row scrolls away. Example for type 2: header height 40 and first-row
     * bottom 25 give y = -15, so the header spans -15 to 25 and its bottom stays level with the
     * row's bottom. Any other type leaves visibility unchanged.
     */
    public void updatePinnedHeader(int firstVisibleItem) {
        if (pinnedHeaderView == null) {
            return;
        }

        int viewType   = sectionProvider.getViewType(firstVisibleItem);

        switch (viewType) {
            case 0:
                pinnedHeaderVisible = false;
                break;

            case 1:
                // Re-laid out only when it has moved, so steady scrolling within a section only
                // rebinds it.
                if (pinnedHeaderView.getTop() != 0) {
                    pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
                }
                sectionProvider.bindView(pinnedHeaderView, firstVisibleItem);
                pinnedHeaderVisible = true;
                break;

            case 2:

                // Needs at least one child on screen; getChildAt(0) is the first visible row.
                int bottom     = getChildAt(0).getBottom();
                int headerHeight = pinnedHeaderView.getHeight();
                int y;
                if (bottom < headerHeight) {
                    y = (bottom - headerHeight);
                } else {
                    y = 0;
                }
                if (pinnedHeaderView.getTop() != y) {
                    pinnedHeaderView.layout(0, y, pinnedHeaderWidth, pinnedHeaderHeight + y);
                }
                sectionProvider.bindView(pinnedHeaderView, firstVisibleItem);
                pinnedHeaderVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so the three overlays end up on top of them.
        super.dispatchDraw(canvas);

        // Draw the header, index bar and preview text on top of the list.
        if (pinnedHeaderView != null && pinnedHeaderVisible) {
            drawChild(canvas, pinnedHeaderView, getDrawingTime());
        }
        if (indexBarView != null && indexBarVisible) {
            drawChild(canvas, indexBarView, getDrawingTime());
        }
        if (previewView != null && previewVisible) {
            drawChild(canvas, previewView, getDrawingTime());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (pinnedHeaderView != null) {
            // Resetting to the top first means a type-1 row finds it already in place and only a
            // type-2 row moves it.
            pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
            updatePinnedHeader(getFirstVisiblePosition());
        }

        if (indexBarView != null && indexBarVisible) {
            Log.e("mPreviewVisibilitya",previewVisible+"");
            // Example: measured width 1080, margin 8 and bar width 40 give left 1032 and right
            // 1072; the bar spans the full height minus the margin at top and bottom.
            indexBarView.layout(
                    getMeasuredWidth() - indexBarMargin-indexBarWidth,
                    indexBarMargin,
                    getMeasuredWidth()-indexBarMargin,
                    getMeasuredHeight() - indexBarMargin);
        }

        if (previewView != null && previewVisible) {
            // The preview's right edge touches the bar's left edge, and it is centred on
            // previewOffsetY: an offset of 300 with height 100 gives top 250 and bottom 350. This
            // line needs indexBarView to be set whenever the preview is visible.
            previewView.layout(indexBarView.getLeft() - previewWidth , (int)previewOffsetY-previewHeight/2, indexBarView.getLeft(), (int)(previewOffsetY-previewHeight/2)+previewHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlays are measured with the list's own specs and their sizes cached for onLayout;
        // the preview is only measured while visible, so otherwise it keeps its last sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderView != null) {
            measureChild(pinnedHeaderView,widthMeasureSpec, heightMeasureSpec);
            pinnedHeaderWidth = pinnedHeaderView.getMeasuredWidth();
            pinnedHeaderHeight = pinnedHeaderView.getMeasuredHeight();
        }
        if (indexBarView != null  && indexBarVisible) {
            measureChild(indexBarView, widthMeasureSpec, heightMeasureSpec);
            indexBarWidth = indexBarView.getMeasuredWidth();
            indexBarHeight = indexBarView.getMeasuredHeight();
        }
        if (previewView != null && previewVisible) {
            measureChild(previewView,widthMeasureSpec, heightMeasureSpec);
            previewWidth = previewView.getMeasuredWidth();
            previewHeight = previewView.getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled;

        // The bar sees the event first; if it consumes it, the list does not scroll and the
        // preview flag is set. Otherwise the flag is cleared and the list handles the touch.
        if(indexBarView != null && indexBarView.onTouchEvent(ev)){
            setPreviewTextVisibility(true);
            handled = true;
        }else{
            setPreviewTextVisibility(false);
            handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Cast before super.setAdapter so sectionProvider is already set when the new adapter
        // triggers layout.
        sectionProvider = (SectionedListAdapter) adapter;
        super.setAdapter(adapter);
    }

    public void setIndexBarView(View indexBarView) {
        indexBarMargin = (int) context.getResources().getDimension(R.dimen.index_bar_view_margin);
        this.indexBarView = indexBarView;
    }

    public void setIndexBarVisibility(Boolean visible){

        if (visible) {

            indexBarVisible = true;

        } else {

            indexBarVisible = false;

        }

    }

    /**
     * While a header view is set, the list draws no fading edge.
     */
    public void setPinnedHeaderView(View pinnedHeaderView) {
        this.pinnedHeaderView = pinnedHeaderView;
        if (this.pinnedHeaderView != null) {
            setFadingEdgeLength(0);
        }
    }

    public void setPreviewView(View previewView) {
        this.previewView = previewView;
    }
}
