/*
 * Applies a set of format values to the song, pushes the new beaming time signature onto its
 * measures, then redraws through the renderer. The constructor snapshots six current format
 * values; execute copies the same six from modifiedFormat, and undo writes the snapshot back. Both
 * execute and undo then walk the measures the same way and render. Only these six values are
 * copied, not the whole format object.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.render.helper.SongRenderer;

public class SongChangeFormatCommand extends SongCommand {

    float originalLyricFontSize;

    float originalChordFontSize;

    float originalQuarterNoteSpace;

    float originalStaffSize;

    float originalStaffHeight;

    TimeSignature originalBeamingTimeSignature;

    SongFormat modifiedFormat;

    public SongChangeFormatCommand(SongRenderer songRenderer, Song song,
            SongFormat modifiedFormat) {
        super(songRenderer, song);

        this.originalLyricFontSize = song.getSongFormat().getLyricFontSize();
        this.originalChordFontSize = song.getSongFormat().getChordFontSize();
        this.originalQuarterNoteSpace = song.getSongFormat()
                .getQuarterNoteSpace();
        this.originalStaffSize = song.getSongFormat().getStaffSize();
        this.originalStaffHeight = song.getSongFormat().getStaffHeight();
        this.originalBeamingTimeSignature = song.getSongFormat()
                .getBeamingTimeSignature();

        this.modifiedFormat = modifiedFormat;
    }

    @Override
    public void execute() {
        song.getSongFormat().setLyricFontSize(modifiedFormat.getLyricFontSize());
        song.getSongFormat().setChordFontSize(modifiedFormat.getChordFontSize());
        song.getSongFormat().setQuarterNoteSpace(
                modifiedFormat.getQuarterNoteSpace());
        song.getSongFormat().setStaffSize(modifiedFormat.getStaffSize());
        song.getSongFormat().setStaffHeight(modifiedFormat.getStaffHeight());
        song.getSongFormat().setBeamingTimeSignature(
                modifiedFormat.getBeamingTimeSignature());

        // Index 1 skips the first measure when a pickup time signature is set, so the pickup keeps
        // its own beaming; with no pickup the walk starts at measure 0.
        int start = song.getPickUpTimeSignature() == null ? 0 : 1;
        for (NoteTrack track : song.getTracks()) {
            // Each track is walked from start to the first measure whose time signature differs
            // from the song's. Example: with pickup, 4/4, 4/4, 3/4, 4/4 in a 4/4 song, measures 1
            // and 2 are updated and the walk stops at 3.
            for (int i = start; i < track.getMeasures().size(); i++) {
                Measure measure = (Measure) track.getMeasures().get(i);

                if (!measure.getTimeSignature().equals(song.getTimeSignature())) {
                    // no need to continue; this is not the base time signature
                    // all following measures will not be of the base time
                    // signature, either
                    break;
                }

                measure.setBeamingTimeSignature(modifiedFormat.getBeamingTimeSignature());
            }
        }

        // Rendering comes last, so the layout sees both the new format values and the updated
        // measure beaming.
        renderer.render();
    }

    @Override
    public void undo() {
        song.getSongFormat().setLyricFontSize(originalLyricFontSize);
        song.getSongFormat().setChordFontSize(originalChordFontSize);
        song.getSongFormat().setQuarterNoteSpace(originalQuarterNoteSpace);
        song.getSongFormat().setStaffSize(originalStaffSize);
        song.getSongFormat().setStaffHeight(originalStaffHeight);
        song.getSongFormat().setBeamingTimeSignature(originalBeamingTimeSignature);

        // Same walk as execute but with the saved beaming time signature, so the two loops must
        // stay in step.
        int start = song.getPickUpTimeSignature() == null ? 0 : 1;
        for (NoteTrack track : song.getTracks()) {
            for (int i = start; i < track.getMeasures().size(); i++) {
                Measure measure = (Measure) track.getMeasures().get(i);

                if (!measure.getTimeSignature().equals(song.getTimeSignature())) {
                    // no need to continue; this is not the base time signature
                    // all following measures will not be of the base time
                    // signature, either
                    break;
                }

                measure.setBeamingTimeSignature(originalBeamingTimeSignature);
            }
        }

        renderer.render();
    }

    @Override
    public void redo() {
        execute();
    }
}
