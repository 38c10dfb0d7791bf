/*
 * Undoable step with two behaviours, chosen by the constructor. Built with a layout (mode 0), play
 * and stop delegate to the layout's applyGroupToggle and undoAppendMeasure. Built with no
 * arguments (mode 1), play flips a staff's stemsUp flag; when the flag was set, it also trims
 * trailing measures and moves each measure's aux notes into noteGroups. In mode 1, stop flips the
 * flag back and, when the flag was clear, restores the aux notes and the removed measures, so play
 * and stop must alternate on the same staff.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Staff;
import app.ui3.ScoreLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An undoable action.
 */
public final class GroupToggleAction extends AbstractStep {
    public ArrayList removedBeats;
    public Staff section;
    public ArrayList noteGroups;
    public final int mode;

    public GroupToggleAction(ScoreLayout layout) {
        super(layout);
        this.mode = 0;
    }

    public GroupToggleAction() {
        super();
        this.mode = 1;
    }

    @Override
    public final void play() {
        switch (mode) {
            case 0:
                // Exceptions from the callback are rethrown, so a failing step does not return
                // normally.
                try {
                    this.callback.applyGroupToggle(this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            default:
                Staff section = this.section;
                // wasStemsUp decides the direction: true means this pass clears the flag and saves
                // state, false means only the flag is flipped.
                boolean wasStemsUp = section.stemsUp;
                section.stemsUp = !wasStemsUp;
                if (wasStemsUp) {
                    // Cut off trailing measures starting at the first one without notes.
                    int i = 0;
                    // For example, with bars holding 3, 2, 0 and 4 notes, the loop stops at index
                    // 2 and removes bars 2 and 3, including the later bar that has notes. If no
                    // bar is empty, removedBeats keeps whatever it held before.
                    while (true) {
                        if (i < section.bars.size()) {
                            if (!section.bars.get(i).notes.isEmpty()) {
                                i++;
                            } else {
                                this.removedBeats = new ArrayList();
                                removedBeats.addAll(section.bars.subList(i, section.bars.size()));
                                section.bars.removeAll(removedBeats);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // noteGroups gets one list per remaining measure, in bar order, so stop can
                    // give measure i back its own aux notes.
                    noteGroups = new ArrayList();
                    Iterator it = section.bars.iterator();
                    while (it.hasNext()) {
                        Measure measure = (Measure) it.next();
                        ArrayList aux = new ArrayList();
                        aux.addAll(measure.auxNotes);
                        noteGroups.add(aux);
                        measure.auxNotes.clear();
                    }
                }
                return;
        }
    }

    @Override
    public final void replay() {
        switch (mode) {
            case 0:
                play();
                return;
            default:
                play();
                return;
        }
    }

    @Override
    public final void stop() {
        switch (mode) {
            case 0:
                try {
                    this.callback.undoAppendMeasure(this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            default:
                Staff section = this.section;
                boolean wasStemsUp = section.stemsUp;
                section.stemsUp = !wasStemsUp;
                // Restoring runs only when stemsUp was clear, that is after play cleared it. The
                // aux notes are returned before the removed measures are appended, so indexes line
                // up with the trimmed bar list that play used.
                if (!wasStemsUp) {
                    for (int i = 0; i < noteGroups.size(); i++) {
                        // Groups beyond the current bar count are skipped instead of raising an
                        // index error.
                        if (i < section.bars.size()) {
                            section.bars.get(i).auxNotes.addAll((Collection) noteGroups.get(i));
                        }
                    }
                    ArrayList removedBeats = this.removedBeats;
                    if (removedBeats != null) {
                        section.bars.addAll(removedBeats);
                    }
                }
                return;
        }
    }
}
