package app.edit;

import app.model.BarlineType;
import app.model.BeamGrouping;
import app.model.Duration;
import app.model.FillType;
import app.model.KeySignature;
import app.model.Mood;

/**
 * Measure editing information: the values MeasureEditingActivity hands to the editor. The fields
 * carry the names of the Measure fields they are compared with. Plain public fields with no
 * defaults; the object fields are null until assigned.
 */
public class EditState {
    // The tempo, kept in Measure.width.
    public short width;
    public Mood staffType;
    public KeySignature accidentals;
    public Duration timeSignature;
    // The beam group, kept in Measure.measureLength.
    public Duration measureLength;

    // Transposition settings, used only when the key changes: recalibrateNotes applies the key
    // to the following measures too, layerFlipped transposes the notes rather than keeping their
    // pitches, preserveAlter transposes them up rather than down.
    public boolean recalibrateNotes;
    public boolean layerFlipped;
    public boolean preserveAlter;

    // The rehearsal mark and the marking text.
    public String lyric;
    public String marker;

    public boolean repeatStart;
    public boolean repeatEnd;
    // The ending (Measure.beatUnit) and the navigation sign (Measure.beats).
    public int beatUnit;
    public int beats;
    public BarlineType barline;
    // The line break.
    public boolean ghost;
    // The swing mark and the accompaniment mark.
    public BeamGrouping beamGrouping;
    public FillType clef;
}
