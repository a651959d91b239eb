package app.garrero;

import android.view.View;

/**
 * Lets a caller pick a view type per position and fill a view.
 */
public interface ItemViewBinder {

    int getViewType(int position);

    /**
     * view is the view to fill with the data at position.
     */
    void bindView(View view, int position);

}
