package app.model;

/**
 * Carries what a background job reports back to: kind 8 is the stem export, with the export
 * screen as payload and its progress bar as extra.
 */
public final class ActionCallback {
    public final int kind;
    public final Object payload;
    public final Object extra;

    public ActionCallback(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }
}
