package app.model;

/** Octave line over a chord; ordinals 1 and 3 are written "8va", 2 and 4 "8vb". */
public enum OctaveSign {
    OCTAVE_SIGN_NONE,
    O8VA,
    O8VB,
    O15MA,
    O15MB;

    /** The shift in semitones the sign applies: an octave or two, up or down. */
    public int semitones() {
        switch (this) {
            case O8VA:
                return 12;
            case O8VB:
                return -12;
            case O15MA:
                return 24;
            case O15MB:
                return -24;
            default:
                return 0;
        }
    }

    /** Text of the 15ma/15mb labels; the 8va/8vb signs are drawn as single glyphs. */
    public String getLabel() {
        return this == O15MA ? "15ma" : this == O15MB ? "15mb" : this == O8VB ? "8vb" : this == O8VA ? "8va" : "";
    }

    /** True for the signs drawn above the staff. */
    public boolean isAbove() {
        return this == O8VA || this == O15MA;
    }

    /** True for the signs drawn below the staff. */
    public boolean isBelow() {
        return this == O8VB || this == O15MB;
    }

    /** True for every sign but OCTAVE_SIGN_NONE. */
    public boolean isVisible() {
        return this != OCTAVE_SIGN_NONE;
    }
}
