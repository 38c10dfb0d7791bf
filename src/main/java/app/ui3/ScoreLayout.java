package app.ui3;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import score.edit.ReplaceAction;
import edits.AddEdit;
import edits.DeleteEdit;
import edits.FocusEdit;
import edits.InsertEdit;
import edits.MarkEdit;
import edits.MoveEdit;
import edits.ResizeEdit;
import edits.SelectEdit;
import edits.SplitEdit;
import edits.TransposeEdit;
import app.model.BeamGrouping;
import app.model.Chord;
import app.model.FillType;
import app.model.FingeringSolver;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.RangeState;
import app.model.Song;
import app.model.Staff;
import rendering.Anchor;
import rendering.LayoutOptions;
import rendering.MeasureLayout;
import app.action.AbstractStep;
import steps.CompositeStep;
import app.edit.StyleChangeCommand;
import styles.StyleStep;
import tabs.TabStep;
import editor.ops.ValueUpdate;
import util.ListUtils;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ScoreLayout {

    public SongEditingActivity activity;
    public boolean extendFlag;
    public boolean flagC;
    public boolean dragging;
    public ArrayList undoStack;
    public ArrayList redoStack;
    public UIMusicStaff activeStaff;
    public ArrayList staffViews;
    public ArrayList selectedNotes;
    public float headerWidth;
    public float marginWidth;
    public int currentIndex2;
    public ArrayList items;
    public static Instrument defaultInstrument;
    public HashMap measureViews;
    public HashMap noteByStaffMap;
    public HashMap dynamicMarks;
    public Chord anchorNote;
    public ArrayList dynamicSpans;
    public Measure selectedMeasure;
    public HashMap lyricByStaffMap;
    public ArrayList pendingNotes;
    public ArrayList deferredNotes;
    public String lastSelectedLabel;
    public ValueUpdate cursorHelper;
    public Note currentVoice;
    public FingeringSolver[] staffLines;
    public int currentIndex;
    public Cursor2 cursor;
    public static ArrayList allChords;
    public ArrayList accidentalViews;
    public SystemLayout dragTool;
    public boolean clickedBeforeFirstNote;
    public TextView hintLabel;
    public Anchor hoverPoint;
    public HashMap tieViews;
    public Anchor helper;
    public float[] measureOffsets;
    public boolean flagX;
    public HashMap lineMap;
    public HashMap editTextsByKey;
    public int indexY;
    public float rowHeight;
    public float baseOffset;
    public Typeface serifTypeface;
    public Typeface textTypeface;
    public Typeface chordFont;
    public Typeface chordSymbolFont;
    public Typeface fontDefault;
    public Typeface lightTypeface;
    public Typeface italicTypeface;
    public Typeface serifNormalTypeface;
    public Typeface condensedTypeface;

    public HashMap measureCache;

    public HashMap noteStopLabels;
    public Song score;
    public float labelTextSize;
    public float baseTextSize;
    public float fontScale;
    public HashMap lyricsByMeasure;
    public HashMap markViews;
    public HashMap labelViews;
    public HashMap noteViews;
    public HashMap staffViewsByKey;


    /**
     * Searches CompositeStep children recursively. A null step or a null child list yields false,
     * and a child that is not an AbstractStep throws ClassCastException.
     */
    public static boolean containsStructureEdit(AbstractStep step) {
        if ((step instanceof TabStep) ||
            (step instanceof InsertEdit) ||
            (step instanceof DeleteEdit) ||
            (step instanceof MoveEdit) ||
            (step instanceof SplitEdit) ||
            (step instanceof TransposeEdit) ||
            (step instanceof StyleStep) ||
            (step instanceof ResizeEdit)
        ) {
            return true;
        } else if ((step instanceof AddEdit)) {
            return true;
        } else {
            if (step instanceof CompositeStep) {
                List<?> nested = ((CompositeStep) step).steps;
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
     * Recurses through CompositeStep children the same way containsStructureEdit does.
     */
    public static boolean containsSelectionEdit(AbstractStep step) {
        if ((step instanceof SelectEdit) ||
            (step instanceof MarkEdit)
        ) {
            return true;
        } else if ((step instanceof FocusEdit)) {
            return true;
        } else {
            if (step instanceof CompositeStep) {
                List<?> nested = ((CompositeStep) step).steps;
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
     * Only regular note stops of both voices are checked, and grace stops are ignored. The first
     * matching view wins, or null if none matches.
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
     * Unlike findStaffContaining, this also matches grace stops. It returns -1 when no view holds
     * the chord.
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
     * True as soon as any chord in allChords has a non-empty lyrics list.
     */
    public static boolean hasAnyAttachedItems() {
        for (Object noteObj : allChords) {
            Chord note = (Chord) noteObj;
            ArrayList lyrics = note.lyrics;
            if (lyrics != null && lyrics.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lyrics count of the first non-placeholder chord, or 0 when every chord is a
     * placeholder or there are none.
     */
    public static int getFirstLineNoteCount() {
        for (Object noteObj : allChords) {
            Chord note = (Chord) noteObj;
            if (!note.isPlaceholder()) {
                return note.lyrics.size();
            }
        }
        return 0;
    }


    /**
     * Depth-first search that returns the first match in child order, or null.
     */
    public static StyleChangeCommand findNestedTabElement(AbstractStep step) {
        if (step instanceof StyleChangeCommand) {
            return (StyleChangeCommand) step;
        }
        if (step instanceof CompositeStep) {
            List<?> nested = ((CompositeStep) step).steps;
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
        // The product is the view index of track 0 on the row that holds the measure. With 4
        // tracks and row 2, the result is 8.
        return this.score.altTracks.size() * staffRow;
    }

    /**
     * Routes a touch on one staff view to note, chord-note, measure or staff selection, or to a
     * tab-position replace. It returns the active view index, or -1 when the touch is rejected or
     * hits nothing.
     */
    public final int handleStaffTouch(int staffIndex, PointF point, boolean isDrag, int voice, int touchType) {
        ArrayList deferredNotes = this.deferredNotes;
        ArrayList pendingNotes = this.pendingNotes;
        ArrayList staves = this.staffViews;
        SongEditingActivity activity = this.activity;
        Song score = this.score;
        ArrayList selectedNotes = this.selectedNotes;
        // The previous active staff is cleared first, so even the early returns below leave no
        // stale staff selection.
        if (this.activeStaff != null) {
            this.activeStaff.invalidate();
            this.activeStaff.setStaffSelected(false);
            this.activeStaff.setMeasureAfterLastMeasureSelected(false);
        }
        this.activeStaff = null;
        Measure oldMeasure;
        // The measure of the old first selection is kept to decide later whether the beat dividers
        // stay visible.
        if (selectedNotes.size() > 0) {
            oldMeasure = ((Chord) selectedNotes.get(0)).measure;
        } else {
            oldMeasure = null;
        }
        this.selectedMeasure = null;
        this.flagC = false;
        UIMusicStaff staff = (UIMusicStaff) staves.get(staffIndex);

        boolean showingWaiting = staff.drawWaitingMeasure;
        // A touch right of staffRight while the waiting measure is drawn selects that measure and
        // returns early. The new measure copies the last measure with ghost, beam grouping, clef,
        // ending number and marker reset.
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

        // Any other touch discards the pending waiting measure.
        activity.waitingMeasure = null;
        staff.setWaitingMeasureSelected(false);
        boolean hasNotes = staff.getNoteStops().size() > 0;
        if (hasNotes) {
            // This is true only when the staff has notes and the touch lies left of the first one.
            hasNotes = point.x < staff.getNoteStopX((Chord) staff.getNoteStops().get(0));
        }
        this.clickedBeforeFirstNote = hasNotes;
        staff.setStaffSelected(false);
        Chord targetNote = null;

        boolean fretboardModeHandled = AppSettings.fretboardModeNoticeShown;
        boolean useStaffPoint;
        // Touch type 1 on a staff whose clef is not neutral is handled by staff position. It must
        // then fall inside the strict staff area.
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
            targetNote = staff.hitTestNote(point, voice, false);
            PointF absPoint = new PointF();
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();
            absPoint.x = lp.x + point.x;
            absPoint.y = lp.y + point.y;
            // In the other modes, a touch outside the loose staff area still counts if it lands on
            // an attachment region of the hit note.
            if (findRegionAt(absPoint, targetNote) == null && !staff.isInStaffArea(point, false)) {
                return -1;
            }
        }

        this.extendFlag = false;
        boolean found = touchType == 1;
        targetNote = staff.hitTestNote(point, voice, touchType == 0);
        if (targetNote == null && found) {
            // No direct hit: take the next note to the right within the touched bar
            if (staff.isInStaffArea(point, true)) {
                float startX = 0.0f;
                float endX = 0.0f;
                // Barlines are scanned right to left. The first one left of the touch starts the
                // bar, and its end is the next barline or staffRight.
                for (int i = staff.barlineXs.size() - 1; i >= 0; i--) {
                    if ((Float) staff.barlineXs.get(i) < point.x) {
                        startX = (Float) staff.barlineXs.get(i);
                        endX = i < staff.barlineXs.size() - 1 ? ((Float) staff.barlineXs.get(i + 1)).floatValue() : staff.staffRight;
                        break;
                    }
                }
                // The voice 1 search is bounded only by startX, while the voice 2 search also
                // stops at endX.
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
            if (targetNote != null) {
                // extendFlag marks a note that was reached by searching right of the touch rather
                // than hit directly.
                this.extendFlag = true;
            }
        }

        if (!isDrag && targetNote != null) {
            ArrayList notes = targetNote.notes;
            // A second tap on the already selected or anchored non-grace chord, inside the active
            // range, tries to move one of its notes to the tapped tab position instead of changing
            // the selection.
            if (!targetNote.grace && staff.hasActiveNotes() && staff.isTouchInActiveRange(point)
                    && targetNote == (selectedNotes.size() == 1 ? (Chord) selectedNotes.get(0) : this.anchorNote)) {
                Note alternateVoice = this.currentVoice;
                // The remembered voice is reused only when the anchor is this same chord.
                // Otherwise only a single-note chord has an unambiguous note to move.
                if (alternateVoice == null || this.anchorNote != targetNote) {
                    alternateVoice = notes.size() == 1 ? (Note) notes.get(0) : null;
                }
                FingeringSolver tabPositionSolver = staff.getTabChooser();
                if (alternateVoice != null && tabPositionSolver != null) {
                    int tabStaffPosition = staff.getBeatIndex(point.y);
                    RangeState currentFingering = tabPositionSolver.getFingering(alternateVoice);

                    // Another note of the chord may already sit on the touched position
                    boolean positionTaken = false;
                    for (Object noteObj : notes) {
                        Note note = (Note) noteObj;
                        RangeState fingering = tabPositionSolver.getFingering(note);
                        if (fingering != null && !fingering.inverted && fingering.min == tabStaffPosition) {
                            positionTaken = true;
                            break;
                        }
                    }

                    // The replace runs only if the position is free, a current fingering exists
                    // and differs, and the fret is reachable. It returns early, so currentVoice
                    // and anchorNote stay as they were.
                    if (!positionTaken && currentFingering != null && currentFingering.min != tabStaffPosition && tabPositionSolver.canReachFret(tabStaffPosition, alternateVoice)) {
                        ReplaceAction action = new ReplaceAction(this);
                        action.target = targetNote;
                        action.oldValue = alternateVoice;
                        action.startIndex = tabStaffPosition;
                        action.newValue = alternateVoice.comment;
                        action.endIndex = alternateVoice.staff;
                        action.prepare();
                        executeCommand(action);
                        return staffIndex;
                    }
                }
            }
        }

        // The old voice and anchor are kept here because the staff-point branch below may need to
        // restore them.
        Note voiceSelection = this.currentVoice;
        Chord previousSelection = this.anchorNote;
        this.currentVoice = null;
        this.anchorNote = null;

        if (!isDrag && targetNote != null) {
            ArrayList alternateNotes = targetNote.notes;
            if (!targetNote.grace) {
                Chord selectedNote = selectedNotes.size() == 1 ? (Chord) selectedNotes.get(0) : previousSelection;
                if (targetNote == selectedNote && alternateNotes.size() > 1) {
                    if (useStaffPoint) {
                        float noteX = staff.getNoteStopX(targetNote);
                        float deltaX = point.x - noteX;
                        // A staff-point tap only splits the chord when it lands right of the note,
                        // within max(noteSpacing × 12, format width / 2). With spacing 10 and
                        // width 100, that zone is [0, 120). Outside it, the previous voice and
                        // anchor are restored and nothing is targeted.
                        if (!(deltaX >= 0.0f) || !(deltaX < Math.max(AppSettings.noteSpacing * 12.0f, score.format.width / 2.0f))) {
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
                        // selected again.
                        if (position >= 0 && position < 29) {
                            Note nearestVoice = null;
                            int nearestDistance = 100;
                            for (Object noteObj : alternateNotes) {
                                Note note = (Note) noteObj;
                                int distance = Math.abs(note.position - position);
                                if (distance < nearestDistance) {
                                    nearestDistance = distance;
                                    nearestVoice = note;
                                }
                            }
                            this.currentVoice = nearestVoice;
                            this.anchorNote = targetNote;
                            targetNote = null;
                        }
                    }
                }
            }
        }

        if (targetNote == null && this.currentVoice == null) {
            if (staff.isInStaffArea(point, true)) {
                Measure hitMeasure = null;
                // A touch left of firstMeasureOffset hits no measure. Barline i maps to measure i,
                // and sameStaff measures are never selected.
                if (staff.isInStaffArea(point, true) && !(point.x < staff.firstMeasureOffset)) {
                    for (int i = staff.barlineXs.size() - 1; i >= 0; i--) {
                        if ((Float) staff.barlineXs.get(i) < point.x) {
                            if (i < staff.measures.size()) {
                                Measure candidate = (Measure) staff.measures.get(i);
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
                    // The modulo recovers the track from a view index. With 3 tracks, view 7 gives
                    // track 1.
                    int renderedIndex = staffIndex % score.altTracks.size();
                    Chord measureNote = null;
                    Measure trackSourceMeasure = this.selectedMeasure;
                    // An empty, invisible, non-placeholder measure can only be selected while the
                    // score has swing measure indices. In that case the touch is redirected to the
                    // nearest earlier measure that is not both empty and invisible.
                    if (trackSourceMeasure != null && !trackSourceMeasure.placeholder && trackSourceMeasure.isEmpty() && !this.selectedMeasure.isVisible() && !score.swingMeasureIndices().isEmpty() && renderedIndex >= 0 && renderedIndex < score.altTracks.size()) {
                        Staff sourceTrack = (Staff) score.altTracks.get(renderedIndex);
                        int measurePosition = sourceTrack.bars.indexOf(this.selectedMeasure);
                        if (measurePosition != -1) {
                            // Walk back to the nearest measure that is not skipped
                            for (int i = measurePosition - 1; i >= 0; i--) {
                                Measure prevMeasure = (Measure) sourceTrack.bars.get(i);
                                boolean prevIsEmpty = prevMeasure.isEmpty();
                                if (prevIsEmpty && !prevMeasure.isVisible()) {
                                    continue;
                                }
                                int measureIndex = getStaffIndexForMeasure(i);
                                // Staff views are laid out row by row with one view per track, so
                                // the view index is tracks × row + track. With 3 tracks, row 2 and
                                // track 1, that gives view 7.
                                this.currentIndex = score.altTracks.size() * measureIndex + renderedIndex;
                                List candidateNotes = voice == 1 ? prevMeasure.notes : prevMeasure.auxNotes;
                                // If that earlier measure holds notes in the touched voice, its
                                // last note is selected instead of the measure, and the measure
                                // selection is dropped.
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
                    // On the first row, an empty track or a touch before the first note selects
                    // the staff itself. Any other touch selects the slot after the last measure.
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
                        // On a later row where this view shows only placeholder measures, the
                        // track's bars are walked from the end to find the last measure with notes
                        // in the touched voice.
                        int renderedIndex = staffIndex % score.altTracks.size();
                        Staff trackSourceStaff = (Staff) score.altTracks.get(renderedIndex);
                        if (staff.getNonPlaceHolderMeasures().size() == 0) {
                            if (!this.clickedBeforeFirstNote && trackSourceStaff.bars.size() > 0) {
                                for (int i = trackSourceStaff.bars.size() - 1; i >= 0; i--) {
                                    Measure trackMeasure = (Measure) trackSourceStaff.bars.get(i);
                                    int measureIndex = getStaffIndexForMeasure(score.indexOfMeasure(trackMeasure));
                                    int renderedStaffIndex = score.altTracks.size() * measureIndex + renderedIndex;
                                    UIMusicStaff renderedStaff = (UIMusicStaff) staves.get(renderedStaffIndex);
                                    LayoutOptions renderInfo = renderedStaff.getMusicStaffRenderInfo();
                                    boolean hasSourceNotes = (voice == 1 && trackMeasure.notes.size() > 0)
                                            || (voice == 2 && trackMeasure.auxNotes.size() > 0);
                                    if (hasSourceNotes) {
                                        if (renderInfo != null) {
                                            int sourceMeasureIndex = -1;
                                            for (int j = 0; j < renderInfo.entries.size(); j++) {
                                                if (trackMeasure == ((MeasureLayout) renderInfo.entries.get(j)).measure) {
                                                    sourceMeasureIndex = j;
                                                    break;
                                                }
                                            }
                                            // When that measure is the last entry on its rendered
                                            // staff, selection moves to the same track on the next
                                            // row. If no such row exists, the measure's last note
                                            // is selected instead.
                                            if (sourceMeasureIndex == renderInfo.entries.size() - 1) {
                                                // Adding the track count moves to the same track on
                                                // the next row. With 3 tracks, view 4 becomes view
                                                // 7, but only if that view exists.
                                                if (score.altTracks.size() + renderedStaffIndex < staves.size()) {
                                                    this.currentIndex = score.altTracks.size() + renderedStaffIndex;
                                                    this.activeStaff = (UIMusicStaff) staves.get(this.currentIndex);
                                                    this.activeStaff.setStaffSelected(true);
                                                    this.flagC = true;
                                                    break;
                                                }
                                                targetNote = (Chord) ListUtils.fromEnd(1, trackMeasure.notes);
                                                this.currentIndex = renderedStaffIndex;
                                                this.activeStaff = (UIMusicStaff) staves.get(renderedStaffIndex);
                                                break;
                                            }
                                        }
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
            this.currentIndex = staffIndex;
        }

        // A grace note is held alone in pendingNotes, and it clears the regular selection.
        if (targetNote != null) {
            if (targetNote.grace) {
                pendingNotes.clear();
                pendingNotes.add(targetNote);
                selectedNotes.clear();
            } else {
                if (isDrag && selectedNotes.size() > 0) {
                    Chord anchor = (Chord) selectedNotes.get(0);
                    int anchorMeasureIndex = score.measureIndexOf(anchor);
                    int targetMeasureIndex = score.measureIndexOf(targetNote);
                    // A drag extends the selection into a range only within one measure and one
                    // voice. The order is normalised so the sublist runs from the lower position
                    // to the higher one, inclusive.
                    boolean canSelectRange = anchorMeasureIndex == targetMeasureIndex && anchor.voice == targetNote.voice;
                    if (canSelectRange) {
                        ArrayList measures = score.getMeasures(targetMeasureIndex, targetNote.voice, true);
                        int anchorPosition = measures.indexOf(anchor);
                        int targetPosition = measures.indexOf(targetNote);
                        if (anchorPosition > targetPosition) {
                            int tmp = anchorPosition;
                            anchorPosition = targetPosition;
                            targetPosition = tmp;
                        }
                        setSelection(measures.subList(anchorPosition, targetPosition + 1));
                    } else {
                        selectNote2(targetNote);
                    }
                } else {
                    selectNote2(targetNote);
                }
                pendingNotes.clear();
            }
            deferredNotes.size();
            deferredNotes.clear();
        } else {
            selectedNotes.clear();
        }

        // Beat dividers are hidden when several notes are selected, or when the single selection
        // moved to another measure.
        if (selectedNotes.size() > 1) {
            activity.beatDividersVisible = false;
        }
        this.currentIndex2 = -1;
        if (selectedNotes.size() == 1) {
            Chord selectedNote = (Chord) selectedNotes.get(0);
            if (selectedNote.measure != oldMeasure) {
                activity.beatDividersVisible = false;
            }
            if (activity.beatDividersVisible) {
                this.currentIndex2 = staff.getPitchIndex(point, (Chord) selectedNotes.get(0));
                Measure noteMeasure = selectedNote.measure;
                byte voiceNumber = selectedNote.voice;
                // One beat spans 240 ticks
                int targetTick = this.currentIndex2 * 240;
                List voiceNotes = voiceNumber == 1 ? noteMeasure.notes : noteMeasure.auxNotes;
                int tick = 0;
                Chord tickNote = null;
                for (Object candidateObj : voiceNotes) {
                    Chord candidate = (Chord) candidateObj;
                    // The tick is compared before each duration is added. With index 2, the target
                    // is tick 480, and the index is reset to -1 if a note starts exactly there.
                    if (tick == targetTick) {
                        tickNote = candidate;
                        break;
                    }
                    tick += candidate.getDuration();
                }
                if (tickNote != null) {
                    this.currentIndex2 = -1;
                }
            } else {
                // While the dividers are hidden, tapping a pitch index that has an ornament in the
                // measure shows them and records that index.
                int pitchIndex = staff.getPitchIndex(point, (Chord) selectedNotes.get(0));
                if (selectedNote.measure.findOrnament(pitchIndex) != null) {
                    activity.beatDividersVisible = true;
                    this.currentIndex2 = pitchIndex;
                }
            }
        }

        Anchor oldHelper = this.helper;
        this.hoverPoint = null;
        // If a helper existed, this tap only clears it. Otherwise the first selected note's
        // attachment region under the touch is looked up, and the handle is centred on it.
        if (oldHelper == null) {
            if (selectedNotes.size() > 0) {
                PointF absPoint = new PointF();
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();
                // Adding the staff's layout offset converts the staff-local point to layout
                // coordinates, which findRegionAt expects.
                absPoint.x = lp.x + point.x;
                absPoint.y = lp.y + point.y;
                this.hoverPoint = findRegionAt(absPoint, (Chord) selectedNotes.get(0));
                if (this.hoverPoint != null) {
                    PointF region = new PointF();
                    Anchor result = this.hoverPoint;
                    region.x = result.x;
                    region.y = result.y;
                    // 0 is View.VISIBLE and 8 is View.GONE.
                    activity.anchorHandle.setVisibility(0);
                    activity.anchorHandle.bringToFront();
                    AbsoluteLayout.LayoutParams lpx = (AbsoluteLayout.LayoutParams) activity.anchorHandle.getLayoutParams();
                    lpx.x = (int) region.x - activity.anchorHandle.getLayoutParams().width / 2;
                    lpx.y = (int) region.y - activity.anchorHandle.getLayoutParams().height / 2;
                }
            }
        } else {
            this.helper = null;
        }

        Anchor newHelper = this.helper;
        // Staves are repainted only when the helper actually changed.
        if (oldHelper != newHelper) {
            invalidateStaves(oldHelper, newHelper);
        }
        if (this.hoverPoint == null) {
            activity.anchorHandle.setVisibility(8);
            activity.anchorMenu.setVisibility(8);
        }

        // The active staff is re-resolved from currentIndex after updateStaves. When notes are
        // selected, the staff-level flags are cleared so only the note selection shows.
        updateStaves();
        if (this.currentIndex != -1) {
            this.activeStaff = (UIMusicStaff) staves.get(this.currentIndex);
        }
        if (selectedNotes.size() > 0 && this.activeStaff != null) {
            this.activeStaff.setStaffSelected(false);
            this.activeStaff.setMeasureAfterLastMeasureSelected(false);
        }

        return this.currentIndex;
    }
}
