/*
 * Holds playback bookkeeping: two task maps, a Handler, a tick listener, the last tick and
 * volatile state fields.
 */
package app.ui3;

import android.os.Handler;

import java.util.HashMap;

public final class PlaybackState2 {
    public final HashMap tasks = new HashMap<>();
    public final HashMap pendingTasks = new HashMap<>();
    public Handler handler;
    public TickRunnable listener;
    public long lastTick = Long.MIN_VALUE;
    public volatile int state;
    public volatile NoteListener currentSong;

    /**
     * Looks only at tasks, not at pendingTasks.
     */
    public final synchronized boolean hasPending() {
        return !tasks.isEmpty();
    }
}
