/*
 * Computes one boolean about the activity's current song into result[0], so the array acts as an
 * out-parameter the caller reads after run. The caller must pass an array of length at least one.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

import app.editing.AccidentalEdit;

public final class SongStateTask implements Runnable {
    public final int mode;
    public final SongEditingActivity activity;
    public final boolean[] result;

    public SongStateTask(SongEditingActivity activity, boolean[] result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    private void run0() {
        // True when findStavesWithNotes returns a non-empty collection.
        this.result[0] = !AccidentalEdit.findStavesWithNotes(activity.currentSong).isEmpty();
    } private void run1() {
        // Any mode other than 0 reports whether the song has slurs.
        this.result[0] = activity.currentSong.hasSlurs();
    }

    @Override public void run() {
        switch (mode) {
            case 0: run0(); break;
            default: run1();
        }
    }
}
