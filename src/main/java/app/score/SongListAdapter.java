/*
 * Expandable list adapter whose groups are song folder names and whose children are file names.
 * Each child row shows the name and, once ready, a summary of the file. Summaries are cached in
 * XmlScoreReader.summaryCache by path and lastModified, and a missing or stale one is loaded by a
 * SongSummaryTask on XmlScoreReader.worker. Group rows show an open or closed folder icon and an
 * edit button.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.ui3.AppSettings;
import app.model.DispatchAdapter;
import app.loops.SongSummaryTask;
import app.loops.XmlScoreReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class SongListAdapter extends GroupedListAdapter {

	public final LayoutInflater inflater;
	public boolean highlighted;

	public SongListAdapter(Context context, ArrayList groups, HashMap children) {
		super(context, groups, children, 1);
		inflater = LayoutInflater.from(context);
	}

	@Override public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field below is set on each call. setText with a null summary
		// clears text left from another row.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_song, parent, false);
		String name = (String) getChild(groupPosition, childPosition);
		((android.widget.TextView) convertView.findViewById(R.id.expandedListItem)).setText(name);
		String folder = (String) groups.get(groupPosition);
		DispatchAdapter callback = new DispatchAdapter(this, 22);
		// File.lastModified returns 0 for a missing file, and that 0 still serves as the cache key
		// value.
		File file = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs/" + folder + "/" + name);
		String path = file.getPath();
		long lastModified = file.lastModified();
		// A cached summary is used while the file is unchanged; otherwise one is loaded in the background
		String summary = null;
		boolean startLoading = false;
		HashMap cache = XmlScoreReader.summaryCache;
		// summaryCache and pendingKeys are both read and changed under the cache's lock.
		synchronized (cache) {
			Object[] entry = (Object[]) cache.get(path);
			// An entry is an Object[] of summary and Long lastModified. Example: after the file is
			// saved again its timestamp changes, the entry no longer matches, and a new load is
			// queued.
			if (entry != null && ((Long) entry[1]).longValue() == lastModified) {
				summary = (String) entry[0];
			} else {
				ArrayList pending = XmlScoreReader.pendingKeys;
				// pendingKeys stops a path from being queued twice while its load is still
				// running, however often the row is bound.
				if (!pending.contains(path)) {
					pending.add(path);
					startLoading = true;
				}
			}
		}
		if (startLoading)
			XmlScoreReader.worker.execute(new SongSummaryTask(lastModified, file, path, callback));
		android.widget.TextView lblSummary = (android.widget.TextView) convertView.findViewById(R.id.lblSummary);
		lblSummary.setText(summary);
		lblSummary.setVisibility(summary != null && !summary.isEmpty() ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the separator's space in the last row, where GONE would remove it.
		convertView.findViewById(R.id.separator).setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	@Override public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_group_song_folder, parent, false);
		((TextView) convertView.findViewById(R.id.listTitle)).setText((String) groups.get(groupPosition));
		((ImageView) convertView.findViewById(R.id.imgFolder)).setImageResource(isExpanded ? R.drawable.ic_songs_folder_open : R.drawable.ic_songs_folder);
		convertView.findViewById(R.id.folderCard).setActivated(isExpanded);
		((ImageButton) convertView.findViewById(R.id.btnEdit)).setOnClickListener(new GroupButtonListener(this, groupPosition, 2));
		return convertView;
	}
}
