/*
 * Builds a piano-roll editor dialog for one clip of a track and inflates it into the parent. The
 * constructor wires the grid labels, note editor, velocity bar and buttons to listener objects
 * that carry this dialog and an action number. It then restores the saved snap grid and loads the
 * clip's notes into a NoteEditorView with the clip's range selected. Undo and redo keep lists of
 * note snapshots, with lastSnapshot as the current state. pushUndoState must be called after each
 * edit for undo to see it.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.ui3.LayoutChangeListener;
import app.model.CallbackAdapter;
import app.model.Clip;
import app.model.ClipLayout;
import app.model.Instrument;
import app.model.Score;
import app.model.Track;
import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import app.ui4.ClickHandler;
import app.ui4.MultiClickListener;
import app.ui4.SeekBarListener2;
import app.util.ListUtils;
import app.view.FormViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import layout.NoteEditorView;
import app.model.DispatchAdapter;

public final class MidiRollDialog {

   public final Context context;
   public final ViewGroup parent;
   public final View rollView;
   public final View dialogView;
   public final NoteEditorView noteEditor;
   public final SeekBar velocitySeekBar;
   public final TextView velocityLabel;
   public RecordedNotesPlayer listenPlayer;

   /**
    * Layout of the clip within the song. It supplies beatTicks, offset, startBar, resolution and
    * the notes to render.
    */
   public final ClipLayout rollSettings;
   public final Track track;
   public final Clip clip;
   /**
    * Five snap sizes in ticks. The first three are fixed. The last two are beatTicks / 3 and
    * beatTicks / 6, so a beatTicks of 480 gives 160 and 80.
    */
   public final int[] gridTicks;

   /** Snap-grid option labels. */
   public final TextView[] gridLabels = new TextView[5];

   /** Currently chosen index into {@link #gridTicks}. */
   public int gridIndex = 1;

   public final Button listenButton;
   public final Button deleteButton;
   public final ImageButton undoButton;
   public final ImageButton redoButton;
   public final ImageButton selectButton;
   public boolean listening;
   public final LayoutChangeListener layoutChangeListener;
   public final Random random = new Random();
   /** Undo/redo history, kept as snapshots of the editor's notes. */
   public final ArrayList undoStack = new ArrayList();
   public final ArrayList redoStack = new ArrayList();
   /** Copy of the editor's notes as of the last recorded change. */
   public List lastSnapshot;

   public MidiRollDialog(ViewGroup parent, Track track, Clip clip, Score song,
                  TaskRequestListener listener) {
      context = parent.getContext();
      this.parent = parent;
      this.track = track;
      this.clip = clip;

      rollSettings = new ClipLayout(track, clip, song);
      rollView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_midi_clip_piano_roll,
                  parent, false);
      dialogView = ListUtils.addMatchParent(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            parent, rollView, R.id.loMidiRollDialog);

      // The label view ids, gridTicks and labelTexts are matched by index 0 to 4.
      int[] labels = {R.id.lblMidiRollGrid0, R.id.lblMidiRollGrid1,
            R.id.lblMidiRollGrid2, R.id.lblMidiRollGrid3, R.id.lblMidiRollGrid4};
      gridTicks = new int[5];
      gridTicks[0] = 240;
      gridTicks[1] = 120;
      gridTicks[2] = 60;
      gridTicks[3] = rollSettings.beatTicks / 3;
      gridTicks[4] = rollSettings.beatTicks / 6;

      String[] labelTexts = new String[5];
      labelTexts[0] = "1/8";
      labelTexts[1] = "1/16";
      labelTexts[2] = "1/32";
      // The two beat-derived sizes are labelled from their tick values, while the fixed ones use
      // literal fractions.
      labelTexts[3] = NoteUtils.durationLabel(gridTicks[3]);
      labelTexts[4] = NoteUtils.durationLabel(gridTicks[4]);

      for (int i=0; i<gridLabels.length; i++) {
         gridLabels[i] = rollView.findViewById(labels[i]);
         gridLabels[i].setText(labelTexts[i]);
         gridLabels[i].setOnClickListener(new MultiClickListener(i,
               labels.length, this));
      }

      noteEditor = rollView.findViewById(R.id.midiRollEditor);
      noteEditor.setStartTickLimiter(new DispatchAdapter(this,
            21));
      noteEditor.setListener(new app.score.CallbackAdapter(this,
            3));

      velocitySeekBar = rollView.findViewById(R.id.sbMidiRollVelocity);
      velocityLabel = rollView.findViewById(R.id.lblMidiRollVelocity);
      velocitySeekBar.setOnSeekBarChangeListener(new SeekBarListener2(this,
            6));

      listenButton = rollView.findViewById(R.id.btnMidiRollListen);
      listenButton.setOnClickListener(new EditorActionListener3(this,
            3));

      View quantize = rollView.findViewById(R.id.btnMidiRollQuantize);
      quantize.setOnClickListener(new EditorActionListener3(this,
            4));

      View humanize = rollView.findViewById(R.id.btnMidiRollHumanize);
      humanize.setOnClickListener(new EditorActionListener3(this,
            5));

      deleteButton = rollView.findViewById(R.id.btnMidiRollDelete);
      deleteButton.setOnClickListener(new EditorActionListener3(this,
            6));

      undoButton = rollView.findViewById(R.id.btnMidiRollUndo);
      undoButton.setOnClickListener(new EditorActionListener3(this,
            7));
      redoButton = rollView.findViewById(R.id.btnMidiRollRedo);
      redoButton.setOnClickListener(new EditorActionListener3(this,
            0));

      selectButton = rollView.findViewById(R.id.btnMidiRollSelect);
      selectButton.setOnClickListener(new EditorActionListener3(this,
            1));

      View cancel = rollView.findViewById(R.id.btnCancelMidiRoll);
      cancel.setOnClickListener(new EditorActionListener3(this,
            2));

      View ok = rollView.findViewById(R.id.btnOkMidiRoll);
      ok.setOnClickListener(new ClickHandler(13, this, listener));

      layoutChangeListener = new LayoutChangeListener(this,
            17);
      parent.addOnLayoutChangeListener(layoutChangeListener);

      // Preferences store the tick value, not the index, so the index is found by matching. With
      // no match, the index stays 1 (120 ticks). With duplicates the last match wins: for example,
      // a beatTicks of 720 makes entry 3 equal 240, so a saved 240 selects index 3.
      SharedPreferences sp = context.getSharedPreferences(
            "scorecreator", Context.MODE_PRIVATE);
      int savedGrid = sp.getInt("midiRoll.gridTicks", gridTicks[1]);
      gridIndex = 1;
      for (int i=0; i<gridTicks.length; i++) {
         if (gridTicks[i] == savedGrid) gridIndex = i;
      }
      FormViewUtils.setSegmentSelected(gridLabels[gridIndex], gridLabels);

      // The grid is set again after the notes are loaded, so the chosen snap is the last grid
      // value applied to the editor.
      noteEditor.setGridTicks(currentGridTicks());
      noteEditor.setFirstMeasureNumber(rollSettings.startBar);
      // The roll editor is given at least the clip's full length of canvas.
      noteEditor.setMinimumTicks(rollSettings.offset
            + (int)rollSettings.clip.length);
      // Highlight the whole clip as the selected region.
      int selStart = rollSettings.offset;
      int selEnd = (int)rollSettings.clip.length + selStart;
      noteEditor.selectionStartTick = selStart;
      noteEditor.selectionEndTick = selEnd;
      noteEditor.invalidate();
      // For drum tracks, the distinct pitches used by the clip are collected and passed to the row
      // labeler.
      if (track.instrument == Instrument.DRUM) {
         HashSet pitches = new HashSet();
         for (Object note : rollSettings.buildRenderNotes()) {
            pitches.add(((Note)note).pitch);
         }
         noteEditor.setRowLabel(new CallbackAdapter(10, this, pitches));
      }
      noteEditor.setNotesWithGrid(rollSettings.buildRenderNotes(),
            rollSettings.resolution, rollSettings.beatTicks, false);
      noteEditor.setGridTicks(currentGridTicks());

      // Passing null starts with the velocity bar disabled, the readout showing an en-dash and the
      // bar set to the 80 default.
      updateVelocityControls(null);

      // Start with an empty history and a snapshot of the loaded notes.
      undoStack.clear();
      redoStack.clear();
      // The loaded notes become the baseline. The first pushUndoState moves them onto the undo
      // stack.
      lastSnapshot = NoteUtils.copyNotes(noteEditor.getNotes());
      updateUndoRedoButtons();
   }

   /**
    * Records a change: pushes the previous snapshot onto the undo stack,
    * clears the redo stack and snapshots the editor's current notes.
    */
   public final void pushUndoState() {
      // Call this after the editor's notes have changed. Starting from A, an edit to B followed by
      // a push gives undo [A] and lastSnapshot B. A null snapshot is not pushed.
      if (lastSnapshot != null) undoStack.add(lastSnapshot);
      // A fresh edit invalidates anything that was undone, so redo is emptied.
      redoStack.clear();
      lastSnapshot = NoteUtils.copyNotes(noteEditor.getNotes());
      updateUndoRedoButtons();
   }

   /**
    * Clamps gridIndex into 0 to 4, so -1 gives 240 and 9 gives beatTicks / 6.
    */
   public final int currentGridTicks() {
      return gridTicks[Math.min(gridTicks.length - 1,
            Math.max(0, gridIndex))];
   }

   /**
    * Width used before the parent has a measured width, and passed to fitWidth afterwards.
    */
   private static final float MIN_WIDTH_DP = 900;

   public final void updateWidth() {
      float density =
            context.getResources().getDisplayMetrics().density;
      // Once the parent has been laid out, fit the dialog to its width.
      int parentWidth = parent.getWidth();
      // Before layout the parent width is 0 and the dialog uses 900dp in pixels. After layout,
      // ListUtils.fitWidth works out the width from the density, 32, the parent width and that
      // default.
      int availableWidth = Math.round(MIN_WIDTH_DP * density);
      if (parentWidth > 0) {
         availableWidth = ListUtils.fitWidth(density, 32, parentWidth,
               availableWidth);
      }
      ViewGroup.LayoutParams lp = dialogView.getLayoutParams();
      // Setting layout params requests a new layout, so they are replaced only when the width
      // actually differs.
      if (lp.width != availableWidth) {
         lp.width = availableWidth;
         dialogView.setLayoutParams(lp);
      }
   }

   /**
    * Syncs the velocity row to the given note: the seekbar shows its
    * velocity (default 80 when none is set), the readout echoes that number
    * (or an en-dash when there is no note), and the seekbar is disabled when
    * there is no note. The delete button is enabled only while notes are
    * selected.
    */
   public final void updateVelocityControls(Note note) {
      boolean anySelected = (note != null);
      velocitySeekBar.setEnabled(anySelected);
      velocitySeekBar.setAlpha(anySelected ? 1f : 0.4f);
      // A velocity of 0 or less counts as unset and shows the 80 default.
      int velocity = 80;
      if (anySelected && note.velocity > 0) {
         velocity = note.velocity;
      }
      // Progress is the velocity minus 1, so velocity 80 is progress 79 and velocity 1 is progress
      // 0.
      velocitySeekBar.setProgress(velocity - 1);
      velocityLabel.setText(anySelected ? String.valueOf(velocity)
            : "–");
      // The delete button follows the editor's selection, not the note argument.
      boolean hasSelection = !noteEditor.getSelectedNotes().isEmpty();
      deleteButton.setEnabled(hasSelection);
      deleteButton.setAlpha(hasSelection ? 1f : 0.4f);
   }

   /** Stops in-roll playback (if any) and restores the Listen button label. */
   public final void stopListening() {
      if (listenPlayer != null) listenPlayer.stopPlayback();
      noteEditor.setPlayheadTick(-1.0);
      listenButton.setText(context.getString(R.string.piano_roll_listen));
   }

   /** Syncs the undo/redo buttons' enabled state and alpha with the stacks. */
   public final void updateUndoRedoButtons() {
      undoButton.setEnabled(!undoStack.isEmpty());
      // Disabled history buttons are dimmed to 0.35, while the velocity bar and delete button use
      // 0.4.
      undoButton.setAlpha(undoStack.isEmpty() ? 0.35f : 1f);
      redoButton.setEnabled(!redoStack.isEmpty());
      redoButton.setAlpha(redoStack.isEmpty() ? 0.35f : 1f);
   }


}
