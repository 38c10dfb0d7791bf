/*
 * Handles clicks on the lyric-lines staff screen, and the kind fixed at construction picks the
 * action. Kinds 0 and 1 open the staff legend and the drum-notation tutorial. The legend's help
 * action is itself a kind-1 instance. Kinds 2 to 5 build a CardPopupMenu for layer, capo, tuning
 * or tab mode, check the current value, and pass item clicks to MenuItemClickListener2 or
 * LyricMenuItemListener. Those listeners receive the item ids numbered here. Kind 6 shows tab
 * help, and any other kind resets the layout of every chord on the staff as one edit that is
 * played and queued in pendingActions.
 */
package app.ui4;

import android.view.View;

import app.dialog.LegendDialog;
import app.util.ListUtils;
import app.dialog.TutorialDialog;
import app.editing.ElementLayoutEdit;
import app.editing.ElementState;
import app.model.Chord;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Staff;
import app.score.CardPopupMenu;
import app.ui3.AdSignalUtils;
import app.ui3.ScoreLayout;
import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class LyricLinesClickListener implements View.OnClickListener {
    /**
     * Selects the branch of onClick: values 0 to 6 have their own case, and any other value runs
     * the chord-layout reset.
     */
    public final int kind;
    public final LyricLinesEditingActivity activity;

    public LyricLinesClickListener(LyricLinesEditingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        // Item ids for instrument programs start at 2 because id 1 is the "none" entry; id 1 also
        // stays checked when no program matches the current layer.
        int itemId = 2;
        int checkedItemId = 1;
        LyricLinesEditingActivity activity = this.activity;
        switch (kind) {
            case 0: {
                LegendDialog legendDialog = new LegendDialog(activity, activity.staff);
                // The legend's help action reuses this class with kind 1, which opens the
                // drum-notation tutorial.
                legendDialog.helpListener = new LyricLinesClickListener(activity, 1);
                legendDialog.show();
                break;
            }
            case 1: {
                String title = activity.getString(R.string.drum_help);
                new TutorialDialog(activity, "Drum_notation.html", title, null).show();
                break;
            }
            case 2: {
                CardPopupMenu popupMenu = new CardPopupMenu(activity, view);
                popupMenu.title = activity.getString(R.string.staff_layer);
                // Maps each menu item id to the program it stands for; the "none" item maps to
                // program 0.
                HashMap linkMap = new HashMap();
                androidx.appcompat.widget.PopupMenu builder = popupMenu.menu;
                builder.getMenu().add(0, 1, 0, activity.getString(R.string.staff_layer_none));
                linkMap.put(1, 0);
                Instrument[] instrArr = InstrumentTables.ALL_INSTRUMENTS;
                ArrayList groupedPrograms = new ArrayList();
                int[] kitIds = InstrumentTables.DRUM_KIT_PROGRAMS;
                // Builds 13 groups, one per entry of DRUM_KIT_PROGRAMS, so that table needs at
                // least 13 entries.
                for (int g = 0; g < 13; g++) {
                    int startGroup = kitIds[g];
                    ArrayList prog = new ArrayList();
                    // The loop has an empty body: prog is passed to ListUtils.appendAndNext, whose
                    // return value becomes the next k, and the loop ends once k reaches startGroup
                    // + 8.
                    for (int k = startGroup; k < startGroup + 8; k = ListUtils.appendAndNext(k, prog, k, 1)) {
                    }
                    groupedPrograms.add(prog);
                }
                for (int group = 0; group < groupedPrograms.size(); group++) {
                    // Menu group 0 holds the "none" item, so instrument groups are numbered from
                    // 1.
                    int groupIndex = group + 1;
                    for (Integer program : (List<Integer>) groupedPrograms.get(group)) {
                        int programId = program;
                        // itemId keeps counting across groups, so ids stay unique in the whole
                        // menu; the first program of the first group gets id 2, and the first of
                        // the second group gets 2 plus the first group's size.
                        builder.getMenu().add(groupIndex, itemId, 0, InstrumentTables.getProgramName(programId));
                        linkMap.put(itemId, program);
                        // If several entries carry the current layer's program, the last one
                        // becomes the checked item.
                        if (programId == activity.layer) {
                            checkedItemId = itemId;
                        }
                        itemId++;
                    }
                    // Group titles are indexed by the same group number, so FAMILY_NAME_RES_IDS
                    // needs at least as many entries as there are groups.
                    popupMenu.setGroupTitle(groupIndex, activity.getString(InstrumentTables.FAMILY_NAME_RES_IDS[group]));
                }
                popupMenu.addCheckedIds(checkedItemId);
                popupMenu.itemClickListener = new MenuItemClickListener2(0, activity, linkMap);
                popupMenu.show();
                break;
            }
            case 3: {
                CardPopupMenu popupMenu = new CardPopupMenu(activity, view);
                popupMenu.title = activity.getString(R.string.staff_capo);
                androidx.appcompat.widget.PopupMenu builder = popupMenu.menu;
                // Id 1, shown as a dash, is capo 0, and ids 2 to 13 are capo 1 to 12, so the id is
                // always capo + 1; that is why the checked id below is activity.capo + 1.
                builder.getMenu().add(0, 1, 0, "\u2014");
                int capo = 1;
                while (capo <= 12) {
                    builder.getMenu().add(0, capo + 1, 0, String.valueOf(capo));
                    capo = capo + 1;
                }
                popupMenu.addCheckedIds(activity.capo + 1);
                LyricMenuItemListener itemListener = new LyricMenuItemListener(activity, 0);
                popupMenu.itemClickListener = itemListener;
                popupMenu.show();
                break;
            }
            case 4: {
                String[] tuningNames = InstrumentTables.getTuningKeys(activity.staff.instrument);
                CardPopupMenu menu = new CardPopupMenu(activity, view);
                menu.title = activity.getString(R.string.staff_tuning);
                for (int tuning = 0; tuning < tuningNames.length; tuning++) {
                    // Item ids are the tuning index plus 1; labels come from describeTuning, while
                    // tuningNames goes to the listener in the same index order.
                    menu.menu.getMenu().add(0, tuning + 1, 0, activity.describeTuning(tuning));
                }
                // A negative result from findTuningIndex, such as -1, is clamped to 0, so the
                // first tuning (id 1) is checked.
                int idx = Math.max(0, InstrumentTables.findTuningIndex(activity.staff.instrument, activity.tuningName)) + 1;
                menu.addCheckedIds(idx);
                MenuItemClickListener2 listener = new MenuItemClickListener2(1, activity, tuningNames);
                menu.itemClickListener = listener;
                menu.show();
                break;
            }
            case 5: {
                CardPopupMenu cardMenu = new CardPopupMenu(activity, view);
                cardMenu.title = activity.getString(R.string.staff_tab);
                androidx.appcompat.widget.PopupMenu menuBuilder = cardMenu.menu;
                menuBuilder.getMenu().add(0, 1, 0, activity.getString(R.string.tab_notation_only));
                menuBuilder.getMenu().add(0, 2, 0, activity.getString(R.string.tab_notation_and_tab));
                menuBuilder.getMenu().add(0, 3, 0, activity.getString(R.string.tab_only));
                // tabMode 2 and 3 map to ids 2 and 3; any other value, such as 0 or 1, checks id
                // 1, notation only.
                int checkedId = activity.tabMode == 2 ? 2 : (activity.tabMode == 3 ? 3 : 1);
                cardMenu.addCheckedIds(checkedId);
                LyricMenuItemListener lmil = new LyricMenuItemListener(activity, 1);
                cardMenu.itemClickListener = lmil;
                cardMenu.show();
                break;
            }
            case 6: {
                AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.tab_help), null);
                break;
            }
            default: {
                // Reads the shared edit state from the static SongEditingActivity.instance, which
                // must be set when this runs.
                ScoreLayout stateView = SongEditingActivity.instance.editState;
                // fromChords holds the chords as they are now; toChords below holds a snapshot of
                // each with x, y and every entry of values set to 0, which is the target layout.
                ArrayList fromChords = ElementLayoutEdit.collectChords(activity.staff);
                Staff defStaff = activity.staff;
                ArrayList toChords = new ArrayList();
                ArrayList srcChords = ElementLayoutEdit.collectChords(defStaff);
                int size = srcChords.size();
                for (int index = 0; index < size; index++) {
                    Chord c = (Chord) srcChords.get(index);
                    ElementState info = ElementState.capture(c);
                    info.x = 0;
                    info.y = 0;
                    Arrays.fill(info.values, 0);
                    toChords.add(info);
                }
                ElementLayoutEdit reset = new ElementLayoutEdit(stateView, fromChords, toChords);
                // When the edit reports no modification nothing is played or queued; otherwise it
                // is applied, kept in pendingActions, and the performance note is refreshed.
                if (reset.isModified()) {
                    reset.play();
                    activity.pendingActions.add(reset);
                    activity.updatePerformanceNote();
                    break;
                }
                break;
            }
        }
    }
}
