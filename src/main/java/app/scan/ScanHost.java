package app.scan;

/** The song list fragment a scan reports its progress and result to. */
public final class ScanHost {
    public final Object fragment;

    public ScanHost(Object fragment) {
        this.fragment = fragment;
    }
}
