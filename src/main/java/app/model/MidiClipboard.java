package app.model;

/**
 * The MIDI clip copied last in the track panel (null when none), and the controller kinds its
 * menus offer. Access to clip is synchronized on this class.
 */
public final class MidiClipboard {
    public static Clip clip;

    private MidiClipboard() {
    }

    /**
     * Whether message is a controller of the given kind: 1 pitch bend, 2 sustain pedal (control
     * 64), 0 either of them.
     */
    public static boolean matchesController(MidiMessage message, int type) {
        int kind = message.status & 0xF0;
        boolean bend = kind == 0xE0;
        boolean pedal = kind == 0xB0 && message.data1 == 64;
        switch (type) {
            case 1:
                return bend;
            case 2:
                return pedal;
            default:
                return bend || pedal;
        }
    }
}
