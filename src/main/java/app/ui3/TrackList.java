package app.ui3;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw ArrayList with the time signature of a region and the options in it; the constructor sets
 * neither.
 */
public final class TrackList extends ArrayList
{
    public ViewState timeSignature;
    public List options;

    public TrackList()
    {
        super();
    }
}
