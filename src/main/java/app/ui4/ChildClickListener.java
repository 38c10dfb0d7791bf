/*
 * Handles taps on child rows of an expandable list for three screens. In the two instrument
 * choosers, the group position picks one of twelve InstrumentTables arrays and the child position
 * indexes into that array. The chosen instrument is stored on the activity and written into the
 * label and the instrument slot of the track being edited, and then the chooser layout is hidden.
 * In the songs list, the tapped folder and song are recorded in the fragment and in AppSettings,
 * and a popup menu for that song opens.
 */
package app.ui4;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.billing.TypedHolder;
import app.model.InstrumentTables;
import app.score.CardPopupMenu;
import app.score.PopupDismissListener;
import app.score.SongMenuListener;
import app.score.SongsFragment;
import app.ui3.AppSettings;
import app.view.FormViewUtils;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongInfoEditingActivity;

import java.util.List;

/**
 * target is cast by mode, so its runtime type must match that mode; a NewSongActivity passed with
 * mode 1 would throw ClassCastException.
 */
public final class ChildClickListener implements ExpandableListView.OnChildClickListener {
    public final int mode;
    public final Object target;
    public ChildClickListener(Object target, int mode) { this.mode = mode; this.target = target; }
    // mode 0: new song instrument chooser, 1: song info instrument chooser, otherwise the songs list.
    @Override public final boolean onChildClick(ExpandableListView parent, View clickedView,
            int groupPosition, int childPosition, long id) {
        switch (mode) {
        case 0:
            NewSongActivity ownerActivity = (NewSongActivity) target;
            // Group positions come from the list, so this numbering must follow the list's group
            // order; group 2 is the favorites table. For example, group 1 with child 2 selects
            // GUITAR_GROUP[2]. A group above 11 leaves selectedInstrument unchanged, and that old
            // value is still written below. A child position past the chosen array's length throws
            // ArrayIndexOutOfBoundsException.
            switch (groupPosition) {
            case 0:
                ownerActivity.selectedInstrument = InstrumentTables.ORCHESTRA_GROUP[childPosition];
                break;
            case 1:
                ownerActivity.selectedInstrument = InstrumentTables.GUITAR_GROUP[childPosition];
                break;
            case 2:
                ownerActivity.selectedInstrument = InstrumentTables.FAVORITE_INSTRUMENTS[childPosition];
                break;
            case 3:
                ownerActivity.selectedInstrument = InstrumentTables.PERCUSSION_GROUP[childPosition];
                break;
            case 4:
                ownerActivity.selectedInstrument = InstrumentTables.ORGAN_GROUP[childPosition];
                break;
            case 5:
                ownerActivity.selectedInstrument = InstrumentTables.VOICE_GROUP[childPosition];
                break;
            case 6:
                ownerActivity.selectedInstrument = InstrumentTables.BRASS_GROUP[childPosition];
                break;
            case 7:
                ownerActivity.selectedInstrument = InstrumentTables.REED_GROUP[childPosition];
                break;
            case 8:
                ownerActivity.selectedInstrument = InstrumentTables.WOODWIND_GROUP[childPosition];
                break;
            case 9:
                ownerActivity.selectedInstrument = InstrumentTables.ETHNIC_GROUP[childPosition];
                break;
            case 10:
                ownerActivity.selectedInstrument = InstrumentTables.SYNTH_GROUP[childPosition];
                break;
            case 11:
                ownerActivity.selectedInstrument = InstrumentTables.DRUM_GROUP[childPosition];
                break;
            default: break;
            }
            // hintLabel marks the track label that opened the chooser; when it is null nothing is
            // written back and only the chooser closes.
            final TextView label = ownerActivity.hintLabel;
            if (label != null) {
                FormViewUtils.bindInstrumentLabel(label, ownerActivity.selectedInstrument);
                // The track slot is the label's position in instrumentLabels. A label that is
                // missing from that list gives -1, and the array write then throws.
                int idx = ownerActivity.instrumentLabels.indexOf(ownerActivity.hintLabel);
                ownerActivity.instruments[idx] = ownerActivity.selectedInstrument;
                // This runs after the instruments array is updated, so the visibility check sees
                // the new choice.
                ownerActivity.updateConcertPitchVisibility();
            }
            // The chooser closes whether or not a label was set.
            ownerActivity.instrumentChooserLayout.setVisibility(View.GONE);
            break;
        case 1:
            SongInfoEditingActivity ownerActivity2 = (SongInfoEditingActivity) target;
            switch (groupPosition) {
            case 0:
                ownerActivity2.selectedInstrument = InstrumentTables.ORCHESTRA_GROUP[childPosition];
                break;
            case 1:
                ownerActivity2.selectedInstrument = InstrumentTables.GUITAR_GROUP[childPosition];
                break;
            case 2:
                ownerActivity2.selectedInstrument = InstrumentTables.FAVORITE_INSTRUMENTS[childPosition];
                break;
            case 3:
                ownerActivity2.selectedInstrument = InstrumentTables.PERCUSSION_GROUP[childPosition];
                break;
            case 4:
                ownerActivity2.selectedInstrument = InstrumentTables.ORGAN_GROUP[childPosition];
                break;
            case 5:
                ownerActivity2.selectedInstrument = InstrumentTables.VOICE_GROUP[childPosition];
                break;
            case 6:
                ownerActivity2.selectedInstrument = InstrumentTables.BRASS_GROUP[childPosition];
                break;
            case 7:
                ownerActivity2.selectedInstrument = InstrumentTables.REED_GROUP[childPosition];
                break;
            case 8:
                ownerActivity2.selectedInstrument = InstrumentTables.WOODWIND_GROUP[childPosition];
                break;
            case 9:
                ownerActivity2.selectedInstrument = InstrumentTables.ETHNIC_GROUP[childPosition];
                break;
            case 10:
                ownerActivity2.selectedInstrument = InstrumentTables.SYNTH_GROUP[childPosition];
                break;
            case 11:
                ownerActivity2.selectedInstrument = InstrumentTables.DRUM_GROUP[childPosition];
                break;
            default: break;
            }
            // selectedInstrumentLabel plays the role hintLabel has above; with none set, only the chooser
            // closes.
            final TextView label2 = ownerActivity2.selectedInstrumentLabel;
            if (label2 != null) {
                FormViewUtils.bindInstrumentLabel(label2, ownerActivity2.selectedInstrument);
                int idx = ownerActivity2.instrumentLabels.indexOf(ownerActivity2.selectedInstrumentLabel);
                // This is the same write-back as in mode 0, but into trackInstruments.
                ownerActivity2.trackInstruments[idx] = ownerActivity2.selectedInstrument;
                ownerActivity2.updateConcertPitchVisibility();
            }
            ownerActivity2.loInstrumentChooser.setVisibility(View.GONE);
            break;
        default:
        // Any mode other than 0 and 1 treats target as the songs fragment.
        SongsFragment ownerFragment = (SongsFragment)target;
        ownerFragment.alphaBackground.setVisibility(View.VISIBLE);
        // songNames is indexed by group and songsByFolder maps each folder name to its song list,
        // so group 2, child 0 is the first song of the third folder.
        ownerFragment.selectedFolder = (String) ownerFragment.songNames.get(groupPosition);
        ownerFragment.selectedSong = (String) ((List) ownerFragment.songsByFolder.get(ownerFragment.selectedFolder)).get(childPosition);
        // The selection is also stored in AppSettings, not only in the fragment fields.
        AppSettings.setSelectedSongName(ownerFragment.selectedSong);
        AppSettings.setSelectedFolderName(ownerFragment.selectedFolder);
        // A folder that TypedHolder counts as a folk-song category gets the resource-song menu;
        // any other folder gets the main menu.
        boolean isResourceSong = TypedHolder.isFolkSongCategory(ownerFragment.selectedFolder);
        CardPopupMenu popup = new CardPopupMenu(ownerFragment.getActivity(), clickedView);
        popup.menu.getMenuInflater().inflate(isResourceSong ? R.menu.menu_popup_main_resource_song : R.menu.menu_popup_main, popup.menu.getMenu());
        // The delete item is drawn in red text.
        popup.addRedTextIds(R.id.menu_item_delete);
        popup.horizontalMarginDp = 20;
        // Item clicks and dismissal both go back to the fragment through mode-0 listeners. The
        // dimmed alphaBackground was shown above, before the popup opens.
        popup.itemClickListener = new SongMenuListener(ownerFragment, 0);
        popup.dismissListener = new PopupDismissListener(ownerFragment, 0);
        popup.show();
        break;
        }
        // Returning false tells ExpandableListView that the click was not consumed.
        return false;
    }
}
