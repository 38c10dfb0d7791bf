package app.ui3;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import score.edit.MultiNoteEditAction;
import app.model.Bar;
import app.model.Chord;
import app.model.GradualChange;
import app.model.Measure;
import model.SlurType;
import app.model.Song;
import app.model.Staff;
import region.Anchor;
import util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ScoreLayout {
    public static ArrayList clipboard;

    public ArrayList deferredNotes;
    public ArrayList selectedNotes;
    public ArrayList layoutRows;
    public SongEditingActivity activity;
    public Song score;
    public Cursor2 cursor;
    public Measure selectedMeasure;
    public Anchor helper;
    public Anchor hoverPoint;
    public ArrayList pendingNotes;
    public ArrayList items;
    public ArrayList staffViews;
    public int currentIndex;
    public int currentIndex2;
    public TextView hintLabel;
    public HashMap lineMap;
    public HashMap dynamicViews;
    public HashMap accidentalViews;
    public HashMap dynamicByStaffMap;
    public UIMusicStaff activeStaff;
    public Typeface noteStopTypeface;
    public HashMap editTextsByKey;
    public float fontScale;
    public HashMap measureCache;

    public final void applyEdit(MultiNoteEditAction action) {
        int startIdx;
        Staff track;
        Chord oldPrevLimit;
        SongEditingActivity activity = this.activity;
        ArrayList selectedNotes = this.selectedNotes;
        ArrayList editedNotes = action.beforeNotes;
        // beforeNotes must hold at least one note; an empty list throws here.
        Chord note = (Chord) editedNotes.get(0);
        byte layer = note.layer;
        Song song = this.score;
        Staff noteTrack = song.trackOfNote(note);
        int barIndex = noteTrack.barIndexOf(note);
        int lastBarIndex = noteTrack.barIndexOf((Chord) ListUtils.fromEnd(editedNotes, 1));
        Measure firstMeasure = (Measure) noteTrack.bars.get(barIndex);
        // Layer 1 notes live in measure.notes and every other layer in auxNotes; each lookup below
        // follows this split.
        if (layer == 1) {
            int position = firstMeasure.notes.indexOf(note);
            // oldPrevLimit is null when the first edited note opens its bar in this layer.
            oldPrevLimit = position > 0 ? (Chord) firstMeasure.notes.get(position - 1) : null;
        } else {
            int position = firstMeasure.auxNotes.indexOf(note);
            oldPrevLimit = position > 0 ? (Chord) firstMeasure.auxNotes.get(position - 1) : null;
        }
        action.section = noteTrack;
        action.firstNote = oldPrevLimit;
        Chord nextLimit = song.nextNote((Chord) ListUtils.fromEnd(editedNotes, 1));
        if (nextLimit != null) {
            // The next note's slur flag is stored in the action before being cleared, so the
            // action keeps the value it had.
            action.flagged = nextLimit.slurred;
            nextLimit.slurred = false;
        }
        Chord oldNextLimit = nextLimit;
        Chord prevLimit = song.previousNote(note);
        // When nothing comes before the first edited note, the note after the last one is used, so
        // selection can still land on a neighbour.
        if (prevLimit == null) {
            prevLimit = oldNextLimit;
        }
        ArrayList<Measure> measuresToRemove = new ArrayList<>();
        ArrayList originalNotesInMeasures = new ArrayList();
        ArrayList<Integer> newEmptyBarIndices = new ArrayList<>();
        ArrayList emptyMeasures = new ArrayList();
        // measuresToRemove and originalNotesInMeasures stay parallel, with one entry per bar from
        // the first to the last edited bar, even when no note came from that bar.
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
        // Computed after the notes are removed, so it reflects the song without them; it stays -1
        // when no track has a filled bar.
        while (it2.hasNext()) {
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
        // Any saved content makes the scan start at the longest track's size, so the loop below
        // runs zero times and no trailing bars are removed.
        if (hasSavedContent) {
            startIdx = longestStaff.bars.size();
        } else {
            startIdx = lastFilledBarIndex + 1;
        }
        // Collect trailing bars that are empty in every track.
        for (int i = startIdx; i < longestStaff.bars.size(); i++) {
            Song song2 = this.score;
            Iterator it3 = song2.tracks.iterator();
            boolean isItemNew = false;
            while (it3.hasNext()) {
                Staff track3 = (Staff) it3.next();
                if (track3.bars.size() > i) {
                    Measure measure = (Measure) track3.bars.get(i);
                    if (measure.notes.size() > 0 || measure.auxNotes.size() > 0 || measure.filled) {
                        isItemNew = true;
                    }
                }
            }
            // A bar with content here drops every empty bar collected so far, so only the empty
            // run at the very end of the song is trimmed, never gaps between filled bars.
            if (isItemNew && sectionHasMedia) {
                affectedBarIndices.clear();
                oldRestFingers.clear();
            }
            if (!isItemNew) {
                affectedBarIndices.add(Integer.valueOf(i));
                ArrayList<Measure> measuresRemovedFromEachTrack = new ArrayList<>();
                Song song3 = this.score;
                Iterator it4 = song3.tracks.iterator();
                while (it4.hasNext()) {
                    Staff staff = (Staff) it4.next();
                    if (staff.bars.size() > i) {
                        measuresRemovedFromEachTrack.add((Measure) staff.bars.get(i));
                    } else {
                        // The null keeps one slot per track, so position k in this list always
                        // matches track k in song.tracks, even for shorter tracks.
                        measuresRemovedFromEachTrack.add(null);
                    }
                }
                // oldRestFingers and affectedBarIndices grow and clear together, so the same index
                // pairs a removed bar index with its per-track measures.
                oldRestFingers.add(measuresRemovedFromEachTrack);
            }
        }
        Iterator it5 = song.tracks.iterator();
        while (it5.hasNext()) {
            Staff staff2 = (Staff) it5.next();
            // Measures are gathered first and removed afterwards, because removing by index inside
            // the loop would shift later indices.
            ArrayList barsToRemove = new ArrayList();
            Iterator it6 = affectedBarIndices.iterator();
            while (it6.hasNext()) {
                int intValue = ((Integer) it6.next()).intValue();
                if (staff2.bars.size() > intValue) {
                    barsToRemove.add((Measure) staff2.bars.get(intValue));
                }
            }
            staff2.bars.removeAll(barsToRemove);
        }
        // This runs only when no track has a filled bar. It trims this track's trailing empty
        // bars. With 5 bars and the last filled one at index 2, bars 3 and 4 go; with none filled,
        // i4 becomes 0 and every bar goes.
        if (noteTrack.bars.size() > 0 && !sectionHasMedia) {
            ArrayList emptyPadding = new ArrayList();
            int i4 = -1;
            for (int i5 = noteTrack.bars.size() - 1; i5 >= 0; i5--) {
                Measure measure2 = (Measure) noteTrack.bars.get(i5);
                if (measure2.notes.size() > 0 || measure2.auxNotes.size() > 0 || measure2.filled) {
                    i4 = i5;
                    break;
                }
            }
            // When the last bar is filled, nothing is removed and action.oldPositions is left
            // unchanged.
            if (i4 == -1 || i4 < noteTrack.bars.size() - 1) {
                if (i4 == -1) {
                    i4 = 0;
                } else {
                    i4++;
                }
                int size = noteTrack.bars.size();
                emptyPadding.addAll(noteTrack.bars.subList(i4, size));
                noteTrack.bars.removeAll(emptyPadding);
                action.oldPositions = emptyPadding;
            }
        }
        action.oldStates = measuresToRemove;
        action.newStates = originalNotesInMeasures;
        action.oldTechniques = oldRestFingers;
        action.newTechniques = affectedBarIndices;
        // Notes the action points at lose their slur or gradual change, so no marking stays
        // attached to the removed notes.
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
            selectNote2(prevLimit);
        }
        // With nothing reselected, currentIndex becomes the track's index in altTracks, which is
        // -1 if the track is not there.
        if (selectedNotes.isEmpty() && (track = action.section) != null) {
            this.currentIndex = song.altTracks.indexOf(track);
        }
        HashMap map = this.dynamicViews;
        HashMap map2 = this.accidentalViews;
        HashMap map3 = this.dynamicByStaffMap;
        HashMap map4 = this.editTextsByKey;
        // Overlay views drawn for each removed note are taken off measureAddLayer so none stay on
        // screen.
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
     * Returns the first deferred entry with notes whose track is in altTracks. A Bar is checked
     * through its first two items, so it must hold at least two.
     */
    public final Chord findPlayableNote() {
        ArrayList pending = new ArrayList();
        // The list is copied under its lock, and the track lookups then run on the copy without
        // holding the lock.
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
                    Song song = this.score;
                    if (song.altTracks.contains(staffTrackOfNote)) {
                        return chord;
                    }
                } else if (chord instanceof Bar) {
                    Bar bar = (Bar) chord;
                    Chord first = (Chord) bar.items.get(0);
                    if (first != null && first.notes.size() > 0) {
                        Chord firstChord = (Chord) bar.items.get(0);
                        Staff firstTrack = this.score.trackOfNote(firstChord);
                        Song song2 = this.score;
                        if (song2.altTracks.contains(firstTrack)) {
                            return firstChord;
                        }
                    }
                    Chord second = (Chord) bar.items.get(1);
                    if (second != null && second.notes.size() > 0) {
                        Chord secondChord = (Chord) bar.items.get(1);
                        Staff secondTrack = this.score.trackOfNote(secondChord);
                        Song song3 = this.score;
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
     * The last selected note wins, then the last pending note; with neither, the result is null.
     */
    public final Measure getSelectedMeasure() {
        ArrayList pending = pendingNotes;
        Song song = this.score;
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
        return null;
    }

    /**
     * Returns null when no region holds the note.
     */
    public final Anchor findRegionAt(PointF point, Chord note) {
        ArrayList matches = new ArrayList();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Anchor anchor = (Anchor) it.next();
            if (anchor.chords.contains(note)) {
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
        // Starting at 10000 means a region 10000 or more units away is never picked, and ties keep
        // the earlier region.
        float f = 10000.0f;
        while (it2.hasNext()) {
            Anchor anchor3 = (Anchor) it2.next();
            float distance = Math.abs(point.y - anchor3.lineY);
            if (distance < f) {
                anchor2 = anchor3;
                f = distance;
            }
        }
        return anchor2;
    }

    /**
     * Same first-note search as findPlayableNote, but without the altTracks check, and the lock is
     * held for the whole search. The result is the row index times the track count, so row 3 with
     * 4 tracks gives 12; it is 0 when nothing matches.
     */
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
                    Song song = this.score;
                    Measure measure = song.findMeasureOfNote(chord);
                    Song song2 = this.score;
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
     * Returns (0, 0) when the measure has no staff view.
     */
    public final PointF getPointForIndex(int measureIndex) {
        SongEditingActivity activity = this.activity;
        int staffIndexForMeasure = getStaffIndexForMeasure(measureIndex);
        int staffViewIndex = getStaffViewIndex(measureIndex);
        if (staffViewIndex != -1) {
            // Views at or past the altTracks count are offset by the note area width, and the
            // others by the current scroll offset.
            int scrollOffset = staffViewIndex >= score.altTracks.size() ? activity.getNoteAreaWidth() : activity.getScrollOffset();
            UIMusicStaff staff = (UIMusicStaff) staffViews.get(staffViewIndex);
            int indexInRow = measureIndex - ((Integer) layoutRows.get(staffIndexForMeasure)).intValue();
            // A measure past the staff's known start positions is placed at the row's left edge
            // plus the offset.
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

    /**
     * layoutRows holds the first measure index of each row. Scanning from the end returns the last
     * row starting at or before measureIndex. With rows [0, 4, 9], measure 6 gives row 1. An empty
     * list or an earlier measure gives 0.
     */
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
