/*
 * Mutable holder of two int values and two flags, with no behaviour.
 */
package app.model;

public final class PlaybackState {
    public int first;
    public int second;
    public boolean enabled;
    public boolean active;
}
