/*
 * A deferred note report. When run, it reads the key's entry from the owner's pendingTasks under
 * the owner's lock and, if the entry remains, passes the key, the stored time and the entry's
 * value to the current song listener.
 */
package app.ui3;

public final class PendingEvent implements Runnable {
    public final int key;
    public final long time;
    public final PlaybackState2 owner;

    public PendingEvent(PlaybackState2 owner, int key, long time) {
        this.owner = owner;
        this.key = key;
        this.time = time;
    }

    @Override
    public final void run() {
        PlaybackState2 owner = this.owner;
        int key = this.key;
        long time = this.time;
        Integer value;
        synchronized (owner) {
            value = (Integer)owner.pendingTasks.get(key);
        }
        NoteListener listener = owner.currentSong;
        // A key removed before the task runs yields no event.
        if (value != null && listener != null) {
            listener.onNoteEvent(key, time, value);
        }
    }
}
