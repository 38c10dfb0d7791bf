/*
 * Deletes the lyric line at one index from every non-rest stop in a list and redraws if a renderer
 * is set. The removed text is saved for each stop at construction, so undo can reinsert it at its
 * old position.
 */
package com.sc.scorecreator.command.lyric;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.ArrayList;
import java.util.List;

public class RemoveLyricLineCommand extends Command {

    List<NoteStop> noteStops;
    int lyricLineIndex;
    /**
     * Matches noteStops by position, with null for rest stops; for example, stops [note, rest,
     * note] give [text0, null, text2].
     */
    List<String> originalLyrics;

    public RemoveLyricLineCommand(SongRenderer renderer, List<NoteStop> noteStops, int lyricIndex) {
        super(renderer);
        this.noteStops = noteStops;
        lyricLineIndex = lyricIndex;
        originalLyrics = new ArrayList<>();
        for (NoteStop stop : noteStops) {
            originalLyrics.add(stop.isRestStop() ? null : stop.getLyrics().get(lyricLineIndex));
        }
    }

    @Override
    public void execute() {
        for (NoteStop stop : noteStops) {
            if (!stop.isRestStop()) {
                stop.getLyrics().remove(lyricLineIndex);
            }
        }

        if (renderer != null) {
            renderer.render();
        }
    }

    @Override
    public void undo() {
        for (int i = 0; i < noteStops.size(); i++) {
            NoteStop stop = noteStops.get(i);
            if (!stop.isRestStop()) {
                // Inserting at the same index shifts later lines back down, which restores the
                // original order.
                stop.getLyrics().add(lyricLineIndex, originalLyrics.get(i));
            }
        }

        if (renderer != null) {
            renderer.render();
        }
    }

    @Override
    public void redo() {
        execute();
    }
}
