/*
 * Holds a bar's settings without its chords, for copying onto Measure objects through
 * applyTemplate. splitIntoMeasures takes a list of these, one per bar, and builds a trimmed copy
 * when the list runs out. The fields mirror the settings of Measure, minus playable and the chord
 * and ornament lists.
 */
package app.model;

public final class MeasureTemplate {
    public Duration timeSignature;
    public Duration measureLength;
    public short width;
    public KeySignature accidentals;
    public Mood staffType;
    public boolean hidden;
    public boolean ghost;
    public BeamGrouping beamGrouping = BeamGrouping.NONE;
    public FillType clef = FillType.NONE;
    public int endingNumber;
    public String marker;
    public boolean repeatStart;
    public boolean repeatEnd;
    public int beats;
    public int beatUnit;
    public BarlineType barline;
    public String title;
    public String lyric = "";

    public MeasureTemplate() {
        // Time signature, measure length and staff type are left null and width and endingNumber
        // 0, so a template made here must have its time signature set before splitIntoMeasures
        // reads its ticks.
        this.hidden = false;
        this.ghost = false;
        this.beamGrouping = BeamGrouping.NONE;
        this.clef = FillType.NONE;
        this.beats = 1;
        this.beatUnit = 1;
        this.barline = BarlineType.BARLINE_SINGLE;
        this.title = "";
        this.lyric = "";
        this.accidentals = KeySignature.NO_ACCIDENTALS;
    }

    // - Constructor from existing Measure.
    public MeasureTemplate(Measure source) {
        // Reads accidentals, hidden, ghost, beam grouping and clef through the getters, so null
        // accidentals, beam grouping and clef arrive as NO_ACCIDENTALS or NONE; the other fields
        // are copied raw.
        this.timeSignature = source.timeSignature;
        this.measureLength = source.measureLength;
        this.width = source.width;
        this.accidentals = source.getAccidentals();
        this.staffType = source.staffType;
        this.repeatStart = source.repeatStart;
        this.repeatEnd = source.repeatEnd;
        this.beats = source.beats;
        this.beatUnit = source.beatUnit;
        this.barline = source.barline;
        this.title = source.title;
        this.lyric = source.lyric;
        this.hidden = source.isHidden();
        this.ghost = source.isGhost();
        this.beamGrouping = source.getBeamGrouping();
        this.clef = source.getClef();
        this.endingNumber = source.endingNumber;
        this.marker = source.marker;
    }
}
