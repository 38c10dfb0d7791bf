package com.sc.scorecreator.render.helper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.chord.ChordChangeCommand;
import com.sc.scorecreator.command.note.AddGraceNoteStopCommand;
import com.sc.scorecreator.command.note.AddNoteStopsCommand;
import com.sc.scorecreator.command.note.AddSingleNotesCommand;
import com.sc.scorecreator.command.note.AddTonesToNoteStopsCommand;
import com.sc.scorecreator.command.note.AddTonesToSingleNoteCommand;
import com.sc.scorecreator.command.note.DeleteSingleNoteCommand;
import com.sc.scorecreator.command.note.ReplaceSingleNoteCommand;
import com.sc.scorecreator.command.note.ReplaceSingleNotesCommand;
import com.sc.scorecreator.model.music.Chord;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TwoLayerNoteStop;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SongRenderer {
    NoteStop noteStopContainSelectedSingleNote;
    Measure selectedMeasure;
    SingleNote selectedSingleNote;
    UIMusicStaff selectedStaff;
    MusicStaffCalculationHelper staffCalHelper;
    boolean touchedBeforeSelectedNoteStop;
    boolean trackSelectedAfterEnd;
    SongEditingActivity songEditingActivity;
    int selectedStaffIndex;
    Song song;
    List<UIMusicStaff> musicStaves;
    Map<NoteStop, TextView> noteStopChordLabelMapping;
    List<NoteStop> playingNoteStops;
    List<NoteStop> selectedNoteStops;
    List<NoteStop> selectedGraceNoteStops;
    TextView lblPlayingMask;

    /**
     * Only staves that were marked selected are invalidated.
     */
    private void clearRenderStateForSelectedNoteStops() {
        for (UIMusicStaff se : musicStaves) {
            se.updateSelectedNoteStops(null);
            if (se.isStaffSelected()) {
                se.setStaffSelected(false);
                se.invalidate();
            }
        }
    }

    /**
     * Every staff receives the selection state, but only the selected staff is invalidated here.
     */
    public void updateRenderStateForSelectedStaff() {
        for (UIMusicStaff se : musicStaves) {
            se.updateSelectedMeasure(selectedMeasure);
            se.updateSelectedSingleNote(selectedSingleNote);
            se.updateSelectedNoteStops(selectedNoteStops);
            se.updateSelectedGraceNoteStops(selectedGraceNoteStops);
            //Update the waiting measure when the staff's last measure belongs to a track
            if (se.getMeasures() != null && se.getMeasures().size() > 0) {
                Measure lastMeasure = se.getMeasures().get(se
                        .getMeasures().size() - 1);
                NoteTrack track = this.song.getTrackContainingMeasure(lastMeasure);
                if (track != null) {
                    se.updateWaitingMeasure(selectedNoteStops, staffCalHelper);
                }
            }
        }
        if (selectedStaff != null)
            selectedStaff.invalidate();
    }

    public void preparePlayingSong() {
        // Removing first avoids adding a view that already has a parent. Re-adding makes the mask
        // the last child, so it is drawn above the staves.
        songEditingActivity.getMainLayout().removeView(lblPlayingMask);
        songEditingActivity.getMainLayout().addView(lblPlayingMask);
    }

    private void updateRenderStateForPlayingNoteStops() {
        NoteStop playingNoteStop = findNonEmptyPlayingNoteStop();
        if (playingNoteStop == null) {
            return;
        }
        int playingStaffIndex = getStaffIndexContainingNoteStop(playingNoteStop);
        if (playingStaffIndex == -1) {
            return;
        }
        // Integer division rounds down to the first staff of the playing column, since each column
        // stacks one staff per visible track. For example, 3 visible tracks and staff 7 give 7 / 3
        // * 3 = 6.
        int playingStaffColumnIndex = playingStaffIndex / song.getVisibleTracks().size() * song.getVisibleTracks().size();
        UIMusicStaff playingStaff = musicStaves.get(playingStaffIndex);
        int x = (int) (playingStaff.getXForNoteStop(playingNoteStop) +
                ((AbsoluteLayout.LayoutParams) playingStaff.getLayoutParams()).x);
        if (playingStaffColumnIndex == -1) {
            lblPlayingMask.setVisibility(View.GONE);
        } else {
            // This is the bottom staff of the same column. For example, 6 + 3 - 1 = 8, so the mask
            // spans staves 6 to 8.
            int lastPlayingStaffColumnIndex = playingStaffColumnIndex + song.getVisibleTracks().size() - 1;
            UIMusicStaff topStaff = musicStaves.get(playingStaffColumnIndex);
            UIMusicStaff bottomStaff = musicStaves.get(lastPlayingStaffColumnIndex);
            int yTop = ((AbsoluteLayout.LayoutParams) topStaff.getLayoutParams()).y;
            int yBottom = ((AbsoluteLayout.LayoutParams) bottomStaff.getLayoutParams()).y + bottomStaff.getLayoutParams().height;
            // The mask is 7 dp wide and runs from the top of the top staff to the bottom of the
            // bottom staff, at the x of the playing note stop in layout coordinates.
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) (ApplicationData.density * 7.0F),
                    yBottom - yTop, x, yTop);
            lblPlayingMask.setLayoutParams(lp);
            lblPlayingMask.setVisibility(View.VISIBLE);
        }
    }


    private NoteStop findNonEmptyPlayingNoteStop() {
        // The loop runs over a snapshot, so changes to playingNoteStops during the search don't
        // affect it.
        List<NoteStop> cloneList = new ArrayList<NoteStop>();
        cloneList.addAll(playingNoteStops);
        NoteStop playingNoteStop = null;
        for (NoteStop ns : cloneList) {
            if (ns != null) {
                // A TwoLayerNoteStop qualifies even without notes of its own. Its first layer is
                // tried before its second. The first stop with notes in a visible track wins.
                if ((ns instanceof TwoLayerNoteStop) || ns.getNotes().size() > 0) {
                    if (!(ns instanceof TwoLayerNoteStop)) {
                        if (isNoteStopInVisibleTracks(ns)) {
                            playingNoteStop = ns;
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) ns;
                        // This expects getNoteStops() to hold at least two entries.
                        if (twoLayerNoteStop.getNoteStops().get(0) != null && twoLayerNoteStop.getNoteStops().get(0).getNotes().size() > 0) {
                            if (isNoteStopInVisibleTracks(twoLayerNoteStop.getNoteStops().get(0))) {
                                playingNoteStop = twoLayerNoteStop.getNoteStops().get(0);
                                break;
                            }
                        }
                        if (twoLayerNoteStop.getNoteStops().get(1) != null && twoLayerNoteStop.getNoteStops().get(1).getNotes().size() > 0) {
                            if (isNoteStopInVisibleTracks(twoLayerNoteStop.getNoteStops().get(1))) {
                                playingNoteStop = twoLayerNoteStop.getNoteStops().get(1);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return playingNoteStop;
    }

    /**
     * A note stop whose track is not found counts as not visible, unless the visible list holds
     * null.
     */
    private boolean isNoteStopInVisibleTracks(NoteStop noteStop) {
        NoteTrack noteStopTrack = song.getTrackContainingNoteStop(noteStop);
        return song.getVisibleTracks().contains(noteStopTrack);
    }

    public void changeChordForNoteStop(NoteStop noteStop, Chord chord) {
        // Each edit runs immediately and is then recorded so it can be undone.
        Command command = new ChordChangeCommand(this, noteStop, chord);
        command.execute();
        addCommand(command);
    }

    public void renderChordForNoteStop(NoteStop selectedNoteStop) {
        if (selectedNoteStop.getChord() == null) {
            if (noteStopChordLabelMapping.containsKey(selectedNoteStop)) {
                TextView lblChord = noteStopChordLabelMapping.get(selectedNoteStop);
                songEditingActivity.getMainLayout().removeView(lblChord);
                noteStopChordLabelMapping.remove(selectedNoteStop);
            }
        } else {
            //Show the chord label above the note stop in the first visible staff containing it
            for (int musicStaffIndex = 0; musicStaffIndex < musicStaves.size(); musicStaffIndex++) {
                UIMusicStaff mStaff = musicStaves.get(musicStaffIndex);
                if (mStaff.getVisibility() == View.VISIBLE) {
                    float ns = mStaff.getXForNoteStop(selectedNoteStop);
                    if (ns != -1) {
                        // Staves in the first column use the first-staff x offset, all others the
                        // normal offset.
                        float x = ns + (musicStaffIndex < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() : songEditingActivity.getDefaultNormalStaffX());

                        float y = mStaff.getTopYForNoteStop(selectedNoteStop);
                        // The label is kept at least 7 dp above the staff top, raised 10 dp more
                        // when the stop has a comment, then 18 dp for the label itself. For
                        // example, at density 2 with a staff top of 100 and a note top of 120: 86,
                        // then 66 with a comment, then 30.
                        if (y > mStaff.getStaffYTop() - 7 * ApplicationData.density) {
                            y = mStaff.getStaffYTop() - 7 * ApplicationData.density;
                        }
                        if (selectedNoteStop.getComment() != null && selectedNoteStop.getComment().length() > 0) {
                            y = y - 10 * ApplicationData.density;
                        }
                        y = y - 18 * ApplicationData.density;

                        // Adding the staff's layout y converts the staff-relative y into main
                        // layout coordinates.
                        showChordForNoteStopAtLocation(selectedNoteStop, (int) x, (int) (y + ((AbsoluteLayout.LayoutParams) mStaff.getLayoutParams()).y));
                        break;
                    }
                }
            }
        }
        //Make sure the chord label is visible
        scrollToNoteStop(selectedNoteStop);
    }


    public void refreshlayoutWhenEditingMeasure(Measure editedMeasure) {

        int repedMeasureIndex = song.getMeasureIndex(editedMeasure);


        int editedStaffIndex = getStaffColumnIndexContainingMeasureIndex(repedMeasureIndex);
        renderFromColumnStaffIndex(editedStaffIndex);


        if (editedMeasure.getNoteStops().size() > 0) {
            scrollToNoteStop(editedMeasure.getNoteStops().get(0));
        }
    }

    public void refreshLayoutWhenEditingSingleNote(NoteStop noteStop, SingleNote selectedSingleNote) {
        Measure measure = song.getMeasureContainingNoteStop(noteStop);
        int measureIndex = song.getMeasureIndex(measure);
        // Rendering starts from the staff holding the preceding measure, so that staff is redrawn
        // as well. Measure 0 stays 0.
        int beginMeasureIndex = measureIndex > 0 ? (measureIndex - 1) : measureIndex;
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(beginMeasureIndex);
        this.selectedSingleNote = selectedSingleNote;
        this.noteStopContainSelectedSingleNote = noteStop;
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStop);
    }

    public void refreshLayoutWhenEditingNoteStop(NoteStop noteStop) {
        Measure measure = song.getMeasureContainingNoteStop(noteStop);
        int measureIndex = song.getMeasureIndex(measure);
        int beginMeasureIndex = measureIndex > 0 ? (measureIndex - 1) : measureIndex;
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(beginMeasureIndex);
        // The selection is emptied and pushed to the staves before the edited stop becomes the
        // only selected stop.
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        selectedNoteStops.add(noteStop);
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStop);
    }

    public void refreshLayoutWhenEditingNoteStops(List<NoteStop> noteStops) {
        // noteStops must not be empty. Unlike the single-stop refresh, this starts at the edited
        // measure itself, not the one before.
        Measure measure = song.getMeasureContainingNoteStop(noteStops.get(0));
        int measureIndex = song.getMeasureIndex(measure);
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        selectedNoteStops.addAll(noteStops);
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStops.get(0));
    }

    public void replaceNoteStop(NoteStop newNoteStop) {

        if (selectedNoteStops.size() > 0 || selectedGraceNoteStops.size() > 0) {
            // The last selected note stop is preferred. The last selected grace note stop is used
            // only when no note stop is selected.
            NoteStop originalNoteStop = selectedNoteStops.size() > 0 ? selectedNoteStops.get(selectedNoteStops.size() - 1) : selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1);
            int track = song.getTrackIndexContainingNoteStop(originalNoteStop, true);
            int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(track, true);

            // One empty lyric is added per lyric line of the track. Rests and grace notes get
            // none.
            if (!newNoteStop.isRestStop() && !newNoteStop.isGraceNote()) {
                for (int i = 0; i < lyricLines; i++) {
                    newNoteStop.getLyrics().add("");
                }
            }

            Command command = new ReplaceSingleNotesCommand(this, originalNoteStop, newNoteStop);
            command.execute();
            addCommand(command);
        }
    }

    public void executeAddSingleNotesCommand(AddSingleNotesCommand command) {
        command.getNoteStop().getNotes().addAll(command.getNotes());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());

    }

    public void undoAddSingleNotesCommand(AddSingleNotesCommand command) {
        command.getNoteStop().getNotes().removeAll(command.getNotes());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());

    }

    public void deleteSingleNote(SingleNote singleNote) {
        if (noteStopContainSelectedSingleNote != null) {
            Command command = new DeleteSingleNoteCommand(this, noteStopContainSelectedSingleNote, singleNote);
            command.execute();
            addCommand(command);
        }
    }

    public void executeDeleteSingleNoteCommand(DeleteSingleNoteCommand command) {
        command.getNoteStop().getNotes().remove(command.getSingleNote());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());
    }

    public void undoDeleteSingleNoteCommand(DeleteSingleNoteCommand command) {
        // The restored note is appended at the end of the note list.
        command.getNoteStop().getNotes().add(command.getSingleNote());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());
    }

    public void replaceSingleNote(SingleNote originalSingleNote, SingleNote modifiedSingleNote) {
        if (noteStopContainSelectedSingleNote != null) {
            Command command = new ReplaceSingleNoteCommand(this, noteStopContainSelectedSingleNote, originalSingleNote, modifiedSingleNote);
            command.execute();
            addCommand(command);
        }
    }

    public void executeReplaceSingleNoteCommand(ReplaceSingleNoteCommand command) {

        // A replacement is a removal plus an append, so the modified note ends up last in the
        // list.
        command.getNoteStop().getNotes().remove(command.getOriginalSingleNote());
        command.getNoteStop().getNotes().add(command.getModifiedSingleNote());
        refreshLayoutWhenEditingSingleNote(command.getNoteStop(), command.getModifiedSingleNote());
    }

    public void undoReplaceSingleNoteCommand(ReplaceSingleNoteCommand command) {

        command.getNoteStop().getNotes().remove(command.getModifiedSingleNote());
        command.getNoteStop().getNotes().add(command.getOriginalSingleNote());
        refreshLayoutWhenEditingSingleNote(command.getNoteStop(), command.getOriginalSingleNote());
    }

    public void addTonesToSingleNote(SingleNote singleNote, int halfToneCount) {

        if (halfToneCount > 0) {
            // The note index must stay within 0..28 after shifting. For example, index 26 shifted
            // by +3 reaches 29 and is rejected. A shift of 0 falls into the lower-bound check.
            if (singleNote.getIndex() + halfToneCount >= 29) {
                return;
            }
        } else if (singleNote.getIndex() + halfToneCount < 0) {
            return;
        }
        // Nothing happens when no note stop holds the selected single note.
        if (noteStopContainSelectedSingleNote != null) {
            Command command = new AddTonesToSingleNoteCommand(this, noteStopContainSelectedSingleNote, singleNote, halfToneCount);
            command.execute();
            addCommand(command);
        }

    }

    public void addSingNotes(List<SingleNote> notes) {
        if (selectedNoteStops.size() > 0) {
            NoteStop selectedNoteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);
            List<SingleNote> nonDuplicateNotes = new ArrayList<SingleNote>();
            for (SingleNote sn : notes) {
                // Notes whose index is already on the target stop are skipped. No command is
                // recorded when nothing remains. Duplicates within notes itself are not filtered.
                if (!selectedNoteStop.containNoteIndex(sn.getIndex())) {
                    nonDuplicateNotes.add(sn);
                }
            }
            if (nonDuplicateNotes.size() > 0) {
                Command command = new AddSingleNotesCommand(this, nonDuplicateNotes, selectedNoteStop);
                command.execute();
                addCommand(command);
            }
        }
    }

    public void addNoteStops(List<NoteStop> newStops) {

        int staffIndex = selectedStaffIndex;
        // This maps the staff index to a visible track index within its column. For example, 3
        // visible tracks and staff 7 give track 1.
        staffIndex = staffIndex % song.getVisibleTracks().size();
        if (this.selectedNoteStops.size() > 0) {
            NoteStop noteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);
            int track = song.getTrackIndexContainingNoteStop(noteStop, true);
            // A note stop selection in another track than the selected staff is dropped, so the
            // new stops go into the staff's own track instead.
            if (track != staffIndex) {
                selectedNoteStops.clear();
            }
        } else if (selectedGraceNoteStops.size() > 0) {
            // A grace note selection is turned into a selection of the note stop that holds it,
            // but only when that container is found.
            NoteStop graceNoteStopContainer = song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStops.get(0));
            if (graceNoteStopContainer != null) {
                selectedNoteStops.add(graceNoteStopContainer);
                selectedGraceNoteStops.clear();
            }
        } else if (noteStopContainSelectedSingleNote != null) {
            selectedNoteStops.add(noteStopContainSelectedSingleNote);
            selectedSingleNote = null;
            noteStopContainSelectedSingleNote = null;
        }

        AddNoteStopsCommand command;
        if (selectedNoteStops.isEmpty()) { //Add music stop into track
            NoteTrack track = song.getVisibleTracks().get(staffIndex);
            if (selectedMeasure != null) {
                int measureIndex = song.getMeasureIndex(selectedMeasure);
                command = new AddNoteStopsCommand(this, newStops, track, measureIndex, false);
            } else {
                //Use the first measure when it has no note stop on the layer being added
                int measureIndex = -1;
                if (!trackSelectedAfterEnd && track.getMeasures().size() > 0) {
                    Measure firstMeasure = track.getMeasures().get(0);
                    byte layer = newStops.get(0).getLayer();
                    // && binds tighter than ||, so this reads (layer 1 and layer 1 empty) or
                    // (layer 2 and layer 2 empty).
                    if (layer == 1 && firstMeasure.getNoteStops().size() == 0 || layer == 2
                            && firstMeasure.getNoteStops2().size() == 0) {
                        measureIndex = 0;
                    }
                }
                command = new AddNoteStopsCommand(this, newStops, track, measureIndex, trackSelectedAfterEnd);
            }
        } else {

            int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(staffIndex, true);
            for (NoteStop ns : newStops) {
                // Each non-rest stop is padded with empty lyrics up to the track's lyric line
                // count. Existing lyrics are kept.
                if (!ns.isRestStop() && ns.getLyrics().size() < lyricLines) {
                    for (int i = ns.getLyrics().size(); i < lyricLines; i++) {
                        ns.getLyrics().add("");
                    }
                }
            }
            command = new AddNoteStopsCommand(this, newStops, selectedNoteStops);
            // touchedBeforeSelectedNoteStop decides which side of the selection the new stops go.
            command.setAddBeforeSelectedNoteStops(touchedBeforeSelectedNoteStop);
        }
        command.execute();
        addCommand(command);
    }

    public void addTonesToNoteStops(List<NoteStop> noteStops, int halfToneCount) {
        if (halfToneCount > 0) {
            // The range is checked only on non-rest stops. If all stops are rests, the start
            // values -1 and 100 let any shift between -100 and +29 through.
            int highestIndex = -1;
            for (NoteStop ns : noteStops) {
                if (!ns.isRestStop()) {
                    highestIndex = Math.max(highestIndex, ns.getHighestNoteIndex());
                }
            }
            // This is the same upper bound of 28 as for a single note, applied to the highest note
            // in the selection.
            if (highestIndex + halfToneCount >= 29) {
                return;
            }
        } else {
            int lowestIndex = 100;
            for (NoteStop ns : noteStops) {
                if (!ns.isRestStop()) {
                    lowestIndex = Math.min(lowestIndex, ns.getLowestNoteIndex());
                }
            }
            if (lowestIndex + halfToneCount < 0) {
                return;
            }
        }
        Command command = new AddTonesToNoteStopsCommand(this, noteStops, halfToneCount);
        command.execute();
        addCommand(command);

    }

    public void addGraceNoteStop(NoteStop newNoteStop) {
        // Either selection must be non-empty. With both empty, get(-1) throws. The grace container
        // lookup may return null.
        NoteStop noteStop = selectedNoteStops.size() > 0 ? selectedNoteStops.get(selectedNoteStops.size() - 1) :
                song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1));
        // The grace selection is passed when present, otherwise the note stop selection.
        AddGraceNoteStopCommand command = new AddGraceNoteStopCommand(this, newNoteStop, noteStop, selectedGraceNoteStops.size() > 0 ?
                selectedGraceNoteStops : selectedNoteStops);
        command.execute();
        addCommand(command);
    }
}
