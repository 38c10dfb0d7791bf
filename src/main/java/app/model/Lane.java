/*
 * Holds per-lane settings and an event list; port starts at 0 and bank at -1.
 */
package app.model;

import java.util.ArrayList;

public final class Lane {
    public int index;
    public int channel;
    public int velocity;
    public boolean solo;
    public final ArrayList events = new ArrayList();
    public int port = 0;
    public int bank = -1;

    public Lane() {
    }
}
