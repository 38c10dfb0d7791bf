package com.google.firebase.storage;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.layout.BeamGroup2;

import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.List;

/**
 * App code filed under a library name: the stem and beam painter that a CapoFormatter runs for a
 * staff. kind 4 paints the beamed groups that an editor staff (UIMusicStaff) has laid out; owner
 * is the staff and flip whether its instrument draws stems the other way.
 */
public final class f_2 {
    public final Object owner;
    public final boolean flip;
    public final int kind;

    public f_2(Object owner, boolean flip, int kind) {
        this.owner = owner;
        this.flip = flip;
        this.kind = kind;
    }

    /** Paints the stems and beams of one voice: 1 the upper voice, 2 the lower one. */
    public void paint(Canvas canvas, int voice) {
        if (kind != 4 || !(owner instanceof UIMusicStaff)) {
            return;
        }
        UIMusicStaff staff = (UIMusicStaff) owner;
        List groups = voice == 1 ? staff.beatGroups : staff.beatGroups2;
        if (groups == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(staff.defaultColor);
        float stemWidth = staff.fontMetrics.thicknessForSize(staff.songFormat.height);
        for (Object o : groups) {
            BeamGroup2 group = (BeamGroup2) o;
            if (group == null || group.xPositions == null || group.xPositions.isEmpty()) {
                continue;
            }
            paint.setStrokeWidth(stemWidth);
            for (int i = 0; i < group.xPositions.size(); i++) {
                float x = (Float) group.xPositions.get(i);
                float headY = (Float) group.startYs.get(i);
                canvas.drawLine(x, headY, x, group.slope * x + group.intercept, paint);
            }
            if (group.xPositions.size() > 1) {
                float x1 = (Float) group.xPositions.get(0);
                float x2 = (Float) group.xPositions.get(group.xPositions.size() - 1);
                // The beam is as thick as half a line spacing and lies on the stem-end line.
                paint.setStrokeWidth(staff.lineSpacing2 / 2.0F);
                canvas.drawLine(x1, group.slope * x1 + group.intercept, x2, group.slope * x2 + group.intercept, paint);
            }
        }
    }
}
