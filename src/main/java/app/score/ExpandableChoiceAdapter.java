/*
 * Supplies rows for an expandable list of string choices, using the group titles and the map of
 * child lists held by GroupedListAdapter. Group rows show the title plus a chevron turned by
 * expansion state, and child rows are plain text views indented from the start edge. Rows are
 * inflated only when the list offers no view to recycle. The selected group and child indices sit
 * in public fields that both start at 0; this adapter never reads them itself.
 */
package app.score;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui4.LocalizedBaseActivity;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ExpandableChoiceAdapter extends GroupedListAdapter {

    public int selectedGroup;
    public int selectedChild;

    public ExpandableChoiceAdapter(LocalizedBaseActivity localizedBaseActivity,
                                   ArrayList<String> groups,
                                   HashMap<String, ArrayList<String>> children) {
        selectedGroup = 0;
        selectedChild = 0;
        this.context = localizedBaseActivity;
        this.groups = groups;
        this.children = children;
        inflater = LayoutInflater.from(localizedBaseActivity);
        float density = localizedBaseActivity.getResources().getDisplayMetrics().density;
        // Converts the 36dp indent to pixels once; at density 2.0 this gives 72 px.
        indentPx = Math.round(density * 36);
    }

    public final LayoutInflater inflater;
    public final int indentPx;

    @Override
    public View getChildView(int gr, int ch, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated with attachToRoot false so the list adds the row itself; the indent is
            // applied only to fresh views, and recycled ones already carry it.
            view = inflater.inflate(R.layout.list_item_choice, viewGroup, false);
            int paddingTop = view.getPaddingTop();
            int paddingEnd = view.getPaddingEnd();
            int paddingBottom = view.getPaddingBottom();
            // Only the start padding is replaced, so the layout's top, end and bottom padding
            // survive, and in right-to-left layouts the indent lands on the right.
            view.setPaddingRelative(indentPx, paddingTop, paddingEnd, paddingBottom);
        }
        ((TextView) view).setText((String) getChild(gr, ch));
        // The child layout's root must be a TextView, or the cast above fails.
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean expanded, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_group_choice, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.listTitle)).setText((String) groups.get(groupPosition));
        View chevron = view.findViewById(R.id.imgChevron);
        // Set on every call, so a recycled group view never keeps a stale angle: 90 degrees when
        // expanded, 0 when collapsed.
        chevron.setRotation(expanded ? 90 : 0);
        return view;
    }
}
