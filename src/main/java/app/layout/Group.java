package app.layout;

import java.util.ArrayList;

/**
 * Two note entries drawn at one column position, one for each voice of a note pair.
 */
public class Group extends NoteEntry {
    public ArrayList entries;
}
