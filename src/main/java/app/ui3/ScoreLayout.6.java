package app.ui3;
import android.graphics.Typeface;
import android.view.View;
import app.action.AbstractStep;
import app.billing.TypedHolder;
import app.edit.EditCommand;
import app.edit.MeasureEdit;
import app.edit.undo.ChordStyleAction;
import app.layout.Anchor;
import app.layout.MeasureRenderInfo;
import app.layout.StaffRenderInfo;
import app.loops.SongLibrary;
import app.model.Chord;
import app.model.EndingType;
import app.model.FillType;
import app.model.GradualChange;
import app.model.Instrument;
import app.model.Measure;
import app.model.Note;
import app.model.SlurType;
import app.model.Song;
import app.model.Staff;
import app.util.ListUtils;
import editor.ops.ListChange;
import score.edit.AddNotesAction;
import score.edit.MultiNoteEditAction;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Editing controller for one score. It holds the selection, the undo and redo stacks and the staff
 * views, and applies or reverts edit actions. Throughout, layer 1 means a bar's notes list and any
 * other layer means its auxNotes list.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ScoreLayout {
    // ============================================================
    // Static: Clipboard
    // ============================================================
    public static ArrayList clipboard;
    // Set only when a non-empty copy is made with a current track. Otherwise it keeps the value
    // from an earlier copy.
    public static Instrument clipboardTrackType;

    public Anchor anchor;
    public SystemLayout dragTool;
    public HashMap accidentalViews;
    public HashMap dynamicViews;
    public SongEditingActivity activity;
    public Typeface lightTypeface;
    public ArrayList selectedNotes;
    public Typeface italicTypeface;
    public Note currentVoice;
    public Typeface textTypeface;
    public ArrayList pendingNotes;
    public ArrayList undoStack;
    public Typeface chordSymbolFont;
    public ArrayList redoStack;
    public float labelTextSize;
    public ArrayList dynamicSpans;
    public Typeface noteStopTypeface;
    public float headerWidth;
    public float fontScale;
    public Song score;
    public ArrayList staffViews;
    // -1 means no current track.
    public int currentIndex;
    public UIMusicStaff activeStaff;
    public Measure selectedMeasure;
    public ArrayList layoutRows;

    public final void refreshSelection() {
        Song song = score;
        clipboard.clear();
        clipboard.addAll(selectedNotes);
        if (clipboard.size() > 0 && currentIndex != -1) {
            // currentIndex wraps around the alt tracks. For example, index 5 with 3 alt tracks
            // picks track 2.
            int trackIdx = currentIndex % song.altTracks.size();
            clipboardTrackType = ((Staff) song.altTracks.get(trackIdx)).instrument;
        }
        clipboard.size();
    }

    public final void applyEdit(AddNotesAction action) {
        SongEditingActivity selectionListener = activity;
        ArrayList selection = selectedNotes;
        Song song = score;
        Staff targetStaff;
        if (action.target == null) {
            targetStaff = song.trackOfNote((Chord) ListUtils.getItem(action.insertedNotes, 1));
        } else {
            targetStaff = action.target;
        }

        Chord adjacent = song.adjacentChord((Chord) ListUtils.getItem(action.notes,
                1));
        if (adjacent != null) {
            adjacent.flagged = action.previousFlag;
        }

        ArrayList editedNotes = action.notes;
        // The whole action is taken to be in the layer of its first note. An empty notes list
        // throws here.
        byte layer = ((Chord) editedNotes.get(0)).layer;
        int i;

        // Step 1: remove the action's added measures from every track
        if (action.addedMeasures != null) {
            ArrayList tracks = song.tracks;
            i = 0;
            while (i < tracks.size()) {
                Staff tr = (Staff) tracks.get(i);
                ArrayList addedMeasures = action.addedMeasures;
                int index = 0;
                while (index < addedMeasures.size()) {
                    Measure measure2 = (Measure) addedMeasures.get(index);
                    int i2 = 0;
                    while (i2 < tr.bars.size()) {
                        // Measures are matched by identity, and only the first occurrence in each
                        // track is removed.
                        if (tr.bars.get(i2) == measure2) {
                            tr.bars.remove(i2);
                            break;
                        }
                        i2++;
                    }
                    index++;
                }
                i++;
            }
        }

        i = 0;
        // Step 2: remove edited notes from all bars
        while (i < targetStaff.bars.size()) {
            Measure bar = (Measure) targetStaff.bars.get(i);
            if (layer == 1) {
                bar.notes.removeAll(editedNotes);
                if (action.movedNotes != null) {
                    bar.notes.removeAll(action.movedNotes);
                }
            } else {
                bar.auxNotes.removeAll(editedNotes);
                if (action.movedNotes != null) {
                    bar.auxNotes.removeAll(action.movedNotes);
                }
            }
            i++;
        }

        // Step 3: re-add moved notes to target measure
        if (action.movedNotes != null) {
            // insertIndex is read after Step 1 has removed the added measures, so it must index
            // the staff as it stands without them.
            Measure movedTarget = (Measure) targetStaff.bars.get(action.insertIndex);
            if (layer == 1) {
                movedTarget.notes.addAll(action.movedNotes);
            } else {
                movedTarget.auxNotes.addAll(action.movedNotes);
            }
        }

        // Trailing empty bars are trimmed only when lastFilledBarIndex() reports -1. If it finds
        // any filled bar, Step 4 is skipped entirely.
        boolean skipRemoval = targetStaff.lastFilledBarIndex() != -1 ? true : false;

        ArrayList emptyBars = new ArrayList();

        i = targetStaff.bars.size() - 1;
        // Step 4: collect trailing empty measures (from the end, stop at
        // first non-empty or locked)
        while (i >= 0 && !skipRemoval) {
            Measure bar = (Measure) targetStaff.bars.get(i);
            boolean hasNotes = bar.notes.size() > 0 || bar.auxNotes.size() > 0;
            if (hasNotes || bar.locked) {
                break;
            }
            emptyBars.add(bar);
            i--;
        }

        targetStaff.bars.removeAll(emptyBars);
        boolean applyMeasureRules = false;
        // Padding runs after trimming so it works on the shortened staff.
        song.padMeasures(applyMeasureRules);

        // Step 5: point each note back at its measure, from insertIndex through end
        int index = action.insertIndex;
        // Only the edited layer's notes get their bar reference reset. The other layer is left as
        // it is.
        while (index < targetStaff.bars.size()) {
            Measure barAtIndex = (Measure) targetStaff.bars.get(index);
            Chord currentNote;
            if (layer == 1) {
                Iterator noteIterator = barAtIndex.notes.iterator();

                while (noteIterator.hasNext()) {
                    currentNote = (Chord) noteIterator.next();
                    currentNote.bar = barAtIndex;
                }
            } else {
                Iterator auxIterator = barAtIndex.auxNotes.iterator();

                while (auxIterator.hasNext()) {
                    currentNote = (Chord) auxIterator.next();
                    currentNote.bar = barAtIndex;
                }
            }

            ++index;
        }

        selection.clear();
        if (action.insertedNotes != null) {
            setSelection(action.insertedNotes);
        }

        // indexOf gives -1 when the target is not among altTracks. refreshSelection treats -1 as
        // no current track.
        if (selection.isEmpty() && action.target != null) {
            currentIndex = song.altTracks.indexOf(action.target);
        }

        relayoutFrom(0);
        if (selection.size() > 0) {
            Chord note = (Chord) ListUtils.getItem(selection, 1);
            scrollToStop(note);
        } else {
            selectionListener.scrollToStaff(currentIndex, 1);
        }

        selectionListener.beatDividersVisible = false;
        refreshScore();
    }

    public final void applyNotationEdit(MultiNoteEditAction action) {
        Song song = score;
        ArrayList editedNotes = action.beforeNotes;
        byte layer = ((Chord) editedNotes.get(0)).layer;
        ArrayList postNotes;
        if (action.oldStates.size() == 1) {
            Measure bar = (Measure) action.oldStates.get(0);
            Chord firstNote = action.firstNote;
            if (firstNote != null) {
                postNotes = null;
                if (layer == 1) {
                    // If firstNote is missing from the bar, indexOf gives -1. The prefix
                    // subList(0, 0) is then empty and the edited notes go to the front. For
                    // example, with bars [a, b, c] and firstNote b, the result is [a, b,
                    // edited..., c].
                    int insertIndex = bar.notes.indexOf(firstNote);
                    ArrayList preNotes = new ArrayList();
                    preNotes.addAll(bar.notes.subList(0, insertIndex + 1));
                    if (insertIndex + 1 < bar.notes.size()) {
                        postNotes = new ArrayList();
                        postNotes.addAll(bar.notes.subList(insertIndex + 1,
                                bar.notes.size()));
                    }

                    bar.notes.clear();
                    bar.notes.addAll(preNotes);
                    bar.notes.addAll(editedNotes);
                    if (postNotes != null) {
                        bar.notes.addAll(postNotes);
                    }
                } else {
                    int auxIndex = bar.auxNotes.indexOf(firstNote);
                    ArrayList preAuxNotes = new ArrayList();
                    preAuxNotes.addAll(bar.auxNotes.subList(0, auxIndex + 1));
                    if (auxIndex + 1 < bar.auxNotes.size()) {
                        postNotes = new ArrayList();
                        postNotes.addAll(bar.auxNotes.subList(auxIndex + 1,
                                bar.auxNotes.size()));
                    }

                    bar.auxNotes.clear();
                    bar.auxNotes.addAll(preAuxNotes);
                    bar.auxNotes.addAll(editedNotes);
                    if (postNotes != null) {
                        bar.auxNotes.addAll(postNotes);
                    }
                }
            } else if (layer == 1) {
                postNotes = new ArrayList();
                postNotes.addAll(editedNotes);
                postNotes.addAll(bar.notes);
                bar.notes = postNotes;
            } else {
                postNotes = new ArrayList();
                postNotes.addAll(editedNotes);
                postNotes.addAll(bar.auxNotes);
                bar.auxNotes = postNotes;
            }
        } else {
            int barIndex = 0;

            // editSpan path for multi-bar
            while (barIndex < action.oldStates.size()) {
                Measure spanBar = (Measure) action.oldStates.get(barIndex);
                List spanNotes = (List) action.newStates.get(barIndex);
                // newStates is read in step with oldStates. The first bar of the span gets its
                // notes appended, the last gets them prepended, and every bar in between is
                // replaced outright.
                if (barIndex == 0) {
                    if (layer == 1) {
                        spanBar.notes.addAll(spanNotes);
                    } else {
                        spanBar.auxNotes.addAll(spanNotes);
                    }
                } else if (barIndex == action.oldStates.size() - 1) {
                    if (layer == 1) {
                        postNotes = new ArrayList();
                        postNotes.addAll(spanNotes);
                        postNotes.addAll(spanBar.notes);
                        spanBar.notes = postNotes;
                    } else {
                        postNotes = new ArrayList();
                        postNotes.addAll(spanNotes);
                        postNotes.addAll(spanBar.auxNotes);
                        spanBar.auxNotes = postNotes;
                    }
                } else if (layer == 1) {
                    spanBar.notes.clear();
                    spanBar.notes.addAll(spanNotes);
                } else {
                    spanBar.auxNotes.clear();
                    spanBar.auxNotes.addAll(spanNotes);
                }

                ++barIndex;
            }
        }

        ArrayList insertIndices = action.newTechniques;
        int insertIndex2;
        if (insertIndices != null && insertIndices.size() > 0) {
            insertIndex2 = 0;

            while (insertIndex2 < action.newTechniques.size()) {
                List removedBars = (List) action.oldTechniques.get(insertIndex2);
                // Each insertion shifts the later bars of that track. Positions are applied in
                // list order, so each must already allow for the bars inserted before it.
                int barPosition = (Integer) action.newTechniques.get(insertIndex2);

                for (int trackIndex = 0; trackIndex < song.tracks.size(); ++trackIndex) {
                    Staff track = (Staff) song.tracks.get(trackIndex);
                    // removedBars holds one entry per track, by track index, and must be at least
                    // as long as song.tracks. Null or non-Measure entries leave that track without
                    // a reinserted bar.
                    Object removedBar = removedBars.get(trackIndex);
                    if (removedBar != null && removedBar instanceof Measure) {
                        track.bars.add(barPosition, (Measure) removedBar);
                    }
                }

                ++insertIndex2;
            }
        }

        if (action.oldPositions != null) {
            action.section.bars.addAll(action.oldPositions);
        }

        // These restore the outside endpoints that applyCurveSpanners recorded: slur start and
        // end, crescendo start with stop code 2, and diminuendo start with stop code 3.
        if (action.secondNote != null) {
            action.secondNote.slur = SlurType.SLUR_START;
        }

        if (action.thirdNote != null) {
            action.thirdNote.slur = SlurType.SLUR_END;
        }

        if (action.fourthNote != null) {
            action.fourthNote.gradualChange = GradualChange.CRESCENDO_START;
        }

        if (action.fifthNote != null) {
            action.fifthNote.gradualChangeStop = 2;
        }

        if (action.sixthNote != null) {
            action.sixthNote.gradualChange = GradualChange.DIMINUENDO_START;
        }

        if (action.seventhNote != null) {
            action.seventhNote.gradualChangeStop = 3;
        }

        Chord adjacent = song.adjacentChord((Chord) ListUtils.getItem(editedNotes, 1));
        if (adjacent != null) {
            adjacent.flagged = action.flagged;
        }

        setSelection(editedNotes);
        relayoutFrom(0);
        scrollToStop((Chord) ListUtils.getItem(selectedNotes, 1));
        activity.beatDividersVisible = false;
        refreshScore();
    }

    public final void beginMeasureEdit() {
        Song song = score;
        Measure selectedM = selectedMeasure;
        // Only a selected, playable measure can be edited.
        if (selectedM == null) {
            return;
        } else if (!selectedMeasure.playable) {
            return;
        }
        Staff trackForBar = song.trackOfMeasure(selectedM);
        Measure originalBar = selectedMeasure;
        MeasureEdit editCommand = new MeasureEdit(this);
        editCommand.song = song;
        editCommand.track = trackForBar;
        editCommand.bar = originalBar;
        int index = trackForBar.bars.indexOf(originalBar);
        editCommand.index = index;
        // The bar's notes are snapshotted before play() so the command can restore them.
        editCommand.savedNotes = new ArrayList();
        editCommand.savedNotes.addAll(originalBar.notes);
        editCommand.savedAuxNotes = new ArrayList();
        editCommand.savedAuxNotes.addAll(originalBar.auxNotes);
        editCommand.play();
        executeCommand(editCommand);
    }

    public final void undo() {
        ArrayList undoList = undoStack;
        AbstractStep stepToUndo = (AbstractStep) ListUtils.getItem(undoList, 1);
        // stop() reverts the step before it moves from the undo stack to the redo stack.
        stepToUndo.stop();
        undoList.remove(stepToUndo);
        redoStack.add(stepToUndo);
        SongEditingActivity activityRef = activity;
        boolean canUndoFlag;
        // Undo stays enabled only while more steps remain. Redo and save are always enabled after
        // an undo.
        if (undoList.size() > 0) {
            canUndoFlag = true;
        } else {
            canUndoFlag = false;
        }
        activityRef.setUndoEnabled(canUndoFlag);
        activityRef.setRedoEnabled(true);
        activityRef.setSaveEnabled(true);
        // Reverting a ChordStyleAction can change page margins, so they are reloaded.
        if (stepToUndo instanceof ChordStyleAction) {
            activityRef.loadPageMargins();
        }
        // With auto-save on, the reverted song is written back under its own file name.
        if (EditorPrefs.autoSave) {
            TypedHolder sharedInstance = TypedHolder.getSharedInstance();
            Song songRef = score;
            ((SongLibrary) sharedInstance.value).saveSong(songRef, songRef.fileName, true);
        }
    }

    public final void beginNoteEdit() {
        ArrayList pendingList = pendingNotes;
        // Nothing to do without pending notes.
        if (pendingList.size() == 0) {
            return;
        }
        Chord lastPending = (Chord) ListUtils.getItem(pendingList, 1);
        Chord parentChord = score.parentChordOf(lastPending);
        ListChange changeNoteOp = new ListChange();
        changeNoteOp.owner = this;
        changeNoteOp.items = lastPending;
        changeNoteOp.payload = parentChord;
        ArrayList graceNotesList = parentChord.graceNotes;
        // The position is -1 when the pending note is not one of its parent's grace notes.
        changeNoteOp.position = graceNotesList.indexOf(lastPending);
        changeNoteOp.play();
        executeCommand(changeNoteOp);
    }

    public final void refreshScore() {
        activity.updateAddMeasureButton();
    }

    public final void applyCurveSpanners() {
        if (selectedNotes.isEmpty()) {
            return;
        }
        // Records, before the edit runs, the endpoints outside the selection of any slur,
        // crescendo or diminuendo that crosses its edges. applyNotationEdit puts those endpoints
        // back.
        MultiNoteEditAction spannerEdit = new MultiNoteEditAction(this);
        ArrayList originalList = new ArrayList();
        spannerEdit.beforeNotes = originalList;
        originalList.addAll(selectedNotes);

        Chord firstNote = (Chord) originalList.get(0);
        // All before and after searches use the staff of the first selected note, so the selection
        // is expected to lie on that one staff.
        Staff staff = spannerEdit.owner.score.trackOfNote(firstNote);
        SlurType endType = SlurType.SLUR_END;
        SlurType startType = SlurType.SLUR_START;
        int index = 0;
        int index2;
        Chord current;
        List s;
        // Slur that starts before the selection and ends inside it
        while (index < spannerEdit.beforeNotes.size()) {
            current = (Chord) spannerEdit.beforeNotes.get(index);
            SlurType slur = current.slur;
            // A start seen before any end means a slur opens inside the selection, so none can be
            // entering from before it and the scan stops.
            if (slur == startType) {
                break;
            }
            // An end seen first belongs to a slur opened before the selection. Its nearest
            // preceding start is the outside endpoint. For example, with [A(end), B, C(start)], A
            // sends the search back before A, and the scan then stops at C.
            if (slur == endType) {
                s = staff.notesBefore(current);
                index2 = s.size() - 1;
                while (index2 >= 0) {
                    Chord c = (Chord) s.get(index2);
                    if (c.slur == startType) {
                        spannerEdit.secondNote = c;
                        break;
                    }
                    index2--;
                }
            }
            index++;
        }
        // Slur that starts inside the selection and ends after it
        index2 = spannerEdit.beforeNotes.size() - 1;
        while (index2 >= 0) {
            current = (Chord) spannerEdit.beforeNotes.get(index2);
            SlurType curSlur = current.slur;
            if (curSlur == endType) {
                break;
            }
            // Mirror of the forward scan. A start met walking backwards before any end opens a
            // slur that closes after the selection, so its first following end is recorded.
            if (curSlur == startType) {
                s = staff.notesAfter(current);
                int i = 0;
                while (i < s.size()) {
                    Chord c = (Chord) s.get(i);
                    if (c.slur == endType) {
                        spannerEdit.thirdNote = c;
                        break;
                    }
                    i++;
                }
            }
            index2--;
        }
        // Crescendo that starts before the selection and ends inside it
        GradualChange crescendoStart = GradualChange.CRESCENDO_START;
        index2 = 0;
        while (index2 < spannerEdit.beforeNotes.size()) {
            current = (Chord) spannerEdit.beforeNotes.get(index2);
            if (current.gradualChange == crescendoStart) {
                break;
            }
            if (current.gradualChangeStop == 2) {
                s = staff.notesBefore(current);
                index = s.size() - 1;
                while (index >= 0) {
                    Chord c = (Chord) s.get(index);
                    if (c.gradualChange == crescendoStart) {
                        spannerEdit.fourthNote = c;
                        break;
                    }
                    index--;
                }
            }
            index2++;
        }
        // Crescendo that starts inside the selection and ends after it
        index2 = spannerEdit.beforeNotes.size() - 1;
        while (index2 >= 0) {
            current = (Chord) spannerEdit.beforeNotes.get(index2);
            // Stop code 2 is the crescendo end paired with CRESCENDO_START. Meeting it first from
            // the back means no crescendo leaves the selection.
            if (current.gradualChangeStop == 2) {
                break;
            }
            if (current.gradualChange == crescendoStart) {
                s = staff.notesAfter(current);
                int i = 0;
                while (i < s.size()) {
                    Chord c = (Chord) s.get(i);
                    if (c.gradualChangeStop == 2) {
                        spannerEdit.fifthNote = c;
                        break;
                    }
                    i++;
                }
            }
            index2--;
        }
        // Diminuendo that starts before the selection and ends inside it
        GradualChange diminuendoStart = GradualChange.DIMINUENDO_START;
        index2 = 0;
        while (index2 < spannerEdit.beforeNotes.size()) {
            current = (Chord) spannerEdit.beforeNotes.get(index2);
            if (current.gradualChange == diminuendoStart) {
                break;
            }
            if (current.gradualChangeStop == 3) {
                s = staff.notesBefore(current);
                index = s.size() - 1;
                while (index >= 0) {
                    Chord c = (Chord) s.get(index);
                    if (c.gradualChange == diminuendoStart) {
                        spannerEdit.sixthNote = c;
                        break;
                    }
                    index--;
                }
            }
            index2++;
        }
        // Diminuendo that starts inside the selection and ends after it
        index2 = spannerEdit.beforeNotes.size() - 1;
        while (index2 >= 0) {
            current = (Chord) spannerEdit.beforeNotes.get(index2);
            // Stop code 3 is the diminuendo end paired with DIMINUENDO_START, by the same rule as
            // the crescendo scans.
            if (current.gradualChangeStop == 3) {
                break;
            }
            if (current.gradualChange == diminuendoStart) {
                s = staff.notesAfter(current);
                int i = 0;
                while (i < s.size()) {
                    Chord c = (Chord) s.get(i);
                    if (c.gradualChangeStop == 3) {
                        spannerEdit.seventhNote = c;
                        break;
                    }
                    i++;
                }
            }
            index2--;
        }
        spannerEdit.play();
        executeCommand(spannerEdit);
    }

    public final void invalidateStaves(Anchor anchor1, Anchor anchor2) {
        ArrayList invalidatedStaves = new ArrayList();
        if (anchor1 != null) {
            // A staff holding notes from both anchors is invalidated only once.
            Iterator iterator = anchor1.notes.iterator();
            while (iterator.hasNext()) {
                Chord currentNote = (Chord) iterator.next();
                UIMusicStaff containingStaff = findStaffContaining(currentNote);
                if (containingStaff != null && !invalidatedStaves.contains(containingStaff)) {
                    invalidatedStaves.add(containingStaff);
                }
            }
        }
        if (anchor2 != null) {
            Iterator iterator2 = anchor2.notes.iterator();
            while (iterator2.hasNext()) {
                Chord currentNote2 = (Chord) iterator2.next();
                UIMusicStaff containingStaff2 = findStaffContaining(currentNote2);
                if (containingStaff2 != null && !invalidatedStaves.contains(containingStaff2)) {
                    invalidatedStaves.add(containingStaff2);
                }
            }
        }
        Iterator staffInvalidator = invalidatedStaves.iterator();
        while (staffInvalidator.hasNext()) {
            ((UIMusicStaff) staffInvalidator.next()).invalidate();
        }
    }

    public final void insertMeasure(EditCommand editCommand) {
        ArrayList selectedNotesList = selectedNotes;
        ArrayList newNotes = (ArrayList) editCommand.values;
        char targetLayer = (char) ((Chord) newNotes.get(0)).layer;
        Song targetSong = score;
        Measure existingMeasure = (Measure) editCommand.alternate;
        // The song-level index is used as a bar index in every track, so tracks are expected to
        // keep their bars aligned.
        int existingIndex = targetSong.indexOfMeasure(existingMeasure);
        Measure newMeasure = new Measure(existingMeasure);
        newMeasure.playable = false;
        newMeasure.repeated = false;
        FillType fill = newMeasure.fill = FillType.NONE;
        EndingType ending = newMeasure.ending = EndingType.NONE;
        newMeasure.repeats = 0;
        newMeasure.caption = null;
        Staff targetStaff = (Staff) editCommand.target;
        int newIndex = existingIndex + 1;
        targetStaff.bars.add(newIndex, newMeasure);
        // Both lists are cleared before filling, so the new bar holds only newNotes whatever the
        // constructor carried over.
        newMeasure.notes.clear();
        newMeasure.auxNotes.clear();
        if (targetLayer == 1) {
            newMeasure.notes.addAll(newNotes);
        } else {
            newMeasure.auxNotes.addAll(newNotes);
        }
        int noteIndex = 0;
        while (noteIndex < newNotes.size()) {
            Chord note = (Chord) newNotes.get(noteIndex);
            // Each note must point at the new bar, or later edits would treat it as belonging to
            // the old one.
            note.bar = newMeasure;
            noteIndex++;
        }
        // Every other track gets an empty measure at the same position
        int track = 0;
        while (track < targetSong.tracks.size()) {
            Staff otherStaff = (Staff) targetSong.tracks.get(track);
            track++;
            // A track with no bar at existingIndex gets no new bar.
            if (otherStaff != targetStaff && otherStaff.bars.size() > existingIndex) {
                Measure measureRef = (Measure) otherStaff.bars.get(existingIndex);
                Measure newMeasure2 = new Measure(measureRef);
                newMeasure2.playable = false;
                newMeasure2.repeated = false;
                newMeasure2.fill = fill;
                newMeasure2.ending = ending;
                newMeasure2.repeats = 0;
                newMeasure2.caption = null;
                newMeasure2.notes.clear();
                newMeasure2.auxNotes.clear();
                otherStaff.bars.add(newIndex, newMeasure2);
            }
        }
        selectedNotesList.clear();
        setSelection(newNotes);
        updateStaves();
        relayoutFrom(getStaffIndexForMeasure(existingIndex));
        // newNotes must be non-empty here, or this index is -1.
        scrollToStop((Chord) selectedNotesList.get(selectedNotesList.size() - 1));
        SongEditingActivity activityRef = activity;
        activityRef.beatDividersVisible = false;
        activityRef.updateAddMeasureButton();
    }

    public final void updateStaves() {
        ArrayList selectionList = selectedNotes;
        ArrayList staffViewsRef = staffViews;
        for (Iterator iterator = staffViewsRef.iterator(); iterator.hasNext(); ) {
            UIMusicStaff staffView = (UIMusicStaff) iterator.next();
            Measure selectedBar = selectedMeasure;
            StaffRenderInfo renderInfo = staffView.musicStaffRenderInfo;
            if (renderInfo != null) {
                boolean measureFound = false;
                Iterator infoIterator = renderInfo.measureInfos.iterator();
                while (infoIterator.hasNext()) {
                    MeasureRenderInfo measureInfo = (MeasureRenderInfo) infoIterator.next();
                    boolean matchesBar = selectedBar == measureInfo.measure;
                    measureInfo.highlighted = matchesBar;
                    if (matchesBar) {
                        measureFound = true;
                    }
                }
                // Redraws when this staff holds the selected bar, or when it held it last time and
                // no longer does, so a stale highlight is cleared.
                if (measureFound || measureFound != staffView.hasPendingMark) {
                    staffView.invalidate();
                }
                staffView.hasPendingMark = measureFound;
            }
            Note voice = currentVoice;
            // A previously flagged active voice is cleared and redrawn on every pass.
            if (staffView.activeVoiceFlag) {
                staffView.activeVoiceFlag = false;
                staffView.invalidate();
            }
            // Only staves showing a chord that contains the current voice are redrawn. Each list
            // stops at its first match.
            if (voice != null) {
                Iterator stops1 = staffView.noteStops.iterator();
                while (true) {
                    if (!stops1.hasNext()) {
                        break;
                    }
                    Chord stopToCheck = (Chord) stops1.next();
                    if (stopToCheck.notes.contains(voice)) {
                        staffView.invalidate();
                        break;
                    }
                }
                Iterator stops2 = staffView.noteStops2.iterator();
                while (stops2.hasNext()) {
                    Chord stopToCheck2 = (Chord) stops2.next();
                    if (stopToCheck2.notes.contains(voice)) {
                        staffView.invalidate();
                        break;
                    }
                }
            }
            staffView.showSelection(selectionList);
            ArrayList pendingNotesRef = pendingNotes;
            ArrayList filteredNotes = new ArrayList();
            if (pendingNotesRef != null) {
                Iterator itemIterator = pendingNotesRef.iterator();
                while (itemIterator.hasNext()) {
                    Chord chordNote = (Chord) itemIterator.next();
                    if (staffView.chordNoteStops.contains(chordNote) || staffView.chordNoteStops2.contains(chordNote)) {
                        filteredNotes.add(chordNote);
                    }
                }
            }
            // Runs when either the old or the new set is non-empty, so a staff that has lost its
            // pending notes is emptied and redrawn too.
            if (staffView.chordPrimaryNoteStops.size() > 0 || filteredNotes.size() > 0) {
                staffView.chordPrimaryNoteStops.clear();
                staffView.chordPrimaryNoteStops.addAll(filteredNotes);
                staffView.invalidate();
            }
            // Views whose last measure no longer belongs to any track are not laid out.
            if (staffView.getMeasures() != null && staffView.getMeasures().size() > 0
                    && score.trackOfMeasure((Measure) staffView.getMeasures().get(staffView.getMeasures().size() - 1)) != null) {
                staffView.layoutMeasures(selectionList, dragTool);
            }
        }
        View activeView = activeStaff;
        if (activeView != null) {
            activeView.invalidate();
        }
    }
}
