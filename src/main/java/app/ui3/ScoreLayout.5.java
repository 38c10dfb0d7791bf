package app.ui3;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import app.action.AbstractStep;
import app.action.StepGroup;
import app.billing.TypedHolder;
import app.common.CollectionUtils;
import app.edit.EditCommand;
import app.edit.undo.RowMergeAction;
import app.chord.ChordSymbolAddCommand;
import app.chord.ChordSymbolEditCommand;
import app.chord.ChordSymbolRemoveCommand;
import app.loops.SongLibrary;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.InstrumentTables;
import app.model.Measure;
import app.model.Note;
import app.model.RhythmArranger;
import app.model.ScoreRect;
import app.model.Song;
import app.model.Staff;
import app.ui4.EditorActionRunnable;
import app.util.ListUtils;
import app.layout.LayoutOptions;
import score.edit.AddNotesAction;
import score.edit.GroupToggleAction;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Editing and layout state of the score shown in SongEditingActivity.
 */
public final class ScoreLayout {

    // --- Measure navigation state ---
    public int stavesPerSystem;
    public float baseOffset;

    // --- Selection state ---
    public int currentIndex;
    public Chord anchorNote;
    public Note currentVoice;
    public Measure selectedMeasure;
    public ArrayList selectedNotes;

    // --- Rendering state ---
    public int auxIndex;
    public float rowHeight;
    public HashMap lyricByStaffMap;
    public float[] measureOffsets;

    // --- Fonts ---
    public Typeface serifTypeface;
    public Typeface italicTypeface;
    public Typeface dynamicFont;
    public Typeface lightTypeface;
    public Typeface textTypeface;
    public Typeface auxTypeface;
    public Typeface noteStopTypeface;
    public float fontScale;

    // --- Edit ---
    public ArrayList undoStack, redoStack;
    public ArrayList pendingNotes, deferredNotes;
    public boolean extendFlag;
    public boolean insertMode;
    public boolean readOnly;

    // --- Model / Score ---
    public Song score;

    // --- View maps / containers ---
    public ArrayList staffViews;
    public HashMap measureCache;
    public HashMap accidentalViews;
    public HashMap dynamicViews;
    public HashMap measureViews;
    public ArrayList layoutRows;

    // --- Activity reference ---
    public SongEditingActivity activity;

