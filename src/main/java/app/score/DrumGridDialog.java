/*
 * Shows a drum grid editor over a parent view for one clip of a track. The constructor aligns grid
 * tick 0 to a nearby beat, works out how much room earlier clips leave for pickup notes, builds up
 * to 17 bars from the project's tempo markers, and copies the clip's notes into a CursorPosition
 * model with ticks relative to the grid start. Edits to that model are recorded as note-list
 * snapshots on undo and redo stacks. The static createSelection and shiftBlockContents turn the
 * edited model back into clip contents, moving the clip start to take in pickup notes. Single-note
 * preview and listening go through RecordedNotesPlayer, and dispose detaches everything added to
 * the parent.
 */
package app.score;

import android.content.Context;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sc.scorecreator.R;

import androidx.lifecycle.e0_2;
import app.handlers.CallbackAdapter;
import app.model.Clip;
import app.model.ClipLayout;
import app.model.CursorPosition;
import app.model.MidiMessage;
import app.model.ModelComparator;
import app.model.NoteEvent;
import app.model.Score;
import app.model.TempoMarker;
import app.model.Track;
import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import app.ui3.DispatchRunnable;
import app.ui3.LayoutChangeListener;
import app.util.ListUtils;
import app.web.Timeline;
import layout.DrumGridView;
import app.ui4.ClickHandler;
import app.ui4.SeekBarListener2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class DrumGridDialog {

    public final Context context;
    public final ViewGroup parentView;

    public final View rootView;
    public final View dialogView;
    /**
     * A 1x1 view added to the root layout; positionOverlay moves and sizes it over a grid
     * rectangle and returns it.
     */
    public final View overlayView;
    public final DrumGridView drumGridView;
    public final TextView gridLabel;
    public final TextView lengthLabel;
    public final SeekBar velocitySeekBar;
    public final TextView velocityLabel;
    public final Button addButton;
    public final Button listenButton;
    public final Button pianoRollButton;
    public final ImageButton helpButton;
    public final ImageButton paintButton;
    public final ImageButton undoButton;
    public final ImageButton redoButton;
    public final LayoutChangeListener layoutListener;

    public final Track song;
    public final Score project;

    /**
     * Editable grid state: its length, cell size, the notes with ticks relative to the grid start,
     * and the bar list built in the constructor.
     */
    public final CursorPosition gridModel;
    /**
     * Integer bar end ticks, relative to the grid start, that count as whole-bar lengths; it holds
     * at most 16 positive values and feeds updateLengthLabel.
     */
    public final ArrayList lengthOptions = new ArrayList();

    public final long songTick;

    public final OnResultListener callbacks;

    /**
     * Ticks between the clip start and the grid start, from 0 to 48; grid tick 0 lies this far
     * into the clip.
     */
    public final int leadInTicks;

    public RecordedNotesPlayer player;
    public RecordedNotesPlayer previewPlayer;
    /** Pickup ticks the grid playback is shifted by (see createSelection). */
    public int scrollOffset;
    public boolean listening;
    public int mode;

    /**
     * Room in ticks before the grid start that earlier clips leave free, 0 when an earlier clip
     * runs past the grid start; createSelection limits pickup notes by it.
     */
    public final long maxLengthTicks;
    /**
     * Tempo value handed to playback: project.tempo at first, replaced by the first included
     * marker's bpm, never below 20.
     */
    public double pitchRange;

    /**
     * Pitch shown on each grid row, indexed by row number as getSelectedNote uses it.
     */
    public ArrayList visibleRows = new ArrayList();

    /**
     * The only grid sizes accepted from saved preferences; any other saved value falls back to
     * 120.
     */
    public static final int[] GRID_TICK_OPTIONS = { 240, 120, 60, 160, 80 };
    public int gridTicks;

    public DispatchRunnable helpOverlay;
    public Runnable helpAction;

    /**
     * Earlier grid states; pushUndo moves currentSnapshot here before recording the new state.
     */
    public final ArrayList undoStack = new ArrayList();
    public final ArrayList redoStack = new ArrayList();
    /**
     * Copy of the grid state as last recorded by the constructor or pushUndo, so the state before
     * an edit is still at hand when that edit is pushed.
     */
    public ItemList currentSnapshot;

    public DrumGridDialog(ViewGroup parent, Track song, Clip block, Score project,
                          long songTick, final OnResultListener callbacks) {
        this.context = parent.getContext();
        this.parentView = parent;
        this.song = song;
        this.project = project;
        this.songTick = songTick;
        this.callbacks = callbacks;

        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_drum_grid, parent, false);
        dialogView = ListUtils.attachAndFind(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, parent, rootView,
            R.id.loDrumGridDialog);
        // The cast needs the inflated root to be a RelativeLayout; the overlay starts at 1x1 and
        // is placed later by positionOverlay.
        overlayView = new View(context);
        ((RelativeLayout) rootView).addView(overlayView, new RelativeLayout.LayoutParams(1, 1));

        drumGridView = rootView.findViewById(R.id.drumGridView);
        drumGridView.setListener(new CallbackAdapter(this, 24));
        gridLabel = rootView.findViewById(R.id.btnDrumGridGrid);
        gridLabel.setOnClickListener(new DrumGridClickListener(this, 6));
        lengthLabel = rootView.findViewById(R.id.btnDrumGridLength);
        lengthLabel.setOnClickListener(new DrumGridClickListener(this, 10));
        velocitySeekBar = rootView.findViewById(R.id.sbDrumGridVelocity);
        velocityLabel = rootView.findViewById(R.id.lblDrumGridVelocity);
        velocitySeekBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 3));
        listenButton = rootView.findViewById(R.id.btnDrumGridListen);
        listenButton.setOnClickListener(new DrumGridClickListener(this, 11));
        rootView.findViewById(R.id.btnDrumGridQuantize).setOnClickListener(new DrumGridClickListener(this, 12));
        rootView.findViewById(R.id.btnDrumGridRepeat).setOnClickListener(new DrumGridClickListener(this, 0));
        rootView.findViewById(R.id.btnDrumGridStyle).setOnClickListener(new DrumGridClickListener(this, 1));
        addButton = rootView.findViewById(R.id.btnDrumGridAdd);
        addButton.setOnClickListener(new DrumGridClickListener(this, 2));
        pianoRollButton = rootView.findViewById(R.id.btnDrumGridPianoRoll);
        pianoRollButton.setOnClickListener(new DrumGridClickListener(this, 3));
        paintButton = rootView.findViewById(R.id.btnDrumGridPaint);
        paintButton.setOnClickListener(new DrumGridClickListener(this, 4));
        undoButton = rootView.findViewById(R.id.btnDrumGridUndo);
        undoButton.setOnClickListener(new DrumGridClickListener(this, 5));
        redoButton = rootView.findViewById(R.id.btnDrumGridRedo);
        redoButton.setOnClickListener(new DrumGridClickListener(this, 7));
        helpButton = rootView.findViewById(R.id.btnDrumGridHelp);
        helpButton.setOnClickListener(new DrumGridClickListener(this, 8));
        rootView.findViewById(R.id.btnCancelDrumGrid).setOnClickListener(new DrumGridClickListener(this, 9));
        rootView.findViewById(R.id.btnOkDrumGrid).setOnClickListener(new ClickHandler(5, this, callbacks));

        // Registered on the parent here and removed again in dispose.
        layoutListener = new LayoutChangeListener(this, 10);
        parent.addOnLayoutChangeListener(layoutListener);

        Timeline timeline = new Timeline(project);
        ArrayList bars = new ArrayList();
        ArrayList<Integer> barNumbers = new ArrayList<>();
        // Fallback tempo for when no marker reaches past the grid start; the bar loop below
        // replaces it with the first included marker's bpm.
        pitchRange = Math.max(20, project.tempo);
        ArrayList markers = (ArrayList) timeline.markers;

        // The grid starts at the first beat at or after the block start, if that beat is close enough.
        int leadIn = 0;
        search:
        for (Object item : markers) {
            TempoMarker marker = (TempoMarker) item;
            if (marker.position + marker.limit > block.start) {
                int step = Math.max(1, Timeline.beatTicks(marker, project));
                for (long tick = marker.position; tick < marker.position + marker.limit; tick += step) {
                    if (tick >= block.start) {
                        long offset = tick - block.start;
                        // Example: block.start 950 with beats every 480 from 0 finds the beat at
                        // 960, offset 10, so leadIn is 10; with block.start 1000 the beat at 1440
                        // is 440 away, over 48, so leadIn stays 0. Either way the search ends at
                        // the first beat found.
                        if (offset <= 48L && offset < block.length) {
                            leadIn = (int) offset;
                        }
                        break search;
                    }
                }
            }
        }
        leadInTicks = leadIn;

        // Free space before the grid start that is not taken by the other clips of the track.
        long gridStart = block.start + leadInTicks;
        // Latest tick used by earlier clips; stays 0 when no clip precedes the grid, which makes
        // maxLength equal to gridStart.
        long occupiedEnd = 0L;
        long maxLength;
        clips:
        {
            for (Object item : song.clips) {
                Clip other = (Clip) item;
                // Only clips starting before the grid count, and the edited clip itself is
                // skipped.
                if (other == block || other.start >= gridStart) {
                    continue;
                }
                // An earlier clip still running past the grid start leaves no room at all, so the
                // scan stops with maxLength 0.
                if (other.getEnd() > gridStart) {
                    maxLength = 0L;
                    break clips;
                }
                // Only clips ending inside the last 48 ticks before the grid get the sound scan
                // below; earlier ones count up to their full end.
                if (other.getEnd() <= gridStart - 48L) {
                    occupiedEnd = Math.max(occupiedEnd, other.getEnd());
                    continue;
                }
                // For a clip ending within 48 ticks of the grid, only its sounding content counts:
                // the tick after its last in-clip note or its last control message at or after its
                // offset, with messages capped at the clip end, and at least start + 1. Example:
                // gridStart 1000, a clip ending at 990 whose last note maps via toLocal to 900
                // gives lastSound 901 and, alone, maxLength 99.
                long lastSound = other.start + 1L;
                for (Object noteItem : other.events) {
                    NoteEvent note = (NoteEvent) noteItem;
                    if (ClipLayout.isInClip(note, other)) {
                        lastSound = Math.max(lastSound, other.toLocal(note.tick) + 1L);
                    }
                }
                for (Object messageItem : other.controls) {
                    MidiMessage message = (MidiMessage) messageItem;
                    if (message.tick >= other.offset) {
                        lastSound = Math.max(lastSound,
                            Math.min(other.getEnd(), other.toLocal(message.tick) + 1L));
                    }
                }
                occupiedEnd = Math.max(occupiedEnd, lastSound);
            }
            maxLength = Math.max(0L, gridStart - occupiedEnd);
        }
        maxLengthTicks = maxLength;

        // Collects bars from markers that end after the grid start, with starts relative to the
        // grid start, so a marker beginning earlier gets a negative start; each bar is {start,
        // length, beat ticks}.
        for (Object item : markers) {
            TempoMarker marker = (TempoMarker) item;
            if (marker.position + marker.limit <= block.start + leadInTicks) {
                continue;
            }
            if (bars.isEmpty()) {
                pitchRange = Math.max(20, marker.bpm);
            }
            bars.add(new int[]{ (int) (marker.position - block.start) - leadInTicks, marker.limit,
                Timeline.beatTicks(marker, project) });
            barNumbers.add(Integer.valueOf(marker.index + 1));
            // At most 17 bars are taken.
            if (bars.size() >= 17) {
                break;
            }
        }

        // The grid length excludes the lead-in and is at least 1 tick.
        int gridLength = (int) Math.max(1L, block.length - leadInTicks);
        ArrayList defaultBars = CursorPosition.defaultBars(bars, gridLength);
        // Pad the bar list by repeating the last bar.
        while (bars.size() < 17) {
            // With no marker bars, the last of CursorPosition.defaultBars seeds the padding.
            // Example: a last bar {1920, 1920, 480} adds {3840, 1920, 480}, and bar numbers
            // continue from the last one, or start at 1.
            int[] last = (int[]) (!bars.isEmpty() ? ListUtils.fromEnd(bars, 1) : ListUtils.fromEnd(defaultBars, 1));
            bars.add(new int[]{ last[0] + last[1], last[1], last[2] });
            barNumbers.add(Integer.valueOf(!barNumbers.isEmpty()
                ? ((Integer) ListUtils.fromEnd(barNumbers, 1)).intValue() + 1 : 1));
        }

        ArrayList gridNotes = new ArrayList();
        for (Object item : block.events) {
            NoteEvent note = (NoteEvent) item;
            long tick = note.tick;
            long offset = block.offset;
            // Only notes inside the clip window from offset to offset + length are copied; the
            // clip's own note objects stay untouched.
            if (tick >= offset && tick < offset + block.length) {
                NoteEvent copy = new NoteEvent(note);
                // Ticks become relative to the grid start, so notes in the lead-in get negative
                // ticks. Example: offset 0, leadIn 10 and a note at tick 4 give -6, a pickup
                // before grid tick 0.
                copy.tick = (int) (note.tick - block.offset) - leadInTicks;
                gridNotes.add(copy);
            }
        }

        for (Object item : bars) {
            int[] bar = (int[]) item;
            int barEnd = bar[0] + bar[1];
            if (barEnd > 0) {
                // A bar end counts only when positive and, if songTick is positive, not past
                // songTick minus the lead-in; at most 16 are kept.
                if ((songTick <= 0L || barEnd <= songTick - leadInTicks) && lengthOptions.size() < 16) {
                    lengthOptions.add(Integer.valueOf(barEnd));
                }
            }
        }

        // Saved grid size, default 120, read from the named preferences file with mode 0.
        int savedGridTicks = context.getSharedPreferences("scorecreator", 0).getInt("drumGrid.gridTicks", 120);
        gridTicks = 120;
        for (int option : GRID_TICK_OPTIONS) {
            if (option == savedGridTicks) {
                gridTicks = savedGridTicks;
            }
        }
        gridModel = new CursorPosition(gridLength, gridTicks, gridNotes, bars);
        gridLabel.setText(NoteUtils.durationLabel(gridTicks));

        // Rows are the default pad notes for the track's toms plus every pitch already used in the
        // grid, deduplicated by the set and then sorted.
        HashSet availableNotes = new HashSet(DrumPadView.getRowNotes(0, song.drumToms));
        availableNotes.addAll(gridModel.usedPitches());
        visibleRows = sortedCopy(availableNotes);

        drumGridView.setModel(gridModel);
        drumGridView.setKitPreset(song.findSample());
        drumGridView.setRows(visibleRows);
        drumGridView.setBarNumbers(barNumbers);
        drumGridView.refresh();
        updateLengthLabel();
        // Add is disabled and dimmed once every default row is already shown.
        boolean noAvailableRow = getAvailableRows().isEmpty();
        addButton.setEnabled(!noAvailableRow);
        addButton.setAlpha(!noAvailableRow ? 1f : 0.4f);
        updateVelocityControls();

        // Undo history starts empty, with the loaded state as the baseline.
        undoStack.clear();
        redoStack.clear();
        currentSnapshot = takeSnapshot();
        updateUndoRedoButtons();
    }

    /**
     * Writes a createSelection result back into the clip. With shift = pickup - leadIn, notes
     * outside the clip window and all control messages move by shift and any landing below 0 are
     * dropped, while in-clip notes are replaced by the result notes. Example: leadIn 10 and pickup
     * 6 give shift -4, so the start moves 4 later, 6 ticks before the grid start, the length
     * becomes count + 6, and a grid note at -6 lands at the clip offset.
     */
    public static void shiftBlockContents(Track track, Clip clip, SelectionSnapshot result) {
        long gridStart = clip.start + result.startTick;
        ArrayList kept = new ArrayList();
        ArrayList notes = clip.events;
        ArrayList messages = clip.controls;
        for (Object item : notes) {
            NoteEvent note = (NoteEvent) item;
            if (!ClipLayout.isInClip(note, clip)) {
                kept.add(note);
            }
        }
        int shift = (int) (result.beatIndex - result.startTick);
        notes.clear();
        for (Object item : kept) {
            NoteEvent note = (NoteEvent) item;
            int tick = note.tick + shift;
            if (tick >= 0) {
                note.tick = tick;
                notes.add(note);
            }
        }
        ArrayList oldMessages = new ArrayList(messages);
        messages.clear();
        for (Object item : oldMessages) {
            MidiMessage message = (MidiMessage) item;
            int tick = message.tick + shift;
            if (tick >= 0) {
                message.tick = tick;
                messages.add(message);
            }
        }
        clip.setStart(clip.start - shift);
        clip.setLength(result.count + result.beatIndex);
        for (Object item : result.notes) {
            NoteEvent note = (NoteEvent) item;
            NoteEvent copy = new NoteEvent(note);
            copy.tick = (int) (note.tick + result.beatIndex + clip.offset);
            notes.add(copy);
        }
        // Sorting is needed because the result notes were appended after the shifted ones.
        clip.sortEvents();
        // Shorten earlier clips that now run into the moved clip.
        for (Object item : track.clips) {
            Clip other = (Clip) item;
            // Only clips that ended at or before the old grid start are trimmed, which covers
            // clips the earlier pickup start now overlaps; each new end is the moved clip's start.
            if (other != clip && other.start < clip.start && other.getEnd() > clip.start && other.getEnd() <= gridStart) {
                other.setLength(clip.start - other.start);
            }
        }
    }

    /**
     * Packs the grid into a result for shiftBlockContents. Pickup is the deepest negative note
     * tick within min(48, maxLength); example: maxLength 30 ignores a note at -40, and a note at
     * -6 gives pickup 6. With maxLength 0 no pickup is possible. Notes from -pickup up to length -
     * 1 are copied and sorted.
     */
    public static SelectionSnapshot createSelection(CursorPosition model, int leadIn, long maxLength) {
        int pickup = 0;
        for (Object item : model.notes) {
            NoteEvent note = (NoteEvent) item;
            int tick = note.tick;
            if (tick < 0 && tick >= -Math.min(48L, maxLength)) {
                pickup = Math.max(pickup, -note.tick);
            }
        }
        SelectionSnapshot result = new SelectionSnapshot();
        result.notes = new ArrayList();
        for (Object item : model.notes) {
            NoteEvent note = (NoteEvent) item;
            int tick = note.tick;
            if (tick >= -pickup && tick < model.length) {
                result.notes.add(new NoteEvent(note));
            }
        }
        Collections.sort(result.notes, new ModelComparator(24));
        result.count = model.length;
        result.startTick = leadIn;
        result.beatIndex = pickup;
        return result;
    }

    /**
     * Converts grid notes to player notes shifted by pickup, so the earliest allowed pickup plays
     * at tick 0; notes outside -pickup to length - 1 are skipped and each duration is at least 1.
     */
    public static ArrayList toPlaybackEvents(ArrayList notes, int length, int pickup) {
        ArrayList events = new ArrayList();
        for (Object item : notes) {
            NoteEvent note = (NoteEvent) item;
            int tick = note.tick;
            if (tick >= -pickup && tick < length) {
                Note event = new Note();
                event.pitch = note.pitch;
                event.tick = tick + pickup;
                event.duration = Math.max(1, note.duration);
                event.velocity = note.velocity;
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Default pad notes from row sets 0 and 1 that are not shown yet, sorted the same way as
     * visibleRows.
     */
    public final ArrayList getAvailableRows() {
        HashSet defaultNotes = new HashSet(DrumPadView.getRowNotes(0, 0));
        defaultNotes.addAll(DrumPadView.getRowNotes(1, 0));
        ArrayList available = new ArrayList();
        for (Object item : sortedCopy(defaultNotes)) {
            Integer note = (Integer) item;
            if (!visibleRows.contains(note)) {
                available.add(note);
            }
        }
        return available;
    }

    /**
     * Example: options 1920 and 3840 with grid length 2400 show 1+, while length 3840 shows 2
     * because it matches an option exactly.
     */
    public final void updateLengthLabel() {
        int count = 0;
        for (Object item : lengthOptions) {
            if (((Integer) item).intValue() <= gridModel.length) {
                count++;
            }
        }
        String label = lengthOptions.contains(Integer.valueOf(gridModel.length))
            ? String.valueOf(count) : (count + "+");
        lengthLabel.setText(label);
    }

    /**
     * Progress is velocity minus 1, so progress 0 means velocity 1; with no selected note the bar
     * shows 90 and is disabled.
     */
    public final void updateVelocityControls() {
        NoteEvent note = getSelectedNote();
        boolean enabled = note != null;
        velocitySeekBar.setEnabled(enabled);
        velocitySeekBar.setAlpha(enabled ? 1f : 0.4f);
        velocitySeekBar.setProgress((note != null ? note.velocity : 90) - 1);
        velocityLabel.setText(note != null ? String.valueOf(note.velocity) : "–");
    }

    public static ArrayList sortedCopy(HashSet set) {
        ArrayList list = new ArrayList(set);
        Collections.sort(list, new ModelComparator(23));
        return list;
    }

    /**
     * Call after an edit has been applied to gridModel: the previous recorded state goes on the
     * undo stack, redo history is dropped, and the current state becomes the new baseline.
     */
    public final void pushUndo() {
        if (currentSnapshot != null) {
            undoStack.add(currentSnapshot);
        }
        redoStack.clear();
        currentSnapshot = takeSnapshot();
        updateUndoRedoButtons();
        updateVelocityControls();
    }

    /**
     * Copies the snapshot's notes into the model so the same snapshot can be restored again later;
     * the selection is reset to -1 because the old row and cell may no longer hold a note.
     */
    public final void restoreSnapshot(ItemList snapshot) {
        gridModel.notes.clear();
        for (Object item : snapshot.items) {
            NoteEvent src = (NoteEvent) item;
            gridModel.notes.add(new NoteEvent(src));
        }
        gridModel.setLength(snapshot.count);
        drumGridView.selectedRow = -1;
        drumGridView.selectedCell = -1;
        drumGridView.invalidate();
        drumGridView.refresh();
        updateLengthLabel();
        updateVelocityControls();
    }

    public final void updateUndoRedoButtons() {
        undoButton.setEnabled(!undoStack.isEmpty());
        undoButton.setAlpha(undoStack.isEmpty() ? 0.35f : 1f);
        redoButton.setEnabled(!redoStack.isEmpty());
        redoButton.setAlpha(redoStack.isEmpty() ? 0.35f : 1f);
    }

    /**
     * Each note is copied into a new NoteEvent, so the snapshot shares no note objects with the
     * model.
     */
    public final ItemList takeSnapshot() {
        ItemList snapshot = new ItemList();
        snapshot.items = new ArrayList();
        for (Object item : gridModel.notes) {
            NoteEvent src = (NoteEvent) item;
            snapshot.items.add(new NoteEvent(src));
        }
        snapshot.count = gridModel.length;
        return snapshot;
    }

    /**
     * Returns the first note at the selected cell on the selected row's pitch, or null when the
     * selection is out of range or the cell is empty.
     */
    public final NoteEvent getSelectedNote() {
        int row = drumGridView.getSelectedRow();
        int cell = drumGridView.getSelectedCell();
        if (row < 0 || row >= visibleRows.size() || cell < 0 || cell >= gridModel.cells.size()) {
            return null;
        }
        ArrayList notes = gridModel.notesAt(((Integer) visibleRows.get(row)).intValue(), cell);
        return notes.isEmpty() ? null : (NoteEvent) notes.get(0);
    }

    /**
     * The preview player is created on first use and reused; each call reconfigures it for the
     * track and stops any earlier preview before playing one 120-tick note at tick 0.
     */
    public final void previewNote(int pitch, int velocity) {
        if (previewPlayer == null) {
            previewPlayer = new RecordedNotesPlayer();
        }
        previewPlayer.configureSynth(song);
        previewPlayer.isDrum = true;
        Note note = new Note();
        note.pitch = pitch;
        note.tick = 0;
        note.duration = 120;
        note.velocity = velocity;
        previewPlayer.stopPlayback();
        previewPlayer.startPlayback(Collections.singletonList(note), pitchRange);
    }

    /**
     * Stops playback and removes the view and the layout listener added in the constructor.
     */
    public final void dispose() {
        stopListening();
        if (previewPlayer != null) {
            previewPlayer.stopPlayback();
        }
        parentView.removeOnLayoutChangeListener(layoutListener);
        parentView.removeView(rootView);
    }

    public final void show() {
        // The piano-roll and help buttons appear only if helpOverlay and helpAction were set
        // before show is called.
        pianoRollButton.setVisibility(helpOverlay != null ? View.VISIBLE : View.GONE);
        helpButton.setVisibility(helpAction != null ? View.VISIBLE : View.GONE);
        rootView.setVisibility(View.VISIBLE);
        rootView.bringToFront();
        // Posted to the parent, so it runs in a later UI message once the view is visible.
        parentView.post(new e0_2(this, 25));
    }

    /**
     * Sizes the dialog in two passes: it first measures the frame with the grid at height 0 to
     * learn what the rest takes, then gives the grid its full row height clamped between 170 dp
     * and the room left. Example at density 2 with a 1000 px parent: maxHeight 936; a 400 px frame
     * and 700 px desired grid give 536, which fits; a 700 px frame gives 236, raised to 340, so
     * 1040 exceeds 936 and the rows scroll.
     */
    public final void resizeToFit() {
        float d = context.getResources().getDisplayMetrics().density;
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        // The parent has no size yet, so there is nothing to size against.
        if (parentWidth <= 0 || parentHeight <= 0) {
            return;
        }

        int marginPx = Math.round(16 * d * 2);
        // At most 900 dp wide, with 16 dp margins on both sides.
        int desiredWidth = Math.min(Math.round(900 * d), parentWidth - marginPx);
        ViewGroup.MarginLayoutParams dp = (ViewGroup.MarginLayoutParams) dialogView.getLayoutParams();
        dp.width = desiredWidth;
        dp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogView.setLayoutParams(dp);

        View scroll = rootView.findViewById(R.id.svDrumGridRows);
        LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        sp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sp.weight = 0;
        scroll.setLayoutParams(sp);
        ViewGroup.LayoutParams gp = drumGridView.getLayoutParams();
        gp.height = 0;
        drumGridView.setLayoutParams(gp);

        dialogView.measure(View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int frameHeight = dialogView.getMeasuredHeight();
        int maxHeight = parentHeight - Math.round(16 * d * 2);
        int desiredGrid = Math.round(drumGridView.headerHeight + drumGridView.rows.size()
            * drumGridView.rowHeight + 6 * d);
        gp.height = Math.max(Math.round(170 * d), Math.min(desiredGrid, maxHeight - frameHeight));
        drumGridView.setLayoutParams(gp);

        scroll = rootView.findViewById(R.id.svDrumGridRows);
        sp = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        // On overflow the row scroll view takes the leftover space by weight and the dialog is
        // fixed at maxHeight.
        boolean scrolled = frameHeight + gp.height > maxHeight;
        sp.height = scrolled ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        sp.weight = scrolled ? 1 : 0;
        scroll.setLayoutParams(sp);
        dp.height = scrolled ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogView.setLayoutParams(dp);

        drumGridView.refresh();
    }

    /**
     * Converts a rect in grid coordinates to root coordinates using the window offset between the
     * two views, with a 1 px minimum size. The overlay is measured and laid out here, so the
     * returned view has these bounds without waiting for a layout pass.
     */
    public final View positionOverlay(RectF rect) {
        int[] gridAbs = new int[2];
        int[] rootAbs = new int[2];
        drumGridView.getLocationInWindow(gridAbs);
        rootView.getLocationInWindow(rootAbs);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            Math.max(1, Math.round(rect.width())), Math.max(1, Math.round(rect.height())));
        params.leftMargin = Math.round(rect.left) + (gridAbs[0] - rootAbs[0]);
        params.topMargin = Math.round(rect.top) + (gridAbs[1] - rootAbs[1]);
        overlayView.setLayoutParams(params);
        overlayView.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
        overlayView.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width,
            params.topMargin + params.height);
        return overlayView;
    }

    /**
     * Works even when no player exists yet; it resets the playhead to -1 and restores the listen
     * button's label.
     */
    public final void stopListening() {
        if (player != null) {
            player.stopPlayback();
        }
        drumGridView.setPlayheadTick(-1);
        listenButton.setText(context.getString(R.string.piano_roll_listen));
    }
}
