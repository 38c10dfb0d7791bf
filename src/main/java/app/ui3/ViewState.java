package app.ui3;

import midi.MetaEvent;

/**
 * Base of ExtendedViewState, holding a MetaEvent and a scale.
 */
public class ViewState {

    public MetaEvent layoutInfo;

    public float scale;
}
