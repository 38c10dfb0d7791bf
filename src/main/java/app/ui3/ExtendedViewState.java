package app.ui3;

/**
 * A {@link ViewState} with the program of the track it came from.
 */
public final class ExtendedViewState extends ViewState {

    /**
     * The program of the track, kept alongside the inherited event and time.
     */
    public int program;
}
