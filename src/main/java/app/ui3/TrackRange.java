package app.ui3;

import java.util.ArrayList;

/**
 * Plain mutable holder of a beat span, flags and an untyped item list.
 */
public final class TrackRange
{
       public int startBeat;
       public int endBeat;
       public int flags;
       public ArrayList items;
}
