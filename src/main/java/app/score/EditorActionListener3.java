/*
 * Carries out one of eight piano-roll commands for a MidiRollDialog, chosen by the action code
 * fixed at construction: redo, toggling select mode, closing the roll view, starting or stopping
 * preview playback, quantizing, humanizing, deleting the selection, and undo. Undo and redo move
 * whole note-list snapshots between the dialog's undoStack and redoStack. Before a snapshot is
 * restored, a copy of the current notes is pushed onto the other stack. Most commands call
 * stopListening first, so preview playback is stopped before the notes change. Quantize and
 * humanize edit the editor's notes in place, then refresh the layout and call pushUndoState.
 */
package app.score;

import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.model.ClipLayout;
import app.model.Instrument;
import app.model.Track;
import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import layout.NoteEditorView;

/**
 * Action 0 is redo, 1 select-mode toggle, 2 close, 3 preview, 4 quantize, 5 humanize, 6 delete;
 * any other value runs undo.
 */
public final class EditorActionListener3 implements View.OnClickListener {

    public final MidiRollDialog host;
    public final int action;

    public EditorActionListener3(MidiRollDialog host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                MidiRollDialog panel = host;
                NoteEditorView editor = panel.noteEditor;
                ArrayList redoStack = panel.redoStack;
                // With an empty redo stack the click does nothing, and playback is not stopped.
                if (!redoStack.isEmpty()) {
                    panel.stopListening();
                    // The current notes are copied onto the undo stack before being replaced, so a
                    // later undo can bring them back.
                    panel.undoStack.add(NoteUtils.copyNotes(editor.getNotes()));
                    List snapshot = (List) redoStack.remove(redoStack.size() - 1);
                    // The restored list becomes both the editor's notes and the dialog's
                    // lastSnapshot; the velocity controls are cleared because no note is selected
                    // afterwards.
                    editor.setNotes(panel.lastSnapshot = snapshot);
                    panel.updateVelocityControls(null);
                    panel.updateUndoRedoButtons();
                }

                return;
            }

            case 1: {
                MidiRollDialog panel = host;
                NoteEditorView editor = panel.noteEditor;
                boolean newMode = !editor.selectMode;
                editor.setSelectMode(newMode);
                panel.selectButton.setSelected(editor.selectMode);
                return;
            }

            case 2: {
                MidiRollDialog panel = host;
                panel.stopListening();
                ViewGroup parent = panel.parent;
                parent.removeOnLayoutChangeListener(panel.layoutChangeListener);
                parent.removeView(panel.rollView);
                return;
            }

            case 3: {
                MidiRollDialog panel = host;
                ClipLayout settings = panel.rollSettings;
                Track clip = panel.track;
                RecordedNotesPlayer player = panel.listenPlayer;
                // Acts as a toggle: a click while playing stops, any other click starts playback.
                if (player != null && player.playing) {
                    panel.stopListening();
                } else {
                    // The player is created on the first start only, with a
                    // PlaybackController(panel, 1) as its listener, and reused on later clicks.
                    if (player == null) {
                        player = panel.listenPlayer = new RecordedNotesPlayer();
                        player.listener = new PlaybackController(panel, 1);
                    }

                    int transpose;
                    if (clip.instrument == Instrument.DRUM) {
                        transpose = 1;
                    } else {
                        transpose = 0;
                    }

                    panel.listenPlayer.configureSynth(clip);
                    // Drum clips play unshifted; other clips add clip and track transpose, e.g.
                    // note 60 with clip +2 and track -14 plays at 48, while note 120 with a +12
                    // shift is clamped from 132 to 127.
                    int pitchShift;
                    if (transpose == 0) {
                        pitchShift = panel.clip.transpose;
                        pitchShift += panel.track.transpose;
                    } else {
                        pitchShift = 0;
                    }

                    ArrayList playNotes = new ArrayList();
                    List notes = panel.noteEditor.getNotes();
                    Iterator iterator = notes.iterator();

                    while (iterator.hasNext()) {
                        Note note = (Note) iterator.next();
                        // Playback uses copies, so the editor's notes keep their own pitch, tick
                        // and velocity.
                        Note copy = note.copy();
                        int pitch = note.pitch + pitchShift;
                        copy.pitch = Math.max(0, Math.min(127, pitch));
                        // Ticks are made relative to the roll offset, so a note at the offset
                        // starts at tick 0.
                        copy.tick = note.tick - settings.offset;
                        // A velocity of zero or below is played as 80.
                        copy.velocity = note.velocity > 0 ? note.velocity : 80;
                        playNotes.add(copy);
                    }

                    // The button text switches to the stop label only when startPlayback reports
                    // success.
                    if (panel.listenPlayer.startPlayback(playNotes, settings.zoom)) {
                        panel.listenButton.setText(panel.context.getString(R.string.record_audio_stop_playing));
                    }
                }

                return;
            }

