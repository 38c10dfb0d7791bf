package app.scan;

import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;

/**
 * Background start-up for a screen that plays notes live. Kind 29 starts the synthesizer for a
 * RecordingActivity; its notes sound only once this has succeeded.
 */
public final class MidiInitTask implements Runnable {
    public final Object target;
    public final int kind;

    public MidiInitTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        RecordingActivity activity = (RecordingActivity) target;
        activity.soundOn = AudioEngine.startSynth();
    }
}
