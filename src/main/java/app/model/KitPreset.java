package app.model;

import music.Localization;

import java.util.HashMap;

public final class KitPreset {
    public String name;
    public String fileName;
    public float volume;
    public int channels;
    public int priority;
    public boolean looping;
    public HashMap<String, Object> parameters;
    // sound bank preset (SCSounds.json): bank file, id, program, drum kit flag, GM program, gain
    public String bank;
    public String id;
    public int program;
    public boolean drums;
    public int gm;
    public float gain;
    // key names of a drum kit, by MIDI key
    public HashMap<Integer, String> keyNames;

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

    /**
     * Name shown for a sound bank preset: the "sounds.sc." string resource for its id, otherwise
     * the id.
     */
    public final String displayName() {
        var resolved = Localization.lookupStringResource("sounds.sc." + id);
        return resolved != null ? resolved : id;
    }
}
