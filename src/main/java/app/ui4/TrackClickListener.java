/*
 * Opens the effects panel for the clicked track, recording that track as the activity's current
 * item and keeping the panel's play button in step with playback.
 */
package app.ui4;

import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.SongEditingActivity;

import app.model.Staff;
import app.model.InstrumentTables;
import app.score.ButtonCallbacks;

public final class TrackClickListener implements View.OnClickListener {
   public final SongEditingActivity activity;
   public final Staff track;
   public final Staff pairedTrack;
   public final TextView label;

   public TrackClickListener(SongEditingActivity activity, Staff track, Staff pairedTrack, TextView label) {
      this.activity = activity;
      this.track = track;
      this.pairedTrack = pairedTrack;
      this.label = label;
   }

   @Override
   public final void onClick(View view) {
      float[] zoomFactors = SongEditingActivity.zoomFactors;
      Staff track = this.track;
      String abbreviation = InstrumentTables.getAbbreviation(track.instrument);
      SongEditingActivity activity = this.activity;
      // Gives the track's 1-based position, so the first track is 1 and a track missing from the
      // list gives 0. requestCode keeps this number for later meter reads.
      int trackIndex = activity.currentSong.tracks.indexOf(track) + 1;
      activity.currentItem = track;
      activity.pendingTitle = this.label;
      activity.requestCode = trackIndex;
      activity.getEffectsPanel().showReverbSource(track, this.pairedTrack, abbreviation, false);
      ButtonCallbacks playButton = activity.effectsPanel.callback;
      // lastPosition is reset to -1 before the play button is synced with isPlaying.
      activity.lastPosition = -1L;
      playButton.setPlaying(activity.isPlaying);
   }
}
