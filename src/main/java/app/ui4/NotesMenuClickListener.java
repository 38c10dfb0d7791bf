/*
 * Handles taps on controls in NotesEditingActivity, with mode fixed when the listener is made.
 * Mode 0 builds and shows the guitar barre popup, and its choice returns to the activity as a fret
 * index through MenuItemClickListener. Mode 1 opens the drum notation tutorial. Mode 5 marks the
 * tapped view as selected and refreshes the controls. Modes 2, 3, 4 and every other mode call
 * onToolbarAction, which takes no argument, so those buttons all run the same action.
 */
package app.ui4;

import android.view.View;

import app.dialog.HelpCardDialog;
import app.score.CardPopupMenu;
import app.ui3.CapoFormatter;
import com.sc.scorecreator.NotesEditingActivity;
import com.sc.scorecreator.R;

public final class NotesMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final NotesEditingActivity activity;
    public NotesMenuClickListener(NotesEditingActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(View view) {
        NotesEditingActivity ownerActivity = activity;
        switch (mode) {
        case 0:
            CardPopupMenu popupMenu = new CardPopupMenu(ownerActivity, view);
            popupMenu.title = ownerActivity.getString(R.string.guitar_barre);
            // Item id 1 means no barre, ids 2..13 stand for frets 1..12.
            popupMenu.menu.getMenu().add(0, 1, 0, "\u2014");
            // This adds twelve fret items, with ids 2 to 13, each labelled "C " plus
            // CapoFormatter's text for that fret.
            for (int i = 1; i <= 12; i++) {
                popupMenu.menu.getMenu().add(0, i + 1, 0, "C " + CapoFormatter.format(i));
            }
            // barreFret 0 checks id 1 (no barre) and fret 5 checks id 6. A fret above 12 passes 0,
            // which matches no item, so nothing is checked.
            popupMenu.addCheckedIds(ownerActivity.barreFret > 12 ? 0 : ownerActivity.barreFret + 1);
            // With mode 0 the listener casts the activity to IndexCallback2 and passes the item id
            // minus one, for example 6 becomes fret 5.
            popupMenu.itemClickListener = new MenuItemClickListener(ownerActivity, 0);
            popupMenu.show();
            break;
        case 1:
            // Opens the Drum_notation.html page from the Notes&Chords tutorials, with a localized
            // title.
            HelpCardDialog.showTutorial(ownerActivity, "Notes&Chords", "Drum_notation.html", ownerActivity.getString(R.string.drum_help));
            break;
        case 2:
            ownerActivity.onToolbarAction();
            break;
        case 3:
            ownerActivity.onToolbarAction();
            break;
        case 4:
            ownerActivity.onToolbarAction();
            break;
        case 5:
            // The view is marked selected first, so refreshControls draws the new selection.
            ownerActivity.setSelectedButton(view);
            ownerActivity.refreshControls();
            break;
        default:
            ownerActivity.onToolbarAction();
            break;
        }
    }
}
