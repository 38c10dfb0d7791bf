/*
 * Records a delayed note into a recorder, but only while recording is still on. The velocity is
 * clamped to 1..127, and the time is made relative to the recorder's offset: startTime 1500 with
 * offset 1000 is stored at 500, and velocity 0 becomes 1.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

import app.ui3.NoteRecorder;

public final class DelayedNoteTask implements Runnable {
    public final NoteRecorder voice;
    public final int note;
    public final int velocity;
    public final long startTime;

    public DelayedNoteTask(NoteRecorder voice, int note, int velocity, long startTime) {
        this.voice = voice;
        this.note = note;
        this.velocity = velocity;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        float[] fs = SongEditingActivity.beatLengths;
        NoteRecorder recorder = this.voice;
        if (!recorder.recording) {
            return;
        }
        recorder.getElapsedTime();
        int clamped = Math.max(1, Math.min(127, velocity));
        long offset = recorder.offset;
        long relative = startTime - offset;
        recorder.addControlEvent(note, relative, clamped);
    }
}
