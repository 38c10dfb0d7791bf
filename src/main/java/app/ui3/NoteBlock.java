package app.ui3;

import java.util.ArrayList;

/**
 * Plain mutable holder; items stays null until it is assigned.
 */
public final class NoteBlock {
    public ArrayList items;
    public int row;
    public int column;
    public float scale;
    public int width;
    public int height;
}
