package app.ui3;

import app.action.AbstractStep;
import app.action.StepGroup;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import app.billing.TypedHolder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import lists.ListOps;
import app.model.Chord;
import app.model.FingeringSolver;
import app.model.GradualChange;
import app.model.Instrument;
import app.model.Measure;
import app.model.Note;
import app.model.OctaveSign;
import app.model.PedalType;
import model.SlurType;
import app.model.Song;
import app.model.Staff;
import editor.ops.ValueUpdate;
import render.Anchor;
import app.loops.SongLibrary;
import app.edit.undo.ChordStyleAction;
import util.ListUtils;

public final class ScoreLayout {
    public Song score;
    public float[] measureOffsets;
    public SongEditingActivity activity;
    public ArrayList items;
    public HashMap lineMap;
    public HashMap measureCache;
    public HashMap noteByStaffMap;
    public HashMap noteStopLabels;
    public HashMap editTextsByKey;
    public HashMap lyricByStaffMap;
    public HashMap dynamicByStaffMap;
    public HashMap noteAltTextViews;
    public HashMap accidentalViews;
    public HashMap lyricViews;
    public HashMap dynamicViews;
    public HashMap measureViews;
    public HashMap lyricsByMeasure;
    public ArrayList staffViews;
    public ArrayList undoStack;
    public ArrayList redoStack;
    public ArrayList dynamicSpans;
    public HashMap dynamicMarks;
    public ArrayList layoutRows;
    public Chord anchorNote;
    public Cursor2 cursor;
    public FingeringSolver[] staffLines;
    public Note currentVoice;
    public ArrayList selectedNotes;
    public ArrayList deferredNotes;
    public int currentIndex;
    public float fontScale;
    public float labelTextSize;
    public float baseTextSize;
    public Typeface textTypeface;
    public Typeface italicTypeface;
    public Typeface chordFont;
    public Typeface chordSymbolFont;
    public float headerWidth;
    public float marginWidth;
    public int indexY;

    /**
     * Static, so one clipboard is shared by every layout. clipboardTrackType is used to tell
     * whether the copied notes came from a drum track.
     */
    public static ArrayList clipboard;
    public static Instrument clipboardTrackType;

    public final void pasteClipboard(int layer, boolean copyPitch, boolean copyLyrics) {
        Song score = this.score;
        if (clipboard.isEmpty()) {
            return;
        }
        // The modulo keeps the index inside altTracks, so a currentIndex past the last track wraps
        // around. An empty altTracks list makes this throw ArithmeticException.
        int altTrack = this.currentIndex % score.altTracks.size();
        Staff staff = (Staff) score.altTracks.get(altTrack);
        Instrument track = staff.instrument;
        Instrument instrument = Instrument.DRUM;
        // Pasting is refused when exactly one side is a drum track. Drum to drum and non-drum to
        // non-drum are both allowed.
        if ((track == instrument && clipboardTrackType != instrument) || (track != instrument && clipboardTrackType == instrument)) {
            AdSignalUtils.showAlertDialog(this.activity, this.activity.getString(R.string.cannot_paste_from_to_drum), null);
            return;
        }
        if (!copyPitch) {
            if (copyLyrics) {
                ArrayList lyrics = new ArrayList();
                for (Object item : clipboard) {
                    Chord note = (Chord) item;
                    // Only non-rest notes with exactly one lyric supply text. Notes with no lyric
                    // or several lyrics are skipped.
                    if (!note.isRest() && note.lyrics.size() == 1) {
                        lyrics.add((String) note.lyrics.get(0));
                    }
                }
                if (lyrics.size() > 0) {
                    ArrayList commands = new ArrayList();
                    int lyricIndex = 0;
                    List notes = staff.notesFrom((Chord) ListUtils.getFromEnd(this.selectedNotes, 1));
                    // Stops when either the target notes or the lyrics run out. Rests on the
                    // target side are skipped, so lyrics [a, b] onto [note, rest, note] land on
                    // the first and third notes.
                    for (int i = 0; i < notes.size() && lyricIndex < lyrics.size(); i++) {
                        Chord note2 = (Chord) notes.get(i);
                        if (!note2.isRest()) {
                            commands.add(new ValueUpdate(this, note2, (String) lyrics.get(lyricIndex), 0, true));
                            lyricIndex++;
                        }
                    }
                    // All lyric updates go into one group, so the paste is executed as a single
                    // step.
                    StepGroup steps = new StepGroup();
                    steps.steps = commands;
                    steps.finish();
                    executeCommand(steps);
                    return;
                }
                return;
            }
            return;
        }

        // Copies are pasted so the clipboard entries stay unchanged and can be pasted again.
        ArrayList clonedNotes = new ArrayList();
        for (Object item : clipboard) {
            Chord original = (Chord) item;
            Chord cloned = new Chord(original);
            cloned.layer = (byte) layer;
            // Lyrics are kept only when copyLyrics is set and the target layer is not 2.
            if (!copyLyrics || layer == 2) {
                cloned.lyrics.clear();
            }
            clonedNotes.add(cloned);
        }
        // The first pasted note never keeps the copied slurred flag.
        if (clonedNotes.size() > 0) {
            ((Chord) clonedNotes.get(0)).slurred = false;
        }
        applyNoteEdit(clonedNotes);
        setSelection(clonedNotes);
        clonedNotes.size();
    }

