package app.ui3;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.Rect;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import score.edit.ReplaceAction;
import app.edit.undo.RangeInsertAction;
import app.edit.undo.ColumnRangeAction;
import app.edit.undo.ItemRemovalAction;
import app.edit.undo.InsertCellsAction;
import app.edit.undo.RespellUndo;
import app.edit.EditCommand2;
import app.edit.undo.RhythmEdit;
import app.edit.undo.SelectionSwapAction;
import app.edit.undo.StaffEditCommand;
import chords.ChordEntry;
import app.model.BeamGrouping;
import app.model.Chord;
import app.model.FillType;
import app.model.FingeringSolver;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.RangeState;
import app.model.Score;
import app.model.Staff;
import app.layout.Anchor;
import app.layout.LayoutOptions;
import app.action.AbstractStep;
import app.edit.StyleChangeCommand;
import app.editing.StaffRangeEdit;
import app.edit.undo.MapSwapEdit;
import editor.ops.ValueUpdate;
import app.util.ListUtils;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.action.StepGroup;
import android.widget.EditText;
import com.sc.scorecreator.R;
import app.billing.TypedHolder;
import java.util.Iterator;
import app.model.GradualChange;
import app.model.OctaveSign;
import app.model.PedalType;
import app.model.SlurType;
import app.loops.SongLibrary;
import app.edit.undo.ChordStyleAction;
import android.view.View;
import app.ads.ComparatorByKind;
import app.model.InstrumentTables;
import music.Localization;
import app.model.SortingComparator;
import app.layout.ColumnGroup;
import app.layout.NoteEntry;
import app.layout.StaffRenderInfo;
import app.dialog.OffsetTextView;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.ViewGroup;
import app.input.AppUtils;
import app.model.ChordSymbol;
import app.model.DynamicsLevel;
import android.view.Gravity;
import app.edit.EditCommand;
import app.edit.undo.RowMergeAction;
import app.chord.ChordSymbolAddCommand;
import app.chord.ChordSymbolEditCommand;
import app.chord.ChordSymbolRemoveCommand;
import app.model.RhythmArranger;
import app.model.ScoreRect;
import app.ui4.EditorActionRunnable;
import score.edit.AddNotesAction;
import score.edit.GroupToggleAction;
import app.edit.MeasureEditCommand;
import editor.ops.SortComparator;
import score.edit.MultiNoteEditAction;
import app.model.KeySignature;
import app.model.MeasureTemplate;
import app.model.Duration;
import app.model.Bar;

public final class ScoreLayout {

    /**
     * The hosting activity: every overlay view is added to or removed from its measureAddLayer,
     * and the undo, redo and save buttons, the waiting measure, the anchor handle and all
     * scrolling go through it.
     */
    public SongEditingActivity activity;
    /**
     * Set by handleStaffTouch when a tap hit no note and the next note to the right was taken
     * instead; applyNoteEdit copies it into AddNotesAction.isDirty, which applyAddNotes reads to
     * decide where the new chords go.
     */
    public boolean extendFlag;
    /**
     * Set by handleStaffTouch when the start or end of a staff is selected instead of a note or
     * measure; it copies activeStaff.hasSelection or is set true directly in the later-line
     * branches.
     */
    public boolean flagC;
    /**
     * True only while relayoutFrom or setEditText write model text into a lyric field with
     * setText.
     */
    public boolean dragging;
    /**
     * Executed steps, newest last. executeCommand appends, undo stops the last one and moves it to
     * redoStack, redo replays it and moves it back.
     */
    public ArrayList undoStack;
    /**
     * Undone steps, newest last; executeCommand clears it, so any new edit drops the whole redo
     * history.
     */
    public ArrayList redoStack;
    /**
     * The staff view whose start or end is selected; handleStaffTouch clears its selection flags
     * and redraws it before handling each touch.
     */
    public UIMusicStaff activeStaff;
    /**
     * Staff views in line-then-track order: view i shows track i % indexY on line i / indexY.
     * Views past the laid-out lines stay in the list but are hidden and taken off the layer by
     * relayoutFrom.
     */
    public ArrayList staffViews;
    /**
     * Selected chords in the order given to setSelection; edits read the first or last of them
     * through ListUtils, and setSelection always clears the selected measure when replacing them.
     */
    public ArrayList selectedNotes;
    /**
     * Text size in dp of the brace glyphs drawn by relayoutFrom; rebuildLayout sets it to 38.
     */
    public float headerWidth;
    /**
     * Text size in dp of the single-note text and alternate label views; rebuildLayout sets it to
     * 9.
     */
    public float marginWidth;
    /**
     * Beat index within the selected chord's measure chosen by a tap, or -1; handleStaffTouch sets
     * it and getCurrentIndex returns it.
     */
    public int currentIndex2;
    /**
     * Spanner regions (Anchor) rebuilt by rebuildLayout for all tracks: kind 2 slurs, 1 crescendo
     * and diminuendo hairpins, 4 pedal lines and pedal marks, 3 ottava brackets. findRegionAt
     * searches them by the chord a touch landed on.
     */
    public ArrayList items;
    public static Instrument defaultInstrument;
    /**
     * Note to its fret text label, kept by refreshNoteStopLabels.
     */
    public HashMap measureViews;
    /**
     * Staff view to the lyric EditTexts relayoutFrom placed on it; relayoutFrom reads it to tell
     * which fields are already attached to the layer and only need new layout params.
     */
    public HashMap noteByStaffMap;
    /**
     * Ornament labels of measures, keyed "measureHash-halfBeatIndex" by layoutStaffLabels so every
     * label of one measure can be found by its prefix and removed.
     */
    public HashMap dynamicMarks;
    /**
     * The chord whose single note (currentVoice) a tap picked; handleStaffTouch and
     * selectNoteWithAction set both together, and applyNoteEdit turns the pick into a selection of
     * this chord.
     */
    public Chord anchorNote;
    /**
     * One entry per laid-out line, each a list holding one ListHolder per column group with the
     * beat divider x positions of that group in line coordinates; relayoutFrom rebuilds the
     * entries from its start line on.
     */
    public ArrayList dynamicSpans;
    /**
     * The measure selected by itself, or null; setSelection clears it, so a chord selection and a
     * measure selection do not coexist after it.
     */
    public Measure selectedMeasure;
    /**
     * View index (Integer) to the measure marker labels refreshMeasureLabels placed above that
     * view.
     */
    public HashMap lyricByStaffMap;
    /**
     * Selected grace chords; a tap on a grace chord puts it here alone and empties selectedNotes,
     * and applyNoteEdit and beginNoteEdit read the last of them.
     */
    public ArrayList pendingNotes;
    /**
     * Chords or Bars handed in by setSelectedStops. setSelectedStops, findPlayableNote, getScrollX
     * and scrollToCurrent lock on the list itself while reading or writing it.
     */
    public ArrayList deferredNotes;
    /**
     * The chord's text field picked by the last tap: it is set with anchorNote and cleared
     * whenever a tap selects something else.
     */
    public String lastSelectedLabel;
    public ValueUpdate cursorHelper;
    /**
     * The one note of anchorNote's chord picked by a tap, or null.
     */
    public Note currentVoice;
    /**
     * Per track, a FingeringSolver when the track has strings and a repeat count other than 1,
     * else null; relayoutFrom creates the array and each view gets its own entry as measureLayout.
     */
    public FingeringSolver[] staffLines;
    /**
     * Index into staffViews of the view the selection is on, or -1. Edits take the track as
     * currentIndex % altTracks.size(), so they need it set.
     */
    public int currentIndex;
    /**
     * Receives message 1 from setSelectedStops after the handed-in stops change.
     */
    public ActionHandler cursor;
    public static ArrayList allChords;
    /**
     * Chord to its dynamics label, kept by layoutDynamics.
     */
    public HashMap accidentalViews;
    /**
     * The SystemLayout of the last relayoutFrom; it breaks the measures into lines and is also
     * passed to each staff view's accidental annotation update.
     */
    public SystemLayout dragTool;
    /**
     * Whether the last tap lay left of the touched staff's first note; handleStaffTouch uses it to
     * choose between selecting the staff start or first measure and the slot after the last
     * measure.
     */
    public boolean clickedBeforeFirstNote;
    public TextView hintLabel;
    public Anchor hoverPoint;
    public HashMap tieViews;
    /**
     * The spanner region chosen by the last touch, or null; handleStaffTouch toggles it and places
     * the anchor handle on it, and getCurrentRegion returns it.
     */
    public Anchor helper;
    /**
     * Per track, the extra height the tab lines take under the staff, 0 without tab;
     * measureXPosition and getMeasureX add it to every staff below and to the track's own height.
     */
    public float[] measureOffsets;
    public boolean flagX;
    /**
     * Staff view to its track name label.
     */
    public HashMap lineMap;
    /**
     * Chord to its lyric EditTexts, one per lyric line; relayoutFrom reuses these fields across
     * layouts and only makes new ones for chords without an entry.
     */
    public HashMap editTextsByKey;
    // Set from the lock lyrics dialog; locked lyric fields cannot be edited.
    public boolean lyricsLocked;
    /**
     * Tracks per line, set by rebuildLayout to altTracks.size(); staff view i belongs to line i /
     * indexY.
     */
    public int indexY;
    /**
     * Height of the label row above every line: 16dp when the score has swing measures, else 0, in
     * which case refreshMeasureLabels places no markers.
     */
    public float rowHeight;
    /**
     * Height of one whole line of staves: each track's baseline spacing and lyric room, the label
     * row and the tab heights; relayoutFrom multiplies it by the line index to place views.
     */
    public float baseOffset;
    /**
     * Font of the single-note alternate labels (layoutAltNoteLabels).
     */
    public Typeface serifTypeface;
    /**
     * Font of the lyric fields and of the note-name labels on octave-shifted tracks.
     */
    public Typeface textTypeface;
    /**
     * Font of the single-note text labels (layoutNoteLabels).
     */
    public Typeface chordFont;
    /**
     * Font of the brace glyphs, taken from NotationFontMetrics by rebuildLayout.
     */
    public Typeface chordSymbolFont;
    public Typeface fontDefault;
    /**
     * Font of the chord comment labels (placeLyric).
     */
    public Typeface lightTypeface;
    /**
     * Font of the track name labels.
     */
    public Typeface italicTypeface;
    public Typeface serifNormalTypeface;
    /**
     * Font of the dynamics labels (layoutDynamics).
     */
    public Typeface condensedTypeface;

    /**
     * Staff view to the brace glyph drawn at its left when it is paired with the staff below it.
     */
    public HashMap measureCache;

    /**
     * Chord to the note-name labels drawn above it on tracks with an octave shift; relayoutFrom
     * removes and remakes them on every pass for those tracks.
     */
    public HashMap noteStopLabels;
    public Score score;
    /**
     * Text size in dp of the track name labels.
     */
    public float labelTextSize;
    /**
     * Text size in dp of chord names and measure ornaments; rebuildLayout takes it from
     * score.format.top, and rise measures with it too.
     */
    public float baseTextSize;
    /**
     * Text size in dp of the fret text labels.
     */
    public float fontScale;
    /**
     * Lyric EditText to the chord it edits; rebuildLayout replaces it with a new map.
     */
    public HashMap lyricsByMeasure;
    public HashMap markViews;
    public HashMap labelViews;
    public HashMap noteViews;
    public HashMap staffViewsByKey;

    /** The editor state starts empty; the activity sets activity and score before the first layout. */
    public ScoreLayout() {
        // Every collection is created here, including the maps declared further down the class, so
        // methods can clear and fill them before any layout; typefaces, sizes and the layout
        // arrays stay unset until rebuildLayout and relayoutFrom run.
        undoStack = new ArrayList();
        redoStack = new ArrayList();
        staffViews = new ArrayList();
        selectedNotes = new ArrayList();
        items = new ArrayList();
        measureViews = new HashMap();
        noteByStaffMap = new HashMap();
        dynamicMarks = new HashMap();
        dynamicSpans = new ArrayList();
        lyricByStaffMap = new HashMap();
        pendingNotes = new ArrayList();
        deferredNotes = new ArrayList();
        accidentalViews = new HashMap();
        tieViews = new HashMap();
        lineMap = new HashMap();
        editTextsByKey = new HashMap();
        measureCache = new HashMap();
        noteStopLabels = new HashMap();
        lyricsByMeasure = new HashMap();
        markViews = new HashMap();
        labelViews = new HashMap();
        noteViews = new HashMap();
        staffViewsByKey = new HashMap();
        dynamicByStaffMap = new HashMap();
        noteAltTextViews = new HashMap();
        lyricViews = new HashMap();
        dynamicViews = new HashMap();
        layoutRows = new ArrayList();
        noteLabelViews = new HashMap();
        cursor = new ActionHandler(this, 0);
    }


