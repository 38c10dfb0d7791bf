/*
 * Runs one of several UI jobs, with kind choosing the owner's type. The jobs finish a download,
 * restore a backup, drive playback and recording displays, or reset panels. Polling kinds check
 * their own stop condition on each run and post again with a 50 ms delay on the owner's handler or
 * view. Native meter reads are wrapped so that an UnsatisfiedLinkError counts as a zero level.
 * Kind 1 reports its outcome by posting a RestoreResultRunnable, with 0 for success and 1 for
 * failure.
 */
package app.ui4;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.ResourcesActivity;
import com.sc.scorecreator.RestoreActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;
import com.sc.scorecreator.render.helper.TakeRecorder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import layout.GainReductionMeterView;

import app.billing.SongDownloadTask;
import app.ui3.AdSignalUtils;
import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.score.AutomationDialog;
import app.score.EffectsDialog;
import app.score.CallbackAdapter;
import app.score.SongsFragment;
import app.score.InfoFragment;
import app.score.TrackListView;
import app.model.EffectInsert;
import app.model.TempoMarker;
import app.dialog.EditorCallbacks;
import app.scan.ScanImagesHelper;
import app.ui2.OverlayHolder;
import app.web.Timeline;
import app.licensing.Licensing;

/**
 * One runnable shared by several owners, with kind choosing how the owner is cast. Kinds 2, 3 and
 * 6 post themselves again and act as polling loops.
 */
public final class UiRunnable implements Runnable {
   public final int kind;
   public final Object owner;