    /**
     * Records an executed step for undo. With an accompaniment track the step is
     * grouped with a merge of the affected measure range.
     */
    public final void executeCommand(AbstractStep action) {
        final ArrayList undo = undoStack;
        final SongEditingActivity activity = this.activity;
        final Song score = this.score;

        // Skipped entirely, leaving the step unwrapped, unless the song has an accompaniment
        // track, a non-null accompaniment and at least one track, and the step holds no slur
        // element; each "break merge" below also leaves the step unwrapped.
        merge:
        if (score.hasAccompanimentTrack() && score.accompaniment != null && score.tracks.size() != 0 && !containsSlurElement(action)) {
            // c1 and c2 bound the measure range handed to RowMergeAction; both stay -1 for a
            // movable element with no measure.
            int c1 = -1, c2 = -1;
            Measure s = null;
            boolean del = false;
            if (action instanceof ChordSymbolAddCommand) {
                Chord chord = ((ChordSymbolAddCommand) action).chord;
                if (chord != null) {
                    // A chord without its own measure is looked up in both the main and the aux
                    // notes of every track's measures; if it is not found, s stays null and the
                    // append branch runs.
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
            else if (hasMovableElement(action)) {
                del = true;
            }
            else if (findNestedTabElement(action) != null) {
                // The range starts at the tab element's measure and spans two more indices, e.g.
                // measureIndex 4 gives c1 = 4, c2 = 6.
                c1 = findNestedTabElement(action).measureIndex;
                c2 = c1 + 2;
                del = true;
            }
            if (s != null) {
                Staff owner = null;
                for (Object staffObj : score.tracks) {
                    if (((Staff) staffObj).bars.contains(s)) {
                        owner = (Staff) staffObj;
                        break;
                    }
                }
                // A measure not found in any track, or one on a tied track, gets no merge.
                if (owner == null || owner.tied) {
                    break merge;
                }

                int ix = owner.bars.indexOf(s);
                // Starts one measure before the edited one, clamped at 0: ix 5 gives 4, ix 0 gives
                // 0.
                c1 = Math.max(0, ix - 1);

                // Without a later measure holding pitched notes, the range runs to the track's
                // measure count.
                c2 = owner.bars.size();
                // Only the first later measure with pitched notes is used: the range ends before
                // it, or takes it in (j + 1) unless the extend block breaks out.
                for (int j = ix + 1; j < owner.bars.size(); j++) {
                    if (RhythmArranger.hasPitchedNotes((Measure) owner.bars.get(j))) {
                        Measure next = (Measure) owner.bars.get(j);
                        c2 = j;
                        extend:
                        {
                            if (next.ornaments != null) {
                                for (Object o : next.ornaments) {
                                    // An ornament with a count of zero or less keeps that measure
                                    // out of the range.
                                    if (((ChordSymbol) o).count <= 0) {
                                        break extend;
                                    }
                                }
                            }
                            // k = 1 checks the main notes and k = 2 the aux notes; in each layer
                            // only the first non-grace chord counts, and extras on it keep the
                            // measure out.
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
                            c2 = j + 1;
                        }
                        break;
                    }
                }
            } else if (!del) { // appending measures
                // For appended measures c1 is the shortest tied track and c2 the longest other
                // track, e.g. tied 8 and others up to 10 gives c1 = 7, c2 = 10.
                c1 = Integer.MAX_VALUE;
                c2 = 0;
                for (Object staffObj : score.tracks) {
                    Staff staff = (Staff) staffObj;
                    if (staff.tied) {
                        c1 = Math.min(c1, staff.bars.size());
                        continue;
                    }
                    c2 = Math.max(c2, staff.bars.size());
                }
                // No tied track, or tied tracks already as long as the others, means nothing to
                // merge.
                if (c1 == Integer.MAX_VALUE || c1 >= c2) {
                    break merge;
                }
                c1 = Math.max(0, c1 - 1);
            }
            RowMergeAction toggle = new RowMergeAction(this, score, c1, c2,
                    activity != null ? new EditorActionRunnable(activity, 19) : null);
            // The caller has already played the step, so the merge is played here too and the
            // group records both in the order they were applied.
            toggle.play();
            StepGroup comp = new StepGroup(this);
            comp.steps = new ArrayList();
            comp.steps.add(action);
            comp.steps.add(toggle);
            action = comp;
        }
        // Any newly recorded step makes the redo history invalid.
        redoStack.clear();
        // The same step is never recorded twice; a freshly built group is always added.
        if (!undo.contains(action)) {
            undo.add(action);
        }
        activity.setUndoEnabled(true);
        activity.setRedoEnabled(false);
        activity.setSaveEnabled(true);
        // Autosave only once settings are loaded, and never for demo songs.
        if (AppSettings.settingsLoaded && !AppSettings.isDemoSong(score.title)) {
            ScoreRect r = score.format;

            // The song is saved with the activity's base height, spacing and note height; the
            // current format values are restored right after so the view keeps them.
            float h = r.height, b = r.baseline, g = r.bottom;
            r.height = activity.baseTrackHeight;
            r.baseline = activity.baseSpacing;
            r.bottom = activity.baseNoteHeight;
            ((SongLibrary) TypedHolder.getSharedInstance().value).saveSong(score, score.fileName, true);
            r = score.format;
            r.height = h; r.baseline = b; r.bottom = g;
        }
    }

    /**
     * Recreates the measure marker labels shown above the first staff of a system.
     */
    public final void refreshMeasureLabels(int staffIndex) {
        ArrayList panels = staffViews;
        SongEditingActivity activity = this.activity;

        // Remove existing labels
        HashMap lmap = lyricByStaffMap;
        // Old labels are always removed first, so a staff that no longer qualifies loses its
        // labels.
        List labelOld = (List) lmap.get(staffIndex);
        if (labelOld != null) {
            for (TextView l : (List<TextView>) labelOld) activity.measureAddLayer.removeView(l);
            lmap.remove(staffIndex);
        }

        // Only the first staff of each system gets labels; stavesPerSystem must not be zero.
        if (rowHeight <= 0 || (staffIndex % stavesPerSystem) != 0 || staffIndex >= panels.size()) {
            return;
        }
        UIMusicStaff panel = (UIMusicStaff) panels.get(staffIndex);
        // Staves within altTracks are placed at the scroll offset, others at the note area width.
        int x = staffIndex < score.altTracks.size()
                ? activity.getScrollOffset() : activity.getNoteAreaWidth();

        int y = ((AbsoluteLayout.LayoutParams) panel.getLayoutParams()).y;

        ArrayList labels = new ArrayList();

        List bars = panel.getMusicStaffRenderInfo() != null
                ? panel.getMusicStaffRenderInfo().items : null;
        List<Float> barX = panel.getMeasureStartRenderPositions();

        // Stops at the shorter of the render items and the start positions; no render info means
        // no labels.
        for (int i = 0; bars != null && i < bars.size() && i < barX.size(); i++) {
            Measure measure = ((LayoutOptions) bars.get(i)).measure;
            if (measure == null || !measure.isTupletLabelled()) {
                continue;
            }
            String marker = measure.marker;
            if (marker == null || marker.length() == 0) {
                continue;
            }
            TextView label = new TextView(AppSettings.context);
            label.setText(measure.marker);
            float symbolWidth = UIMusicStaff.symbolWidth(measure.marker);
            // Unit 0 is pixels, so the text size equals the marker's symbol width.
            label.setTextSize(0, symbolWidth);
            label.setTextColor(SelectionIcons.BLUE);

            Typeface font = NotationFontMetrics.getInstance()
                    .getCarlitoForStyle(false, true);
            label.setTypeface(font);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // At least 3 dp from the left, otherwise 5 dp left of the bar start; at density 2 a
            // bar at 100 gives 90, plus x.
            int cx = (int) (Math.max(AppSettings.density * 3.0f,
                    barX.get(i) - AppSettings.density * 5.0f) + x);
            // The label sits in the row above the staff, 1 dp down, and is 2 dp shorter than the
            // row, leaving 1 dp above and below.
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
        // The map only holds non-empty lists.
        if (!labels.isEmpty()) lmap.put(staffIndex, labels);
    }

    /**
     * Applies 'selectedNotes' edit to 'score':
     * inserts new notes before selection, replaces notes that are currently selected.
     */
    public final void applyNoteEdit(ArrayList added) {
        ArrayList toAdd = pendingNotes;
        ArrayList target = selectedNotes;
        Song score = this.score;
        // -1 means no current staff, so nothing is applied.
        if (this.currentIndex == -1) {
            return;
        }
        // currentIndex wraps over the alt tracks; altTracks must not be empty.
        int staffIndex = this.currentIndex % score.altTracks.size();

        // if selected objects do not belong to current staff remove them from selection
        if (target.size() > 0) {
            // A selection from another alt track is dropped, so the edit becomes an add.
            if (score.altTrackIndexOfNote((Chord) ListUtils.get(target, 1)) != staffIndex) {
                target.clear();
            }
        } else if (toAdd.size() > 0) {
            // Pending notes are cleared only when their owner note is found.
            Chord newTarget = score.findOwnerNote((Chord) toAdd.get(0));
            if (newTarget != null) {
                this.scrollToStop(newTarget);
                toAdd.clear();
            }
        } else if (this.anchorNote != null) {
            this.scrollToStop(this.anchorNote);
            this.currentVoice = null;
            this.anchorNote = null;
        }

        AddNotesAction action;

        if (target.isEmpty()) { // no notes selected: add only
            Staff staff = (Staff) score.altTracks.get(staffIndex);

            if (this.selectedMeasure != null) {
                // A tied measure is handed to applyMeasureEdit, which plays and records the step
                // itself.
                if (this.selectedMeasure.tied) { // tied measure selected
                    applyMeasureEdit(added);
                    return;
                }
                int a = score.indexOfMeasure(this.selectedMeasure);
                action = new AddNotesAction(this, added, staff, a, false);
            } else {
                // -1 is the default; 0 is used when not inserting and the first measure's layer
                // for the new notes (1 main, 2 aux) is still empty. added must not be empty here.
                int a = -1;
                if (!insertMode && staff.bars.size() > 0) {
                    Measure toInsert = (Measure) staff.bars.get(0);
                    byte layer = ((Chord) added.get(0)).layer;
                    if ((layer == 1 && toInsert.notes.size() == 0)
                            || (layer == 2 && toInsert.auxNotes.size() == 0)) {
                        a = 0;
                    }
                }
                // An empty staff always turns insert mode off, and the field keeps that value.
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
                for (int li = el.lyrics.size(); li < lyricCount; li++) el.lyrics.add("");
            }

            action = new AddNotesAction(this);
            action.isDirty = false;
            action.notes = new ArrayList();
            action.notes.addAll(added);
            action.insertedNotes = new ArrayList();
            action.insertedNotes.addAll(target);
            action.isDirty = extendFlag;
        }

        // The step is played here; executeCommand only records it.
        action.play();
        executeCommand(action);
    }

    /**
     * Places the text labels of single-note stops above the given staff.
     */
    public final void refreshNoteStopLabels(int staffIndex) {
        SongEditingActivity activity = this.activity;
        HashMap map = measureViews;

        UIMusicStaff panel = (UIMusicStaff) staffViews.get(staffIndex);
        Song song = this.score;
        Staff staffModel = (Staff) CollectionUtils.getAt(song.altTracks, staffIndex);
        // Staves with a repeat count other than 1 on a string instrument show no stop labels, so
        // existing ones are removed from the layer and the map.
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

        // steps must have at least as many entries as xs.
        for (int i = 0; i < xs.size(); i++) {
            Chord step = (Chord) steps.get(i);
            // Only stops holding exactly one note get a label.
            if (step.notes.size() != 1) {
                continue;
            }
            Note note = (Note) step.notes.get(0);
            // An empty text removes any label the note had.
            if (note.text == null || note.text.length() <= 0) {
                if (map.containsKey(note)) {
                    TextView label = (TextView) map.get(note);
                    activity.measureAddLayer.removeView(label);
                    map.remove(note);
                }
                continue;
            }
            int labelY;
            // On a selected staff the label goes 20 dp above the format baseline; otherwise it is
            // capped at 7 dp above the staff top, raised 10 dp more for a stop comment, then
            // placed 16 dp higher.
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

            // An accidental lifts the label 8 dp more.
            if (note.accidentalName != null && note.accidentalName.length() > 0) {
                labelY -= 8 * AppSettings.density;
            }

            int labelX = (int) (xs.get(i).floatValue() + x);

            boolean tab = InstrumentTables.isBowed(staffModel.instrument);
            TextView label0;
            // Labels are kept per note and reused; a new one is added to the layer once.
            if (map.containsKey(note)) {
                label0 = (TextView) map.get(note);
            } else {
                label0 = new TextView(AppSettings.context);
                label0.setTypeface(noteStopTypeface);
                label0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontScale);
                label0.setBackgroundColor(0);
                label0.setTextColor(Color.BLACK);
                label0.setGravity(Gravity.CENTER);
                map.put(note, label0);
                activity.measureAddLayer.addView(label0);
            }
            if (label0 != null) {
                label0.setText(android.support.v4.media.session.a_2.i0(note.text, tab));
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
        Song song = this.score;
        ArrayList target = selectedNotes;

        // Without selected notes or a selected tied measure there is nothing to edit.
        if (target.size() <= 0 && (this.selectedMeasure == null || !this.selectedMeasure.tied)) {
            return;
        }

        AbstractStep action;
        // A note selection takes precedence over the selected measure.
        if (target.size() > 0) {
            Staff song1 = song.trackOfNote((Chord) ListUtils.get(target, 1));
            action = new GroupToggleAction(this);
            ((GroupToggleAction) action).section = song1;
            ((GroupToggleAction) action).noteGroups = new ArrayList();
            ((GroupToggleAction) action).noteGroups.addAll(added);
            ((GroupToggleAction) action).removedBeats = new ArrayList();
            ((GroupToggleAction) action).removedBeats.addAll(target);
        } else {
            Staff song1 = song.trackOfMeasure(this.selectedMeasure);

            Measure toSetValue = this.selectedMeasure;

            action = new EditCommand(2);
            action.callback = this;
            ((EditCommand) action).target = song1;
            ((EditCommand) action).values = new ArrayList();
            ((EditCommand) action).values.addAll(added);
            ((EditCommand) action).alternate = toSetValue;
        }

        action.play();
        executeCommand(action);
    }

    /**
     * Space taken by the staves before the given one.
     */
    public final int measureXPosition(int a) {
        Song song = this.score;
        // Each earlier staff adds baseline × density, gapPx per tie beyond the first, and its
        // offset if one exists; e.g. a = 2, baseline 50, density 2 gives 200 before gaps and
        // offsets.
        int x = (int) (a * song.format.baseline * AppSettings.density);
        for (int j = 0; j < a; j++) {
            int tieCount = song.maxTieCount(j, true);
            if (tieCount > 1) x += (tieCount - 1) * SongEditingActivity.gapPx;
            if (measureOffsets != null && j < measureOffsets.length) {
                x = (int) (x + measureOffsets[j]);
            }
        }
        return x;
    }

    public final void styleEditText(EditText text) {
        boolean flag = !readOnly;
        // Read-only text gets a transparent background and takes no input.
        text.setBackgroundColor(readOnly ? 0 : SelectionIcons.TRANSLUCENT_GRAY);
        text.setEnabled(flag);
        text.setClickable(flag);
        text.setLongClickable(flag);
        text.setFocusable(flag);
        text.setFocusableInTouchMode(flag);
    }

    public final int totalWidth() {
        // The end of the system's last staff; needs stavesPerSystem of at least 1.
        return measureXPosition(stavesPerSystem - 1) + getMeasureX(stavesPerSystem - 1);
    }

    /**
     * Space taken by the given staff within its system.
     */
    public final int getMeasureX(int a) {
        Song song = this.score;
        int x = (int) (song.format.baseline * AppSettings.density);
        // Unlike measureXPosition, the index wraps to the staff's position within its system.
        int h = a % stavesPerSystem;
        int tieCount = song.maxTieCount(h, true);
        if (tieCount > 1) x += (tieCount - 1) * SongEditingActivity.gapPx;
        if (measureOffsets != null && h < measureOffsets.length) {
            return (int) (x + measureOffsets[h]);
        }
        return x;
    }

    /**
     * Undoes the insertion of a measure after the command's measure.
     */
    public final void undoInsertMeasure(EditCommand command) {
        Song data = this.score;
        Measure measure = (Measure) command.alternate;
        int refNumber = data.indexOfMeasure(measure);
        Staff staff0 = (Staff) command.target;
        // The inserted measure sits right after the reference measure; other tracks lose that
        // index only if they are long enough.
        staff0.bars.remove(refNumber + 1);
        // remove the inserted measure from the other tracks too
        for (Object staffObj : data.tracks) {
            Staff staff1 = (Staff) staffObj;
            if (staff1 != staff0 && staff1.bars.size() > refNumber + 1) {
                staff1.bars.remove(refNumber + 1);
            }
        }
        selectedNotes.clear();
        this.selectedMeasure = measure;
        // Relayout happens before the note is selected.
        this.relayoutFrom(0);
        if (refNumber > 0) {
            // Searches backwards from the measure before the reference and selects the last chord
            // of the first measure with notes; reference index 0 selects nothing.
            for (int i = refNumber - 1; i >= 0; i--) {
                Measure mm1 = (Measure) staff0.bars.get(i);
                if (mm1.notes.size() > 0) {
                    this.selectNote((Chord) CollectionUtils.getFromEnd(1, mm1.notes));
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
        // Removes the track's last measure; the track must not be empty.
        staff.bars.remove(staff.bars.size() - 1);
        // selected is the list held in selectedNotes on entry.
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
}
