/*
 * Resets one field of each item it is given, which suits a forEach over a clip list. Action 0 sets
 * a Clip's transpose from Track.clamp(0, -48, 48), action 1 sets an AudioClip's pitch to 0, and
 * any other action sets a Clip's velocity from Track.clamp(100, 10, 200). The item must match the
 * action's type, or the cast throws ClassCastException.
 */
package app.score;

import app.model.AudioClip;
import app.model.Clip;
import app.model.Track;
import java.util.function.Consumer;

public final class RangeSetter implements Consumer {

    public final int action;

    public RangeSetter(int action) {
        this.action = action;
    }

    @Override
    public void accept(Object item) {
        switch (action) {
            case 0: {
                Clip clip = (Clip) item;
                clip.transpose = Track.clamp(0, -48, 48);
                return;
            }

            case 1: {
                AudioClip clip = (AudioClip) item;
                // Clamping the constant 0 into -12..12 always yields 0.
                clip.pitch = Math.max(-12, Math.min(12, 0));
                return;
            }

            default: {
                Clip clip = (Clip) item;
                clip.velocity = Track.clamp(100, 10, 200);
            }
        }
    }
}
