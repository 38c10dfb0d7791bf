package app.score;

import java.util.HashMap;

/**
 * The drum pad notes held down while recording, with their current velocity (pressure updates
 * it); locked on itself while changed.
 */
public final class HeldNoteTable {
    public final HashMap velocities = new HashMap();
}
