/*
 * Predicate that tests an object against value, reading it as a NoteEvent in mode 0 and as a
 * MidiMessage otherwise.
 */
package app.model;

import java.util.function.Predicate;

public final class ValueMatcher implements Predicate {

    public final int mode;
    public final int value;

    public ValueMatcher(int value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final boolean test(Object o) {
        switch (mode) {
            case 0:
                NoteEvent clip = (NoteEvent) o;
                return clip.pitch == value;
            // Any mode other than 0 defers to ClipEditor.isMessageOfType.
            default:
                MidiMessage msg = (MidiMessage) o;
                return ClipEditor.isMessageOfType(msg, value);
        }
    }
}
