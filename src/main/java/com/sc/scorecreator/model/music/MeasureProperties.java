/*
 * MeasureProperties holds a bar's settings without its notes. Measure.setMeasureProperties and
 * copyMeasureProperties move them into a measure, and the constructor taking a Measure reads them
 * back. calculateMeasureFromNoteStops takes one entry per measure it builds and creates fresh
 * entries once the list runs out.
 */
package com.sc.scorecreator.model.music;

public class MeasureProperties {
    private TimeSignature timeSignature;
    private TimeSignature beamingTimeSignature;
    private short tempo;
    private Tone tone;
    private Clef clef;
    private boolean repeatBegin;
    private boolean repeatEnd;
    private RepeatDirection repeatDirection;
    private Ending ending;
    private BarLine barLine;
    private String marker;

    /**
     * Time signature, beaming time signature, tone and clef stay null and tempo stays 0.
     * calculateMeasureFromNoteStops sets those five on new instances and leaves repeats, ending,
     * bar line and marker at the values set here.
     */
    public MeasureProperties() {
        repeatBegin = false;
        repeatEnd = false;
        this.repeatDirection = RepeatDirection.NONE;
        this.ending = Ending.ENDING_NONE;
        this.barLine = BarLine.BARLINE_SINGLE;
        this.marker = "";
    }

    /**
     * Shares the measure's values by reference and takes no note stops or placeholder and
     * first-measure flags, so Measure.setMeasureProperties on the result restores the same eleven
     * fields.
     */
    public MeasureProperties(Measure measure) {
        this.timeSignature = measure.getTimeSignature();
        this.beamingTimeSignature = measure.getBeamingTimeSignature();
        this.tempo = measure.getTempo();
        this.tone = measure.getTone();

        this.clef = measure.getClef();
        this.repeatBegin = measure.isRepeatBegin();
        this.repeatEnd = measure.isRepeatEnd();
        this.repeatDirection = measure.getRepeatDirection();
        this.ending = measure.getEnding();
        this.barLine = measure.getBarLine();
        this.marker = measure.getMarker();
    }

    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    public TimeSignature getBeamingTimeSignature() {
        return beamingTimeSignature;
    }

    public void setBeamingTimeSignature(TimeSignature beamingTimeSignature) {
        this.beamingTimeSignature = beamingTimeSignature;
    }

    public short getTempo() {
        return tempo;
    }

    public void setTempo(short tempo) {
        this.tempo = tempo;
    }

    public Tone getTone() {
        return tone;
    }

    public void setTone(Tone tone) {
        this.tone = tone;
    }

    public Clef getClef() {
        return clef;
    }

    public void setClef(Clef clef) {
        this.clef = clef;
    }

    public boolean isRepeatBegin() {
        return repeatBegin;
    }

    public void setRepeatBegin(boolean repeatBegin) {
        this.repeatBegin = repeatBegin;
    }

    public boolean isRepeatEnd() {
        return repeatEnd;
    }

    public void setRepeatEnd(boolean repeatEnd) {
        this.repeatEnd = repeatEnd;
    }

    public RepeatDirection getRepeatDirection() {
        return repeatDirection;
    }

    public void setRepeatDirection(RepeatDirection repeatDirection) {
        this.repeatDirection = repeatDirection;
    }

    public Ending getEnding() {
        return ending;
    }

    public void setEnding(Ending ending) {
        this.ending = ending;
    }

    public BarLine getBarLine() {
        return barLine;
    }

    public void setBarLine(BarLine barLine) {
        this.barLine = barLine;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }
}
