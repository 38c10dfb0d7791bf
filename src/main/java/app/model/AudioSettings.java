package app.model;

/**
 * A drum pattern of StyleCatalog.DRUM_PATTERNS: name and, for duple, triple and compound meter,
 * three intensity levels of lanes separated by '|' (null when the meter is left out), plus the
 * lane count.
 */
public final class AudioSettings {
    public final Object name;
    public final Object levelOne;
    public final Object levelTwo;
    public final Object levelThree;
    public final int lanes;

    public AudioSettings(String name, String[] levelOne, String[] levelTwo, String[] levelThree, int lanes) {
        this.name = name;
        this.levelOne = levelOne;
        this.levelTwo = levelTwo;
        this.levelThree = levelThree;
        this.lanes = lanes;
    }
}
