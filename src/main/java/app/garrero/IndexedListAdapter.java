/*
 * Builds the section letters once in the constructor from the label list. It then answers the
 * SectionIndexer lookups by scanning labels and sections linearly, with firstLetter as the common
 * key. getView renders each label into a recycled simple_list_item_1 row.
 */
package app.garrero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Shows one text row per label and indexes the rows by the upper-cased first letter of each label,
 * for FastSearchListView's sidebar. The sections are the distinct letters in alphabetical order;
 * a section's position is the first row whose label starts with that letter in either case.
 */
public class IndexedListAdapter extends BaseAdapter implements SectionIndexer {
    Context context;
    LayoutInflater inflater;
    List<String> labels;
    String[] sections;

    public IndexedListAdapter(List<String> labels, Context context) {
        this.labels = labels;
        this.context = context;
        // A TreeSet both removes repeats and sorts: the labels "banana", "Apple" and "avocado"
        // give the sections {"A", "B"}. The sections are fixed here, so later changes to the
        // shared labels list do not update them.
        TreeSet<String> letters = new TreeSet<String>();
        for (String label : labels) {
            letters.add(firstLetter(label));
        }
        sections = letters.toArray(new String[letters.size()]);
    }

    private static String firstLetter(String label) {
        // Every label must be non-null and non-empty; upper-casing follows the device's default
        // locale.
        return label.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched on the first row and reused for every row after it.
        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(labels.get(position));
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < labels.size(); i++) {
            // With the labels above, section 0 ("A") returns position 1, "Apple". A letter with no
            // matching label yields 0.
            if (firstLetter(labels.get(i)).equals(sections[sectionIndex]))
                return i;
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // With the labels above, position 0 ("banana") gives "B" and so section 1.
        String letter = firstLetter(labels.get(position));
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].equals(letter))
                return i;
        }
        return 0;
    }
}
