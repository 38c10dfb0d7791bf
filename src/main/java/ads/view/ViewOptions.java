/*
 * Holds ad view settings that are fixed at construction, copied field by field from the
 * ClassesInfoCache passed in. Later changes to that object do not reach an existing ViewOptions,
 * though videoOptions is the same object by reference.
 */
package ads.view;

import media.VideoOptions;

public final class ViewOptions {
    public final boolean customControls;
    public final int adChoicesPlacement;
    public final int mediaAspectRatio;
    public final VideoOptions videoOptions;
    public final boolean startMuted;
    public final int requestMode;
    public final boolean returnUrls;

    public ViewOptions(ClassesInfoCache builder) {
        this.customControls = builder.customControls;
        this.mediaAspectRatio = builder.mediaAspectRatio;
        this.requestMode = builder.requestMode;
        this.returnUrls = builder.returnUrls;
        this.adChoicesPlacement = builder.adChoicesPlacement;
        this.videoOptions = builder.videoOptions;
        this.startMuted = builder.startMuted;
    }
}