    /**
     * Takes the newest entry of redoStack, replays it and moves it to undoStack. Redo stays
     * enabled only while entries remain. An empty redoStack is not checked here.
     */
    public final void undo() {
        ArrayList redoStack = this.redoStack;
        AbstractStep step = (AbstractStep) ListUtils.getFromEnd(redoStack, 1);
        step.replay();
        redoStack.remove(step);
        this.undoStack.add(step);
        this.activity.setUndoEnabled(true);
        this.activity.setRedoEnabled(redoStack.size() > 0);
        this.activity.setSaveEnabled(true);
        // Chord style steps can change page margins, so the margins are reloaded after replaying
        // one.
        if (step instanceof ChordStyleAction) {
            this.activity.loadPageMargins();
        }
        // With auto save on, every replayed step writes the song to its current file name.
        if (true == AdPrefs.autoSave) {
            ((SongLibrary) TypedHolder.getSharedInstance().value).saveSong(this.score, this.score.fileName, true);
        }
    }

    /**
     * Only staves that have active notes are redrawn.
     */
    public final void refreshStaves() {
        for (Object item : this.staffViews) {
            UIMusicStaff view = (UIMusicStaff) item;
            if (view.hasActiveNotes()) {
                view.invalidate();
            }
        }
    }

    /**
     * Each view is removed from the layer before its map is cleared. Clearing first would drop the
     * last references while the views stay on screen.
     */
    public final void clearLabels() {
        HashMap lines = this.lineMap;
        SongEditingActivity activity = this.activity;
        HashMap measures = this.measureCache;
        Iterator it = measures.values().iterator();
        while (it.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it.next());
        }
        measures.clear();
        Iterator it2 = lines.values().iterator();
        while (it2.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it2.next());
        }
        lines.clear();
        this.items.clear();
        relayoutFrom(0);
    }

    public final void selectMeasure(Measure measure, boolean focusNote) {
        SongEditingActivity activity = this.activity;
        Song score = this.score;
        int searchOffset = score.indexOfMeasure(measure);
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        relayoutFrom(staffIndex);
        if (focusNote) {
            // dragMode 1 focuses the last note of notes, and dragMode 2 the last of auxNotes. An
            // empty list focuses nothing.
            if (activity.dragMode == 1 && measure.notes.size() > 0) {
                selectNote2((Chord) ListOps.fromEnd(1, measure.notes));
            } else if (activity.dragMode == 2 && measure.auxNotes.size() > 0) {
                selectNote2((Chord) ListOps.fromEnd(1, measure.auxNotes));
            }
        }
        // A non-playable measure only scrolls to its first note. currentIndex is left unchanged.
        if (!measure.playable) {
            if (measure.notes.size() > 0) {
                scrollToStop((Chord) measure.notes.get(0));
                return;
            }
            return;
        }
        ArrayList views = this.staffViews;
        int index = -1;
        for (int i = 0; i < views.size(); i++) {
            if (((UIMusicStaff) views.get(i)).getMeasures().contains(measure)) {
                index = i;
                break;
            }
        }
        // Set to -1 when no staff view shows the measure.
        this.currentIndex = index;
        // Scrolls to the staff only in scroll mode 0.
        if (AdPrefs.scrollMode() == 0) {
            activity.scrollToStaff(this.currentIndex, 1);
        }
    }

    public final void selectNote(Chord note) {
        Song score = this.score;
        int searchOffset = score.indexOfMeasure(score.findMeasureOfNote(note));
        // Layout restarts from the measure before the note's measure, with measure 0 staying 0. A
        // note in measure 5 relays out from the staff of measure 4.
        if (searchOffset > 0) {
            searchOffset--;
        }
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        this.selectedNotes.clear();
        updateStaves();
        selectNote2(note);
        relayoutFrom(staffIndex);
        scrollToStop(note);
    }

    /**
     * notes must not be empty, since its first element fixes both the layout start and the scroll
     * target. Unlike selectNote, there is no step back by one measure.
     */
    public final void selectNotes(ArrayList notes) {
        Song score = this.score;
        int searchOffset = score.indexOfMeasure(score.findMeasureOfNote((Chord) notes.get(0)));
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        this.selectedNotes.clear();
        updateStaves();
        setSelection(notes);
        relayoutFrom(staffIndex);
        scrollToStop((Chord) notes.get(0));
    }

    /**
     * Records the voice and anchor note. The selection is cleared and the note itself is not added
     * to it.
     */
    public final void selectNoteWithAction(Chord note, Note voice) {
        Song score = this.score;
        int searchOffset = score.indexOfMeasure(score.findMeasureOfNote(note));
        if (searchOffset > 0) {
            searchOffset--;
        }
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        this.currentVoice = voice;
        this.anchorNote = note;
        this.selectedNotes.clear();
        updateStaves();
        relayoutFrom(staffIndex);
        scrollToStop(note);
    }

    /**
     * Removes every overlay view from the layer and empties all view maps. It then rebuilds slur,
     * hairpin, pedal and octave anchors per track and relays out from the first staff.
     */
    public final void rebuildLayout() {
        ArrayList layoutRows = this.layoutRows;
        HashMap measureViewsMap = this.measureViews;
        HashMap noteAltTextsMap = this.noteAltTextViews;
        HashMap lyricViewsMap = this.lyricViews;
        HashMap dynamicViewsMap = this.dynamicViews;
        HashMap accidentalViewsMap = this.accidentalViews;
        HashMap lyricByStaffLocal = this.lyricByStaffMap;
        HashMap dynamicMarksMap = this.dynamicMarks;
        HashMap dynamicByStaffLocal = this.dynamicByStaffMap;
        HashMap lineMap = this.lineMap;
        HashMap editTextsMap = this.editTextsByKey;
        SongEditingActivity activity = this.activity;
        Song score = this.score;
        score.hasSlurs();
        int numStaves = score.altTracks.size();
        // indexY is set to the number of alternate tracks.
        this.indexY = numStaves;
        this.labelTextSize = 11.0f;
        this.baseTextSize = score.format.textSize;
        this.chordSymbolFont = Theme.current().typeface;
        this.headerWidth = 38.0f;
        this.marginWidth = 9.0f;
        this.fontScale = 11.0f;
        HashMap measureCache = this.measureCache;
        Iterator it = measureCache.values().iterator();
        while (it.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it.next());
        }
        measureCache.clear();
        Iterator it2 = lineMap.values().iterator();
        while (it2.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it2.next());
        }
        lineMap.clear();
        this.noteByStaffMap.clear();
        Iterator it3 = editTextsMap.values().iterator();
        while (it3.hasNext()) {
            List views = (List) it3.next();
            Iterator innerIt = views.iterator();
            while (innerIt.hasNext()) {
                EditText view = (EditText) innerIt.next();
                activity.measureAddLayer.removeView(view);
            }
        }
        editTextsMap.clear();
        Iterator it4 = this.noteStopLabels.values().iterator();
        while (it4.hasNext()) {
            List views2 = (List) it4.next();
            Iterator innerIt2 = views2.iterator();
            while (innerIt2.hasNext()) {
                TextView view2 = (TextView) innerIt2.next();
                activity.measureAddLayer.removeView(view2);
            }
        }
        editTextsMap.clear();
        Iterator it5 = dynamicByStaffLocal.values().iterator();
        while (it5.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it5.next());
        }
        dynamicByStaffLocal.clear();
        Iterator it6 = dynamicMarksMap.values().iterator();
        while (it6.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it6.next());
        }
        dynamicMarksMap.clear();
        Iterator it7 = lyricByStaffLocal.values().iterator();
        while (it7.hasNext()) {
            List views3 = (List) it7.next();
            Iterator innerIt3 = views3.iterator();
            while (innerIt3.hasNext()) {
                TextView view3 = (TextView) innerIt3.next();
                activity.measureAddLayer.removeView(view3);
            }
        }
        lyricByStaffLocal.clear();
        Iterator it8 = accidentalViewsMap.values().iterator();
        while (it8.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it8.next());
        }
        accidentalViewsMap.clear();
        Iterator it9 = dynamicViewsMap.values().iterator();
        while (it9.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it9.next());
        }
        dynamicViewsMap.clear();
        Iterator it10 = lyricViewsMap.values().iterator();
        while (it10.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it10.next());
        }
        lyricViewsMap.clear();
        Iterator it11 = noteAltTextsMap.values().iterator();
        while (it11.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it11.next());
        }
        noteAltTextsMap.clear();
        Iterator it12 = measureViewsMap.values().iterator();
        while (it12.hasNext()) {
            activity.measureAddLayer.removeView((TextView) it12.next());
        }
        measureViewsMap.clear();
        // This is a new map rather than a cleared one, so any earlier reference to the old map
        // keeps its contents.
        this.lyricsByMeasure = new HashMap();
        this.items.clear();
        this.selectedNotes.clear();
        this.deferredNotes.clear();
        this.dynamicSpans.clear();
        layoutRows.clear();
        ArrayList tracks = score.tracks;
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            Staff staff = (Staff) tracks.get(trackIndex);
            ArrayList slurAnchors = new ArrayList();
            ArrayList notes = staff.notesInRange(0, 1);

            // Slurs: pair each slur end with the nearest earlier slur start after the previous pair
            int prevSlurEnd = -1;
            // A start is only looked for after the last end that was paired. For START, START,
            // END, END at 0..3, the end at 2 pairs with 1, and the end at 3 finds nothing above 2,
            // so it gets no span.
            for (int slurEndIdx = 0; slurEndIdx < notes.size(); slurEndIdx++) {
                if (((Chord) notes.get(slurEndIdx)).slur == SlurType.SLUR_END) {
                    for (int slurStartIdx = slurEndIdx - 1; slurStartIdx > prevSlurEnd; slurStartIdx--) {
                        if (((Chord) notes.get(slurStartIdx)).slur == SlurType.SLUR_START) {
                            Anchor anchor = new Anchor();
                            // subList is a view onto notes, and it includes both end notes. A
                            // start at 2 and an end at 5 give a span of 4 notes.
                            anchor.span = notes.subList(slurStartIdx, slurEndIdx + 1);
                            // Anchor kinds used here: 2 for slurs, 1 for both hairpin types, 4 for
                            // pedals, 3 for octave brackets.
                            anchor.kind = 2;
                            slurAnchors.add(anchor);
                            prevSlurEnd = slurEndIdx;
                            break;
                        }
                    }
                }
            }

            // Crescendo hairpins
            int crescEndIdx = 0;
            for (int i4 = 0; i4 < notes.size(); i4++) {
                if (((Chord) notes.get(i4)).gradualChangeStop == 2) {
                    // The scan includes crescEndIdx itself, so the note that closed the previous
                    // crescendo can also open the next one. Index 0 is searchable from the start.
                    for (int crStartIdx = i4 - 1; crStartIdx >= crescEndIdx; crStartIdx--) {
                        if (((Chord) notes.get(crStartIdx)).gradualChange == GradualChange.CRESCENDO_START) {
                            Anchor anchor = new Anchor();
                            anchor.span = notes.subList(crStartIdx, i4 + 1);
                            anchor.kind = 1;
                            slurAnchors.add(anchor);
                            crescEndIdx = i4;
                            break;
                        }
                    }
                }
            }

            // Diminuendo hairpins
            int diminEndIdx = 0;
            for (int i5 = 0; i5 < notes.size(); i5++) {
                if (((Chord) notes.get(i5)).gradualChangeStop == 3) {
                    for (int diminStartIdx = i5 - 1; diminStartIdx >= diminEndIdx; diminStartIdx--) {
                        if (((Chord) notes.get(diminStartIdx)).gradualChange == GradualChange.DIMINUENDO_START) {
                            Anchor anchor = new Anchor();
                            anchor.span = notes.subList(diminStartIdx, i5 + 1);
                            anchor.kind = 1;
                            slurAnchors.add(anchor);
                            diminEndIdx = i5;
                            break;
                        }
                    }
                }
            }

            // Pedal lines have no lower bound. Every stop pairs with the nearest earlier start, so
            // two stops after one start both span from that same start.
            for (int i6 = 0; i6 < notes.size(); i6++) {
                if (((Chord) notes.get(i6)).pedal == PedalType.PEDAL_LINE_STOP) {
                    int i61 = i6 - 1;
                    while (true) {
                        if (i61 > -1) {
                            if (((Chord) notes.get(i61)).pedal == PedalType.PEDAL_LINE_START) {
                                Anchor anchor = new Anchor();
                                anchor.span = notes.subList(i61, i6 + 1);
                                anchor.kind = 4;
                                slurAnchors.add(anchor);
                                break;
                            }
                            i61--;
                        } else {
                            break;
                        }
                    }
                }
            }
            // Pedal marks pair the same way as pedal lines, with no lower bound on the backward
            // scan.
            for (int i7 = 0; i7 < notes.size(); i7++) {
                if (((Chord) notes.get(i7)).pedal == PedalType.PEDAL_MARK_STOP) {
                    int i71 = i7 - 1;
                    while (true) {
                        if (i71 > -1) {
                            if (((Chord) notes.get(i71)).pedal == PedalType.PEDAL_MARK_START) {
                                Anchor anchor = new Anchor();
                                anchor.span = notes.subList(i71, i7 + 1);
                                anchor.kind = 4;
                                slurAnchors.add(anchor);
                                break;
                            }
                            i71--;
                        } else {
                            break;
                        }
                    }
                }
            }

            // Ottava brackets: one span per run of notes sharing the same octave sign
            OctaveSign[] ottavaSigns = {OctaveSign.O8VA, OctaveSign.O8VB, OctaveSign.O15MA, OctaveSign.O15MB};
            // Each octave sign is scanned on its own. A span covers one maximal run of equal
            // signs. For signs [none, 8va, 8va, none], the span is notes 1..2. A one-note run gets
            // no span, because the start search begins one note before the run's end.
            for (OctaveSign sign : ottavaSigns) {
                int lastEndIdx = -1;
                for (int i_oct_end = 0; i_oct_end < notes.size(); i_oct_end++) {
                    Chord note = (Chord) notes.get(i_oct_end);
                    if (note.octaveSign == sign && (i_oct_end == notes.size() - 1 || ((Chord) notes.get(i_oct_end + 1)).octaveSign != sign)) {
                        int i_oct_start = i_oct_end - 1;
                        while (i_oct_start > lastEndIdx) {
                            Chord startNote = (Chord) notes.get(i_oct_start);
                            if (startNote.octaveSign == sign && (i_oct_start == 0 || ((Chord) notes.get(i_oct_start - 1)).octaveSign != sign)) {
                                Anchor anchor = new Anchor();
                                anchor.span = notes.subList(i_oct_start, i_oct_end + 1);
                                anchor.kind = 3;
                                slurAnchors.add(anchor);
                                lastEndIdx = i_oct_end;
                                break;
                            }
                            i_oct_start--;
                        }
                    }
                }
            }
            // Anchors from all tracks go into one flat list. Within a track they are ordered
            // slurs, crescendos, diminuendos, pedal lines, pedal marks, then octave brackets.
            layoutRows.addAll(slurAnchors);
        }
        relayoutFrom(0);
    }

}
