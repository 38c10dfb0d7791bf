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

/**
 * One listener class for the drum grid dialog's buttons. `action` picks the behaviour.
 */
public final class DrumGridClickListener implements View.OnClickListener {
    public final int action;
    public final DrumGridDialog owner;

    public DrumGridClickListener(DrumGridDialog drumGridDialog, int i) {
        this.action = i;
        this.owner = drumGridDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DrumGridDialog drumGridDialog = this.owner;
                drumGridDialog.stopListening();
                CursorPosition cursorPosition = drumGridDialog.gridModel;
                ArrayList arrayList = cursorPosition.notes;
                // Copy the notes of the first complete block into the later blocks of the same length.
                int i = 0;
                // Blocks are [start, length]. The source is the first block that starts at 0 or
                // later and ends within the grid length.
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
                    int i2 = ((int[]) cursorPosition.bars.get(i))[0];
                    int i3 = ((int[]) cursorPosition.bars.get(i))[1];
                    ArrayList arrayList2 = new ArrayList();
                    for (Object item : arrayList) {
                        NoteEvent noteEvent = (NoteEvent) item;
                        int i4 = noteEvent.tick;
                        // The source window sits 48 ticks before the block. A block at 192 with
                        // length 192 takes ticks 144..335.
                        if (i4 >= i2 - 48 && i4 < (i2 + i3) - 48) {
                            arrayList2.add(noteEvent);
                        }
                    }
                    // Only later blocks of the same length that start inside the grid are filled.
                    // Their notes are removed by a KeyRangeFilter built from the block's start and
                    // length before the copies are added.
                    for (int i5 = i + 1; i5 < cursorPosition.bars.size(); i5++) {
                        int i6 = ((int[]) cursorPosition.bars.get(i5))[0];
                        if (((int[]) cursorPosition.bars.get(i5))[1] == i3 && i6 < cursorPosition.length) {
                            arrayList.removeIf(new KeyRangeFilter(i6, i3));
                            for (Object copied : arrayList2) {
                                NoteEvent source = (NoteEvent) copied;
                                NoteEvent noteEvent2 = new NoteEvent(source);
                                // Each copy is shifted by the distance between blocks. Tick 200
                                // copied from block 192 to block 576 lands on 584. Copies at or
                                // past the grid length are dropped.
                                noteEvent2.tick = (source.tick - i2) + i6;
                                if (noteEvent2.tick < cursorPosition.length) {
                                    arrayList.add(noteEvent2);
                                }
                            }
                        }
                    }
                    cursorPosition.rebuild();
                }
                // The refresh and undo push happen even when no source block was found.
                drumGridDialog.drumGridView.refresh();
                drumGridDialog.pushUndo();
                return;
            case 1:
                DrumGridDialog drumGridDialog2 = this.owner;
                drumGridDialog2.stopListening();
                DrumStyleDialog drumStyleDialog = new DrumStyleDialog(drumGridDialog2.parentView, drumGridDialog2.project, drumGridDialog2.song.getProgram() - 1, drumGridDialog2.song.findSample(), drumGridDialog2.pitchRange, drumGridDialog2.helpAction, new CallbackAdapter(drumGridDialog2, 1));
                float f = drumStyleDialog.context.getResources().getDisplayMetrics().density;
                // The dialog is 460 dp wide. It is fitted to the parent only after the parent has
                // been laid out and has a width.
                int iRound = Math.round(460.0f * f);
                View view2 = drumStyleDialog.parent;
                if (view2.getWidth() > 0) {
                    iRound = ListUtils.fitWithin(f, 32.0f, view2.getWidth(), iRound);
                }
                View view3 = drumStyleDialog.loDrumStyleDialog;
                ViewGroup.LayoutParams layoutParams = view3.getLayoutParams();
                layoutParams.width = iRound;
                view3.setLayoutParams(layoutParams);
                View view4 = drumStyleDialog.root;
                View viewRequireViewById = view4.findViewById(R.id.svDrumStyleRows);
                ViewGroup.LayoutParams layoutParams2 = viewRequireViewById.getLayoutParams();
                // The rows go back to wrap_content first, so an earlier cap does not limit this
                // measurement.
                layoutParams2.height = -2;
                viewRequireViewById.setLayoutParams(layoutParams2);
                // The dialog is measured at its exact width with unspecified height. Any overflow
                // past the parent height minus 32 dp comes off the rows, which never drop below 80
                // dp. For example, room 968, measured 1100 and rows 600 give rows of 468.
                int iHeight = view2.getHeight() - Math.round(32.0f * f);
                if (iHeight > 0) {
                    view3.measure(View.MeasureSpec.makeMeasureSpec(iRound, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                    int iMeasuredHeight = view3.getMeasuredHeight() - iHeight;
                    if (iMeasuredHeight > 0) {
                        layoutParams2.height = Math.max(Math.round(80.0f * f), viewRequireViewById.getMeasuredHeight() - iMeasuredHeight);
                        viewRequireViewById.setLayoutParams(layoutParams2);
                    }
                }
                // The dialog is shown and raised only after it has been sized.
                view4.setVisibility(View.VISIBLE);
                view4.bringToFront();
                return;
            case 2:
                DrumGridDialog drumGridDialog3 = this.owner;
                ArrayList availableRows = drumGridDialog3.getAvailableRows();
                Context context = drumGridDialog3.context;
                CardPopupMenu cardPopupMenu = new CardPopupMenu(context, drumGridDialog3.addButton);
                cardPopupMenu.title = context.getString(R.string.drum_grid_add);
                // Menu ids are position + 1 in availableRows.
                for (int i7 = 0; i7 < availableRows.size(); i7++) {
                    android.view.Menu menu = cardPopupMenu.menu.getMenu();
                    Integer row = (Integer) availableRows.get(i7);
                    int iIntValue = row;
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
                        label = DrumMap.getMidiLabel(context, iIntValue);
                    }
                    if (label == null) {
                        label = String.valueOf(iIntValue);
                    }
                    menu.add(0, i7 + 1, 0, label);
                }
                cardPopupMenu.itemClickListener = new app.ui4.MenuItemClickListener2(4, drumGridDialog3, availableRows);
                cardPopupMenu.show();
                return;
            case 3:
                DrumGridDialog drumGridDialog4 = this.owner;
                // The selection is built before dispose. It is delivered only when the undo stack
                // holds at least one entry.
                SelectionSnapshot selectionSnapshot = DrumGridDialog.createSelection(drumGridDialog4.gridModel, drumGridDialog4.leadInTicks, drumGridDialog4.maxLengthTicks);
                boolean zIsEmpty = drumGridDialog4.undoStack.isEmpty();
                drumGridDialog4.dispose();
                if (!zIsEmpty) {
                    drumGridDialog4.callbacks.onResult(selectionSnapshot);
                }
                DispatchRunnable dispatchRunnable = drumGridDialog4.helpOverlay;
                if (dispatchRunnable != null) {
                    dispatchRunnable.run();
                    return;
                }
                return;
            case 4:
                DrumGridDialog drumGridDialog5 = this.owner;
                DrumGridView drumGridView = drumGridDialog5.drumGridView;
                drumGridView.setPaintMode(!drumGridView.paintMode);
                drumGridDialog5.paintButton.setSelected(drumGridView.paintMode);
                return;
            case 5:
                DrumGridDialog drumGridDialog6 = this.owner;
                ArrayList undoStack = drumGridDialog6.undoStack;
                // Undo pushes the current state onto redo, pops and restores the last undo
                // snapshot and makes it current. With an empty stack it does nothing.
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
                // There are five grid options. The one equal to gridTicks is checked, and if none
                // matches nothing is checked.
                for (int i10 = 0; i10 < 5; i10++) {
                    cardPopupMenu2.menu.getMenu().add(0, i10 + 1, 0, NoteUtils.durationLabel(DrumGridDialog.GRID_TICK_OPTIONS[i10]));
                    if (DrumGridDialog.GRID_TICK_OPTIONS[i10] == drumGridDialog7.gridTicks) {
                        cardPopupMenu2.addCheckedIds(i10 + 1);
                    }
                }
                cardPopupMenu2.itemClickListener = new GridMenuClickListener(drumGridDialog7, 0);
                cardPopupMenu2.show();
                return;
            case 7:
                DrumGridDialog drumGridDialog8 = this.owner;
                ArrayList redoStack = drumGridDialog8.redoStack;
                // Redo is the mirror of undo: the current state goes onto undo and the last redo
                // snapshot is restored.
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
                for (int i11 = 0; i11 < drumGridDialog10.lengthOptions.size(); i11++) {
                    cardPopupMenu3.menu.getMenu().add(0, i11 + 1, 0, String.valueOf(i11 + 1));
                    if (((Integer) drumGridDialog10.lengthOptions.get(i11)).intValue() == drumGridDialog10.gridModel.length) {
                        cardPopupMenu3.addCheckedIds(i11 + 1);
                    }
                }
                cardPopupMenu3.itemClickListener = new GridMenuClickListener(drumGridDialog10, 1);
                cardPopupMenu3.show();
                return;
            case 11:
                // Toggles preview playback of the grid.
                DrumGridDialog drumGridDialog11 = this.owner;
                RecordedNotesPlayer recordedNotesPlayer = drumGridDialog11.player;
                if (recordedNotesPlayer != null && recordedNotesPlayer.playing) {
                    drumGridDialog11.stopListening();
                } else {
                    // The player and its callback are created once and then reused. The synth is
                    // configured again on every start so it follows the current song.
                    if (recordedNotesPlayer == null) {
                        (drumGridDialog11.player = new RecordedNotesPlayer()).listener = new app.handlers.CallbackAdapter(drumGridDialog11, 24);
                    }
                    drumGridDialog11.player.configureSynth(drumGridDialog11.song);
                    drumGridDialog11.player.isDrum = true;
                    // The selection offset is kept in scrollOffset, and playback notes are shifted
                    // by it.
                    int i12 = drumGridDialog11.scrollOffset = DrumGridDialog.createSelection(drumGridDialog11.gridModel, drumGridDialog11.leadInTicks, drumGridDialog11.maxLengthTicks).beatIndex;
                    RecordedNotesPlayer recordedNotesPlayer2 = drumGridDialog11.player;
                    CursorPosition cursorPosition3 = drumGridDialog11.gridModel;
                    if (recordedNotesPlayer2.startPlayback(DrumGridDialog.toPlaybackEvents(cursorPosition3.notes, cursorPosition3.length, i12), drumGridDialog11.pitchRange)) {
                        // The label changes only when playback actually started.
                        drumGridDialog11.listenButton.setText(drumGridDialog11.context.getString(R.string.record_audio_stop_playing));
                    }
                }
                return;
            default:
                // Moves each group's leading note to its segment start, taking the rest of the group along.
                DrumGridDialog drumGridDialog12 = this.owner;
                drumGridDialog12.stopListening();
                CursorPosition cursorPosition5 = drumGridDialog12.gridModel;
                ArrayList notesCopy = new ArrayList<>(cursorPosition5.notes);
                int size2 = notesCopy.size();
                int i15 = 0;
                while (i15 < size2) {
                    NoteEvent noteEvent7 = (NoteEvent) notesCopy.get(i15);
                    i15++;
                    // Only notes with group value 0 that are not merged move. Notes without a
                    // group index are skipped.
                    if (cursorPosition5.groups.get(noteEvent7) != null && ((Integer) cursorPosition5.groups.get(noteEvent7)).intValue() == 0 && !cursorPosition5.isMerged(noteEvent7)) {
                        Integer num = (Integer) cursorPosition5.groupIndexes.get(noteEvent7);
                        if (num == null) {
                            continue;
                        }
                        // Shift = segment start minus note tick. Segment 480 with the note at 470
                        // moves the group and the note by +10.
                        int i16 = ((PlaybackState) cursorPosition5.cells.get(num)).first - noteEvent7.tick;
                        ArrayList group = cursorPosition5.collectGroup(noteEvent7, 1);
                        int size3 = group.size();
                        int i17 = 0;
                        while (i17 < size3) {
                            Object member = group.get(i17);
                            i17++;
                            ((NoteEvent) member).tick += i16;
                        }
                        noteEvent7.tick += i16;
                    }
                }
                // The index is rebuilt after the ticks change, before the view refresh and the
                // undo push.
                cursorPosition5.rebuild();
                drumGridDialog12.drumGridView.refresh();
                drumGridDialog12.pushUndo();
                return;
        }
    }
}
