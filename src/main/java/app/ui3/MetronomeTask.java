package app.ui3;

import android.os.Handler;

import app.model.Instrument;

import app.ui4.RecordingStatusTask;

import com.sc.scorecreator.RecordingActivity;

import java.util.TimerTask;

/**
 * kind 0 runs the target as a Runnable on the timer thread. Any other kind expects a
 * RecordingActivity.
 */
public final class MetronomeTask extends TimerTask
{
       // Selects the branch in run(); target's type depends on it
       public final int kind;

       public final Object target;

      public MetronomeTask(final Object target, final int kind)
      {
         this.kind = kind;
         this.target = target;
      }

      @Override
      public final void run()
      {
         switch (kind)
         {
            case 0:  ((Runnable) target).run(); break;
            default:
               // Count-in first, then the running beat
               final RecordingActivity recording = (RecordingActivity)target;
               final int METRONOME_DELTA = recording.timerIntervalMillis;
               final Handler buffer = recording.handler;
               final Instrument drum = Instrument.DRUM;
               if (recording.barMillis > 0)
               {
                  // A click happens only when the counter is an exact multiple of beatMillis.
                  // Example: beatMillis 480 and timerIntervalMillis 120 click on every fourth run. An
                  // interval that does not divide beatMillis skips beats.
                  if ((recording.barMillis % recording.beatMillis) == 0)
                  {
                     // Click on every beat of the count-in
                     if (recording.metronomeSwitch.isChecked())
                     {
                        // Stopping the same note first makes every click restart it.
                        recording.noteOff((byte)9, (byte)56);
                        recording.noteOn(drum, (byte)9, (byte)56, (byte)84);
                     }
                     // Show the remaining count-in beats
                     final int beatTimer = recording.barMillis / recording.beatMillis;
                     // UI updates go through the handler because run executes on the timer thread.
                     buffer.post(new RecordingStatusTask(recording, beatTimer, 0));
                  }
                  // The decrement comes after the check, so the first run clicks at the full
                  // count.
                  recording.barMillis -= METRONOME_DELTA;
               }
               else
               {
                  // Beat index within the bar; beat 0 gets velocity 127 and the rest 84.
                  final int beat = (recording.elapsedMillis / recording.beatMillis) % recording.beatsPerBar;
                  if ((recording.elapsedMillis % recording.beatMillis) == 0)
                  {
                     // Click on every beat, accented on the first beat of the bar
                     if (recording.metronomeSwitch.isChecked())
                     {
                        recording.noteOff((byte)9, (byte)56);
                        recording.noteOn(drum, (byte)9, (byte)56, (byte)(beat == 0 ? 127 : 84));
                     }
                     buffer.post(new RecordingStatusTask(recording, beat, 1));
                  }
                  recording.elapsedMillis += METRONOME_DELTA;
               }
         }
      }
}
