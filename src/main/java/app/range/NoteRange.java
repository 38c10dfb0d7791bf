package app.range;

/**
 * The span of the song a conversion works on (start and end as the caller counts them) and the
 * screen that hosts it.
 */
public final class NoteRange {
    public final Object host;
    public final int start;
    public final int end;

    public NoteRange(Object host, int start, int end) {
        this.host = host;
        this.start = start;
        this.end = end;
    }
}
