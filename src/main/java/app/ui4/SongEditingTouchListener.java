/*
 * Routes touches from the song editing screen's keypads, segment controls, steppers and chord grid
 * into score edits and into the input defaults that later note entry uses. Each instance gets a
 * fixed handlerIndex and keeps no state of its own. It reads and writes fields of the shared
 * SongEditingActivity and its ScoreLayout editState, so listeners on different views affect each
 * other only through that state. Score changes are built as step or command objects, run with
 * play(), then passed to editState.executeCommand. Touch positions become key or cell indexes
 * through density-scaled dp bands or view layout widths, then are clamped to the last key.
 */
package app.ui4;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.action.AbstractStep;
import app.edit.AccompanimentCommand;
import app.edit.EditCommand;
import app.edit.ListEditCommand;
import app.model.Accidental;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.DrumMap;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.support.DismissClickListener;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.ScoreLayout;
import app.view.FormViewUtils;
import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.NotesEditingActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import app.util.ListUtils;
import app.licensing.Licensing;
import editor.ops.SortComparator;
import editor.ops.ValueUpdate;
import score.edit.ChangeNoteAction;
import score.edit.NoteEditAction;
import score.edit.ReplaceAction;
import app.chord.ChordSymbolAddCommand;
import app.chord.ChordSymbolEditCommand;
import app.chord.ChordSymbolRemoveCommand;
import v4.TextBuilder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One listener type serves many views. handlerIndex picks the branch. Finger-down does
 * the work and finger-up clears highlights or commits queued input. Most branches
 * return true to consume the event.
 */
public final class SongEditingTouchListener implements View.OnTouchListener {
    /**
     * Fixed at construction and read only by onTouch. Values 0 to 16 reach their own case; every
     * other value, negative ones included, falls to the default grace-note branch.
     */
    public final int handlerIndex;
    /**
     * The only route to shared state. Each handler either caches it in a local or reads the field
     * directly, with the same effect.
     */
    public final SongEditingActivity activity;

    /**
     * i becomes handlerIndex unchanged, so an instance built with 3 always runs onNoteKeypadTouch,
     * and one built with 17 or 99 runs the default branch.
     */
    public SongEditingTouchListener(SongEditingActivity activity, int i) {
        this.handlerIndex = i;
        this.activity = activity;
    }

    /**
     * Works out the note to annotate the same way onNoteKeypadTouch does: first
     * editState.currentVoice with anchorNote, otherwise the single note of a lone selected
     * non-rest chord. When both the note and its chord are found, the edit panel is swapped for
     * hiddenRow, where the finger keypad handled by onNoteKeypadTouch lives. Returns true on every
     * path.
     */
    private final boolean onFingerNumberTouch(View view, MotionEvent motionEvent) {
        final SongEditingActivity activity = this.activity;
        // This runs before the action test, so every event paints the highlight. On ACTION_UP it
        // is painted and then immediately reset to defaultColor below, which leaves the label
        // plain after release.
        activity.fingerKeyLabel.setBackgroundColor(activity.highlightColor2);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ScoreLayout editState = activity.editState;
            Note selectedNote = editState.currentVoice;
            Chord chord = editState.anchorNote;
            // The fallback applies only when there is no current voice. A current voice whose
            // anchorNote is null therefore blocks the fallback, and the check below then does
            // nothing.
            if (selectedNote == null && editState.selectedNotes.size() == 1) {
                Chord firstChord = (Chord) activity.editState.selectedNotes.get(0);
                boolean isRest = firstChord.isRest();
                ArrayList notes = firstChord.notes;
                if (!isRest && notes.size() == 1) {
                    selectedNote = (Note) notes.get(0);
                    chord = firstChord;
                }
            }

            // If no note is found, the touch only changes the label colour. No panel is shown and
            // no toast appears.
            if (selectedNote != null && chord != null) {
                activity.showEditPanel(false);
                activity.hiddenRow.setVisibility(View.VISIBLE);
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, activity.getString(R.string.add_finger_numbers), 0).show();
                return true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            activity.fingerKeyLabel.setBackgroundColor(activity.defaultColor);
        }

