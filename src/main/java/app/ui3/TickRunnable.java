/*
 * A self-rescheduling loop on the owner's Handler. Each run passes every entry of a pendingTasks
 * snapshot to the current song listener with the time Long.MIN_VALUE, then posts itself again. The
 * loop ends once the owner's listener field refers to another runnable.
 */
package app.ui3;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Repeatedly reports all pending entries to the owner's listener at a fixed rate.
 */
public final class TickRunnable implements Runnable {
    public long ticks;
    public final long period;
    public final PlaybackState2 owner;
    public final double rate;

    public TickRunnable(PlaybackState2 owner, long period, double rate) {
        this.owner = owner;
        this.period = period;
        this.rate = rate;
        this.ticks = 0L;
    }

    @Override
    public final void run() {
        PlaybackState2 owner = this.owner;
        if (owner.listener != this) {
            return;
        }
        this.ticks += 1L;
        HashMap<Integer, Integer> copy;
        synchronized (owner) {
            // The snapshot is taken under the lock so that listener calls run outside it.
            copy = new HashMap<>(this.owner.pendingTasks);
        }
        NoteListener listener = this.owner.currentSong;
        for (Map.Entry<Integer, Integer> entry : copy.entrySet()) {
            if (listener != null) {
                listener.onNoteEvent(entry.getKey(), Long.MIN_VALUE, entry.getValue());
            }
        }
        Handler handler = this.owner.handler;
        // postAtTime takes an uptime in milliseconds: run n schedules the next at period +
        // round((n + 1) * rate). For example, with period 5000 and rate 250.0, the first run
        // schedules the next at 5500.
        handler.postAtTime(this, this.period + Math.round((double)(this.ticks + 1L) * this.rate));
    }
}
