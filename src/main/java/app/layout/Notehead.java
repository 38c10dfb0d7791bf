package app.layout;

import app.model.Note;
import app.model.NoteHead;

/**
 * One glyph of a laid-out chord (a notehead, rest, accidental, dot, flag, stem, ledger line or
 * mark): its font character or text, its place, and for a notehead the note, head shape and drum
 * head flags. positioned tells that y has been set.
 */
public class Notehead {
    public float y;
    public float x;
    public char glyph;
    public String text;
    public float textScale;
    public boolean positioned;
    public Note note;
    public NoteHead noteHead;
    public boolean hollow;
    public int headFlags;
    public boolean optional;
    public boolean sticking;
    public boolean downward;
    public int strum;

    public Notehead() {
    }

    public Notehead(char glyph, float x) {
        this.glyph = glyph;
        this.x = x;
    }

    public Notehead(char glyph, float x, float y) {
        this.glyph = glyph;
        this.x = x;
        this.y = y;
        this.positioned = true;
    }
}
