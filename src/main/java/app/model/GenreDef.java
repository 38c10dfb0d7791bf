package app.model;

/**
 * Instrument defaults of a genre or style (StyleCatalog.GENRE_DEFAULTS, GENRE_FAMILIES): the GM
 * drum kit, guitar and bass programs (1-based) and flags.
 */
public final class GenreDef {
    public final String name;
    public final int drumProgram;
    public final int guitarProgram;
    public final int bassProgram;
    public final int flags;

    public GenreDef(String name, int drumProgram, int guitarProgram, int bassProgram, int flags) {
        this.name = name;
        this.drumProgram = drumProgram;
        this.guitarProgram = guitarProgram;
        this.bassProgram = bassProgram;
        this.flags = flags;
    }
}
