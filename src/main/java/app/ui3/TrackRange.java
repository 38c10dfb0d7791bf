package app.ui3;

import java.util.ArrayList;

/**
 * The notes of one MIDI channel in one track, with the channel's program.
 */
public final class TrackRange
{
       public int channel;
       public int program;
       public int track;
       public ArrayList options;
}
