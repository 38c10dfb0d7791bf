/*
 * Serves every button of a drum grid dialog, with action choosing the behavior. Editing actions
 * call stopListening first, change the notes of the dialog's gridModel, call rebuild, refresh the
 * DrumGridView and then pushUndo. Several actions open a CardPopupMenu whose item ids are list
 * positions plus one; the chosen id goes back to the dialog through a separate listener. Undo and
 * redo move snapshots between undoStack and redoStack, keep currentSnapshot as the restored one,
 * and refresh the buttons. Other actions open the style dialog, toggle paint mode or preview
 * playback, show help, or close the grid, with or without delivering a result.
 */
package app.score;

import android.view.View;
import android.view.ViewGroup;

import android.content.Context;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.ListUtils;
import app.model.CursorPosition;
import app.model.DrumMap;
import app.model.KeyRangeFilter;
import app.model.KitPreset;
import app.model.NoteEvent;
import app.model.PlaybackState;
import music.Localization;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import app.ui3.DispatchRunnable;
import layout.DrumGridView;

public final class DrumGridClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and selects the onClick branch.
     */
    public final int action;
    public final DrumGridDialog owner;

    public DrumGridClickListener(DrumGridDialog drumGridDialog, int action) {
        this.action = action;
        this.owner = drumGridDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DrumGridDialog drumGridDialog = this.owner;
                // Uses the same call that ends preview in action 11, so no preview runs while
                // notes change.
                drumGridDialog.stopListening();
                CursorPosition cursorPosition = drumGridDialog.gridModel;
                ArrayList arrayList = cursorPosition.notes;
                // Copy the notes of the first complete block into the later blocks of the same length.
                int i = 0;
                // Finds the first bar entry, stored as {start, length}, whose start is not
                // negative and that ends within the grid length; i becomes -1 if none does. With
                // bars {-96,192}, {96,192}, {288,192} and length 768, entry 1 is chosen.
                while (true) {
                    if (i >= cursorPosition.bars.size()) {
                        i = -1;
                        break;
                    } else if (((int[]) cursorPosition.bars.get(i))[0] >= 0 && ((int[]) cursorPosition.bars.get(i))[0] + ((int[]) cursorPosition.bars.get(i))[1] <= cursorPosition.length) {
                        break;
                    } else {
                        i++;
                    }
                }
                if (i >= 0) {
                    int blockStart = ((int[]) cursorPosition.bars.get(i))[0];
                    int blockLength = ((int[]) cursorPosition.bars.get(i))[1];
                    ArrayList arrayList2 = new ArrayList();
                    for (Object item : arrayList) {
                        NoteEvent noteEvent = (NoteEvent) item;
                        int tick = noteEvent.tick;
                        // The source window starts 48 ticks before the block, so block start 96
                        // with length 192 takes ticks 48 through 239.
                        if (tick >= blockStart - 48 && tick < (blockStart + blockLength) - 48) {
                            arrayList2.add(noteEvent);
                        }
                    }
                    for (int j = i + 1; j < cursorPosition.bars.size(); j++) {
                        int targetStart = ((int[]) cursorPosition.bars.get(j))[0];
                        // Only later blocks of the same length that start inside the grid are
                        // filled. Notes that KeyRangeFilter matches for the target are removed
                        // first.
                        if (((int[]) cursorPosition.bars.get(j))[1] == blockLength && targetStart < cursorPosition.length) {
                            arrayList.removeIf(new KeyRangeFilter(targetStart, blockLength));
                            for (Object copied : arrayList2) {
                                NoteEvent source = (NoteEvent) copied;
                                // Each copy is a new NoteEvent, so moving its tick leaves the
                                // source note in place. Tick 48 copied to target 288 becomes 240,
                                // keeping the same 48-tick lead.
                                NoteEvent noteEvent2 = new NoteEvent(source);
                                noteEvent2.tick = (source.tick - blockStart) + targetStart;
                                // Copies that would land past the grid length are dropped.
                                if (noteEvent2.tick < cursorPosition.length) {
                                    arrayList.add(noteEvent2);
                                }
                            }
                        }
                    }
                    // Runs only when a source block was found, but refresh and pushUndo below run
                    // either way.
                    cursorPosition.rebuild();
                }
                drumGridDialog.drumGridView.refresh();
                drumGridDialog.pushUndo();
                return;
            case 1:
                DrumGridDialog drumGridDialog2 = this.owner;
                drumGridDialog2.stopListening();
                DrumStyleDialog drumStyleDialog = new DrumStyleDialog(drumGridDialog2.parentView, drumGridDialog2.project, drumGridDialog2.song.getProgram() - 1, drumGridDialog2.song.findSample(), drumGridDialog2.pitchRange, drumGridDialog2.helpAction, new CallbackAdapter(drumGridDialog2, 1));
                float f = drumStyleDialog.context.getResources().getDisplayMetrics().density;
                // The dialog is 460 dp wide by default and is narrowed with fitWithin and a 32 dp
                // margin only once the parent has a measured width.
                int widthPx = Math.round(460.0f * f);
                View view2 = drumStyleDialog.parent;
                if (view2.getWidth() > 0) {
                    widthPx = ListUtils.fitWithin(f, 32.0f, view2.getWidth(), widthPx);
                }
                View view3 = drumStyleDialog.loDrumStyleDialog;
                ViewGroup.LayoutParams layoutParams = view3.getLayoutParams();
                layoutParams.width = widthPx;
                view3.setLayoutParams(layoutParams);
                View view4 = drumStyleDialog.root;
                View rows = view4.findViewById(R.id.svDrumStyleRows);
                ViewGroup.LayoutParams layoutParams2 = rows.getLayoutParams();
                // The rows height is reset to wrap content before measuring, so a cap set on an
                // earlier open is not carried over.
                layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rows.setLayoutParams(layoutParams2);
                // If the dialog measured at its fixed width is taller than the parent minus 32 dp,
                // the rows area shrinks by the overflow but not below 80 dp. At density 2 with a
                // parent 1000 px tall, room is 936. A 1100 px dialog overflows by 164, so a 600 px
                // rows area becomes 436.
                int room = view2.getHeight() - Math.round(32.0f * f);
                if (room > 0) {
                    view3.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int overflow = view3.getMeasuredHeight() - room;
                    if (overflow > 0) {
                        layoutParams2.height = Math.max(Math.round(80.0f * f), rows.getMeasuredHeight() - overflow);
                        rows.setLayoutParams(layoutParams2);
                    }
                }
                // Shown and raised above sibling views after its size is set.
                view4.setVisibility(View.VISIBLE);
                view4.bringToFront();
                return;
            case 2:
                DrumGridDialog drumGridDialog3 = this.owner;
                ArrayList availableRows = drumGridDialog3.getAvailableRows();
                Context context = drumGridDialog3.context;
                CardPopupMenu cardPopupMenu = new CardPopupMenu(context, drumGridDialog3.addButton);
                cardPopupMenu.title = context.getString(R.string.drum_grid_add);
                // Menu item id position + 1 refers to availableRows[position], and the listener is
                // given that list with code 4.
                for (int position = 0; position < availableRows.size(); position++) {
                    android.view.Menu menu = cardPopupMenu.menu.getMenu();
                    Integer row = (Integer) availableRows.get(position);
                    int noteNumber = row;
                    KitPreset kitPreset = drumGridDialog3.song.findSample();
                    // Kit's own name first, then the default drum name, then the note number.
                    String label = null;
                    if (kitPreset != null) {
                        HashMap drumNames = kitPreset.keyNames;
                        String customName;
                        if (drumNames != null) {
                            customName = (String) drumNames.get(row);
                        } else {
                            customName = null;
                        }
                        if (customName != null) {
                            // A kit's own name is used only when it has a text resource.
                            String mapped = Localization.lookupStringResource(customName);
                            if (mapped != null) {
                                label = mapped;
                            }
                        }
                    }
                    if (label == null) {
                        // Used when the kit has no name for this note or its name has no text
                        // resource.
                        label = DrumMap.getMidiLabel(context, noteNumber);
                    }
                    if (label == null) {
                        label = String.valueOf(noteNumber);
                    }
                    menu.add(0, position + 1, 0, label);
                }
                cardPopupMenu.itemClickListener = new app.ui4.MenuItemClickListener2(4, drumGridDialog3, availableRows);
                cardPopupMenu.show();
                return;
            case 3:
                DrumGridDialog drumGridDialog4 = this.owner;
                // The selection is built from the grid before dispose tears the dialog down.
                SelectionSnapshot selectionSnapshot = DrumGridDialog.createSelection(drumGridDialog4.gridModel, drumGridDialog4.leadInTicks, drumGridDialog4.maxLengthTicks);
                // Read before dispose. The result callback fires only when the undo stack held
                // edits, so closing an unedited grid delivers nothing.
                boolean undoEmpty = drumGridDialog4.undoStack.isEmpty();
                drumGridDialog4.dispose();
                if (!undoEmpty) {
                    drumGridDialog4.callbacks.onResult(selectionSnapshot);
                }
                // If helpOverlay is set, it runs after the result has been handled.
                DispatchRunnable dispatchRunnable = drumGridDialog4.helpOverlay;
                if (dispatchRunnable != null) {
                    dispatchRunnable.run();
                    return;
                }
                return;
            case 4:
                DrumGridDialog drumGridDialog5 = this.owner;
                DrumGridView drumGridView = drumGridDialog5.drumGridView;
                // The button's selected state follows the view's new paint mode.
                drumGridView.setPaintMode(!drumGridView.paintMode);
                drumGridDialog5.paintButton.setSelected(drumGridView.paintMode);
                return;
            case 5:
                DrumGridDialog drumGridDialog6 = this.owner;
                ArrayList undoStack = drumGridDialog6.undoStack;
                // Does nothing when there is nothing to undo. Otherwise the present state goes
                // onto redoStack, and the last undo entry becomes currentSnapshot and is restored.
                if (!undoStack.isEmpty()) {
                    drumGridDialog6.stopListening();
                    drumGridDialog6.redoStack.add(drumGridDialog6.takeSnapshot());
                    drumGridDialog6.restoreSnapshot(drumGridDialog6.currentSnapshot = (ItemList) undoStack.remove(undoStack.size() - 1));
                    drumGridDialog6.updateUndoRedoButtons();
                    return;
                }
                return;
            case 6:
                DrumGridDialog drumGridDialog7 = this.owner;
                CardPopupMenu cardPopupMenu2 = new CardPopupMenu(drumGridDialog7.context, drumGridDialog7.gridLabel);
                cardPopupMenu2.title = drumGridDialog7.context.getString(R.string.note_editor_grid);
                // Lists the five GRID_TICK_OPTIONS by their duration labels and checks the one
                // equal to the current gridTicks.
                for (int option = 0; option < 5; option++) {
                    cardPopupMenu2.menu.getMenu().add(0, option + 1, 0, NoteUtils.durationLabel(DrumGridDialog.GRID_TICK_OPTIONS[option]));
                    if (DrumGridDialog.GRID_TICK_OPTIONS[option] == drumGridDialog7.gridTicks) {
                        cardPopupMenu2.addCheckedIds(option + 1);
                    }
                }
                cardPopupMenu2.itemClickListener = new GridMenuClickListener(drumGridDialog7, 0);
                cardPopupMenu2.show();
                return;
            case 7:
                DrumGridDialog drumGridDialog8 = this.owner;
                ArrayList redoStack = drumGridDialog8.redoStack;
                // The mirror of undo: the present state goes onto undoStack and the last redo
                // entry is restored.
                if (!redoStack.isEmpty()) {
                    drumGridDialog8.stopListening();
                    drumGridDialog8.undoStack.add(drumGridDialog8.takeSnapshot());
                    drumGridDialog8.restoreSnapshot(drumGridDialog8.currentSnapshot = (ItemList) redoStack.remove(redoStack.size() - 1));
                    drumGridDialog8.updateUndoRedoButtons();
                    return;
                }
                return;
            case 8:
                DrumGridDialog drumGridDialog9 = this.owner;
                drumGridDialog9.stopListening();
                // The help action is optional; without one, this click only stops preview.
                if (drumGridDialog9.helpAction != null) {
                    drumGridDialog9.helpAction.run();
                    return;
                }
                return;
            case 9:
                this.owner.dispose();
                return;
            case 10:
                DrumGridDialog drumGridDialog10 = this.owner;
                CardPopupMenu cardPopupMenu3 = new CardPopupMenu(drumGridDialog10.context, drumGridDialog10.lengthLabel);
                cardPopupMenu3.title = drumGridDialog10.context.getString(R.string.drum_grid_length);
                // Options are labeled by position (1, 2, …), not by their tick value. The checked
                // option is the one whose value equals the grid length.
                for (int option = 0; option < drumGridDialog10.lengthOptions.size(); option++) {
                    cardPopupMenu3.menu.getMenu().add(0, option + 1, 0, String.valueOf(option + 1));
                    if (((Integer) drumGridDialog10.lengthOptions.get(option)).intValue() == drumGridDialog10.gridModel.length) {
                        cardPopupMenu3.addCheckedIds(option + 1);
                    }
                }
                cardPopupMenu3.itemClickListener = new GridMenuClickListener(drumGridDialog10, 1);
                cardPopupMenu3.show();
                return;
            case 11:
                // Toggles preview playback of the grid.
                DrumGridDialog drumGridDialog11 = this.owner;
                RecordedNotesPlayer recordedNotesPlayer = drumGridDialog11.player;
                // A second click while the player is playing stops it.
                if (recordedNotesPlayer != null && recordedNotesPlayer.playing) {
                    drumGridDialog11.stopListening();
                } else {
                    // The player is created on first use only, while configureSynth runs on every
                    // start, so changes to the song are picked up.
                    if (recordedNotesPlayer == null) {
                        (drumGridDialog11.player = new RecordedNotesPlayer()).listener = new app.handlers.CallbackAdapter(drumGridDialog11, 24);
                    }
                    drumGridDialog11.player.configureSynth(drumGridDialog11.song);
                    drumGridDialog11.player.isDrum = true;
                    // scrollOffset stores the selection's beatIndex, and the same value is used as
                    // the offset for the playback events.
                    int selectionOffset = drumGridDialog11.scrollOffset = DrumGridDialog.createSelection(drumGridDialog11.gridModel, drumGridDialog11.leadInTicks, drumGridDialog11.maxLengthTicks).beatIndex;
                    RecordedNotesPlayer recordedNotesPlayer2 = drumGridDialog11.player;
                    CursorPosition cursorPosition3 = drumGridDialog11.gridModel;
                    // The button text changes to stop only when startPlayback reports that it
                    // started.
                    if (recordedNotesPlayer2.startPlayback(DrumGridDialog.toPlaybackEvents(cursorPosition3.notes, cursorPosition3.length, selectionOffset), drumGridDialog11.pitchRange)) {
                        drumGridDialog11.listenButton.setText(drumGridDialog11.context.getString(R.string.record_audio_stop_playing));
                    }
                }
                return;
            default:
                // Moves each group's leading note to its segment start, taking the rest of the group along.
                DrumGridDialog drumGridDialog12 = this.owner;
                drumGridDialog12.stopListening();
                CursorPosition cursorPosition5 = drumGridDialog12.gridModel;
                // The loop walks a copy of the note list; ticks are changed on the shared
                // NoteEvent objects.
                ArrayList notesCopy = new ArrayList<>(cursorPosition5.notes);
                int size2 = notesCopy.size();
                int noteIndex = 0;
                while (noteIndex < size2) {
                    NoteEvent noteEvent7 = (NoteEvent) notesCopy.get(noteIndex);
                    noteIndex++;
                    // Only a group's leading note is used: its groups value is 0, it is not
                    // merged, and it has a group index.
                    if (cursorPosition5.groups.get(noteEvent7) != null && ((Integer) cursorPosition5.groups.get(noteEvent7)).intValue() == 0 && !cursorPosition5.isMerged(noteEvent7)) {
                        Integer num = (Integer) cursorPosition5.groupIndexes.get(noteEvent7);
                        if (num == null) {
                            continue;
                        }
                        // The shift moves the leader onto its cell's first tick. With the cell at
                        // 192 and the leader at 180, every group member moves +12.
                        int shift = ((PlaybackState) cursorPosition5.cells.get(num)).first - noteEvent7.tick;
                        ArrayList group = cursorPosition5.collectGroup(noteEvent7, 1);
                        int size3 = group.size();
                        int memberIndex = 0;
                        while (memberIndex < size3) {
                            Object member = group.get(memberIndex);
                            memberIndex++;
                            ((NoteEvent) member).tick += shift;
                        }
                        // The leader is shifted separately, after the group members collected
                        // above.
                        noteEvent7.tick += shift;
                    }
                }
                // The model is rebuilt after all ticks have moved so groups and cells match the
                // new positions.
                cursorPosition5.rebuild();
                drumGridDialog12.drumGridView.refresh();
                drumGridDialog12.pushUndo();
                return;
        }
    }
}
