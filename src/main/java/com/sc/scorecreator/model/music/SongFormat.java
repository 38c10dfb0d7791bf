/*
 * Holds layout sizes for a song: font sizes for lyrics and chords, note and quarter-note spacing,
 * and staff height and size, plus a time signature for beaming. It has no constructor or defaults,
 * so every float starts at 0 and the time signature at null until set.
 */
package com.sc.scorecreator.model.music;

import java.io.Serializable;

public class SongFormat implements Serializable {

    private float lyricFontSize;
    private float chordFontSize;
    private float noteSpace;
    private float quarterNoteSpace;
    private float staffHeight;
    private float staffSize;
    /**
     * The setter stores the given instance rather than a copy. TimeSignature has setters, so later
     * changes to that object show through here.
     */
    private TimeSignature beamingTimeSignature;

    public float getLyricFontSize() {
        return lyricFontSize;
    }

    public void setLyricFontSize(float lyricFontSize) {
        this.lyricFontSize = lyricFontSize;
    }

    public float getChordFontSize() {
        return chordFontSize;
    }

    public void setChordFontSize(float chordFontSize) {
        this.chordFontSize = chordFontSize;
    }

    public float getNoteSpace() {
        return noteSpace;
    }

    public void setNoteSpace(float noteSpace) {
        this.noteSpace = noteSpace;
    }

    public float getQuarterNoteSpace() {
        return quarterNoteSpace;
    }

    public void setQuarterNoteSpace(float quarterNoteSpace) {
        this.quarterNoteSpace = quarterNoteSpace;
    }

    public float getStaffHeight() {
        return staffHeight;
    }

    public void setStaffHeight(float staffHeight) {
        this.staffHeight = staffHeight;
    }

    public float getStaffSize() {
        return staffSize;
    }

    public void setStaffSize(float staffSize) {
        this.staffSize = staffSize;
    }

    public TimeSignature getBeamingTimeSignature() {
        return beamingTimeSignature;
    }

    public void setBeamingTimeSignature(TimeSignature beamingTimeSignature) {
        this.beamingTimeSignature = beamingTimeSignature;
    }
}
