/*
 * Keeps every argument of DrawTrackList except changed. When invoked with a composer, it calls
 * DrawTrackList with those arguments, passing n0.d_2.S(1) as the changed flags, and returns
 * lb.m_2.a.
 */
package app.dialog;

import java.util.List;

// Restart block of DrawTrackList: composes it again with the captured arguments.
public final class TrackListLambda implements zb.e_2 {

    public final int instrument;
    public final List lines;
    public final int color;
    public final boolean drawFretboard;
    public final zb.e_2 dragAction;
    public final zb.a_2 longPressAction;
    public final zb.a_2 onDrop;

    public TrackListLambda(int instrument, List lines, int color, boolean drawFretboard, zb.e_2 dragAction, zb.a_2 longPressAction, zb.a_2 onDrop, int changed) {
        this.instrument = instrument;
        this.lines = lines;
        this.color = color;
        this.drawFretboard = drawFretboard;
        this.dragAction = dragAction;
        this.longPressAction = longPressAction;
        this.onDrop = onDrop;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).intValue();
        int updatedFlags = n0.d_2.S(1);
        // The composer arrives as an Object and is cast to n0.p_2, so any other type throws
        // ClassCastException.
        TrackListComposables.DrawTrackList(this.instrument, this.lines, this.color, this.drawFretboard, this.dragAction, this.longPressAction, this.onDrop, (n0.p_2) composer, updatedFlags);
        return lb.m_2.a;
    }
}
