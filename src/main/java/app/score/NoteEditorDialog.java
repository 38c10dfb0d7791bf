/*
 * Builds the note editor panel from a layout and wires its grid labels, playback, fix, delete, OK,
 * cancel and undo/redo buttons to listeners that hold this dialog. show loads a note list, resets
 * the undo history and picks the grid size from five tick values, where the last two come from
 * ticks per beat. commitNotes must be called after each edit: it pushes the previous snapshot in
 * notes onto undoStack, clears redoStack and copies the editor's current notes into notes.
 * updateUndoRedo then sets the undo and redo buttons from how full the two stacks are.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ha.ClipTimeMapper;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import app.ui4.ClickHandler;
import app.ui4.MultiClickListener;
import app.util.ListUtils;
import app.view.FormViewUtils;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.List;

import layout.NoteEditorView;

public final class NoteEditorDialog {
    /**
     * Stores the chosen grid size in ticks, not its index, so it can be matched again when show
     * computes new tick values.
     */
    private static final String KEY_GRID_TICKS = "noteEditor.gridTicks";

    public final Context context;
    public final View view;
    public final View titleBar;
    public final View buttonsBottom;
    public final Button deleteButton;
    public final NoteEditorView noteRoll;
    public RecordedNotesPlayer player;
    public final Button playButton;
    public final NoteEditorCallback listener;
    public final ImageButton undoButton;
    public final ImageButton redoButton;
    /**
     * One label per grid choice, indexed the same way as gridTicks.
     */
    public final TextView[] gridLabels = new TextView[5];
    /**
     * These are the defaults until show replaces the last two entries with ticksPerBeat / 3 and
     * ticksPerBeat / 6.
     */
    public int[] gridTicks = new int[] { 480, 240, 120, 160, 80 };
    /**
     * Index 1 selects 240 ticks, which is also the default value stored under the grid preference.
     */
    public int gridIndex = 1;
    public double tempo = 100.0;
    /**
     * Holds snapshots older than notes; each entry is a list that notes held before a commit.
     */
    public final ArrayList undoStack = new ArrayList<>();
    public final ArrayList redoStack = new ArrayList<>();
    /**
     * Latest committed snapshot; it is null until the first show or commit.
     */
    public List notes;
    public boolean allowOverlap;

    public NoteEditorDialog(ViewGroup parent, NoteEditorCallback onPicked) {
        this.context = parent.getContext();
        this.listener = onPicked;
        LayoutInflater inflater = LayoutInflater.from(this.context);

        this.view = inflater.inflate(R.layout.dialog_recorded_notes_editor, parent, false);
        this.titleBar = ListUtils.sizeAndFind(-1, -1, parent, this.view, R.id.loNotesEditorButtonsTitle);
        this.buttonsBottom = this.view.findViewById(R.id.loNotesEditorButtonsBottom);

        int[] gridLabelIds = new int[] { R.id.lblNotesEditorGrid0, R.id.lblNotesEditorGrid1,
                R.id.lblNotesEditorGrid2, R.id.lblNotesEditorGrid3, R.id.lblNotesEditorGrid4 };
        // Each label's MultiClickListener (code 6) gets the label's index, which is also its index
        // into gridTicks.
        for (int i = 0; i < 5; i++) {
            this.gridLabels[i] = (TextView) this.view.findViewById(gridLabelIds[i]);
            this.gridLabels[i].setOnClickListener(new MultiClickListener(i, 6, this));
        }

        this.noteRoll = (NoteEditorView) this.view.findViewById(R.id.noteEditorRoll);
        this.noteRoll.setListener(new ClipTimeMapper(this, 29));
        this.playButton = (Button) this.view.findViewById(R.id.btnNotesEditorPlay);
        this.playButton.setOnClickListener(new EditorActionListener2(this, 0));
        this.view.findViewById(R.id.btnNotesEditorFix).setOnClickListener(new EditorActionListener2(this, 1));
        this.deleteButton = (Button) this.view.findViewById(R.id.btnNotesEditorDelete);
        this.deleteButton.setOnClickListener(new EditorActionListener2(this, 2));
        // The bottom-bar and title-bar cancel buttons share one handler, and the two OK buttons
        // share another.
        ClickHandler cancelHandler = new ClickHandler(15, this, onPicked);
        this.view.findViewById(R.id.btnCancelNotesEditor).setOnClickListener(cancelHandler);
        this.view.findViewById(R.id.btnCancelNotesEditorTitle).setOnClickListener(cancelHandler);
        EditorActionListener2 okHandler = new EditorActionListener2(this, 3);
        this.view.findViewById(R.id.btnOkNotesEditor).setOnClickListener(okHandler);
        this.view.findViewById(R.id.btnOkNotesEditorTitle).setOnClickListener(okHandler);
        this.undoButton = (ImageButton) this.view.findViewById(R.id.btnNotesEditorUndo);
        this.undoButton.setOnClickListener(new EditorActionListener2(this, 4));
        this.redoButton = (ImageButton) this.view.findViewById(R.id.btnNotesEditorRedo);
        this.redoButton.setOnClickListener(new EditorActionListener2(this, 5));
        // Starts with delete off and undo and redo off, since both stacks are empty.
        this.setDeleteEnabled(false);
        this.updateUndoRedo();
    }

    /**
     * Clearing redoStack drops the redo branch after a new edit. Example: after show stores S0 and
     * two commits, undoStack is [S0, S1] and notes is S2.
     */
    public final void commitNotes() {
        if (this.notes != null) {
            this.undoStack.add(this.notes);
        }
        this.redoStack.clear();
        this.notes = NoteUtils.copyNotes(this.noteRoll.getNotes());
        this.updateUndoRedo();
    }

    public final int getGridTicks() {
        // Clamps gridIndex into 0..length-1, so an out-of-range index returns an end value instead
        // of throwing; for example -2 gives 480 and 9 gives the last entry.
        int index = Math.min(this.gridTicks.length - 1, Math.max(0, this.gridIndex));
        return this.gridTicks[index];
    }

    public final void setDeleteEnabled(boolean enabled) {
        this.deleteButton.setEnabled(enabled);
        this.deleteButton.setAlpha(enabled ? 1.0F : 0.4F);
    }

    public final void show(ArrayList notesSrc, int beatsPerMeasure, int ticksPerBeat, double tempo, boolean allowDeletedPitches, boolean allowOverlap) {
        this.stopPlayback();
        this.tempo = tempo;
        this.allowOverlap = allowOverlap;
        // A ticksPerBeat of zero or less becomes 1, which keeps the measure length positive; then
        // 1 / 3 and 1 / 6 both truncate to 0.
        int safeTicksPerBeat = Math.max(1, ticksPerBeat);
        this.gridTicks = new int[] { 480, 240, 120, safeTicksPerBeat / 3, safeTicksPerBeat / 6 };

        for (int i = 0; i < this.gridTicks.length; i++) {
            this.gridLabels[i].setText(NoteUtils.durationLabel(this.gridTicks[i]));
        }

        SharedPreferences prefs = this.context.getSharedPreferences("scorecreator", 0);
        // The stored grid is matched by value, with 240 as the default; if nothing matches, the
        // index stays 1. If several entries match, the last one wins: ticksPerBeat 360 gives {480,
        // 240, 120, 120, 60}, and a stored 120 selects index 3.
        int savedGrid = prefs.getInt(KEY_GRID_TICKS, 240);
        this.gridIndex = 1;

        for (int i = 0; i < this.gridTicks.length; i++) {
            if (this.gridTicks[i] == savedGrid) {
                this.gridIndex = i;
            }
        }

        FormViewUtils.setSegmentSelected(this.gridLabels[this.gridIndex], this.gridLabels);
        // The grid size is applied before the notes load and again after, so it is in force
        // whatever setNotesWithGrid changes.
        this.noteRoll.setGridTicks(this.getGridTicks());
        // Measure length is max(1, beatsPerMeasure) × ticks per beat; for example 4 beats at 480
        // ticks gives 1920.
        this.noteRoll.setNotesWithGrid(notesSrc, Math.max(1, beatsPerMeasure) * safeTicksPerBeat, safeTicksPerBeat, allowDeletedPitches);
        this.noteRoll.setGridTicks(this.getGridTicks());
        this.setDeleteEnabled(false);
        // Loading starts a new history: both stacks are emptied and the loaded notes become the
        // base snapshot.
        this.undoStack.clear();
        this.redoStack.clear();
        this.notes = NoteUtils.copyNotes(this.noteRoll.getNotes());
        this.updateUndoRedo();
    }

    /**
     * The playhead (-1) and the Play label are reset even when no player has been created.
     */
    public final void stopPlayback() {
        if (this.player != null) {
            this.player.stopPlayback();
        }

        this.noteRoll.setPlayheadTick(-1.0);
        String play = this.context.getString(R.string.record_audio_play);
        this.playButton.setText(play);
    }

    /**
     * Each button is enabled only when its stack is non-empty, and is dimmed to 0.35 alpha when
     * the stack is empty.
     */
    public final void updateUndoRedo() {
        boolean undoAvailable = !this.undoStack.isEmpty();
        this.undoButton.setEnabled(undoAvailable);
        this.undoButton.setAlpha(this.undoStack.isEmpty() ? 0.35F : 1.0F);
        boolean redoAvailable = !this.redoStack.isEmpty();
        this.redoButton.setEnabled(redoAvailable);
        this.redoButton.setAlpha(this.redoStack.isEmpty() ? 0.35F : 1.0F);
    }
}
