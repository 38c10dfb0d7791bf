package app.model;

import music.Localization;

import java.io.Serializable;
import app.ui3.AppSettings;

/**
 * Nota musical:
 * <ul>
 *     <li>Posición en el pentagrama (pitch)
 *     <li>Accidente (Sostenido/Bemol)
 *     <li>Velocidad
 *     <li>Texto, etiqueta y comentario
 *     <li>Pentagrama
 *     <li>Estado: enlace
 * </ul>
 */
public final class Note implements Serializable {

    // Nombres para las diferentes tipos de notación
    public static final String[] LETTER_NAMES = { "C", "D", "E", "F", "G", "A", "B" };
    public static final String[] SOLFEGE_NAMES = { "Do", "Re", "Mi", "Fa", "Sol", "La", "Si" };

    // Alturas MIDI por posición en el pentagrama, según la clave (G, F y C)
    public final static int[] G_CLEF_PITCHES = new int[] {
        48, 50, 52, 53, 55, 57, 59,
        60, 62, 64, 65, 67, 69, 71,
        72, 74, 76, 77, 79, 81, 83,
        84, 86, 88, 89, 91, 93, 95, 96
    };

    public final static int[] F_CLEF_PITCHES = new int[] {
        24, 26, 28, 29, 31, 33, 35,
        36, 38, 40, 41, 43, 45, 47,
        48, 50, 52, 53, 55, 57, 59,
        60, 62, 64, 65, 67, 69, 71, 72
    };

    public final static int[] C_CLEF_PITCHES = new int[] {
        36, 38, 40, 41, 43, 45, 47,
        48, 50, 52, 53, 55, 57, 59,
        60, 62, 64, 65, 67, 69, 71,
        72, 74, 76, 77, 79, 81, 83, 84
    };

    // Accidente
    public Accidental accidental = Accidental.NONE;

    // -1 por defecto
    public short staffPosition = -1;

    // Posición de la nota en el pentagrama (índice en las tablas de clave)
    public byte pitch;

    public String text;

    public String label;

    public String comment;

    // Pentagrama: 0 o 1-6
    public int staff;

    // Velocidad (0-127)
    public short velocity;

    public int startTick;

    // Enlace
    public boolean tied;

    public int dots;

    public boolean grace;

    public boolean hidden;

    public transient short playbackTick;

    /** The ticks the note sounds for where the tied chord after its own drops it (Score.tieChords); 0: its chord's length. */
    public transient short soundTicks;

    public Note() {
    }

    public Note(byte pitch) {
        this();
        this.pitch = pitch;
    }

    public Note(byte pitch, Accidental accidental) {
        this();
        this.pitch = pitch;
        this.accidental = accidental;
    }

    public Note(Note base) {
        pitch = base.pitch;
        accidental = base.accidental;
        text = base.text;
        label = base.label;
        comment = base.comment;
        staff = base.staff;
        velocity = base.velocity;
        startTick = base.startTick;
        tied = base.tied;
        dots = base.dots;
        grace = base.grace;
        hidden = base.hidden;
        staffPosition = base.staffPosition;
        playbackTick = base.playbackTick;
        soundTicks = base.soundTicks;
    }

    public final Accidental getAccidental() {
        return accidental;
    }

    // Accidentes
    public final char accidentalGlyph(boolean path) {
        if (path) {
            switch (accidental.ordinal()) {
                case 0:
                    return '\u0580';
                case 1:
                    return '\u0581';
                case 2:
                    return '\u0582';
            }
        } else {
            switch (accidental.ordinal()) {
                case 0:
                    return '\u01f0';
                case 1:
                    return '\u0210';
                case 2:
                    return '\u0230';
                case 4:
                    return '\u099e';
                case 5:
                    return '\u097e';
            }
        }
        return '\u0028';
    }

    public final String accidentalName() {
        switch (accidental.ordinal()) {
            case 0:
                return "sharp";
            case 1:
                return "flat";
            case 2:
                return "natural";
            case 4:
                return "flat-flat";
            case 5:
                return "double-sharp";
        }
        return "";
    }

    public final String getText() {
        return text;
    }