   public UiRunnable(Object owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            SongDownloadTask task = (SongDownloadTask)this.owner;
            // Hides the dimmed background before showing the success alert.
            task.activity.alphaBackground.setVisibility(View.GONE);
            ResourcesActivity activity = task.activity;
            AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.download_success), null);
            return;
         }
         case 1: {
            RestoreActivity activity = (RestoreActivity)this.owner;
            InputStream stream = null;
            try {
               // The backup is restored into "Restored Songs" and the library is reloaded; only
               // after that is success posted to the activity's handler.
               stream = activity.getContentResolver().openInputStream(activity.fileUri);
               SongFileUtils.restoreBackup(stream, "Restored Songs");
               SongLibrary.getInstance().reloadSongs();
               stream.close();
               activity.handler.post(new RestoreResultRunnable(this, 0));
            } catch (Exception e) {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (Exception ignored) {
                  }
               }
               // Any exception, from opening the stream through the reload, closes the stream if
               // it was opened and posts failure instead.
               activity.handler.post(new RestoreResultRunnable(this, 1));
            }

            return;
         }
         case 2: {
            AutomationDialog dialog = (AutomationDialog)this.owner;
            // The loop stops on the first run after playing turns false, because nothing posts it
            // again.
            if (dialog.playing) {
               SongEditingActivity activity = dialog.host.activity;
               SongPlayer64 player = null;
               if (activity.isPlaying) {
                  player = activity.currentSong.player;
               }

               // The tick stays -1 when the song is not playing or has no player, and the playhead
               // is only moved for non-negative ticks.
               long tick = -1L;
               if (player != null) {
                  tick = player.getPositionTick();
               }

               if (tick >= 0L) {
                  dialog.laneView.setPlayheadTick(tick);
               }

               dialog.uiHandler.postDelayed(this, 50L);
            }

            return;
         }
         case 3: {
            EffectsDialog dialog = (EffectsDialog)this.owner;
            View rootView = dialog.rootView;
            // The meters refresh every 50 ms only while the dialog is shown, and hiding it ends
            // the loop.
            if (rootView.getVisibility() == View.VISIBLE) {
               View[] insertRows = dialog.insertRows;
               SongEditingRefresher callback = dialog.dialogCallback;
               // The limiter meter and loudness are updated only when a master preset exists and
               // masterMode is off.
               if (dialog.masterPreset != null && !dialog.masterMode) {
                  GainReductionMeterView limiterMeter = dialog.limiterMeter;
                  float reduction;
                  try {
                     if (callback.activity.isPlaying) {
                        // When nothing is playing, the meters read 0 instead of querying the
                        // engine.
                        reduction = AudioEngine.takeLimiterReduction();
                     } else {
                        reduction = 0.0F;
                     }
                  } catch (UnsatisfiedLinkError e) {
                     reduction = 0.0F;
                  }

                  limiterMeter.setReduction(reduction);
                  dialog.updateLoudness();
               }

               List effects = dialog.getCurrentEffects();
               if (effects != null) {
                  // Each insert row is checked against the current effects. Rows past the list
                  // length, or of a type other than 5 or 2, are left alone.
                  for (int slot = 0; slot < insertRows.length; slot++) {
                     if (slot < effects.size() && ((EffectInsert)effects.get(slot)).type == 5) {
                        SongEditingActivity activity = callback.activity;
                        float level;
                        if (activity.isPlaying) {
                           int track = activity.requestCode;
                           try {
                              // A requestCode of -1 reads the master insert meters; any other
                              // value is passed as the track number.
                              if (track == -1) {
                                 level = AudioEngine.takeMasterInsertMeter(slot);
                              } else {
                                 level = AudioEngine.takeInsertMeter(track, slot);
                              }
                           } catch (UnsatisfiedLinkError e) {
                              level = 0.0F;
                           }
                        } else {
                           level = 0.0F;
                        }

                        // The gate state is set when the level is exactly 0 or above 0.75, so 0.5
                        // clears it and 0.9 sets it.
                        dialog.setGateState(slot, level == 0.0F || level > 0.75F);
                     } else if (slot < effects.size() && ((EffectInsert)effects.get(slot)).type == 2) {
                        GainReductionMeterView meter = (GainReductionMeterView)insertRows[slot].findViewById(R.id.meterInsert);
                        SongEditingActivity activity = callback.activity;
                        float reduction;
                        if (activity.isPlaying) {
                           int track = activity.requestCode;
                           try {
                              reduction = track == -1 ? AudioEngine.takeMasterInsertMeter(slot) : AudioEngine.takeInsertMeter(track, slot);
                           } catch (UnsatisfiedLinkError e) {
                              reduction = 0.0F;
                           }
                        } else {
                           reduction = 0.0F;
                        }

                        meter.setReduction(reduction);
                     }
                  }
               }

               rootView.postDelayed(this, 50L);
            }

            return;
         }
         case 4: {
            CallbackAdapter adapter = (CallbackAdapter)this.owner;
            ((InfoFragment)adapter.target).upgradePanel.setVisibility(0);
            String status = ((InfoFragment)adapter.target).getString(Licensing.isFullVersion() ? R.string.full_version : R.string.trial_version);
            ((InfoFragment)adapter.target).purchaseStatus.setText(status);
            return;
         }
         case 5: {
            SongsFragment fragment = (SongsFragment)this.owner;
            fragment.scanningProgressButton.setVisibility(View.GONE);
            // Cancels the static scan job and clears it, so later checks see no scan in progress;
            // scanProgress -1 marks the same state.
            ScanImagesHelper job = SongsFragment.currentJob;
            if (job != null) {
               job.cancel();
               SongsFragment.currentJob = null;
            }

            fragment.scanProgress = -1;
            OverlayHolder.clearOverlay();
            return;
         }
         case 6: {
            TrackListView trackList = (TrackListView)this.owner;
            View timelineView = trackList.timelineView;
            float density = trackList.density;
            // The work is skipped while the list is hidden or has no listener, but the loop still
            // posts again at the end.
            if (trackList.getVisibility() == View.VISIBLE && trackList.listener != null) {
               ArrayList trackRows = trackList.trackHeaders;
               int armedTrack = trackList.armedTrack;
               // Only the armed track's row shows a meter, and an armed index outside the row list
               // is ignored.
               if (armedTrack >= 0 && armedTrack < trackRows.size()) {
                  View meter = ((View)trackRows.get(trackList.armedTrack)).findViewWithTag("meter");
                  if (meter instanceof FrameLayout) {
                     boolean showMeter = trackList.recording && trackList.listener != null;
                     meter.setVisibility(showMeter ? View.VISIBLE : View.GONE);
                     if (showMeter) {
                        // The level is clamped to the range 0 to 1 and is 0 unless isRecording2 is
                        // set. The bar is then 70 dp wide at full level, so with density 2 and a
                        // level of 0.5 it is 70 px.
                        float level = Math.max(0.0F, Math.min(1.0F, ((EditorCallbacks)trackList.listener).activity.isRecording2 ? TakeRecorder.level() : 0.0F));
                        View bar = ((FrameLayout)meter).getChildAt(0);
                        ViewGroup.LayoutParams params = bar.getLayoutParams();
                        params.width = Math.round(70.0F * density * level);
                        bar.setLayoutParams(params);
                     }
                  }
               }

               long position = ((EditorCallbacks)trackList.listener).getPlaybackPosition();
               TextView titleView = trackList.titleView;
               boolean flash;
               if (trackList.recording) {
                  Timeline timeline = trackList.timeline;
                  int beatTicks;
                  if (timeline != null) {
                     // When recording starts on the first marker of a song with a pickup, the
                     // second marker's beat length is used, provided it exists.
                     TempoMarker marker = timeline.markerAt(trackList.recordingStartTick);
                     if (marker != null
                        && marker.index == 0
                        && trackList.song.hasPickup()
                        && ((ArrayList)trackList.timeline.markers).size() > 1) {
                        marker = (TempoMarker)((ArrayList)trackList.timeline.markers).get(1);
                     }

                     if (marker != null) {
                        beatTicks = Timeline.beatTicks(marker, trackList.song);
                     } else {
                        beatTicks = 0;
                     }
                  } else {
                     beatTicks = 0;
                  }

                  if (beatTicks > 0) {
                     long startTick = trackList.recordingStartTick;
                     boolean countingIn = position < startTick;
                     String title;
                     long phase;
                     if (countingIn) {
                        long remaining = startTick - position;
                        long beat = beatTicks;
                        // Rounds up to whole beats: 1000 ticks left at 480 ticks a beat gives
                        // (1000 + 479) / 480 = 3.
                        int beatsLeft = (int)((remaining + beat - 1L) / beat);
                        title = trackList.getContext().getString(R.string.record_audio_count_in) + " \u00b7 " + beatsLeft;
                        // Phase is the distance into the current beat, counted toward the start.
                        // With 1000 left and 480 per beat, 1000 % 480 = 40 and 480 - 40 = 440.
                        phase = (beat - remaining % beat) % beat;
                     } else {
                        title = trackList.takeNotice;
                        if (title == null) {
                           title = trackList.getContext().getString(R.string.audio_tracks);
                        }

                        // After the start, the phase runs from the recording start tick.
                        phase = (position - trackList.recordingStartTick) % beatTicks;
                     }

                     // The title is set only when its text differs, which avoids resetting it
                     // every 50 ms.
                     if (!title.contentEquals(titleView.getText())) {
                        titleView.setText(title);
                     }

                     // The flash is on during the first 30 percent of each beat, which is below
                     // 144 ticks at 480 per beat. It can happen in every count-in, but after the
                     // start only when takeClickMode() is 3.
                     flash = (countingIn || trackList.takeClickMode() == 3) && phase < beatTicks * 0.3;
                  } else {
                     flash = false;
                  }
               } else {
                  flash = false;
               }

               trackList.layoutPending = flash;
               // The timeline is redrawn when the position moves, and on every run while
               // recording, so the flash keeps updating.
               if (position != trackList.lastDrawnTick || trackList.recording) {
                  trackList.lastDrawnTick = position;
                  if (position >= 0L) {
                     float x = trackList.xAtTick(position);
                     float width = timelineView.getWidth();
                     float margin = density * 40.0F;
                     // keep the playhead inside the visible area
                     if (x > width - margin || x < 0.0F) {
                        // The scroll is set so the playhead sits one margin from the left edge,
                        // and clampScroll then keeps it within bounds.
                        trackList.timelineScrollX = position * trackList.pxPerTick - margin;
                        trackList.clampScroll();
                     }
                  }

                  timelineView.invalidate();
               }
            }

            // This kind always posts again, even when the work above was skipped.
            trackList.handler.postDelayed(this, 50L);
            return;
         }
      }
   }
}
