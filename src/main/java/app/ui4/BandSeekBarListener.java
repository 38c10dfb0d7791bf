/*
 * Maps a seek bar's progress onto either the song mixer or an effect insert parameter, with mode
 * choosing how owner is cast. In mode 0, user moves can be taken over by the activity's
 * control-change hook; otherwise the value is stored in the activity's offsets and routed to a
 * track velocity or the master volume. In the other modes, only user moves are handled: the value
 * is converted, written into the selected insert, mirrored to that row's value label, and then
 * applied through the dialog.
 */
package app.ui4;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.model.EffectInsert;
import app.model.Staff;
import app.score.EffectsDialog;

public final class BandSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   /**
    * Mode 0 treats owner as the song editing activity; any other value treats it as the effects
    * dialog.
    */
   public final int mode;
   public final Object owner;
   /**
    * In mode 0, band is the mixer channel and slot is the highest channel that is a track. In
    * other modes, band is the insert index into the current effects and slot is the parameter
    * index.
    */
   public final int band;
   public final int slot;

   public BandSeekBarListener(Object owner, int band, int slot, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.band = band;
      this.slot = slot;
   }

   private final void noopStart(SeekBar bar) {
   }

   private final void noopChange(SeekBar bar) {
   }

   private final void noopStop(SeekBar bar) {
   }

   @Override
   public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      int mode = this.mode;
      int slot = this.slot;
      int band = this.band;
      Object owner = this.owner;
      switch (mode) {
         case 0: {
            SongEditingActivity activity = (SongEditingActivity)owner;
            if (fromUser) {
               float[] zoomFactors = SongEditingActivity.zoomFactors;
               // A true result means the activity took the user change, so nothing below runs;
               // programmatic changes always reach the offsets and mixer.
               if (activity.applyControlChange(band, progress, "volume")) {
                  return;
               }
            }

            activity.measureOffsets.set(band, progress);
            // Channel 0 only updates measureOffsets, channels 1 through slot map to tracks band -
            // 1, and anything above slot is the master. With slot 3, band 2 sets tracks[1] and
            // band 4 sets masterVolume.
            if (band > 0 && band <= slot) {
               ((Staff)activity.currentSong.tracks.get(band - 1)).setVelocity(progress);
               activity.mixerReady = true;
            } else if (band > slot) {
               activity.currentSong.masterVolume = progress;
               activity.mixerReady = true;
            }

            return;
         }
         default:
            if (fromUser) {
               EffectsDialog dialog = (EffectsDialog)owner;
               int[] selectedBands = dialog.selectedBands;
               View[] insertRows = dialog.insertRows;
               // Changes are skipped while updating is set, and so are bands past the current
               // effect list and slots past the insert's parameter list.
               if (!dialog.updating && dialog.getCurrentEffects() != null && band < dialog.getCurrentEffects().size()) {
                  EffectInsert insert = (EffectInsert)dialog.getCurrentEffects().get(band);
                  String[] params = dialog.paramsForInsert(insert, band);
                  int insertType = insert.type;
                  if (slot < params.length) {
                     String param = params[slot];
                     // Progress 0 to 1000 is spread exponentially over the parameter range. For a
                     // range of 20 to 20000, progress 500 gives exp((ln 20000 - ln 20) * 0.5 + ln
                     // 20) = sqrt(400000), rounded to 632.
                     if (EffectsDialog.usesLogScale(param)) {
                        double minLog = Math.log(EffectInsert.getParamRange(insertType, param)[0]);
                        progress = (int)Math.round(Math.exp((Math.log(EffectInsert.getParamRange(insertType, param)[1]) - minLog) * progress / 1000.0 + minLog));
                     }

                     insert.set(progress, param);
                     String passKey;
                     if (insertType == 1) {
                        passKey = EffectInsert.getPassKey(selectedBands[band]);
                     } else {
                        passKey = null;
                     }

                     // moving a band's frequency switches that band on
                     if (passKey != null
                        && param.equals(EffectInsert.getFreqKey(selectedBands[band]))
                        && insert.get(passKey) == 0) {
                        insert.set(1, passKey);
                        // Holding updating true around setChecked makes code that tests the flag,
                        // as this listener does, skip the change the switch makes
                        // programmatically.
                        dialog.updating = true;
                        ((Switch)insertRows[band].findViewById(R.id.swInsertBand)).setChecked(true);
                        dialog.updating = false;
                     }

                     ((TextView)insertRows[band].findViewById(EffectsDialog.PARAM_VALUE_IDS[slot]))
                        .setText(EffectsDialog.formatValue(insert.get(param), param));
                     // Only type 1 inserts have a curve view to redraw.
                     if (insertType == 1) {
                        insertRows[band].findViewById(R.id.curveInsert).invalidate();
                     }

                     dialog.applyChanges();
                  }
               }
            }

            return;
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar bar) {
      switch (this.mode) {
         case 0:
            // Stops a scrolling parent from taking the drag away from the bar while the user
            // slides it.
            bar.getParent().requestDisallowInterceptTouchEvent(true);
            return;
         default:
            return;
      }
   }

   @Override
   public final void onStopTrackingTouch(SeekBar bar) {
      int mode = this.mode;
   }
}
