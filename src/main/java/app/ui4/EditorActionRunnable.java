/*
 * Runs one editor action on a SongEditingActivity, chosen by index, so that one class can serve as
 * a posted, delayed or callback Runnable. Some branches chain to others: index 0 posts index 4
 * after a delay, and DialogClickListener hands out indexes 16 and 19 as callbacks. Index 8 turns
 * the differences between the committed measure settings and the selected measure into one grouped
 * edit. Index 10 inserts a pending score model into the selected staff pair, and index 15 sizes
 * the section scroll panel.
 */
package app.ui4;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.action.AbstractStep;
import app.action.StepGroup;
import app.dialog.IntParseCallback;
import app.edit.AccompanimentCommand;
import app.edit.BulkFlagChange;
import app.edit.EditCommand;
import app.edit.NoteFillTask;
import app.edit.NoteTextChange;
import app.edit.NotifyingTask;
import app.edit.PropertyCommand;
import app.edit.StyleChangeCommand;
import app.edit.EditCommand2;
import app.edit.ToggleChange;
import app.edit.ValueChange;
import app.edit.undo.RangeInsertAction;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.edit.EditState;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.ScoreLayout;
import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Runnable that performs one of several editor actions on a
 * {@link SongEditingActivity}; the action is selected by index.
 */
public final class EditorActionRunnable implements Runnable {

    /**
     * Selects the branch of run; any index not listed, including 19, reaches the default branch.
     */
    public final int index;
    public final SongEditingActivity activity;

