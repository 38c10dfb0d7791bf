/*
 * Replaces one lyric line on a single note stop and records the prior text at construction so undo
 * can restore it. Undo and redo always update the on-screen lyric box, while execute does so only
 * when needRender is true.
 */
package com.sc.scorecreator.command.lyric;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.helper.SongRenderer;

public class LyricChangeCommand extends Command {

    private NoteStop noteStop;
    private int lyricIndex;
    private String originalLyric;
    String lyric;
    /**
     * The four-argument constructor passes false, so its first execute changes only the model, not
     * the lyric box.
     */
    private boolean needRender;

    public LyricChangeCommand(SongRenderer renderer, NoteStop stop, String lyric, int lyricIndex, boolean needRender) {
        super(renderer);
        this.noteStop = stop;
        this.lyricIndex = lyricIndex;
        // lyricIndex must be a valid index into the stop's existing lyrics, or this read throws.
        originalLyric = stop.getLyrics().get(this.lyricIndex);
        this.lyric = lyric;
        this.needRender = needRender;
    }

    public LyricChangeCommand(SongRenderer renderer, NoteStop stop, String lyric, int lyricIndex) {
        this(renderer, stop, lyric, lyricIndex, false);
    }

    @Override
    public void execute() {
        noteStop.getLyrics().set(lyricIndex, lyric);
        if (needRender) {
            renderer.setTextForLyricBoxOfNoteStop(noteStop, lyricIndex, lyric);
        }
    }

    @Override
    public void undo() {
        noteStop.getLyrics().set(lyricIndex, originalLyric);
        renderer.setTextForLyricBoxOfNoteStop(noteStop, lyricIndex, originalLyric);
    }

    @Override
    public void redo() {
        noteStop.getLyrics().set(lyricIndex, lyric);
        renderer.setTextForLyricBoxOfNoteStop(noteStop, lyricIndex, lyric);
    }

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }
}
