/*
 * Routes clicks from the automation dialog's buttons to that dialog, with the branch chosen by the
 * action code fixed at construction. Codes 0 and 1 switch the lane between its two views. Code 2
 * starts or stops playback, and code 3 clears the lane shown. Codes 4 and 5 enter or leave levels
 * mode. Code 6 closes the dialog without building an edit command, and any other code closes it
 * and records the lane caches as one edit. Starting playback puts cached lane lists into the song
 * and keeps the lists it replaced in the dialog's pending maps, and every stop or close path calls
 * applyPendingEdits after halting the host's playback.
 */
package app.score;

import android.os.Handler;
import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialog.EditorCallbacks;
import app.editing.TextEdit;
import layout.AutomationLaneView;
import app.model.AutomationLane;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.ui4.UiRunnable;

/**
 * action picks the branch in onClick, and owner is the dialog whose state every branch reads or
 * changes.
 */
public final class AutomationClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final AutomationDialog owner;

    public AutomationClickListener(AutomationDialog automationDialog, int action) {
        this.action = action;
        this.owner = automationDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        AutomationDialog automationDialog = this.owner;
        switch (this.action) {
            case 0:
                automationDialog.panMode = false;
                automationDialog.refreshLane();
                return;
            case 1:
                automationDialog.panMode = true;
                automationDialog.refreshLane();
                return;
            case 2:
                EditorCallbacks host = automationDialog.host;
                // When already playing, a press stops the host only if it is still playing, then
                // calls applyPendingEdits on this dialog.
                if (automationDialog.playing) {
                    if (host.activity.isPlaying) {
                        host.activity.stopRecording();
                    }
                    automationDialog.applyPendingEdits();
                } else {
                    UiRunnable playheadTicker = automationDialog.playheadTicker;
                    Handler uiHandler = automationDialog.uiHandler;
                    // New pending maps on each start mean a run records only the lists it replaces
                    // itself.
                    automationDialog.pendingTrackPoints = new HashMap();
                    automationDialog.pendingLanePoints = new HashMap();
                    automationDialog.pendingLevelPoints = new HashMap();
                    // Swap the edited points in for playback and remember the originals
                    for (Map.Entry entry : (Set<Map.Entry>) automationDialog.levelCache.entrySet()) {
                        // Cache keys beyond the end of the song's list are skipped and get no
                        // pending entry; for example, key 5 is ignored when the song has 3 MIDI
                        // tracks.
                        if ((Integer) entry.getKey() < automationDialog.song.midiTracks.size()) {
                            Track track4 = (Track) automationDialog.song.midiTracks.get((Integer) entry.getKey());
                            automationDialog.pendingLevelPoints.put((Integer) entry.getKey(), track4.effects);
                            // The track receives the result of AutomationLane.copyAll on the
                            // cached list, while the list it held before is kept in the pending
                            // map under the same key.
                            track4.effects = AutomationLane.copyAll((List) entry.getValue());
                        }
                    }
                    for (Map.Entry entry2 : (Set<Map.Entry>) automationDialog.volumeCache.entrySet()) {
                        if ((Integer) entry2.getKey() < automationDialog.song.tracks.size()) {
                            Staff staff = (Staff) automationDialog.song.tracks.get((Integer) entry2.getKey());
                            automationDialog.pendingTrackPoints.put((Integer) entry2.getKey(), staff.lyricLines);
                            staff.lyricLines = AutomationLane.copyAll((List) entry2.getValue());
                        }
                    }
                    for (Map.Entry entry3 : (Set<Map.Entry>) automationDialog.panCache.entrySet()) {
                        if ((Integer) entry3.getKey() < automationDialog.song.audioTracks.size()) {
                            Track2 track22 = (Track2) automationDialog.song.audioTracks.get((Integer) entry3.getKey());
                            automationDialog.pendingLanePoints.put((Integer) entry3.getKey(), track22.sends);
                            track22.sends = AutomationLane.copyAll((List) entry3.getValue());
                        }
                    }
                    automationDialog.playing = true;
                    HashMap hashMap5 = automationDialog.levelSeekCache;
                    // The player gets its own HashMap built from levelSeekCache, or an empty one
                    // when there is no cache, so later puts into levelSeekCache do not reach it
                    // unless it is rebuilt.
                    SongPlayer64.userLevels = hashMap5 != null ? new HashMap(hashMap5) : new HashMap();
                    automationDialog.playButton.setText(R.string.record_audio_stop_playing);
                    // Removing before posting leaves at most one queued run of playheadTicker on
                    // the handler; the first tick comes about 50 ms later.
                    uiHandler.removeCallbacks(playheadTicker);
                    uiHandler.postDelayed(playheadTicker, 50L);
                    // A negative playhead tick is clamped to 0 before seeking, so -120 starts
                    // playback at tick 0.
                    long max = Math.max(0L, automationDialog.playheadTick);
                    float[] beatLengths = SongEditingActivity.beatLengths;
                    host.activity.seekAndPlay(max);
                }
                return;
            case 3:
                AutomationLaneView laneView = automationDialog.laneView;
                // With no lane shown there is nothing to clear, but the view is still refreshed.
                if (laneView.getLane() != null) {
                    laneView.getLane().points.clear();
                }
                automationDialog.refreshLane();
                return;
            case 4:
                automationDialog.setLevelsMode(true);
                return;
            case 5:
                automationDialog.setLevelsMode(false);
                return;
            case 6:
                EditorCallbacks host2 = automationDialog.host;
                // In levels mode this button only leaves levels mode, so closing takes a second
                // press.
                if (automationDialog.levelsMode) {
                    automationDialog.setLevelsMode(false);
                    return;
                }
                if (automationDialog.playing && host2.activity.isPlaying) {
                    host2.activity.stopRecording();
                }
                automationDialog.applyPendingEdits();
                // The same stop, settle and hide steps then run on the activity's recordingHelper
                // dialog, whose view is the one hidden.
                AutomationDialog automationDialog2 = host2.activity.recordingHelper;
                if (automationDialog2.playing && automationDialog2.host.activity.isPlaying) {
                    automationDialog2.host.activity.stopRecording();
                }
                automationDialog2.applyPendingEdits();
                automationDialog2.dialogView.setVisibility(View.GONE);
                return;
            default:
                EditorCallbacks host3 = automationDialog.host;
                if (automationDialog.levelsMode) {
                    automationDialog.setLevelsMode(false);
                    return;
                }
                if (automationDialog.playing && host3.activity.isPlaying) {
                    host3.activity.stopRecording();
                }
                automationDialog.applyPendingEdits();
                // The three caches are copied after applyPendingEdits and before the dialog is
                // hidden, and these copies, not the live caches, go into the edit.
                HashMap copyNonEmptyLanes = AutomationDialog.copyNonEmptyLanes(automationDialog.volumeCache);
                HashMap copyNonEmptyLanes2 = AutomationDialog.copyNonEmptyLanes(automationDialog.panCache);
                HashMap copyNonEmptyLanes3 = AutomationDialog.copyNonEmptyLanes(automationDialog.levelCache);
                SongEditingActivity songEditingActivity = host3.activity;
                AutomationDialog automationDialog3 = songEditingActivity.recordingHelper;
                if (automationDialog3.playing && automationDialog3.host.activity.isPlaying) {
                    automationDialog3.host.activity.stopRecording();
                }
                automationDialog3.applyPendingEdits();
                automationDialog3.dialogView.setVisibility(View.GONE);
                TextEdit textEdit = new TextEdit(songEditingActivity.editState, songEditingActivity.currentSong, copyNonEmptyLanes, copyNonEmptyLanes2, copyNonEmptyLanes3);
                // An edit that changes nothing is dropped; otherwise play() is called on it first
                // and it is then passed to executeCommand.
                if (textEdit.isModified()) {
                    textEdit.play();
                    songEditingActivity.editState.executeCommand(textEdit);
                    return;
                }
                return;
        }
    }
}
