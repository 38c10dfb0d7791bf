package app.layout;

import app.model.BarlineType;
import app.model.Measure;

import java.util.ArrayList;

/**
 * The layout of one measure on one staff: the measure, the note entries and beams of its two voices, its width and offsets, its barline, repeat marks and its text label or annotation.
 */
public class LayoutOptions {
    public Measure measure;
    public ArrayList<NoteEntry> noteEntries = new ArrayList<>();
    public ArrayList<NoteEntry> noteEntries2 = new ArrayList<>();
    public ArrayList beamGroups = new ArrayList();
    public ArrayList beamGroups2 = new ArrayList();
    public ArrayList beamRules = new ArrayList();
    public ArrayList beamRules2 = new ArrayList();
    public float width;
    public float offsetX;
    public float leftPadding;
    public float lineHeight;
    public boolean hidden;
    public boolean showKey;
    public boolean repeatStart;
    public boolean repeatEnd;
    /** The column closes a first or second ending (ColumnGroup.repeatMark). */
    public boolean repeatMark;
    public boolean highlighted;
    public BarlineType barlineType;
    public TextLabel textLabel;
    public Annotation annotation;
    public ArrayList chordSymbols;
    public ArrayList dynamics;
    public ArrayList ornaments;
}
