/*
 * Adapts a list of group titles and a map of child strings to an expandable list. Group views are
 * bold 16 dp titles; child views are 15 dp text rows whose icon can be hidden. Depending on mode,
 * each group row also shows an edit or a download button. Those buttons report back through
 * GroupButtonListener to the object in callback.
 */
package app.score;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.util.List;
import java.util.Map;

public class GroupedListAdapter extends BaseExpandableListAdapter {
    /**
     * Keyed by the group objects in groups; each value is a List of String children, and every
     * group must have an entry.
     */
    public Map children;
    public Context context;
    public Object callback;
    public List groups;

    public int iconMode;
    public int mode;

    public final boolean hasStableIds(){
        return false;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition){
        return true;
    }

    public final Object getChild(int groupPosition, int childPosition){
        return ((List) children.get(groups.get(groupPosition))).get(childPosition);
    }

    public final Object getGroup(int groupPosition){
        return groups.get(groupPosition);
    }

    /**
     * IDs are plain positions, in line with hasStableIds returning false.
     */
    public final long getChildId(int groupPosition, int childPosition){
        return (long) childPosition;
    }

    public final long getGroupId(int groupPosition){
        return (long) groupPosition;
    }

    public final int getChildrenCount(int groupPosition){
        return ((List) children.get(groups.get(groupPosition))).size();
    }

    public final int getGroupCount(){
        return groups.size();
    }


    public GroupedListAdapter(Context context, List groups, Map children, int mode) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.mode = mode;
        // iconMode 1 keeps the child icon; any other value hides it. The no-argument constructor
        // leaves iconMode 0 and every reference null.
        iconMode = 1;
    }

    public GroupedListAdapter() {}

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            // Recycled rows are reused and a row is inflated only when none is given.
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_item, null);
        }
        if (this.iconMode != 1) {
            view = convertView.findViewById(R.id.imgIcon);
            view.setVisibility(View.GONE);
        }
        TextView textView = convertView.findViewById(R.id.expandedListItem);
        textView.setText(childText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        return convertView;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String title = (String) getGroup(groupPosition);
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_group, null);
        }
        TextView textView = convertView.findViewById(R.id.listTitle);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);

        // Mode 1 shows the edit button and mode 2 the download button. A new listener is bound on
        // every call, so a recycled row reports its current groupPosition.
        switch (this.mode) { // Choose the right button
            case 0:
            default:
                break;
            case 1: {
                View btnEdit = convertView.findViewById(R.id.btnEdit);
                btnEdit.setVisibility(View.VISIBLE);
                btnEdit.setOnClickListener(new GroupButtonListener(this, groupPosition, 0));
                break;
            }
            case 2: {
                View btnDownload = convertView.findViewById(R.id.btnDownload);
                btnDownload.setVisibility(View.VISIBLE);
                btnDownload.setOnClickListener(new GroupButtonListener(this, groupPosition, 1));
                break;
            }

        }

        return convertView;
    }
}