    public EditorActionRunnable(SongEditingActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SongEditingActivity activity = this.activity;
        final float[] beatLengths = SongEditingActivity.beatLengths;
        switch (index) {
            case 0:
                activity.updateKeyboardLayout();
                // Index 4 runs 200 ms later to measure the help page after this layout update.
                activity.helpWebView.postDelayed(new EditorActionRunnable(activity, 4), 200L);
                return;
            case 1:
                SongEditingActivity.togglePlayback(activity);
                return;
            case 2:
                // Recording is stopped only while playing; the stored position is reset to -1 in
                // both cases.
                if (activity.isPlaying) {
                    activity.stopRecording();
                }
                activity.lastPosition = -1L;
                activity.updatePlaybackState();
                return;
            case 3:
                activity.hideOverlayAndApply();
                Intent intent = new Intent(activity, MixingCourseActivity.class);
                intent.putExtra("fromEditor", true);
                // The result comes back under request code 7302, and the fromEditor extra tells
                // the course activity it was opened from the editor.
                activity.startActivityForResult(intent, 7302);
                return;
            case 4:
                // The script returns the page body height rounded up, and IntParseCallback index 3
                // receives that result.
                activity.helpWebView.evaluateJavascript("Math.ceil(document.body.getBoundingClientRect().height)", new IntParseCallback(activity, 3));
                return;
            case 5:
                // The notice needs all of: not yet shown, a song that is loaded and unmodified, an
                // activity not finishing, and the note-entry chooser not visible.
                if (!AppSettings.fretboardModeNoticeShown && activity.currentSong != null && !activity.currentSong.modified && !activity.isFinishing() && activity.chooseNoteEntryModeLayout.getVisibility() != View.VISIBLE) {
                    // Only the first alternate track with a string count above zero shows the
                    // notice; if no track has strings, nothing is marked.
                    Iterator<Staff> it = activity.currentSong.altTracks.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Staff anyTrack = it.next();
                        if (InstrumentTables.getStringCount(anyTrack.instrument) > 0) {
                            // The notice is recorded as shown before the dialog is built.
                            AppSettings.markNoticeShown("fretboardModeNoticeShown");
                            activity.isNoteEntryActive = true;
                            new AlertDialog.Builder(activity).setTitle(R.string.note_entry_mode_fretboard).setMessage(R.string.fretboard_mode_notice).setPositiveButton(R.string.question_ok, new SongDialogClickListener(activity, 3)).show();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 6:
                try {
                    // Any exception from applying the changes is ignored, so dialogHost is still
                    // cleared.
                    activity.applySongChanges();
                } catch (Exception e) {
                }
                activity.dialogHost = null;
                return;
            case 7:
                activity.dialogHost = null;
                return;
            case 8:
                // A waiting measure receives the committed staff type, key and time signature
                // directly, with no edit command, and then the staves are updated.
                if (activity.waitingMeasure != null) {
                    activity.waitingMeasure.staffType = activity.editorState.staffType;
                    activity.waitingMeasure.accidentals = activity.editorState.accidentals;
                    activity.waitingMeasure.timeSignature = activity.editorState.timeSignature;
                    activity.editState.updateStaves();
                } else {
                    // Otherwise each field that differs between the committed state and the
                    // selected measure adds one edit to a list, and the list is played and
                    // executed as a single NotifyingTask.
                    final ScoreLayout scoreEditor = activity.editState;
                    final NotifyingTask undoEntry = new NotifyingTask(scoreEditor, 0);
                    ArrayList edits = new ArrayList<>();
                    EditState committedBar = activity.editorState;
                    Staff trackMod = activity.currentSong.trackOfMeasure(activity.activeSelection);
                    int trackIdx = activity.currentSong.tracks.indexOf(trackMod);
                    // idx is the selected measure's position in the song and trackIdx the position
                    // of its track; both feed the edits below.
                    int idx = activity.currentSong.indexOfMeasure(activity.activeSelection);
                    if (committedBar.width != activity.activeSelection.width) {
                        edits.add(new NoteFillTask(activity.currentSong, activity, committedBar.width, idx));
                    }
                    // A NEUTRAL staff type on the selected measure never produces a change here.
                    if (activity.activeSelection.staffType != Mood.NEUTRAL && committedBar.staffType != activity.activeSelection.staffType) {
                        PropertyCommand moodChange = new PropertyCommand(scoreEditor);
                        moodChange.target = activity.currentSong;
                        moodChange.trackIndex = trackIdx;
                        moodChange.barIndex = idx;
                        moodChange.newValue = committedBar.staffType;
                        // The old value is kept only when findBar locates the measure; otherwise
                        // oldValue stays unset.
                        Measure measure = moodChange.findBar();
                        if (measure != null) {
                            moodChange.oldValue = measure.staffType;
                        }
                        edits.add(moodChange);
                    }
                    // Time signatures are compared with equals, unlike the key, beam grouping and
                    // clef below, which are compared by reference.
                    if (!committedBar.timeSignature.equals(activity.activeSelection.timeSignature)) {
                        EditCommand2 timeChange = new EditCommand2();
                        timeChange.song = activity.currentSong;
                        timeChange.measureIndex = idx;
                        // The old value is read from the first track that has a measure at this
                        // index; later tracks are not consulted.
                        for (Object item : timeChange.song.tracks) {
                            Staff staff = (Staff) item;
                            if (staff.bars.size() > timeChange.measureIndex) {
                                timeChange.oldTimeSignature = ((Measure) staff.bars.get(timeChange.measureIndex)).timeSignature;
                                break;
                            }
                        }
                        Score changeSong = timeChange.song;
                        timeChange.oldSongTimeSignature = changeSong.timeSignature;
                        timeChange.oldSettingsTimeSignature = changeSong.format.style;
                        timeChange.newTimeSignature = committedBar.timeSignature;
                        timeChange.newDuration = Localization.computeRestSpan(committedBar.timeSignature);
                        // Shift the index past a pickup measure, if the song has one
                        timeChange.measureIndex = (changeSong.hasPickup() ? 1 : 0) + timeChange.measureIndex;
                        edits.add(timeChange);
                    }
                    if (!committedBar.measureLength.equals(activity.activeSelection.measureLength)) {
                        AccompanimentCommand lengthChange = new AccompanimentCommand();
                        lengthChange.target = activity.currentSong;
                        lengthChange.offset = idx;
                        for (Object item : activity.currentSong.tracks) {
                            Staff staff = (Staff) item;
                            if (staff.bars.size() > lengthChange.offset) {
                                // timingEditor holds the old length and styleEditor the new one;
                                // the barline change below fills these two fields the other way
                                // round.
                                lengthChange.timingEditor = ((Measure) staff.bars.get(lengthChange.offset)).measureLength;
                                break;
                            }
                        }
                        lengthChange.styleEditor = committedBar.measureLength;
                        edits.add(lengthChange);
                    }
                    StepGroup accompanimentEdit = null;
                    if (committedBar.accidentals != activity.activeSelection.getAccidentals()) {
                        Score song = activity.currentSong;
                        boolean recalibrate = committedBar.recalibrateNotes;
                        KeySignature oldKey = activity.activeSelection.getAccidentals();
                        KeySignature newKey = committedBar.accidentals;
                        boolean layerFlipped = committedBar.layerFlipped;
                        boolean preserveAlter = committedBar.preserveAlter;
                        // interval is the step from the old key to the new one, and it is reused
                        // for measures written in other keys.
                        int interval = Localization.compareKeys(oldKey, newKey);
                        ArrayList steps = new ArrayList<>();
                        boolean allTransposed = true;
                        for (Object item : song.tracks) {
                            Staff staff = (Staff) item;
                            // Drum tracks are left untouched by a key change.
                            if (staff.instrument == Instrument.DRUM) {
                                continue;
                            }
                            if (staff.bars.size() > idx) {
                                Measure measure = (Measure) staff.bars.get(idx);
                                AbstractStep step;
                                // Only a measure holding the same key object as the selection's
                                // old key is moved straight from old to new.
                                if (measure.getAccidentals() == oldKey) {
                                    step = song.renderNotes(staff, idx, recalibrate, oldKey, newKey, layerFlipped, preserveAlter);
                                } else {
                                    // Measures in another key move by the same interval
                                    KeySignature shiftedKey = Localization.chooseKeySpelling(interval, measure.getAccidentals());
                                    step = song.renderNotes(staff, idx, recalibrate, measure.getAccidentals(), shiftedKey, layerFlipped, preserveAlter);
                                }
                                steps.add(step);
                                // A single step reporting that not all notes were transposed
                                // clears the flag for the whole group.
                                if (!(Boolean) step.extras.get("allNotesTransposed")) {
                                    allTransposed = false;
                                }
                            }
                        }
                        // The per-track steps form one edit in the outer list, and the group
                        // carries the combined allNotesTransposed flag read after execution.
                        accompanimentEdit = new StepGroup();
                        accompanimentEdit.steps = steps;
                        HashMap map = new HashMap<>();
                        map.put("allNotesTransposed", allTransposed);
                        accompanimentEdit.extras = map;
                        edits.add(accompanimentEdit);
                    }
                    // A null committed lyric or marker means no change is requested.
                    if (committedBar.lyric != null && !committedBar.lyric.equals(activity.activeSelection.lyric)) {
                        NoteTextChange noteText = new NoteTextChange(scoreEditor, 0);
                        noteText.song = activity.currentSong;
                        noteText.trackIndex = trackIdx;
                        noteText.measureIndex = idx;
                        noteText.oldText = noteText.getMeasure().lyric;
                        noteText.newText = committedBar.lyric;
                        edits.add(noteText);
                    }
                    if (committedBar.marker != null && !committedBar.marker.equals(activity.activeSelection.title)) {
                        NoteTextChange noteText2 = new NoteTextChange(scoreEditor, 1);
                        noteText2.song = activity.currentSong;
                        noteText2.trackIndex = trackIdx;
                        noteText2.measureIndex = idx;
                        noteText2.oldText = noteText2.getMeasure().title;
                        noteText2.newText = committedBar.marker;
                        edits.add(noteText2);
                    }
                    // Repeat start and end use the same edit type, told apart by the last
                    // argument.
                    if (committedBar.repeatStart != activity.activeSelection.repeatStart) {
                        edits.add(new ToggleChange(scoreEditor, activity.currentSong, idx, true));
                    }
                    if (committedBar.repeatEnd != activity.activeSelection.repeatEnd) {
                        edits.add(new ToggleChange(scoreEditor, activity.currentSong, idx, false));
                    }
                    if (committedBar.beatUnit != activity.activeSelection.beatUnit) {
                        ValueChange unitChange = new ValueChange(scoreEditor, 0);
                        unitChange.song = activity.currentSong;
                        unitChange.measureIndex = idx;
                        unitChange.newValue = committedBar.beatUnit;
                        for (Object item : unitChange.song.tracks) {
                            Staff staff = (Staff) item;
                            if (staff.bars.size() > unitChange.measureIndex) {
                                unitChange.oldValue = ((Measure) staff.bars.get(unitChange.measureIndex)).beatUnit;
                                break;
                            }
                        }
                        edits.add(unitChange);
                    }
                    if (committedBar.barline != activity.activeSelection.barline) {
                        AccompanimentCommand barlineChange = new AccompanimentCommand(scoreEditor, 0);
                        barlineChange.target = activity.currentSong;
                        barlineChange.offset = idx;
                        barlineChange.timingEditor = committedBar.barline;
                        for (Object item : activity.currentSong.tracks) {
                            Staff staff = (Staff) item;
                            if (staff.bars.size() > barlineChange.offset) {
                                barlineChange.styleEditor = ((Measure) staff.bars.get(barlineChange.offset)).barline;
                                break;
                            }
                        }
                        edits.add(barlineChange);
                    }
                    if (committedBar.ghost != activity.activeSelection.ghost) {
                        BulkFlagChange ghostChange = new BulkFlagChange();
                        ghostChange.newFlag = committedBar.ghost;
                        ghostChange.measures = new ArrayList<>();
                        ghostChange.oldFlags = new ArrayList<>();
                        for (Object item : activity.currentSong.tracks) {
                            Staff staff = (Staff) item;
                            // Every track with a measure at idx contributes that measure and its
                            // old ghost flag, so the two lists stay in matching order.
                            if (idx >= 0 && staff.bars.size() > idx) {
                                Measure measure = (Measure) staff.bars.get(idx);
                                ghostChange.measures.add(measure);
                                ghostChange.oldFlags.add(Boolean.valueOf(measure.ghost));
                            }
                        }
                        edits.add(ghostChange);
                    }
                    // A null committed beam grouping or clef means no change is requested.
                    if (committedBar.beamGrouping != null && committedBar.beamGrouping != activity.activeSelection.getBeamGrouping()) {
                        EditCommand beamChange = new EditCommand(0);
                        beamChange.target = committedBar.beamGrouping;
                        beamChange.values = new ArrayList<>();
                        beamChange.alternate = new ArrayList<>();
                        for (Object item : activity.currentSong.tracks) {
                            Staff staff = (Staff) item;
                            if (idx >= 0 && staff.bars.size() > idx) {
                                Measure measure = (Measure) staff.bars.get(idx);
                                ((ArrayList) beamChange.values).add(measure);
                                ((ArrayList) beamChange.alternate).add(measure.getBeamGrouping());
                            }
                        }
                        edits.add(beamChange);
                    }
                    if (committedBar.clef != null && committedBar.clef != activity.activeSelection.getClef()) {
                        edits.add(new StyleChangeCommand(activity.currentSong, idx, committedBar.clef));
                    }
                    if (committedBar.beats != activity.activeSelection.beats) {
                        ValueChange beatsChange = new ValueChange(scoreEditor, 1);
                        beatsChange.song = activity.currentSong;
                        beatsChange.measureIndex = idx;
                        beatsChange.newValue = committedBar.beats;
                        for (Object item : beatsChange.song.tracks) {
                            Staff staff = (Staff) item;
                            if (staff.bars.size() > beatsChange.measureIndex) {
                                beatsChange.oldValue = ((Measure) staff.bars.get(beatsChange.measureIndex)).beats;
                                break;
                            }
                        }
                        beatsChange.newValue = committedBar.beats;
                        edits.add(beatsChange);
                    }
                    // All collected edits, possibly none, are applied through play before the
                    // group goes to executeCommand.
                    undoEntry.steps = edits;
                    undoEntry.play();
                    scoreEditor.executeCommand(undoEntry);
                    activity.hideEditPanels();
                    // The out-of-range warning appears only after the edits are applied and the
                    // panels hidden.
                    if (accompanimentEdit != null && !((Boolean) accompanimentEdit.extras.get("allNotesTransposed")).booleanValue()) {
                        AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.some_notes_out_of_range), null);
                    }
                }
                // The committed state is discarded on both paths; index 9 discards it without
                // applying anything.
                activity.editorState = null;
                return;
            case 9:
                activity.editorState = null;
                return;
            case 10:
                if (activity.selectedTrackIndex != -1) {
                    // Example: selectedTrackIndex 5 with two alternate tracks selects pane 1.
                    int paneIdx = activity.selectedTrackIndex % activity.currentSong.altTracks.size();
                    Staff pane = (Staff) activity.currentSong.altTracks.get(paneIdx);
                    int untaggedTrackIdx = activity.currentSong.tracks.indexOf(pane);
                    Staff untaggedMidiTrack;
                    // A pending model with one track fills one staff. Otherwise an accented staff
                    // is the lower one of its pair, and a plain staff takes the next track as its
                    // lower one.
                    if (activity.pendingScoreModel.tracks.size() == 1) {
                        untaggedMidiTrack = null;
                    } else if (pane.accented) {
                        // The selected staff is the lower one; its pair starts one track above
                        Staff upperTrack = (Staff) activity.currentSong.tracks.get(untaggedTrackIdx - 1);
                        // The pair is reordered so that pane ends up as the upper staff and the
                        // selected staff as the lower one.
                        untaggedMidiTrack = pane;
                        pane = upperTrack;
                    } else {
                        untaggedMidiTrack = (Staff) activity.currentSong.tracks.get(untaggedTrackIdx + 1);
                    }

                    // Track 0 of the pending model goes to the upper staff, and track 1, when
                    // there is a lower staff, goes to it.
                    List untaggedMeasures = ((Staff) activity.pendingScoreModel.tracks.get(0)).bars;
                    List taggedMeasures = untaggedMidiTrack == null ? null : ((Staff) activity.pendingScoreModel.tracks.get(1)).bars;
                    ScoreLayout changeHandler = activity.editState;
                    Score song = activity.currentSong;
                    int position;
                    if (activity.activeSelection != null) {
                        // The insert position is the selection's index in the upper staff, falling
                        // back to its song-wide measure index, or -1 when nothing is selected.
                        position = pane.bars.indexOf(activity.activeSelection);
                        if (position < 0) {
                            position = song.indexOfMeasure(activity.activeSelection);
                        }
                    } else {
                        position = -1;
                    }

                    RangeInsertAction action = new RangeInsertAction(changeHandler, song, pane, untaggedMidiTrack, untaggedMeasures, taggedMeasures, position);
                    action.play();
                    changeHandler.executeCommand(action);
                }
                // Clear the pending model in either case
                activity.pendingScoreModel = null;
                return;
            case 11:
                // Index 11 drops the pending model without inserting it.
                activity.pendingScoreModel = null;
                return;
            case 12:
                activity.overlayPanel.setVisibility(View.VISIBLE);
                return;
            case 13:
                activity.pausePlayer();
                return;
            case 14:
                // Index 14 pauses the player directly, unlike 13, which goes through the activity;
                // a missing player is skipped.
                SongPlayer64 player = activity.currentSong.player;
                if (player != null) {
                    player.pause();
                }
                return;
            case 15:
                // The panel height lies between one row and four rows plus gaps,
                // and never exceeds the strip height or the free space above the layout's bottom.
                final int rowHeight = Math.round(SongEditingActivity.density * 36.0F);
                // Three gaps of 8 and four rows of 36, each scaled by density and rounded.
                final int rowGap = Math.round(SongEditingActivity.density * 8.0F) * 3;
                final int maxHeight = rowGap + rowHeight * 4;
                final int stripHeight = activity.flowPanel.getHeight();
                View chordContainer = (View) activity.chordBar.getParent();
                final int[] chordContainerLoc = new int[2];
                chordContainer.getLocationInWindow(chordContainerLoc);
                final int[] keyboardLoc = new int[2];
                activity.rootLayout.getLocationInWindow(keyboardLoc);
                final int chordContainerPadding = Math.round(SongEditingActivity.density * 5.0F);
                // boundary is the lower of the chord container's bottom and the root layout's
                // bottom less pendingScrollSync, minus the padding.
                final int boundary = Math.min(chordContainerLoc[1] + chordContainer.getHeight(), keyboardLoc[1] + activity.rootLayout.getHeight() - activity.pendingScrollSync) - chordContainerPadding;
                // chordBarExtra is the part of the chord bar's height not taken by the scroll
                // panel, and it is subtracted from the free space.
                final int chordBarExtra = (activity.chordBar.getHeight() - activity.goToSectionsScroll.getHeight());
                // Example at density 2: rows 72, gaps 48, maximum 336. With the container top at
                // 100, boundary 590, padding 10 and chordBarExtra 50, the free space is 430, which
                // is clamped to 336 and then to a 400 strip height, giving 336.
                final int targetHeight = Math.min(stripHeight, Math.min(maxHeight, Math.max(rowHeight, (boundary - (chordContainerLoc[1] + chordContainerPadding)) - chordBarExtra)));
                ViewGroup.LayoutParams layoutParams = activity.goToSectionsScroll.getLayoutParams();
                // Layout params are set only when the height changes, so an unchanged panel gets
                // no new layout request.
                if (layoutParams.height != targetHeight) {
                    layoutParams.height = targetHeight;
                    activity.goToSectionsScroll.setLayoutParams(layoutParams);
                    return;
                }
                return;
            case 16:
                SongEditingActivity.stopPlayback(activity);
                return;
            case 17:
                SongEditingActivity.pausePlayback(activity);
                return;
            case 18:
                activity.layoutVideoView();
                return;
            default:
                // Index 19, handed out as a callback by DialogClickListener, and every other
                // unlisted index land here.
                activity.rebuildMeasureOffsets();
                return;
        }
    }
}
