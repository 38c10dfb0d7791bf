/*
 * Consumer that applies one edit, scaled by amount, to a clip chosen by mode. Mode 0 toggles
 * fixedSpeed on an AudioClip. Mode 1 sets its tempo and clears fixed speed. Mode 2 shifts audio
 * pitch within -12 to 12. Mode 3 shifts a MIDI clip's transpose within -48 to 48. Any other mode
 * shifts velocity within 10 to 200.
 */
package app.score;

import java.util.function.Consumer;

import app.model.AudioClip;
import app.model.Clip;
import app.model.Track;

public final class NoteModifier implements Consumer {

   public final int mode;
   public final int amount;

   public NoteModifier(int amount, int mode) {
      this.mode = mode;
      this.amount = amount;
   }

   @Override
   public final void accept(Object n) {
      switch (mode) {
         case 0:
            AudioClip audioNote = (AudioClip)n;
            boolean wasFixed = audioNote.fixedSpeed;
            audioNote.fixedSpeed = !wasFixed;
            // The tempo is set only when fixed speed is being turned off and the clip's tempo is
            // not positive.
            if (wasFixed && audioNote.tempo <= 0.0) {
               audioNote.setTempo(amount);
            }
            return;
         case 1:
            AudioClip audioNote1 = (AudioClip)n;
            audioNote1.setTempo(amount);
            audioNote1.fixedSpeed = false;
            return;
         case 2:
            AudioClip audioNote2 = (AudioClip)n;
            audioNote2.pitch = Math.max(-12, Math.min(12,
                  audioNote2.pitch + amount));
            return;
         case 3:
            Clip midiNote1 = (Clip)n;
            // For example, transpose 45 plus 10 gives 48, and -40 minus 20 gives -48.
            midiNote1.transpose = Track.clamp(
                  Math.max(-48, Math.min(48,
                        midiNote1.transpose + amount)),
                  -48, 48);
            return;
         default:
            Clip midiNote = (Clip)n;
            // For example, velocity 195 plus 10 gives 200, and 15 minus 10 gives 10.
            midiNote.velocity = Track.clamp(Math.max(10,
                  Math.min(200, midiNote.velocity + amount)), 10, 200);
            return;
      }
   }
}
