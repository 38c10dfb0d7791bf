/*
 * Toggles whether the song shows its tempo, and shows or hides the tempo title and value labels to
 * match.
 */
package com.sc.scorecreator.command.song;

import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.model.music.Song;

public class SongChangeShowTempoCommand extends SongCommand {
    private TextView labelTitle;
    private TextView labelValue;

    public SongChangeShowTempoCommand(Song song, TextView labelTitle, TextView labelValue) {
        super(song);
        this.labelTitle = labelTitle;
        this.labelValue = labelValue;
    }

    /**
     * This flips the flag instead of setting a stored value, so undo is the same call as execute,
     * and each must run exactly once per step to stay in sync.
     */
    private void changeShowTempo() {
        song.setShowTempo(!song.isShowTempo());
        labelTitle.setVisibility(song.isShowTempo() ? View.VISIBLE : View.GONE);
        labelValue.setVisibility(song.isShowTempo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void execute() {
        changeShowTempo();
    }

    @Override
    public void undo() {
        changeShowTempo();
    }

    @Override
    public void redo() {
        execute();
    }
}
