package app.score;

import app.notes.PlaybackListener;


/**
 * kind decides what delegate holds: kind 1 a MidiRollDialog for the stop and tick callbacks, other
 * kinds a PianoRollDialog. Each method casts delegate, so calling one that doesn't match the kind
 * throws.
 */
public final class PlaybackController implements PlaybackListener {

    public final int kind;
    public final Object delegate;

    public PlaybackController(Object delegateTarget, int panelIdx) {
        kind = panelIdx;
        delegate = delegateTarget;
    }




    @Override
    public void onStop() {
        // Only kind 1 stops a MidiRollDialog. Every other kind is treated as a PianoRollDialog.
        if (kind != 1) {
            ((PianoRollDialog) delegate).stopListening();
        } else {
            ((MidiRollDialog) delegate).stopListening();
        }
    }





    @Override
    public void onTick(double now) {
        // now is in seconds; the rolls' playheads are in ticks.
        if (kind != 1) {
            PianoRollDialog dialog = (PianoRollDialog) delegate;
            dialog.noteEditor.setPlayheadTick(now / dialog.playback.secondsPerTick);
        } else {
            MidiRollDialog dialog = (MidiRollDialog) delegate;
            // The MIDI roll counts ticks from its offset. For example, 480 ticks played with
            // offset 1920 put the playhead at 2400.
            dialog.noteEditor.setPlayheadTick(now / dialog.listenPlayer.secondsPerTick + dialog.rollSettings.offset);
        }
    }
}
