/*
 * Shows a fixed list of terms in an indexed list: the terms are sorted without regard to case and
 * handed to an IndexedListAdapter on the layout's FastSearchListView, with fast scrolling turned
 * on.
 */
package app.garrero;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndexedList extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("IndexedList","v2");
        // The layout must be set before findViewById, which looks up the list view inside it.
        setContentView(R.layout.index_layout);

        // Hard-coded labels, sorted before display
        List<String> labels = new ArrayList<String>();
        // The order of adding does not matter because the list is sorted afterwards, so "ante
        // meridian" ends up after "accountant". Trailing spaces are kept and take part in the
        // sort: "abandon " comes before "abandonment" because a space sorts before "m".
        labels.add("ante meridian");
        labels.add("abandon ");
        labels.add("abandonment");
        labels.add("abate");
        labels.add("abet");
        labels.add("abolish");
        labels.add("absence ");
        labels.add("abutting");
        labels.add("accountant");
        labels.add("bachelor");
        labels.add("bad debt");
        labels.add("baffle");
        labels.add("balance sheet");
        labels.add("barge ");
        labels.add("cabinet ");
        labels.add("cable ");
        labels.add("dacoit ");
        labels.add("dacoity ");
        labels.add("each");
        labels.add("earn ");
        labels.add("fabricate");
        labels.add("face value");
        labels.add("gangway");
        labels.add("gaoler");
        labels.add("habit ");
        labels.add("habitual");
        labels.add("ibidem ");
        labels.add("identical");
        labels.add("jail");
        labels.add("jettison");
        labels.add("Kabuliyat");
        labels.add("kaolin");
        labels.add("labour");
        labels.add("labourer");
        labels.add("Machine ");
        labels.add("machinery");
        labels.add("named");
        labels.add("namely");
        labels.add("Oath");
        labels.add("obedience");
        labels.add("painter ");
        labels.add("painting");
        labels.add("qualification ");
        labels.add("qualified ");
        labels.add("quantum");
        labels.add("race ");
        labels.add("raid ");
        labels.add("sabotage");
        labels.add("safe");
        labels.add("salaried");
        labels.add("salary");
        labels.add("tacking");
        // Sorted without regard to case, so "Kabuliyat", "Machine " and "Oath" stand among the
        // other labels of their letter.
        Collections.sort(labels, String.CASE_INSENSITIVE_ORDER);
        // The adapter receives the sorted list, so its positions follow the sorted order.
        FastSearchListView listView = (FastSearchListView) findViewById(R.id.listview);
        listView.setAdapter(new IndexedListAdapter(labels, this));
        listView.setFastScrollEnabled(true);
    }


}
