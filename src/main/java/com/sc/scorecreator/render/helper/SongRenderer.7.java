package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.note.AddGraceNoteStopCommand;
import com.sc.scorecreator.command.note.AddNoteStopsCommand;
import com.sc.scorecreator.command.note.DeleteNoteStopsCommand;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class SongRenderer {

    SongEditingActivity songEditingActivity;

    Song song;

    List<NoteStop> selectedNoteStops;

    List<NoteStop> selectedGraceNoteStops;

    int selectedStaffIndex;

    public void undoAddNoteStopsCommand(AddNoteStopsCommand command) {
        NoteTrack track = command.getTrack();
        if (track == null) {
            // When the command has no track, the track is found from the last originally selected
            // note stop. This requires that list to be non-null and non-empty in that case.
            track = song.getTrackContainingNoteStop(command.getOriginSelectedNoteStops().get(command.getOriginSelectedNoteStops().size() - 1));
        }

        // This runs while the added note stops are still in the song, because the note after them
        // is found through the last added one.
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));
        if (noteStopAfter != null) {
            noteStopAfter.setSlurred(command.isOriginNoteStopAfterSlurred());
        }

        // The layer comes from the first added note stop: 1 means getNoteStops, any other value
        // means getNoteStops2.
        byte layer = command.getNoteStops().get(0).getLayer();

        // Every measure of the track is scanned because the added run may span several measures.
        // Notes that were pushed along by the addition are removed too and then put back into the
        // start-affected measure below.
        for (Measure measure : track.getMeasures()) {
            if (layer == 1) {
                measure.getNoteStops().removeAll(command.getNoteStops());
                if (command.getFirstMeasureNoteStopsAfterSelectedNoteStops() != null) {
                    measure.getNoteStops().removeAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
                }
            } else {
                measure.getNoteStops2().removeAll(command.getNoteStops());
                if (command.getFirstMeasureNoteStopsAfterSelectedNoteStops() != null) {
                    measure.getNoteStops2().removeAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
                }
            }
        }
        if (command.getFirstMeasureNoteStopsAfterSelectedNoteStops() != null) {
            int startAffectedMeasureIndex = command.getStartAffectedMeasureIndex();
            Measure measure = track.getMeasures().get(startAffectedMeasureIndex);
            if (layer == 1) {
                measure.getNoteStops().addAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
            } else {
                measure.getNoteStops2().addAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
            }
        }

        // Measures are dropped from the end of the track only until the first one with content in
        // either layer.
        List<Measure> listDeleteEmptyMeasures = new ArrayList<>();
        for (int j = track.getMeasures().size() - 1; j >= 0; j--) {
            Measure measure = track.getMeasures().get(j);

            if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                break;
            }
            listDeleteEmptyMeasures.add(measure);
        }
        track.getMeasures().removeAll(listDeleteEmptyMeasures);

        song.removeEmptyMeasureColumns();

        // Reassign each note stop to the measure that now holds it
        for (int j = command.getStartAffectedMeasureIndex(); j < track.getMeasures().size(); j++) {
            Measure measure = track.getMeasures().get(j);
            if (layer == 1) {
                for (NoteStop ns : measure.getNoteStops()) {
                    ns.setMeasure(measure);
                }
            } else {
                for (NoteStop ns : measure.getNoteStops2()) {
                    ns.setMeasure(measure);
                }
            }
        }

        selectedNoteStops.clear();
        if (command.getOriginSelectedNoteStops() != null) {
            selectedNoteStops.addAll(command.getOriginSelectedNoteStops());
        }
        // With nothing to select, the staff of the command's track becomes the selection target.
        if (selectedNoteStops.isEmpty()) {
            if (command.getTrack() != null) {
                selectedStaffIndex = song.getVisibleTracks().indexOf(command.getTrack());
            }
        }
        // Rendering restarts at column 0 because whole measure columns may have disappeared.
        renderFromColumnStaffIndex(0);

        if(selectedNoteStops.size() > 0) {
            scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
        } else {
            songEditingActivity.scrollToStaff(selectedStaffIndex);
        }
    }

    // ================================================================================ //
    //
    // ==================== NOTE-RELATED COMMANDS ==================== //
    //
    // ================================================================================ //


    public void executeAddGraceNoteStopCommand(AddGraceNoteStopCommand command) {
        // A null gracedNotes list means there are no grace notes. The list is created here on
        // first use and reset to null by undo when it empties.
        if(command.getNoteStop().getGracedNotes() == null) {
            command.getNoteStop().setGracedNotes(new ArrayList<NoteStop>());
        }
        command.getNoteStop().getGracedNotes().add(command.getGraceNoteStop());

        int measureIndex = song.getMeasureIndexContainingNoteStop(command.getNoteStop());
        int columnStaffIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        selectedGraceNoteStops.add(command.getGraceNoteStop());
        renderFromColumnStaffIndex(columnStaffIndex);
        scrollToNoteStop(command.getNoteStop());
    }

    public void undoAddGraceNoteStopCommand(AddGraceNoteStopCommand command) {
        command.getNoteStop().getGracedNotes().remove(command.getGraceNoteStop());
        // The list is set back to null when empty, matching its lazy creation on execute.
        if(command.getNoteStop().getGracedNotes().size() == 0) {
            command.getNoteStop().setGracedNotes(null);
        }

        int measureIndex = song.getMeasureIndexContainingNoteStop(command.getNoteStop());
        int columnStaffIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        // The kind of the first original selection decides the restore. For a grace note, only
        // that first note stop is reselected.
        if(command.getOriginSelectedNoteStops().size() > 0) {
            NoteStop os = command.getOriginSelectedNoteStops().get(0);
            if(os.isGraceNote()) {
                selectedGraceNoteStops.add(os);
            } else{
                selectedNoteStops.addAll(command.getOriginSelectedNoteStops());
            }
        }
        renderFromColumnStaffIndex(columnStaffIndex);
        scrollToNoteStop(command.getNoteStop());
    }

    public void deleteSelectedNoteStops() {
        // An empty selection creates no command, so nothing enters the undo history.
        if (selectedNoteStops.isEmpty()) {
            return;
        }
        Command command = new DeleteNoteStopsCommand(this, selectedNoteStops);
        // The command is executed before it is recorded.
        command.execute();
        addCommand(command);
    }

    public void executeDeleteNoteStopsCommand(DeleteNoteStopsCommand command) {
        // This assumes a non-empty list whose first and last elements bound the measure range
        // being deleted.
        NoteStop firstNoteStop = command.getNoteStops().get(0);
        byte layer = firstNoteStop.getLayer();

        NoteTrack track = song.getTrackContainingNoteStop(firstNoteStop);

        int measureIndex = track.getMeasureIndexContainingNoteStop(firstNoteStop);
        int lastMeasureIndex = track.getMeasureIndexContainingNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));

        Measure measure = track.getMeasures().get(measureIndex);

        // This records the note stop just before the first deleted one, in the same measure and
        // layer, before anything is removed. It stays null when the first deleted note opens its
        // measure.
        NoteStop noteStopBefore = null;

        if (layer == 1) {
            int noteStopIndexBefore = measure.getNoteStops().indexOf(firstNoteStop) - 1;

            if (noteStopIndexBefore >= 0)
                noteStopBefore = measure.getNoteStops().get(noteStopIndexBefore);
        } else {
            int noteStopIndexBefore = measure.getNoteStops2().indexOf(firstNoteStop) - 1;

            if (noteStopIndexBefore >= 0)
                noteStopBefore = measure.getNoteStops2().get(noteStopIndexBefore);
        }

        command.setMeasureIndex(measureIndex);
        command.setTrack(track);
        command.setNoteStopBefore(noteStopBefore);

        NoteStop lastNoteStop = command.getNoteStops().get(command.getNoteStops().size() - 1);
        // The following note stop's slurred flag is saved and cleared. Both undo methods write the
        // saved value back.
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(lastNoteStop);
        if(noteStopAfter != null) {
            command.setOriginNoteStopAfterSlurred(noteStopAfter.isSlurred());
            noteStopAfter.setSlurred(false);
        }

        // From here on, noteStopAfter is only the note to select afterwards. The preceding note
        // wins if there is one; otherwise the following note is selected. The slurred flag was
        // already handled above.
        NoteStop noteStopBeforeAll = song.getNoteStopBeforeNoteStop(command.getNoteStops().get(0));
        if (noteStopBeforeAll != null) {
            noteStopAfter = noteStopBeforeAll;
        }

        List<Measure> measures = new ArrayList<>();
        List<List<NoteStop>> listMeasureNoteStops = new ArrayList<>();
        List<Integer> indexEmptyMeasures = new ArrayList<>();
        List<Measure> emptyMeasures = new ArrayList<>();

        // Delete note stops in the affected measures
        for (int i = measureIndex; i <= lastMeasureIndex; i++) {
            measure = track.getMeasures().get(i);
            measures.add(measure);

            List<NoteStop> deletedNoteStops = new ArrayList<>();
            for (NoteStop ns : command.getNoteStops()) {
                if (layer == 1) {
                    if (measure.getNoteStops().contains(ns)) {
                        deletedNoteStops.add(ns);
                        measure.getNoteStops().remove(ns);
                    }
                } else {
                    if (measure.getNoteStops2().contains(ns)) {
                        deletedNoteStops.add(ns);
                        measure.getNoteStops2().remove(ns);
                    }
                }
            }
            // listMeasureNoteStops is kept aligned by index with measures. Undo restores measure i
            // from entry i.
            listMeasureNoteStops.add(deletedNoteStops);
            if (measure.getNoteStops().size() == 0 && measure.getNoteStops2().size() == 0) {
                indexEmptyMeasures.add(i);
                emptyMeasures.add(measure);
            }
        }

        // Remove all measures that are empty for all tracks
        NoteTrack longestTrack = song.getLongestTrack();
        List<Integer> deletedAllEmptyMeasuresIndexes = new ArrayList<>();
        List<List<Measure>> listDeletedAllEmptyMeasures = new ArrayList<>();
        for (int i = 0; i < longestTrack.getMeasures().size(); i ++) {
            boolean removed = true;
            for (NoteTrack t : song.getTracks()) {
                if (t.getMeasures().size() > i) {
                    Measure m = t.getMeasures().get(i);
                    if (m.getNoteStops().size() > 0 || m.getNoteStops2().size() > 0) {
                        removed = false;
                    }
                }
            }
            if (!removed) {
                continue;
            }

            deletedAllEmptyMeasuresIndexes.add(i);
            // This holds one entry per track, in song.getTracks() order, with null where the track
            // has no measure at this index. Undo relies on this alignment.
            List<Measure> deletedMeasures = new ArrayList<>();
            for (NoteTrack t : song.getTracks()) {
                if (t.getMeasures().size() > i) {
                    deletedMeasures.add(t.getMeasures().get(i));

                } else {
                    deletedMeasures.add(null);
                }
            }
            listDeletedAllEmptyMeasures.add(deletedMeasures);
        }
        // The measures are collected first and removed afterwards, so the indices recorded above
        // are not shifted while this track's list is shrinking.
        for (NoteTrack t : song.getTracks()) {
            List<Measure> deletedMeasures = new ArrayList<>();
            for (Integer index : deletedAllEmptyMeasuresIndexes) {
                if (t.getMeasures().size() > index) {
                    deletedMeasures.add(t.getMeasures().get(index));
                }
            }

            t.getMeasures().removeAll(deletedMeasures);
        }

        // Delete the trailing empty measures of the track
        if (track.getMeasures().size() > 0) {

            int lastNonEmptyMeasureIndex = -1;
            for (int i = track.getMeasures().size() - 1; i >= 0; i--) {
                Measure m = track.getMeasures().get(i);
                if (m.getNoteStops().size() > 0 || m.getNoteStops2().size() > 0) {
                    lastNonEmptyMeasureIndex = i;
                    break;
                }
            }

            if (lastNonEmptyMeasureIndex == -1 || lastNonEmptyMeasureIndex < track.getMeasures().size() - 1) {
                List<Measure> lastMeasuresToDelete = new ArrayList<>();
                int startIndex = lastNonEmptyMeasureIndex != -1 ? lastNonEmptyMeasureIndex + 1 : 0;
                lastMeasuresToDelete.addAll(track.getMeasures().subList(startIndex, track.getMeasures().size()));
                track.getMeasures().removeAll(lastMeasuresToDelete);
                command.setDeletedEmptyMeasuresOfTrack(lastMeasuresToDelete);
            }

        }

        command.setMeasures(measures);
        command.setListMeasureNoteStops(listMeasureNoteStops);
        command.setListDeletedMeasureColumns(listDeletedAllEmptyMeasures);
        command.setIndicesDeletedMeasureColumns(deletedAllEmptyMeasuresIndexes);

        // Slur and hairpin endpoints outside the deleted range are cleared here. Undo sets them
        // back to the matching START or END value.
        if (command.getNoteStopSlurStartBefore() != null) {
            command.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_NONE);
        }
        if (command.getNoteStopSlurEndAfter() != null) {
            command.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_NONE);
        }
        if (command.getNoteStopCresStartBefore() != null) {
            command.getNoteStopCresStartBefore().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }
        if (command.getNoteStopCresEndAfter() != null) {
            command.getNoteStopCresEndAfter().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }
        if (command.getNoteStopDimStartBefore() != null) {
            command.getNoteStopDimStartBefore().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }
        if (command.getNoteStopDimEndAfter() != null) {
            command.getNoteStopDimEndAfter().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }

        selectedNoteStops.clear();
        if (noteStopAfter != null) {
            selectedNoteStops.add(noteStopAfter);
        }
        if (selectedNoteStops.isEmpty()) {
            if (command.getTrack() != null) {
                selectedStaffIndex = song.getVisibleTracks().indexOf(command.getTrack());
            }
        }

        removeLyricsChordsAndDynamicsForNoteStops(command.getNoteStops());

        refreshLayout();
        if(selectedNoteStops.size() > 0) {
            scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
        } else {
            songEditingActivity.scrollToStaff(selectedStaffIndex);
        }
    }

    public void undoDeleteNoteStopsCommand(DeleteNoteStopsCommand command) {
        byte layer = command.getNoteStops().get(0).getLayer();

        // When only one measure is affected, noteStopBefore tells where the deleted run sat. For
        // example, [a,b,x,y,c] with x,y deleted is [a,b,c] with before = b, which becomes [a,b] +
        // [x,y] + [c].
        if (command.getMeasures().size() == 1) { // All the removed notes belong to only one measure
            Measure measure = command.getMeasures().get(0);
            if (command.getNoteStopBefore() != null) {
                // There are still noteStops in the measure => find the previous note before deletion and insert back the noteStops in the middle
                List<NoteStop> before = null;
                List<NoteStop> after = null;
                if (layer == 1) {
                    int noteStopIndexBefore = measure.getNoteStops().indexOf(command.getNoteStopBefore());
                    before = new ArrayList<>();
                    before.addAll(measure.getNoteStops().subList(0, noteStopIndexBefore + 1));
                    if (noteStopIndexBefore + 1 < measure.getNoteStops().size()) {
                        after = new ArrayList<>();
                        after.addAll(measure.getNoteStops().subList(noteStopIndexBefore + 1, measure.getNoteStops().size()));
                    }
                    measure.getNoteStops().clear();
                    measure.getNoteStops().addAll(before);
                    measure.getNoteStops().addAll(command.getNoteStops());
                    if (after != null) {
                        measure.getNoteStops().addAll(after);
                    }
                } else {
                    int noteStopIndexBefore = measure.getNoteStops2().indexOf(command.getNoteStopBefore());
                    before = new ArrayList<>();
                    before.addAll(measure.getNoteStops2().subList(0, noteStopIndexBefore + 1));
                    if (noteStopIndexBefore + 1 < measure.getNoteStops2().size()) {
                        after = new ArrayList<>();
                        after.addAll(measure.getNoteStops2().subList(noteStopIndexBefore + 1, measure.getNoteStops2().size()));
                    }
                    measure.getNoteStops2().clear();
                    measure.getNoteStops2().addAll(before);
                    measure.getNoteStops2().addAll(command.getNoteStops());
                    if (after != null) {
                        measure.getNoteStops2().addAll(after);
                    }
                }

            } else {
                // Insert in front of the measure
                if (layer == 1) {
                    List<NoteStop> list = new ArrayList<>();
                    list.addAll(command.getNoteStops());
                    list.addAll(measure.getNoteStops());
                    measure.setNoteStops(list);
                } else {
                    List<NoteStop> list = new ArrayList<>();
                    list.addAll(command.getNoteStops());
                    list.addAll(measure.getNoteStops2());
                    measure.setNoteStops2(list);
                }
            }
        } else {
            // Restore the deleted note stops measure by measure
            for (int i = 0; i < command.getMeasures().size(); i++) {
                Measure m = command.getMeasures().get(i);
                List<NoteStop> noteStopsToAdd = command.getListMeasureNoteStops().get(i);
                if (i == 0) { // First measure

                    if (layer == 1) {
                        m.getNoteStops().addAll(noteStopsToAdd);
                    } else {
                        m.getNoteStops2().addAll(noteStopsToAdd);
                    }

                } else if (i == command.getMeasures().size() - 1) { // Last measure

                    // Add deleted noteStops at the beginning of the measure
                    if (layer == 1) {
                        List<NoteStop> list = new ArrayList<>();
                        list.addAll(noteStopsToAdd);
                        list.addAll(m.getNoteStops());
                        m.setNoteStops(list);
                    } else {
                        List<NoteStop> list = new ArrayList<>();
                        list.addAll(noteStopsToAdd);
                        list.addAll(m.getNoteStops2());
                        m.setNoteStops2(list);
                    }

                } else { // The measures between, we replace the noteStops
                    if (layer == 1) {
                        m.getNoteStops().clear();
                        m.getNoteStops().addAll(noteStopsToAdd);
                    } else {
                        m.getNoteStops2().clear();
                        m.getNoteStops2().addAll(noteStopsToAdd);
                    }
                }
            }
        }

        // Columns are put back in the ascending order in which their indices were recorded before
        // removal, so each index is valid again once the earlier ones are back. For example,
        // removing columns 2 and 4 from [0..5] leaves [0,1,3,5]; inserting at 2 and then at 4
        // gives [0..5] again.
        if (command.getIndicesDeletedMeasureColumns() != null && command.getIndicesDeletedMeasureColumns().size() > 0) {
            NoteTrack track = command.getTrack();
            for (int i = 0; i < command.getIndicesDeletedMeasureColumns().size(); i++) {
                List<Measure> measures = command.getListDeletedMeasureColumns().get(i);
                int index = command.getIndicesDeletedMeasureColumns().get(i);

                // j indexes song.getTracks() and must line up with the per-track list built during
                // execute. Null entries stand for tracks that were too short to have that column,
                // so nothing is inserted for them.
                for (int j = 0; j < song.getTracks().size(); j++) {
                    NoteTrack t = song.getTracks().get(j);
                    Measure m = measures.get(j);
                    if (m != null && m instanceof Measure) {
                        t.getMeasures().add(index, measures.get(j));
                    }
                }
            }
        }

        // These measures were cut from the tail of the track, so they are appended at the end.
        if (command.getDeletedEmptyMeasuresOfTrack() != null) {
            command.getTrack().getMeasures().addAll(command.getDeletedEmptyMeasuresOfTrack());
        }

        if (command.getNoteStopSlurStartBefore() != null) {
            command.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_START);
        }
        if (command.getNoteStopSlurEndAfter() != null) {
            command.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_END);
        }
        if (command.getNoteStopCresStartBefore() != null) {
            command.getNoteStopCresStartBefore().setGradualChange(GradualChange.CRESCENDO_START);
        }
        if (command.getNoteStopCresEndAfter() != null) {
            command.getNoteStopCresEndAfter().setGradualChange(GradualChange.CRESCENDO_END);
        }
        if (command.getNoteStopDimStartBefore() != null) {
            command.getNoteStopDimStartBefore().setGradualChange(GradualChange.DIMINUENDO_START);
        }
        if (command.getNoteStopDimEndAfter() != null) {
            command.getNoteStopDimEndAfter().setGradualChange(GradualChange.DIMINUENDO_END);
        }

        // The slurred flag is restored only after the deleted notes are back, since the following
        // note is looked up through the last of them.
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));
        if(noteStopAfter != null) {
            noteStopAfter.setSlurred(command.isOriginNoteStopAfterSlurred());
        }

        selectedNoteStops.clear();
        selectedNoteStops.addAll(command.getNoteStops());
        renderFromColumnStaffIndex(0);

        // This relies on the command holding at least one note stop, which it was just given as
        // the selection.
        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    }

}
