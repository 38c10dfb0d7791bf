/*
 * Sets the tone of selected measures in one track as a compound command. Child commands run first,
 * then each listed measure within range gets the new tone, and when the first listed index is 0
 * the song and track tone change too. The touched measures are then passed to
 * SongProcessingHelper.unprocessMeasureGroup. undo undoes the children and puts back a single tone
 * captured at construction.
 */
package com.sc.scorecreator.command.measure;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.render.helper.SongProcessingHelper;

import java.util.ArrayList;
import java.util.List;

public class MeasureTransposeCommand extends CompoundCommand {

    Song song;
    NoteTrack track;
    List<Integer> measureIndices;
    Tone modifiedTone;
    boolean transposeNotes;
    boolean transposeUp;

    /**
     * Tone of the first listed measure only; undo applies this one value to every listed measure,
     * and to song and track when the list starts at 0.
     */
    Tone originalTone;

    public MeasureTransposeCommand(final Song song, final NoteTrack track, final List<Integer> measureIndices, final Tone modifiedTone, final boolean transposeNotes, final boolean transposeUp) {
        this.song = song;
        this.track = track;
        this.measureIndices = measureIndices;
        this.modifiedTone = modifiedTone;
        this.transposeNotes = transposeNotes;
        this.transposeUp = transposeUp;

        if (measureIndices.size() > 0) {
            originalTone = this.track.getMeasures().get(this.measureIndices.get(0)).getTone();
        }
    }

    @Override
    public void execute() {
        for (Command command : this.childCommands) {
            command.execute();
        }

        List<Measure> measureListToUpdate = new ArrayList<Measure>();
        for (int measureIndex : measureIndices) {
            // Indices past the end of the track are skipped rather than raising an error.
            if (measureIndex < track.getMeasures().size()) {
                Measure measure = track.getMeasures().get(measureIndex);
                measure.setTone(modifiedTone);
                measureListToUpdate.add(measure);
            }
        }
        // Only the first listed index is checked, so the song-wide tone changes whenever the
        // selection starts at measure 0.
        if ((measureIndices.size() > 0) && (measureIndices.get(0) == 0)) {
            song.setTone(modifiedTone);
            track.setTone(modifiedTone);
        }

        SongProcessingHelper.unprocessMeasureGroup(measureListToUpdate);
    }

    @Override
    public void undo() {
        for (Command command : this.childCommands) {
            command.undo();
        }

        for (int measureIndex : measureIndices) {
            if (measureIndex < track.getMeasures().size()) {
                Measure measure = track.getMeasures().get(measureIndex);
                measure.setTone(originalTone);
            }
        }
        if ((measureIndices.size() > 0) && (measureIndices.get(0) == 0)) {
            song.setTone(originalTone);
            track.setTone(originalTone);
        }
    }
}
