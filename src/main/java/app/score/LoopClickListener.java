/*
 * Handles clicks on a loop row, and the kind code chooses the action. Kind 0 stops the preview
 * when the clicked loop is already previewing; otherwise it selects the loop if it is new and
 * starts a preview. Any other kind toggles the loop's name in the "loops.favourites" list, stored
 * as newline-joined names. The list is saved to the "scorecreator" SharedPreferences, or to
 * LoopCatalog.memoryPrefs when AppSettings.appContext is null, and the dialog's list is then
 * refreshed.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.model.LoopCatalog;
import app.model.LoopInfo;
import app.ui3.AppSettings;

import java.util.ArrayList;

public final class LoopClickListener implements View.OnClickListener {
    /**
     * 0 toggles preview and selection; any other value toggles the favourite.
     */
    public final int kind;
    public final LoopListAdapter adapter;
    public final LoopInfo loop;

    public LoopClickListener(LoopListAdapter adapter, LoopInfo loop, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.loop = loop;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                LoopInfo l = this.loop;
                LoopLibraryDialog ctx = (LoopLibraryDialog) this.adapter.source;
                // Clicking the loop that is already previewing only stops the preview and leaves
                // the selection as it is.
                if (l.loopName.equals(ctx.previewingLoopId)) {
                    ctx.stopPreview();
                    break;
                } else {
                    LoopInfo sel = ctx.selectedLoop;
                    // Hiding the keyboard and refreshing the options happen only when no loop or a
                    // different loop was selected; the preview starts in both cases.
                    if (sel == null || !l.loopName.equals(sel.loopName)) {
                        ctx.hideKeyboard();
                        ctx.selectedLoop = l;
                        ctx.refreshOptions();
                    }
                    ctx.previewLoop(l);
                }
                break;
            }
            default: {
                LoopInfo l = this.loop;
                LoopLibraryDialog ctx = (LoopLibraryDialog) this.adapter.source;
                String name = l.loopName;
                // The list is read twice: once to test membership and once as the copy to edit.
                // Removing first and then re-adding only if absent toggles the name, for example
                // [a,b] with b gives [a], and with c gives [a,b,c].
                boolean wasFavourite = LoopCatalog.readRecentList("loops.favourites").contains(name);
                ArrayList<String> old = LoopCatalog.readRecentList("loops.favourites");
                old.remove(name);
                if (!wasFavourite) {
                    old.add(name);
                }
                String stored = String.join("\n", old);
                Context context = AppSettings.appContext;
                // With no app context the joined string goes only to the in-memory map.
                SharedPreferences prefs = context != null ? context.getSharedPreferences("scorecreator", 0) : null;
                if (prefs != null) {
                    prefs.edit().putString("loops.favourites", stored).apply();
                } else {
                    LoopCatalog.memoryPrefs.put("loops.favourites", stored);
                }
                // Filter mode 2 rebuilds the whole list; other modes only redraw the current rows.
                if (ctx.filterMode == 2) {
                    ctx.refreshList();
                } else {
                    ctx.loopAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
