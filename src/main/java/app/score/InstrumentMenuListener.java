/*
 * Handles three panel buttons: kind 0 resets the suggestion mode, kind 1 turns rich harmony off,
 * and any other kind builds and shows the style popup. The popup first lists recent styles that
 * some section still offers. It then shows each non-empty section of sectionChords as its own
 * group, titled by the genre at the same index. Menu ids count up from 1 across all groups, ids of
 * the current style are checked, and a MenuItemClickListener2 gets the id-to-style map to apply a
 * pick.
 */
package app.score;

import android.content.Context;
import android.view.View;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.model.StyleCatalog;
import app.ui4.MenuItemClickListener2;

public final class InstrumentMenuListener implements View.OnClickListener {

	public final AccompanimentDialog panel;
	public final int kind;

	public InstrumentMenuListener(AccompanimentDialog panel, int kind) {
		this.kind = kind;
		this.panel = panel;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
		case 0:
			this.panel.setSuggestMode(0);
			break;
		case 1:
			this.panel.setRichHarmony(false);
			break;
		default:
			AccompanimentDialog panel = this.panel;
			Context context = panel.context;
			CardPopupMenu popup = new CardPopupMenu(context, view);
			popup.title = context.getString(R.string.accompaniment_style);
			HashMap styleMap = new HashMap();
			ArrayList selectedIds = new ArrayList();
			ArrayList allChords = new ArrayList();
			// All sections are flattened into one list so recent styles can be checked against
			// every offered style.
			Iterator it = panel.sectionChords.iterator();
			while (it.hasNext()) {
				allChords.addAll((List) it.next());
			}
			ArrayList recentStyles = AccompanimentDialog.loadRecentStyles(context);
			int nextId = 1;
			boolean hasRecent = false;
			// recently used styles that are still offered go into group 1
			for (Object recentItem : recentStyles) {
				String recent = (String) recentItem;
				if (allChords.contains(recent)) {
					popup.menu.getMenu().add(1, nextId, 0, AccompanimentDialog.getStyleName(context, recent));
					styleMap.put(nextId, recent);
					if (recent.equals(panel.style)) {
						selectedIds.add(Integer.valueOf(nextId));
					}
					nextId++;
					hasRecent = true;
				}
			}
			int groupIndex = 1;
			// Recent styles use group 1, so sections start at group 2 when any recent style was
			// shown and at group 1 otherwise.
			if (hasRecent) {
				popup.setGroupTitle(1, context.getString(R.string.accompaniment_group_recent));
				groupIndex = 2;
			}
			// si indexes both sectionChords and GENRES, so GENRES needs an entry for every section
			// that has styles.
			int si = 0;
			while (si < panel.sectionChords.size()) {
				List sectionList = (List) panel.sectionChords.get(si);
				if (!sectionList.isEmpty()) {
					ArrayList subCategories = new ArrayList();
					for (String sectionStyle : (List<String>) sectionList) {
						String subCategory = StyleCatalog.getCategory(sectionStyle);
						if (subCategory != null && !subCategories.contains(subCategory)) {
							subCategories.add(subCategory);
						}
					}
					// long sections with several categories are split into subgroups
					boolean useSubCategories = sectionList.size() > 12 && subCategories.size() > 1;
					String lastSubCategory = null;
					boolean firstInSection = true;
					for (String sectionStyle2 : (List<String>) sectionList) {
						String subCategory2 = StyleCatalog.getCategory(sectionStyle2);
						// A group starts at a section's first style and, when subgroups are used,
						// at each change to a new non-null category. For example, categories A, A,
						// B in a long section give groups g and g+1, each with a subgroup title.
						if (firstInSection || useSubCategories && subCategory2 != null && !subCategory2.equals(lastSubCategory)) {
							if (!firstInSection) {
								groupIndex += 1;
							}
							if (firstInSection) {
								popup.setGroupTitle(groupIndex, AccompanimentDialog.getGroupName(context, StyleCatalog.GENRES[si]));
							}
							if (useSubCategories && subCategory2 != null) {
								String subLabel = AccompanimentDialog.getSectionName(context, subCategory2);
								popup.subgroupTitles.put(groupIndex, subLabel);
							}
							firstInSection = false;
							lastSubCategory = subCategory2;
						}
						popup.menu.getMenu().add(groupIndex, nextId, 0, AccompanimentDialog.getStyleName(context, sectionStyle2));
						styleMap.put(nextId, sectionStyle2);
						if (sectionStyle2.equals(panel.style)) {
							selectedIds.add(Integer.valueOf(nextId));
						}
						nextId += 1;
					}
					// Moves to a fresh group after each section, so two sections never share one.
					groupIndex += 1;
				}
				si += 1;
			}
			// A style shown both as recent and in a section gets two ids, and both are checked.
			int[] checkedArray = new int[selectedIds.size()];
			for (int i = 0; i < selectedIds.size(); i += 1) {
				checkedArray[i] = ((Integer) selectedIds.get(i)).intValue();
			}
			popup.addCheckedIds(checkedArray);
			popup.itemClickListener = new MenuItemClickListener2(3, panel, styleMap);
			popup.show();
			break;
		}
	}
}
