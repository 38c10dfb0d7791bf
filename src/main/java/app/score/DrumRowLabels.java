package app.score;

import java.util.HashSet;

/** Row labels of a drum clip's piano roll: the kit's drum names and the pitches the clip uses. */
public final class DrumRowLabels implements RowLabelSource {
    public final MidiRollDialog dialog;
    public final HashSet numberedPitches;

    public DrumRowLabels(MidiRollDialog dialog, HashSet numberedPitches) {
        this.dialog = dialog;
        this.numberedPitches = numberedPitches;
    }
}