        return true;
    }

    /**
     * Maps a touch on a 6-by-3 keypad to keyIndex = column + 6 × row, which ranges from 0 to 17,
     * and turns that key into a text edit on the target note. Example at density 2: x = 250 gives
     * (250 − 4) / 108 = 2.27, so column 2. y = 100 lies between 88 and 172, so row 1, and keyIndex
     * is 8.
     */
    private final boolean onNoteKeypadTouch(View view, MotionEvent motionEvent) {
        final SongEditingActivity activity = this.activity;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final String[] lineCountUnitaryText = SongEditingActivity.fingeringTexts;
            final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
            // Columns are 54 dp wide after a 2 dp left inset. Math.max stops a touch in the inset,
            // or left of it, from producing a negative column.
            int keyIndex = Math.max(0, (int) ((motionEvent.getX() - 2f * SongEditingActivity.density) / (SongEditingActivity.density * 54f)));
            // Caps the column at 5, so a touch past the sixth key still lands on the last column
            // of its row.
            keyIndex = Math.min(5, keyIndex);
            float y = locationOnCanvas.y;
            // The rows are tested from the bottom: y beyond 86 dp adds 12 and y beyond 44 dp adds
            // 6. A touch in the top band keeps its column number.
            if (y > 86f * SongEditingActivity.density) {
                keyIndex += 12;
            } else if (y > 44f * SongEditingActivity.density) {
                keyIndex = keyIndex + 6;
            }
            // Key 0 closes the finger row and returns to the edit panel. Keys 1 to 16 index
            // fingeringTexts at keyIndex - 1; key 17 ("Clear") clears the note's text.
            if (keyIndex == 0) {
                activity.hiddenRow.setVisibility(View.GONE);
                activity.showEditPanel(true);
            } else {
                // keyButtons is indexed by the full keyIndex from 1 to 17, so it needs at least 18
                // entries. Adding the button to keyLabelViews lets clearKeyHighlights reset it on
                // release.
                final TextView keyButton = (TextView) activity.keyButtons.get(keyIndex);
                keyButton.setBackgroundColor(activity.highlightColor2);
                activity.keyLabelViews.add(keyButton);
                final ScoreLayout scoreLayout = activity.editState;
                Note selectedNote = scoreLayout.currentVoice;
                Chord anchorNote = scoreLayout.anchorNote;
                // Same target rule as onFingerNumberTouch. It needs a current voice with an
                // anchor, or exactly one selected chord that is not a rest and holds a single
                // note.
                if (selectedNote == null && scoreLayout.selectedNotes.size() == 1) {
                    Chord firstChord = (Chord) activity.editState.selectedNotes.get(0);
                    boolean isRest = firstChord.isRest();
                    final ArrayList notes = firstChord.notes;
                    if (!isRest && notes.size() == 1) {
                        selectedNote = (Note) notes.get(0);
                        anchorNote = firstChord;
                    }
                }
                if (selectedNote != null && anchorNote != null) {
                    AbstractStep editStep;
                    // Keys fall into bands. Keys 1–6 use ChangeNoteAction with the trailing
                    // argument 0, keys 7–10 use it with 1, and keys 11–16 use ReplaceAction. Each
                    // takes fingeringTexts[keyIndex − 1], so key 8 passes entry 7 with argument 1.
                    if (keyIndex < 7) {
                        editStep = new ChangeNoteAction(activity.editState, anchorNote, selectedNote, lineCountUnitaryText[keyIndex - 1], 0);
                    } else if (keyIndex < 11) {
                        editStep = new ChangeNoteAction(activity.editState, anchorNote, selectedNote, lineCountUnitaryText[keyIndex - 1], 1);
                    } else if (keyIndex < 17) {
                        editStep = new ReplaceAction(activity.editState, anchorNote, selectedNote, lineCountUnitaryText[keyIndex - 1]);
                    } else {
                        // The last key handles one field per tap. It picks the first of text,
                        // label and comment that is non-empty and builds the matching constructor
                        // with null. A note holding both text and label therefore needs two taps
                        // to reach the label.
                        final String text = selectedNote.text;
                        if (text != null && text.length() > 0) {
                            editStep = new ChangeNoteAction(activity.editState, anchorNote, selectedNote, null, 0);
                        } else {
                            final String label = selectedNote.label;
                            if (label != null && label.length() > 0) {
                                editStep = new ChangeNoteAction(activity.editState, anchorNote, selectedNote, null, 1);
                            } else {
                                final String comment = selectedNote.comment;
                                if (comment != null && comment.length() > 0) {
                                    editStep = new ReplaceAction(activity.editState, anchorNote, selectedNote, null);
                                } else {
                                    // When all three fields are null or empty, the tap only
                                    // highlights the key.
                                    editStep = null;
                                }
                            }
                        }
                    }
                    if (editStep != null) {
                        // play() runs before executeCommand. Every step object built in this class
                        // follows that order.
                        editStep.play();
                        activity.editState.executeCommand(editStep);
                    }
                }
            }
        }
        // This is a separate test rather than an else, so release handling runs whatever happened
        // on DOWN. clearKeyHighlights resets the views added to keyLabelViews.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            activity.clearKeyHighlights();
        }
        return true;
    }

    /**
     * Acts on every action, not only DOWN, and returns false so the touched view's own handling
     * also runs. bottomLabel remembers the chosen segment of a three-way control, and chordPanel
     * is visible only for the customTimeSignatureLabel segment.
     */
    private final boolean onStaffTabTouch(View onTouchListener, MotionEvent motionEvent) {
        final SongEditingActivity activity = this.activity;
        // The three tests are independent ifs. A view that is none of the three leaves bottomLabel
        // and the panel unchanged, and only the redraw below runs.
        if (onTouchListener == activity.captionText) {
            activity.bottomLabel = activity.captionText;
            activity.chordPanel.setVisibility(View.GONE);
        }
        if (onTouchListener == activity.halfLabel) {
            activity.bottomLabel = activity.halfLabel;
            activity.chordPanel.setVisibility(View.GONE);
        }
        if (onTouchListener == activity.customTimeSignatureLabel) {
            activity.bottomLabel = activity.customTimeSignatureLabel;
            activity.chordPanel.setVisibility(View.VISIBLE);
        }
        // Redraws the segment state from bottomLabel every time, so it also restores the look
        // after a touch on some other view.
        FormViewUtils.setSegmentSelected(activity.bottomLabel, activity.captionText, activity.halfLabel, activity.customTimeSignatureLabel);
        // Returning false lets the event continue to the view, unlike most handlers here.
        return false;
    }

    /**
     * Restyles the button and refreshes the entry-mode UI on DOWN only. This handler does nothing
     * on release, so the gray background stays until other code changes it.
     */
    private final boolean onResetButtonTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final SongEditingActivity activity = this.activity;
            activity.resetButton.setBackgroundResource(R.drawable.rounded_corner_gray);
            activity.resetButton.setTextColor(-16777216);
            // The same call onRefreshTouch makes, here preceded by the restyle.
            activity.updateEntryModeUi();
        }
        return true;
    }

    /**
     * Acts only while something is selected. The touch x picks a target: under 46 dp opens the
     * notes editor. At or past playIcon's left edge while it is visible, it opens the lyrics
     * editor. Anywhere else it opens the measure editor.
     */
    private final boolean onEditorNavTouch(View view, MotionEvent motionEvent) {
        View targetView;
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final SongEditingActivity activity = this.activity;
            if(!activity.editState.selectedNotes.isEmpty()) {
                final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
                // The zones are tested in order, so the left 46 dp zone wins even if playIcon
                // would also cover that x.
                if(locationOnCanvas.x < SongEditingActivity.density * 46f) {
                    targetView = activity.tempoValueLabel;
                }
                else if(activity.playIcon.getVisibility() == View.VISIBLE && locationOnCanvas.x >= activity.playIcon.getLeft()) {
                    targetView = activity.playIcon;
                }
                else {
                    targetView = activity.chordLabel2;
                }

                // This branch starts NotesEditingActivity even when getSelectedMeasure returns
                // null. The chordLabel2 branch below starts its editor only for a non-null
                // measure.
                if(targetView == activity.tempoValueLabel) {
                    activity.activeSelection = activity.editState.getSelectedMeasure();
                    activity.startActivity(new Intent(activity, NotesEditingActivity.class));
                    return true;
                }
                if(targetView == activity.chordLabel2) {
                    // The assignment happens inside the condition, so activeSelection is
                    // overwritten, with null when there is no selected measure, even when no
                    // activity starts.
                    if((activity.activeSelection = activity.editState.getSelectedMeasure()) != null) {
                        activity.startActivity(new Intent(activity, MeasureEditingActivity.class));
                        return true;
                    }
                }
                else if(targetView == activity.playIcon && activity.selectedTrackIndex != -1) {
                    activity.hideEditPanels();
                    activity.startActivity(new Intent(activity, LyricLinesEditingActivity.class));
                }
            }
        }

        // Returns true whether or not an editor was opened.
        return true;
    }

    /**
     * Steps a zoom level stored in activity.selectedMeasure. A touch under 46 dp lowers it, with 0
     * as the floor. Any other touch raises it up to 6, but only while baseTrackHeight ×
     * beatLengths[next level] stays below 16.2. For example, a baseTrackHeight of 8 with a next
     * beatLengths entry of 2.5 gives 20, which blocks the step.
     */
    private final boolean onPageStepTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = new PointF(motionEvent.getX(), motionEvent.getY()).x;
            final float limit = SongEditingActivity.density * 46f;
            final SongEditingActivity activity = this.activity;
            TextView targetView;
            if (x < limit) {
                targetView = activity.helpTitleLabel;
            } else
                targetView = activity.tempoLabel;
            if (targetView == activity.helpTitleLabel) {
                // Although the field is named selectedMeasure, this handler uses it as the zoom
                // level.
                int zoomLevel = activity.selectedMeasure;
                if (zoomLevel > 0) {
                    // The chained assignment stores the new level before applyZoomLevel uses it
                    // with currentSong.format.
                    int newLevel = activity.selectedMeasure = zoomLevel - 1;
                    activity.applyZoomLevel(activity.currentSong.format, newLevel);
                }
            } else if (targetView == activity.tempoLabel) {
                int zoomLevel = activity.selectedMeasure;
                // zoomLevel < 6 is tested first, so the largest beatLengths index read is 6, and
                // the table needs at least seven entries.
                if (zoomLevel < 6 && activity.baseTrackHeight * SongEditingActivity.beatLengths[zoomLevel + 1] < 16.2) {
                    int newLevel = activity.selectedMeasure = zoomLevel + 1;
                    activity.applyZoomLevel(activity.currentSong.format, newLevel);
                }
            }
        }
        return true;
    }

    /**
     * On DOWN this only calls updateEntryModeUi, with no restyle or highlight.
     */
    private final boolean onRefreshTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            this.activity.updateEntryModeUi();
        }
        return true;
    }

    /**
     * Builds a measure-level step from the first of three sources. With selected notes, it targets
     * the bar holding the chord getFromEnd(selectedNotes, 1) returns. With a selected measure that
     * has a non-empty predecessor, it targets that measure. With neither, it targets the last bar
     * of the current track when flagC is set.
     */
    private final boolean onMeasureAddTouch(View view, MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ScoreLayout editState = activity.editState;
            final Score score = editState.score;
            ArrayList selectedNotes = editState.selectedNotes;
            if(selectedNotes.size() > 0) {
                // This chord decides both the staff (trackOfNote) and the bar index passed to
                // ValueUpdate.
                Chord lastChord = (Chord) ListUtils.getFromEnd(selectedNotes, 1);
                final Staff localStaff = score.trackOfNote(lastChord);
                // barIndexOf gives the position of the chord's bar within localStaff.bars, which
                // is the same kind of index ValueUpdate receives in the other two cases.
                int barIndex = localStaff.barIndexOf(lastChord);
                ValueUpdate valueUpdate = new ValueUpdate(editState, score, localStaff, barIndex);
                valueUpdate.play();
                editState.executeCommand(valueUpdate);
                // Returning here keeps the measure branches from also running when notes are
                // selected.
                return true;
            }
            Measure selectedMeasure = editState.selectedMeasure;
            if(selectedMeasure != null) {
                final Staff staff = score.trackOfMeasure(selectedMeasure);
                // indexOf returns −1 for a measure not in the staff. Together with the > 0 test,
                // this means the first measure of a staff, or one not found, never gets a step.
                int measureIndex = staff.bars.indexOf(editState.selectedMeasure);
                if(measureIndex > 0) {
                    Measure previousMeasure = (Measure) staff.bars.get(measureIndex - 1);
                    // The predecessor counts as non-empty if either layer holds chords: notes for
                    // layer 1, auxNotes for the other.
                    if(previousMeasure.notes.size() > 0 || previousMeasure.auxNotes.size() > 0) {
                        Measure current = editState.selectedMeasure;
                        AbstractStep editStep;
                        // A playable measure gets a ValueUpdate. A non-playable measure gets a
                        // step only when both of its layers are empty; otherwise editStep stays
                        // null and nothing runs.
                        if(current.playable) {
                            editStep = new ValueUpdate(editState, score, staff, measureIndex);
                        }
                        else if(current.notes.size() == 0 && editState.selectedMeasure.auxNotes.size() == 0) {
                            Measure target = editState.selectedMeasure;
                            // Mode 0 here takes the staff as target and the measure as item. The
                            // same class is used with mode 2 in the keyboard's command 19, with a
                            // chord as target and a note as item.
                            ListEditCommand listEditCommand = new ListEditCommand(editState, 0);
                            editStep = listEditCommand;
                            listEditCommand.target = staff;
                            listEditCommand.item = target;
                        }
                        else {
                            editStep = null;
                        }

                        if(editStep != null) {
                            editStep.play();
                            editState.executeCommand(editStep);
                            return true;
                        }
                    }
                }
            }
            else {
                // The modulo keeps the index inside altTracks, so altTracks must be non-empty
                // here. Example: currentIndex 5 with 2 tracks selects track 1.
                int trackIndex = editState.currentIndex % score.altTracks.size();
                Staff localStaff = (Staff) score.altTracks.get(trackIndex);
                // Needs flagC and at least one bar. lastIndex is then bars.size() − 1, so a 4-bar
                // staff gets index 3.
                if(editState.flagC && localStaff.bars.size() > 0) {
                    int lastIndex = localStaff.bars.size() - 1;
                    ValueUpdate valueUpdate = new ValueUpdate(editState, score, localStaff, lastIndex);
                    valueUpdate.play();
                    editState.executeCommand(valueUpdate);
                }
            }
        }

        return true;
    }

    /**
     * A row of 35 dp keys. The touch's column picks a label view, and that view picks the edit: up
     * and down transpose, three keys change duration, dots or a note-level default, and three
     * change accidentals. With no selection, only the keys that can act on editState.currentVoice
     * are mapped.
     */
    private final boolean onQuickEditKeyTouch(View view, final MotionEvent motionEvent) {
        final NoteType[] noteValues = Localization.NOTE_VALUES;
        int action = motionEvent.getAction();
        final SongEditingActivity activity = this.activity;
        // The label lets the transposition range checks abandon the edit with break, skipping the
        // step while still reaching the release handling below.
        quickEdit:
        {
            // DOWN does nothing unless there is a selected chord or a current voice.
            if(action == MotionEvent.ACTION_DOWN && (!activity.editState.selectedNotes.isEmpty() || activity.editState.currentVoice != null)) {
                boolean hasActiveSelection = activity.editState.selectedNotes.size() > 0;
                // keyIndex is x divided by the key width with no offset or clamp. At density 2 the
                // keys are 70 px wide, so x = 150 gives 2. A touch past the ninth key yields a
                // null label.
                int keyIndex = (int)(new PointF(motionEvent.getX(), motionEvent.getY()).x / (SongEditingActivity.density * 35.0F));
                Note targetNote = null;
                TextView labelView;
                if(hasActiveSelection) {
                    switch(keyIndex) {
                        case 0: {
                            labelView = activity.titleText;
                            break;
                        }
                        case 1: {
                            labelView = activity.pitchDownLabel;
                            break;
                        }
                        case 2: {
                            labelView = activity.nextDurationLabel;
                            break;
                        }
                        case 3: {
                            labelView = activity.titleLabel;
                            break;
                        }
                        case 4: {
                            labelView = activity.subtitleText;
                            break;
                        }
                        case 5: {
                            labelView = activity.lyricLabel;
                            break;
                        }
                        case 6: {
                            labelView = activity.articulationLabel;
                            break;
                        }
                        case 7: {
                            labelView = activity.cursorLabel;
                            break;
                        }
                        case 8: {
                            labelView = activity.statusText2;
                            break;
                        }
                        default: {
                            labelView = null;
                        }
                    }
                }
                else if(keyIndex == 0) {
                    labelView = activity.titleText;
                }
                else if(keyIndex == 1) {
                    labelView = activity.pitchDownLabel;
                }
                else if(keyIndex == 6) {
                    labelView = activity.articulationLabel;
                }
                else if(keyIndex == 7) {
                    labelView = activity.cursorLabel;
                }
                else if(keyIndex == 8) {
                    labelView = activity.statusText2;
                }
                else {
                    labelView = null;
                }

                // Only mapped keys are lit. The release handling at the end clears them through
                // keyLabelViews.
                if(labelView != null) {
                    labelView.setBackgroundResource(R.drawable.quick_edit_key_pressed_bg);
                    activity.keyLabelViews.add(labelView);
                }

                TextView upLabel = activity.titleText;
                // Keys other than up and down go through this chain. Up and down fall to the else
                // branch further down, which transposes.
                if(labelView != upLabel && labelView != activity.pitchDownLabel) {
                    if(labelView == activity.nextDurationLabel) {
                        // Finds the chord's noteValue among the first seven NOTE_VALUES. If there
                        // is no match, durationIndex stays 0.
                        Chord targetChord = (Chord) ListUtils.getFromEnd(activity.editState.selectedNotes, 1);
                        NoteType targetNoteType = targetChord.noteValue;
                        int durationIndex = 0;
                        for(int index = 0; index < 7; index++) {
                            if(noteValues[index] == targetNoteType) {
                                durationIndex = index;
                                break;
                            }
                        }

                        // The && binds before the ||. Indexes 0–4 always move to index + 1. Index
                        // 5 moves only when dotCount and tupletCount are both 1. So the largest
                        // index read is 6, and index 6 never moves.
                        if(durationIndex < 5 || durationIndex == 5 && targetChord.dotCount == 1 && targetChord.tupletCount == 1) {
                            NoteType nextDuration = noteValues[durationIndex + 1];
                            NoteEditAction durationEdit = new NoteEditAction(activity.editState, targetChord, nextDuration);
                            durationEdit.play();
                            activity.editState.executeCommand(durationEdit);
                        }
                    } else if(labelView == activity.titleLabel) {
                        Chord targetChord = (Chord) ListUtils.getFromEnd(activity.editState.selectedNotes, 1);
                        NoteType targetNoteType = targetChord.noteValue;
                        int durationIndex = 0;
                        for(int index = 0; index < 7; index++) {
                            if(noteValues[index] == targetNoteType) {
                                durationIndex = index;
                                break;
                            }
                        }

                        // Index 0 cannot move lower, and the tap then does nothing. This branch
                        // checks bar capacity before moving to index − 1, so that direction is the
                        // one treated as able to overfill a bar.
                        if(durationIndex > 0) {
                            NoteType prevDuration = noteValues[durationIndex - 1];
                            Measure bar = targetChord.bar;
                            // capacity is the bar's ticks from its time signature. The sum covers
                            // only the chord's own layer: bar.notes when layer is 1, auxNotes
                            // otherwise.
                            short capacity = bar.timeSignature.getTicks();
                            int accumulatedDuration = 0;
                            for(Iterator iterator = (targetChord.layer == 1 ? bar.notes : bar.auxNotes).iterator(); iterator.hasNext();) {
                                Chord chord = (Chord) iterator.next();
                                accumulatedDuration += chord.getDurationTicks();
                            }

                            // A bar whose layer already sums exactly to capacity refuses the
                            // change outright with the same dialog.
                            if(accumulatedDuration != capacity) {
                                short currentDuration = targetChord.getDurationTicks();
                                // A copy takes the new value, so its ticks can be measured without
                                // touching the real chord. Example: capacity 1920, sum 1440,
                                // current 240, copy 480 gives 480 − 240 + 1440 = 1680, which is
                                // within 1920, so the step runs.
                                Chord tempChord = new Chord(targetChord);
                                tempChord.noteValue = prevDuration;
                                if(tempChord.getDurationTicks() - currentDuration + accumulatedDuration <= capacity) {
                                    NoteEditAction durationEdit = new NoteEditAction(activity.editState, targetChord, prevDuration);
                                    durationEdit.play();
                                    activity.editState.executeCommand(durationEdit);
                                } else {
                                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.cannot_increase_note_value), null);
                                }
                            } else {
                                AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.cannot_increase_note_value), null);
                            }
                        }
                    } else if(labelView == activity.subtitleText) {
                        Chord targetChord = (Chord) ListUtils.getFromEnd(activity.editState.selectedNotes, 1);
                        // addCount comes from getDurationMode with the chord's present dot count.
                        // It is both the value the step applies and the value passed to
                        // setAccidentalCount afterwards.
                        int addCount = activity.getDurationMode(targetChord.dotCount);
                        int dotCount = targetChord.dotCount;
                        NoteEditAction dotEdit;
                        // Read this as dotCount == 1 || (dotCount == 2 && addCount == 3). Those
                        // cases must pass Localization.canSplitNote against the chord's bar; all
                        // other cases build the step unchecked.
                        if(dotCount == 1 || dotCount == 2 && addCount == 3) {
                            if(Localization.canSplitNote(targetChord, addCount, targetChord.bar)) {
                                dotEdit = new NoteEditAction(activity.editState, targetChord, addCount);
                            } else {
                                dotEdit = null;
                            }
                        } else {
                            dotEdit = new NoteEditAction(activity.editState, targetChord, addCount);
                        }

                        if(dotEdit != null) {
                            dotEdit.play();
                            activity.editState.executeCommand(dotEdit);
                            activity.setAccidentalCount(addCount);
                        } else {
                            AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.cannot_increase_note_value), null);
                        }
                    } else if(labelView == activity.lyricLabel) {
                        Chord targetChord = (Chord) ListUtils.getFromEnd(activity.editState.selectedNotes, 1);
                        // Rests are skipped. The one-argument NoteEditAction form is also what
                        // command 17 in the keyboard branch uses for a tie change.
                        if(!targetChord.isRest()) {
                            NoteEditAction defaultEdit = new NoteEditAction(activity.editState, targetChord);
                            defaultEdit.play();
                            activity.editState.executeCommand(defaultEdit);
                        }
                    } else if((labelView == activity.articulationLabel || labelView == activity.cursorLabel || labelView == activity.statusText2) && activity.inputMode != Mood.NEUTRAL) {
                        Chord anchor;
                        // The target is the single note of the chord getFromEnd returns, if that
                        // chord is not a rest. Otherwise it is the current voice with
                        // layout.anchorNote. Without a target, nothing is edited.
                        if(activity.editState.selectedNotes.size() > 0) {
                            anchor = (Chord) ListUtils.getFromEnd(activity.editState.selectedNotes, 1);
                            boolean isRest = anchor.isRest();
                            ArrayList notes = anchor.notes;
                            if(!isRest && notes.size() == 1) {
                                targetNote = (Note) notes.get(0);
                            } else {
                                anchor = null;
                            }
                        } else {
                            ScoreLayout layout = activity.editState;
                            Note currentVoice = layout.currentVoice;
                            // The current voice is skipped when its pitch is 50, the value
                            // onNewNoteTouch gives every note it creates.
                            if(currentVoice != null && currentVoice.pitch != 50) {
                                anchor = layout.anchorNote;
                                targetNote = currentVoice;
                            } else {
                                anchor = null;
                            }
                        }

                        if(targetNote != null) {
                            // articulationLabel gives SHARP, or DOUBLE_SHARP when the note is
                            // already SHARP. cursorLabel does the same with FLAT and DOUBLE_FLAT.
                            // statusText2 gives NATURAL only from NONE, so a SHARP note goes to
                            // NONE.
                            Accidental newAccidental;
                            if(labelView == activity.articulationLabel) {
                                newAccidental = targetNote.accidental == Accidental.SHARP ? Accidental.DOUBLE_SHARP : Accidental.SHARP;
                            } else if(labelView == activity.cursorLabel) {
                                newAccidental = targetNote.accidental == Accidental.FLAT ? Accidental.DOUBLE_FLAT : Accidental.FLAT;
                            } else {
                                newAccidental = targetNote.accidental == Accidental.NONE ? Accidental.NATURAL : Accidental.NONE;
                            }

                            ChangeNoteAction accidentalEdit = new ChangeNoteAction(activity.editState);
                            accidentalEdit.note = anchor;
                            accidentalEdit.noteState = targetNote;
                            accidentalEdit.oldValue = newAccidental;
                            accidentalEdit.newValue = targetNote.accidental;
                            accidentalEdit.play();
                            activity.editState.executeCommand(accidentalEdit);
                            // Refreshes the key labels with the accidental just chosen, whichever
                            // of the two target sources supplied the note.
                            activity.setAccidentalLabels(newAccidental);
                        }
                    }
                } else {
                    // Transpose the selection one step up or down
                    int step;
                    // Up is +1 and down is −1. The same step feeds both the selection path and the
                    // current-voice path.
                    if(labelView == upLabel) {
                        step = 1;
                    } else {
                        step = -1;
                    }

                    if(activity.editState.selectedNotes.size() > 0) {
                        ScoreLayout layout = activity.editState;
                        ArrayList targetNotes = layout.selectedNotes;
                        // The transposed pitches must stay between 0 and 28. Up checks the highest
                        // pitch of non-rest chords plus 1 against 29; down checks the lowest minus
                        // 1 against 0. An all-rest selection leaves −1 or 100, which passes. A
                        // highest pitch of 28 breaks out.
                        if(step > 0) {
                            int measuredPitch = -1;
                            for(int index = 0; index < targetNotes.size(); index++) {
                                Chord chord = (Chord) targetNotes.get(index);
                                if(!chord.isRest()) {
                                    measuredPitch = Math.max(measuredPitch, chord.getMaxPitch());
                                }
                            }

                            if(measuredPitch + step >= 29) {
                                // Breaking out skips the step but still reaches the ACTION_UP
                                // handling after the block.
                                break quickEdit;
                            }
                        } else {
                            int measuredPitch = 100;
                            for(int index = 0; index < targetNotes.size(); index++) {
                                Chord chord = (Chord) targetNotes.get(index);
                                if(!chord.isRest()) {
                                    measuredPitch = Math.min(measuredPitch, chord.getMinPitch());
                                }
                            }

                            if(measuredPitch + step < 0) {
                                break quickEdit;
                            }
                        }

                        // SortComparator is used as the transposition step, with callback set to
                        // the layout, items set to the chords, position set to the step, and
                        // payload set to one accidental list per chord.
                        SortComparator transposeChange = new SortComparator(layout, 1);
                        transposeChange.callback = layout;
                        ArrayList chords = new ArrayList<>();
                        transposeChange.items = chords;
                        // items is a new list filled from the selection, so later changes to
                        // selectedNotes do not alter it.
                        chords.addAll(targetNotes);
                        transposeChange.position = step;
                        transposeChange.payload = new ArrayList<>();
                        for(int index = 0; index < chords.size(); index++) {
                            Chord chord = (Chord) chords.get(index);
                            ArrayList accidentalsClone = new ArrayList<>();
                            ArrayList notes = chord.notes;
                            for(int noteIndex = 0; noteIndex < notes.size(); noteIndex++) {
                                accidentalsClone.add(((Note) notes.get(noteIndex)).accidental);
                            }
                            ((ArrayList) transposeChange.payload).add(accidentalsClone);
                        }
                        // The payload is captured before play(). Example: two chords with three
                        // notes and one note give [[a, b, c], [d]], in note order.
                        transposeChange.play();
                        layout.executeCommand(transposeChange);
                    } else {
                        ScoreLayout layout = activity.editState;
                        Note currentVoice = layout.currentVoice;
                        // The ternary applies only the bound for the current direction. Pitch 28
                        // up becomes 29 and is refused; pitch 0 down becomes −1 and is refused.
                        if(currentVoice != null && (step > 0 ? currentVoice.pitch + step < 29 : currentVoice.pitch + step >= 0)) {
                            Chord anchor = layout.anchorNote;
                            if(anchor != null) {
                                // Mode 2 takes the anchor chord, the voice, the step as offset and
                                // the note's present accidental. A null anchor means no step is
                                // built.
                                AccompanimentCommand transposeCmd = new AccompanimentCommand(layout, 2);
                                transposeCmd.target = anchor;
                                transposeCmd.timingEditor = currentVoice;
                                transposeCmd.offset = step;
                                transposeCmd.styleEditor = currentVoice.accidental;
                                transposeCmd.play();
                                layout.executeCommand(transposeCmd);
                            }
                        }
                    }
                }
            }
        }

        // Runs for every release, including after a break out of the block, so lit keys never stay
        // lit.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            activity.clearKeyHighlights();
        }

        return true;
    }

    /**
     * On DOWN, queues a note with pitch 50 in activity.pendingEvents, and ACTION_UP then commits
     * it. In replace mode the bare Note replaces whatever was queued. Otherwise the Note is
     * wrapped in a Chord carrying the current entry defaults and appended.
     */
    private final boolean onNewNoteTouch(View onTouchListener, MotionEvent motionEvent) {
        final SongEditingActivity activity = this.activity;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final Note note = new Note();
            Object pendingItem = note;
            note.pitch = 50;
            // Replace mode needs hasActiveSelection together with at least one selected chord or
            // one pending note.
            boolean replaceSelection = activity.hasActiveSelection && (activity.editState.selectedNotes.size() > 0 || activity.editState.pendingNotes.size() > 0);
            if (!replaceSelection) {
                final Chord chord = new Chord(note);
                chord.noteValue = activity.noteDuration;
                chord.layer = (byte) activity.dragMode;
                final int defaultEndOffset = activity.defaultEndOffset;
                // Tuplet and dot are exclusive here. A defaultEndOffset of 3 sets tupletCount 3
                // and leaves dotCount as constructed; only a value of 1 copies augmentation into
                // dotCount.
                if (defaultEndOffset != 1) {
                    chord.tupletCount = defaultEndOffset;
                } else {
                    chord.dotCount = activity.augmentation;
                }
                pendingItem = chord;
            }
            // Clearing first leaves exactly one queued item in replace mode. In append mode,
            // earlier items stay queued ahead of the new one.
            if (replaceSelection) {
                activity.pendingEvents.clear();
                activity.pendingEvents.add(pendingItem);
            } else
                activity.pendingEvents.add(pendingItem);
            activity.keyboardView.setBackgroundColor(activity.highlightColor2);
            activity.keyLabelViews.add(activity.keyboardView);
            return true;
        }
        // commitPendingEdits turns the queue built on DOWN into score changes.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            activity.commitPendingEdits();
        }
        return true;
    }

    /**
     * Picks the layer stored in dragMode, which onNewNoteTouch gives to new chords and the
     * keyboard's paste command uses. The left label's width plus leftMargin divides the two
     * halves. Layer 2 is allowed only when Licensing.isFullVersion is true; otherwise a dialog
     * appears and dragMode is left unchanged.
     */
    private final boolean onLayerSelectTouch(View onTouchListener, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
            final SongEditingActivity activity = this.activity;
            final LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) activity.layer1Label.getLayoutParams();
            // Compares the touch x with layout-param pixels, so layer1Label needs an explicit
            // pixel width. MATCH_PARENT and WRAP_CONTENT are negative constants.
            if (locationOnCanvas.x < layoutParams2.width + layoutParams2.leftMargin) {
                activity.dragMode = 1;
                Toast.makeText(activity, activity.getString(R.string.layer_1_selected), 0).show();
                activity.layer1Label.setBackgroundColor(activity.activeColor);
                activity.layer2Label.setBackgroundColor(activity.defaultColor);
            } else if (Licensing.isFullVersion()) {
                activity.dragMode = 2;
                Toast.makeText(activity, activity.getString(R.string.layer_2_selected), 0).show();
                activity.layer1Label.setBackgroundColor(activity.defaultColor);
                activity.layer2Label.setBackgroundColor(activity.activeColor);
            } else {
                AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.free_version_only_supports_layer_1), null);
            }
            // refreshStaves runs in all three outcomes, including the refused one.
            activity.editState.refreshStaves();
        }
        return true;
    }

    /**
     * Two buttons in sharpRow. While inputMode is not NEUTRAL, the left button raises octaveIndex
     * up to 2 and the right button lowers it to 0. In NEUTRAL, the left button moves cursorNote
     * forward by 10 and the right button moves it back by 10, within the range 0 to
     * DrumMap.count() − 10.
     */
    private final boolean onStepperTouch(View onTouchListener, MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        final SongEditingActivity activity = this.activity;
        if (action == MotionEvent.ACTION_DOWN) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) activity.sharpRow.getChildAt(0).getLayoutParams();
            int leftHit;
            int rightHit;
            // Exactly one of the two flags is set: left of the first child's width plus its
            // leftMargin, or anywhere else.
            if (locationOnCanvas.x < layoutParams.width + layoutParams.leftMargin) {
                rightHit = 0;
                leftHit = 1;
            } else {
                leftHit = 0;
                rightHit = 1;
            }
            int inputActive = activity.inputMode != Mood.NEUTRAL ? 1 : 0;
            if (leftHit != 0) {
                if (inputActive != 0) {
                    int octave = activity.octaveIndex;
                    // Example: 1 becomes 2, and 2 stays 2.
                    activity.octaveIndex = octave < 2 ? octave + 1 : 2;
                } else
                    activity.cursorNote = Math.min(DrumMap.count() - 10, activity.cursorNote + 10);
                activity.sharpRow.getChildAt(0).setBackgroundColor(activity.highlightColor2);
                activity.keyLabelViews.add((TextView) activity.sharpRow.getChildAt(0));
            } else if (rightHit != 0) {
                if (inputActive != 0) {
                    int octave = activity.octaveIndex;
                    activity.octaveIndex = octave > 0 ? octave - 1 : 0;
                } else {
                    activity.cursorNote = Math.max(0, activity.cursorNote - 10);
                }
                activity.sharpRow.getChildAt(1).setBackgroundColor(activity.highlightColor2);
                activity.keyLabelViews.add((TextView) activity.sharpRow.getChildAt(1));
            }
            // A non-NEUTRAL mode refreshes the key labels; NEUTRAL relays out the note rows.
            if (leftHit != 0 || rightHit != 0) {
                if (inputActive != 0)
                    activity.refreshKeyLabels();
                else
                    activity.layoutNoteRows();
            }
        }
        // Both buttons are reset on release, whichever one was lit.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            activity.sharpRow.getChildAt(0).setBackgroundColor(activity.defaultColor);
            activity.sharpRow.getChildAt(1).setBackgroundColor(activity.defaultColor);
        }
        return true;
    }

    /**
     * Steps activity.noteDuration through NOTE_VALUES. The left button moves to index − 1 but
     * never below 1, and the right button moves to index + 1 but never past 5. A duration at index
     * 0 or 6, set elsewhere, is pulled back inside that range by one tap in the right direction.
     */
    private final boolean onDurationSelectTouch(View onTouchListener, MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        final SongEditingActivity activity = this.activity;
        if(action == MotionEvent.ACTION_DOWN) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            final NoteType[] noteValues = Localization.NOTE_VALUES;
            final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) activity.controlBar.getChildAt(0).getLayoutParams();
            int leftHit;
            int rightHit;
            if(locationOnCanvas.x < layoutParams.width + layoutParams.leftMargin) {
                rightHit = 0;
                leftHit = 1;
            } else {
                leftHit = 0;
                rightHit = 1;
            }
            if(leftHit != 0 || rightHit != 0) {
                // Finds the current duration's index among the first seven values. If there is no
                // match, the index is 1, so the left button then does nothing and the right button
                // gives index 2.
                int durationIndex = 0;
                while(true) {
                    if(durationIndex >= 7) {
                        durationIndex = 1;
                        break;
                    }
                    if(noteValues[durationIndex] == activity.noteDuration) {
                        break;
                    }
                    durationIndex++;
                }

                // The button is lit even when the duration is already at its limit, so the tap
                // still shows.
                if(leftHit != 0) {
                    if(durationIndex > 1) {
                        activity.noteDuration = noteValues[durationIndex - 1];
                    }
                    activity.controlBar.getChildAt(0).setBackgroundColor(activity.highlightColor2);
                    activity.keyLabelViews.add((TextView)activity.controlBar.getChildAt(0));
                }
                else if(rightHit != 0) {
                    // Example: from index 4 the right button gives 5. From 5 the duration stays,
                    // although the button still lights.
                    if(durationIndex < 5) {
                        activity.noteDuration = noteValues[durationIndex + 1];
                    }
                    activity.controlBar.getChildAt(1).setBackgroundColor(activity.highlightColor2);
                    activity.keyLabelViews.add((TextView)activity.controlBar.getChildAt(1));
                }

                // Both modes refresh their key display after any tap on this control.
                if(activity.inputMode != Mood.NEUTRAL) {
                    activity.refreshKeyLabels();
                }
                else {
                    activity.layoutNoteRows();
                }
            }
        }

        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            activity.controlBar.getChildAt(0).setBackgroundColor(activity.defaultColor);
            activity.controlBar.getChildAt(1).setBackgroundColor(activity.defaultColor);
        }

        return true;
    }

    /**
     * Changes AppSettings.notesPerStaff by one while keeping it between 10 and 14. The left button
     * lowers it and the right raises it. After a change, the note views are rebuilt and the edit
     * panel is shown again.
     */
    private final boolean onStaffSizeTouch(View view, MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        final SongEditingActivity activity = this.activity;
        if(action == MotionEvent.ACTION_DOWN) {
            final float[] beatLengthTable = SongEditingActivity.beatLengths;
            final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) activity.helpLayout.getChildAt(0).getLayoutParams();
            int leftHit;
            int rightHit;
            if(locationOnCanvas.x < layoutParams.width + layoutParams.leftMargin) {
                rightHit = 0;
                leftHit = 1;
            } else {
                leftHit = 0;
                rightHit = 1;
            }

            // && binds before ||, so each direction checks only its own bound. At 10 the left
            // button does nothing, and at 14 the right button does nothing.
            if(leftHit != 0 && AppSettings.notesPerStaff > 10 || rightHit != 0 && AppSettings.notesPerStaff < 14) {
                if(leftHit != 0) {
                    AppSettings.setNotesPerStaff(AppSettings.notesPerStaff - 1);
                }
                else {
                    AppSettings.setNotesPerStaff(AppSettings.notesPerStaff + 1);
                }
                // The views are rebuilt first because their number depends on the new setting. The
                // panels are then hidden, the layout refreshed, and the edit panel shown again
                // over the new views.
                activity.buildNoteViews();
                activity.hideEditPanels();
                activity.refreshLayout();
                activity.showEditPanel(true);
            }
        }

        // This handler lights nothing on DOWN. Release still resets both children to defaultColor.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            activity.helpLayout.getChildAt(0).setBackgroundColor(activity.defaultColor);
            activity.helpLayout.getChildAt(1).setBackgroundColor(activity.defaultColor);
        }

        return true;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = this.handlerIndex;
        // These three locals are reassigned inside case 0, where SHARP may become DOUBLE_SHARP.
        // Keeping them local means the change lasts only for the current event.
        Accidental naturalAccent = Accidental.NONE;
        Accidental flatAccent = Accidental.FLAT;
        Accidental sharpAccent = Accidental.SHARP;
        final SongEditingActivity activity = this.activity;
        switch(action) {
            case 0: {
                // Breaking out of this block ends DOWN handling early, so a scroll or toggle tap
                // never also enters a note or runs a command. The ACTION_UP handling after the
                // block still runs.
                keyboardTouch:
                {
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        float[] beatLengthTable = SongEditingActivity.beatLengths;
                        final PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
                        Mood inputMode = activity.inputMode;
                        Mood neutral = Mood.NEUTRAL;
                        // In NEUTRAL mode, when noteEntryMode is not 2, the top 63 dp holds two
                        // scroll keys. A narrow layout moves baseNoteIndex by 8; a wide or compact
                        // layout moves blackBaseIndex by 7.
                        if(inputMode == neutral) {
                            if(AppSettings.noteEntryMode != 2 && inputMode == neutral) {
                                int hitFirst;
                                int hitSecond;
                                // In the narrow layout the scroll keys are keyViews 0 and 1. The
                                // first zone ends at firstKeyX + noteWidth + gridSpacing, and the
                                // second ends at the offset TextBuilder.rowOffset returns for two
                                // cells.
                                if(!activity.wideLayout && !activity.compactMode) {
                                    TextView firstKeyView = (TextView) activity.keyViews.get(0);
                                    TextView secondKeyView = (TextView) activity.keyViews.get(1);
                                    if(locationOnCanvas.y < SongEditingActivity.density * 63.0f) {
                                        float x = locationOnCanvas.x;
                                        int firstKeyX = activity.firstKeyX;
                                        int noteWidth = activity.noteWidth;
                                        int gridSpacing = activity.gridSpacing;
                                        if(x < firstKeyX + noteWidth + gridSpacing) {
                                            hitFirst = 1;
                                            hitSecond = 0;
                                        }
                                        else if(x < TextBuilder.rowOffset(noteWidth, gridSpacing, 2, firstKeyX)) {
                                            hitFirst = 0;
                                            hitSecond = 1;
                                        }
                                        else {
                                            hitFirst = 0;
                                            hitSecond = 0;
                                        }
                                    }
                                    else {
                                        hitFirst = 0;
                                        hitSecond = 0;
                                    }

                                    if(hitFirst != 0) {
                                        // The value is stored and then clamped at 0. Example: 5 −
                                        // 8 = −3, which is stored as 0.
                                        int newIndex = activity.baseNoteIndex - 8;
                                        activity.baseNoteIndex = newIndex;
                                        activity.baseNoteIndex = newIndex < 0 ? 0 : newIndex;
                                        firstKeyView.setBackgroundColor(activity.highlightColor2);
                                        activity.keyLabelViews.add(firstKeyView);
                                    }
                                    else if(hitSecond != 0) {
                                        activity.baseNoteIndex += 8;
                                        // Example: a count of 40 with a base of 30 gives 38, which
                                        // is capped to 32.
                                        activity.baseNoteIndex = Math.min(DrumMap.count() - 8, activity.baseNoteIndex);
                                        secondKeyView.setBackgroundColor(activity.highlightColor2);
                                        activity.keyLabelViews.add(secondKeyView);
                                    }
                                }
                                else {
                                    // In the wide layout the scroll keys are keyViews 9 and 17.
                                    // They sit at the two ends of an eight-cell row. Example: with
                                    // noteWidth 60, gridSpacing 4 and firstKeyX 10, the right zone
                                    // starts after 8 × 64 + 10 − 4 = 518.
                                    TextView firstKeyView = (TextView) activity.keyViews.get(9);
                                    TextView secondKeyView = (TextView) activity.keyViews.get(17);
                                    if(locationOnCanvas.y < SongEditingActivity.density * 63.0f) {
                                        float x = locationOnCanvas.x;
                                        int firstKeyX = activity.firstKeyX;
                                        int noteWidth = activity.noteWidth;
                                        int gridSpacing = activity.gridSpacing;
                                        if(x <= firstKeyX + noteWidth + gridSpacing) {
                                            hitFirst = 1;
                                        }
                                        else {
                                            hitFirst = 0;
                                        }

                                        if(x > (noteWidth + gridSpacing) * 8 + firstKeyX - gridSpacing) {
                                            hitSecond = 1;
                                        }
                                        else {
                                            hitSecond = 0;
                                        }
                                    }
                                    else {
                                        hitSecond = 0;
                                        hitFirst = 0;
                                    }

                                    if(hitFirst != 0) {
                                        // blackBaseIndex stays between 8 and DrumMap.count() − 7.
                                        activity.blackBaseIndex = Math.max(8, activity.blackBaseIndex - 7);
                                        firstKeyView.setBackgroundColor(activity.highlightColor2);
                                        activity.keyLabelViews.add(firstKeyView);
                                    }
                                    else if(hitSecond != 0) {
                                        activity.blackBaseIndex = Math.min(DrumMap.count() - 7, activity.blackBaseIndex + 7);
                                        secondKeyView.setBackgroundColor(activity.highlightColor2);
                                        activity.keyLabelViews.add(secondKeyView);
                                    }
                                }

                                // A scroll tap only relabels the keys and then leaves the block.
                                if(hitFirst != 0 || hitSecond != 0) {
                                    activity.refreshNoteLabels();
                                    break keyboardTouch;
                                }
                            }
                        }
                        else {
                            // Outside NEUTRAL mode, only noteEntryMode 0 has these extra keys. A
                            // narrow layout changes the octave, and a wide or compact layout
                            // toggles one of two row flags.
                            int entryMode = AppSettings.noteEntryMode;
                            if(entryMode != 2 && entryMode != 1) {
                                TextView firstKeyView = (TextView) activity.keyViews.get(0);
                                TextView secondKeyView = (TextView) (!activity.wideLayout && !activity.compactMode ? activity.keyViews.get(1) : activity.keyViews.get(9));
                                boolean wideLayout = activity.wideLayout;
                                int hitFirst;
                                int hitSecond;
                                if(!wideLayout && !activity.compactMode) {
                                    if(!(locationOnCanvas.y < SongEditingActivity.density * 63.0f)) {
                                        hitFirst = 0;
                                        hitSecond = 0;
                                    }
                                    else {
                                        float x = locationOnCanvas.x;
                                        int firstKeyX = activity.firstKeyX;
                                        int noteWidth = activity.noteWidth;
                                        int gridSpacing = activity.gridSpacing;
                                        if(x < firstKeyX + noteWidth + gridSpacing) {
                                            hitFirst = 1;
                                            hitSecond = 0;
                                        }
                                        else if(!(x < TextBuilder.rowOffset(noteWidth, gridSpacing, 2, firstKeyX))) {
                                            hitFirst = 0;
                                            hitSecond = 0;
                                        }
                                        else {
                                            hitFirst = 0;
                                            hitSecond = 1;
                                        }
                                    }
                                }
                                else if(!(locationOnCanvas.x <= activity.firstKeyX + activity.noteWidth + activity.gridSpacing)) {
                                    hitFirst = 0;
                                    hitSecond = 0;
                                }
                                else {
                                    float y = locationOnCanvas.y;
                                    float density = SongEditingActivity.density;
                                    // Example at density 2: y = 150 is at least 126 and below 244,
                                    // so hitFirst is set.
                                    if(!(y < density * 63.0f)) {
                                        if(y < density * 122.0f) {
                                            hitFirst = 1;
                                        }
                                        else {
                                            hitFirst = 0;
                                        }
                                        hitSecond = 0;
                                    }
                                    else {
                                        hitFirst = 0;
                                        hitSecond = 1;
                                    }
                                }

                                // The narrow layout steps octaveIndex within 0 to 3.
                                // onStepperTouch allows only 0 to 2 for the same field.
                                if(!wideLayout && !activity.compactMode) {
                                    if(hitFirst != 0) {
                                        // Example: octave 0 stays 0 on the down key, and octave 2
                                        // becomes 1.
                                        int octave = activity.octaveIndex;
                                        if(octave > 0) {
                                            octave--;
                                        }
                                        else {
                                            octave = 0;
                                        }
                                        activity.octaveIndex = octave;
                                        firstKeyView.setBackgroundColor(activity.highlightColor2);
                                        activity.keyLabelViews.add(firstKeyView);
                                    }
                                    else if(hitSecond != 0) {
                                        int octave = activity.octaveIndex;
                                        if(octave < 3) {
                                            octave++;
                                        }
                                        else {
                                            octave = 3;
                                        }
                                        activity.octaveIndex = octave;
                                        secondKeyView.setBackgroundColor(activity.highlightColor2);
                                        activity.keyLabelViews.add(secondKeyView);
                                    }
                                }
                                else if(hitFirst != 0) {
                                    // XOR with true flips the flag on each tap.
                                    activity.firstRowToggled ^= true;
                                    firstKeyView.setBackgroundColor(activity.highlightColor2);
                                    activity.keyLabelViews.add(firstKeyView);
                                }
                                else if(hitSecond != 0) {
                                    activity.secondRowToggled ^= true;
                                    secondKeyView.setBackgroundColor(activity.highlightColor2);
                                    activity.keyLabelViews.add(secondKeyView);
                                }

                                if(hitFirst != 0 || hitSecond != 0) {
                                    activity.refreshNoteView();
                                    break keyboardTouch;
                                }
                            }
                        }

                        // Grid entry. The top 111 dp is a note grid of 37 dp rows: the column
                        // gives the pitch and the row gives a duration near the current one. The
                        // strip below is a command row mapped to commandIndex values.
                        if(AppSettings.noteEntryMode == 2) {
                            final NoteType[] noteValues = Localization.NOTE_VALUES;
                            int column;
                            int row;
                            // column and row stay −1 below 111 dp, which routes the touch to the
                            // command row further down.
                            if(locationOnCanvas.y < SongEditingActivity.density * 111f) {
                                ViewGroup.LayoutParams layoutParams = activity.controlView.getLayoutParams();
                                int columnCount;
                                if(activity.inputMode == neutral) {
                                    columnCount = 11;
                                }
                                else {
                                    columnCount = activity.noteViews.size();
                                }
                                int width = layoutParams.width;
                                // The columns are centred. Integer width is divided among the
                                // columns, and half the remainder becomes the left margin.
                                // Example: a width of 1000 with 11 columns gives 90 px columns and
                                // a margin of 5, so x = 500 falls in column (500 − 5) / 90 = 5.
                                int columnWidth = width / columnCount;
                                int margin = width % columnCount / 2;
                                column = (int) ((locationOnCanvas.x - margin) / columnWidth);
                                // The pre-decrement turns columnCount into the last index, and the
                                // column is then clamped to 0 through that index.
                                if(column > --columnCount) {
                                    column = columnCount;
                                }
                                if(column < 0) {
                                    column = 0;
                                }
                                // y is below 111 dp, so the row is at most 2, and clampedRow
                                // enforces that bound anyway.
                                row = (int) (locationOnCanvas.y / (SongEditingActivity.density * 37f));
                            }
                            else {
                                column = -1;
                                row = -1;
                            }

                            if(row != -1) {
                                int clampedRow = Math.min(row, 2);
                                int durationIndex = 0;
                                while(true) {
                                    if(durationIndex >= 7) {
                                        durationIndex = 1;
                                        break;
                                    }
                                    if(noteValues[durationIndex] == activity.noteDuration) {
                                        break;
                                    }
                                    durationIndex++;
                                }

                                // centerIndex stays between 1 and 5, so the rows read centerIndex
                                // − 1, centerIndex and centerIndex + 1, all within 0 to 6.
                                // Example: a duration at index 0 gives centre 1, and rows 0 to 2
                                // pick indexes 0, 1 and 2.
                                int centerIndex = Math.min(5, Math.max(1, durationIndex));
                                if(clampedRow == 0) {
                                    activity.defaultStyleB = noteValues[centerIndex - 1];
                                }
                                else if(clampedRow == 1) {
                                    activity.defaultStyleB = noteValues[centerIndex];
                                }
                                else {
                                    activity.defaultStyleB = noteValues[centerIndex + 1];
                                }

                                // Each entry of noteViews is a LinearLayout whose children are the
                                // grid rows, so the cell lit is the child at clampedRow.
                                TextView pitchNumber = (TextView) ((LinearLayout) activity.noteViews.get(column)).getChildAt(clampedRow);
                                pitchNumber.setBackgroundColor(activity.highlightColor2);
                                activity.keyLabelViews.add(pitchNumber);
                            }

                            TextView highlightBox;
                            if(column != -1) {
                                int pitch;
                                // In NEUTRAL mode, columns 0–9 take DrumMap.pitchAt(cursorNote +
                                // column), and column 10 gives 50. Otherwise each column but the
                                // last gives octaveIndex × 7 + column, so octave 2, column 3 gives
                                // 17, and the last column gives 50.
                                if(activity.inputMode == neutral) {
                                    if(column > 9) {
                                        pitch = 50;
                                    }
                                    else {
                                        pitch = DrumMap.pitchAt(activity.cursorNote + column);
                                    }
                                }
                                else if(column < activity.noteViews.size() - 1) {
                                    pitch = activity.octaveIndex * 7 + column;
                                }
                                else if(column == activity.noteViews.size() - 1) {
                                    pitch = 50;
                                }
                                else {
                                    pitch = -1;
                                }

                                // Pitch 50 is queued only when accidentalMode is 1, the value the
                                // default branch sets with the grace_note_off message. NEUTRAL
                                // queues input events; other modes queue edit events.
                                if(pitch != 50 || activity.accidentalMode == 1) {
                                    if(activity.inputMode == neutral) {
                                        activity.queueInputEvent(pitch);
                                    }
                                    else {
                                        activity.queueEditEvent(pitch);
                                    }
                                }

                                // The highlight uses keyViews at the same column index.
                                highlightBox = (TextView) activity.keyViews.get(column);
                            }
                            else {
                                highlightBox = null;
                            }

                            // The command strip is divided like the grid. NEUTRAL uses
                            // measureLabels with nine cells; other modes use labelViews2 with
                            // twelve. Each table maps the cell to a command number, and the
                            // number, not the cell, drives the steps below.
                            if(column == -1) {
                                int commandIndex;
                                if(activity.inputMode == neutral) {
                                    ViewGroup.LayoutParams layoutParams = activity.controlView.getLayoutParams();
                                    int cellWidth = layoutParams.width / activity.measureLabels.size();
                                    int margin = layoutParams.width % activity.measureLabels.size() / 2;
                                    int cell = (int) ((locationOnCanvas.x - margin) / cellWidth);
                                    // A cell past the end is clamped to the last one. A negative
                                    // cell reaches the default case, where −1 means the tap runs
                                    // no command.
                                    switch(cell > activity.measureLabels.size() - 1 ? activity.measureLabels.size() - 1 : cell) {
                                        case 0: {
                                            commandIndex = 0;
                                            break;
                                        }
                                        case 1: {
                                            commandIndex = 10;
                                            break;
                                        }
                                        case 2: {
                                            commandIndex = 11;
                                            break;
                                        }
                                        case 3: {
                                            commandIndex = 12;
                                            break;
                                        }
                                        case 4: {
                                            commandIndex = 17;
                                            break;
                                        }
                                        case 5: {
                                            commandIndex = 8;
                                            break;
                                        }
                                        case 6: {
                                            commandIndex = 9;
                                            break;
                                        }
                                        case 7: {
                                            commandIndex = 18;
                                            break;
                                        }
                                        case 8: {
                                            commandIndex = 19;
                                            break;
                                        }
                                        default: {
                                            commandIndex = -1;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    ViewGroup.LayoutParams layoutParams = activity.controlView.getLayoutParams();
                                    int cellWidth = layoutParams.width / activity.labelViews2.size();
                                    int margin = layoutParams.width % activity.labelViews2.size() / 2;
                                    int cell = (int) ((locationOnCanvas.x - margin) / cellWidth);
                                    switch(cell > activity.labelViews2.size() - 1 ? activity.labelViews2.size() - 1 : cell) {
                                        case 0: {
                                            commandIndex = 0;
                                            break;
                                        }
                                        case 1: {
                                            commandIndex = 10;
                                            break;
                                        }
                                        case 2: {
                                            commandIndex = 11;
                                            break;
                                        }
                                        case 3: {
                                            commandIndex = 12;
                                            break;
                                        }
                                        case 4: {
                                            commandIndex = 13;
                                            break;
                                        }
                                        case 5: {
                                            commandIndex = 14;
                                            break;
                                        }
                                        case 6: {
                                            commandIndex = 15;
                                            break;
                                        }
                                        case 7: {
                                            commandIndex = 17;
                                            break;
                                        }
                                        case 8: {
                                            commandIndex = 8;
                                            break;
                                        }
                                        case 9: {
                                            commandIndex = 9;
                                            break;
                                        }
                                        case 10: {
                                            commandIndex = 18;
                                            break;
                                        }
                                        case 11: {
                                            commandIndex = 19;
                                            break;
                                        }
                                        default: {
                                            commandIndex = -1;
                                            break;
                                        }
                                    }
                                }

                                // Command 0 toggles the alternate keyboard. Turning it on also
                                // turns off hasActiveSelection, and command 10 does the reverse,
                                // so the two modes are never on together.
                                if(commandIndex == 0) {
                                    boolean altOn = activity.altKeyboardOn;
                                    activity.altKeyboardOn = !altOn;
                                    activity.altKeyLabel.setBackgroundColor(!altOn ? activity.activeColor : activity.defaultColor);
                                    if(activity.altKeyboardOn) {
                                        activity.hasActiveSelection = false;
                                        activity.insertLabel.setBackgroundColor(activity.defaultColor);
                                        activity.positionPlaybackPanel(0);
                                        break keyboardTouch;
                                    }
                                    activity.closeButton.setVisibility(View.GONE);
                                    break keyboardTouch;
                                }

                                Chord selectedChord;
                                // Selection edits here need exactly one selected chord. With two
                                // or more, selectedChord is null and only the defaults change.
                                if(activity.editState.selectedNotes.size() == 1) {
                                    selectedChord = (Chord) activity.editState.selectedNotes.get(0);
                                }
                                else {
                                    selectedChord = null;
                                }

                                // Commands 1–7 set noteDuration directly, from S64TH for 1 up to
                                // WHOLE for 7.
                                NoteType shortest = NoteType.S64TH;
                                if(commandIndex == 1) {
                                    activity.noteDuration = shortest;
                                }

                                if(commandIndex == 2) {
                                    activity.noteDuration = NoteType.T32TH;
                                }

                                if(commandIndex == 3) {
                                    activity.noteDuration = NoteType.SIXTEENTH;
                                }

                                if(commandIndex == 4) {
                                    activity.noteDuration = NoteType.EIGHTH;
                                }

                                if(commandIndex == 5) {
                                    activity.noteDuration = NoteType.QUARTER;
                                }

                                if(commandIndex == 6) {
                                    activity.noteDuration = NoteType.HALF;
                                }

                                if(commandIndex == 7) {
                                    activity.noteDuration = NoteType.WHOLE;
                                }

                                AbstractStep editStep;
                                // A duration command edits the selected chord only in selection
                                // mode and only when the value differs, so re-choosing the same
                                // value builds no step.
                                if(activity.hasActiveSelection && commandIndex >= 1 && commandIndex <= 7 && selectedChord != null) {
                                    NoteType currentValue = selectedChord.noteValue;
                                    NoteType chosenValue = activity.noteDuration;
                                    if(currentValue != chosenValue) {
                                        editStep = new NoteEditAction(activity.editState, selectedChord, chosenValue);
                                    }
                                    else {
                                        editStep = null;
                                    }
                                }
                                else {
                                    editStep = null;
                                }

                                // Command 8 cycles the default dots 1 → 2 → 3 → 1, so 3 returns to
                                // 1. It does nothing when noteDuration is S64TH. After cycling,
                                // setDuration(1) runs, and in selection mode the chord is edited
                                // if its dotCount differs.
                                if(commandIndex == 8) {
                                    if(activity.noteDuration != shortest) {
                                        int augmentation = activity.augmentation;
                                        activity.setDotCount(augmentation == 1 ? 2 : augmentation == 2 ? 3 : 1);
                                        activity.setDuration(1);
                                    }

                                    if(activity.hasActiveSelection && selectedChord != null) {
                                        int dotCount = selectedChord.dotCount;
                                        int augmentation = activity.augmentation;
                                        if(dotCount != augmentation) {
                                            editStep = new NoteEditAction(activity.editState, selectedChord, augmentation);
                                        }
                                    }
                                }

                                // Command 9 sets the tuplet default from
                                // lineCountFor(defaultEndOffset) and reapplies the dot default.
                                // The four-argument NoteEditAction form carries the tuplet value
                                // when the selected chord's tupletCount differs.
                                if(commandIndex == 9) {
                                    activity.setDuration(SongEditingActivity.lineCountFor(activity.defaultEndOffset));
                                    activity.setDotCount(activity.augmentation);
                                    if(activity.hasActiveSelection && selectedChord != null) {
                                        int tupletCount = selectedChord.tupletCount;
                                        int endOffset = activity.defaultEndOffset;
                                        if(tupletCount != endOffset) {
                                            editStep = new NoteEditAction(activity.editState, selectedChord, endOffset, null);
                                        }
                                    }
                                }

                                // Command 10 toggles selection mode. Turning it on copies the
                                // duration, dots, tuplet and tie of the chord from getFromEnd into
                                // the defaults, so the next input matches that chord.
                                if(commandIndex == 10) {
                                    boolean selectionOn = activity.hasActiveSelection;
                                    activity.hasActiveSelection = !selectionOn;
                                    activity.insertLabel.setBackgroundColor(!selectionOn ? activity.activeColor : activity.defaultColor);
                                    if(activity.hasActiveSelection) {
                                        activity.altKeyboardOn = false;
                                        activity.altKeyLabel.setBackgroundColor(activity.defaultColor);
                                        // The callout is shown only for a non-rest chord while not
                                        // in NEUTRAL mode, or always when there is no selection
                                        // but a current voice exists.
                                        if(activity.editState.selectedNotes.size() > 0) {
                                            Chord lastChord = (Chord) ListUtils.getFromEnd(activity.editState.selectedNotes, 1);
                                            activity.noteDuration = lastChord.noteValue;
                                            activity.setDotCount(lastChord.dotCount);
                                            activity.setDuration(lastChord.tupletCount);
                                            activity.defaultTie = lastChord.slurred;
                                            activity.beatLabel3.setBackgroundColor(lastChord.slurred ? activity.activeColor : activity.defaultColor);
                                            activity.refreshNoteView();
                                            activity.positionCallout(!lastChord.isRest() && activity.inputMode != neutral);
                                        }
                                        else if(activity.editState.currentVoice != null) {
                                            activity.positionCallout(true);
                                        }
                                        activity.positionPlaybackPanel(1);
                                        break keyboardTouch;
                                    }
                                    activity.closeButton.setVisibility(View.GONE);
                                    break keyboardTouch;
                                }

                                // Command 11 asks between cut and copy. SongEditingDialogListener
                                // receives 0 for cut and 1 for copy, while paste's list dialog
                                // below uses 2.
                                if(commandIndex == 11) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(activity.getString(R.string.which_to_perform));
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(activity.getString(R.string.cut), new SongEditingDialogListener(activity, 0));
                                    builder.setNegativeButton(activity.getString(R.string.copy), new SongEditingDialogListener(activity, 1));
                                    builder.setNeutralButton(activity.getString(R.string.question_cancel), new DismissClickListener(5));
                                    builder.create().show();
                                }

                                // Command 12 offers a parts choice only when
                                // ScoreLayout.hasAnyAttachedItems is true. Otherwise it pastes
                                // straight into the dragMode layer.
                                if(commandIndex == 12) {
                                    if(ScoreLayout.hasAnyAttachedItems()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getString(R.string.what_to_paste));
                                        builder.setItems(new CharSequence[]{activity.getString(R.string.notes_lyrics),
                                                activity.getString(R.string.notes_only), activity.getString(R.string.lyrics_only),
                                                activity.getString(R.string.question_cancel)}, new SongEditingDialogListener(activity, 2));
                                        builder.create().show();
                                    }
                                    else {
                                        activity.editState.pasteClipboard(activity.dragMode, true, false);
                                    }
                                }

                                // A repeated tap moves from SHARP to DOUBLE_SHARP. DOUBLE_SHARP or
                                // any other value goes back to SHARP. Command 14 does the same
                                // with FLAT.
                                if(commandIndex == 13) {
                                    if(activity.accidental == sharpAccent) {
                                        sharpAccent = Accidental.DOUBLE_SHARP;
                                    }
                                    activity.accidental = sharpAccent;
                                    activity.showAccidentalSymbol(sharpAccent);
                                }

                                if(commandIndex == 14) {
                                    if(activity.accidental == flatAccent) {
                                        flatAccent = Accidental.DOUBLE_FLAT;
                                    }
                                    activity.accidental = flatAccent;
                                    activity.showAccidentalSymbol(flatAccent);
                                }

                                // Command 15 sets NONE when the default is anything else, and
                                // NATURAL only when it is already NONE.
                                if(commandIndex == 15) {
                                    Accidental chosenAccidental;
                                    if(activity.accidental != naturalAccent) {
                                        chosenAccidental = naturalAccent;
                                    }
                                    else {
                                        chosenAccidental = Accidental.NATURAL;
                                    }
                                    activity.accidental = chosenAccidental;
                                    activity.showAccidentalSymbol(chosenAccidental);
                                }

                                // Command 16 always resets the default to NONE.
                                if(commandIndex == 16) {
                                    activity.accidental = naturalAccent;
                                    activity.showAccidentalSymbol(naturalAccent);
                                }

                                // The new accidental default is pushed to the selected single-note
                                // chord and to the current voice. When both qualify, the
                                // current-voice EditCommand replaces the chord step, so only that
                                // one runs.
                                if(activity.hasActiveSelection && (commandIndex == 13 || commandIndex == 14 || commandIndex == 15 || commandIndex == 16)) {
                                    if(selectedChord != null) {
                                        ArrayList notes = selectedChord.notes;
                                        if(notes.size() == 1 && !selectedChord.isRest()) {
                                            Accidental currentAccidental = ((Note) notes.get(0)).accidental;
                                            Accidental chosenAccidental = activity.accidental;
                                            if(currentAccidental != chosenAccidental) {
                                                editStep = new NoteEditAction(activity.editState, selectedChord, chosenAccidental);
                                            }
                                        }
                                    }

                                    // This runs even outside the chord test, so it can apply when
                                    // nothing is selected but a voice is current.
                                    Note currentVoice = activity.editState.currentVoice;
                                    if(currentVoice != null && currentVoice.accidental != activity.accidental) {
                                        Note changedNote = new Note(currentVoice);
                                        changedNote.accidental = activity.accidental;
                                        ScoreLayout layout = activity.editState;
                                        editStep = new EditCommand(layout, layout.anchorNote, layout.currentVoice, changedNote);
                                    }
                                }

                                // Command 17 toggles the tie default. A selected non-rest chord
                                // whose slurred flag differs gets the one-argument NoteEditAction.
                                // Turning the tie on also positions the playback panel at slot 2.
                                if(commandIndex == 17) {
                                    boolean tieOn = activity.defaultTie;
                                    activity.defaultTie = !tieOn;
                                    activity.beatLabel3.setBackgroundColor(!tieOn ? activity.activeColor : activity.defaultColor);
                                    if(activity.hasActiveSelection && selectedChord != null && !selectedChord.isRest() && selectedChord.slurred != activity.defaultTie) {
                                        editStep = new NoteEditAction(activity.editState, selectedChord);
                                    }

                                    if(activity.defaultTie) {
                                        activity.positionPlaybackPanel(2);
                                    }
                                    else {
                                        activity.closeButton.setVisibility(View.GONE);
                                    }
                                }

                                // Command 18 only raises hasRepeatMark, and only when the first
                                // selected chord is in layer 1. The release handling acts on the
                                // flag.
                                if(commandIndex == 18 && activity.editState.selectedNotes.size() > 0 && ((Chord) activity.editState.selectedNotes.get(0)).layer == 1) {
                                    activity.hasRepeatMark = true;
                                }

                                // Command 19 acts on the first source present: selected notes
                                // (curve spanners), then pending notes, then the current voice
                                // (ListEditCommand mode 2), then a playable selected measure.
                                if(commandIndex == 19) {
                                    if(activity.editState.selectedNotes.size() > 0) {
                                        activity.editState.applyCurveSpanners();
                                        activity.updateAddMeasureButton();
                                        activity.editState.selectedNotes.isEmpty();
                                    }
                                    else if(activity.editState.pendingNotes.size() > 0) {
                                        activity.editState.beginNoteEdit();
                                    }
                                    else {
                                        final ScoreLayout layout = activity.editState;
                                        Note currentVoice = layout.currentVoice;
                                        if(currentVoice != null) {
                                            final Chord anchorNote = layout.anchorNote;
                                            if(anchorNote != null) {
                                                ListEditCommand addItemCmd = new ListEditCommand(layout, 2);
                                                addItemCmd.target = anchorNote;
                                                addItemCmd.item = currentVoice;
                                                addItemCmd.play();
                                                layout.executeCommand(addItemCmd);
                                            }
                                        }
                                        else {
                                            final Measure selectedMeasure = layout.selectedMeasure;
                                            if(selectedMeasure != null && selectedMeasure.playable) {
                                                layout.beginMeasureEdit();
                                            }
                                        }
                                    }
                                }

                                // Commands 0 and 17 keep highlightBox null, so no strip key lights
                                // for them. Every other command lights fretButtons at its own
                                // number, so that list needs entries up to index 19.
                                if(commandIndex != -1 && commandIndex != 0 && commandIndex != 17) {
                                    highlightBox = (TextView) activity.fretButtons.get(commandIndex);
                                }

                                // For any command whose lit key is not one of these four labels,
                                // inputMode is reset from the selected measure's staffType, or
                                // otherwise from the current track's clef, and the note view is
                                // refreshed.
                                if(commandIndex != -1 && highlightBox != activity.altKeyLabel && highlightBox != activity.accidentalLabel
                                        && highlightBox != activity.beatLabel2 && highlightBox != activity.hintText) {
                                    int trackIndex = activity.selectedTrackIndex % activity.currentSong.altTracks.size();
                                    Measure selectedMeasure = activity.editState.getSelectedMeasure();
                                    activity.activeSelection = selectedMeasure;
                                    activity.inputMode = selectedMeasure != null ? selectedMeasure.staffType : ((Staff) activity.currentSong.altTracks.get(trackIndex)).clef;
                                    activity.refreshNoteView();
                                }

                                // At most one step runs per tap, namely the last one assigned
                                // among the command branches above.
                                if(editStep != null) {
                                    editStep.play();
                                    activity.editState.executeCommand(editStep);
                                }
                            }

                            // Covers both the grid cell and the command key.
                            if(highlightBox != null) {
                                highlightBox.setBackgroundColor(activity.highlightColor2);
                                activity.keyLabelViews.add(highlightBox);
                            }
                        }
                        else {
                            // Every noteEntryMode other than 2 that did not end in a scroll or
                            // toggle tap is handed to handleKeyboardTouch with the same point.
                            activity.handleKeyboardTouch(locationOnCanvas);
                        }
                    }
                }

                // When hasRepeatMark was raised, release drops everything queued on this tap and
                // opens the chord panel instead. Highlights are then cleared, and
                // commitPendingEdits runs on whatever is left in the queue.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if(activity.hasRepeatMark) {
                        activity.clearKeyHighlights();
                        activity.pendingEvents.clear();
                        activity.showChordPanel(true);
                        activity.hasRepeatMark = false;
                    }
                    // The second clear covers the path with no repeat mark, and is harmless after
                    // the first.
                    activity.clearKeyHighlights();
                    if(activity.pendingEvents.size() > 0) {
                        activity.clearMuteSoloHighlights();
                    }
                    activity.commitPendingEdits();
                }
                return true;
            }
            case 1: {
                // Chord-symbol grid in horizontal bands. Under 36 dp is a header where cell 10 or
                // beyond opens the beat-divider overlay. From 36 to 70 dp is the root row, codes
                // 0–10. The next three bands are nine cells each, offset to codes 11–19, 20–28 and
                // 29–37.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    float[] beatLengthTable = SongEditingActivity.beatLengths;
                    PointF locationOnCanvas = new PointF(motionEvent.getX(), motionEvent.getY());
                    float y = locationOnCanvas.y;
                    float density = SongEditingActivity.density;
                    int chordStepIndex;
                    TextView accidentalType;

                    // The header sets code −1 and no label, so it passes the visibility test but
                    // matches no code below.
                    if(y < 36f * density) {
                        int cellWidth = activity.gridColumnWidth + activity.gridSpacing;
                        // The header cell is measured like the root row, from gridCellStart in
                        // steps of gridColumnWidth + gridSpacing.
                        if((int) ((locationOnCanvas.x - activity.gridCellStart) / cellWidth) >= 10) {
                            activity.beatDividerOverlay.setVisibility(View.VISIBLE);
                            activity.overlayPanel.setVisibility(View.VISIBLE);
                            activity.metronomeSwitch.setChecked(activity.beatDividersVisible);
                        }
                        chordStepIndex = -1;
                        accidentalType = null;
                    } else if(y < 70f * density) {
                        int cellWidth = activity.gridColumnWidth + activity.gridSpacing;
                        chordStepIndex = (int) ((locationOnCanvas.x - activity.gridCellStart) / cellWidth);
                        if(chordStepIndex > 10) {
                            chordStepIndex = 10;
                        }
                        accidentalType = (TextView) activity.chordRootLabels.get(chordStepIndex);
                    } else if(y < 104f * density) {
                        int cellWidth = activity.blackKeyWidth2 + activity.gridSpacing;
                        chordStepIndex = (int) ((locationOnCanvas.x - activity.blackKeyRemainder) / cellWidth);
                        if(chordStepIndex > 8) {
                            chordStepIndex = 8;
                        }
                        accidentalType = (TextView) activity.columnLabelsA.get(chordStepIndex);
                        chordStepIndex += 11;
                    } else if(y < density * 138f) {
                        int cellWidth = activity.blackKeyWidth2 + activity.gridSpacing;
                        chordStepIndex = (int) ((locationOnCanvas.x - activity.blackKeyRemainder) / cellWidth);
                        if(chordStepIndex > 8) {
                            chordStepIndex = 8;
                        }
                        accidentalType = (TextView) activity.columnLabelsB.get(chordStepIndex);
                        chordStepIndex += 20;
                    } else {
                        // Cell 0 of this band is code 29, which closes the panel, and cell 7 is
                        // code 36, the page flip. Cell 8 is code 37, which clears the symbol.
                        int cellWidth = activity.blackKeyWidth2 + activity.gridSpacing;
                        int chordButtonIndex = (int) ((locationOnCanvas.x - activity.blackKeyRemainder) / cellWidth);
                        if(chordButtonIndex > 8) {
                            chordButtonIndex = 8;
                        }
                        accidentalType = (TextView) activity.chordModifierLabels.get(chordButtonIndex);
                        chordStepIndex = chordButtonIndex + 29;
                    }

                    // A hidden label, such as a page-2 slot past the tenth, ignores the tap
                    // entirely.
                    if(accidentalType == null || accidentalType.getVisibility() == View.VISIBLE) {
                        if(accidentalType != null) {
                            accidentalType.setBackgroundColor(activity.highlightColor2);
                            activity.keyLabelViews.add(accidentalType);
                        }

                        // Codes 7–9 set the accidental given to the next step name: SHARP, FLAT or
                        // NONE. Code 10 flips showKeyAlterations, which switches steps 0–6 between
                        // root and bass.
                        if(chordStepIndex == 7) {
                            activity.accidentalMode2 = sharpAccent;
                            activity.updateKeyNameLabels();
                        } else if(chordStepIndex == 8) {
                            activity.accidentalMode2 = flatAccent;
                            activity.updateKeyNameLabels();
                        } else if(chordStepIndex == 9) {
                            activity.accidentalMode2 = naturalAccent;
                            activity.updateKeyNameLabels();
                        } else if(chordStepIndex == 10) {
                            activity.showKeyAlterations ^= true;
                            activity.updateKeyNameLabels();
                        }

                        // Codes 0–6 name a step from STEP_NAMES. In bass mode the step is written
                        // only onto an existing selectionCopy. In root mode a copy is created if
                        // none exists.
                        for(int chordTypeIndex = 0; chordTypeIndex < 7; ++chordTypeIndex) {
                            if(chordStepIndex == chordTypeIndex) {
                                boolean alterations = activity.showKeyAlterations;
                                String[] qualityNames = ChordSymbol.STEP_NAMES;
                                // Bass entry never creates a symbol, so a bass tap with no root
                                // chosen changes nothing.
                                if(alterations) {
                                    ChordSymbol copy = activity.selectionCopy;
                                    if(copy != null) {
                                        copy.bassStep = qualityNames[chordTypeIndex];
                                        copy.bassAccidental = activity.accidentalMode2;
                                    }
                                } else {
                                    if(activity.selectionCopy == null) {
                                        activity.selectionCopy = new ChordSymbol();
                                    }

                                    ChordSymbol copy = activity.selectionCopy;
                                    copy.rootStep = qualityNames[chordTypeIndex];
                                    copy.rootAccidental = activity.accidentalMode2;
                                }
                            }
                        }

                        // A touched quality label sets typeId from TYPE_IDS at its position in
                        // autoSizeLabels, offset by 24 on page 1. Example: label 3 on page 1 uses
                        // TYPE_IDS[27].
                        ChordSymbol currentCopy = activity.selectionCopy;
                        int[] qualityCodes = ChordSymbol.TYPE_IDS;
                        if(currentCopy != null) {
                            // indexOf is −1 for labels outside autoSizeLabels, such as root and
                            // header keys, so those leave typeId alone.
                            int labelIndex = activity.autoSizeLabels.indexOf(accidentalType);
                            if(labelIndex != -1) {
                                activity.selectionCopy.typeId = qualityCodes[activity.chordPage != 0 ? labelIndex + 24 : labelIndex];
                            }
                        }

                        // Code 29 leaves the grid for the edit panel without touching
                        // selectionCopy.
                        if(chordStepIndex == 29) {
                            activity.showEditPanel(true);
                            activity.showChordPanel(false);
                        }

                        // Code 36 flips between pages 0 and 1 and relabels the quality keys. Page
                        // 0 restores the texts in labelTextList. Page 1 shows only the first ten
                        // labels, each with the symbol for TYPE_IDS[24 + i].
                        if(chordStepIndex == 36) {
                            activity.chordPage = 1 - activity.chordPage;

                            for(int labelIndex = 0; labelIndex < activity.autoSizeLabels.size(); ++labelIndex) {
                                TextView label = (TextView) activity.autoSizeLabels.get(labelIndex);

                                if(activity.chordPage == 0) {
                                    label.setText((CharSequence) activity.labelTextList.get(labelIndex));
                                    label.setVisibility(View.VISIBLE);
                                } else {
                                    // For label 2 the target id is TYPE_IDS[26]. The search
                                    // returns the symbol at the first index holding that id within
                                    // the first 34 entries, or an empty string if there is none.
                                    if(labelIndex < 10) {
                                        int targetQualityCode = qualityCodes[labelIndex + 24];
                                        String labelText = "";

                                        for(int typeIndex = 0; typeIndex < 34; ++typeIndex) {
                                            if(targetQualityCode == qualityCodes[typeIndex]) {
                                                labelText = ChordSymbol.TYPE_SYMBOLS[typeIndex];
                                                break;
                                            }
                                        }

                                        label.setText(labelText);
                                        label.setVisibility(View.VISIBLE);
                                    } else {
                                        label.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }

                            // The toggle key's caption names the page the next tap leads to.
                            activity.moreLabel.setText(activity.chordPage == 0 ? R.string.chord_types_more : R.string.chord_types_back);
                        }

                        // Code 37 drops the working symbol, which the change test below treats as
                        // removal when a symbol was shown.
                        if(chordStepIndex == 37) {
                            activity.selectionCopy = null;
                        }

                        // A step is built only when the working symbol differs from
                        // activity.selectedNote by equals, or when it became null while a symbol
                        // was shown.
                        ChordSymbol newSymbol = activity.selectionCopy;
                        boolean selectionChanged = (newSymbol == null && activity.selectedNote != null) ||
                                (newSymbol != null && !newSymbol.equals(activity.selectedNote));

                        // Without a selected chord, only selectedNote is updated below, and the
                        // score is untouched.
                        if(selectionChanged) {
                            ArrayList selectedNotes = activity.editState.selectedNotes;
                            if(selectedNotes != null && selectedNotes.size() > 0) {
                                ScoreLayout layout = activity.editState;
                                int selectedSymbolId = layout.currentIndex2;
                                ArrayList layoutNotes = layout.selectedNotes;

                                // currentIndex2 of −1 attaches the symbol to the first selected
                                // chord with an add command that keeps copies of the old extras
                                // and the new symbol. Any other value addresses a symbol in the
                                // bar's ornaments by halfBeatIndex.
                                if(selectedSymbolId == -1) {
                                    Chord targetChord = (Chord) layoutNotes.get(0);
                                    ScoreLayout commandLayout = activity.editState;
                                    ChordSymbol symbolCopy = activity.selectionCopy;
                                    ChordSymbolAddCommand addCommand = new ChordSymbolAddCommand(commandLayout);
                                    addCommand.chord = targetChord;
                                    ChordSymbol extras = targetChord.extras;
                                    if(extras != null) {
                                        addCommand.oldSymbol = new ChordSymbol(extras);
                                    }

                                    if(symbolCopy != null) {
                                        addCommand.newSymbol = new ChordSymbol(symbolCopy);
                                    }

                                    addCommand.play();
                                    commandLayout.executeCommand(addCommand);
                                } else {
                                    Chord targetChord = (Chord) layoutNotes.get(0);
                                    ChordSymbol symbolCopy = activity.selectionCopy;

                                    // A null working symbol removes. The command searches the
                                    // bar's ornaments for the entry whose halfBeatIndex equals
                                    // currentIndex2; index stays −1 if none matches.
                                    if(symbolCopy == null) {
                                        ScoreLayout commandLayout = activity.editState;
                                        Measure containerMeasure = targetChord.bar;
                                        int targetId = commandLayout.currentIndex2;
                                        ChordSymbolRemoveCommand removeCommand = new ChordSymbolRemoveCommand(commandLayout);
                                        removeCommand.measure = containerMeasure;
                                        removeCommand.symbolId = targetId;
                                        removeCommand.index = -1;

                                        for(int symbolIndex = 0; symbolIndex < removeCommand.measure.ornaments.size(); ++symbolIndex) {
                                            ChordSymbol currentSymbol = (ChordSymbol) removeCommand.measure.ornaments.get(symbolIndex);
                                            if(currentSymbol.halfBeatIndex == removeCommand.symbolId) {
                                                removeCommand.index = symbolIndex;
                                                removeCommand.symbol = currentSymbol;
                                                break;
                                            }
                                        }

                                        removeCommand.play();
                                        commandLayout.executeCommand(removeCommand);
                                    } else {
                                        ScoreLayout commandLayout = activity.editState;
                                        // The halfBeatIndex is written onto selectionCopy itself
                                        // before the command takes its own copy, so later taps
                                        // keep that position.
                                        symbolCopy.halfBeatIndex = commandLayout.currentIndex2;

                                        Measure containerMeasure = targetChord.bar;
                                        ChordSymbolEditCommand editCommand = new ChordSymbolEditCommand(commandLayout);
                                        editCommand.measure = containerMeasure;
                                        editCommand.chord = targetChord;
                                        editCommand.symbol = new ChordSymbol(symbolCopy);
                                        editCommand.play();
                                        commandLayout.executeCommand(editCommand);
                                    }
                                }
                            }

                            // The name typed goes on with the chosen accidental and bass key,
                            // which setSelectedNote resets for another note's name.
                            ChordSymbol selection = activity.selectionCopy;
                            activity.selectedNote = selection != null ? new ChordSymbol(selection) : null;
                        }
                    }
                }

                // Clears the keys lit on DOWN.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    float[] beatLengthTable = SongEditingActivity.beatLengths;
                    activity.clearKeyHighlights();
                }

                return true;
            }
            // Cases 2 to 16 only delegate, so each handler's return value becomes onTouch's
            // result.
            case 2: {
                return this.onFingerNumberTouch(view, motionEvent);
            }
            case 3: {
                return this.onNoteKeypadTouch(view, motionEvent);
            }
            case 4: {
                return this.onStaffTabTouch(view, motionEvent);
            }
            case 5: {
                return this.onResetButtonTouch(view, motionEvent);
            }
            case 6: {
                return this.onEditorNavTouch(view, motionEvent);
            }
            case 7: {
                return this.onPageStepTouch(view, motionEvent);
            }
            case 8: {
                return this.onRefreshTouch(view, motionEvent);
            }
            case 9: {
                return this.onMeasureAddTouch(view, motionEvent);
            }
            case 10: {
                // Runs on every action, not only DOWN, and returns false so the view also receives
                // the event.
                SongEditingActivity.handleRecordTouch(activity);
                return false;
            }
            case 11: {
                return this.onNewNoteTouch(view, motionEvent);
            }
            case 12: {
                return this.onQuickEditKeyTouch(view, motionEvent);
            }
            case 13: {
                return this.onLayerSelectTouch(view, motionEvent);
            }
            case 14: {
                return this.onStepperTouch(view, motionEvent);
            }
            case 15: {
                return this.onDurationSelectTouch(view, motionEvent);
            }
            case 16: {
                return this.onStaffSizeTouch(view, motionEvent);
            }
            default: {
                // Cycles the grace note mode: off -> appoggiatura -> acciaccatura -> off
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && (activity.editState.selectedNotes.size() != 0
                        || activity.editState.pendingNotes.size() != 0)) {
                    // Acts only with selected or pending notes. accidentalMode holds the grace
                    // mode here: 1 goes to 3, 3 goes to 2, and any other value returns to 1.
                    int graceMode = activity.accidentalMode;
                    String articulationLabel;
                    int symbolResource;
                    if(graceMode == 1) {
                        activity.accidentalMode = 3;
                        articulationLabel = activity.getString(R.string.grace_note_appo);
                        symbolResource = 161;
                    } else if(graceMode == 3) {
                        activity.accidentalMode = 2;
                        articulationLabel = activity.getString(R.string.grace_note_acci);
                        symbolResource = 162;
                    } else {
                        activity.accidentalMode = 1;
                        articulationLabel = activity.getString(R.string.grace_note_off);
                        symbolResource = 89;
                    }

                    Toast.makeText(activity, articulationLabel, 0).show();
                    // The status label shows the single character whose code was chosen above.
                    activity.statusLabel.setText("" + ((char) symbolResource));
                    activity.statusLabel.setBackgroundColor(activity.highlightColor2);
                    activity.keyLabelViews.add(activity.statusLabel);

                    // Unless noteEntryMode is 1, a mode change also turns off the alternate
                    // keyboard and selection mode and hides the callout.
                    if(AppSettings.noteEntryMode != 1) {
                        activity.altKeyboardOn = false;
                        activity.hasActiveSelection = false;
                        activity.insertLabel.setBackgroundColor(activity.defaultColor);
                        activity.positionCallout(false);
                    }
                }

                // On release the label stays coloured for any mode other than 1, which marks grace
                // entry as active.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    activity.statusLabel.setBackgroundColor(activity.accidentalMode == 1 ? activity.defaultColor : activity.activeColor);
                }
                return true;
            }
        }
    }
}
