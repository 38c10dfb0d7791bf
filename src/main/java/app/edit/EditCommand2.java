package app.edit;

import app.action.AbstractStep;
import app.history.TrackSnapshot;
import app.model.Duration;
import app.model.Score;

// undoable step that changes the time signature at a measure index

public final class EditCommand2 extends AbstractStep
{
    public Score song;
    public int measureIndex;
    
    public Duration oldTimeSignature, newTimeSignature;
    public Duration newDuration;
    public Duration oldSongTimeSignature, oldSettingsTimeSignature; // restored when the step is reverted
    public TrackSnapshot snapshot; // captured on each run
    
    @Override
    public final void play()
    {
        // Applies the change; the task takes a new snapshot on each run.
        song.runPreservingRange(new EditTask(this, 1));
    }

    @Override
    public final void replay()
    {
        // Replay is a full re-apply, not a restore.
        play();
    }

    @Override
    public final void stop()
    {
        song.runPreservingRange(new EditTask(this, 0));
    }
}
