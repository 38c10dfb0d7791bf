/*
 * Applies a synth program id and a kit preset to channels 10, 11 and 12 through AudioEngine, and
 * remembers what it applied.
 */
package app.ui3;

import app.model.KitPreset;

import com.sc.scorecreator.render.helper.AudioEngine;

/**
 * Reapplies the channel programs only when the requested settings or the
 * engine's reset count have changed.
 */
public final class SynthState {
    public static final int[] CHANNEL_IDS = { 10, 11, 12 };

    public volatile boolean ready;
    public int synthId;
    public int resetCount = -1;
    public KitPreset instrument;

    public final synchronized boolean configure(int id, KitPreset preset) {
        // A failed start clears ready, which forces the next successful call to reapply the
        // programs.
        if (!AudioEngine.startSynth()) {
            ready = false;
            return false;
        }
        if (!ready || id != synthId || preset != instrument
                || resetCount != AudioEngine.synthResets()) {
            for (int channel : CHANNEL_IDS) {
                // Sends id - 1, so id 1 reaches the engine as 0.
                AudioEngine.setChannelInstrument(channel, id - 1, true, preset);
            }
            synthId = id;
            instrument = preset;
            resetCount = AudioEngine.synthResets();
        }
        ready = true;
        return true;
    }
}
