/*
 * Handles button presses in the song editor's dialogs, and kind chooses the dialog. Kinds 0, 1, 3
 * and 4 cancel the dialog and refresh the selection, and 0 and 3 also apply curve spanners. Kind 6
 * cancels and calls handleBack. Kinds 2 and 5 paste the clipboard in one of three ways, chosen by
 * the item index. Any other kind cleans up the audio of an unchanged song and leaves the editor.
 */
package app.ui4;

import android.content.DialogInterface;

import app.loops.SongFileUtils;
import app.model.Chord;
import app.model.Score;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.ScoreLayout;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class SongEditingDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SongEditingActivity activity;

    public SongEditingDialogListener(SongEditingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        SongEditingActivity activity = this.activity;
        switch (kind) {
            case 0:
                dialog.cancel();
                ScoreLayout editState = activity.editState;
                editState.refreshSelection();
                editState.applyCurveSpanners();
                ScoreLayout.clipboard.size();
                activity.editState.selectedNotes.size();
                return;
            case 1:
                dialog.cancel();
                activity.editState.refreshSelection();
                return;
            case 3:
                dialog.cancel();
                ScoreLayout other = activity.editState;
                other.refreshSelection();
                other.applyCurveSpanners();
                ScoreLayout.clipboard.size();
                activity.editState.selectedNotes.size();
                return;
            case 4:
                dialog.cancel();
                activity.editState.refreshSelection();
                return;
            case 6:
                dialog.cancel();
                float[] factors = SongEditingActivity.zoomFactors;
                activity.handleBack();
                return;

            case 2:
            case 5:
                {
                    // Item 0 pastes with both flags true only when the selected track's
                    // maxTieCount is at least the largest lyrics count among clipboard chords;
                    // otherwise nothing happens and no message is shown.
                    if (which == 0) {
                        // The clipboard needs as many lyric lines as its note with the most lyrics.
                        int required = 0;
                        // Every clipboard entry is cast to Chord, so the clipboard must hold only
                        // chords here.
                        for (Object copied : ScoreLayout.clipboard) {
                            required = Math.max(required, ((Chord) copied).lyrics.size());
                        }
                        Score song = activity.currentSong;
                        // The track index wraps by altTracks.size(), so index 5 with 3 tracks
                        // gives 2; an empty altTracks list makes the modulo throw
                        // ArithmeticException.
                        if (required <= song.maxTieCount(activity.selectedTrackIndex % song.altTracks.size(), true)) {
                            activity.editState.pasteClipboard(activity.dragMode, true, true);
                        }
                    } else if (which == 1) {
                        // Item 1 pastes with the third flag false and skips the lyric-line check.
                        activity.editState.pasteClipboard(activity.dragMode, true, false);
                    } else if (which == 2) {
                        Score track = activity.currentSong;
                        int songSize = track.altTracks.size();
                        int tracIdx = activity.selectedTrackIndex % songSize;
                        int tracSize = track.maxTieCount(tracIdx, true);
                        // Item 2 needs a count of exactly one: 0, and 2 or more, each get their
                        // own alert, and only 1 pastes.
                        if (tracSize != 1) {
                            AdSignalUtils.showAlertDialog(activity,
                                    tracSize == 0 ? activity.getString(R.string.need_a_lyric_line)
                                            : activity.getString(R.string.need_exact_one_lyric_line), null);
                        } else {
                            activity.editState.pasteClipboard(activity.dragMode, false, true);
                        }
                    }
                    return;
                }

            default:
                dialog.cancel();
                Score currentSong = activity.currentSong;
                // Audio is cleaned up only for an existing song that is unmodified and not a demo;
                // leaveEditor runs in every case.
                if (currentSong != null && !currentSong.modified && !AppSettings.isDemoSong(currentSong.title)) {
                    SongFileUtils.cleanupSongAudio(currentSong);
                }
                activity.leaveEditor();
                return;
        }
    }
}
