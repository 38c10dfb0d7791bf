/*
 * Handles the clicks coming from a drum style dialog, choosing the behaviour by the action number.
 * Action 0 builds a grouped CardPopupMenu of styles. It maps each item id to a style name and
 * marks the dialog's selected style as checked. Action 1 starts or stops the preview. Any other
 * action stops playback, resets the preview icon and removes the dialog's root view from its
 * parent.
 */
package app.score;

import android.content.Context;
import android.view.View;

import com.sc.scorecreator.R;

import app.model.StyleCatalog;
import app.notes.RecordedNotesPlayer;
import app.ui4.MenuItemClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generic click delegator for {@link DrumStyleDialog}. Dispatches on the
 * {@code action} selector.
 */
public final class AccompanimentClickListener implements View.OnClickListener {

   /**
    * Selects the behaviour in onClick: 0 opens the style picker, 1 toggles the preview, and any
    * other value closes the dialog.
    */
   public final int action;
   public final DrumStyleDialog owner;

   public AccompanimentClickListener(DrumStyleDialog owner, int action) {
      this.action = action;
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      switch (action) {
         case 0:
            // Style picker: grouped CardPopupMenu with the recently used
            // styles first, then one group per genre.
            DrumStyleDialog dialog = owner;
            ArrayList styleGroups = dialog.styleGroups;
            Context ctx = dialog.context;
            CardPopupMenu popup = new CardPopupMenu(ctx, view);
            popup.title = ctx.getString(R.string.accompaniment_style);
            HashMap ids = new HashMap();
            ArrayList checkedInts = new ArrayList();
            ArrayList names = dialog.availableStyleNames();
            // Item ids start at 1 and keep counting across every group, so each id is unique and
            // keys exactly one style name in ids.
            int nextId = 1;
            for (Object o : names) {
               String name = (String)o;
               popup.menu.getMenu().add(1, nextId, 0,
                     AccompanimentDialog.getStyleName(ctx, name));
               ids.put(nextId, name);
               // A style that appears both here and in a genre group is checked in both places.
               if (name.equals(dialog.selectedStyle)) checkedInts.add(nextId);
               nextId++;
            }
            // The first list uses group 1 and takes a title only when it is non-empty. Otherwise
            // the first genre group reuses group 1.
            int groupId = 1;
            if (!names.isEmpty()) {
               popup.setGroupTitle(groupId, ctx.getString(
                     R.string.accompaniment_group_recent));
               groupId++;
            }
            // The index gi reads StyleCatalog.GENRES alongside styleGroups, so the two must be in
            // the same order. GENRES must also be at least as long as styleGroups.
            for (int gi = 0; gi < styleGroups.size(); gi++) {
               List group = (List)styleGroups.get(gi);
               // An empty group is skipped before groupId is advanced, so it gets no header and no
               // id.
               if (group.isEmpty()) continue;
               // Section strips only for groups of more than 12 styles that
               // span more than one category.
               ArrayList cats = new ArrayList();
               for (String n : (List<String>)group) {
                  String c = StyleCatalog.getCategory(n);
                  if (c != null && !cats.contains(c)) cats.add(c);
               }
               // For example, 13 styles across 2 categories are sectioned, while 12 styles, or any
               // number in a single category, are not.
               boolean sectioned = group.size() > 12 && cats.size() > 1;
               boolean first = true;
               String lastCat = null;
               for (String n : (List<String>)group) {
                  String c = StyleCatalog.getCategory(n);
                  // A new block opens at the group's first style, and in sectioned groups whenever
                  // the category changes. Styles with a null category stay in the current block.
                  if (first || (sectioned && c != null
                        && !c.equals(lastCat))) {
                     // Each later section gets its own group id, so the popup starts a block with
                     // only its strip. For categories A, A, B the ids are g (genre title plus
                     // strip A) and g+1 (strip B).
                     if (!first) groupId++;
                     if (first) {
                        popup.setGroupTitle(groupId,
                              AccompanimentDialog.getGroupName(ctx,
                                    StyleCatalog.GENRES[gi]));
                     }
                     if (sectioned && c != null) {
                        popup.subgroupTitles.put(groupId,
                              AccompanimentDialog.getSectionName(ctx, c));
                     }
                     lastCat = c;
                     first = false;
                  }
                  popup.menu.getMenu().add(groupId, nextId, 0,
                        AccompanimentDialog.getStyleName(ctx, n));
                  ids.put(nextId, n);
                  if (n.equals(dialog.selectedStyle)) checkedInts.add(nextId);
                  nextId++;
               }
               // Advances past this genre's last block so the next genre does not share its group
               // id.
               groupId++;
            }
            int[] checkedIds = new int[checkedInts.size()];
            for (int i = 0; i < checkedIds.length; i++) {
               checkedIds[i] = ((Integer)checkedInts.get(i)).intValue();
            }
            popup.addCheckedIds(checkedIds);
            // The listener receives the id-to-name map built above, so a clicked item id can be
            // turned back into a style name.
            popup.itemClickListener =
                  new MenuItemClickListener2(7,
                        dialog, ids);
            popup.show();
            return;
         case 1:
            DrumStyleDialog d = owner;
            // While a preview is playing, this stops the player if one exists and resets the icon.
            // Otherwise it starts the preview.
            if (d.previewing) {
               RecordedNotesPlayer p = d.playback;
               if (p != null) p.stopPlayback();
               d.updatePreviewIcon(false);
            } else {
               d.playPreview();
            }
            return;
         default:
            DrumStyleDialog d2 = owner;
            RecordedNotesPlayer p2 = d2.playback;
            // Playback is stopped before the root view is removed, so a preview does not keep
            // sounding after the dialog is gone.
            if (p2 != null) p2.stopPlayback();
            d2.updatePreviewIcon(false);
            d2.parent.removeView(d2.root);
            return;
      }
   }
}
