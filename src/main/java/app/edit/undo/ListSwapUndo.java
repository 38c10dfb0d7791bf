/*
 * Undoable step that swaps one whole track list of the score between a before and an after
 * version. Each constructor copies the current list twice, lets the callback edit one copy, sorts
 * each track in that copy, and keeps both; the score's own list is untouched until play. play and
 * replay put a new copy of the edited list into the score, stop a new copy of the original, and
 * each then runs onDone if it is set.
 */
package app.edit.undo;

import app.action.AbstractStep;

import app.model.Score;
import app.model.Track;
import app.model.Track2;

import app.ui3.ScoreLayout;

import java.util.ArrayList;

public final class ListSwapUndo
extends AbstractStep {
    /**
     * Optional hook run after every swap; null skips it.
     */
    public Runnable onDone;
    // 0 swaps the audio track list, 1 the midi track list
    public final int mode;
    public final Score score;
    public final ArrayList originalList;
    public final ArrayList changedList;

    public ListSwapUndo(ScoreLayout scoreLayout, Score score, ListConsumer listConsumer) {
        super(scoreLayout);
        this.mode = 1;
        this.score = score;
        this.originalList = Track.copyTracks(score.midiTracks);
        // The second copy goes to the callback, then each of its tracks has its events sorted;
        // originalList is never passed to the callback.
        ArrayList<Track> modifiedList = Track.copyTracks(score.midiTracks);
        listConsumer.populate(modifiedList);
        modifiedList.forEach(Track::sortEvents);
        this.changedList = modifiedList;
    }

    public ListSwapUndo(ScoreLayout scoreLayout, Score score, ListPopulator listPopulator) {
        super(scoreLayout);
        this.mode = 0;
        this.score = score;
        this.originalList = Track2.copyAll(score.audioTracks);
        ArrayList<Track2> modifiedList = Track2.copyAll(score.audioTracks);
        listPopulator.populate(modifiedList);
        modifiedList.forEach(Track2::sortClips);
        this.changedList = modifiedList;
    }

    @Override
    public final void play() {
        // Only the constructors set mode, to 0 or 1, so the default branch covers the midi tracks.
        switch (this.mode) {
            default: {
                this.score.midiTracks = Track.copyTracks(this.changedList);
                if (this.onDone != null) {
                    this.onDone.run();
                }
                return;
            }
            case 0: {
                this.score.audioTracks = Track2.copyAll(this.changedList);
                if (this.onDone == null) return;
                this.onDone.run();
                return;
            }
        }
    }

    @Override
    public final void replay() {
        switch (this.mode) {
            default: {
                this.score.midiTracks = Track.copyTracks(this.changedList);
                if (this.onDone != null) {
                    this.onDone.run();
                }
                return;
            }
            case 0: {
                this.score.audioTracks = Track2.copyAll(this.changedList);
                if (this.onDone == null) return;
                this.onDone.run();
                return;
            }
        }
    }

    @Override
    public final void stop() {
        switch (this.mode) {
            default: {
                // Puts the list read before the callback back in place.
                this.score.midiTracks = Track.copyTracks(this.originalList);
                if (this.onDone != null) {
                    this.onDone.run();
                }
                return;
            }
            case 0: {
                this.score.audioTracks = Track2.copyAll(this.originalList);
                if (this.onDone == null) return;
                this.onDone.run();
                return;
            }
        }
    }
}
