/*
 * Adapts a flat list of strings for a list view; the indices in sectionPositions mark the header
 * rows. Header rows use their own layout and are disabled. getSectionIndex finds an item's header
 * by looking for an item equal to the item's upper-cased first letter. getViewType and bindView
 * serve a pinned header: one classifies a position as header, inner or last of its section, and
 * the other writes that section's header text. Both overwrite the shared sectionIndex and
 * nextSectionStart fields. Filtering is handed to the hosting Glossary.
 */
package app.garrero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SectionedListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, Filterable, ItemViewBinder {
    Context context;
    /**
     * Scratch values that each getViewType and bindView call overwrites. They are read only inside
     * the call that set them.
     */
    int sectionIndex = 0;
    int nextSectionStart = 0;

    ArrayList<String> items;
    ArrayList<Integer> sectionPositions;
    LayoutInflater inflater;

    public SectionedListAdapter(Context context, ArrayList<String> items,
                                ArrayList<Integer> sectionPositions) {
        this.context = context;
        this.items = items;
        this.sectionPositions = sectionPositions;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Example with sectionPositions [0, 4, 9]: position 8 lies in the section at 4, the next start
     * is 9, and 8 == 9 - 1, so it returns 2. Position 10 lies in the last section, where the next
     * start is that section's own 9, so it returns 1. Headers, negative positions and an empty
     * adapter return 0.
     */
    @Override
    public int getViewType(int position) {
        if (getCount() == 0 || position < 0
                || sectionPositions.indexOf(position) != -1) {
            return 0;
        }
        sectionIndex = getSectionIndex(position);
        nextSectionStart = getNextSectionStart(sectionIndex);
        if (nextSectionStart == -1)
            return 1;
        if (position == nextSectionStart - 1) {
            // this is the last item in a section
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * The view must be a TextView. It gets the header text of the position's section, so "apple"
     * finds the item "A" and shows it. With no such header the index is -1, and items.get throws.
     */
    @Override
    public void bindView(View view, int position) {
        TextView titleView = (TextView) view;
        sectionIndex = getSectionIndex(position);
        titleView.setText(items.get(sectionIndex));
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which disables the header rows.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * An empty string at the position makes substring throw. The result is -1 when no item equals
     * the upper-cased letter.
     */
    public int getSectionIndex(int position) {
        String character = items.get(position).substring(0, 1).toUpperCase(Locale.getDefault());
        return items.indexOf(character);
    }

    /**
     * If sectionIndex is not in sectionPositions, indexOf gives -1 and the first header start is
     * returned. For the last section its own start comes back.
     */
    public int getNextSectionStart(int sectionIndex) {
        int position = sectionPositions.indexOf(sectionIndex);
        if (position + 1 < sectionPositions.size()) {
            return sectionPositions.get(position + 1);
        } else {
            return sectionPositions.get(position);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // The context must be a Glossary, or the cast throws a ClassCastException. The filter is
        // an inner class bound to that instance.
        return ((Glossary) context).new WordFilter();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Equal strings hash alike, so duplicate items share an id.
        return items.get(position).hashCode();
    }

    /**
     * Headers are type 1 and rows type 0. This must stay within the count of 2 that
     * getViewTypeCount returns, so a reused convertView always has the matching layout.
     */
    @Override
    public int getItemViewType(int position) {
        return sectionPositions.contains(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Both layouts must contain R.id.row_title. The holder saves a findViewById call each time
        // a view is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.row_view, null);
                    break;

                case 1:
                    convertView = inflater.inflate(R.layout.section_row_view, null);
                    break;

                default:
                    break;
            }
            viewHolder.titleView = (TextView) convertView
                    .findViewById(R.id.row_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.titleView.setText(items.get(position));
        return convertView;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return !sectionPositions.contains(position);
    }


    /**
     * Passes the first visible position on, so a PinnedHeaderListView can update its header; other
     * list views are ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public static class ViewHolder {
        public TextView titleView;
    }

}