    /**
     * Searches StepGroup children recursively. A null step or a null child list yields false,
     * and a child that is not an AbstractStep throws ClassCastException.
     */
    public static boolean containsStructureEdit(AbstractStep step) {
        // A match makes executeCommand set del, so the RowMergeAction it builds gets the range -1
        // to -1 and the search for appended measures is skipped.
        if ((step instanceof MapSwapEdit) ||
            (step instanceof InsertCellsAction) ||
            (step instanceof ColumnRangeAction) ||
            (step instanceof EditCommand2) ||
            (step instanceof StaffEditCommand) ||
            (step instanceof ChordEntry) ||
            (step instanceof StaffRangeEdit) ||
            (step instanceof RhythmEdit)
        ) {
            return true;
        } else if ((step instanceof RangeInsertAction)) {
            // RangeInsertAction is tested on its own but gives the same answer as the types above.
            return true;
        } else {
            // Groups are searched depth first, and the first matching child ends the search
            // without looking at the rest.
            if (step instanceof StepGroup) {
                List<?> nested = ((StepGroup) step).steps;
                if (nested != null) {
                    for (Object inner : nested) {
                        if (containsStructureEdit((AbstractStep) inner)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Recurses through StepGroup children the same way containsStructureEdit does.
     */
    public static boolean containsSelectionEdit(AbstractStep step) {
        // A match keeps executeCommand from grouping the step with a RowMergeAction at all.
        if ((step instanceof SelectionSwapAction) ||
            (step instanceof RespellUndo)
        ) {
            return true;
        } else if ((step instanceof ItemRemovalAction)) {
            return true;
        } else {
            if (step instanceof StepGroup) {
                List<?> nested = ((StepGroup) step).steps;
                if (nested != null) {
                    for (Object inner : nested) {
                        if (containsSelectionEdit((AbstractStep) inner)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the first staff view whose main or second-voice stops hold the chord, or null;
     * unlike indexOfStaffWithNote it does not look at grace stops, so a grace chord is not found
     * here.
     */
    public final UIMusicStaff findStaffContaining(Chord note) {
        for (int s = 0; s < this.staffViews.size(); s++) {
            UIMusicStaff staff = (UIMusicStaff) this.staffViews.get(s);
            if (staff.getNoteStops().contains(note) || staff.getNoteStops2().contains(note)) {
                return staff;
            }
        }
        return null;
    }

    /**
     * Returns the index in staffViews of the first view showing the chord among its main,
     * second-voice or grace stops, or -1; scrollToStop stores the result in currentIndex.
     */
    public final int indexOfStaffWithNote(Chord note) {
        for (int s = 0; s < this.staffViews.size(); s++) {
            UIMusicStaff staff = (UIMusicStaff) this.staffViews.get(s);
            if (staff.getNoteStops().contains(note) || staff.getNoteStops2().contains(note) || staff.getGraceNoteStops().contains(note) || staff.getGraceNoteStops2().contains(note)) {
                return s;
            }
        }
        return -1;
    }


    /**
     * True as soon as any chord in the clipboard has a non-empty lyrics list.
     */
    public static boolean hasAnyAttachedItems() {
        // Entries are cast to Chord; a null lyrics list counts as having none.
        for (Object noteObj : clipboard) {
            Chord note = (Chord) noteObj;
            ArrayList lyrics = note.lyrics;
            if (lyrics != null && lyrics.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lyric count of the first clipboard chord that is not a rest, or 0 when the
     * clipboard is empty or holds only rests.
     */
    public static int getFirstLineNoteCount() {
        for (Object noteObj : clipboard) {
            Chord note = (Chord) noteObj;
            if (!note.isRest()) {
                return note.lyrics.size();
            }
        }
        return 0;
    }


    /**
     * Returns the first StyleChangeCommand found depth first, the step itself included, or null;
     * executeCommand reads its index as the start of the merge range.
     */
    public static StyleChangeCommand findNestedTabElement(AbstractStep step) {
        if (step instanceof StyleChangeCommand) {
            return (StyleChangeCommand) step;
        }
        if (step instanceof StepGroup) {
            List<?> nested = ((StepGroup) step).steps;
            if (nested != null) {
                for (Object inner : nested) {
                    StyleChangeCommand found = findNestedTabElement((AbstractStep) inner);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public final int getRowHeight(int measure) {
        int staffRow = getStaffIndexForMeasure(measure);
        return this.score.altTracks.size() * staffRow;
    }

    /**
     * Resolves a touch at point, in the staff view's own coordinates, on view staffIndex and
     * returns the staffViews index now current, or -1 when the touch misses the staff and any
     * spanner region. voice 1 reads the main stops and 2 the second-voice stops. With touchType 1
     * a miss falls back to the next note right of the touch; isDrag turns a hit into a range from
     * the first selected chord when both are in the same measure and voice.
     */
    public final int handleStaffTouch(int staffIndex, PointF point, boolean isDrag, int voice, int touchType) {
        ArrayList deferredNotes = this.deferredNotes;
        ArrayList pendingNotes = this.pendingNotes;
        ArrayList staves = this.staffViews;
        SongEditingActivity activity = this.activity;
        Score score = this.score;
        ArrayList selectedNotes = this.selectedNotes;
        // The previous start or end selection is cleared first; it is set again below only when
        // the touch lands beside the notes.
        if (this.activeStaff != null) {
            this.activeStaff.invalidate();
            this.activeStaff.setStaffSelected(false);
            this.activeStaff.setMeasureAfterLastMeasureSelected(false);
        }
        this.activeStaff = null;
        Measure oldMeasure;
        // The measure of the old selection, kept so that a new selection in another measure hides
        // the beat dividers further down.
        if (selectedNotes.size() > 0) {
            oldMeasure = ((Chord) selectedNotes.get(0)).bar;
        } else {
            oldMeasure = null;
        }
        this.selectedMeasure = null;
        this.flagC = false;
        UIMusicStaff staff = (UIMusicStaff) staves.get(staffIndex);

        boolean showingWaiting = staff.drawWaitingMeasure;
        // A touch right of the staff, where the waiting measure is drawn, selects that measure: a
        // copy of the staff's last measure with ghost, beam grouping, clef fill, ending number and
        // marker reset, stored on the activity for applyAddNotes to use as a template.
        if (showingWaiting && showingWaiting && point.x > staff.staffRight) {
            if (!staff.getMeasures().isEmpty()) {
                staff.setWaitingMeasureSelected(true);
                Measure waitingMeasure = new Measure((Measure) staff.getMeasures().get(staff.getMeasures().size() - 1));
                waitingMeasure.ghost = false;
                waitingMeasure.beamGrouping = BeamGrouping.NONE;
                waitingMeasure.clef = FillType.NONE;
                waitingMeasure.endingNumber = 0;
                waitingMeasure.marker = null;
                activity.waitingMeasure = waitingMeasure;
                staff.invalidate();
            }
            return staffIndex;
        }

        // Any other touch drops the waiting measure.
        activity.waitingMeasure = null;
        staff.setWaitingMeasureSelected(false);
        // True only when the staff has notes and the touch lies left of the first one.
        boolean hasNotes = staff.getNoteStops().size() > 0;
        if (hasNotes) {
            hasNotes = point.x < staff.getNoteStopX((Chord) staff.getNoteStops().get(0));
        }
        this.clickedBeforeFirstNote = hasNotes;
        staff.setStaffSelected(false);
        Chord targetNote = null;

        boolean fretboardModeHandled = AppSettings.fretboardModeNoticeShown;
        boolean useStaffPoint;
        // Staff-position mode only when touchType is 1 and the clef is not NEUTRAL; in that mode
        // the touch only has to be inside the staff, otherwise it must hit a note's spanner region
        // or lie inside the staff.
        if (touchType == 1 && staff.getStaffClef() != Mood.NEUTRAL) {
            useStaffPoint = true;
        } else {
            useStaffPoint = false;
        }

        if (useStaffPoint) {
            if (!staff.isInStaffArea(point, true)) {
                return -1;
            }
        } else {
            // findRegionAt works in the layer's coordinates, so the view's layout position is
            // added to the touch point before the region test.
            targetNote = staff.hitTestNote(point, voice, false);
            PointF absPoint = new PointF();
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();
            absPoint.x = lp.x + point.x;
            absPoint.y = lp.y + point.y;
            if (findRegionAt(absPoint, targetNote) == null && !staff.isInStaffArea(point, false)) {
                return -1;
            }
        }

        this.extendFlag = false;
        boolean found = touchType == 1;
        // Hit testing runs again for every mode; touchType 0 passes true as the third argument.
        targetNote = staff.hitTestNote(point, voice, touchType == 0);
        if (targetNote == null && found) {
            // No direct hit: take the next note to the right within the touched bar
            if (staff.isInStaffArea(point, true)) {
                float startX = 0.0f;
                float endX = 0.0f;
                // Walks the barlines from the right to find the bar that holds the touch: startX
                // is its left barline and endX the next barline, or the staff's right edge for the
                // last bar.
                for (int i = staff.barlineXs.size() - 1; i >= 0; i--) {
                    if ((Float) staff.barlineXs.get(i) < point.x) {
                        startX = (Float) staff.barlineXs.get(i);
                        endX = i < staff.barlineXs.size() - 1 ? ((Float) staff.barlineXs.get(i + 1)).floatValue() : staff.staffRight;
                        break;
                    }
                }
                // The main voice takes the first note right of the touch without the endX limit,
                // so it may land in a later bar; the second voice keeps within the touched bar.
                if (voice == 1) {
                    if (staff.noteStopRenderPositions.size() > 0) {
                        for (int i = 0; i < staff.noteStopRenderPositions.size(); i++) {
                            float noteX = (Float) staff.noteStopRenderPositions.get(i);
                            if (noteX > point.x && noteX > startX) {
                                targetNote = (Chord) staff.noteStops.get(i);
                                break;
                            }
                        }
                    } else {
                        targetNote = null;
                    }
                } else {
                    for (int i = 0; i < staff.noteStopRenderPositions2.size(); i++) {
                        float noteX = (Float) staff.noteStopRenderPositions2.get(i);
                        if (noteX > point.x && noteX > startX && noteX < endX) {
                            targetNote = (Chord) staff.noteStops2.get(i);
                            break;
                        }
                    }
                }
            } else {
                targetNote = null;
            }
            // Records that the note was reached by this fallback rather than hit directly.
            if (targetNote != null) {
                this.extendFlag = true;
            }
        }

        // A tap on the chord already selected alone, or on the chord whose note is picked, on a
        // staff with a tab chooser may move one of its notes to the touched tab position.
        if (!isDrag && targetNote != null) {
            ArrayList notes = targetNote.notes;
            if (!targetNote.grace && staff.hasActiveNotes() && staff.isTouchInActiveRange(point)
                    && targetNote == (selectedNotes.size() == 1 ? (Chord) selectedNotes.get(0) : this.anchorNote)) {
                // The note to move is the picked note when this same chord is anchored, else the
                // chord's only note; a chord of several notes with no note picked moves nothing
                // here.
                Note alternateVoice = this.currentVoice;
                if (alternateVoice == null || this.anchorNote != targetNote) {
                    alternateVoice = notes.size() == 1 ? (Note) notes.get(0) : null;
                }
                FingeringSolver tabPositionSolver = staff.getTabChooser();
                if (alternateVoice != null && tabPositionSolver != null) {
                    int tabStaffPosition = staff.getBeatIndex(point.y);
                    RangeState currentFingering = tabPositionSolver.getFingering(alternateVoice);

                    // Another note of the chord may already sit on the touched position
                    boolean positionTaken = false;
                    // A position already used by another note of the chord (a fingering that is
                    // not inverted with min equal to the touched position) blocks the move.
                    for (Object noteObj : notes) {
                        Note note = (Note) noteObj;
                        RangeState fingering = tabPositionSolver.getFingering(note);
                        if (fingering != null && !fingering.inverted && fingering.min == tabStaffPosition) {
                            positionTaken = true;
                            break;
                        }
                    }

                    // The move is made only when the position is free, differs from the note's
                    // current one and the solver says the note can reach it; the ReplaceAction is
                    // played, recorded and the touch ends here with the same view current.
                    if (!positionTaken && currentFingering != null && currentFingering.min != tabStaffPosition && tabPositionSolver.canReachFret(tabStaffPosition, alternateVoice)) {
                        ReplaceAction action = new ReplaceAction(this);
                        action.target = targetNote;
                        action.oldValue = alternateVoice;
                        action.startIndex = tabStaffPosition;
                        action.newValue = alternateVoice.comment;
                        action.endIndex = alternateVoice.staff;
                        action.play();
                        executeCommand(action);
                        return staffIndex;
                    }
                }
            }
        }

        // The previous pick is kept in locals for the checks below and then cleared; it is
        // restored only when a staff-position tap lands off the chord.
        Note voiceSelection = this.currentVoice;
        Chord previousSelection = this.anchorNote;
        this.currentVoice = null;
        this.anchorNote = null;

        if (!isDrag && targetNote != null) {
            ArrayList alternateNotes = targetNote.notes;
            if (!targetNote.grace) {
                Chord selectedNote = selectedNotes.size() == 1 ? (Chord) selectedNotes.get(0) : previousSelection;
                // A second tap on a chord of several notes may pick one of its notes instead of
                // selecting the chord again.
                if (targetNote == selectedNote && alternateNotes.size() > 1) {
                    if (useStaffPoint) {
                        float noteX = staff.getNoteStopX(targetNote);
                        float deltaX = point.x - noteX;
                        // In staff-position mode the tap must fall right of the note's x by less
                        // than the larger of 12dp and half of format.bottom; e.g. density 2 and
                        // bottom 30 give max(24, 15) = 24 px. Outside that the previous pick is
                        // restored and nothing is selected.
                        if (!(deltaX >= 0.0f) || !(deltaX < Math.max(AppSettings.density * 12.0f, score.format.bottom / 2.0f))) {
                            this.currentVoice = voiceSelection;
                            this.anchorNote = previousSelection;
                            targetNote = null;
                        }
                    }
                    if (targetNote != null) {
                        int position = staff.getStaffPositionAt(voice, point);
                        // Staff positions 0 to 28 are accepted. The chord note with the smallest
                        // position difference wins, and on a tie the earlier note in the list is
                        // kept. Picking a single note consumes the tap, so the whole chord is not
                        // selected again. Once a note is picked, a position none of the chord's
                        // notes holds selects the chord, so the tap adds that pitch to it.
                        if (position >= 0 && position < 29) {
                            Note nearestVoice = null;
                            int nearestDistance = 100;
                            for (Object noteObj : alternateNotes) {
                                Note note = (Note) noteObj;
                                // Distance in staff positions between each note's pitch and the
                                // touch; e.g. pitches 10 and 14 touched at 13 give 3 and 1, so the
                                // note at 14 is picked.
                                int distance = Math.abs(note.pitch - position);
                                if (distance < nearestDistance) {
                                    nearestDistance = distance;
                                    nearestVoice = note;
                                }
                            }
                            if (nearestDistance == 0 || voiceSelection == null || !selectedNotes.isEmpty()) {
                                this.currentVoice = nearestVoice;
                                this.anchorNote = targetNote;
                                targetNote = null;
                            }
                        }
                    }
                }
            }
        }

        // No chord and no single note: the touch selects a measure, or the start or end of a staff
        // when it is past the measures or before the first note.
        if (targetNote == null && this.currentVoice == null) {
            if (staff.isInStaffArea(point, true)) {
                Measure hitMeasure = null;
                // Touches left of the first measure's offset select no measure and fall through to
                // the staff start or end handling.
                if (staff.isInStaffArea(point, true) && !(point.x < staff.firstMeasureOffset)) {
                    for (int i = staff.barlineXs.size() - 1; i >= 0; i--) {
                        if ((Float) staff.barlineXs.get(i) < point.x) {
                            if (i < staff.measures.size()) {
                                Measure candidate = (Measure) staff.measures.get(i);
                                // Measures marked sameStaff are skipped here, which leaves the
                                // touch to the staff end handling.
                                if (!candidate.sameStaff) {
                                    hitMeasure = candidate;
                                }
                            }
                            break;
                        }
                    }
                }
                this.selectedMeasure = hitMeasure;
                if (hitMeasure != null) {
                    this.currentIndex = staffIndex;
                    // Track of the touched view within its line.
                    int renderedIndex = staffIndex % score.altTracks.size();
                    Chord measureNote = null;
                    Measure trackSourceMeasure = this.selectedMeasure;
                    // An empty visible measure on a score with swing measures sends the selection
                    // back to the nearest earlier measure that has notes or is hidden: its last
                    // note in the touched voice, or the measure itself when that voice has none
                    // there.
                    if (trackSourceMeasure != null && !trackSourceMeasure.sameStaff && trackSourceMeasure.isEmpty() && !this.selectedMeasure.isHidden() && !score.swingMeasureIndices().isEmpty() && renderedIndex >= 0 && renderedIndex < score.altTracks.size()) {
                        Staff sourceTrack = (Staff) score.altTracks.get(renderedIndex);
                        int measurePosition = sourceTrack.bars.indexOf(this.selectedMeasure);
                        if (measurePosition != -1) {
                            // Walk back to the nearest measure that is not skipped
                            for (int i = measurePosition - 1; i >= 0; i--) {
                                Measure prevMeasure = (Measure) sourceTrack.bars.get(i);
                                boolean prevIsEmpty = prevMeasure.isEmpty();
                                if (prevIsEmpty && !prevMeasure.isHidden()) {
                                    continue;
                                }
                                int measureIndex = getStaffIndexForMeasure(i);
                                // The staff view of that earlier measure: its line times the
                                // tracks per line, plus the track.
                                this.currentIndex = score.altTracks.size() * measureIndex + renderedIndex;
                                List candidateNotes = voice == 1 ? prevMeasure.notes : prevMeasure.auxNotes;
                                if (!prevIsEmpty && candidateNotes.size() > 0) {
                                    this.selectedMeasure = null;
                                    measureNote = (Chord) ListUtils.fromEnd(1, candidateNotes);
                                } else {
                                    this.selectedMeasure = prevMeasure;
                                    measureNote = null;
                                }
                                break;
                            }
                        }
                    }
                    if (measureNote != null) {
                        targetNote = measureNote;
                    }
                } else {
                    // Past every measure on a view of the first line: the staff start is selected
                    // when the track has no bars or the tap was before the first note, otherwise
                    // the slot after the last measure.
                    if (staffIndex < score.altTracks.size()) {
                        this.currentIndex = staffIndex;
                        this.activeStaff = (UIMusicStaff) staves.get(staffIndex);
                        if (((Staff) score.altTracks.get(staffIndex)).bars.size() == 0) {
                            this.activeStaff.setMeasureAfterLastMeasureSelected(false);
                            this.activeStaff.setStaffSelected(true);
                        } else if (this.clickedBeforeFirstNote) {
                            this.activeStaff.setMeasureAfterLastMeasureSelected(false);
                            this.activeStaff.setStaffSelected(true);
                        } else {
                            this.activeStaff.setMeasureAfterLastMeasureSelected(true);
                            this.activeStaff.setStaffSelected(false);
                        }
                        this.flagC = this.activeStaff.hasSelection;
                    } else {
                        // On a later line, a view that shows only placeholder measures moves the
                        // selection back to the last bar of the track with notes in the touched
                        // voice.
                        int renderedIndex = staffIndex % score.altTracks.size();
                        Staff trackSourceStaff = (Staff) score.altTracks.get(renderedIndex);
                        if (staff.getNonPlaceHolderMeasures().size() == 0) {
                            if (!this.clickedBeforeFirstNote && trackSourceStaff.bars.size() > 0) {
                                // Walks the track's bars from the end and stops at the first one
                                // holding notes in the touched voice.
                                for (int i = trackSourceStaff.bars.size() - 1; i >= 0; i--) {
                                    Measure trackMeasure = (Measure) trackSourceStaff.bars.get(i);
                                    // The staff view that shows that bar: its line times tracks
                                    // per line plus the track.
                                    int measureIndex = getStaffIndexForMeasure(score.indexOfMeasure(trackMeasure));
                                    int renderedStaffIndex = score.altTracks.size() * measureIndex + renderedIndex;
                                    UIMusicStaff renderedStaff = (UIMusicStaff) staves.get(renderedStaffIndex);
                                    StaffRenderInfo renderInfo = renderedStaff.getMusicStaffRenderInfo();
                                    boolean hasSourceNotes = (voice == 1 && trackMeasure.notes.size() > 0)
                                            || (voice == 2 && trackMeasure.auxNotes.size() > 0);
                                    if (hasSourceNotes) {
                                        if (renderInfo != null) {
                                            int sourceMeasureIndex = -1;
                                            for (int j = 0; j < renderInfo.columns.size(); j++) {
                                                if (trackMeasure == ((LayoutOptions) renderInfo.columns.get(j)).measure) {
                                                    sourceMeasureIndex = j;
                                                    break;
                                                }
                                            }
                                            // When that measure is the last entry on its rendered
                                            // staff, selection moves to the same track on the next
                                            // row. If no such row exists, the measure's last note
                                            // in the touched voice is selected instead.
                                            if (sourceMeasureIndex == renderInfo.columns.size() - 1) {
                                                if (score.altTracks.size() + renderedStaffIndex < staves.size()) {
                                                    this.currentIndex = score.altTracks.size() + renderedStaffIndex;
                                                    this.activeStaff = (UIMusicStaff) staves.get(this.currentIndex);
                                                    this.activeStaff.setStaffSelected(true);
                                                    this.flagC = true;
                                                    break;
                                                }
                                                targetNote = (Chord) ListUtils.fromEnd(1, voice == 1 ? trackMeasure.notes : trackMeasure.auxNotes);
                                                this.currentIndex = renderedStaffIndex;
                                                this.activeStaff = (UIMusicStaff) staves.get(renderedStaffIndex);
                                                break;
                                            }
                                        }
                                        // Otherwise the slot after the last measure of that bar's
                                        // view is selected.
                                        this.currentIndex = renderedStaffIndex;
                                        this.activeStaff = (UIMusicStaff) staves.get(renderedStaffIndex);
                                        this.activeStaff.setStaffSelected(false);
                                        this.activeStaff.setMeasureAfterLastMeasureSelected(true);
                                        this.flagC = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A view with real measures: a tap before the first note selects its
                            // first measure, any other tap the slot after its last measure.
                            this.currentIndex = staffIndex;
                            this.activeStaff = (UIMusicStaff) staves.get(staffIndex);
                            if (this.clickedBeforeFirstNote) {
                                this.activeStaff.setMeasureAfterLastMeasureSelected(false);
                                this.activeStaff.setStaffSelected(false);
                                this.selectedMeasure = (Measure) staff.getMeasures().get(0);
                            } else {
                                this.activeStaff.setMeasureAfterLastMeasureSelected(true);
                                this.activeStaff.setStaffSelected(false);
                            }
                            this.flagC = this.activeStaff.hasSelection;
                        }
                    }
                }
            } else {
                this.currentIndex = -1;
            }
        } else {
            // A chord or a single note was hit, so the touched view becomes current.
            this.currentIndex = staffIndex;
        }

        if (targetNote != null) {
            // A grace chord goes to pendingNotes alone and the chord selection is emptied.
            if (targetNote.grace) {
                pendingNotes.clear();
                pendingNotes.add(targetNote);
                selectedNotes.clear();
            } else {
                // A drag from a selected chord to one in the same measure and voice selects every
                // chord between them, both ends included, whichever way the drag went; e.g.
                // positions 5 and 2 give subList(2, 6).
                if (isDrag && selectedNotes.size() > 0) {
                    Chord anchor = (Chord) selectedNotes.get(0);
                    int anchorMeasureIndex = score.measureIndexOfNote(anchor);
                    int targetMeasureIndex = score.measureIndexOfNote(targetNote);
                    boolean canSelectRange = anchorMeasureIndex == targetMeasureIndex && anchor.layer == targetNote.layer;
                    if (canSelectRange) {
                        ArrayList measures = score.trackOfMeasure(targetNote.bar).collectNotes(targetMeasureIndex, targetMeasureIndex, targetNote.layer);
                        int anchorPosition = measures.indexOf(anchor);
                        int targetPosition = measures.indexOf(targetNote);
                        if (anchorPosition > targetPosition) {
                            int tmp = anchorPosition;
                            anchorPosition = targetPosition;
                            targetPosition = tmp;
                        }
                        setSelection(measures.subList(anchorPosition, targetPosition + 1));
                    } else {
                        selectSingleNote(targetNote);
                    }
                } else {
                    selectSingleNote(targetNote);
                }
                pendingNotes.clear();
            }
            // Handed-in stops are dropped whenever a chord is selected by touch.
            synchronized (deferredNotes) {
                deferredNotes.size();
                deferredNotes.clear();
            }
        } else {
            selectedNotes.clear();
        }

        // Beat dividers are hidden for a selection of several chords and for a chord in another
        // measure than the old selection.
        if (selectedNotes.size() > 1) {
            activity.beatDividersVisible = false;
        }
        this.currentIndex2 = -1;
        if (selectedNotes.size() == 1) {
            Chord selectedNote = (Chord) selectedNotes.get(0);
            if (selectedNote.bar != oldMeasure) {
                activity.beatDividersVisible = false;
            }
            // With dividers shown, currentIndex2 is the beat under the touch, but it is reset to
            // -1 when a chord of the selected voice starts exactly on that beat; e.g. beat 2 is
            // tick 480, and a chord starting at tick 480 clears it.
            if (activity.beatDividersVisible) {
                this.currentIndex2 = staff.findNoteIndexAt(point, (Chord) selectedNotes.get(0));
                Measure noteMeasure = selectedNote.bar;
                byte voiceNumber = selectedNote.layer;
                // One beat spans 240 ticks
                int targetTick = this.currentIndex2 * 240;
                List voiceNotes = voiceNumber == 1 ? noteMeasure.notes : noteMeasure.auxNotes;
                int tick = 0;
                Chord tickNote = null;
                for (Object candidateObj : voiceNotes) {
                    Chord candidate = (Chord) candidateObj;
                    if (tick == targetTick) {
                        tickNote = candidate;
                        break;
                    }
                    tick += candidate.getDurationTicks();
                }
                if (tickNote != null) {
                    this.currentIndex2 = -1;
                }
            } else {
                // With dividers hidden, a tap on a beat that holds a measure ornament shows the
                // dividers and selects that beat.
                int pitchIndex = staff.findNoteIndexAt(point, (Chord) selectedNotes.get(0));
                if (selectedNote.bar.findOrnament(pitchIndex) != null) {
                    activity.beatDividersVisible = true;
                    this.currentIndex2 = pitchIndex;
                }
            }
        }

        // A touch toggles the spanner region: with one chosen, the next touch clears it; with
        // none, a touch that leaves a chord selected chooses the region at the touch and centres
        // the anchor handle on the region's point.
        Anchor oldHelper = this.helper;
        this.helper = null;
        if (oldHelper == null) {
            if (selectedNotes.size() > 0) {
                PointF absPoint = new PointF();
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();
                absPoint.x = lp.x + point.x;
                absPoint.y = lp.y + point.y;
                this.helper = findRegionAt(absPoint, (Chord) selectedNotes.get(0));
                if (this.helper != null) {
                    PointF region = new PointF();
                    Anchor result = this.helper;
                    region.x = result.x;
                    region.y = result.y;
                    activity.anchorHandle.setVisibility(View.VISIBLE);
                    activity.anchorHandle.bringToFront();
                    AbsoluteLayout.LayoutParams lpx = (AbsoluteLayout.LayoutParams) activity.anchorHandle.getLayoutParams();
                    lpx.x = (int) region.x - activity.anchorHandle.getLayoutParams().width / 2;
                    lpx.y = (int) region.y - activity.anchorHandle.getLayoutParams().height / 2;
                }
            }
        } else {
            this.helper = null;
        }

        // Only the staves showing the old or the new region are redrawn.
        Anchor newHelper = this.helper;
        if (oldHelper != newHelper) {
            invalidateStaves(oldHelper, newHelper);
        }
        // Without a region the anchor handle and its menu are hidden.
        if (this.helper == null) {
            activity.anchorHandle.setVisibility(View.GONE);
            activity.anchorMenu.setVisibility(View.GONE);
        }

        // Highlights follow the new selection before the current view is set from currentIndex.
        updateStaves();
        if (this.currentIndex != -1) {
            this.activeStaff = (UIMusicStaff) staves.get(this.currentIndex);
        }
        // A chord selection clears any staff start or end selection on the current view.
        if (selectedNotes.size() > 0 && this.activeStaff != null) {
            this.activeStaff.setStaffSelected(false);
            this.activeStaff.setMeasureAfterLastMeasureSelected(false);
        }

        return this.currentIndex;
    }

    /**
     * Chord to its chord-name (extras) label, kept by placeStopLabel and layoutStaffLabels.
     */
    public HashMap dynamicByStaffMap;
    /**
     * Note to its alternate label view, kept by layoutAltNoteLabels.
     */
    public HashMap noteAltTextViews;
    public HashMap lyricViews;
    /**
     * Chord to its comment label, kept by placeLyric and layoutLyrics for both voices.
     */
    public HashMap dynamicViews;
    /**
     * For each laid-out line, the index of its first measure; relayoutFrom rewrites entries from
     * its start line on, and getStaffIndexForMeasure searches it.
     */
    public ArrayList layoutRows;

    /**
     * Static, so it is shared by every instance; refreshSelection fills it with the selected
     * chords themselves and pasteClipboard works on clones of them.
     */
    public static ArrayList clipboard = new ArrayList();
    /**
     * Instrument of the track the clipboard was copied from; pasteClipboard compares it with the
     * target track to refuse drum to non-drum pastes and back.
     */
    public static Instrument clipboardTrackType;

    /**
     * Pastes the clipboard into the current track. Without copyPitch only lyrics are pasted: the
     * single lyric of each non-rest clipboard chord goes, in order, onto the non-rest chords from
     * the last selected chord on. With copyPitch the chords are cloned into voice layer and
     * inserted through applyNoteEdit.
     */
    public final void pasteClipboard(int layer, boolean copyPitch, boolean copyLyrics) {
        Score score = this.score;
        if (clipboard.isEmpty()) {
            return;
        }
        // The track comes from currentIndex, which must point at a staff view.
        int altTrack = this.currentIndex % score.altTracks.size();
        Staff staff = (Staff) score.altTracks.get(altTrack);
        Instrument track = staff.instrument;
        Instrument instrument = Instrument.DRUM;
        // Drum and non-drum tracks cannot exchange notes: either side being DRUM and the other not
        // shows an alert and pastes nothing.
        if ((track == instrument && clipboardTrackType != instrument) || (track != instrument && clipboardTrackType == instrument)) {
            AdSignalUtils.showAlertDialog(this.activity, this.activity.getString(R.string.cannot_paste_from_to_drum), null);
            return;
        }
        if (!copyPitch) {
            if (copyLyrics) {
                ArrayList lyrics = new ArrayList();
                for (Object item : clipboard) {
                    Chord note = (Chord) item;
                    // Chords with several lyric lines or none are skipped, so e.g. three clipboard
                    // chords with one lyric each and one rest yield three lyrics.
                    if (!note.isRest() && note.lyrics.size() == 1) {
                        lyrics.add((String) note.lyrics.get(0));
                    }
                }
                if (lyrics.size() > 0) {
                    ArrayList commands = new ArrayList();
                    int lyricIndex = 0;
                    // Target chords start at the last selected chord, in the staff's order.
                    List notes = staff.notesFrom((Chord) ListUtils.getFromEnd(this.selectedNotes, 1));
                    // Rests are skipped on the target side as well; pasting stops when either the
                    // lyrics or the target chords run out.
                    for (int i = 0; i < notes.size() && lyricIndex < lyrics.size(); i++) {
                        Chord note2 = (Chord) notes.get(i);
                        if (!note2.isRest()) {
                            commands.add(new ValueUpdate(this, note2, (String) lyrics.get(lyricIndex), 0, true));
                            lyricIndex++;
                        }
                    }
                    // All lyric updates go into one StepGroup, which is played and recorded as a
                    // single step.
                    StepGroup steps = new StepGroup();
                    steps.steps = commands;
                    steps.play();
                    executeCommand(steps);
                    return;
                }
                return;
            }
            return;
        }

        ArrayList clonedNotes = new ArrayList();
        for (Object item : clipboard) {
            Chord original = (Chord) item;
            Chord cloned = new Chord(original);
            cloned.layer = (byte) layer;
            // Lyrics are kept only when asked for and only in the main voice; second-voice clones
            // always lose them.
            if (!copyLyrics || layer == 2) {
                cloned.lyrics.clear();
            }
            clonedNotes.add(cloned);
        }
        // Only the first clone has slurred cleared; the others keep the copied value.
        if (clonedNotes.size() > 0) {
            ((Chord) clonedNotes.get(0)).slurred = false;
        }
        // applyNoteEdit inserts the clones or replaces the selection with them, then the clones
        // become the selection.
        applyNoteEdit(clonedNotes);
        setSelection(clonedNotes);
        clonedNotes.size();
    }

    /**
     * Replays the newest undone step and moves it back to undoStack; the redo stack must not be
     * empty.
     */
    public final void redo() {
        ArrayList redoStack = this.redoStack;
        AbstractStep step = (AbstractStep) ListUtils.getFromEnd(redoStack, 1);
        step.replay();
        redoStack.remove(step);
        this.undoStack.add(step);
        this.activity.setUndoEnabled(true);
        this.activity.setRedoEnabled(redoStack.size() > 0);
        this.activity.setSaveEnabled(true);
        // Chord style steps also reload the page margins.
        if (step instanceof ChordStyleAction) {
            this.activity.loadPageMargins();
        }
        // With auto save on, every replayed step writes the song to its current file name, except
        // for demo songs.
        if (true == AppSettings.settingsLoaded && !AppSettings.isDemoSong(score.title)) {
            saveUnzoomed();
        }
    }

    /**
     * Redraws only the staff views that report active notes.
     */
    public final void refreshStaves() {
        for (Object item : this.staffViews) {
            UIMusicStaff view = (UIMusicStaff) item;
            if (view.hasActiveNotes()) {
                view.invalidate();
            }
        }
    }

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
        // With layoutRows empty, relayoutFrom(0) starts its first line at measure 0.
        this.layoutRows.clear();
        relayoutFrom(0);
    }

    /**
     * Relays out from the measure's line, optionally selects the last chord of the measure in the
     * voice of activity.dragMode, and scrolls: to the first chord for a measure that is not
     * playable, otherwise, in split-screen mode 0, to the view holding the measure.
     */
    public final void selectMeasure(Measure measure, boolean focusNote) {
        SongEditingActivity activity = this.activity;
        Score score = this.score;
        int searchOffset = score.indexOfMeasure(measure);
        // getStaffIndexForMeasure gives a line index, which is what relayoutFrom expects.
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        relayoutFrom(staffIndex);
        if (focusNote) {
            if (activity.dragMode == 1 && measure.notes.size() > 0) {
                selectSingleNote((Chord) ListUtils.fromEnd(1, measure.notes));
            } else if (activity.dragMode == 2 && measure.auxNotes.size() > 0) {
                selectSingleNote((Chord) ListUtils.fromEnd(1, measure.auxNotes));
            }
        }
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
        // currentIndex becomes -1 when no view shows the measure.
        this.currentIndex = index;
        if (AppSettings.getSplitScreenMode() == 0) {
            activity.scrollToStaff(this.currentIndex, 1);
        }
    }

    /**
     * Selects one chord, relays out from the line of the measure before it and scrolls to it;
     * starting one measure early relays out the previous line too when the chord opens a line.
     */
    public final void selectNote(Chord note) {
        Score score = this.score;
        int searchOffset = score.indexOfMeasure(score.findMeasureOfNote(note));
        if (searchOffset > 0) {
            searchOffset--;
        }
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        // The old highlights are cleared by updateStaves before the new selection is set.
        this.selectedNotes.clear();
        updateStaves();
        selectSingleNote(note);
        relayoutFrom(staffIndex);
        scrollToStop(note);
    }

    /**
     * Like selectNote for a list, which must not be empty; the layout starts at the first chord's
     * own line rather than one measure earlier.
     */
    public final void selectNotes(ArrayList notes) {
        Score score = this.score;
        int searchOffset = score.indexOfMeasure(score.findMeasureOfNote((Chord) notes.get(0)));
        int staffIndex = getStaffIndexForMeasure(searchOffset);
        this.selectedNotes.clear();
        updateStaves();
        setSelection(notes);
        relayoutFrom(staffIndex);
        scrollToStop((Chord) notes.get(0));
    }

    /**
     * Picks one note of a chord (the anchorNote and currentVoice pair) instead of selecting the
     * chord, then relays out and scrolls as selectNote does.
     */
    public final void selectNoteWithAction(Chord note, Note voice) {
        Score score = this.score;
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
        Score score = this.score;
        score.hasSlurs();
        int numStaves = score.altTracks.size();
        // Each line shows every track once, so the tracks per line equal the track count.
        this.indexY = numStaves;
        this.labelTextSize = 11.0f;
        this.baseTextSize = score.format.top;
        // A lyric row is 14 dp high at the smallest lyric size, 9, and grows with the song's lyrics.
        SongEditingActivity.gapPx = Math.round(14.0f * Math.max(9.0f, score.format.left) / 9.0f * AppSettings.density);
        // gapPx just above comes out, e.g., at lyric size 12 and density 2, as round(14 * 12 / 9 *
        // 2) = 37 px; the chord symbol font is read again on every rebuild.
        this.chordSymbolFont = NotationFontMetrics.getInstance().getChordTypeface();
        this.headerWidth = 38.0f;
        this.marginWidth = 9.0f;
        this.fontScale = 11.0f;
        // Views are taken off the layer before their maps are cleared; clearing first would leave
        // views on screen that nothing refers to.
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
        this.noteStopLabels.clear();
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
        this.lyricsByMeasure = new HashMap();
        this.items.clear();
        // The selection and handed-in stops are dropped too; applyGroupToggle and applyAddNotes
        // set their selection again after calling this.
        this.selectedNotes.clear();
        this.deferredNotes.clear();
        this.dynamicSpans.clear();
        layoutRows.clear();
        ArrayList tracks = score.tracks;
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            Staff staff = (Staff) tracks.get(trackIndex);
            ArrayList slurAnchors = new ArrayList();
            // The track's voice 1 chords in order; every spanner below is matched only among them.
            ArrayList notes = staff.notesInRange(0, 1);

            // Slurs: pair each slur end with the nearest earlier slur start after the previous pair
            int prevSlurEnd = -1;
            for (int slurEndIdx = 0; slurEndIdx < notes.size(); slurEndIdx++) {
                if (((Chord) notes.get(slurEndIdx)).slur == SlurType.SLUR_END) {
                    // The start search stops at the previous matched end, so each start closes at
                    // most one slur; e.g. starts at 1 and 4 with ends at 6 and 9 give 4 to 6, and
                    // the end at 9 finds no start after 6.
                    for (int slurStartIdx = slurEndIdx - 1; slurStartIdx > prevSlurEnd; slurStartIdx--) {
                        if (((Chord) notes.get(slurStartIdx)).slur == SlurType.SLUR_START) {
                            Anchor anchor = new Anchor();
                            anchor.span = notes.subList(slurStartIdx, slurEndIdx + 1);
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
            for (int crStopIdx = 0; crStopIdx < notes.size(); crStopIdx++) {
                if (((Chord) notes.get(crStopIdx)).gradualChangeStop == 2) {
                    // Unlike the slur search, the lower bound is inclusive: the chord that ended
                    // the previous crescendo may start the next one.
                    for (int crStartIdx = crStopIdx - 1; crStartIdx >= crescEndIdx; crStartIdx--) {
                        if (((Chord) notes.get(crStartIdx)).gradualChange == GradualChange.CRESCENDO_START) {
                            Anchor anchor = new Anchor();
                            anchor.span = notes.subList(crStartIdx, crStopIdx + 1);
                            anchor.kind = 1;
                            slurAnchors.add(anchor);
                            crescEndIdx = crStopIdx;
                            break;
                        }
                    }
                }
            }

            // Diminuendo hairpins
            int diminEndIdx = 0;
            for (int diminStopIdx = 0; diminStopIdx < notes.size(); diminStopIdx++) {
                if (((Chord) notes.get(diminStopIdx)).gradualChangeStop == 3) {
                    // Same rule as the crescendo search, with stop value 3 and diminuendo starts.
                    for (int diminStartIdx = diminStopIdx - 1; diminStartIdx >= diminEndIdx; diminStartIdx--) {
                        if (((Chord) notes.get(diminStartIdx)).gradualChange == GradualChange.DIMINUENDO_START) {
                            Anchor anchor = new Anchor();
                            anchor.span = notes.subList(diminStartIdx, diminStopIdx + 1);
                            anchor.kind = 1;
                            slurAnchors.add(anchor);
                            diminEndIdx = diminStopIdx;
                            break;
                        }
                    }
                }
            }

            // Pedal lines pair each stop with the nearest earlier start with no lower bound, so
            // two stops after one start both reach it; e.g. a start at 2 and stops at 5 and 8 give
            // spans 2 to 5 and 2 to 8.
            for (int pedalStopIdx = 0; pedalStopIdx < notes.size(); pedalStopIdx++) {
                if (((Chord) notes.get(pedalStopIdx)).pedal == PedalType.PEDAL_LINE_STOP) {
                    int pedalStartIdx = pedalStopIdx - 1;
                    while (true) {
                        if (pedalStartIdx > -1) {
                            if (((Chord) notes.get(pedalStartIdx)).pedal == PedalType.PEDAL_LINE_START) {
                                Anchor anchor = new Anchor();
                                anchor.span = notes.subList(pedalStartIdx, pedalStopIdx + 1);
                                anchor.kind = 4;
                                slurAnchors.add(anchor);
                                break;
                            }
                            pedalStartIdx--;
                        } else {
                            break;
                        }
                    }
                }
            }
            // Pedal marks pair the same way and are also kind 4.
            for (int markStopIdx = 0; markStopIdx < notes.size(); markStopIdx++) {
                if (((Chord) notes.get(markStopIdx)).pedal == PedalType.PEDAL_MARK_STOP) {
                    int markStartIdx = markStopIdx - 1;
                    while (true) {
                        if (markStartIdx > -1) {
                            if (((Chord) notes.get(markStartIdx)).pedal == PedalType.PEDAL_MARK_START) {
                                Anchor anchor = new Anchor();
                                anchor.span = notes.subList(markStartIdx, markStopIdx + 1);
                                anchor.kind = 4;
                                slurAnchors.add(anchor);
                                break;
                            }
                            markStartIdx--;
                        } else {
                            break;
                        }
                    }
                }
            }

            // Ottava brackets: one span per run of notes sharing the same octave sign
            OctaveSign[] ottavaSigns = {OctaveSign.O8VA, OctaveSign.O8VB, OctaveSign.O15MA, OctaveSign.O15MB};
            for (OctaveSign sign : ottavaSigns) {
                int lastEndIdx = -1;
                for (int i_oct_end = 0; i_oct_end < notes.size(); i_oct_end++) {
                    Chord note = (Chord) notes.get(i_oct_end);
                    // An end is the last chord of a run with this sign, and the start search walks
                    // back to the run's first chord; e.g. signs on chords 3, 4 and 5 make one span
                    // 3 to 5.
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
            // Regions of all tracks go into one list; findRegionAt tells them apart by the chord
            // they span.
            this.items.addAll(slurAnchors);
        }
        relayoutFrom(0);
    }
    /**
     * Font of chord-name labels and measure ornament labels; rise measures text with it.
     */
    public Typeface dynamicFont;
    public TextView hintView;

    /**
     * Lays out lines from startLine to the end: hides the views from that line on, breaks the
     * measures into lines with SystemLayout, computes beat dividers and line starts, places and
     * configures each line's staff views, adds braces and track names, places lyric fields and
     * note-name labels, runs the per-view label passes and finally widens the scroll area.
     */
    public final void relayoutFrom(int startLine) {
        HashMap noteByStaff = this.noteByStaffMap;
        Typeface typeface = this.italicTypeface;
        ArrayList notes = this.selectedNotes;
        HashMap cache = this.measureCache;
        ArrayList dynamics = this.dynamicSpans;
        HashMap cacheLabels = this.lineMap;
        ArrayList lines = this.layoutRows;
        ArrayList staffViews = this.staffViews;
        SongEditingActivity songEditingActivity = this.activity;
        Score song = this.score;
        int startIndex = startLine * this.indexY;

        // hide extraneous staves
        for (int i = startIndex; i < staffViews.size(); i++) {
            // Every view from startLine on is hidden, detached and stripped of its brace and track
            // name; the staff loop further down reattaches the ones the new layout uses.
            UIMusicStaff view = (UIMusicStaff) staffViews.get(i);
            view.setVisibility(View.GONE);
            songEditingActivity.measureAddLayer.removeView(view);
            TextView label1 = (TextView) cache.get(view);
            if (label1 != null) {
                songEditingActivity.measureAddLayer.removeView(label1);
                cache.remove(view);
            }
            TextView label2 = (TextView) cacheLabels.get(view);
            if (label2 != null) {
                songEditingActivity.measureAddLayer.removeView(label2);
                cacheLabels.remove(view);
            }
        }

        int startRow;
        // The line's first measure comes from the previous layout; a line not laid out before
        // starts at measure 0.
        if (startLine < lines.size()) {
            startRow = ((Integer) lines.get(startLine)).intValue();
        } else {
            startRow = 0;
        }

        // Establish measure layout rules
        int scrollOffset = songEditingActivity.getScrollOffset();
        int noteAreaWidth = songEditingActivity.getNoteAreaWidth();
        int width2;
        // In split-screen mode 0 the first line uses the usable width and later lines use the
        // usable height. Other modes use a fixed width of 30000, or 15000 on a low-RAM device, scaled
        // by displayScale.
        if (AppSettings.getSplitScreenMode() == 0) {
            if (startLine == 0) {
                width2 = songEditingActivity.getUsableWidth();
            } else {
                width2 = songEditingActivity.getUsableHeight();
            }
        } else {
            float screenDiagonal = 30000.0f;
            if (com.sc.scorecreator.render.helper.ApplicationData.isLowRAM) {
                screenDiagonal = 15000.0f;
            }
            width2 = (int) (screenDiagonal * AppSettings.density);
        }
        int height = songEditingActivity.getUsableHeight();

        // Establish staff layout rules
        baseOffset = (indexY * song.format.baseline) * AppSettings.density;
        // Starting from each track's baseline spacing, e.g. 2 tracks with baseline 50 at density 2
        // give 200 px, each track's lyric room is added.
        for (int i = 0; i < indexY; i++) {
            baseOffset += lyricSpace(song.maxTieCount(i, true));
        }

        // Establish a row for labels
        rowHeight = (song.swingMeasureIndices().size() > 0)
                ? (16.0f * AppSettings.density) : 0.0f;
        baseOffset += rowHeight;

        // Establish tab layout rules
        staffLines = new FingeringSolver[indexY];
        measureOffsets = new float[indexY];
        NotationFontMetrics.getInstance();
        // Tab height scales with the staff size: three quarters of format.height in dp.
        float fretHeight = song.format.height * 6.0f * AppSettings.density / 8.0f;
        for (int i = 0; i < indexY; i++) {
            Staff staff = (Staff) song.altTracks.get(i);
            int numStrings = InstrumentTables.getStringCount(staff.instrument);
            // Only tracks with strings and a repeat count other than 1 get a solver and extra
            // height; all others keep a null solver and offset 0.
            if (staff.getRepeatCount() != 1 && numStrings > 0) {
                staffLines[i] = new FingeringSolver(staff);
                int defaultLineCount = UIMusicStaff.defaultLineCount;
                measureOffsets[i] = FingeringSolver.spacing(fretHeight, AppSettings.density,
                        song.format.baseline * AppSettings.density,
                        numStrings, staff.getRepeatCount());
                baseOffset += measureOffsets[i];
            }
        }

        // Create a drag tool to lay out the system
        float sectionGap = song.format.bottom * AppSettings.density;
        NotationFontMetrics.getInstance();
        float noteHeight = song.format.height * 2.5f * AppSettings.density;
        NotationFontMetrics.getInstance();
        float gapWidth = NotationFontMetrics.gapWidthForSize(song.format.height);
        // SystemLayout gets the line width and height, note and gap sizes, the first measure of
        // startLine, the section gap and the three selection lists.
        dragTool = new SystemLayout(false, this.score,
                width2, height,
                noteHeight, gapWidth, startRow, sectionGap,
                notes, pendingNotes, deferredNotes);
        dragTool.lockedBreaks = (AppSettings.getSplitScreenMode() != 0);
        // One entry per line from startRow on, each a list of ColumnGroup.
        ArrayList layoutData = dragTool.layoutLines();

        // Compute beat divider positions for each measure
        if (dynamics.size() > startLine) {
            // Divider lists from startLine on are dropped and rebuilt; earlier lines keep theirs.
            dynamics.removeAll(dynamics.subList(startLine, dynamics.size()));
        }
        for (int lineIndex = 0; lineIndex < layoutData.size(); lineIndex++) {
            List groupRow = (List) layoutData.get(lineIndex);
            ArrayList overlaps = new ArrayList();
            dynamics.add(overlaps);
            // x of the group's left edge within the line, the sum of the widths of the groups
            // before it.
            float startX = 0.0f;
            for (int g = 0; g < groupRow.size(); g++) {
                ColumnGroup group = (ColumnGroup) groupRow.get(g);
                if (group.noteColumns.size() > 0) {
                    if (!song.usePickupMeasure || lineIndex != 0 || g != 0) { // pickup measure not divided
                        ArrayList xPositions = group.xPositions;
                        Measure measure = (Measure) group.measures.get(0);
                        // Measure length in ticks, from the group's first measure.
                        short duration = measure.timeSignature.getTicks();
                        // Onset ticks of every chord in both voices of every measure in the group;
                        // a group with no chords counts one onset at 0.
                        HashSet tickSet = new HashSet();
                        for (Measure m : (List<Measure>) group.measures) {
                            int tickPosition = 0;
                            for (Chord note : (List<Chord>) m.notes) {
                                tickSet.add(tickPosition);
                                tickPosition += note.getDurationTicks();
                            }
                            tickPosition = 0;
                            for (Chord tab : (List<Chord>) m.auxNotes) {
                                tickSet.add(tickPosition);
                                tickPosition += tab.getDurationTicks();
                            }
                        }
                        if (tickSet.isEmpty()) {
                            tickSet.add(0);
                        }
                        ArrayList tickList = new ArrayList();
                        for (Integer i : (HashSet<Integer>) tickSet) {
                            tickList.add(i);
                        }
                        Collections.sort(tickList, new ComparatorByKind(17));
                        ListHolder g1 = new ListHolder();
                        g1.items = new ArrayList<>();
                        overlaps.add(g1);
                        // The sorted onsets and group.xPositions are read by the same index, so the
                        // first position is the first onset's x. Dividers and this start marker
                        // are shifted by startX so they are in line coordinates rather than group
                        // coordinates.
                        g1.items.add(((Float) xPositions.get(0)) + startX);
                        // One divider per beat of 240 ticks after the first; e.g. a 960-tick
                        // measure gets dividers at ticks 240, 480 and 720, after the start marker.
                        int beatInterval = 240;
                        int beats = duration / 240;
                        for (int i = 1; i < beats; i++) {
                            int beatValue = beatInterval * i;
                            float found = 0.0f;
                            boolean isFound = false;
                            // A beat that is an onset takes that onset's x; a beat between two
                            // onsets is placed in proportion between their x positions.
                            for (int j = 1; j < tickList.size(); j++) {
                                int tick = (Integer) tickList.get(j);
                                if (tick == beatValue) {
                                    found = ((Float) xPositions.get(j)) + startX;
                                    isFound = true;
                                    break;
                                } else if (tick > beatValue) {
                                    // e.g. onsets 0 and 480 at x 10 and 50 put beat 240 at 10 +
                                    // 240 / 480 * 40 = 30.
                                    int m = j - 1;
                                    int labelPosition = (Integer) tickList.get(m);
                                    float startF = (Float) xPositions.get(m);
                                    float endF = startF;
                                    // Without an x for the later onset the beat takes the earlier
                                    // onset's x.
                                    if (j < xPositions.size()) {
                                        endF = (float) (endF +
                                                ((float) (beatValue - labelPosition)
                                                        / (float) (tick - labelPosition))
                                                        * (((Float) xPositions.get(j)) - startF));
                                    }
                                    float startX2 = endF + startX;
                                    found = startX2;
                                    isFound = true;
                                    break;
                                }
                            }
                            // A beat after the last onset is interpolated between the last onset
                            // and the group's right edge, with the measure length as the end tick;
                            // e.g. last onset 480 at x 50, length 960, width 130: beat 720 lands
                            // at 50 + 240 / 480 * 80 = 90.
                            if (!isFound) {
                                int labelPosition2 = (Integer) ListUtils.fromEnd(tickList, 1);
                                float startF2 = (Float) ListUtils.fromEnd(xPositions, 1);
                                found = startF2 + (float) (
                                        ((float) (beatValue - labelPosition2)
                                                / (float) (duration - labelPosition2))
                                                * (group.width - startF2))
                                        + startX;
                            }
                            g1.items.add(found);
                        }
                    } else {
                        // The pickup group gets only its start marker.
                        ListHolder g2 = new ListHolder();
                        g2.items = new ArrayList();
                        overlaps.add(g2);
                        g2.items.add(((Float) group.xPositions.get(0)) + startX);
                    }
                } else {
                    // An empty group gets a single marker 10dp into it.
                    ListHolder g3 = new ListHolder();
                    g3.items = new ArrayList();
                    g3.items.add(startX + (AppSettings.density * 10.0f));
                    overlaps.add(g3);
                }
                startX += group.width;
            }
        }

        // Cache the first measure index of each line
        int index = startLine;
        for (Object obj : layoutData) {
            List line = (List) obj;
            if (index < lines.size()) {
                lines.remove(index);
            }
            // Entries from startLine on are replaced one by one; e.g. lines of 3, 4 and 2 measures
            // from measure 0 store 0, 3 and 7.
            lines.add(index, startRow);
            startRow += line.size();
            index++;
        }

        // Lay out the staves of each line
        int row = layoutData.size();
        if (row + startLine < 1) {
            row = 1 - startLine;
        }
        song.resetLayout();
        for (int i = 0; i < row; i++) {
            // columnGroups entry t collects track t's LayoutOptions from every group on the line,
            // in order.
            ArrayList columnGroups = new ArrayList();
            if (i < layoutData.size()) {
                List groups = (List) layoutData.get(i);
                for (Object o : groups) {
                    ColumnGroup group2 = (ColumnGroup) o;
                    ArrayList options = group2.getOptions();
                    for (int m = 0; m < options.size(); m++) {
                        if (m >= columnGroups.size()) {
                            columnGroups.add(m, new ArrayList());
                        }
                        ((List) columnGroups.get(m)).add((LayoutOptions) options.get(m));
                    }
                }
            }
            // first measure index of this line
            int currentRow = i + startLine;
            // -1 when the line has no stored start.
            int measureIndex = currentRow < lines.size() ? ((Integer) lines.get(currentRow)).intValue() : -1;
            ArrayList measures = new ArrayList();
            if (i < layoutData.size()) {
                boolean lastRow = (i == row - 1);
                // Each track gets a StaffRenderInfo with its column list; the filler line added
                // for an empty score keeps no infos.
                for (int staffIndex = 0; staffIndex < indexY; staffIndex++) {
                    StaffRenderInfo renderInfo = new StaffRenderInfo();
                    measures.add(renderInfo);
                    renderInfo.columns = (List) columnGroups.get(staffIndex);
                }
                if (!lastRow) {
                    float[] spacings = SongEditingActivity.spacingSteps;
                }
            }
            // Create staff instances and apply measure info
            for (int staff = 0; staff < indexY; staff++) {
                // Staff view index of this track on this line.
                int index2 = (i * indexY + startIndex) + staff;
                int section = index2 / indexY;
                // isDivider marks views of the first line: they take scrollOffset as x and the
                // usable width, while later lines take noteAreaWidth and the usable height.
                boolean isDivider = index2 < indexY;
                boolean lastSection = (i == row - 1);
                // Views are created only when the layout needs more than exist; a new one starts
                // with no selection and no touch state.
                if (index2 >= staffViews.size()) {
                    UIMusicStaff newView = new UIMusicStaff(AppSettings.appContext);
                    newView.selectedIndex = -1;
                    newView.touchActive = false;
                    newView.touchMoved = false;
                    newView.needsLayout = false;
                    newView.showTabs = false;
                    newView.showLyrics = false;
                    newView.printMode = false;
                    newView.windowWidth = -1.0f;
                    newView.initResources();
                    newView.setSongEditingActivity(songEditingActivity);
                    int width3 = isDivider ? songEditingActivity.getUsableWidth()
                            : songEditingActivity.getUsableHeight();
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width3,
                            (int) (songEditingActivity.currentSong.format.baseline * SongEditingActivity.density),
                            0, 0);
                    songEditingActivity.measureAddLayer.addView(newView, params);
                    songEditingActivity.staffViews.add(newView);
                    newView.setName("staff" + index2);
                }
                UIMusicStaff view2 = (UIMusicStaff) staffViews.get(index2);
                // Views hidden at the start of this method are shown and reattached.
                if (view2.getVisibility() != View.VISIBLE) {
                    view2.setVisibility(View.VISIBLE);
                    songEditingActivity.measureAddLayer.addView(view2);
                }
                AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) view2
                        .getLayoutParams();
                params2.x = isDivider ? scrollOffset : noteAreaWidth;
                // y is the line index times the line height, plus the label row and the keyboard
                // height, plus the room of the tracks above within the line.
                params2.y = (int) (((index2 / indexY) * baseOffset) + rowHeight
                        + songEditingActivity.getKeyboardHeight());
                if (index2 % indexY > 0) {
                    params2.y += measureXPosition(index2 % indexY);
                }
                // getMeasureX gives the view's own height: baseline, lyric room and tab offset.
                params2.height = getMeasureX(index2);
                // In split-screen mode 0 the width is fixed to the line width; other modes let the
                // view grow in steps of 1000dp.
                if (AppSettings.getSplitScreenMode() == 0) {
                    params2.width = isDivider ? width2 : height;
                } else {
                    view2.setWidthIncrementalStep((int) (AppSettings.density * 1000.0f));
                }
                view2.setFirstStaff(isDivider);
                view2.setLastStaff(lastSection);
                view2.setShowTimeSignatureForEmptyFirstStaff(isDivider && song.pickupTimeSignature != null);

                Staff staffRef = (Staff) song.altTracks.get(staff);
                view2.setTrack(staffRef);
                // The staff's lyric room and tab solver are handed to the view for drawing.
                int tie2 = song.maxTieCount(staff, true);

                FingeringSolver sl = (staffLines != null && staff < staffLines.length)
                        ? staffLines[staff] : null;
                float pad = lyricSpace(tie2);

                view2.measureLayout = sl;
                view2.padding = pad;

                view2.setInstrument(staffRef.instrument);
                view2.setStaffClef(staffRef.clef);
                view2.setTimeSignature(song.timeSignature);
                view2.setTone(staffRef.keySignature);
                StaffRenderInfo renderInfo2 = null;
                if (i < layoutData.size()) {
                    StaffRenderInfo renderInfo3 = (StaffRenderInfo) measures.get(staff);
                    renderInfo2 = renderInfo3;
                    // Only the top track shows the measure number.
                    if (staff == 0) {
                        view2.setMeasureLineNumber(song.adjustIndex(measureIndex));
                    } else {
                        view2.setMeasureLineNumber(-1);
                    }
                    // startsTied and endsTied come from whether the chord after the last chord of
                    // the line's last column, in the main and second voice, has slurred set.
                    LayoutOptions sample = (LayoutOptions) app.util.ListUtils.fromEnd(1,
                            renderInfo3.columns);
                    renderInfo3.startsTied = false;
                    int k = sample.noteEntries.size() - 1;
                    while (k >= 0) {
                        Chord n = ((NoteEntry) sample.noteEntries.get(k)).chord;
                        if (n != null) {
                            Chord next = song.nextNote(n);
                            if (next != null) {
                                renderInfo3.startsTied = next.slurred;
                            }
                            break;
                        }
                        k--;
                    }
                    renderInfo3.endsTied = false;
                    int noteIndex = sample.noteEntries2.size() - 1;
                    while (noteIndex >= 0) {
                        Chord n2 = ((NoteEntry) sample.noteEntries2.get(noteIndex)).chord;
                        if (n2 != null) {
                            Chord next2 = song.nextNote(n2);
                            if (next2 != null) {
                                renderInfo3.endsTied = next2.slurred;
                            }
                            break;
                        }
                        noteIndex--;
                    }
                }
                // Divider lists are indexed by line, not by view.
                if (section < dynamics.size()) {
                    view2.setMeasureBeatDividerPositions((List) dynamics.get(section));
                }
                view2.setSongFormat(song.format);
                view2.setMusicStaffRenderInfo(renderInfo2);
                // A line fits the screen: a full line's view ends a dp past the line, which holds its closing barline
                // whole, and not 50dp past it as setMusicStaffRenderInfo leaves it for the waiting measure, which only the
                // last line draws; the last line's view keeps that room as far as the screen's edge.
                if (AppSettings.getSplitScreenMode() == 0) {
                    float end = lastSection ? params2.width : Math.max(isDivider ? width2 : height, view2.staffRight) + AppSettings.density;
                    params2.width = (int) Math.min(Math.ceil(end), songEditingActivity.screenWidth - params2.x);
                }
                // Only the top track draws section names.
                view2.setDrawSectionNames(staff == 0);
                // The room above a staff grows with its chord names, octave sign and the texts raised above the names;
                // the staves under it move down as far.
                view2.rise = (index2 > 0 ? ((UIMusicStaff) staffViews.get(index2 - 1)).rise : 0) + rise(view2);
                params2.y += view2.rise;
                view2.setSectionNamesDrawnAbove(rowHeight > 0.0f);
                // Connectors join each staff to the ones above and below it within the line.
                view2.setDrawAboveStaffConnector(staff > 0);
                view2.setDrawBelowStaffConnector(staff < indexY - 1);
                view2.setDrawBelowBarLineConnector(false);
                view2.setDrawAboveBarLineConnector(false);
                // Bar lines are joined between an unaccented sustainable track and an accented
                // track right below it, or between an accented sustainable track and an unaccented
                // sustainable track right above it.
                if (InstrumentTables.isSustainable(staffRef.instrument)) {
                    if (!staffRef.accented) {
                        if (staff < indexY - 1) {
                            Staff nextStaff = (Staff) song.altTracks.get(staff + 1);
                            if (nextStaff.accented) {
                                view2.setDrawBelowBarLineConnector(true);
                            }
                        }
                    } else {
                        if (staff > 0) {
                            Staff prevStaff = (Staff) song.altTracks.get(staff - 1);
                            if (InstrumentTables.isSustainable(prevStaff.instrument)
                                    && !prevStaff.accented) {
                                view2.setDrawAboveBarLineConnector(true);
                            }
                        }
                    }
                }
                view2.updateAccidentalAnnotation(notes, dragTool);
                // The room under a staff grows with the notes and lyric rows under it; the staves under it move down as far.
                int sunk = index2 > 0 ? ((UIMusicStaff) staffViews.get(index2 - 1)).sink : 0, grow = roomBelow(view2, params2.height);
                // e.g. a view under one that sank 12 px and needing 8 px more moves down 12 and
                // grows by 8, passing 20 on to the view below.
                params2.y += sunk;
                params2.height += grow;
                view2.sink = sunk + grow;
                view2.setVisibility(View.VISIBLE);
                view2.invalidate();
            }

            // Add braces for paired staves and track name labels
            int l = 0;
            while (l < indexY) {
                int index3 = ((i * indexY + startIndex) + l);
                boolean isDivider2 = index3 < indexY;
                UIMusicStaff view3 = (UIMusicStaff) staffViews.get(index3);
                Staff first = (Staff) song.altTracks.get(l);
                Staff second = (l < indexY - 1) ? (Staff) song.altTracks.get(l + 1) : null;
                // A sustainable unaccented track followed by an accented track of the same
                // instrument gets one brace over both and one name centred on the pair, and the
                // loop skips the second; any other track gets its own name.
                if (!InstrumentTables.isSustainable(first.instrument)
                        || first.accented
                        || second == null
                        || second.instrument != first.instrument
                        || !second.accented) {
                    // Names are made only for views that have none; the start of relayoutFrom
                    // drops them for every view it relays out, so they come back at the new
                    // positions.
                    if (song.showTrackNames && !cacheLabels.containsKey(view3)) {
                        TextView marking = new TextView(AppSettings.appContext);
                        marking.setTypeface(typeface);
                        // The name is centred on the staff's baseline height, in a row of
                        // rowHeightPx.
                        float y = ((AbsoluteLayout.LayoutParams) view3
                                .getLayoutParams()).y
                                + ((song.format.baseline * AppSettings.density) / 2.0f) - (SongEditingActivity.rowHeightPx / 2);
                        int labelWidth = isDivider2 ? SongEditingActivity.buttonHeightPx
                                : SongEditingActivity.iconSizePx;
                        AbsoluteLayout.LayoutParams labelParams = new AbsoluteLayout.LayoutParams(
                                labelWidth, SongEditingActivity.rowHeightPx, 0, (int) y);
                        // First-line views show the track's label, later lines its marking.
                        marking.setText(isDivider2 ? first.label : first.marking);
                        marking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
                        marking.setTextColor(Color.BLACK);
                        marking.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        songEditingActivity.measureAddLayer.addView(marking, labelParams);
                        cacheLabels.put(view3, marking);
                    }
                    l++;
                } else {
                    // The brace height X spans two staff spacings, and Y2 is one spacing. Both
                    // grow by the staff's lyric room (lyricSpace), the room grown under it (roomBelow)
                    // and the room grown above the lower staff (rise).
                    int X = ((int) (song.format.baseline
                            * 2.0f * AppSettings.density));
                    int Y2 = ((int) (song.format.baseline * AppSettings.density));
                    int pad3 = lyricSpace(song.maxTieCount(index3 % indexY, true)) + view3.sink - (index3 > 0 ? ((UIMusicStaff) staffViews.get(index3 - 1)).sink : 0)
                            + ((UIMusicStaff) staffViews.get(index3 + 1)).rise - view3.rise;
                    X += pad3;
                    Y2 += pad3;
                    // Brace glyphs are made once per view and cached in measureCache.
                    if (!cache.containsKey(view3)) {
                        OffsetTextView marking2 = new OffsetTextView(AppSettings.appContext);
                        marking2.baselineOffset = 0.0f;
                        int labelWidth2 = song.showTrackNames
                                ? (isDivider2 ? SongEditingActivity.buttonHeightPx
                                        : SongEditingActivity.iconSizePx)
                                : (SongEditingActivity.collapsedWidth - SongEditingActivity.extraWidth);
                        int staffY = ((AbsoluteLayout.LayoutParams) view3.getLayoutParams()).y;
                        AbsoluteLayout.LayoutParams params3 = new AbsoluteLayout.LayoutParams(
                                (int) (AppSettings.density * 18.0f), X, labelWidth2, staffY);
                        StringBuilder labelCode = new StringBuilder("");
                        NotationFontMetrics.getInstance();
                        // The glyph is picked by which 15dp band the one-spacing height Y2 falls
                        // in, from under 75dp up to 240dp and over.
                        labelCode.append(Y2 < (int) (75.0f * AppSettings.density) ? (char) 1034
                                : Y2 < (int) (90.0f * AppSettings.density) ? (char) 1033
                                : Y2 < (int) (105.0f * AppSettings.density) ? '+'
                                : Y2 < (int) (120.0f * AppSettings.density) ? ','
                                : Y2 < (int) (135.0f * AppSettings.density) ? '-'
                                : Y2 < (int) (150.0f * AppSettings.density) ? '.'
                                : Y2 < (int) (165.0f * AppSettings.density) ? '/'
                                : Y2 < (int) (180.0f * AppSettings.density) ? '0'
                                : Y2 < (int) (195.0f * AppSettings.density) ? '1'
                                : Y2 < (int) (210.0f * AppSettings.density) ? '2'
                                : Y2 < (int) (225.0f * AppSettings.density) ? '3'
                                : Y2 < (int) (240.0f * AppSettings.density) ? '4' : '5');
                        marking2.setText(labelCode.toString());
                        marking2.setTypeface(chordSymbolFont);
                        marking2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerWidth);
                        marking2.setTextColor(Color.BLACK);
                        float tie4 = song.format.baseline;
                        marking2.baselineOffset = X * -0.5f;
                        songEditingActivity.measureAddLayer.addView(marking2, params3);
                        cache.put(view3, marking2);
                    }
                    if (song.showTrackNames && !cacheLabels.containsKey(view3)) {
                        TextView marking4 = new TextView(AppSettings.appContext);
                        marking4.setTypeface(typeface);
                        int staffY = ((AbsoluteLayout.LayoutParams) view3.getLayoutParams()).y;
                        // The pair's name is centred on half the brace height.
                        int h = X / 2 + staffY - SongEditingActivity.rowHeightPx / 2;
                        int labelWidth2 = isDivider2 ? SongEditingActivity.buttonHeightPx
                                : SongEditingActivity.iconSizePx;
                        AbsoluteLayout.LayoutParams params4 = new AbsoluteLayout.LayoutParams(
                                labelWidth2, SongEditingActivity.rowHeightPx, 0, h);
                        marking4.setText(isDivider2 ? first.label : first.marking);
                        marking4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
                        marking4.setTextColor(Color.BLACK);
                        marking4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        songEditingActivity.measureAddLayer.addView(marking4, params4);
                        cacheLabels.put(view3, marking4);
                    }
                    l += 2;
                }
            }
        }

        // Collect the lyric fields currently attached to the staves
        HashSet mapped = new HashSet();
        for (int b = startIndex; b < staffViews.size(); b++) {
            ArrayList mappedStaff = new ArrayList();
            UIMusicStaff temp = (UIMusicStaff) staffViews.get(b);
            if (noteByStaff.containsKey(temp)) {
                mappedStaff.addAll((Collection) noteByStaff.get(temp));
            }
            mapped.addAll(mappedStaff);
        }
        // otherSet gathers every lyric field this layout places; fields attached before but not
        // placed now are removed afterwards.
        ArrayList otherSet = new ArrayList();
        // Runs over the views of the laid-out lines only.
        for (int staffIndex = startIndex; staffIndex < (indexY * row) + startIndex; staffIndex++) {
            HashMap staffEdits = this.editTextsByKey;
            UIMusicStaff staff = (UIMusicStaff) staffViews.get(staffIndex);
            List entryList;
            if (noteByStaff.containsKey(staff)) {
                entryList = (List) noteByStaff.get(staff);
            } else {
                entryList = new ArrayList();
                noteByStaff.put(staff, entryList);
            }
            // The view's field list is rebuilt from scratch on each pass.
            entryList.clear();
            List tabs = staff.getNoteStops();
            List stops = staff.getNoteStopRenderPositions();
            for (int stopIndex = 0; stopIndex < stops.size(); stopIndex++) {
                Chord tab2 = (Chord) tabs.get(stopIndex);
                List lyricList = null;
                // Existing fields of a chord are reused; new ones are made only for non-rest
                // chords, one per lyric line.
                if (staffEdits.containsKey(tab2)) {
                    lyricList = (List) staffEdits.get(tab2);
                    Iterator it = lyricList.iterator();
                    while (it.hasNext()) {
                        EditText view5 = (EditText) it.next();
                    }
                } else if (!tab2.isRest()) {
                    lyricList = new ArrayList();
                    for (int n = 0; n < tab2.lyrics.size(); n++) {
                        // Each field gets a focus listener and a text watcher that hold this
                        // layout and the field.
                        EditText layer = new EditText(AppSettings.appContext);
                        layer.setSingleLine(true);
                        layer.setTypeface(textTypeface);
                        layer.setBackgroundColor(Color.TRANSPARENT);
                        layer.setTextColor(Color.BLACK);
                        layer.setGravity(Gravity.CENTER);
                        layer.setInputType(524289);
                        layer.setOnFocusChangeListener(new LyricFocusListener(this, layer));
                        layer.addTextChangedListener(new LyricTextWatcher(this, layer));
                        lyricList.add(layer);
                        // lyricsByMeasure maps the field back to its chord.
                        lyricsByMeasure.put(layer, tab2);
                    }
                    staffEdits.put(tab2, lyricList);
                }
                if (lyricList == null) {
                    continue;
                } else if (lyricList.size() != tab2.lyrics.size()) {
                    continue;
                } else {
                    entryList.addAll(lyricList);
                    otherSet.addAll(lyricList);
                    for (int lyricIndex = 0; lyricIndex < tab2.lyrics.size(); lyricIndex++) {
                        EditText input = (EditText) lyricList.get(lyricIndex);
                        String label = (String) tab2.lyrics.get(lyricIndex);
                        // The text is written with dragging set around the call.
                        dragging = true;
                        input.setText(label, TextView.BufferType.EDITABLE);
                        dragging = false;
                        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, song.format.left);
                        styleEditText(input);
                        // x origin: scrollOffset on the first line and noteAreaWidth on later
                        // ones, as for the staff views.
                        float total = (staffIndex < song.altTracks
                                .size()) ? songEditingActivity.getScrollOffset()
                                : songEditingActivity.getNoteAreaWidth();
                        float targetTextSize = song.format.left
                                * AppSettings.density;
                        float measure = app.input.AppUtils.measureTextWidth(label,
                                Typeface.DEFAULT, targetTextSize);
                        // The field is the text width plus 6dp, at least 20dp, centred on the
                        // chord's x and shifted 3dp right; e.g. text 30 px wide at density 2 gives
                        // a 42 px field.
                        float bounds = measure + (6.0f * AppSettings.density);
                        if (bounds < AppSettings.density * 20.0f) {
                            bounds = 20.0f * AppSettings.density;
                        }
                        float x = (total
                                + ((Float) stops.get(stopIndex)) - (bounds / 2.0f));
                        int inputX = (int) (x + (3.0f * AppSettings.density));
                        // Lyric row lyricIndex sits lyricIndex rows below the top of the first, which
                        // stays a row of the smallest lyric size over the staff's baseline: larger rows grow down.
                        int inputY = (int) ((((AbsoluteLayout.LayoutParams) staff.getLayoutParams()).y
                                + (song.format.baseline * AppSettings.density))
                                + (lyricIndex * SongEditingActivity.gapPx) - smallestLyricRow() + lyricPush(staff));
                        int height2 = (int) bounds;
                        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                                height2, SongEditingActivity.gapPx, inputX, inputY);
                        input.setPadding(0, 0, 0, 0);
                        // Fields already attached get new layout params; the others are added to
                        // the layer.
                        if (mapped.contains(input)) {
                            input.setLayoutParams(lp);
                        } else {
                            songEditingActivity.measureAddLayer.addView(input, lp);
                        }
                    }
                }
            }
            HashMap labels = this.noteStopLabels;
            SongEditingActivity activity = this.activity;
            UIMusicStaff staffView = (UIMusicStaff) this.staffViews.get(staffIndex);
            Score song2 = this.score;
            Staff sTrack = (Staff) ListUtils.elementAt(song2.altTracks, staffIndex);
            int octaveShift = sTrack.octaveShift;
            boolean showNoteStopLabels = AppSettings.fretboardModeNoticeShown;
            // Only tracks with a non-zero octave shift get note-name labels; for those, each
            // chord's old labels are removed and remade on every pass.
            if (octaveShift != 0) {
                int voices = sTrack.maxLyricCount();
                float labelSize = song2.format.left;
                float total2 = (staffIndex < song2.altTracks
                        .size()) ? activity.getScrollOffset()
                        : activity.getNoteAreaWidth();
                int baselineY = ((AbsoluteLayout.LayoutParams) staffView.getLayoutParams()).y
                        + (int) (song2.format.baseline * AppSettings.density);
                List tabs2 = staffView.getNoteStops();
                List stops2 = staffView.getNoteStopRenderPositions();
                for (int stopIndex = 0; stopIndex < stops2.size(); stopIndex++) {
                    Chord tab3 = (Chord) tabs2.get(stopIndex);
                    List existingEntries = (List) labels.get(tab3);
                    if (existingEntries != null && existingEntries.size() > 0) {
                        Iterator it2 = existingEntries.iterator();
                        while (it2.hasNext()) {
                            TextView v2 = (TextView) it2.next();
                            activity.measureAddLayer.removeView(v2);
                        }
                        existingEntries.clear();
                    }
                    if (!tab3.isRest()) {
                        ArrayList chordNotes = tab3.notes;
                        // Chords of two or more notes are sorted with SortingComparator before
                        // labelling.
                        if (chordNotes.size() >= 2) {
                            ArrayList orderedNotes = new ArrayList();
                            orderedNotes.addAll(tab3.notes);
                            Collections.sort(orderedNotes, new SortingComparator(tab3, 0));
                            chordNotes = orderedNotes;
                        }
                        ArrayList pendingEntries = new ArrayList();
                        labels.put(tab3, pendingEntries);
                        for (int noteIndex = 0; noteIndex < chordNotes.size(); noteIndex++) {
                            Note note2 = (Note) chordNotes.get(noteIndex);
                            String text = Localization.getNoteLabel(note2,
                                    tab3, tab3.bar, sTrack.octaveShift);
                            TextView layer2 = new TextView(AppSettings.appContext);
                            layer2.setText(text);
                            layer2.setTextColor(Color.BLACK);
                            layer2.setTypeface(textTypeface);
                            layer2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
                            layer2.setGravity(Gravity.CENTER);
                            float targetTextSize2 = song2.format.left
                                    * AppSettings.density;
                            float measure2 = app.input.AppUtils.measureTextWidth(text,
                                    Typeface.DEFAULT, targetTextSize2);
                            float bounds2 = measure2 + (6.0f * AppSettings.density);
                            if (bounds2 < AppSettings.density * 20.0f) {
                                bounds2 = 20.0f * AppSettings.density;
                            }
                            float x2 = ((total2 + ((Float) stops2.get(stopIndex)))
                                    - (bounds2 / 2.0f));
                            int labelX = (int) (x2 + (3.0f * AppSettings.density));
                            // Labels stack upward from the baseline: the first sits voices rows up
                            // and each further note one row higher; e.g. 2 lyric lines and gapPx
                            // 37 put notes at 74 and 111 px above it.
                            int labelY = baselineY - ((voices + noteIndex) * SongEditingActivity.gapPx);
                            int height3 = (int) bounds2;
                            AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(
                                    height3, SongEditingActivity.gapPx, labelX, labelY);
                            activity.measureAddLayer.addView(layer2, lp2);
                            pendingEntries.add(layer2);
                        }
                    }
                }
            }
            // Then the per-view passes: chord names and ornaments, measure markers, dynamics,
            // comments, alternate labels and fret texts.
            layoutStaffLabels(staffIndex);
            refreshMeasureLabels(staffIndex);
            layoutDynamics(staffIndex);
            layoutLyrics(staffIndex);
            layoutAltNoteLabels(staffIndex);
            refreshNoteStopLabels(staffIndex);
        }

        // Remove any views not in the new set
        mapped.removeAll(otherSet);
        Iterator it3 = mapped.iterator();
        while (it3.hasNext()) {
            EditText view6 = (EditText) it3.next();
            songEditingActivity.measureAddLayer
                    .removeView(view6);
        }
        mapped.addAll(otherSet);

        // Set scroll range
        int scrollWidth = songEditingActivity.screenWidth;
        Iterator it4 = staffViews.iterator();
        while (it4.hasNext()) {
            AbsoluteLayout.LayoutParams lp3 = (AbsoluteLayout.LayoutParams) ((UIMusicStaff) it4
                    .next()).getLayoutParams();
            // The scroll area is at least the screen width and reaches the right edge of the
            // widest staff view.
            scrollWidth = Math.max(scrollWidth, lp3.x + lp3.width);
        }
        songEditingActivity.editorScroll.getLayoutParams().width = scrollWidth;
    }                 // Chord -> TextView with its dynamics
    /**
     * Note to its text label view, kept by layoutNoteLabels.
     */
    public HashMap noteLabelViews;

    public boolean active;
    public int pendingIndex;

    public boolean busy;


    /**
     * Font of the fret text labels (refreshNoteStopLabels).
     */
    public Typeface noteStopTypeface;

    /**
     * Makes the view showing the chord current and scrolls to it: to the whole staff in
     * split-screen mode 0, otherwise to the chord's x on the view holding it.
     */
    public final void scrollToStop(Chord stop) {
        SongEditingActivity activity = this.activity;
        // currentIndex becomes -1 when no view shows the chord.
        this.currentIndex = indexOfStaffWithNote(stop);
        if (AppSettings.getSplitScreenMode() == 0) {
            activity.scrollToStaff(this.currentIndex, 1);
        } else {
            UIMusicStaff staff = findStaffContaining(stop);
            if (staff != null) {
                activity.scrollToNote((int)staff.getNoteStopX(stop), currentIndex);
            }
        }
    }


    /**
     * Scrolls to the first playable handed-in stop: with rPass to its line's first view, otherwise
     * to its x on that view, or x 0 when none is found. Java monitors are reentrant, so the nested
     * locks getScrollX and findPlayableNote take on deferredNotes do not block here.
     */
    public final void scrollToCurrent(boolean rPass) {
        synchronized (deferredNotes) {
            int num1 = getScrollX();
            if (rPass) {
                activity.scrollToStaff(num1, score.altTracks.size());
            } else {
                int x = 0;
                Chord anchorNote;
                if ((deferredNotes != null) && ((anchorNote = findPlayableNote()) != null)) {
                    UIMusicStaff staff1 = findStaffContaining(anchorNote);
                    if (staff1 != null) {
                        x = (int)staff1.getNoteStopX(anchorNote);
                    }
                }
                activity.scrollToNote(x, num1);
            }
        }
    }


    /**
     * Replaces the handed-in stops under the list's lock, null meaning none, then posts message 1
     * to cursor.
     */
    public final void setSelectedStops(java.util.List list) {
        synchronized (this.deferredNotes) {
            deferredNotes.clear();
            if (list != null) {
                deferredNotes.addAll(list);
            }
        }
        cursor.obtainMessage(1).sendToTarget();
    }


    /**
     * Sets the text of the chord's lyric field at index staffIndex with dragging set around the
     * call, then scrolls to the chord; nothing happens when the chord has no field at that index.
     */
    public final void setEditText(Chord stop, int staffIndex, final String newText) {
        List existing = (List)this.editTextsByKey.get(stop);  // returns EditText objects
        if((existing != null) && (existing.size() > staffIndex) ) {
            EditText etText = (EditText)existing.get(staffIndex);
            this.dragging = true;
            etText.setText(newText, TextView.BufferType.EDITABLE);
            this.dragging = false;
            scrollToStop(stop);
        }
    }

    // position the extras label of a stop

    public final void placeStopLabel(Chord stop, int anchorX, int anchorY) {
        // Shows the chord's extras text centred on anchorX with its bottom 16dp below anchorY; the
        // label is made and cached in dynamicByStaffMap on first use and only moved afterwards.
        HashMap labels = this.dynamicByStaffMap;
        TextView textView;
        if (labels.containsKey(stop)) {
            textView = (TextView)labels.get(stop);
        } else {
            textView = new TextView(AppSettings.appContext);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.baseTextSize);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(this.dynamicFont);
            textView.setGravity(Gravity.CENTER);
            labels.put(stop, textView);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0);
            activity.measureAddLayer.addView(textView, params);
        }

        if (textView != null) {
            String labelText = stop.extras.toString();
            textView.setText(labelText);

            // center the label on anchorX
            float scaledText = this.baseTextSize * AppSettings.density;
            // Centring uses the default typeface's width at baseTextSize, then adds 3dp as the
            // other labels do.
            float centerX = anchorX - AppUtils.measureTextWidth(labelText, Typeface.DEFAULT, scaledText) / 2;

            int placeX = (int)(AppSettings.density * 3.0F + centerX);

            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
            layoutParams.x = placeX;

            Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
            // Height is the font's line height, at least 16dp.
            int textHeight = (int)(16.0F * AppSettings.density);
            if (metrics.bottom - metrics.top > textHeight) {
                textHeight = metrics.bottom - metrics.top;
            }
            layoutParams.height = textHeight;
            // bottom 16dp below anchorY, never above the staves' layer, whose top would cut the name in half
            layoutParams.y = Math.max(0, anchorY + (int)(16.0F*AppSettings.density) - textHeight);

        }

    }

    /** Where the chord name of the stop ends at the bottom, in its staff's view: over its notes and octave sign. */
    private static float stopLabelY(UIMusicStaff staff, Chord stop) {
        // The value from getNoteStopLeftX is used as a y, and capped at 7dp above the staff top.
        float labelY = staff.getNoteStopLeftX(stop);
        if (labelY > staff.getStaffYTop() - 7.0F * AppSettings.density) {
            labelY = staff.getStaffYTop() - 7.0F * AppSettings.density;
        }
        // Over the octave sign above the staff.
        labelY = Math.min(labelY, staff.octaveSignTop(stop));
        String comment = stop.comment;
        // A comment raises the name 10dp more, then 18dp for the name itself; e.g. staff top 40,
        // chord top 50, density 2, with a comment: min(50, 26) = 26, then 26 - 20 - 36 = -30.
        if (comment != null && comment.length() > 0) {
            labelY -= 10.0F * AppSettings.density;
        }
        labelY -= 18.0F * AppSettings.density;
        return labelY;
    }

    /**
     * Where the chord name of a measure, the text centred on x in its staff's view, ends at the
     * bottom: 7dp above the staff, and over the notes and octave signs under it.
     */
    private float measureLabelY(UIMusicStaff staff, float x, String text) {
        // Starts 7dp above the staff top and only moves up.
        float labelY = staff.getStaffYTop() - 7.0F * AppSettings.density;
        // The text's span is its default-typeface width centred on x plus 3dp.
        float center = x + 3.0F * AppSettings.density, half = AppUtils.measureTextWidth(text, Typeface.DEFAULT, this.baseTextSize * AppSettings.density) / 2;
        // Chords whose span from their x to x plus one gap width overlaps the text's span push the
        // label above their tops and octave signs.
        for (int i = 0; i < staff.getNoteStopRenderPositions().size(); i++) {
            float stopX = staff.getNoteStopRenderPositions().get(i);
            if (stopX < center + half && stopX + NotationFontMetrics.gapWidthForSize(staff.getSongFormat().height) > center - half) {
                Chord stop = staff.getNoteStops().get(i);
                labelY = Math.min(labelY, Math.min(staff.getNoteStopLeftX(stop), staff.octaveSignTop(stop)));
            }
        }
        return labelY;
    }

    /**
     * How far the staff's heads, stems and beams, chord names, the measures' too, and octave signs, and the jump texts and markings raised
     * above the names (UIMusicStaff.namesTop), reach above its view: the room its line takes above it.
     */
    private int rise(UIMusicStaff staff) {
        // Measures with the chord-name font at baseTextSize, as the labels are drawn.
        Paint paint = new Paint();
        paint.setTypeface(this.dynamicFont);
        paint.setTextSize(this.baseTextSize * AppSettings.density);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float top = 0.0f;
        // namesTop is reset here and lowered to the top of the highest chord name on the staff.
        staff.namesTop = Float.MAX_VALUE;
        List stops = new ArrayList(staff.getNoteStops());
        stops.addAll(staff.getNoteStops2());
        for (Object stop : stops) {
            // top starts at 0, the view's top, so only ink above it counts; each chord adds the
            // smaller of its top less half lineSpacing2 and its octave sign top.
            top = Math.min(top, Math.min(staff.getNoteStopLeftX((Chord) stop) - staff.lineSpacing2 / 2.0f, staff.octaveSignTop((Chord) stop)));
            if (((Chord) stop).extras != null) {
                // A chord name's top is its bottom from stopLabelY plus 16dp, less its height of
                // at least 16dp, as placeStopLabel places it.
                staff.namesTop = Math.min(staff.namesTop, stopLabelY(staff, (Chord) stop) + 16.0F * AppSettings.density - Math.max(16.0F * AppSettings.density, metrics.bottom - metrics.top));
            }
        }
        // as layoutStaffLabels places the measures' names
        for (int index = 0; index < staff.getMeasures().size(); index++) {
            Measure measure = (Measure) staff.getMeasures().get(index);
            for (int k = 0; measure.ornaments != null && k < measure.ornaments.size(); k++) {
                List dividers = ((ListHolder) staff.getMeasureBeatDividerPositions().get(index)).items;
                ChordSymbol ornament = measure.ornaments.get(k);
                if (ornament.halfBeatIndex >= 0 && ornament.halfBeatIndex < dividers.size()) {
                    // A measure ornament's top is 2dp above the y from measureLabelY less its
                    // height, as layoutStaffLabels places it.
                    top = Math.min(top, measureLabelY(staff, (Float) dividers.get(ornament.halfBeatIndex), ornament.toString())
                            - 2.0F * AppSettings.density - Math.max(16.0F * AppSettings.density, metrics.bottom - metrics.top));
                }
            }
        }
        // The room is how far above the view's top the highest of these reaches, raised texts
        // included, rounded up; e.g. a top of -23.4 gives 24.
        return (int) Math.ceil(-Math.min(Math.min(top, staff.namesTop), staff.raisedTextsTop()));
    }

    // position the extras labels of the stops and the ornament labels of the measures

    public final void layoutStaffLabels(int staffIndex) {
        // Places or removes the chord-name label of each chord in both voices, then rebuilds the
        // ornament labels of each measure on the view at their beat divider positions.
        HashMap labels = this.dynamicByStaffMap;
        HashMap dynamicViewsMap = this.dynamicMarks;
        SongEditingActivity layer = this.activity;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);
        Score model = this.score;
        Staff songLane = (Staff)ListUtils.elementAt(model.altTracks, staffIndex);

        // Both voices' chords carry chord names.
        List stops = new ArrayList(staff.getNoteStops());
        stops.addAll(staff.getNoteStops2());
        // Positions are joined in the same order as the chords, so index i matches in both lists.
        List xPositions = new ArrayList(staff.getNoteStopRenderPositions());
        xPositions.addAll(staff.getNoteStopRenderPositions2());
        int originX;
        if (staffIndex < model.altTracks.size()) {
            originX = layer.getScrollOffset();
        } else {
            originX = layer.getNoteAreaWidth();
        }
        for (int i = 0; i < xPositions.size(); i++) {
            Chord stop = (Chord)stops.get(i);

            ChordSymbol extras = stop.extras;
            ArrayList noteList = stop.notes;

            if (extras == null) {
                // delete existing label
                if (labels.containsKey(stop)) {
                    TextView existing = (TextView)labels.get(stop);
                    layer.measureAddLayer.removeView(existing);
                    labels.remove(stop);
                }

            } else {
                // position above the staff
                float renderX = ((Float)xPositions.get(i)).floatValue();
                // The label's centre is the chord's x in layer coordinates plus 5 px, not scaled
                // by density.
                int labelCenterX = (int)((float)(renderX + originX) + 5.0F);
                // stopLabelY gives the label's bottom in view coordinates; adding the view's y
                // moves it to the layer.
                float labelY = stopLabelY(staff, stop);
                int tY1 = (int)(
                        ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y +
                        labelY);

                // make room for the text of a single note
                if (!songLane.accented && noteList.size() == 1) {
                    Note note1 = (Note)noteList.get(0);
                    String noteText = note1.text;
                    if (noteText != null && noteText.length() > 0) {
                        // Unaccented single notes with text get that text from refreshNoteStopLabels
                        // 16dp above the clamped value. Moving another 10dp keeps the extras
                        // label, at 28dp, clear of it.
                        tY1 = (int)((float)tY1 - 10.0F * AppSettings.density);
                    }
                }

                // place the label
                placeStopLabel(stop, labelCenterX, tY1);

            }  // extras empty

        }  // each renderX

        // -- measures --
        for(int index = 0; index < staff.getMeasures().size(); index++) {
            Measure measure = (Measure)staff.getMeasures().get(index);

            // remove the old labels of this measure
            String mhash = String.valueOf(measure.hashCode());

            // Old ornament labels of this measure are found by the "hash-" key prefix and removed,
            // so each pass makes fresh ornament views.
            ArrayList viewsToRemove = new ArrayList();
            for (Object key : dynamicViewsMap.keySet()) {
                if (((String)key).startsWith(mhash + "-")) {
                    TextView tv = (TextView)dynamicViewsMap.get(key);
                    layer.measureAddLayer.removeView(tv);
                    viewsToRemove.add(key);
                }
            }
            for (Iterator idx = viewsToRemove.iterator(); idx.hasNext();) {
                dynamicViewsMap.remove((String)idx.next());
            }

            if(measure.ornaments != null) {
                ListHolder holder = (ListHolder)staff.getMeasureBeatDividerPositions().get(index);

                for (Iterator idx2 = measure.ornaments.iterator(); idx2.hasNext();) {
                    ChordSymbol ornament = (ChordSymbol)idx2.next();

                    // only ornaments on an existing beat
                    if (ornament.halfBeatIndex >= 0 && ornament.halfBeatIndex < holder.items.size())
                    {
                        // Divider 0 is the measure's start marker and divider k beat k, so
                        // halfBeatIndex 2 sits on the second beat divider after the start.
                        float j = ((Float)holder.items.get(ornament.halfBeatIndex)).floatValue();

                        TextView labelView = new TextView(AppSettings.appContext);

                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.baseTextSize);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setTypeface(this.dynamicFont);
                        labelView.setGravity(Gravity.CENTER);
                        String labelText = ornament.toString();
                        labelView.setText(labelText);

                        float scaledText = this.baseTextSize * AppSettings.density;
                        float targetX = originX + j - AppUtils.measureTextWidth(labelText, Typeface.DEFAULT, scaledText) / 2;
                        int localX = (int)(AppSettings.density * 3.0F + targetX);
                        float staffY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;
                        int localY = (int)(measureLabelY(staff, j, labelText) + staffY);

                        Paint.FontMetricsInt metrics = labelView.getPaint().getFontMetricsInt();
                        int height = (int)(16.0F * AppSettings.density);
                        if (metrics.bottom - metrics.top > height) {
                            height = metrics.bottom - metrics.top;
                        }
                        // The label's bottom sits 2dp above the y from measureLabelY.
                        int adjustY = (int)(localY - (AppSettings.density * 2.0F + height));

                        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, height, localX, adjustY);

                        layer.measureAddLayer.addView(labelView, layoutParams);
                        // Key "measureHash-halfBeatIndex", matched by the prefix search above.
                        dynamicViewsMap.put(
                                String.format("%d-%d", new Object[]{
                                        Integer.valueOf(measure.hashCode()), Integer.valueOf(ornament.halfBeatIndex)}),
                                labelView);
                    }  // have ornament

                }  // idx2 loop
            }  // ornaments present
        }  // each measure, measureIndex

    }


    // position the dynamics labels below the staff

    public final void layoutDynamics(int staffIndex) {
        // Places the dynamics label of each main-voice chord with a dynamics level or a sforzando
        // value other than 1 below the staff, above its lyric rows, and removes labels of chords
        // that have neither.
        Score model = this.score;
        SongEditingActivity layer = this.activity;
        HashMap labelsMap = this.accidentalViews;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);

        // Hidden staves keep their existing dynamics labels untouched.
        if (staff.getVisibility() == View.GONE) {
            return;
        }

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();

        for (int i = 0; i < xPositions.size(); i++) {
            Chord stop = (Chord)stops.get(i);

            // Chords that lose their dynamics lose their label in the else branch.
            if ((stop.dynamics != DynamicsLevel.DYNAMICS_NONE) || (stop.sforzando != 1)) {
                int scrollOffset;
                if (staffIndex < model.altTracks.size()) {
                    scrollOffset = layer.getScrollOffset();
                } else {
                    scrollOffset = layer.getNoteAreaWidth();
                }
                float renderX = ((Float)xPositions.get(i)).floatValue();

                float staffTopY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;
                // Starts at the staff's baseline.
                float labelTopY = staffTopY + (int)(model.format.baseline * AppSettings.density);

                // lyrics present
                if(stop.lyrics.size() >= 2) {
                    // With any lyrics, this step and the next net to lyricPush minus
                    // smallestLyricRow whatever the count; e.g. 3 lines, gapPx 37, row 28, push 0:
                    // +74 then -102, i.e. -28.
                    labelTopY += ((stop.lyrics.size() - 1) * SongEditingActivity.gapPx);
                }

                // With no lyrics the start stays at the baseline.
                labelTopY -= (stop.lyrics.size() * SongEditingActivity.gapPx) - (stop.lyrics.size() > 0 ? SongEditingActivity.gapPx - smallestLyricRow() + lyricPush(staff) : 0);
                float yOffset = stop.lyrics.size() == 0 ? 20.0F : 10.0F;  // 20dp without lyrics, 10dp with
                int labelY = (int)(labelTopY - yOffset * AppSettings.density);

                // space for the octave sign
                labelY -= (stop.octaveSign.isVisible() ? (15.0F * AppSettings.density) : 0.0F);

                String labelText;
                TextView labelView;
                float baseTextSize = model.format.height;
                NotationFontMetrics.getInstance();
                // The dynamics size is the notation font's ascent for the format height.
                baseTextSize = NotationFontMetrics.ascentForSize(baseTextSize);

                // Label views are reused per chord and only get new text and position.
                if (labelsMap.containsKey(stop)) {
                    labelView = (TextView)labelsMap.get(stop);
                } else {
                    labelView = new TextView(AppSettings.appContext);
                    labelView.setTypeface(condensedTypeface);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
                    labelView.setBackgroundColor(Color.TRANSPARENT);
                    labelView.setTextColor(Color.BLACK);
                    labelView.setGravity(Gravity.CENTER);
                    labelsMap.put(stop, labelView);
                    layer.measureAddLayer.addView(labelView);
                }

                if (labelView != null) {
                    labelView.setText(stop.getDynamicsText());
                    labelText = labelView.getText().toString();

                    float scaledText = baseTextSize * AppSettings.density;
                    float targetX = (int)((float)scrollOffset + renderX) - AppUtils.measureTextWidth(labelText, Typeface.DEFAULT, scaledText) / 2;
                    int px = (int)(3.0F * AppSettings.density + targetX);
                    Rect ink = new Rect();
                    labelView.getPaint().getTextBounds(labelText, 0, labelText.length(), ink);
                    if (stop.lyrics.size() > 0) {
                        // Its ink ends just above the lyric rows.
                        labelY += (int) (10.0F * AppSettings.density - AppSettings.density - ink.bottom + labelView.getPaint().getFontMetrics().top);
                    }
                    // Where the chord's heads, ledger lines, stem or staccato dot hang down to the text, the text starts right of them.
                    if (staffTopY + staff.inkBottom(stop) + AppSettings.density > labelY - labelView.getPaint().getFontMetrics().top + ink.top) {
                        // The text is pushed right past the chord by one gap width and a line
                        // spacing, less the ink's left bearing.
                        px = Math.max(px, (int) (scrollOffset + renderX + NotationFontMetrics.gapWidthForSize(model.format.height)
                                + staff.lineSpacing2 - ink.left));
                    }

                    AbsoluteLayout.LayoutParams lps = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, px, labelY);
                    labelView.setLayoutParams(lps);

                }

            } else {
                // delete existing label
                if (labelsMap.containsKey(stop)) {
                    TextView existing = (TextView)labelsMap.get(stop);
                    layer.measureAddLayer.removeView(existing);
                    labelsMap.remove(stop);
                }

            }  // no dynamics present

        }  // stops

    }

    // position the text of single notes above the staff

    public final void layoutNoteLabels(int staffIndex) {
        // Places the text of each single-note chord above the staff, or removes every text and
        // alternate label of the view's chords when the track's repeat count is 3.
        HashMap textViews = this.noteLabelViews;
        SongEditingActivity layer = this.activity;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);
        Score model = this.score;
        Staff songLane = (Staff)ListUtils.elementAt(model.altTracks, staffIndex);

        // Repeat count 3: both the text and the alternate labels of every note are removed and
        // nothing is placed.
        if (songLane.getRepeatCount() == 3) {
            // -- delete all previous labels --

            for (Iterator idx = staff.getNoteStops().iterator(); idx.hasNext(); ) {
                Chord stop = (Chord)idx.next();
                ArrayList noteList = stop.notes;

                for (int i = 0; i < noteList.size(); i++) {
                    Note note = (Note)noteList.get(i);

                    // notes
                    TextView labelView = (TextView)textViews.remove(note);
                    if (labelView != null) {
                        layer.measureAddLayer.removeView(labelView);
                    }
                    // -- notes (alt)
                    labelView = (TextView)noteAltTextViews.remove(note);
                    if (labelView != null) {
                        layer.measureAddLayer.removeView(labelView);
                    }
                }
            }

            return;
        }

        float laneY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();

        int offset;
        if (staffIndex < model.altTracks.size()) {
            offset = layer.getScrollOffset();
        } else {
            offset = layer.getNoteAreaWidth();
        }
        for (int i = 0; i < xPositions.size(); i++) {
            float f;
            int textTop;
            Chord stop = (Chord)stops.get(i);
            ArrayList noteList = stop.notes;

            if (stop.notes.size() != 1) {
                // only single notes, no chords
                continue;

            } else {
                Note note = (Note)noteList.get(0);

                String labelText = note.text;
                if (labelText != null && labelText.length() > 0) {
                    // Accented tracks put the text at a fixed height: the baseline less 20 times
                    // displayScale.
                    if (songLane.accented) {
                        textTop = (int) (model.format.baseline * AppSettings.density + laneY
                                - SongEditingActivity.displayScale * 20.0f);

                    } else {
                        // Otherwise above the chord, capped at 7dp over the staff, 10dp higher
                        // with a comment, then 16dp up for the label.
                        f = staff.getNoteStopLeftX(stop);
                        if (f > staff.getStaffYTop() - (AppSettings.density * 7.0f)) {
                            f = staff.getStaffYTop() - (AppSettings.density * 7.0f);
                        }
                        labelText = stop.comment;
                        if (labelText != null && labelText.length() > 0) {
                            f -= 10.0f * AppSettings.density;
                        }
                        textTop = (int) (f - (16.0f * AppSettings.density) + laneY);
                    }

                    int labelLLX = (int) (((Float) xPositions.get(i)).floatValue() + ((float) offset));
                    TextView labelView;

                    // Views are reused per note; a note whose text became empty loses its view in
                    // the else branch.
                    if (textViews.containsKey(note)) {
                        labelView = (TextView) textViews.get(note);
                    } else {
                        labelView = new TextView(AppSettings.appContext);
                        labelView.setTypeface(chordFont);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.marginWidth);
                        labelView.setBackgroundColor(Color.TRANSPARENT);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setGravity(Gravity.CENTER);
                        textViews.put(note, labelView);
                        layer.measureAddLayer.addView(labelView);
                    }

                    if (labelView != null) {
                        labelView.setText(note.text);
                        labelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, labelLLX, textTop));
                    }

                } else if (textViews.containsKey(note)) {
                    TextView labelView = (TextView) textViews.get(note);
                    layer.measureAddLayer.removeView(labelView);
                    textViews.remove(note);

                }

            }  // notes.size() == 1

        }  // end for -- notes

    }

    // position the comment label of a stop

    public final void placeLyric(Chord stop, int anchorX, int anchorY) {
        // Shows the chord's comment centred on anchorX with its top at anchorY, 16dp high; the
        // label is made and cached in dynamicViews on first use.
        float space = this.score.format.height;
        NotationFontMetrics.getInstance();
        // The label's size is set in px from the notation font's space width for the format
        // height.
        space = NotationFontMetrics.spaceWidthForSize(space);
        HashMap labels = this.dynamicViews;

        TextView textView;
        if (labels.containsKey(stop)) {
            textView = (TextView)labels.get(stop);
        } else {
            textView = new TextView(AppSettings.appContext);
            textView.setTypeface(lightTypeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, space);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            labels.put(stop, textView);

            activity.measureAddLayer.addView(textView);
        }

        if (textView != null) {
            textView.setText(stop.comment);
            String textStr = textView.getText().toString();
            float _space = space * AppSettings.density;
            float w = anchorX - AppUtils.measureTextWidth(textStr, Typeface.DEFAULT, _space) / 2;

            // X-coordinate now
            int i = (int) (AppSettings.density * 3.0f + w);

            AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
            layout.x = i;
            layout.y = anchorY;
            layout.height = (int) (AppSettings.density * 16.0f);
        }

    }

    /**
     * Both voices share the dynamicViews map, and any chord without a comment has its label
     * removed; hidden views are skipped.
     */
    public final void layoutLyrics(int staffIndex) {
        // comments of the main stops go above the staff, those of the second stops below
        Score model = this.score;
        HashMap levelViews = this.dynamicViews;
        SongEditingActivity layer = this.activity;

        UIMusicStaff staffView = (UIMusicStaff)this.staffViews.get(staffIndex);
        float laneY;
        int labelY;

        if (staffView.getVisibility() == View.GONE) {
            return;
        }

        // -- main --
        List stops = staffView.getNoteStops();
        List xPositions = staffView.getNoteStopRenderPositions();
        int i;

        for (i = 0; i < xPositions.size(); i++) {
            Chord stop = (Chord)stops.get(i);
            String text = stop.comment;

            // existing label
            if (text == null || text.length() == 0) {
                if (levelViews.containsKey(stop)) {
                    TextView labelView = (TextView)levelViews.get(stop);
                    layer.measureAddLayer.removeView(labelView);
                    levelViews.remove(stop);
                }  //end levelViews

                continue;
            }

            // X-coordinate
            int noteX;
            if (staffIndex < model.altTracks.size()) {
                noteX = layer.getScrollOffset();
            } else {
                noteX = layer.getNoteAreaWidth();
            }
            float renderX = ((Float)xPositions.get(i)).floatValue();
            noteX = (int)(renderX + noteX);

            // Y-coordinate
            float _y = staffView.getNoteStopLeftX(stop);
            if(_y > staffView.getStaffYTop() - (7.0F*AppSettings.density)) {
                _y = staffView.getStaffYTop() - (7.0F*AppSettings.density);
            }
            // 18dp above the capped chord top; unlike stopLabelY this ignores the octave sign.
            _y = (float)(_y - (18.0F*AppSettings.density));

            labelY = (int)(((AbsoluteLayout.LayoutParams)staffView.getLayoutParams()).y + _y);

            placeLyric(stop, noteX, labelY);
        }  //end for -- stops


        // -- second stops --
        stops = staffView.getNoteStops2();
        xPositions = staffView.getNoteStopRenderPositions2();

        for (i = 0; i < stops.size(); i++) {
            Chord stop = (Chord)stops.get(i);
            String text = stop.comment;

            // existing lyric / label
            if (text == null || text.length() == 0) {
                if (levelViews.containsKey(stop)) {
                    TextView labelView = (TextView)levelViews.get(stop);
                    layer.measureAddLayer.removeView(labelView);
                    levelViews.remove(stop);
                }  //end levelViews

                continue;
            }

            // X-coordinate
            int noteX;
            if (staffIndex < model.altTracks.size()) {
                noteX = layer.getScrollOffset();
            } else {
                noteX = layer.getNoteAreaWidth();
            }
            float renderX = ((Float) xPositions.get(i)).floatValue();
            noteX = (int) (renderX + noteX);

            // Y-coordinate - below the staff, above the lyrics
            laneY = ((AbsoluteLayout.LayoutParams)staffView.getLayoutParams()).y +
                    (int)(this.score.format.baseline*AppSettings.density
                            - stop.lyrics.size() * SongEditingActivity.gapPx);

            // Starts at the baseline less one row per lyric line, then goes 10 or 20dp up; e.g.
            // baseline 100 px and 2 lines of 37 px start 26 px below the view top.
            float yOffset = stop.lyrics.size() == 0 ? 20.0F : 10.0F; // 20dp without lyrics, 10dp with
            labelY = (int)(laneY - (yOffset* AppSettings.density));

            // octave sign - 15dp tall
            labelY -= (stop.octaveSign.isVisible() ? (15.0F * AppSettings.density) : 0.0F);
            // dynamics label - 15dp tall
            labelY -= (stop.getDynamicsText().length() > 0 ? (15.0F*AppSettings.density) : 0.0F);

            placeLyric(stop, noteX, labelY);
        }  //end for -- stops

    }

    // position the label of single notes above the staff, above their text
    public final void layoutAltNoteLabels(int staffIndex) {
        // Places each single-note chord's label above the staff, at the same height as its text
        // and 8dp higher when it has text too; views are kept per note in noteAltTextViews and
        // removed when the label is empty.
        HashMap textViews = this.noteAltTextViews;
        SongEditingActivity layer = this.activity;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);
        Score model = this.score;
        Staff songLane = (Staff)ListUtils.elementAt(model.altTracks, staffIndex);

        float laneY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();

        int offset;
        if (staffIndex < model.altTracks.size()) {
            offset = layer.getScrollOffset();
        } else {
            offset = layer.getNoteAreaWidth();
        }
        for (int i = 0; i < xPositions.size(); i++) {
            float f;
            int textTop;
            Chord stop = (Chord)stops.get(i);
            ArrayList noteList = stop.notes;

            if (stop.notes.size() != 1) {
                // only single notes, no chords
                continue;

            } else {
                Note note = (Note)noteList.get(0);

                String labelText = note.label;
                if (labelText != null && labelText.length() > 0) {
                    // Same base height as layoutNoteLabels: fixed on accented tracks, else over
                    // the chord.
                    if (songLane.accented) {
                        textTop = (int) (model.format.baseline * AppSettings.density + laneY
                                - SongEditingActivity.displayScale * 20.0f);

                    } else {
                        f = staff.getNoteStopLeftX(stop);
                        if (f > staff.getStaffYTop() - (AppSettings.density * 7.0f)) {
                            f = staff.getStaffYTop() - (AppSettings.density * 7.0f);
                        }
                        labelText = stop.comment;
                        if (labelText != null && labelText.length() > 0) {
                            f -= 10.0f * AppSettings.density;
                        }
                        textTop = (int) (f - (16.0f * AppSettings.density) + laneY);
                    }

                    labelText = note.text;
                    // Only the note's own text moves the label up.
                    if (labelText != null && labelText.length() > 0) {
                        // The label goes 8dp above the note text that refreshNoteStopLabels places from
                        // the same base.
                        f = 8.0f * AppSettings.density;
                        textTop = (int) (((float) textTop) - f);
                    }

                    int labelLLX = (int) (((Float) xPositions.get(i)).floatValue() + ((float) offset));
                    TextView labelView;

                    if (textViews.containsKey(note)) {
                        labelView = (TextView) textViews.get(note);
                    } else {
                        labelView = new TextView(AppSettings.appContext);
                        labelView.setTypeface(serifTypeface);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.marginWidth);
                        labelView.setBackgroundColor(Color.TRANSPARENT);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setGravity(Gravity.CENTER);
                        textViews.put(note, labelView);
                        layer.measureAddLayer.addView(labelView);
                    }

                    if (labelView != null) {
                        labelView.setText(note.label);
                        labelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, labelLLX, textTop));
                    }

                } else if (textViews.containsKey(note)) {
                    TextView labelView = (TextView) textViews.get(note);
                    layer.measureAddLayer.removeView(labelView);
                    textViews.remove(note);

                }

            }  // notes.size() == 1

        }  // end for -- notes

    }

    // --- Measure navigation state ---
    public int stavesPerSystem;

    // --- Rendering state ---
    public int auxIndex;
    public Typeface auxTypeface;
    /**
     * When true, applyNoteEdit with nothing selected asks AddNotesAction to insert; it is reset
     * when the staff has no bars.
     */
    public boolean insertMode;
    public boolean readOnly;

    /**
     * Records an executed step for undo. With an accompaniment track the step is
     * grouped with a merge of the affected measure range.
     */
    public final void executeCommand(AbstractStep action) {
        // Records a played step. The merge only applies with an accompaniment track, at least one
        // track and a step that is not a selection edit; leaving the labelled block skips it.
        final ArrayList undo = undoStack;
        final SongEditingActivity activity = this.activity;
        final Score score = this.score;

        merge:
        if (score.hasAccompanimentTrack() && score.accompaniment != null && score.tracks.size() != 0 && !containsSelectionEdit(action)) {
            // startIndex and endIndex bound the measure range handed to RowMergeAction; both stay
            // -1 for a movable element with no measure.
            int startIndex = -1, endIndex = -1;
            Measure s = null;
            boolean del = false;
            // Chord symbol steps pin the range to their chord's measure.
            if (action instanceof ChordSymbolAddCommand) {
                Chord chord = ((ChordSymbolAddCommand) action).chord;
                if (chord != null) {
                    // A chord with no bar is looked up in every track, main then second voice.
                    if ((s = chord.bar) == null) {
                        // the chord does not know its measure: look it up in the tracks
                        search:
                        for (Object staffObj : score.tracks) {
                            for (Object mmObj : ((Staff) staffObj).bars) {
                                Measure mm = (Measure) mmObj;
                                if (mm.notes.contains(chord)) {
                                    s = mm;
                                    break search;
                                }
                                List aux = mm.auxNotes;
                                if (aux != null && aux.contains(chord)) {
                                    s = mm;
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            else if (action instanceof ChordSymbolEditCommand) {
                s = ((ChordSymbolEditCommand) action).measure;
            }
            else if (action instanceof ChordSymbolRemoveCommand) {
                s = ((ChordSymbolRemoveCommand) action).measure;
            }
            else if (containsStructureEdit(action)) {
                // Structure edits leave the range at -1 to -1 and skip the append search below.
                del = true;
            }
            else if (findNestedTabElement(action) != null) {
                // The range starts at the tab element's measure and spans two more indices, e.g.
                // measureIndex 4 gives startIndex = 4, endIndex = 6.
                startIndex = findNestedTabElement(action).index;
                endIndex = startIndex + 2;
                del = true;
            }
            // With a measure known, the range runs from the measure before it to the next measure
            // with pitched notes, or one further when that measure passes the checks below; e.g.
            // measure 5 and pitched notes next at 8 give 4 to 8 or 9.
            if (s != null) {
                Staff owner = null;
                for (Object staffObj : score.tracks) {
                    if (((Staff) staffObj).bars.contains(s)) {
                        owner = (Staff) staffObj;
                        break;
                    }
                }
                // Measures of tied tracks, or found in no track, get no merge.
                if (owner == null || owner.tied) {
                    break merge;
                }

                int ix = owner.bars.indexOf(s);
                // e.g. the measure at index 5 starts the range at 4; at index 0 it stays 0.
                startIndex = Math.max(0, ix - 1);

                // The track's measure count is the end when no later measure has pitched notes.
                endIndex = owner.bars.size();
                for (int j = ix + 1; j < owner.bars.size(); j++) {
                    if (RhythmArranger.hasPitchedNotes((Measure) owner.bars.get(j))) {
                        Measure next = (Measure) owner.bars.get(j);
                        endIndex = j;
                        extend:
                        {
                            // An ornament at half beat 0 or before keeps measure j out of the
                            // range.
                            if (next.ornaments != null) {
                                for (Object o : next.ornaments) {
                                    if (((ChordSymbol) o).halfBeatIndex <= 0) {
                                        break extend;
                                    }
                                }
                            }
                            // Likewise a chord name on the first non-grace chord of either voice.
                            for (int k = 1; k <= 2; k++) {
                                List le = k == 1 ? next.notes : next.auxNotes;
                                if (le != null) {
                                    for (Chord ch : (List<Chord>) le) {
                                        if (ch.grace) {
                                            continue;
                                        }
                                        if (ch.extras != null) {
                                            break extend;
                                        }
                                        // only the first non-grace chord is checked
                                        break;
                                    }
                                }
                            }
                            endIndex = j + 1;
                        }
                        break;
                    }
                }
            } else if (!del) { // appending measures
                // For appended measures startIndex is the shortest tied track and endIndex the
                // longest other track, e.g. tied 8 and others up to 10 gives startIndex = 7,
                // endIndex = 10.
                startIndex = Integer.MAX_VALUE;
                // endIndex gathers the longest untied track, startIndex the shortest tied one.
                endIndex = 0;
                for (Object staffObj : score.tracks) {
                    Staff staff = (Staff) staffObj;
                    if (staff.tied) {
                        startIndex = Math.min(startIndex, staff.bars.size());
                        continue;
                    }
                    endIndex = Math.max(endIndex, staff.bars.size());
                }
                // No tied track, or tied tracks as long as the others, means nothing to merge.
                if (startIndex == Integer.MAX_VALUE || startIndex >= endIndex) {
                    break merge;
                }
                // The range starts one measure before the end of the tied tracks.
                startIndex = Math.max(0, startIndex - 1);
            }
            // The merge step is played now and grouped after the edit into one StepGroup, which
            // becomes the step recorded below.
            RowMergeAction toggle = new RowMergeAction(this, score, startIndex, endIndex,
                    activity != null ? new EditorActionRunnable(activity, 19) : null);
            toggle.play();
            StepGroup comp = new StepGroup(this);
            comp.steps = new ArrayList();
            comp.steps.add(action);
            comp.steps.add(toggle);
            action = comp;
        }
        // Any new step ends the redo history.
        redoStack.clear();
        // A step already on the stack is not added twice.
        if (!undo.contains(action)) {
            undo.add(action);
        }
        activity.setUndoEnabled(true);
        activity.setRedoEnabled(false);
        activity.setSaveEnabled(true);
        // Autosave when the auto-save setting is on, and never for demo songs.
        if (AppSettings.settingsLoaded && !AppSettings.isDemoSong(score.title)) {
            saveUnzoomed();
        }
    }

    /** Writes the song to its file as the auto save does, unzoomed: zoom is a view setting. */
    public final void saveUnzoomed() {
        // Saves with the activity's base height, baseline and bottom in place of the zoomed ones
        // and puts the zoomed values back afterwards; e.g. a zoomed baseline of 75 with base 50 is
        // saved as 50 and restored to 75.
        ScoreRect r = score.format;

        float h = r.height, b = r.baseline, g = r.bottom;
        r.height = activity.baseTrackHeight;
        r.baseline = activity.baseSpacing;
        r.bottom = activity.baseNoteHeight;
        ((SongLibrary) TypedHolder.getSharedInstance().value).saveSong(score, score.fileName, true);
        r = score.format;
        r.height = h; r.baseline = b; r.bottom = g;
    }

    /**
     * Recreates the measure marker labels shown above the first staff of a system.
     */
    public final void refreshMeasureLabels(int staffIndex) {
        // Labels are keyed by the view index and removed on every call, even for views that get
        // none now.
        ArrayList panels = staffViews;
        SongEditingActivity activity = this.activity;

        // Remove existing labels
        HashMap lmap = lyricByStaffMap;
        List labelOld = (List) lmap.get(staffIndex);
        if (labelOld != null) {
            for (TextView l : (List<TextView>) labelOld) activity.measureAddLayer.removeView(l);
            lmap.remove(staffIndex);
        }

        // Only the first view of each line gets markers, and only when the label row exists.
        if (rowHeight <= 0 || (staffIndex % indexY) != 0 || staffIndex >= panels.size()) {
            return;
        }
        UIMusicStaff panel = (UIMusicStaff) panels.get(staffIndex);
        int x = staffIndex < score.altTracks.size()
                ? activity.getScrollOffset() : activity.getNoteAreaWidth();

        int y = ((AbsoluteLayout.LayoutParams) panel.getLayoutParams()).y;

        ArrayList labels = new ArrayList();

        List bars = panel.getMusicStaffRenderInfo() != null
                ? panel.getMusicStaffRenderInfo().columns : null;
        List<Float> barX = panel.getMeasureStartRenderPositions();

        for (int i = 0; bars != null && i < bars.size() && i < barX.size(); i++) {
            Measure measure = ((LayoutOptions) bars.get(i)).measure;
            // Only measures with a tuplet and a non-empty marker are labelled.
            if (measure == null || !measure.hasTuplet()) {
                continue;
            }
            String marker = measure.marker;
            if (marker == null || marker.length() == 0) {
                continue;
            }
            TextView label = new TextView(AppSettings.appContext);
            label.setText(measure.marker);
            float symbolWidth = UIMusicStaff.symbolWidth(measure.marker);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, symbolWidth);
            label.setTextColor(SelectionIcons.BLUE);

            Typeface font = NotationFontMetrics.getInstance()
                    .getCarlitoForStyle(false, true);
            label.setTypeface(font);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // Placed 5dp left of the measure start, at least 3dp from the view's left edge, in the
            // label row just above the view.
            int cx = (int) (Math.max(AppSettings.density * 3.0f,
                    barX.get(i) - AppSettings.density * 5.0f) + x);
            // e.g. view y 300, row 32 and density 2 give y 270 and a label 28 px high.
            int cy = (int) (y - rowHeight + 1 * AppSettings.density);

            int labelHeight = (int) (rowHeight - 2 * AppSettings.density);
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    labelHeight,
                    cx,
                    cy);

            activity.measureAddLayer.addView(label, lp);

            labels.add(label);
        }
        if (!labels.isEmpty()) lmap.put(staffIndex, labels);
    }

    /**
     * Applies 'selectedNotes' edit to 'score':
     * inserts new notes before selection, replaces notes that are currently selected.
     */
    public final void applyNoteEdit(ArrayList added) {
        // Nothing happens while no staff view is current.
        ArrayList toAdd = pendingNotes;
        ArrayList target = selectedNotes;
        Score score = this.score;
        if (this.currentIndex == -1) {
            return;
        }
        int staffIndex = this.currentIndex % score.altTracks.size();

        // if selected objects do not belong to current staff remove them from selection
        if (target.size() > 0) {
            // A selection whose chord from ListUtils.get(target, 1) is on another track than the
            // current one is dropped, turning the edit into an add.
            if (score.altTrackIndexOfNote((Chord) ListUtils.get(target, 1)) != staffIndex) {
                target.clear();
            }
        } else if (toAdd.size() > 0) {
            // Pending notes are cleared only when their owner note is found; the notes then follow it.
            Chord newTarget = score.findOwnerNote((Chord) toAdd.get(0));
            // The pending notes stay when no owner is found.
            if (newTarget != null) {
                this.scrollToStop(newTarget);
                toAdd.clear();
                target.add(newTarget);
            }
        } else if (this.anchorNote != null) {
            // A picked single note makes its whole chord the target, and the pick is cleared.
            this.scrollToStop(this.anchorNote);
            target.add(this.anchorNote);
            this.currentVoice = null;
            this.anchorNote = null;
        }

        AddNotesAction action;

        if (target.isEmpty()) { // no notes selected: add only
            Staff staff = (Staff) score.altTracks.get(staffIndex);

            // With a measure selected, a playable one goes to applyMeasureEdit and any other gets
            // the chords added at its index.
            if (this.selectedMeasure != null) {
                if (this.selectedMeasure.playable) { // tied measure selected
                    applyMeasureEdit(added);
                    return;
                }
                int a = score.indexOfMeasure(this.selectedMeasure);
                action = new AddNotesAction(this, added, staff, a, false);
            } else {
                int a = -1;
                // Without insert mode, new chords go into the track's first measure when its voice
                // there is still empty (index 0); otherwise index -1.
                if (!insertMode && staff.bars.size() > 0) {
                    Measure toInsert = (Measure) staff.bars.get(0);
                    byte layer = ((Chord) added.get(0)).layer;
                    if ((layer == 1 && toInsert.notes.size() == 0)
                            || (layer == 2 && toInsert.auxNotes.size() == 0)) {
                        a = 0;
                    }
                }
                // An empty track turns insert mode off.
                if (staff.bars.size() == 0) {
                    insertMode = false;
                }
                action = new AddNotesAction(this, added, staff, a, insertMode);
            }
        } else {
            // Pad the lyrics of every non-rest chord up to the staff's count.
            int lyricCount = score.maxTieCount(staffIndex, true);
            for (Object o : added) {
                Chord el = (Chord) o;
                if (el.isRest()) continue;
                // e.g. on a staff with 2 lyric lines, a chord with none gets two empty lyrics.
                for (int li = el.lyrics.size(); li < lyricCount; li++) el.lyrics.add("");
            }

            // Replacing: notes holds the new chords and insertedNotes the selected ones they
            // replace; isDirty carries extendFlag.
            action = new AddNotesAction(this);
            action.isDirty = false;
            action.notes = new ArrayList();
            action.notes.addAll(added);
            action.insertedNotes = new ArrayList();
            action.insertedNotes.addAll(target);
            action.isDirty = extendFlag;
        }

        // Played first, then recorded.
        action.play();
        executeCommand(action);
    }

    /**
     * Places the text labels of single-note stops above the given staff.
     */
    public final void refreshNoteStopLabels(int staffIndex) {
        // Places the fret text of each single-note chord above the staff, or removes all of them
        // on tracks that have a FingeringSolver.
        SongEditingActivity activity = this.activity;
        HashMap map = measureViews;

        UIMusicStaff panel = (UIMusicStaff) staffViews.get(staffIndex);
        Score song = this.score;
        Staff staffModel = (Staff) ListUtils.elementAt(song.altTracks, staffIndex);
        // Tracks with strings and a repeat count other than 1 (the ones relayoutFrom gives a
        // FingeringSolver) show no fret texts, so existing ones are removed.
        if (staffModel.getRepeatCount() != 1 && InstrumentTables.getStringCount(staffModel.instrument) > 0) {
            // no labels for this staff: drop the existing ones
            for (Chord step : panel.getNoteStops()) {
                for (Object noteObj : step.notes) {
                    Note note = (Note) noteObj;
                    TextView label = (TextView) map.remove(note);
                    if (label != null) {
                        activity.measureAddLayer.removeView(label);
                    }
                }
            }
            return;
        }

        float y = ((AbsoluteLayout.LayoutParams) panel.getLayoutParams()).y;
        List steps = panel.getNoteStops();
        List<Float> xs = panel.getNoteStopRenderPositions();

        int x = staffIndex < song.altTracks.size()
                ? activity.getScrollOffset() : activity.getNoteAreaWidth();

        for (int i = 0; i < xs.size(); i++) {
            Chord step = (Chord) steps.get(i);
            if (step.notes.size() != 1) {
                continue;
            }
            Note note = (Note) step.notes.get(0);
            if (note.text == null || note.text.length() <= 0) {
                if (map.containsKey(note)) {
                    TextView label = (TextView) map.get(note);
                    activity.measureAddLayer.removeView(label);
                    map.remove(note);
                }
                continue;
            }
            int labelY;
            // Selected tracks put the text at a fixed height, the baseline less 20dp; others above
            // the chord, as for the note texts.
            if (staffModel.selected) {
                labelY = (int) (song.format.baseline * AppSettings.density + y - SongEditingActivity.density * 20);
            } else {
                float textTopY = panel.getNoteStopLeftX(step);
                if (textTopY > panel.getStaffYTop() - 7 * AppSettings.density) {
                    textTopY = panel.getStaffYTop() - 7 * AppSettings.density;
                }
                if (step.comment != null && step.comment.length() > 0) {
                    textTopY -= 10 * AppSettings.density;
                }
                labelY = (int) (textTopY - 16 * AppSettings.density + y);
            }


            int labelX = (int) (xs.get(i).floatValue() + x);

            // Bowed instruments get another text form from NotationDrawing.fretText.
            boolean tab = InstrumentTables.isBowed(staffModel.instrument);
            TextView label0;
            if (map.containsKey(note)) {
                label0 = (TextView) map.get(note);
            } else {
                label0 = new TextView(AppSettings.appContext);
                label0.setTypeface(noteStopTypeface);
                label0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontScale);
                label0.setBackgroundColor(Color.TRANSPARENT);
                label0.setTextColor(Color.BLACK);
                label0.setGravity(Gravity.CENTER);
                map.put(note, label0);
                activity.measureAddLayer.addView(label0);
            }
            if (label0 != null) {
                label0.setText(android.support.v4.media.session.NotationDrawing.fretText(note.text, tab));
                label0.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                        AbsoluteLayout.LayoutParams.WRAP_CONTENT, labelX, labelY));
            }
        }
    }

    /**
     * Applies an edit to the selected notes or, without a note selection,
     * to the selected tied measure.
     */
    public final void applyMeasureEdit(ArrayList added) {
        // Replaces the selected chords, or fills the selected playable measure, with the given
        // chords through a step that is played and recorded.
        Score song = this.score;
        ArrayList target = selectedNotes;

        // Nothing to do with neither a selection nor a playable selected measure.
        if (target.size() <= 0 && (this.selectedMeasure == null || !this.selectedMeasure.playable)) {
            return;
        }

        AbstractStep action;
        // With a selection, a GroupToggleAction holds the new chords and the selected ones they
        // replace, on the track of the chord from ListUtils.get(target, 1).
        if (target.size() > 0) {
            Staff song1 = song.trackOfNote((Chord) ListUtils.get(target, 1));
            action = new GroupToggleAction(this);
            ((GroupToggleAction) action).section = song1;
            ((GroupToggleAction) action).noteGroups = new ArrayList();
            ((GroupToggleAction) action).noteGroups.addAll(added);
            ((GroupToggleAction) action).removedBeats = new ArrayList();
            ((GroupToggleAction) action).removedBeats.addAll(target);
        } else {
            // Otherwise an EditCommand carries the new chords, the track and the measure;
            // insertMeasure reads those same fields.
            Staff song1 = song.trackOfMeasure(this.selectedMeasure);

            Measure toSetValue = this.selectedMeasure;

            action = new EditCommand(2);
            action.callback = this;
            ((EditCommand) action).target = song1;
            ((EditCommand) action).values = new ArrayList();
            ((ArrayList) ((EditCommand) action).values).addAll(added);
            ((EditCommand) action).alternate = toSetValue;
        }

        action.play();
        executeCommand(action);
    }

    /**
     * Space taken by the staves before the given one.
     */
    public final int measureXPosition(int a) {
        Score song = this.score;
        // Each earlier staff adds baseline × density, its lyric room (lyricSpace), and its
        // offset if one exists; e.g. a = 2, baseline 50, density 2 gives 200 before gaps and
        // offsets.
        int x = (int) (a * song.format.baseline * AppSettings.density);
        // e.g. track 0 with one lyric line (37 - 28 = 9 px) and a tab offset of 40 at baseline 50,
        // density 2: a = 1 gives 100 + 9 + 40 = 149.
        for (int j = 0; j < a; j++) {
            x += lyricSpace(song.maxTieCount(j, true));
            if (measureOffsets != null && j < measureOffsets.length) {
                x = (int) (x + measureOffsets[j]);
            }
        }
        return x;
    }

    /** The height of a lyric row at the smallest lyric size, 9. */
    private static int smallestLyricRow() {
        // e.g. 28 px at density 2.
        return Math.round(14.0f * AppSettings.density);
    }

    /**
     * How far the lyric rows of the staff start lower, below the heads, ledger lines, stems, beams
     * and staccato dots of its sung chords, and of the second voice's chords in their measures,
     * that hang under the staff down to them.
     */
    private int lyricPush(UIMusicStaff staff) {
        // Starts at 0, so lyrics never start higher than the first row's usual spot.
        float push = 0.0f;
        List stops = new ArrayList(staff.getNoteStops());
        stops.addAll(staff.getNoteStops2());
        for (Object stop : stops) {
            // Chords with lyrics count, and second-voice chords in measures whose main voice is
            // sung.
            if (((Chord) stop).lyrics.size() > 0 || ((Chord) stop).layer != 1 && sung(((Chord) stop).bar)) {
                // The push is how far the chord's ink plus 1dp passes the first lyric row's top,
                // the baseline less smallestLyricRow; e.g. baseline 100, row 28, ink bottom 80 at
                // density 2: 82 - 72 = 10.
                push = Math.max(push, staff.inkBottom((Chord) stop) + AppSettings.density - (score.format.baseline * AppSettings.density - smallestLyricRow()));
            }
        }
        return (int) Math.ceil(push);
    }

    /** Whether a chord of the measure's first voice is sung. */
    private static boolean sung(Measure measure) {
        // A null measure counts as not sung.
        for (int i = 0; measure != null && i < measure.notes.size(); i++) {
            if (((Chord) measure.notes.get(i)).lyrics.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * How far the room under the staff, of the given height, grows: down to the heads, stems,
     * beams and flags of both voices that hang under it, and with its lyric rows pushed below
     * them (lyricPush).
     */
    private int roomBelow(UIMusicStaff staff, int height) {
        float bottom = 0.0f;
        List stops = new ArrayList(staff.getNoteStops());
        stops.addAll(staff.getNoteStops2());
        for (Object stop : stops) {
            bottom = Math.max(bottom, staff.inkBottom((Chord) stop));
        }
        // The larger of the lyric push and how far the lowest ink plus 1dp passes the view's
        // height; e.g. height 150 and lowest ink 160 at density 2 give 12.
        return Math.max(lyricPush(staff), (int) Math.ceil(bottom + AppSettings.density) - height);
    }

    /**
     * The room a staff takes beyond its baseline for its lyric rows: the rows below the first,
     * and as much as larger lyrics grow the first below the staff's baseline.
     */
    static int lyricSpace(int rows) {
        // e.g. 2 rows with gapPx 37 and a smallest row of 28 give 46; 0 rows give 0.
        return rows > 0 ? rows * SongEditingActivity.gapPx - smallestLyricRow() : 0;
    }

    /**
     * Applies the lyricsLocked state to a lyric field; relayoutFrom calls it for each field it
     * places, so a change of the lock shows on the next relayout.
     */
    public final void styleEditText(EditText text) {
        boolean flag = !lyricsLocked;
        // Locked lyrics get a transparent background and take no input.
        text.setBackgroundColor(lyricsLocked ? 0 : SelectionIcons.TRANSLUCENT_GRAY);
        text.setEnabled(flag);
        text.setClickable(flag);
        text.setLongClickable(flag);
        text.setFocusable(flag);
        text.setFocusableInTouchMode(flag);
    }

    public final int totalWidth(int measure) {
        // The end of the system's last staff; needs stavesPerSystem of at least 1. On a laid-out
        // line it is where the line's views end, with the room grown above and under them.
        int first = getRowHeight(measure);
        // When the line's views do not exist yet, the height comes from the sizes alone: the last
        // track's offset plus its height.
        if (first < 0 || first + indexY > staffViews.size()) {
            return measureXPosition(indexY - 1) + getMeasureX(indexY - 1);
        }
        AbsoluteLayout.LayoutParams top = (AbsoluteLayout.LayoutParams) ((View) staffViews.get(first)).getLayoutParams();
        AbsoluteLayout.LayoutParams last = (AbsoluteLayout.LayoutParams) ((View) staffViews.get(first + indexY - 1)).getLayoutParams();
        // e.g. first view at y 200 and last at y 420 with height 130 give 350.
        return last.y + last.height - top.y;
    }

    /**
     * Space taken by the given staff within its system.
     */
    public final int getMeasureX(int a) {
        Score song = this.score;
        int x = (int) (song.format.baseline * AppSettings.density);
        // Only the track within the line matters, so a = 5 with 2 tracks sizes track 1.
        int h = a % indexY;
        x += lyricSpace(song.maxTieCount(h, true));
        if (measureOffsets != null && h < measureOffsets.length) {
            return (int) (x + measureOffsets[h]);
        }
        return x;
    }

    /**
     * Undoes the insertion of a measure after the command's measure.
     */
    public final void undoInsertMeasure(EditCommand command) {
        // Removes the measure inserted after the command's measure from every track that has one
        // there, then selects the measure, relays out and selects the last chord of an earlier
        // measure.
        Score data = this.score;
        Measure measure = (Measure) command.alternate;
        // refNumber is the command's measure index; the inserted one sits right after it.
        int refNumber = data.indexOfMeasure(measure);
        Staff staff0 = (Staff) command.target;
        staff0.bars.remove(refNumber + 1);
        // remove the inserted measure from the other tracks too
        for (Object staffObj : data.tracks) {
            Staff staff1 = (Staff) staffObj;
            // Other tracks lose their measure at the same index only when they reach it.
            if (staff1 != staff0 && staff1.bars.size() > refNumber + 1) {
                staff1.bars.remove(refNumber + 1);
            }
        }
        selectedNotes.clear();
        this.selectedMeasure = measure;
        this.relayoutFrom(0);
        // Selects the last main-voice chord of the nearest earlier measure that has one, searching
        // from before the command's measure.
        if (refNumber > 0) {
            for (int i = refNumber - 1; i >= 0; i--) {
                Measure mm1 = (Measure) staff0.bars.get(i);
                if (mm1.notes.size() > 0) {
                    this.selectNote((Chord) ListUtils.fromEnd(1, mm1.notes));
                    break;
                }
            }
        }
        SongEditingActivity a = this.activity;
        a.beatDividersVisible = false;
        a.updateAddMeasureButton();
    }

    /**
     * Undoes appending a measure to a track.
     */
    public final void undoAppendMeasure(GroupToggleAction toggle) {
        Staff staff = toggle.section;
        // Drops the track's last measure, the one applyGroupToggle appended.
        staff.bars.remove(staff.bars.size() - 1);
        // The replaced chords become the selection again, the layout is redone, and the chord from
        // ListUtils.get(selected, 1) is selected and scrolled to.
        ArrayList selected = selectedNotes;
        selected.clear();
        // restore the selection
        setSelection(toggle.removedBeats);
        // adjust layout after measure removal
        relayoutFrom(0);
        // select the last selected note
        if (selected.size() > 0) selectNote((Chord) ListUtils.get(selected, 1));

        SongEditingActivity a = this.activity;
        a.beatDividersVisible = false;
        a.updateAddMeasureButton();
    }

    public Anchor anchor;

    /**
     * Copies the selection to the shared clipboard and records the current track's instrument;
     * with nothing selected or no current view the old instrument stays.
     */
    public final void refreshSelection() {
        Score song = score;
        clipboard.clear();
        clipboard.addAll(selectedNotes);
        if (clipboard.size() > 0 && currentIndex != -1) {
            int trackIdx = currentIndex % song.altTracks.size();
            clipboardTrackType = ((Staff) song.altTracks.get(trackIdx)).instrument;
        }
        clipboard.size();
    }

    /**
     * Reverts applyAddNotes from the fields it stored on the step: removes measures it added to
     * any track, takes the new chords out of the target track, puts back the chords it moved,
     * trims trailing empty measures added since and restores the replaced selection.
     */
    public final void applyEdit(AddNotesAction action) {
        SongEditingActivity selectionListener = activity;
        ArrayList selection = selectedNotes;
        Score song = score;
        Staff targetStaff;
        // Without a target track the track is found from the replaced chords.
        if (action.target == null) {
            targetStaff = song.trackOfNote((Chord) ListUtils.getItem(action.insertedNotes, 1));
        } else {
            targetStaff = action.target;
        }

        // The chord after the new ones gets back the slurred value applyAddNotes saved in
        // previousFlag.
        Chord adjacent = song.nextNote((Chord) ListUtils.getItem(action.notes,
                1));
        if (adjacent != null) {
            adjacent.slurred = action.previousFlag;
        }

        ArrayList editedNotes = action.notes;
        byte layer = ((Chord) editedNotes.get(0)).layer;
        int i;

        // Step 1: remove the action's added measures from every track
        if (action.replacedNotes != null) {
            // Measures are removed by identity from every track that holds them.
            ArrayList tracks = song.tracks;
            i = 0;
            while (i < tracks.size()) {
                Staff tr = (Staff) tracks.get(i);
                ArrayList addedMeasures = action.replacedNotes;
                int index = 0;
                while (index < addedMeasures.size()) {
                    Measure measure2 = (Measure) addedMeasures.get(index);
                    int barIdx = 0;
                    while (barIdx < tr.bars.size()) {
                        if (tr.bars.get(barIdx) == measure2) {
                            tr.bars.remove(barIdx);
                            break;
                        }
                        barIdx++;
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
                // Moved chords are removed too, since applyAddNotes placed them after the new
                // chords.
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
            // They go back to the measure at insertIndex, after its remaining chords.
            Measure movedTarget = (Measure) targetStaff.bars.get(action.insertIndex);
            if (layer == 1) {
                movedTarget.notes.addAll(action.movedNotes);
            } else {
                movedTarget.auxNotes.addAll(action.movedNotes);
            }
        }

        // Trailing measures are trimmed only when the track has no filled measure left.
        boolean skipRemoval = targetStaff.lastFilledBarIndex() != -1 ? true : false;

        ArrayList emptyBars = new ArrayList();

        // barsBefore is the measure count applyAddNotes saw, so measures the track had before are
        // kept.
        i = targetStaff.bars.size() - 1;
        // Step 4: collect trailing empty measures (from the end, stop at
        // first non-empty or locked, or at the measures the staff had before)
        while (i >= action.barsBefore && !skipRemoval) {
            Measure bar = (Measure) targetStaff.bars.get(i);
            boolean hasNotes = bar.notes.size() > 0 || bar.auxNotes.size() > 0;
            if (hasNotes || bar.hidden) {
                break;
            }
            emptyBars.add(bar);
            i--;
        }

        targetStaff.bars.removeAll(emptyBars);
        boolean applyMeasureRules = false;
        song.padMeasures(applyMeasureRules);

        // Step 5: point each note back at its measure, from insertIndex through end
        int index = action.insertIndex;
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

        // With nothing to restore, the target track's first view becomes current.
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

    /**
     * Reverts applyEdit(MultiNoteEditAction): puts the removed chords back in their measures,
     * reinserts trailing measures removed from every track and the trimmed padding, restores
     * spanner ends and the next chord's slurred flag, and reselects the chords.
     */
    public final void applyNotationEdit(MultiNoteEditAction action) {
        Score song = score;
        ArrayList editedNotes = action.beforeNotes;
        byte layer = ((Chord) editedNotes.get(0)).layer;
        ArrayList postNotes;
        if (action.oldStates.size() == 1) {
            Measure bar = (Measure) action.oldStates.get(0);
            Chord firstNote = action.firstNote;
            // firstNote preceded the removed chords, so they go right after it; e.g. chords A B
            // with X Y removed after A give A X Y B.
            if (firstNote != null) {
                postNotes = null;
                if (layer == 1) {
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
                // No chord preceded them, so they go to the start of the measure.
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
                // In the first measure the chords are appended, in the last prepended, and in
                // measures between the list is replaced.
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

            // Each saved row of trailing measures goes back at its old index in every track that
            // had one; indices were saved lowest first, so reinsertion keeps them valid.
            while (insertIndex2 < action.newTechniques.size()) {
                List removedBars = (List) action.oldTechniques.get(insertIndex2);
                int barPosition = (Integer) action.newTechniques.get(insertIndex2);

                for (int trackIndex = 0; trackIndex < song.tracks.size(); ++trackIndex) {
                    Staff track = (Staff) song.tracks.get(trackIndex);
                    Object removedBar = removedBars.get(trackIndex);
                    if (removedBar != null && removedBar instanceof Measure) {
                        track.bars.add(barPosition, (Measure) removedBar);
                    }
                }

                ++insertIndex2;
            }
        }

        // Padding trimmed from the edited track is appended back.
        if (action.oldPositions != null) {
            action.section.bars.addAll(action.oldPositions);
        }

        // The spanner ends applyEdit cleared are set again.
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

        Chord adjacent = song.nextNote((Chord) ListUtils.getItem(editedNotes, 1));
        if (adjacent != null) {
            adjacent.slurred = action.flagged;
        }

        setSelection(editedNotes);
        relayoutFrom(0);
        scrollToStop((Chord) ListUtils.getItem(selectedNotes, 1));
        activity.beatDividersVisible = false;
        refreshScore();
    }

    /**
     * Starts a MeasureEditCommand for the selected playable measure, with its track, index and
     * copies of both voices' chords, then plays and records it; nothing happens without one.
     */
    public final void beginMeasureEdit() {
        Score song = score;
        Measure selectedM = selectedMeasure;
        if (selectedM == null) {
            return;
        } else if (!selectedMeasure.playable) {
            return;
        }
        Staff trackForBar = song.trackOfMeasure(selectedM);
        Measure originalBar = selectedMeasure;
        MeasureEditCommand editCommand = new MeasureEditCommand(this);
        editCommand.song = song;
        editCommand.track = trackForBar;
        editCommand.bar = originalBar;
        int index = trackForBar.bars.indexOf(originalBar);
        editCommand.index = index;
        editCommand.ornaments = new ArrayList();
        editCommand.ornaments.addAll(originalBar.notes);
        editCommand.controls = new ArrayList();
        editCommand.controls.addAll(originalBar.auxNotes);
        editCommand.play();
        executeCommand(editCommand);
    }

    /**
     * Stops the newest step and moves it to redoStack; the undo stack must not be empty.
     */
    public final void undo() {
        ArrayList undoList = undoStack;
        AbstractStep stepToUndo = (AbstractStep) ListUtils.getItem(undoList, 1);
        stepToUndo.stop();
        undoList.remove(stepToUndo);
        redoStack.add(stepToUndo);
        SongEditingActivity activityRef = activity;
        boolean canUndoFlag;
        if (undoList.size() > 0) {
            canUndoFlag = true;
        } else {
            canUndoFlag = false;
        }
        activityRef.setUndoEnabled(canUndoFlag);
        activityRef.setRedoEnabled(true);
        activityRef.setSaveEnabled(true);
        if (stepToUndo instanceof ChordStyleAction) {
            activityRef.loadPageMargins();
        }
        // With auto-save on, the reverted song is written back under its own file name, except
        // for demo songs.
        if (AppSettings.settingsLoaded && !AppSettings.isDemoSong(score.title)) {
            saveUnzoomed();
        }
    }

    /**
     * Starts a SortComparator step for the last pending grace chord, with its owner chord and its
     * position among the owner's grace notes; the owner must exist.
     */
    public final void beginNoteEdit() {
        ArrayList pendingList = pendingNotes;
        if (pendingList.size() == 0) {
            return;
        }
        Chord lastPending = (Chord) ListUtils.getItem(pendingList, 1);
        Chord parentChord = score.findOwnerNote(lastPending);
        SortComparator changeNoteOp = new SortComparator();
        changeNoteOp.callback = this;
        changeNoteOp.items = lastPending;
        changeNoteOp.payload = parentChord;
        List graceNotesList = parentChord.graceNotes;
        changeNoteOp.position = graceNotesList.indexOf(lastPending);
        changeNoteOp.play();
        executeCommand(changeNoteOp);
    }

    /**
     * Only refreshes the activity's add-measure button.
     */
    public final void refreshScore() {
        activity.updateAddMeasureButton();
    }

    /**
     * Builds a MultiNoteEditAction for the selection and records spanners crossing its edges, so
     * applyEdit can clear those ends and applyNotationEdit restore them: a slur, crescendo or
     * diminuendo starting before the selection and ending in it, or starting in it and ending
     * after.
     */
    public final void applyCurveSpanners() {
        if (selectedNotes.isEmpty()) {
            return;
        }
        MultiNoteEditAction spannerEdit = new MultiNoteEditAction(this);
        ArrayList originalList = new ArrayList();
        spannerEdit.beforeNotes = originalList;
        originalList.addAll(selectedNotes);

        Chord firstNote = (Chord) originalList.get(0);
        Staff staff = spannerEdit.callback.score.trackOfNote(firstNote);
        SlurType endType = SlurType.SLUR_END;
        SlurType startType = SlurType.SLUR_START;
        int index = 0;
        int index2;
        Chord current;
        List s;
        // Slur that starts before the selection and ends inside it
        while (index < spannerEdit.beforeNotes.size()) {
            // The forward scan stops at the first slur start; an end met before it belongs to a
            // slur from outside, whose start is the nearest earlier start in the staff.
            current = (Chord) spannerEdit.beforeNotes.get(index);
            SlurType slur = current.slur;
            if (slur == startType) {
                break;
            }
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
        // The mirror scan from the end stops at the first slur end; a start met before it looks
        // for its end among the chords after it.
        while (index2 >= 0) {
            current = (Chord) spannerEdit.beforeNotes.get(index2);
            SlurType curSlur = current.slur;
            if (curSlur == endType) {
                break;
            }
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
        // The same two scans for crescendos (stop value 2), and below for diminuendos (stop value
        // 3).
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

    /**
     * Redraws each staff view holding a chord of either region once; a null region is skipped.
     */
    public final void invalidateStaves(Anchor anchor1, Anchor anchor2) {
        ArrayList invalidatedStaves = new ArrayList();
        if (anchor1 != null) {
            Iterator iterator = anchor1.span.iterator();
            while (iterator.hasNext()) {
                Chord currentNote = (Chord) iterator.next();
                UIMusicStaff containingStaff = findStaffContaining(currentNote);
                if (containingStaff != null && !invalidatedStaves.contains(containingStaff)) {
                    invalidatedStaves.add(containingStaff);
                }
            }
        }
        if (anchor2 != null) {
            Iterator iterator2 = anchor2.span.iterator();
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

    /**
     * Inserts a non-playable measure after the command's measure holding the command's chords,
     * adds an empty measure at the same index to every other track that reaches it, and selects
     * the new chords.
     */
    public final void insertMeasure(EditCommand editCommand) {
        ArrayList selectedNotesList = selectedNotes;
        ArrayList newNotes = (ArrayList) editCommand.values;
        // Voice of the new chords, read from the first one.
        char targetLayer = (char) ((Chord) newNotes.get(0)).layer;
        Score targetSong = score;
        Measure existingMeasure = (Measure) editCommand.alternate;
        int existingIndex = targetSong.indexOfMeasure(existingMeasure);
        // The copy keeps the source measure's other settings but clears ghost, clef fill, beam
        // grouping, ending number and marker.
        Measure newMeasure = new Measure(existingMeasure);
        newMeasure.playable = false;
        newMeasure.ghost = false;
        FillType fill = newMeasure.clef = FillType.NONE;
        BeamGrouping ending = newMeasure.beamGrouping = BeamGrouping.NONE;
        newMeasure.endingNumber = 0;
        newMeasure.marker = null;
        Staff targetStaff = (Staff) editCommand.target;
        int newIndex = existingIndex + 1;
        targetStaff.bars.add(newIndex, newMeasure);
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
            note.bar = newMeasure;
            noteIndex++;
        }
        // Every other track gets an empty measure at the same position
        int track = 0;
        while (track < targetSong.tracks.size()) {
            Staff otherStaff = (Staff) targetSong.tracks.get(track);
            track++;
            // Only tracks with a measure at existingIndex get one, copied from that track's own
            // measure.
            if (otherStaff != targetStaff && otherStaff.bars.size() > existingIndex) {
                Measure measureRef = (Measure) otherStaff.bars.get(existingIndex);
                Measure newMeasure2 = new Measure(measureRef);
                newMeasure2.playable = false;
                newMeasure2.ghost = false;
                newMeasure2.clef = fill;
                newMeasure2.beamGrouping = ending;
                newMeasure2.endingNumber = 0;
                newMeasure2.marker = null;
                newMeasure2.notes.clear();
                newMeasure2.auxNotes.clear();
                otherStaff.bars.add(newIndex, newMeasure2);
            }
        }
        selectedNotesList.clear();
        setSelection(newNotes);
        updateStaves();
        relayoutFrom(getStaffIndexForMeasure(existingIndex));
        scrollToStop((Chord) selectedNotesList.get(selectedNotesList.size() - 1));
        SongEditingActivity activityRef = activity;
        activityRef.beatDividersVisible = false;
        activityRef.updateAddMeasureButton();
    }

    /**
     * Pushes the selection into every staff view and redraws a view only when something it shows
     * changed: the highlighted measure, the picked note, the selected chords, the pending grace
     * chords and the accidental annotations.
     */
    public final void updateStaves() {
        ArrayList selectionList = selectedNotes;
        ArrayList staffViewsRef = staffViews;
        for (Iterator iterator = staffViewsRef.iterator(); iterator.hasNext(); ) {
            UIMusicStaff staffView = (UIMusicStaff) iterator.next();
            Measure selectedBar = selectedMeasure;
            StaffRenderInfo renderInfo = staffView.musicStaffRenderInfo;
            if (renderInfo != null) {
                boolean measureFound = false;
                Iterator infoIterator = renderInfo.columns.iterator();
                while (infoIterator.hasNext()) {
                    LayoutOptions measureInfo = (LayoutOptions) infoIterator.next();
                    // Every column is flagged, so the old measure loses its highlight.
                    boolean matchesBar = selectedBar == measureInfo.measure;
                    measureInfo.highlighted = matchesBar;
                    if (matchesBar) {
                        measureFound = true;
                    }
                }
                // Redraw when the view holds the measure now or held it before.
                if (measureFound || measureFound != staffView.hasPendingMark) {
                    staffView.invalidate();
                }
                staffView.hasPendingMark = measureFound;
            }
            Note voice = currentVoice;
            if (staffView.activeVoiceFlag) {
                staffView.activeVoiceFlag = false;
                staffView.invalidate();
            }
            // Views whose main or second-voice chords hold the picked note redraw.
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
            staffView.updateHighlights(selectionList);
            ArrayList pendingNotesRef = pendingNotes;
            // Pending grace chords shown on this view become its chordPrimaryNoteStops; the list
            // is refreshed when it had entries or gets some.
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
            if (staffView.chordPrimaryNoteStops.size() > 0 || filteredNotes.size() > 0) {
                staffView.chordPrimaryNoteStops.clear();
                staffView.chordPrimaryNoteStops.addAll(filteredNotes);
                staffView.invalidate();
            }
            // Accidental annotations are updated only on views whose last measure is in a track.
            if (staffView.getMeasures() != null && staffView.getMeasures().size() > 0
                    && score.trackOfMeasure((Measure) staffView.getMeasures().get(staffView.getMeasures().size() - 1)) != null) {
                staffView.updateAccidentalAnnotation(selectionList, dragTool);
            }
        }
        View activeView = activeStaff;
        if (activeView != null) {
            activeView.invalidate();
        }
    }

    /**
     * Appends a copy of the track's last measure holding the step's chords, rebuilds the whole
     * layout, selects the chords and scrolls to the last of them.
     */
    public final void applyGroupToggle(GroupToggleAction action) {
        ArrayList selNotes = this.selectedNotes;
        ArrayList notes = action.noteGroups;

        int layer = ((Chord) notes.get(0)).layer;
        Staff section = action.section;
        // Index of the old last measure, whose line is relaid out.
        int size = section.bars.size() - 1;
        Measure measure = (Measure) ListUtils.fromEnd(1, section.bars);
        Measure newMeasure = new Measure(measure);
        newMeasure.ghost = false;
        newMeasure.beamGrouping = BeamGrouping.NONE;
        newMeasure.clef = FillType.NONE;
        newMeasure.endingNumber = 0;
        newMeasure.marker = null;
        section.bars.add(newMeasure);
        newMeasure.notes.clear();
        newMeasure.auxNotes.clear();
        if (layer == 1) {
            newMeasure.notes.addAll(notes);
        } else {
            newMeasure.auxNotes.addAll(notes);
        }
        for (Iterator it = notes.iterator(); it.hasNext(); ) {
            Chord chord = (Chord) it.next();
            chord.bar = newMeasure;
        }

        selNotes.clear();
        // rebuildLayout clears the selection, so it is set after it.
        rebuildLayout();
        setSelection(notes);
        relayoutFrom(getStaffIndexForMeasure(size));
        scrollToStop((Chord) selNotes.get(selNotes.size() - 1));
        activity.beatDividersVisible = false;
        activity.updateAddMeasureButton();
    }

    /**
     * Selects just this chord; setSelection also clears the selected measure.
     */
    public final void selectSingleNote(Chord note) {
        ArrayList arr = new ArrayList();
        arr.add(note);
        setSelection(arr);
    }

    /**
     * Inserts the step's chords into its target track and spreads them over measures with
     * Measure.splitIntoMeasures, storing on the step what applyEdit needs to revert it. The cases:
     * an add at a measure or after an anchor chord, rewriting measures from there; an append to
     * the end (dirty without a measure); an insert before everything in a track with measures; and
     * a first fill of an empty track.
     */
    public final void applyAddNotes(AddNotesAction action) {
        ArrayList splitMeasure;

        ArrayList selNotes = this.selectedNotes;
        SongEditingActivity hostRef = this.activity;
        Score song = this.score;

        ArrayList notes = action.notes;
        boolean dirty = action.isDirty;
        int layer = ((Chord) notes.get(0)).layer;
        ArrayList inserted = action.insertedNotes;
        boolean insertionTriggered = true;

        // The chord after the replaced ones has its slurred flag saved in previousFlag and
        // cleared.
        if (inserted != null && inserted.size() > 0) {
            Chord next = song.nextNote((Chord) ListUtils.getAt(inserted, 1));
            if (next == null) {
                action.previousFlag = false;
            } else {
                action.previousFlag = next.slurred;
                next.slurred = false;
            }
        }

        Staff longestTrack = song.longestTrack();
        Staff trackToInsert = action.target;
        ArrayList merged = new ArrayList();
        ArrayList remainder = null;
        Measure splitMeasureRef = null;
        int splitIndex = 0;

        // Adding at a measure index puts the new chords before that measure's chords in the voice.
        if (inserted == null || inserted.size() <= 0) {
            int idx = action.index;
            if (idx != -1) {
                splitIndex = idx;
                merged.addAll(notes);
                Measure targetMeasure = (Measure) trackToInsert.bars.get(splitIndex);
                splitMeasureRef = targetMeasure;
                List old = layer == 1 ? targetMeasure.notes : targetMeasure.auxNotes;
                merged.addAll(old);
            } else {
                // No index: append after the last measure when dirty, else start at 0.
                splitIndex = dirty ? trackToInsert.bars.size() : 0;
                merged.addAll(notes);
            }
        } else {
            if (trackToInsert == null) {
                trackToInsert = song.trackOfNote((Chord) inserted.get(0));
            }
            Chord anchor;
            // When isDirty, the anchor is the chord just before the first replaced one in the
            // track's voice order; otherwise it is the chord from ListUtils.getAt(inserted, 1).
            if (action.isDirty) {
                // Anchor on the note just before the first inserted one
                Chord chord = (Chord) inserted.get(0);
                int barIndex = -1;
                if (chord.layer == 1) {
                    ArrayList allSideNotes1 = trackToInsert.notesInRange(0, 1);
                    barIndex = allSideNotes1.indexOf(chord);
                    if (barIndex != -1 && barIndex > 0) {
                        anchor = (Chord) allSideNotes1.get(barIndex - 1);
                    } else {
                        anchor = null;
                    }
                } else {
                    ArrayList allSideNotes2 = trackToInsert.notesInRange(0, 2);
                    barIndex = allSideNotes2.indexOf(chord);
                    if (barIndex != -1 && barIndex > 0) {
                        anchor = (Chord) allSideNotes2.get(barIndex - 1);
                    } else {
                        anchor = null;
                    }
                }
            } else {
                anchor = (Chord) ListUtils.getAt(inserted, 1);
            }
            if (anchor != null) {
                ArrayList temp = null;
                int barIndex = trackToInsert.barIndexOf(anchor);
                splitIndex = barIndex;
                Measure measureRef = (Measure) trackToInsert.bars.get(barIndex);
                splitMeasureRef = measureRef;
                // merged is the measure's chords up to the anchor, then the new ones, then the
                // rest, saved as movedNotes; e.g. A B C with anchor A and new X gives A X B C,
                // moved B C.
                if (layer == 1) {
                    int notesIndex = measureRef.notes.indexOf(anchor);
                    merged.addAll(measureRef.notes.subList(0, notesIndex + 1));
                    merged.addAll(notes);
                    if (notesIndex + 1 < measureRef.notes.size()) {
                        temp = new ArrayList();
                        temp.addAll(measureRef.notes.subList(notesIndex + 1, measureRef.notes.size()));
                        merged.addAll(temp);
                    }
                } else {
                    int auxIndex = measureRef.auxNotes.indexOf(anchor);
                    merged.addAll(measureRef.auxNotes.subList(0, auxIndex + 1));
                    merged.addAll(notes);
                    if (auxIndex + 1 < measureRef.auxNotes.size()) {
                        temp = new ArrayList();
                        temp.addAll(measureRef.auxNotes.subList(auxIndex + 1, measureRef.auxNotes.size()));
                        merged.addAll(temp);
                    }
                }
                remainder = temp;
            } else {
                splitIndex = 0;
                merged.addAll(notes);
            }
        }

        // Fields applyEdit reads to undo: where the split starts, how many measures the track had,
        // the moved chords and the measures added to other tracks.
        action.insertIndex = splitIndex;
        action.barsBefore = trackToInsert.bars.size();
        action.movedNotes = remainder;
        action.replacedNotes = new ArrayList();
        // Compared after the insert: a change in lyric lines triggers a full rebuild instead of a
        // relayout.
        int lyricCountBeforeInsert = trackToInsert.maxLyricCount();
        if (splitMeasureRef != null) {
            boolean inSamePhrase = false;
            // Find the next measure in this layer that already holds notes
            int nextMeasureWithNotesIndex = -1;
            for (int i = splitIndex + 1; i < trackToInsert.bars.size(); i++) {
                Measure candidate = (Measure) trackToInsert.bars.get(i);
                if (layer == 1) {
                    if (candidate.notes.size() > 0) {
                        nextMeasureWithNotesIndex = i;
                        break;
                    }
                } else if (layer == 2) {
                    if (candidate.auxNotes.size() > 0) {
                        nextMeasureWithNotesIndex = i;
                        break;
                    }
                }
            }

            // A swing measure index after the split and before that filled measure becomes the
            // stop instead and sets inSamePhrase, which blocks the overflow merge below.
            ArrayList highlighted = song.swingMeasureIndices();
            for (Iterator hIt = highlighted.iterator(); hIt.hasNext(); ) {
                int hIdx = (Integer) hIt.next();
                if (hIdx > splitIndex && hIdx < trackToInsert.bars.size() && (nextMeasureWithNotesIndex == -1 || hIdx < nextMeasureWithNotesIndex)) {
                    nextMeasureWithNotesIndex = hIdx;
                    inSamePhrase = true;
                    break;
                }
            }
            // No later filled measure, so the merged chords may run to the track's end and extend
            // it.
            if (nextMeasureWithNotesIndex == -1) {
                ArrayList templates = new ArrayList();
                if (longestTrack.bars.size() > splitIndex) {
                    // One template per new chord plus one, from the longest track's measures from
                    // splitIndex, capped by what it has; e.g. 3 chords at split 4 on a 6-measure
                    // track give min(4, 2) = 2.
                    int templateCount = Math.min(notes.size() + 1, longestTrack.bars.size() - splitIndex);
                    for (int i = 0; i < templateCount; i++) {
                        Measure source = (Measure) longestTrack.bars.get(i + splitIndex);
                        MeasureTemplate template = new MeasureTemplate(source);
                        templates.add(template);
                        template.staffType = splitMeasureRef.staffType;
                        KeySignature key = source.getAccidentals();
                        // With concert pitch off and another target, the key goes through
                        // chooseKeySpelling with the longest track's index and then minus the
                        // target's index, each only when non-zero.
                        if (trackToInsert != longestTrack && !song.useConcertPitch) {
                            if (longestTrack.index != 0) {
                                key = Localization.chooseKeySpelling(longestTrack.index, key);
                            }
                            if (trackToInsert.index != 0) {
                                key = Localization.chooseKeySpelling(-trackToInsert.index, key);
                            }
                        }
                        template.accidentals = key;
                    }
                }
                // A split at 0 with a pickup and a single template gets a full-measure template
                // after the pickup.
                if (splitIndex == 0 && song.pickupTimeSignature != null && templates.size() == 1) {
                    MeasureTemplate template = new MeasureTemplate();
                    template.timeSignature = song.timeSignature;
                    template.measureLength = Localization.computeRestSpan(song.timeSignature);
                    template.width = song.tempo;
                    template.staffType = trackToInsert.clef;
                    template.accidentals = trackToInsert.keySignature;
                    templates.add(template);
                }
                // A waiting measure from a touch supplies one more template and is used up here.
                Measure pending = hostRef.waitingMeasure;
                if (pending != null) {
                    MeasureTemplate template = new MeasureTemplate();
                    template.timeSignature = pending.timeSignature;
                    template.measureLength = Localization.computeRestSpan(pending.timeSignature);
                    Measure p2 = hostRef.waitingMeasure;
                    template.width = p2.width;
                    template.staffType = p2.staffType;
                    template.accidentals = p2.getAccidentals();
                    templates.add(template);
                }
                splitMeasure = Measure.splitIntoMeasures(merged, templates, false);
                hostRef.waitingMeasure = null;
                // Parts overwrite this voice of existing measures from splitIndex on, keeping the
                // other voice; parts past the end are appended.
                for (int i = 0; i < splitMeasure.size(); i++) {
                    Measure part = (Measure) splitMeasure.get(i);
                    if (i + splitIndex < trackToInsert.bars.size()) {
                        Measure measureAt = (Measure) trackToInsert.bars.get(i + splitIndex);
                        if (layer == 1) {
                            measureAt.notes.clear();
                            measureAt.notes.addAll(part.notes);
                        } else {
                            measureAt.auxNotes.clear();
                            measureAt.auxNotes.addAll(part.auxNotes);
                        }
                    } else {
                        trackToInsert.bars.add(part);
                    }
                }
                // Each chord's bar is pointed at the measure now holding it.
                for (int i = splitIndex; i < trackToInsert.bars.size(); i++) {
                    Measure part = (Measure) trackToInsert.bars.get(i);
                    Iterator partNoteIt;
                    if (layer == 1) {
                        for (partNoteIt = part.notes.iterator(); partNoteIt.hasNext();) {
                            Chord note = (Chord) partNoteIt.next();
                            note.bar = part;
                        }
                    } else {
                        for (partNoteIt = part.auxNotes.iterator(); partNoteIt.hasNext();) {
                            Chord note = (Chord) partNoteIt.next();
                            note.bar = part;
                        }
                    }
                }
            } else {
                ArrayList templates = new ArrayList();
                // Free measures from the split up to the stop; e.g. split 2, stop 5: 3 measures,
                // indices 2 to 4, areaEnd 2.
                int measuresUntilMark = nextMeasureWithNotesIndex - splitIndex;
                int areaEnd = measuresUntilMark - 1;
                if (longestTrack.bars.size() > splitIndex) {
                    int templateCount = Math.min(notes.size() + 1, measuresUntilMark);
                    for (int i = 0; i < templateCount; i++) {
                        Measure source = (Measure) longestTrack.bars.get(i + splitIndex);
                        MeasureTemplate template = new MeasureTemplate(source);
                        templates.add(template);
                        template.staffType = splitMeasureRef.staffType;
                        KeySignature key = source.getAccidentals();
                        if (trackToInsert != longestTrack && !song.useConcertPitch) {
                            if (longestTrack.index != 0) {
                                key = Localization.chooseKeySpelling(longestTrack.index, key);
                            }
                            if (trackToInsert.index != 0) {
                                key = Localization.chooseKeySpelling(-trackToInsert.index, key);
                            }
                        }
                        template.accidentals = key;
                    }
                }
                splitMeasure = Measure.splitIntoMeasures(merged, templates, false);
                // Only parts that fit before the stop overwrite measures.
                for (int i = 0; i < Math.min(splitMeasure.size(), measuresUntilMark); i++) {
                    Measure part = (Measure) splitMeasure.get(i);
                    if (i + splitIndex < trackToInsert.bars.size()) {
                        Measure measureAt = (Measure) trackToInsert.bars.get(i + splitIndex);
                        if (layer == 1) {
                            measureAt.notes.clear();
                            measureAt.notes.addAll(part.notes);
                        } else {
                            measureAt.auxNotes.clear();
                            measureAt.auxNotes.addAll(part.auxNotes);
                        }
                    }
                }
                if (areaEnd < splitMeasure.size() - 1) {
                    // Try to merge the overflow into the next filled measure if it still fits
                    if (nextMeasureWithNotesIndex != -1 && !inSamePhrase) {
                        // If the stop measure's chords and those of the part from
                        // ListUtils.getAt(splitMeasure, 1) fit the stop measure's length in ticks,
                        // the part's chords go before the stop measure's and the last part is
                        // dropped; e.g. 480 + 360 ticks fit a 960-tick measure.
                        Measure lastMeasure = (Measure) trackToInsert.bars.get(nextMeasureWithNotesIndex);
                        Measure firstSplit = (Measure) ListUtils.getAt(splitMeasure, 1);
                        int totalTicks = 0;
                        Iterator ticksIt;
                        if (layer == 1) {
                            for (ticksIt = lastMeasure.notes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                            for (ticksIt = firstSplit.notes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                        } else {
                            for (ticksIt = lastMeasure.auxNotes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                            for (ticksIt = firstSplit.auxNotes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                        }
                        if (totalTicks <= lastMeasure.timeSignature.getTicks()) {
                            if (layer == 1) {
                                ArrayList combined = new ArrayList();
                                combined.addAll(firstSplit.notes);
                                combined.addAll(lastMeasure.notes);
                                lastMeasure.notes = combined;
                            } else {
                                ArrayList combined = new ArrayList();
                                combined.addAll(firstSplit.auxNotes);
                                combined.addAll(lastMeasure.auxNotes);
                                lastMeasure.auxNotes = combined;
                            }
                            splitMeasure.remove(splitMeasure.size() - 1);
                        }
                    }
                    // Insert new measures into every track for what is still left over
                    int extraMeasures = splitMeasure.size() - 1 - areaEnd;
                    // Example: 5 parts with areaEnd 2 leave 2 extra bars. They go in right after
                    // the last free bar, before the stop bar, in every track with more than
                    // splitIndex + 1 bars that reaches that bar, so bar indices stay aligned; only
                    // the target track gets notes.
                    if (extraMeasures > 0) {
                        // New measures copy width, staff type and key from the last free measure.
                        Measure lastMeasure = (Measure) trackToInsert.bars.get(splitIndex + areaEnd);
                        for (Iterator trackIt = song.tracks.iterator(); trackIt.hasNext();) {
                            Staff track = (Staff) trackIt.next();
                            if (track.bars.size() > splitIndex + Math.max(1, areaEnd)) {
                                for (int i = 0; i < extraMeasures; i++) {
                                    Measure newMeasure = new Measure();
                                    Duration timeSig;
                                    // A new measure right after a pickup at index 0 takes the
                                    // score's time signature; the others copy the last free
                                    // measure's.
                                    if (splitIndex + areaEnd == 0 && song.pickupTimeSignature != null) {
                                        timeSig = song.timeSignature;
                                    } else {
                                        timeSig = lastMeasure.timeSignature;
                                    }
                                    newMeasure.timeSignature = timeSig;
                                    newMeasure.measureLength = Localization.computeRestSpan(timeSig);
                                    newMeasure.width = lastMeasure.width;
                                    newMeasure.staffType = lastMeasure.staffType;
                                    newMeasure.accidentals = lastMeasure.getAccidentals();
                                    if (track == trackToInsert) {
                                        Measure splitMeasure2 = (Measure) splitMeasure.get(i + measuresUntilMark);
                                        if (layer == 1) {
                                            newMeasure.notes.addAll(splitMeasure2.notes);
                                        } else {
                                            newMeasure.auxNotes.addAll(splitMeasure2.auxNotes);
                                        }
                                    }
                                    track.bars.add(splitIndex + areaEnd + 1 + i, newMeasure);
                                    // Added measures are recorded so applyEdit can remove them
                                    // from every track.
                                    action.replacedNotes.add(newMeasure);
                                }
                            }
                        }
                    }
                }
                for (int i = splitIndex; i < trackToInsert.bars.size(); i++) {
                    Measure part = (Measure) trackToInsert.bars.get(i);
                    Object noteIt;
                    if (layer == 1) {
                        for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                            Chord note = (Chord) ((Iterator) noteIt).next();
                            note.bar = part;
                        }
                    } else {
                        for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                            Chord note = (Chord) ((Iterator) noteIt).next();
                            note.bar = part;
                        }
                    }
                }
            }
        } else if (dirty) {
            // Dirty with no split bar: the parts are appended to the target track only. Templates
            // come from the longest track from splitIndex, at most one per note, with the staff
            // type taken from ListUtils.fromEnd(1, ...) of the target track.
            ArrayList templates = new ArrayList();
            // Templates take the staff type of the target's measure from ListUtils.fromEnd(1,
            // ...).
            if (longestTrack.bars.size() > splitIndex) {
                int templateCount = Math.min(notes.size(), longestTrack.bars.size() - splitIndex);
                for (int i = 0; i < templateCount; i++) {
                    Measure source = (Measure) longestTrack.bars.get(i + splitIndex);
                    MeasureTemplate template = new MeasureTemplate(source);
                    templates.add(template);
                    template.staffType = ((Measure) ListUtils.fromEnd(1, trackToInsert.bars)).staffType;
                    KeySignature key = source.getAccidentals();
                    if (trackToInsert != longestTrack && !song.useConcertPitch) {
                        if (longestTrack.index != 0) {
                            key = Localization.chooseKeySpelling(longestTrack.index, key);
                        }
                        if (trackToInsert.index != 0) {
                            key = Localization.chooseKeySpelling(-trackToInsert.index, key);
                        }
                    }
                    template.accidentals = key;
                }
            }
            ArrayList splitResult = Measure.splitIntoMeasures(merged, templates, false);
            // Parts go to the target track only; other tracks are not extended here.
            trackToInsert.bars.addAll(splitResult);
            for (Iterator resIt = splitResult.iterator(); resIt.hasNext();) {
                Measure part = (Measure) resIt.next();
                Object noteIt;
                if (layer == 1) {
                    for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                } else {
                    for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                }
            }
        } else if (trackToInsert.bars.size() > 0) {
            // Insert before everything: a pickup template when the score has one, then one
            // full-measure template; the parts go in front of the track's measures.
            ArrayList templates = new ArrayList();
            Duration timeSig = song.pickupTimeSignature;
            if (timeSig != null) {
                MeasureTemplate pickup = new MeasureTemplate();
                pickup.timeSignature = timeSig;
                pickup.measureLength = Localization.computeRestSpan(timeSig);
                pickup.width = song.tempo;
                pickup.staffType = trackToInsert.clef;
                pickup.accidentals = trackToInsert.keySignature;
                templates.add(pickup);
            }
            MeasureTemplate template = new MeasureTemplate();
            template.timeSignature = song.timeSignature;
            template.measureLength = Localization.computeRestSpan(song.timeSignature);
            template.width = song.tempo;
            template.staffType = trackToInsert.clef;
            template.accidentals = trackToInsert.keySignature;
            templates.add(template);
            ArrayList splitResult = Measure.splitIntoMeasures(merged, templates, false);
            ArrayList newBars = new ArrayList();
            newBars.addAll(splitResult);
            newBars.addAll(trackToInsert.bars);
            trackToInsert.bars = newBars;
            // Prepend matching empty measures to the other tracks
            for (Iterator partIt = song.tracks.iterator(); partIt.hasNext();) {
                Staff part = (Staff) partIt.next();
                if (part != trackToInsert && part.bars.size() > 0) {
                    ArrayList partBars = new ArrayList();
                    for (int i = 0; i < splitResult.size(); i++) {
                        Measure newMeasure = new Measure();
                        // The first matching measure takes the first template and the rest the one
                        // from ListUtils.getAt(templates, 1), each with the track's own clef and
                        // key.
                        if (i == 0) {
                            newMeasure.applyTemplate((MeasureTemplate) templates.get(0));
                        } else {
                            newMeasure.applyTemplate((MeasureTemplate) ListUtils.getAt(templates, 1));
                        }
                        newMeasure.staffType = part.clef;
                        newMeasure.accidentals = part.keySignature;
                        partBars.add(newMeasure);
                    }
                    ArrayList combined = new ArrayList();
                    combined.addAll(partBars);
                    combined.addAll(part.bars);
                    part.bars = combined;
                }
            }
            for (Iterator resIt = splitResult.iterator(); resIt.hasNext();) {
                Measure part = (Measure) resIt.next();
                Object noteIt;
                if (layer == 1) {
                    for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                } else {
                    for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                }
            }
        } else {
            // Empty track: templates from the longest track's first measures, at most one per
            // chord, or one from the pickup or main time signature when there are none.
            ArrayList templates = new ArrayList();
            if (longestTrack.bars.size() > 0) {
                int templateCount = Math.min(notes.size(), longestTrack.bars.size());
                for (int i = 0; i < templateCount; i++) {
                    Measure source = (Measure) longestTrack.bars.get(i);
                    MeasureTemplate template = new MeasureTemplate(source);
                    templates.add(template);
                    template.staffType = trackToInsert.clef;
                    KeySignature key = source.getAccidentals();
                    if (trackToInsert != longestTrack && !song.useConcertPitch) {
                        if (longestTrack.index != 0) {
                            key = Localization.chooseKeySpelling(longestTrack.index, key);
                        }
                        if (trackToInsert.index != 0) {
                            key = Localization.chooseKeySpelling(-trackToInsert.index, key);
                        }
                    }
                    template.accidentals = key;
                }
            }
            if (templates.size() == 0) {
                MeasureTemplate template = new MeasureTemplate();
                Duration timeSig = song.pickupTimeSignature;
                if (timeSig == null) {
                    timeSig = song.timeSignature;
                }
                template.timeSignature = timeSig;
                template.measureLength = Localization.computeRestSpan(timeSig);
                template.width = song.tempo;
                template.staffType = trackToInsert.clef;
                template.accidentals = trackToInsert.keySignature;
                templates.add(template);
            }
            // A single template with a pickup gets a full-measure template after it.
            if (templates.size() == 1 && song.pickupTimeSignature != null) {
                MeasureTemplate pickup = new MeasureTemplate();
                pickup.timeSignature = song.timeSignature;
                pickup.measureLength = Localization.computeRestSpan(song.timeSignature);
                pickup.width = song.tempo;
                pickup.staffType = trackToInsert.clef;
                pickup.accidentals = trackToInsert.keySignature;
                templates.add(pickup);
            }
            ArrayList splitResult = Measure.splitIntoMeasures(merged, templates, false);
            // The track's measures are replaced by the parts.
            trackToInsert.bars = splitResult;
            for (Iterator resIt = splitResult.iterator(); resIt.hasNext();) {
                Measure part = (Measure) resIt.next();
                Object noteIt;
                if (layer == 1) {
                    for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                } else {
                    for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                }
            }
        }
        if (lyricCountBeforeInsert == trackToInsert.maxLyricCount()) {
            insertionTriggered = false;
        }
        // Line of the split measure, where the cheaper relayout starts.
        int rowIndex = getStaffIndexForMeasure(splitIndex);
        selNotes.clear();
        // Staff start and end selections are cleared on every view.
        for (Iterator viewIt = staffViews.iterator(); viewIt.hasNext();) {
            UIMusicStaff view = (UIMusicStaff) viewIt.next();
            view.setMeasureLayout(null);
            if (view.showBeats) {
                view.setStaffSelected(false);
                view.invalidate();
            }
            if (view.hasSelection) {
                view.setMeasureAfterLastMeasureSelected(false);
                view.invalidate();
            }
        }
        // The new chords become the selection; rebuildLayout clears it, so it is set again after a
        // rebuild.
        setSelection(notes);
        if (insertionTriggered) {
            rebuildLayout();
            setSelection(notes);
            updateStaves();
        } else {
            relayoutFrom(rowIndex);
        }
        scrollToStop((Chord) ListUtils.getAt(selNotes, 1));
        activity.beatDividersVisible = false;
        refreshScore();
    }

    /**
     * Replaces the chord selection with the list's entries, null meaning none, and clears the
     * selected measure in every case.
     */
    public final void setSelection(List<Chord> notes) {
        ArrayList arr = this.selectedNotes;
        arr.clear();
        if (notes != null) {
            arr.addAll(notes);
        }
        this.selectedMeasure = null;
    }

    /**
     * Removes the step's chords from their track and stores what applyNotationEdit needs to put
     * them back: the chord before them, the measures and the chords taken from each, trailing
     * measures empty in every track, trimmed padding and the spanner ends it clears. Then it
     * selects a neighbour, removes the chords' overlay views and relays out everything.
     */
    public final void applyEdit(MultiNoteEditAction action) {
        int startIdx;
        Staff track;
        Chord oldPrevLimit;
        SongEditingActivity activity = this.activity;
        ArrayList selectedNotes = this.selectedNotes;
        ArrayList editedNotes = action.beforeNotes;
        Chord note = (Chord) editedNotes.get(0);
        byte layer = note.layer;
        Score song = this.score;
        Staff noteTrack = song.trackOfNote(note);
        int barIndex = noteTrack.barIndexOf(note);
        int lastBarIndex = noteTrack.barIndexOf((Chord) ListUtils.fromEnd(editedNotes, 1));
        Measure firstMeasure = (Measure) noteTrack.bars.get(barIndex);
        if (layer == 1) {
            // The chord just before the first removed one in its measure, or null at the measure's
            // start.
            int position = firstMeasure.notes.indexOf(note);
            oldPrevLimit = position > 0 ? (Chord) firstMeasure.notes.get(position - 1) : null;
        } else {
            int position = firstMeasure.auxNotes.indexOf(note);
            oldPrevLimit = position > 0 ? (Chord) firstMeasure.auxNotes.get(position - 1) : null;
        }
        action.section = noteTrack;
        action.firstNote = oldPrevLimit;
        Chord nextLimit = song.nextNote((Chord) ListUtils.fromEnd(editedNotes, 1));
        // The following chord's slurred flag is saved in flagged and cleared.
        if (nextLimit != null) {
            action.flagged = nextLimit.slurred;
            nextLimit.slurred = false;
        }
        Chord oldNextLimit = nextLimit;
        // The new selection is the chord before, or else the one after.
        Chord prevLimit = song.previousNote(note);
        if (prevLimit == null) {
            prevLimit = oldNextLimit;
        }
        ArrayList<Measure> measuresToRemove = new ArrayList<>();
        ArrayList originalNotesInMeasures = new ArrayList();
        ArrayList<Integer> newEmptyBarIndices = new ArrayList<>();
        ArrayList emptyMeasures = new ArrayList();
        // Each measure from the first to the last removed chord is recorded with the chords taken
        // from it.
        while (barIndex <= lastBarIndex) {
            Measure measure = (Measure) noteTrack.bars.get(barIndex);
            measuresToRemove.add(measure);
            ArrayList<Chord> notesFromThisBar = new ArrayList<>();
            Iterator it = editedNotes.iterator();
            while (it.hasNext()) {
                Chord chord = (Chord) it.next();
                if (layer == 1) {
                    if (measure.notes.contains(chord)) {
                        notesFromThisBar.add(chord);
                        measure.notes.remove(chord);
                    }
                } else if (measure.auxNotes.contains(chord)) {
                    notesFromThisBar.add(chord);
                    measure.auxNotes.remove(chord);
                }
            }
            originalNotesInMeasures.add(notesFromThisBar);
            if (measure.notes.size() == 0 && measure.auxNotes.size() == 0) {
                newEmptyBarIndices.add(Integer.valueOf(barIndex));
                emptyMeasures.add(measure);
            }
            barIndex++;
        }
        Staff longestStaff = song.longestTrack();
        Iterator it2 = song.tracks.iterator();
        int lastFilledBarIndex = -1;
        while (it2.hasNext()) {
            // Highest filled measure index over all tracks, -1 when none is filled.
            lastFilledBarIndex = Math.max(lastFilledBarIndex, ((Staff) it2.next()).lastFilledBarIndex());
        }
        boolean sectionHasMedia = lastFilledBarIndex != -1;
        ArrayList<Integer> affectedBarIndices = new ArrayList<>();
        ArrayList<List<Measure>> oldRestFingers = new ArrayList<>();
        // Any non-empty saved list keeps every bar up to the longest track.
        boolean hasSavedContent = false;
        if (sectionHasMedia && song.savedRight != null) {
            Iterator itSaved = song.savedRight.iterator();
            while (itSaved.hasNext()) {
                if (!((List) itSaved.next()).isEmpty()) {
                    hasSavedContent = true;
                    break;
                }
            }
        }
        // Trailing measures are looked for from after the last filled one, or from the longest
        // track's end, so none, when saved content exists.
        if (hasSavedContent) {
            startIdx = longestStaff.bars.size();
        } else {
            startIdx = lastFilledBarIndex + 1;
        }
        // Collect trailing bars that are empty in every track.
        for (int i = startIdx; i < longestStaff.bars.size(); i++) {
            Score song2 = this.score;
            Iterator it3 = song2.tracks.iterator();
            boolean isItemNew = false;
            while (it3.hasNext()) {
                Staff track3 = (Staff) it3.next();
                if (track3.bars.size() > i) {
                    Measure measure = (Measure) track3.bars.get(i);
                    if (measure.notes.size() > 0 || measure.auxNotes.size() > 0 || measure.isFilled()) {
                        isItemNew = true;
                    }
                }
            }
            // A measure with content after empty ones clears the collected run when a filled
            // measure exists, so only the final run of empty measures is removed.
            if (isItemNew && sectionHasMedia) {
                affectedBarIndices.clear();
                oldRestFingers.clear();
            }
            if (!isItemNew) {
                affectedBarIndices.add(Integer.valueOf(i));
                ArrayList<Measure> measuresRemovedFromEachTrack = new ArrayList<>();
                Score song3 = this.score;
                Iterator it4 = song3.tracks.iterator();
                // For each empty index the measure of every track is saved, null where a track is
                // shorter, so the revert can reinsert them.
                while (it4.hasNext()) {
                    Staff staff = (Staff) it4.next();
                    if (staff.bars.size() > i) {
                        measuresRemovedFromEachTrack.add((Measure) staff.bars.get(i));
                    } else {
                        measuresRemovedFromEachTrack.add(null);
                    }
                }
                oldRestFingers.add(measuresRemovedFromEachTrack);
            }
        }
        // The saved indices are removed from every track that reaches them.
        Iterator it5 = song.tracks.iterator();
        while (it5.hasNext()) {
            Staff staff2 = (Staff) it5.next();
            ArrayList barsToRemove = new ArrayList();
            Iterator it6 = affectedBarIndices.iterator();
            while (it6.hasNext()) {
                int affectedBarIndex = ((Integer) it6.next()).intValue();
                if (staff2.bars.size() > affectedBarIndex) {
                    barsToRemove.add((Measure) staff2.bars.get(affectedBarIndex));
                }
            }
            staff2.bars.removeAll(barsToRemove);
        }
        // This runs only when no track has a filled bar. It trims this track's trailing empty
        // bars. With 5 bars and the last filled one at index 2, bars 3 and 4 go; with none filled,
        // trimFrom becomes 0 and every bar goes.
        if (noteTrack.bars.size() > 0 && !sectionHasMedia) {
            // Runs only when no track has a filled measure.
            ArrayList emptyPadding = new ArrayList();
            int trimFrom = -1;
            for (int barIdx = noteTrack.bars.size() - 1; barIdx >= 0; barIdx--) {
                Measure measure2 = (Measure) noteTrack.bars.get(barIdx);
                if (measure2.notes.size() > 0 || measure2.auxNotes.size() > 0 || measure2.isFilled()) {
                    trimFrom = barIdx;
                    break;
                }
            }
            if (trimFrom == -1 || trimFrom < noteTrack.bars.size() - 1) {
                if (trimFrom == -1) {
                    trimFrom = 0;
                } else {
                    trimFrom++;
                }
                int size = noteTrack.bars.size();
                emptyPadding.addAll(noteTrack.bars.subList(trimFrom, size));
                noteTrack.bars.removeAll(emptyPadding);
                action.oldPositions = emptyPadding;
            }
        }
        action.oldStates = measuresToRemove;
        action.newStates = originalNotesInMeasures;
        action.oldTechniques = oldRestFingers;
        action.newTechniques = affectedBarIndices;
        // Spanner ends found by applyCurveSpanners are cleared; applyNotationEdit restores them.
        Chord secondNote = action.secondNote;
        if (secondNote != null) {
            secondNote.slur = SlurType.SLUR_NONE;
        }
        Chord thirdNote = action.thirdNote;
        if (thirdNote != null) {
            thirdNote.slur = SlurType.SLUR_NONE;
        }
        Chord fourthNote = action.fourthNote;
        if (fourthNote != null) {
            fourthNote.gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        }
        Chord fifthNote = action.fifthNote;
        if (fifthNote != null) {
            fifthNote.gradualChangeStop = 1;
        }
        Chord sixthNote = action.sixthNote;
        if (sixthNote != null) {
            sixthNote.gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        }
        Chord seventhNote = action.seventhNote;
        if (seventhNote != null) {
            seventhNote.gradualChangeStop = 1;
        }
        selectedNotes.clear();
        if (prevLimit != null) {
            selectSingleNote(prevLimit);
        }
        if (selectedNotes.isEmpty() && (track = action.section) != null) {
            this.currentIndex = song.altTracks.indexOf(track);
        }
        HashMap map = this.dynamicViews;
        HashMap map2 = this.accidentalViews;
        HashMap map3 = this.dynamicByStaffMap;
        HashMap map4 = this.editTextsByKey;
        // Overlay views of the removed chords are taken off the layer: lyric fields, chord names,
        // dynamics and comments.
        Iterator it7 = editedNotes.iterator();
        while (it7.hasNext()) {
            Chord chord2 = (Chord) it7.next();
            if (map4.containsKey(chord2)) {
                Iterator it8 = ((List) map4.get(chord2)).iterator();
                while (it8.hasNext()) {
                    activity.measureAddLayer.removeView((EditText) it8.next());
                }
            }
            TextView textView = (TextView) map3.get(chord2);
            if (textView != null) {
                activity.measureAddLayer.removeView(textView);
                map3.remove(chord2);
            }
            TextView textView2 = (TextView) map2.get(chord2);
            if (textView2 != null) {
                activity.measureAddLayer.removeView(textView2);
                map2.remove(chord2);
            }
            TextView textView3 = (TextView) map.get(chord2);
            if (textView3 != null) {
                activity.measureAddLayer.removeView(textView3);
                map.remove(chord2);
            }
        }
        clearLabels();
        if (selectedNotes.size() > 0) {
            Chord chord3 = (Chord) ListUtils.fromEnd(selectedNotes, 1);
            scrollToStop(chord3);
        } else {
            activity.scrollToStaff(this.currentIndex, 1);
        }
        activity.beatDividersVisible = false;
        refreshScore();
    }

    /**
     * Returns the first handed-in stop with notes on a track in altTracks, a Bar entry offering
     * its first two items in turn, or null. The list is copied under the lock so the search runs
     * without holding it.
     */
    public final Chord findPlayableNote() {
        ArrayList pending = new ArrayList();
        synchronized (this.deferredNotes) {
            List list = deferredNotes;
            pending.addAll(list);
        }
        Iterator it = pending.iterator();
        while (it.hasNext()) {
            Chord chord = (Chord) it.next();
            if (chord != null) {
                if (!(chord instanceof Bar) && chord.notes.size() > 0) {
                    Staff staffTrackOfNote = this.score.trackOfNote(chord);
                    Score song = this.score;
                    if (song.altTracks.contains(staffTrackOfNote)) {
                        return chord;
                    }
                } else if (chord instanceof Bar) {
                    Bar bar = (Bar) chord;
                    // A Bar entry must hold at least two items, read as Chords.
                    Chord first = (Chord) bar.items.get(0);
                    if (first != null && first.notes.size() > 0) {
                        Chord firstChord = (Chord) bar.items.get(0);
                        Staff firstTrack = this.score.trackOfNote(firstChord);
                        Score song2 = this.score;
                        if (song2.altTracks.contains(firstTrack)) {
                            return firstChord;
                        }
                    }
                    Chord second = (Chord) bar.items.get(1);
                    if (second != null && second.notes.size() > 0) {
                        Chord secondChord = (Chord) bar.items.get(1);
                        Staff secondTrack = this.score.trackOfNote(secondChord);
                        Score song3 = this.score;
                        if (song3.altTracks.contains(secondTrack)) {
                            return secondChord;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The last selected note wins, then the last pending note; with neither, the measure selected by
     * itself (null when none is).
     */
    public final Measure getSelectedMeasure() {
        ArrayList pending = pendingNotes;
        Score song = this.score;
        ArrayList list = selectedNotes;
        if (list.size() > 0) {
            Chord chord = (Chord) ListUtils.fromEnd(list, 1);
            Measure measure = song.findMeasureOfNote(chord);
            return measure;
        }
        if (pending.size() > 0) {
            Chord chord2 = (Chord) ListUtils.fromEnd(pending, 1);
            return song.findMeasureOfNote(chord2);
        }
        return this.selectedMeasure;
    }

    /**
     * Returns the spanner region holding the chord, or among several the one whose y is nearest
     * the point's y; null when none holds it.
     */
    public final Anchor findRegionAt(PointF point, Chord note) {
        ArrayList matches = new ArrayList();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Anchor anchor = (Anchor) it.next();
            if (anchor.span.contains(note)) {
                matches.add(anchor);
            }
        }
        if (matches.size() == 0) {
            return null;
        }
        if (matches.size() == 1) {
            return (Anchor) matches.get(0);
        }
        // Several regions hold the note: take the one whose line is closest to the point.
        Iterator it2 = matches.iterator();
        Anchor anchor2 = null;
        // When several match, regions 10000 px or more away in y are not chosen.
        float f = 10000.0f;
        while (it2.hasNext()) {
            Anchor anchor3 = (Anchor) it2.next();
            float distance = Math.abs(point.y - anchor3.y);
            if (distance < f) {
                anchor2 = anchor3;
                f = distance;
            }
        }
        return anchor2;
    }

    public final int getScrollX() {
        ArrayList notes = this.deferredNotes;
        int offset = 0;
        if (notes != null) {
            synchronized (notes) {
                ArrayList list = deferredNotes;
                Chord chord = null;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Chord candidate = (Chord) it.next();
                    if (candidate == null) {
                        continue;
                    }
                    if (!(candidate instanceof Bar) && candidate.notes.size() > 0) {
                        chord = candidate;
                        break;
                    }
                    if (!(candidate instanceof Bar)) {
                        continue;
                    }
                    Bar bar = (Bar) candidate;
                    if (bar.items.get(0) instanceof Chord && ((Chord) bar.items.get(0)).notes.size() > 0) {
                        chord = (Chord) bar.items.get(0);
                        break;
                    }
                    if (bar.items.get(1) instanceof Chord && ((Chord) bar.items.get(1)).notes.size() > 0) {
                        chord = (Chord) bar.items.get(1);
                        break;
                    }
                }
                if (chord != null) {
                    Score song = this.score;
                    Measure measure = song.findMeasureOfNote(chord);
                    Score song2 = this.score;
                    int measureIndex = song2.indexOfMeasure(measure);
                    int staffIndexForMeasure = getStaffIndexForMeasure(measureIndex);
                    int size = this.score.altTracks.size();
                    offset = staffIndexForMeasure * size;
                }
                return offset;
            }
        }
        return 0;
    }

    /**
     * Returns the measure's start in layer coordinates: its x on the first view of its line plus
     * that view's x origin, and the view's y.
     */
    public final PointF getPointForIndex(int measureIndex) {
        SongEditingActivity activity = this.activity;
        int staffIndexForMeasure = getStaffIndexForMeasure(measureIndex);
        int staffViewIndex = getRowHeight(measureIndex);
        if (staffViewIndex != -1) {
            int scrollOffset = staffViewIndex >= score.altTracks.size() ? activity.getNoteAreaWidth() : activity.getScrollOffset();
            UIMusicStaff staff = (UIMusicStaff) staffViews.get(staffViewIndex);
            // Position within the line; e.g. measure 9 on a line starting at 7 is index 2, and a
            // position past the view's list gives x 0 plus the origin.
            int indexInRow = measureIndex - ((Integer) layoutRows.get(staffIndexForMeasure)).intValue();
            float pos = indexInRow < staff.measureStartPositions.size() ? ((Float) staff.measureStartPositions.get(indexInRow)).floatValue() : 0.0f;
            PointF p = new PointF(pos + scrollOffset, ((AbsoluteLayout.LayoutParams) staff.getLayoutParams()).y);
            return p;
        }

        return new PointF(0.0f, 0.0f);
    }

    public final int getCurrentIndex() {
        return currentIndex2;
    }

    public final Measure getCurrentMeasure() {
        return selectedMeasure;
    }

    public final Anchor getCurrentRegion() {
        return this.helper;
    }

    public final ArrayList getSelectedNotes() {
        return selectedNotes;
    }

    public final int getStaffIndexForMeasure(int measureIndex) {
        ArrayList list = layoutRows;
        int size = list.size();
        for (int i = size - 1; i >= 0; i--) {
            if (((Integer) list.get(i)).intValue() <= measureIndex) {
                return i;
            }
        }
        return 0;
    }
}
