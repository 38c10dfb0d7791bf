/*
 * Holds one placed glyph's characters, font, metrics, position, bounds and drawing flags as
 * mutable fields, with no behavior of its own.
 */
package app.dialog;

import android.graphics.RectF;

import app.model.NoteHead;
import app.model.NoteType;

/** A placed glyph of a staff layout. */
public final class NoteGlyph {
    public char codepoint;
    public NoteType font;
    public NoteHead metrics;
    public int x;
    public int y;
    public RectF bounds;
    public boolean visible;
    public char symbol;
    public char mark;
    public String name;
    public boolean flipped;
    public char accidental = 0, stemDirection = 0;
    public float advance = 0;
}
