package app.ui3;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw ArrayList with extra owner and extras fields; the constructor sets neither.
 */
public final class TrackList extends ArrayList
{
    public ViewState owner;
    public List extras;

    public TrackList()
    {
        super();
    }
}
