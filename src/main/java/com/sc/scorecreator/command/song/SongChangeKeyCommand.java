/*
 * Sets the song's tone to a new value; undo sets back the tone the song had when the command was
 * built.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.Tone;

public class SongChangeKeyCommand extends SongCommand {

    private Tone originalTone;

    private Tone modifiedTone;

    public SongChangeKeyCommand(Song song, Tone modifiedTone) {
        super(song);

        this.originalTone = song.getTone();
        this.modifiedTone = modifiedTone;
    }

    /**
     * Shared by execute and undo; it does nothing besides calling song.setTone.
     */
    public void setTone(Tone tone) {
        song.setTone(tone);
    }

    @Override
    public void execute() {
        setTone(modifiedTone);
    }

    @Override
    public void undo() {
        setTone(originalTone);
    }

    @Override
    public void redo() {
        execute();
    }
}
