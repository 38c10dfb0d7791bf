package parcel;

/** Holds the screen a callback finishes. */
public final class HostReference {
    public final Object host;

    public HostReference(Object host) {
        this.host = host;
    }
}
