/*
 * Holds start and end positions with clip and marker lists, created empty.
 */
package app.model;

import java.util.ArrayList;

public final class Section {
    public long start;
    public long end;
    public final ArrayList clips = new ArrayList();
    public final ArrayList markers = new ArrayList();

    public Section() {
    }
}
