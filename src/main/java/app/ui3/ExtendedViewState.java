package app.ui3;

/**
 * A {@link ViewState} with an additional count.
 */
public final class ExtendedViewState extends ViewState {

    /**
     * A count kept alongside the inherited layoutInfo and scale.
     */
    public int extraCount;
}
