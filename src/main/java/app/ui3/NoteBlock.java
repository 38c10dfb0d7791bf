package app.ui3;

import java.util.ArrayList;

/**
 * A run of grid rows that ScoreBuilder2 notates together: kind 2 is a triplet block. options
 * stays null until it is assigned; length is in beats.
 */
public final class NoteBlock {
    public ArrayList options;
    public int kind;
    public int startRow;
    public int endRow;
    public int rowSpan;
    public float length;
}
