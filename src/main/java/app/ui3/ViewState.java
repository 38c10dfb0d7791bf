package app.ui3;

import com.pdrogfer.mididroid.event.meta.MetaEvent;

/**
 * Base of ExtendedViewState, holding a MetaEvent and its time in beats.
 */
public class ViewState {

    public MetaEvent event;

    public float time;
}
