package app.model;

import java.util.HashMap;

public final class KitPreset {
    public String name;
    public String fileName;
    public float volume;
    public int channels;
    public int priority;
    public boolean looping;
    public HashMap<String, Object> parameters;

    public KitPreset() {
    }

    /**
     * Uses the "sounds.sc." string resource for the file when one exists, otherwise the raw
     * fileName.
     */
    public final String resolveSoundPath() {
        var sc = "sounds.sc." + fileName;
        var fallback = fileName;
        var resolved = Localization.lookupStringResource(sc);
        return resolved != null ? resolved : fallback;
    }
}
