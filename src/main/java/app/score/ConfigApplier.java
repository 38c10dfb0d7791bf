/*
 * As a Consumer, sets a stored tempo on each AudioClip it is given and clears that clip's
 * fixedSpeed flag; both mode branches do the same work.
 */
package app.score;

import app.model.AudioClip;

import java.util.function.Consumer;

public final class ConfigApplier implements Consumer {
    public final int mode;
    public final double value;

    public ConfigApplier(int mode, double value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final void accept(Object o) {
        switch (mode) {
            case 0:
                // The cast throws ClassCastException if anything other than an AudioClip is
                // passed.
                AudioClip clip = (AudioClip) o;
                clip.setTempo(value);
                clip.fixedSpeed = false;
                break;
            default:
                AudioClip clip2 = (AudioClip) o;
                clip2.setTempo(value);
                clip2.fixedSpeed = false;
                break;
        }
    }
}
