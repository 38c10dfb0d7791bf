/*
 * Undoable score edit whose behaviour is picked by kind: play applies it, replay redoes it and
 * stop undoes it. The three Serializable slots change meaning per kind, so every cast in play and
 * stop must match what the constructor or caller stored there. For the bulk kinds, values holds
 * the affected objects and alternate holds their prior values in the same order, which stop
 * restores by position. Grace-note insertion and note replacement also reset the selection in the
 * callback ScoreLayout, and measure insertion is handed to that layout whole.
 */
package app.edit;

import app.action.AbstractStep;
import app.model.BeamGrouping;
import app.model.Chord;
import app.model.DynamicsLevel;
import app.model.Measure;
import app.model.Note;
import app.model.NoteHead;
import app.model.OctaveSign;
import app.model.Ornament;
import app.model.PlayingTechnique;
import app.ui3.ScoreLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EditCommand extends AbstractStep {

    //-- 修改命令 --
    public Serializable values; // 受影响的对象列表或旧值
    /**
     * Holds the new value for the bulk kinds, the grace chord for kind 1, or the chord whose notes
     * are swapped.
     */
    public Serializable target; // 新值或操作目标
    /**
     * For bulk kinds, one prior value per entry of values in the same order; for kind 1 the host
     * chord, for kind 3 the new comment, and for the note swap the note that is added.
     */
    public Serializable alternate; // 旧值列表、宿主或新值
    /**
     * Picks the branch in play, replay and stop: 0 beam grouping, 1 grace note, 2 measure
     * insertion, 3 comment, 4 dynamics, 5 note head, 6 octave sign, 7 ornament, 8 technique, and
     * any other value a note swap.
     */
    public final int kind; // 命令类型

    /**
     * Leaves values, target and alternate null, so the caller must fill them as the chosen kind
     * expects before play or stop runs.
     */
    public EditCommand(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Snapshots each chord's current note head into alternate before anything changes; values is a
     * separate list, so later edits to the caller's list do not change what gets undone.
     */
    public EditCommand(ArrayList chords, NoteHead noteHead) {
        super();
        this.kind = 5;
        this.values = new ArrayList<>(chords);
        this.target = noteHead;
        this.alternate = new ArrayList();

        chords.forEach(chord -> ((ArrayList) this.alternate).add(((Chord) chord).noteHead));
    }

    /**
     * Same snapshot as the note-head constructor, for octave signs: alternate gets chord i's
     * current sign at index i.
     */
    public EditCommand(List chords, OctaveSign sign) {
        super();
        this.kind = 6;
        ArrayList list = new ArrayList();
        this.values = list;
        list.addAll(chords);
        this.target = sign;
        this.alternate = new ArrayList();

        for (Object chord : chords) {
            ((ArrayList) this.alternate).add(((Chord) chord).octaveSign);
        }

    }

    /**
     * Builds the note swap, run by the default branch: play removes removed from chord and adds
     * added, and stop does the reverse.
     */
    public EditCommand(ScoreLayout callback, Chord chord, Note removed, Note added) {
        super(callback);
        this.kind = 9;
        this.target = chord;
        this.values = removed;
        this.alternate = added;
    }

    public final void play() {
        ScoreLayout r;
        Chord l;
        Chord host;
        ArrayList v;
        Note gn;
        Iterator chord;
        ArrayList o;
        ArrayList c;
        Iterator chordIt;
        switch (this.kind) {
            case 0:
                o = (ArrayList) this.values;

                Measure object;
                // Every measure in values gets the single grouping in target; the setter runs in
                // the loop header after each measure is fetched.
                for (Iterator measureIt = o.iterator(); measureIt.hasNext(); object.setBeamGrouping((BeamGrouping) this.target)) {
                    object = (Measure) measureIt.next();
                }
                break;
            case 1:
                r = this.callback;

                v = r.pendingNotes;

                host = (Chord) this.alternate;
                l = (Chord) this.target;
                // The grace list is created on first use, and stop turns an emptied list back into
                // null.
                if (host.graceNotes == null) {
                    host.graceNotes = new ArrayList();
                }

                host.graceNotes.add(l);
                // Relayout starts from the staff holding the host's measure; the new grace chord
                // becomes the only pending note and the selection is cleared.
                int i = r.score.measureIndexOfNote(host);
                int staff = r.getStaffIndexForMeasure(i);
                r.selectedNotes.clear();
                v.clear();
                v.add(l);
                r.relayoutFrom(staff);
                r.scrollToStop(host);
                break;
            case 2:
                try {
                    // Measure insertion is carried out by the layout with this command passed in;
                    // checked exceptions are rethrown unchecked.
                    this.callback.insertMeasure(this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return;
            case 3:
                ((Chord) this.target).comment = (String) this.alternate;
                break;
            case 4:
                c = (ArrayList) this.values;

                Chord noteChord;
                for (chordIt = c.iterator(); chordIt.hasNext(); noteChord.dynamics = (DynamicsLevel) this.target) {
                    noteChord = (Chord) chordIt.next();
                }
                break;
            case 5:
                c = (ArrayList) this.values;

                chord = c.iterator();

                while (chord.hasNext()) {
                    Chord item = (Chord) chord.next();
                    NoteHead head = (NoteHead) this.target;
                    // A null target is stored as NORMAL, and stop does the same with a saved null
                    // head, so this kind never leaves a chord with a null head.
                    if (head == null) {
                        head = NoteHead.NORMAL;
                    }
                    item.noteHead = head;
                }
                break;
            case 6:
                o = (ArrayList) this.values;

                chord = (Iterator) o.iterator();

                while (chord.hasNext()) {
                    Chord item = (Chord) chord.next();
                    item.octaveSign = (OctaveSign) this.target;
                }
                break;
            case 7:
                o = (ArrayList) this.values;

                chord = (Iterator) o.iterator();

                while (chord.hasNext()) {
                    Chord item = (Chord) chord.next();
                    item.ornament = (Ornament) this.target;
                }
                break;
            case 8:
                o = (ArrayList) this.values;

                chord = (Iterator) o.iterator();

                while (chord.hasNext()) {
                    Chord item = (Chord) chord.next();
                    item.technique = (PlayingTechnique) this.target;
                }
                break;
            default:
                r = this.callback;
                host = (Chord) this.target;
                host.notes.remove((Note) this.values);
                gn = (Note) this.alternate;
                host.notes.add(gn);
                r.selectNoteWithAction(host, gn);
        }

    }

    /**
     * Redo matches play for every kind; kind 3 writes the new comment directly, as play does.
     */
    public final void replay() {
        switch (this.kind) {
            case 0:
                this.play();
                return;
            case 1:
                this.play();
                return;
            case 2:
                this.play();
                return;
            case 3:
                ((Chord) this.target).comment = (String) this.alternate;
                return;
            case 4:
                this.play();
                return;
            case 5:
                this.play();
                return;
            case 6:
                this.play();
                return;
            case 7:
                this.play();
                return;
            case 8:
                this.play();
                return;
            default:
                this.play();
        }
    }

    /**
     * Bulk kinds restore alternate.get(i) into values.get(i), so both lists need the same length
     * and order.
     */
    public final void stop() {
        ScoreLayout r;
        Chord chord;
        ArrayList c;
        int i;
        switch (this.kind) {
            case 0:
                c = (ArrayList) this.values;
                i = 0;

                for (; i < c.size(); ++i) {
                    Measure measure = (Measure) c.get(i);
                    measure.setBeamGrouping((BeamGrouping) ((ArrayList) this.alternate).get(i));
                }
                break;
            case 1:
                r = this.callback;
                c = r.pendingNotes;
                ArrayList selected = r.selectedNotes;
                chord = (Chord) this.alternate;
                ArrayList v = (ArrayList) this.values;
                Chord l = (Chord) this.target;
                // Removes the grace chord and sets the host's list back to null once it is empty.
                chord.graceNotes.remove(l);
                if (chord.graceNotes.size() == 0) {
                    chord.graceNotes = null;
                }

                i = r.score.measureIndexOfNote(chord);
                int staff = r.getStaffIndexForMeasure(i);
                selected.clear();
                c.clear();
                // values holds the selection from before the insert; if its first entry is a grace
                // chord, only that chord goes back to the pending notes, otherwise the whole list
                // becomes the selection. Example: values [g] with g.grace true leaves pending [g]
                // and the selection empty.
                if (v.size() > 0) {
                    Chord initial = (Chord) v.get(0);
                    if (initial.grace) {
                        c.add(initial);
                    } else {
                        selected.addAll(v);
                    }
                }

                r.relayoutFrom(staff);
                r.scrollToStop(chord);
                break;
            case 2:
                try {
                    // Same delegation as play, to the layout's undo of the insertion.
                    this.callback.undoInsertMeasure(this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return;
            case 3:
                ((Chord) this.target).comment = (String) this.values;
                break;
            case 4:
                c = (ArrayList) this.values;

                i = 0;

                for (; i < c.size(); ++i) {
                    Chord item = (Chord) c.get(i);
                    item.dynamics = (DynamicsLevel) ((ArrayList) this.alternate).get(i);
                }
                break;
            case 5:
                c = (ArrayList) this.values;
                i = 0;

                for (; i < c.size(); ++i) {
                    Chord item = (Chord) c.get(i);
                    NoteHead head = (NoteHead) ((ArrayList) this.alternate).get(i);
                    if (head == null) {
                        head = NoteHead.NORMAL;
                    }
                    item.noteHead = head;
                }
                break;
            case 6:
                c = (ArrayList) this.values;
                i = 0;

                for (; i < c.size(); ++i) {
                    Chord item = (Chord) c.get(i);
                    item.octaveSign = (OctaveSign) ((ArrayList) this.alternate).get(i);
                }
                break;
            case 7:
                c = (ArrayList) this.values;
                i = 0;

                for (; i < c.size(); ++i) {
                    Chord item = (Chord) c.get(i);
                    item.ornament = (Ornament) ((ArrayList) this.alternate).get(i);
                }
                break;
            case 8:
                c = (ArrayList) this.values;
                i = 0;

                for (; i < c.size(); ++i) {
                    Chord item = (Chord) c.get(i);
                    item.technique = (PlayingTechnique) ((ArrayList) this.alternate).get(i);
                }
                break;
            // Reverses the swap: added leaves the chord and removed is appended to the end of
            // notes, then the score is refreshed, a step play does not take.
            default:
                r = this.callback;
                chord = (Chord) this.target;
                chord.notes.remove((Note) this.alternate);
                Note n = (Note) this.values;
                chord.notes.add(n);
                r.selectNoteWithAction(chord, n);
                r.refreshScore();
        }

    }
}