    // Glifo de la fuente musical para la cabeza de la nota
    public final char notationGlyph(Mood mode, NoteType nt, boolean repeat, boolean alternate, boolean customHead) {
        if (mode == Mood.NEUTRAL) {
            if (pitch == 32)
                return '\u03c8';
            NoteHead ch = DrumMap.noteheadFor(this, nt);

            if (ch != null) {
                if (nt == NoteType.WHOLE)
                    return '\u03c6';
                if (nt == NoteType.HALF)
                    return '\u03c7';
                return '\u03c8';
            }

            int index;
            int font;

            if (pitch == 50) {
                switch (nt.ordinal()) {
                    case 0:
                        return (char)(repeat ? (alternate ? 995 : 1003) : 60);
                    case 1:
                        return (char)(repeat ? (alternate ? 994 : 1002) : 59);
                    case 2:
                        return (char)(repeat ? (alternate ? 993 : 1001) : 58);
                    case 3:
                        return (char)(repeat ? (alternate ? 992 : 1000) : 57);
                    case 4:
                        return (char)(repeat ? (alternate ? 991 : 999) : 56);
                    case 5:
                        return (char)(repeat ? (alternate ? 990 : 998) : 55);
                    case 6:
                        return (char)(repeat ? (alternate ? 989 : 997) : 54);
                }
            }

            if (pitch >= 0 && pitch < 33) {
                index = DrumMap.pieceLines[pitch];
                font = DrumMap.noteheadKinds[pitch];
            } else
                return '\u0028';

            if (font == 1) {
                if (nt == NoteType.WHOLE)
                    return '\u03c6';
                if (nt == NoteType.HALF)
                    return '\u03c7';
                if (index == 0)
                    return '\u03ef';
                if (index == 9)
                    return '\u03d5';
                switch (index) {
                    case 11:
                        return '\u03d7';
                    case 12:
                        return '\u03f3';
                    case 13:
                        return '\u03f1';
                    default:
                        return '\u03d9';
                }
            } else if (font == 2) {
                if (index == 8)
                    return (char)(nt != NoteType.WHOLE && nt != NoteType.HALF ? 1013 : 1012);
                return (char)(nt != NoteType.WHOLE && nt != NoteType.HALF ? 1015 : 1014);
            } else if (font == 3) {
                if (pitch != 32 && (nt == NoteType.WHOLE || nt == NoteType.HALF)) {
                    if (nt == NoteType.WHOLE)
                        return '\u03c6';
                    return '\u03c7';
                }
                return '\u03c8';
            } else {
                switch (nt.ordinal()) {
                    case 0:
                        return (char)(index + 102);
                    case 1:
                        return (char)(index + 186);
                    default:
                        return (char)(index + 218);
                }
            }
        }

        if (pitch == 50) {
            if (repeat) {
                switch (nt.ordinal()) {
                    case 0:
                        return (char)(alternate ? 995 : 1003);
                    case 1:
                        return (char)(alternate ? 994 : 1002);
                    case 2:
                        return (char)(alternate ? 993 : 1001);
                    case 3:
                        return (char)(alternate ? 992 : 1000);
                    case 4:
                        return (char)(alternate ? 991 : 999);
                    case 5:
                        return (char)(alternate ? 990 : 998);
                    case 6:
                        return (char)(alternate ? 989 : 997);
                }
            } else {
                switch (nt.ordinal()) {
                    case 0:
                        return (char)60;
                    case 1:
                        return (char)59;
                    case 2:
                        return (char)58;
                    case 3:
                        return (char)57;
                    case 4:
                        return (char)56;
                    case 5:
                        return (char)55;
                    case 6:
                        return (char)54;
                }
            }
            return '\u0000';
        }

        if (customHead)
            return '\u0578';

        switch (nt.ordinal()) {
            case 0:
                return '\u03c6';
            case 1:
                return '\u03c7';
            default:
                return '\u03c8';
        }
    }

    public final byte getPitch() {
        return pitch;
    }

    public final int midiPitch(Mood clave) {
        if (pitch == 50)
            return 255;

        int r;

        if (clave == Mood.NEUTRAL)
            return DrumMap.toMidi(this);

        if (clave == Mood.G)
            r = G_CLEF_PITCHES[pitch];
        else if (clave == Mood.F)
            r = F_CLEF_PITCHES[pitch];
        else
            r = C_CLEF_PITCHES[pitch];

        if (accidental == Accidental.FLAT)
            r--;

        if (accidental == Accidental.SHARP)
            r++;

        if (accidental == Accidental.DOUBLE_SHARP)
            r += 2;

        if (accidental == Accidental.DOUBLE_FLAT)
            r -= 2;

        return r;
    }

    public final String formatName(int style, Mood clave, Chord chord) {
        if (pitch == 50 || clave == Mood.NEUTRAL)
            return "";
        int r = pitch % LETTER_NAMES.length;
        int oct = staffLinePosition(clave) + (chord.octaveSign.semitones() / 12);
        String nt = "";
        boolean repeat = true;
        boolean noticeShown = AppSettings.fretboardModeNoticeShown;
        switch (style) {
            case 1:
                repeat = false;
                nt = LETTER_NAMES[r];
                break;
            case 2:
                nt = SOLFEGE_NAMES[r];
                break;
            case 3:
                nt = LETTER_NAMES[r];
                nt = nt.concat(String.valueOf(oct));
                repeat = false;
                break;
            case 4:
                nt = SOLFEGE_NAMES[r];
                nt = nt.concat(String.valueOf(oct));
                break;
        }

        // Si hay accidente, agregarlo al nombre
        if (nt.length() > 0) {
            if (accidental == Accidental.FLAT)
                return nt + (repeat ? " b" : "b");

            if (accidental == Accidental.SHARP)
                return nt + (repeat ? " #" : "#");
        }

        return nt;
    }

    public final int staffLinePosition(Mood clave) {
        int r = pitch < 7 ? 3 : (pitch < 14 ? 4 : (pitch < 21 ? 5 : (pitch < 28 ? 6 : 7)));

        if (clave == Mood.F)
            return r - 2;

        if (clave == Mood.C)
            return r - 1;

        return r;
    }

    public final String getLabel() {
        return label;
    }

    public final String getComment() {
        return comment;
    }

    public final int getStaff() {
        return staff;
    }

    /**
     * True when the previous chord holds a note of the same pitch and accidental, so this note
     * continues it; false with no previous chord.
     */
    public final boolean canSlurFrom(Chord previous) {
        if (previous == null) {
            return false;
        }
        for (Note other : previous.notes) {
            if (other.pitch == pitch && other.accidental == accidental) {
                return true;
            }
        }
        return false;
    }

    public final boolean isTied() {
        return tied;
    }

    public final boolean matchesKeySignature(KeySignature keySig) {
        if (Localization.accidentalForDegree(pitch, keySig) == Accidental.NONE)
            return false;

        return Localization.accidentalForDegree(pitch, keySig) == accidental;
    }

    public final void setPitch(byte pitch) {
        this.pitch = pitch;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setStaff(int s) {
        staff = s < 1 || s > 6 ? 0 : s;
    }

    public final void setVelocity(int velocity) {
        this.velocity = (short)Math.max(0, Math.min(127, velocity));
    }
}
