/*
 * Handles a click in one of three ways, picked by action. Action 0 applies a take chosen in a
 * takes dialog to a MIDI or audio track and then selects the matching clip. Action 1 flips a
 * track's mute flag, restyles its button and resyncs the player. Any other action dismisses a held
 * dialog and hands the index to a callback. The untyped first and second fields are cast
 * differently by each branch, so a caller must pair each action with the matching argument types.
 */
package app.score;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.dialog.EditorCallbacks;
import app.model.AudioClip;
import app.model.Clip;
import music.Localization;
import app.model.Track;
import app.model.Track2;
import com.sc.scorecreator.R;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.function.IntConsumer;

public final class DialogActionClickListener implements View.OnClickListener {
    /**
     * Action 0 casts first and second to TakesDialog and EditorHost, action 1 to TrackListView and
     * TextView, and other actions to an AlertDialog[] holder and an IntConsumer; a mismatched pair
     * throws ClassCastException on click.
     */
    public final Object first;
    public final Object second;
    public final int index;
    public final int action;

    public DialogActionClickListener(Object first, Object second, int index, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.index = index;
    }

    /**
     * Fixed to action 1, the mute toggle, where i is the track's row position in the track list.
     */
    public DialogActionClickListener(TrackListView trackListView, int i, TextView textView) {
        this.action = 1;
        this.first = trackListView;
        this.index = i;
        this.second = textView;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Pick a take: apply it to the track and select the matching clip
                TakesDialog dialog = (TakesDialog) this.first;
                EditorHost host = (EditorHost) this.second;
                dialog.stopPlaying();
                dialog.stopPlaying();
                // The takes dialog's content view is detached from its parent before the edit is
                // applied, so the dialog is gone whatever the outcome.
                dialog.parent.removeView(dialog.contentView);
                TrackListView trackListView = host.trackList;
                String name = (String) host.keys.get(index);
                String filter = host.filter;
                int track = host.trackIndex;
                long startTick = host.startTick;
                long endTick = host.endTick;
                // A one-element array lets the edit task report back by reference whether it found
                // a matching clip.
                boolean[] found = new boolean[]{false};
                // MIDI tracks come after the audio tracks in the combined row numbering, so the
                // MIDI list index is track minus audioTrackCount; with 3 audio tracks, row 5 is
                // MIDI track 2.
                if (trackListView.isMidiTrack(track)) {
                    trackListView.applyMidiEdit(new LaneFilterTask(track - trackListView.audioTrackCount(), found, name, filter, startTick, endTick));
                } else {
                    trackListView.applyAudioEdit(new NoteFilterTask(track, found, name, filter, startTick, endTick, trackListView.timeline));
                }
                // The warning appears only when nothing matched and startTick is non-negative;
                // with a negative startTick the selection step below runs even if nothing matched.
                if (!found[0] && startTick >= 0L) {
                    new AlertDialog.Builder(trackListView.getContext())
                            .setMessage(R.string.takes_not_in_range)
                            .setPositiveButton(R.string.question_ok, null)
                            .show();
                } else {
                    // Stays -1 when no unmuted clip matches, which leaves the track selected with
                    // no clip.
                    int selectedIndex = -1;
                    if (trackListView.isMidiTrack(track)) {
                        Track midiTrack = (Track) trackListView.song.midiTracks.get(track - trackListView.audioTrackCount());
                        for (int i = 0; i < midiTrack.clips.size(); i++) {
                            Clip clip = (Clip) midiTrack.clips.get(i);
                            // The first unmuted clip with the name is taken, and a later match
                            // replaces it only if it starts exactly at startTick; matches at 0,
                            // 480 and 960 with startTick 480 give index 1, and if several start at
                            // startTick the last one wins.
                            if (!clip.muted && clip.name.equals(name) && (selectedIndex < 0 || clip.start == startTick)) {
                                selectedIndex = i;
                            }
                        }
                    } else {
                        Track2 audioTrack = (Track2) trackListView.song.audioTracks.get(track);
                        for (int i = 0; i < audioTrack.clips.size(); i++) {
                            AudioClip clip = (AudioClip) audioTrack.clips.get(i);
                            // Audio clips are matched by Localization.sourceKey of the clip
                            // instead of a name field, with the same selection rule as the MIDI
                            // loop.
                            if (!clip.muted && Localization.sourceKey(clip).equals(name) && (selectedIndex < 0 || clip.start == startTick)) {
                                selectedIndex = i;
                            }
                        }
                    }
                    // The selection is stored before relayout and the timeline invalidate, so both
                    // redraw with the new selection.
                    trackListView.selectedTrack = track;
                    trackListView.selectedClip = selectedIndex;
                    trackListView.relayout();
                    trackListView.timelineView.invalidate();
                }
                return;
            }
            case 1: {
                // Toggle the mute state of a track
                TrackListView trackListView = (TrackListView) this.first;
                TextView textView = (TextView) this.second;
                boolean mute;
                // A row that is neither a MIDI nor an audio track returns at once, without
                // restyling the button or touching playback.
                if (trackListView.isMidiTrack(index)) {
                    Track midiTrack = trackListView.midiTrackAt(index);
                    mute = !midiTrack.mute;
                    midiTrack.mute = mute;
                } else if (trackListView.isAudioTrack(index)) {
                    // Audio tracks are looked up directly by row index, while MIDI tracks go
                    // through midiTrackAt.
                    Track2 audioTrack = (Track2) trackListView.song.audioTracks.get(index);
                    mute = !audioTrack.muted;
                    audioTrack.muted = mute;
                } else {
                    return;
                }
                trackListView.styleMuteButton(textView, mute);
                trackListView.timelineView.invalidate();
                // The player is resynced only when a listener is set and the current song has a
                // player; the listener is assumed to be an EditorCallbacks.
                if (trackListView.listener != null) {
                    SongPlayer64 playback = ((EditorCallbacks) trackListView.listener).activity.currentSong.player;
                    if (playback != null) {
                        playback.syncTracks();
                        playback.refresh();
                    }
                }
                return;
            }
            default: {
                // The holder array lets the dialog reference be filled in after this listener is
                // created; a null entry skips the dismiss, but the consumer still receives the
                // index.
                AlertDialog[] dialogHolder = (AlertDialog[]) this.first;
                android.app.AlertDialog alertDialog = dialogHolder[0];
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                ((IntConsumer) this.second).accept(this.index);
            }
        }
    }
}
