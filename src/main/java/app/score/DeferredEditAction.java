/*
 * Applies one edit to the selected clip of a TrackListView, chosen by the id fixed at
 * construction. Ids 0 to 4 wrap strength and a mode number in a NoteModifier. Any other id treats
 * strength as a quantize grid: it saves the grid to preferences, reads back the saved quantize
 * strength percent, and passes both to a LongOpConsumer.
 */
package app.score;

/** Runs one deferred editor operation, picked by action id. */
public final class DeferredEditAction implements Runnable {
    public final int id;
    public final TrackListView editor;
    /**
     * For ids 0 to 4 this goes to NoteModifier; in the default branch it is the quantize grid
     * value.
     */
    public final int strength;

    public DeferredEditAction(TrackListView editor, int strength, int id) {
        this.id = id;
        this.editor = editor;
        this.strength = strength;
    }

    @Override
    public void run() {
        // Ids 0 to 2 edit the audio clip, 3 and 4 the MIDI clip; any other id quantizes.
        switch (id) {
            // The NoteModifier mode number differs from the id here: id 0 passes mode 1 and id 1
            // passes mode 0, while ids 2 to 4 pass their own id.
            case 0 -> {
                editor.editSelectedAudioClip(
                        new NoteModifier(strength, 1));
            }
            case 1 -> {
                editor.editSelectedAudioClip(
                        new NoteModifier(strength, 0));
            }
            case 2 -> {
                editor.editSelectedAudioClip(
                        new NoteModifier(strength, 2));
            }
            case 3 -> {
                editor.editSelectedMidiClip(
                        new NoteModifier(strength, 3));
            }
            case 4 -> {
                editor.editSelectedMidiClip(
                        new NoteModifier(strength, 4));
            }
            default -> {
                // The grid is saved first, so the preference keeps the new grid even though only
                // the percent is read back here.
                TrackListView.prefs().edit().putInt("midiClip.quantizeGrid", strength).apply();
                int percent = TrackListView.prefs().getInt(
                        "midiClip.quantizeStrength", 100);
                // A stored percent outside 1 to 100 falls back to 100, so 0 or 150 both become
                // 100; a missing key also yields 100.
                if (!(percent > 0 && percent <= 100)) percent = 100;
                editor.editSelectedMidiClip(
                        new LongOpConsumer(editor, strength, percent));
            }
        }
    }
}
