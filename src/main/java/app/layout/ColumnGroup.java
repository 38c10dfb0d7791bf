package app.layout;

import app.model.Measure;

import java.util.ArrayList;
import java.util.List;

/**
 * One laid-out measure column across all staves of a line: the measures (one per staff), their
 * note columns and x positions, the beams and tuplets of both voices per staff, the header labels
 * and time-signature annotations per staff, and the width.
 */
public class ColumnGroup {
    public List measures;
    public ArrayList beamGroups;
    public ArrayList beamRules;
    public ArrayList auxBeamGroups;
    public ArrayList auxBeamRules;
    public ArrayList labels;
    public ArrayList annotations;
    /** One list per column, holding one NoteEntry per staff (a Group for a voice pair, or null). */
    public ArrayList noteColumns;
    public ArrayList xPositions;
    public float labelY;
    public float auxY;
    public float width;
    public boolean widthChanged;
    public boolean repeatMark;

    /**
     * The layout of this column for each staff, in staff order: the staff's measure, its note
     * entries split into the two voices, its beams and tuplets, its label and annotation, the
     * column's width and whether it closes an ending.
     */
    public ArrayList getOptions() {
        ArrayList options = new ArrayList();
        for (int m = 0; m < measures.size(); m++) {
            LayoutOptions layout = new LayoutOptions();
            Measure measure = (Measure) measures.get(m);
            layout.measure = measure;
            layout.width = width;
            layout.hidden = measure.hidden;
            layout.repeatStart = measure.repeatStart;
            layout.repeatEnd = measure.repeatEnd;
            layout.barlineType = measure.barline;
            layout.repeatMark = repeatMark;
            for (Object o : noteColumns) {
                NoteEntry entry = (NoteEntry) ((List) o).get(m);
                if (entry instanceof Group) {
                    layout.noteEntries.add((NoteEntry) ((Group) entry).entries.get(0));
                    layout.noteEntries2.add((NoteEntry) ((Group) entry).entries.get(1));
                } else if (entry != null) {
                    if (entry.chord != null && measure.auxNotes.contains(entry.chord)) {
                        layout.noteEntries2.add(entry);
                    } else {
                        layout.noteEntries.add(entry);
                    }
                }
            }
            if (m < beamGroups.size()) {
                layout.beamGroups = (ArrayList) beamGroups.get(m);
            }
            if (m < beamRules.size()) {
                layout.beamRules = (ArrayList) beamRules.get(m);
            }
            if (m < auxBeamGroups.size()) {
                layout.beamGroups2 = (ArrayList) auxBeamGroups.get(m);
            }
            if (m < auxBeamRules.size()) {
                layout.beamRules2 = (ArrayList) auxBeamRules.get(m);
            }
            if (labels != null && m < labels.size()) {
                layout.textLabel = (TextLabel) labels.get(m);
                layout.showKey = layout.textLabel.text != null;
            }
            if (annotations != null && m < annotations.size()) {
                layout.annotation = (Annotation) annotations.get(m);
            }
            options.add(layout);
        }
        return options;
    }
}
