/*
 * Holds master-output settings: a list of EffectInsert bands, a limiter gain, a ceiling and four
 * reverb values. applyPreset rebuilds the bands and limiter values from a preset number. readFrom
 * loads XML attributes and clamps each one to its range. copyFrom and the copy constructor
 * duplicate another instance, copying the bands through EffectInsert.copyList.
 */
package app.model;

import app.loops.XmlAttributeReader;
import app.ui3.AppSettings;
import java.util.ArrayList;

public final class MasterPreset {

    /**
     * A reverbMode value is an index into this array.
     */
    public static final String[] REVERB_MODES = {"off", "room", "hall"};

    public ArrayList<EffectInsert> bands = new ArrayList<>();
    public int limiterGain;
    public int ceiling;
    /**
     * -1 means no mode of its own, and reverbModeOrDefault then returns AppSettings.reverbSetting.
     */
    public int reverbMode = -1;
    public int reverbSize = 100;
    public int reverbPreDelay;
    public int reverbLevel = 100;

    public MasterPreset() {
    }

    public MasterPreset(MasterPreset src) {
        if (src != null) copyFrom(src);
    }

    /**
     * Parse a nullable integer XML attribute.
     */
    public static Integer parseIntAttribute(XmlAttributeReader reader, String name) {
        // Surrounding whitespace is trimmed; a missing or non-numeric value yields null, so
        // readFrom leaves that field unchanged.
        var s = reader.translate(name);
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // invalid number — treat as absent
            }
        }
        return null;
    }

    /**
     * Clears the bands and limiter values first, so any preset other than 1 or 2 leaves them empty
     * and zero; the reverb fields are not touched.
     */
    public final void applyPreset(int preset) {
        bands.clear();
        limiterGain = 0;
        ceiling = 0;

        if (preset != 1 && preset != 2) return;

        // Preset 2 changes only the compressor threshold (-18 vs -12), ratio (20 vs 15) and makeup
        // (2 vs 1), and the limiter gain (6 vs 3).
        var strong = preset == 2;

        var hp = new EffectInsert(1);
        hp.set(1, "hp");
        hp.set(30, "hp-freq");
        hp.set(1, "high-gain");
        hp.set(10000, "high-freq");
        bands.add(hp);

        var comp = new EffectInsert(2);
        comp.set(strong ? -18 : -12, "threshold");
        comp.set(strong ? 20 : 15, "ratio");
        comp.set(30, "attack");
        comp.set(200, "release");
        comp.set(strong ? 2 : 1, "makeup");
        bands.add(comp);

        limiterGain = strong ? 6 : 3;
        ceiling = -10;
    }

    public final int reverbModeOrDefault() {
        return reverbMode == -1 ? AppSettings.reverbSetting : reverbMode;
    }

    public final void copyFrom(MasterPreset src) {
        bands = EffectInsert.copyList(src.bands);
        limiterGain = src.limiterGain;
        ceiling = src.ceiling;
        reverbMode = src.reverbMode;
        reverbSize = src.reverbSize;
        reverbPreDelay = src.reverbPreDelay;
        reverbLevel = src.reverbLevel;
    }

    public final void readFrom(XmlAttributeReader reader) {
        var val = parseIntAttribute(reader, "limiter-gain");
        // Each value is clamped to its range, e.g. a limiter-gain of 15 becomes 12 and a ceiling
        // of 5 becomes 0.
        if (val != null) limiterGain = Math.max(0, Math.min(12, val));

        val = parseIntAttribute(reader, "ceiling");
        if (val != null) ceiling = Math.max(-30, Math.min(0, val));

        // Reset before the scan so that a missing or unknown reverb value falls back to the app
        // setting, unlike the numeric fields, which keep their values.
        reverbMode = -1;
        var s = reader.translate("reverb");
        for (var i = 0; i < REVERB_MODES.length; i++)
            if (REVERB_MODES[i].equals(s)) reverbMode = i;

        val = parseIntAttribute(reader, "reverb-size");
        if (val != null) reverbSize = Math.max(50, Math.min(200, val));

        val = parseIntAttribute(reader, "reverb-pre-delay");
        if (val != null) reverbPreDelay = Math.max(0, Math.min(100, val));

        val = parseIntAttribute(reader, "reverb-level");
        if (val != null) reverbLevel = Math.max(0, Math.min(100, val));
    }
}
