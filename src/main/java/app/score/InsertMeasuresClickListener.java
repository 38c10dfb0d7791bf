/*
 * Carries out the insert-measures panel's controls. The before and after toggles flip the dialog's
 * insertBefore flag and redraw it. The insert button reads the count, position and optional pickup
 * from the dialog, then builds one list of new hidden measures per track. Each new measure copies
 * its layout from the measure before the insertion point, or from the staff and song at the very
 * start. The filled InsertCellsAction is handed to the activity's regenerate confirmation, and the
 * action runs only if at least one track receives measures.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.InsertCellsAction;
import app.model.Duration;
import app.model.Measure;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.ui3.ScoreLayout;
import app.util.compat.BackgroundTaskRunnable;
import app.ui4.DialogCancelListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Click listener bound to a single action of the {@link InsertMeasuresDialog}; the
 * {@code action} code selects which control the click was wired to.
 */
public final class InsertMeasuresClickListener implements View.OnClickListener {
    public final int action;
    public final InsertMeasuresDialog dialog;

    public InsertMeasuresClickListener(InsertMeasuresDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Measure measureAfterPickup;
        InsertMeasuresDialog dialog = this.dialog;
        switch (this.action) {
            case 0:
                dialog.insertBefore = true;
                dialog.refresh();
                return;
            case 1:
                dialog.insertBefore = false;
                dialog.refresh();
                return;
            default:
                Context context = dialog.context;
                // The seek bar's minimum is 1, and the max(1, …) also keeps the count at one or
                // more if progress reads 0.
                int measureCount = Math.max(1, dialog.measureSeekBar.getProgress());
                // Insert positions are zero-based measure indexes: "after" index 3 becomes insert
                // index 4, while "before" index 3 stays 3.
                int insertIndex = dialog.insertBefore ? dialog.insertBeforeIndex : dialog.insertAfterIndex + 1;
                Duration pickupLength;
                // A pickup is only considered while its row is shown
                // and the switch is on.
                if (dialog.pickupRow.getVisibility() == View.VISIBLE && dialog.pickupSwitch.isChecked()) {
                    int numeratorPosition = dialog.numeratorSpinner.getSelectedItemPosition();
                    int denominatorPosition = dialog.denominatorSpinner.getSelectedItemPosition();
                    // The numerator spinner lists "1" to "16", so position 2 means 3 beats. The
                    // denominator position is turned into a note value through the
                    // DENOMINATOR_BITS table.
                    pickupLength = new Duration((byte) (numeratorPosition + 1), Duration.DENOMINATOR_BITS[denominatorPosition]);
                    // The full-measure length to compare against comes from the first measure of
                    // the longest track. It falls back to the score's own time signature when
                    // there is no track, no measure, or no signature on that measure.
                    Staff longestTrack = dialog.score.longestTrack();
                    Measure firstMeasure = (longestTrack == null || longestTrack.bars.isEmpty()) ? null : longestTrack.bars.get(0);
                    Duration songTimeSignature;
                    if (firstMeasure == null || (songTimeSignature = firstMeasure.timeSignature) == null) {
                        songTimeSignature = dialog.score.timeSignature;
                    }
                    // A pickup measure must be shorter than a full measure of the score
                    if (pickupLength.getTicks() >= songTimeSignature.getTicks()) {
                        new AlertDialog.Builder(context).setMessage(String.format(context.getString(R.string.pickup_measure_must_be_shorter), Byte.valueOf(songTimeSignature.numerator), Byte.valueOf(songTimeSignature.denominator))).setCancelable(true).setNegativeButton(context.getString(R.string.question_ok), new DialogCancelListener(15)).show();
                        return;
                    }
                } else {
                    pickupLength = null;
                }
                SongEditingActivity songEditingActivity = dialog.host.activity;
                // The clef panel and edit panels close before any check of whether measures will
                // actually be inserted.
                songEditingActivity.clefState.dialogView.setVisibility(View.GONE);
                songEditingActivity.hideEditPanels();
                ScoreLayout scoreLayout = songEditingActivity.editState;
                Score song = songEditingActivity.currentSong;
                InsertCellsAction insertCellsAction = new InsertCellsAction(scoreLayout, song);
                insertCellsAction.startIndex = Math.max(0, insertIndex);
                insertCellsAction.endIndex = Math.max(0, measureCount);
                // The pickup length is kept only for a single measure at index 0. In every other
                // case the new measures use regular time signatures.
                insertCellsAction.trackSelection = (insertCellsAction.startIndex == 0 && insertCellsAction.endIndex == 1) ? pickupLength : null;
                // targetTracks and insertedClips are parallel lists in song.tracks order. The
                // entry at index i of insertedClips holds the measures for the track at index i of
                // targetTracks.
                insertCellsAction.targetTracks = new ArrayList<>();
                insertCellsAction.insertedClips = new ArrayList<>();
                int startIndex = insertCellsAction.startIndex;
                int insertCount = insertCellsAction.endIndex;
                Score actionSong = insertCellsAction.song;
                for (Staff staff : song.tracks) {
                    List<Measure> newMeasures = new ArrayList<>();
                    // Only tracks with at least startIndex measures receive new measures.
                    // A track with fewer than startIndex measures gets an empty list.
                    if (staff.bars.size() >= startIndex) {
                        for (int i = 0; i < insertCount; i++) {
                            Measure measure = new Measure();
                            measure.hidden = true;
                            // Inserting after existing measures copies clef type, accidentals,
                            // width, time signature and measure length from the measure just
                            // before the insertion point.
                            if (startIndex > 0) {
                                Measure previousMeasure = staff.bars.get(startIndex - 1);
                                measure.staffType = previousMeasure.staffType;
                                measure.accidentals = previousMeasure.getAccidentals();
                                measure.width = previousMeasure.width;
                                measure.timeSignature = previousMeasure.timeSignature;
                                measure.measureLength = previousMeasure.measureLength;
                                // When inserting right after a pickup, the previous measure is the
                                // short pickup. The signature and length are therefore taken from
                                // the measure that follows it, or from the song signature with no
                                // length if that measure is absent.
                                if (startIndex == 1 && actionSong.hasPickup()) {
                                    if (staff.bars.size() > 1) {
                                        measureAfterPickup = staff.bars.get(1);
                                    } else {
                                        measureAfterPickup = null;
                                    }
                                    measure.timeSignature = measureAfterPickup != null ? measureAfterPickup.timeSignature : actionSong.timeSignature;
                                    measure.measureLength = measureAfterPickup != null ? measureAfterPickup.measureLength : null;
                                }
                            } else {
                                // At index 0 there is no previous measure. Clef and key come from
                                // the staff, width takes the song's tempo value, and the time
                                // signature is the pickup length if one was chosen, otherwise the
                                // song's.
                                measure.staffType = staff.clef;
                                measure.accidentals = staff.keySignature;
                                measure.width = actionSong.tempo;
                                Duration signature = insertCellsAction.trackSelection;
                                if (signature == null) {
                                    signature = actionSong.timeSignature;
                                }
                                measure.timeSignature = signature;
                            }
                            // Fallbacks fill anything still unset: the song's time signature, a
                            // length computed from the signature, and the tempo value for a width
                            // of zero or less.
                            if (measure.timeSignature == null) {
                                measure.timeSignature = actionSong.timeSignature;
                            }
                            if (measure.measureLength == null) {
                                measure.measureLength = Localization.computeRestSpan(measure.timeSignature);
                            }
                            if (measure.width <= 0) {
                                measure.width = actionSong.tempo;
                            }
                            newMeasures.add(measure);
                        }
                    }
                    insertCellsAction.targetTracks.add(staff);
                    insertCellsAction.insertedClips.add(newMeasures);
                }
                // If every list is empty, because each track has fewer than startIndex measures,
                // the method ends without confirming or running the action.
                Iterator<List<Measure>> it = insertCellsAction.insertedClips.iterator();
                while (it.hasNext()) {
                    if (!it.next().isEmpty()) {
                        // The first non-empty list is enough. The action is wrapped as task 12 and
                        // run only through the activity's regenerate confirmation.
                        songEditingActivity.confirmRegenerate(true, false, new BackgroundTaskRunnable(12, songEditingActivity, insertCellsAction), null);
                        return;
                    }
                }
                return;
        }
    }
}
