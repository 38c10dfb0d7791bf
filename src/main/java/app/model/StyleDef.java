package app.model;

/**
 * One accompaniment style of StyleCatalog.STYLES: name, genre (index into GENRES), category, drum
 * pattern name (DRUM_PATTERNS), flags (bit 0: no drums, bit 1: inversions), and the drum-side and
 * style-side pattern arrays for duple (Low), triple (Mid) and compound (High) meter, each holding
 * three intensity levels or null when the style leaves that meter out.
 */
public final class StyleDef {
    public final String name;
    public final int genreIndex;
    public final String category;
    public final String drumStyle;
    public final int flags;
    public final String[] drumLow;
    public final String[] styleLow;
    public final String[] drumMid;
    public final String[] styleMid;
    public final String[] drumHigh;
    public final String[] styleHigh;

    public StyleDef(String name, int genreIndex, String category, String drumStyle, int flags,
            String[] drumLow, String[] styleLow, String[] drumMid, String[] styleMid,
            String[] drumHigh, String[] styleHigh) {
        this.name = name;
        this.genreIndex = genreIndex;
        this.category = category;
        this.drumStyle = drumStyle;
        this.flags = flags;
        this.drumLow = drumLow;
        this.styleLow = styleLow;
        this.drumMid = drumMid;
        this.styleMid = styleMid;
        this.drumHigh = drumHigh;
        this.styleHigh = styleHigh;
    }
}
