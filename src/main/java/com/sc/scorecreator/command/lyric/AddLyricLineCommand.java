/*
 * Appends an empty lyric line to each non-rest stop in the list, creating the lyric list where it
 * is missing. Undo drops the last entry of each of those stops.
 */
package com.sc.scorecreator.command.lyric;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class AddLyricLineCommand extends Command {

    List<NoteStop> noteStops;

    public AddLyricLineCommand(SongRenderer renderer, List<NoteStop> noteStops) {
        super(renderer);
        this.noteStops = noteStops;
    }

    @Override
    public void execute() {
        for (NoteStop stop : noteStops) {
            if (!stop.isRestStop()) {
                // A stop without a lyric list gets a new one, so its first line lands at index 0.
                if (stop.getLyrics() == null) {
                    stop.setLyrics(new ArrayList<>());
                }

                stop.getLyrics().add("");
            }
        }
    }

    @Override
    public void undo() {
        for (NoteStop stop : noteStops) {
            if (!stop.isRestStop()) {
                // Relies on the appended line still being last on each stop.
                stop.getLyrics().remove(stop.getLyrics().size() - 1);
            }
        }
    }

    @Override
    public void redo() {
        execute();
    }
}
