/*
 * Handles the three buttons of a sections dialog, chosen by the action code. Codes 0 and 1 switch
 * the dialog between whole-song and range mode and redraw its views. Any other code applies the
 * choice to the song. It hides the playback engine's dialog view, then compares the requested
 * range with the song's current one. The current range is rangeStart/rangeEnd when savedLeft is
 * set, and 0/0 otherwise. Only when the two differ does it hide the edit panels, build a ShiftUndo
 * with count as the start and position as the end, call play() on it, register it through
 * editState.executeCommand, and update the add-measure button.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.ShiftUndo;
import app.model.Score;
import app.ui4.SongEditingRefresher;

public final class SelectionClickListener implements View.OnClickListener {

    public final int action;
    public final ShowSectionsDialog panel;

    public SelectionClickListener(ShowSectionsDialog panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                ShowSectionsDialog panel = this.panel;
                panel.rangeMode = false;
                panel.updateRangeViews();
                return;
            }

            case 1: {
                ShowSectionsDialog panel = this.panel;
                panel.rangeMode = true;
                panel.updateRangeViews();
                return;
            }

            default: {
                ShowSectionsDialog panel = this.panel;
                SongEditingRefresher host = panel.callbacks;
                boolean isRangeMode = panel.rangeMode;
                int start = 0;
                int end = 0;
                // A range is applied only in range mode with a positive selection; otherwise the
                // else branch resets to the whole song.
                if (isRangeMode && panel.selection > 0) {
                    int selected = panel.fromSpinner.getSelectedItemPosition();
                    // Spinner positions are 0-based, so stored bounds are 1-based: positions 2 and
                    // 5 give start 3 and end 6. INVALID_POSITION (-1) is floored to 0 and becomes
                    // 1.
                    start = Math.max(0, selected) + 1;

                    selected = panel.toSpinner.getSelectedItemPosition();
                    end = Math.max(0, selected) + 1;

                    SongEditingActivity activity = host.activity;
                    activity.playbackEngine.dialogView.setVisibility(View.GONE);
                    Score song = activity.currentSong;
                    boolean isTrimmed = song.savedLeft != null;
                    int currentStart;
                    int currentEnd;
                    if (isTrimmed) {
                        currentStart = song.rangeStart;
                    } else {
                        currentStart = 0;
                    }

                    if (isTrimmed) {
                        currentEnd = song.rangeEnd;
                    } else {
                        currentEnd = 0;
                    }

                    // Reapplying the same range records no undo step and leaves the edit panels
                    // open.
                    boolean changed = start != currentStart || end != currentEnd;
                    if (changed) {
                        activity.hideEditPanels();
                        ShiftUndo undo = new ShiftUndo(activity.editState, activity.currentSong);
                        undo.count = start;
                        undo.position = end;
                        undo.play();
                        activity.editState.executeCommand(undo);
                        activity.updateAddMeasureButton();
                    }

                } else {
                    SongEditingActivity activity;
                    Score song;
                    int currentStart;
                    int currentEnd;
                    activity = host.activity;
                    activity.playbackEngine.dialogView.setVisibility(View.GONE);
                    song = activity.currentSong;
                    boolean isTrimmed = song.savedLeft != null;
                    if (isTrimmed) {
                        currentStart = song.rangeStart;
                    } else {
                        currentStart = 0;
                    }

                    if (isTrimmed) {
                        currentEnd = song.rangeEnd;
                    } else {
                        currentEnd = 0;
                    }

                    // The reset runs only when a range is active, meaning either stored bound is
                    // nonzero.
                    boolean changed = currentStart != 0 || currentEnd != 0;
                    if (changed) {
                        activity.hideEditPanels();
                        ShiftUndo undo = new ShiftUndo(activity.editState, activity.currentSong);
                        undo.count = 0;
                        // end was never reassigned on this path, so the reset undo gets count 0
                        // and position 0.
                        undo.position = end;
                        undo.play();
                        activity.editState.executeCommand(undo);
                        activity.updateAddMeasureButton();
                    }

                }
            }
        }
    }
}
