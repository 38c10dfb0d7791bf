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
               final int METRONOME_DELTA = recording.tickInterval;
               final Handler buffer = recording.handler;
               final Instrument drum = Instrument.DRUM;
               if (recording.countInRemaining > 0)
               {
                  // A click happens only when the counter is an exact multiple of beatLength.
                  // Example: beatLength 480 and tickInterval 120 click on every fourth run. An
                  // interval that does not divide beatLength skips beats.
                  if ((recording.countInRemaining % recording.beatLength) == 0)
                  {
                     // Click on every beat of the count-in
                     if (recording.metronomeCheckBox.isChecked())
                     {
                        // Stopping the same note first makes every click restart it.
                        recording.stopNote((byte)9, (byte)56);
                        recording.playNote(drum, (byte)9, (byte)56, (byte)84);
                     }
                     // Show the remaining count-in beats
                     final int beatTimer = recording.countInRemaining / recording.beatLength;
                     // UI updates go through the handler because run executes on the timer thread.
                     buffer.post(new RecordingStatusTask(recording, beatTimer, 0));
                  }
                  // The decrement comes after the check, so the first run clicks at the full
                  // count.
                  recording.countInRemaining -= METRONOME_DELTA;
               }
               else
               {
                  // Beat index within the bar; beat 0 gets velocity 127 and the rest 84.
                  final int beat = (recording.elapsedTicks / recording.beatLength) % recording.beatsPerBar;
                  if ((recording.elapsedTicks % recording.beatLength) == 0)
                  {
                     // Click on every beat, accented on the first beat of the bar
                     if (recording.metronomeCheckBox.isChecked())
                     {
                        recording.stopNote((byte)9, (byte)56);
                        recording.playNote(drum, (byte)9, (byte)56, (byte)(beat == 0 ? 127 : 84));
                     }
                     buffer.post(new RecordingStatusTask(recording, beat, 1));
                  }
                  recording.elapsedTicks += METRONOME_DELTA;
               }
         }
      }
}
