package com.google.firebase.storage;

import android.graphics.Canvas;

import com.sc.scorecreator.render.ui.UIMusicStaff;

/**
 * App code filed under a library name: the stem and beam painter that a CapoFormatter runs for a
 * staff. kind 4 paints the beamed groups that an editor staff (UIMusicStaff) has laid out; owner
 * is the staff and flip whether its instrument draws stems the other way.
 */
public final class StemBeamPainter {
    public final Object owner;
    public final boolean flip;
    public final int kind;

    public StemBeamPainter(Object owner, boolean flip, int kind) {
        this.owner = owner;
        this.flip = flip;
        this.kind = kind;
    }

    /**
     * Paints the stems and beams of one voice: 1 the upper voice, 2 the lower one. The staff's
     * drawStaff paints both voices' groups, each at its measure's x, in one pass, so it runs for
     * voice 1.
     */
    public void paint(Canvas canvas, int voice) {
        if (kind != 4 || !(owner instanceof UIMusicStaff) || voice != 1) {
            return;
        }
        ((UIMusicStaff) owner).drawStaff(canvas);
    }
}