            case 4: {
                MidiRollDialog panel = host;
                panel.stopListening();
                ClipLayout settings = panel.rollSettings;
                NoteEditorView editor = panel.noteEditor;
                List notes = editor.getNotes();
                int size = panel.currentGridTicks();
                // The grid size is floored at 1, so the division below never divides by zero.
                int gridTicks = Math.max(1, size);
                Iterator iterator = notes.iterator();

                // Snap each note to the nearest grid step, measured from the clip offset.
                while (iterator.hasNext()) {
                    Note note = (Note) iterator.next();
                    int start = note.tick - settings.offset;
                    double quantizedSteps = (double) (start) / gridTicks;
                    // Example with offset 0 and grid 120: tick 170 gives 1.417 steps and rounds to
                    // 120, while tick 190 gives 1.583 steps and rounds to 240.
                    int quantizedTick = (int) Math
                        .round(quantizedSteps) * gridTicks + settings.offset;
                    // The snapped tick passes through clampPitch before it is stored.
                    note.tick = settings.clampPitch(quantizedTick);
                }

                editor.refreshLayout();
                // The undo state is pushed after all notes are moved, so one undo reverts the
                // whole quantize.
                panel.pushUndoState();
                return;
            }

            case 5: {
                MidiRollDialog panel = host;
                panel.stopListening();
                ClipLayout settings = panel.rollSettings;
                NoteEditorView editor = panel.noteEditor;
                List notes = editor.getNotes();
                Random random = panel.random;
                // Notes that start together share one random shift.
                HashMap chordShifts = new HashMap();

                Iterator iterator = notes.iterator();

                while (iterator.hasNext()) {
                    Note note = (Note) iterator.next();
                    Integer chordShift = (Integer) chordShifts.get(note.tick);
                    if (chordShift == null) {
                        // nextInt(61) - 30 gives a shift from -30 to +30 ticks inclusive; the
                        // lookup uses each note's tick before it is moved.
                        chordShift = Integer.valueOf(random.nextInt(61) - 30);
                        chordShifts.put(note.tick, chordShift);
                    }

                    int offset = note.tick + chordShift;
                    note.tick = settings.clampPitch(offset);
                    // Example: velocity 120 with a random +10 gives 130, which is clamped to 127;
                    // a nonpositive velocity starts from 80, and the result never drops below 1.
                    int velocity = note.velocity > 0 ? note.velocity : 80;
                    velocity += random.nextInt(25) - 12;
                    note.velocity = Math.max(1, Math.min(127, velocity));
                }

                editor.refreshLayout();
                // The velocity controls are reloaded from the selected note because humanizing may
                // have changed its velocity.
                panel.updateVelocityControls(editor.getSelectedNote());
                panel.pushUndoState();
                return;
            }

            case 6: {
                MidiRollDialog panel = host;
                panel.stopListening();
                // Deletion is left entirely to the editor; this case records no undo state itself.
                panel.noteEditor.deleteSelection();
                return;
            }

            default: {
                MidiRollDialog panel = host;
                NoteEditorView editor = panel.noteEditor;
                ArrayList undoStack = panel.undoStack;
                // Undo mirrors redo: the current notes go onto the redo stack and the newest undo
                // snapshot is restored.
                if (!undoStack.isEmpty()) {
                    panel.stopListening();
                    panel.redoStack.add(NoteUtils.copyNotes(editor.getNotes()));
                    List snapshot = (List) undoStack.remove(undoStack.size() - 1);
                    editor.setNotes(panel.lastSnapshot = snapshot);
                    panel.updateVelocityControls(null);
                    panel.updateUndoRedoButtons();
                }
            }
        }
    }
}
