/*
 * Undoable step with three modes that write per-chord articulations, grace notes or techniques,
 * using the parallel lists notes, techniques and originals. notes and originals always match by
 * index. techniques matches by index in modes 1 and 2, but in mode 0 it is one list applied to
 * every chord. The no-argument constructor (mode 0) leaves the lists for the caller to fill. The
 * subdivision constructor (mode 1) builds grace-note lists, and the Score constructor (mode 2)
 * chooses hammer-on, pull-off or no technique. play writes one side and stop the other, so the
 * lists must stay the same length.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Articulation2;
import app.model.Chord;
import app.model.DrumMap;
import app.model.Measure;
import app.model.PlayingTechnique;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TechniqueEditAction extends AbstractStep {
    public ArrayList techniques;
    public ArrayList originals;
    public ArrayList notes;
    public final int mode;

    public TechniqueEditAction(ArrayList articulations, int subdivLevel) {
        super();
        this.mode = 1;
        this.notes = new ArrayList();
        this.techniques = new ArrayList();
        this.originals = new ArrayList();
        // Rests are skipped, so only non-rest chords enter the lists. Each chord's current grace
        // notes, or a new empty list when they are null, go into techniques, and the DrumMap
        // subdivisions go into originals.
        for (Object obj : articulations) {
            Chord nonRestNote = (Chord) obj;
            if (!nonRestNote.isRest()) {
                this.notes.add(nonRestNote);
                this.techniques.add(nonRestNote.graceNotes == null ? new ArrayList() : nonRestNote.graceNotes);
                this.originals.add(DrumMap.createSubdivisions(subdivLevel, nonRestNote));
            }
        }

    }

    /**
     * Mode 0 leaves notes, techniques and originals null; they must be assigned before play or
     * stop is called.
     */
    public TechniqueEditAction() {
        this.mode = 0;
    }

    public TechniqueEditAction(Score song, ArrayList articulations, boolean apply) {
        super();
        this.mode = 2;
        this.techniques = new ArrayList();
        this.originals = new ArrayList();
        // notes copies the whole input, so every chord, rests included, gets one entry in
        // techniques and one in originals.
        this.notes = new ArrayList(articulations);
        for (Object obj : articulations) {
            Chord noteState = (Chord) obj;
            this.originals.add(noteState.technique);
            PlayingTechnique pullOff = PlayingTechnique.PULL_OFF;
            PlayingTechnique hammerOn = PlayingTechnique.HAMMER_ON;
            // With apply false, hammer-on and pull-off are cleared to TECHNIQUE_NONE and any other
            // technique is kept.
            if (!apply) {
                this.techniques.add((noteState.technique == hammerOn || noteState.technique == pullOff) ? PlayingTechnique.TECHNIQUE_NONE : noteState.technique);
            } else if (noteState.isRest()) {
                this.techniques.add(noteState.technique);
            } else {
                Measure bar = noteState.bar;
                Chord noteAtOrderIndex = null;
                if (song != null && bar != null) {
                    Staff section = song.trackOfMeasure(bar);
                    // Find the note that precedes this one in the same layer of the track.
                    exit:
                    if (section != null) {
                        // The labelled break leaves both loops as soon as the chord is found.
                        // prevNote carries across measure boundaries, so the first chord of a
                        // measure is compared with the last chord of the measure before it. If the
                        // chord is never found, noteAtOrderIndex stays null.
                        Chord prevNote = null;
                        Iterator<Measure> it = section.bars.iterator();
                        while (it.hasNext()) {
                            // Layer 2 reads auxNotes; any other layer reads notes.
                            Iterator it2 = (noteState.layer == 2 ? it.next().auxNotes : it.next().notes).iterator();
                            while (it2.hasNext()) {
                                Chord nextNote = (Chord) it2.next();
                                if (nextNote == noteState) {
                                    noteAtOrderIndex = prevNote;
                                    break exit;
                                }
                                prevNote = nextNote;
                            }
                        }
                    }
                }
                // For example, a previous chord with max pitch 64 and this chord at 62 gives
                // PULL_OFF. An equal or higher pitch, a rest before this chord, or no previous
                // chord gives HAMMER_ON.
                boolean isPullOff = noteAtOrderIndex != null && !noteAtOrderIndex.isRest() && noteState.getMaxPitch() < noteAtOrderIndex.getMaxPitch();
                ArrayList newTechniques = this.techniques;
                PlayingTechnique technique = PlayingTechnique.PULL_OFF;
                if (!isPullOff) {
                    technique = PlayingTechnique.HAMMER_ON;
                }
                newTechniques.add(technique);
            }
        }
    }

    @Override
    public final void play() {
        switch (this.mode) {
            case 0:
                for (int i = 0; i < this.notes.size(); i++) {
                    Chord note = (Chord) this.notes.get(i);
                    ArrayList newTechniques = this.techniques;
                    // Articulations are cleared first. A rest then gets only a fermata, and only
                    // if the list holds one, while other chords get the whole list.
                    note.articulations.clear();
                    if (note.isRest()) {
                        Articulation2 fermata = Articulation2.FERMATA;
                        if (newTechniques.contains(fermata)) {
                            note.articulations.add(fermata);
                        }
                    } else {
                        note.articulations.addAll(newTechniques);
                    }
                }
                return;
            case 1:
                for (int i = 0; i < this.notes.size(); i++) {
                    ((Chord) this.notes.get(i)).graceNotes = (List) this.originals.get(i);
                }
                return;
            default:
                for (int i = 0; i < this.notes.size(); i++) {
                    ((Chord) this.notes.get(i)).technique = (PlayingTechnique) this.techniques.get(i);
                }
        }
    }

    @Override
    public final void replay() {
        switch (this.mode) {
            case 0:
                play();
                return;
            case 1:
                play();
                return;
            default:
                play();
                return;
        }
    }

    @Override
    public final void stop() {
        switch (this.mode) {
            case 0:
                for (int i = 0; i < this.notes.size(); i++) {
                    Chord note = (Chord) this.notes.get(i);
                    // Undo takes each chord's own list from originals and applies the same rest
                    // rule, so originals.get(i) must be a List for every chord.
                    List techniques = (List) this.originals.get(i);
                    note.articulations.clear();
                    if (note.isRest()) {
                        Articulation2 fermata = Articulation2.FERMATA;
                        if (techniques.contains(fermata)) {
                            note.articulations.add(fermata);
                        }
                    } else {
                        note.articulations.addAll(techniques);
                    }
                }
                return;
            case 1:
                for (int i = 0; i < this.notes.size(); i++) {
                    ((Chord) this.notes.get(i)).graceNotes = (List) this.techniques.get(i);
                }
                return;
            default:
                for (int i = 0; i < this.notes.size(); i++) {
                    ((Chord) this.notes.get(i)).technique = (PlayingTechnique) this.originals.get(i);
                }
                return;
        }
    }
}
