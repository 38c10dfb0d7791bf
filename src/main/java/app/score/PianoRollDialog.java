/*
 * Builds the piano-roll overlay dialog from its layout and wires each control to a listener object
 * that holds this dialog and a numeric id. Editing uses snapshot undo: currentNotes is the last
 * committed note list, commitNotes pushes it onto undoStack, and the undo and redo buttons follow
 * the two stacks through updateUndoRedo. Helpers keep the velocity bar in step with the selected
 * note, stop playback, and fit the dialog's width to its parent when the parent's layout changes.
 * clampTick limits a note's start to a window around the tick stored for its grid index.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.model.Staff;
import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import app.ui3.LayoutChangeListener;
import app.ui4.MultiClickListener;
import app.ui4.SeekBarListener2;
import app.ui4.SongEditingRefresher;
import app.util.ListUtils;
import layout.NoteEditorView;
import app.model.DispatchAdapter;

public final class PianoRollDialog {

	/**
	 * Widest the dialog may be, in dp, before fitting to the parent.
	 */
	private static final int MAX_DIALOG_WIDTH_DP = 900;

	public final View dialogView;
	public final View dialogContainer;

	/**
	 * One label per grid preset; each is wired with its own index.
	 */
	public final TextView gridLabels[] = new TextView[5];

	public final NoteEditorView noteEditor;

	public final SeekBar velocitySeekBar;
	public final TextView velocityLabel;

	public final ImageButton undoButton;
	public final ImageButton redoButton;
	public final ImageButton selectButton;
	public final Button listenButton;

	public final Context context;
	public final Random random = new Random();
	public ArrayList <Note> pendingNotes = new ArrayList <Note> ();


	public Staff selectedNote;
	public List chords = new ArrayList();
	/**
	 * Centre tick for each grid index, read by clampTick; empty until filled.
	 */
	public int tickPositions[] = new int[0];
	public final HashMap cache = new HashMap ();
	public double pixelsPerBeat = 100;
	/**
	 * Index into gridTicks; the default 1 selects 60 ticks.
	 */
	public int gridIndex = 1;

	/**
	 * Last committed note list; null until the first commit.
	 */
	public List<Note> currentNotes;
	public boolean hasChanges;
	/**
	 * Earlier snapshots; redoStack holds snapshots undone since the last commit.
	 */
	public final java.util.ArrayList<java.util.List<Note>> undoStack = new java.util.ArrayList<java.util.List<Note>>();
	public final java.util.ArrayList<java.util.List<Note>> redoStack = new java.util.ArrayList<java.util.List<Note>>();
	public RecordedNotesPlayer playback;

	/**
	 * Tick sizes of the five grid presets, matching the five grid labels.
	 */
	public int[] gridTicks = {120, 60, 30, 160, 80};

	public PianoRollDialog(ViewGroup dialogContainerRoot, final SongEditingRefresher callback) {
		context = dialogContainerRoot.getContext();

		final LayoutInflater li = LayoutInflater.from(context);
		dialogView = li.inflate(R.layout.dialog_staff_piano_roll, dialogContainerRoot, false);
		dialogContainer = ListUtils.setOverlayDialog(-1, -1, dialogContainerRoot, dialogView, R.id.loPianoRollDialog);

		for(int i = 0; i < 5; i++){
			gridLabels[i] = (TextView)dialogView.findViewById(
					new int[]{R.id.lblPianoRollGrid0, R.id.lblPianoRollGrid1, R.id.lblPianoRollGrid2,
							R.id.lblPianoRollGrid3, R.id.lblPianoRollGrid4}[i]);
			// Each label shares the value 7 and differs only by its index i.
			gridLabels[i].setOnClickListener(new MultiClickListener(i, 7, this));
		}
		noteEditor = (NoteEditorView)dialogView.findViewById(R.id.pianoRollEditor);
		noteEditor.setPitchLocked(true);
		noteEditor.setFixedNotes(true);
		// Start-tick limiting and editor events are routed back to this dialog through adapter
		// objects.
		noteEditor.setStartTickLimiter(new DispatchAdapter(this, 23));
		noteEditor.setListener(new CallbackAdapter(this, 4));

		velocitySeekBar = (SeekBar)dialogView.findViewById(R.id.sbPianoRollVelocity);
		velocityLabel = (TextView)dialogView.findViewById(R.id.lblPianoRollVelocity);
		velocitySeekBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 8));

		listenButton = (Button)dialogView.findViewById(R.id.btnPianoRollListen);
		listenButton.setOnClickListener(new EditorActionListener(this, 1));

		dialogView.findViewById(R.id.btnPianoRollQuantize)
				.setOnClickListener(new EditorActionListener(this, 2));
		dialogView.findViewById(R.id.btnPianoRollHumanize)
				.setOnClickListener(new EditorActionListener(this, 3));
		dialogView.findViewById(R.id.btnPianoRollReset)
				.setOnClickListener(new EditorActionListener(this, 4));

		undoButton = (ImageButton)dialogView.findViewById(R.id.btnPianoRollUndo);
		undoButton.setOnClickListener(new EditorActionListener(this, 5));
		redoButton = (ImageButton)dialogView.findViewById(R.id.btnPianoRollRedo);
		redoButton.setOnClickListener(new EditorActionListener(this, 6));
		selectButton = (ImageButton)dialogView.findViewById(R.id.btnPianoRollSelect);
		selectButton.setOnClickListener(new EditorActionListener(this, 0));

		dialogView.findViewById(R.id.btnCancelPianoRoll)
				.setOnClickListener(new ExportClickListener(this, callback, 0));
		dialogView.findViewById(R.id.btnOkPianoRoll)
				.setOnClickListener(new ExportClickListener(this, callback, 1));

		// Layout changes on the root container are sent to a listener built with this dialog.
		dialogContainerRoot.addOnLayoutChangeListener(new LayoutChangeListener(this, 20));
		// Starts with no selection, and with undo and redo disabled because both stacks are empty.
		updateVelocityUi(null);
		updateUndoRedo();
	}

	/**
	 * Integer division drops the low six bits, e.g. flags 130 gives grid index 2.
	 */
	public static int gridIndexOf(Note note) {
		return note.flags / 64;
	}

	/**
	 * The previous snapshot is pushed only when one exists, so the first commit creates no undo
	 * step; redo is cleared because a new edit starts a new history.
	 */
	public final void commitNotes() {
		if (currentNotes != null) undoStack.add(currentNotes);
		redoStack.clear();
		currentNotes = NoteUtils.copyNotes(noteEditor.getNotes());
		updateUndoRedo();
	}

	/**
	 * gridIndex is clamped to the array, e.g. 7 reads index 4 (80 ticks) and -2 reads index 0 (120
	 * ticks).
	 */
	public final int currentGridTicks() {
		final int presetCount = gridTicks.length;
		return gridTicks[Math.min(presetCount - 1, Math.max(0, gridIndex))];
	}

	/**
	 * Width starts at 900 dp in pixels, e.g. 1800 px at density 2, and is fitted through
	 * ListUtils.fitWidth with 32 dp only once the parent has a width; the parent must be a View.
	 * Layout params are set only when the width differs, so an unchanged width requests no new
	 * layout.
	 */
	public final void updateWidth() {

		final float density = context.getResources().getDisplayMetrics().density;
		final int parentWidth = ((View)dialogView.getParent()).getWidth();
		int width = Math.round(MAX_DIALOG_WIDTH_DP * density);
		if (parentWidth > 0) width = ListUtils.fitWidth(density, 32.0F, parentWidth, width);

		final View host = dialogContainer;

		ViewGroup.LayoutParams layoutParams = host.getLayoutParams();
		if (layoutParams.width != width) {
			layoutParams.width = width;
			host.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The result stays within 480 ticks of the note's centre tick, with the lower bound floored at
	 * 0. E.g. centre 960: tick 2000 gives 1440 and tick 100 gives 480; centre 0 with tick -50
	 * gives 0. An out-of-range grid index uses centre 0.
	 */
	public final int clampTick(Note note, int tick) {
		final int gridIndex = gridIndexOf(note);
		int center;
		if (gridIndex > -1 && gridIndex < tickPositions.length) {
			center = tickPositions[gridIndex];
		} else {
			center = 0;
		}

		int quarter = 480;
		int min = center - quarter;
		min = Math.max(min, 0);
		int max = quarter + center;
		max = Math.max(min, Math.min(max, tick));
		return max;
	}

	/**
	 * With no selected note the bar is disabled, dimmed to 0.4 and labelled with a dash; a
	 * velocity of 0 or less falls back to 63.
	 */
	public final void updateVelocityUi(Note firstSelection) {
		final boolean hasSelection = firstSelection != null;
		velocitySeekBar.setEnabled(hasSelection);
		velocitySeekBar.setAlpha(hasSelection ? 1f : 0.4f);
		int velocity = hasSelection ? firstSelection.velocity : 63;
		if (velocity <= 0) velocity = 63;

		// The bar is zero-based, so velocity 64 sets progress 63.
		velocitySeekBar.setProgress(velocity - 1);
		final String velocityText = (firstSelection == null)
				? "\u2013"
				: String.valueOf(velocity);
		velocityLabel.setText(velocityText);
	}

	/**
	 * Clears the playhead with -1 and resets the button text even when nothing is playing.
	 */
	public final void stopListening() {
		if (playback != null) playback.stopPlayback();
		noteEditor.setPlayheadTick(-1.0);
		final String listenText = context.getString(R.string.piano_roll_listen);
		listenButton.setText(listenText);
	}

	/**
	 * Each button is enabled only when its stack has entries, and dimmed to 0.35 otherwise.
	 */
	public final void updateUndoRedo() {

		final boolean hasUndo = !undoStack.isEmpty();
		undoButton.setEnabled(hasUndo);
		undoButton.setAlpha(hasUndo ? 1f : 0.35f);

		final boolean hasRedo = !redoStack.isEmpty();
		redoButton.setEnabled(hasRedo);
		redoButton.setAlpha(hasRedo ? 1f : 0.35f);
	}

}
