/*
 * Holds one imported channel's clip, name, channel, one-based program, drum flag and note count;
 * getCategory maps it to an instrument.
 */
package app.loops;

import app.model.Clip;
import app.model.Instrument;
import app.model.InstrumentTables;

public final class TrackInfo {
    public Clip track;
    public String name;
    public int channel;
    public int program;
    public boolean drum;
    public int noteCount;

    public final Instrument getCategory() {
        return drum ? Instrument.DRUM : InstrumentTables.instrumentForProgram(program - 1);
    }
}
