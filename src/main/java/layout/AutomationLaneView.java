/*
 * Draws and edits one automation curve: each TimedValue point sits at an x taken from its tick
 * (the duration field) and a y taken from its value (the repeatCount field), over a measure ruler
 * built from the Timeline markers. tickToPixels, valueToY and yToValue convert between ticks,
 * values and pixels, offset by the gutter and scrollX, which setScroll and computeScroll keep
 * between 0 and getMaxScroll. onTouchEvent grabs the point nearest a touch and drags it with
 * snapping. On release it either deletes the point or drops other points on its tick; touches that
 * hold no point go to the gesture and scale detectors.
 */
package layout;

import app.model.AutomationLane;
import app.model.Score;
import app.model.TempoMarker;
import app.model.TimedValue;
import app.score.AutomationListener;
import app.score.ViewGestureListener;
import app.score.ZoomGestureListener;
import app.web.Timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.sc.scorecreator.R;

import java.util.Iterator;

import app.util.ListUtils;

public class AutomationLaneView extends View {
    public static final int ORANGE_COLOR = Color.rgb(255, 149, 0);
    public static final int RED_COLOR = Color.rgb(255, 59, 48);
    /**
     * Cleared on each ACTION_DOWN; while it is true, ACTION_MOVE leaves the held point where it
     * is.
     */
    public boolean ignoreTouch;
    public AutomationListener listener;
    public AutomationLane lane;
    public final float density;
    /**
     * True while the held point is dragged more than 40dp beyond the value band; onDraw then fills
     * it red and an ACTION_UP removes it.
     */
    public boolean pendingDelete;
    /**
     * When null, getMaxScroll assumes 15360 ticks, drags are not snapped and no ruler is drawn.
     */
    public Timeline envelope = null;
    public Score session = null;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path curvePath = new Path();
    /**
     * Horizontal scroll in pixels, kept within 0 to getMaxScroll by setScroll and computeScroll.
     */
    public float scrollX = 0.0f;
    /**
     * Value drawn as a dashed line when the lane has no points.
     */
    public int defaultValue = 100;
    /**
     * Pixels per tick before density; at 0.02 and density 2, a 1920-tick span is 76.8 pixels wide.
     */
    public float zoomScale = 0.02f;
    public TimedValue selectedPoint = null;
    /**
     * Negative means no playhead is drawn.
     */
    public long playheadTick = -1;
    public final OverScroller scroller;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public AutomationLaneView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        new RectF();
        this.density = context.getResources().getDisplayMetrics().density;
        this.strokePaint.setStyle(Paint.Style.STROKE);
        setClipToOutline(true);
        // Labels are 9dp; onDraw briefly enlarges this to 10dp for the selected point's value and
        // then sets it back.
        this.textPaint.setTextSize(this.density * 9.0f);
        this.textPaint.setFakeBoldText(true);
        this.scroller = new OverScroller(context);
        this.gestureDetector = new GestureDetector(context, new ViewGestureListener(this, 0));
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 0));
    }

    /**
     * Keeps the colour's red, green and blue and replaces its alpha with f scaled to 0 to 255; for
     * example, 0.5 gives alpha 128.
     */
    public static int withAlpha(float f, int i) {
        return Color.argb(Math.round(f * 255.0f), Color.red(i), Color.green(i), Color.blue(i));
    }

    /**
     * Left strip for value labels; every content x position is shifted right by this width.
     */
    public final float getGutterWidth() {
        return this.density * 34.0f;
    }

    public final void drawPlayhead(Canvas canvas, float bottom) {
        long tick = this.playheadTick;
        if (tick < 0) {
            return;
        }
        // Rounding and adding 0.5 centres the thin line on a pixel so it stays sharp.
        float playheadX = (tickToPixels(tick) + getGutterWidth()) - this.scrollX;
        float round = Math.round(playheadX) + 0.5f;
        float density = this.density;
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{4.0f * density, 3.0f * density}, 0.0f);
        Paint paint = this.strokePaint;
        paint.setPathEffect(dashPathEffect);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(ORANGE_COLOR);
        canvas.drawLine(round, 0.0f, round, bottom, paint);
        // strokePaint is shared with onDraw, so the dash is removed and the width is reset to the
        // 2dp curve width.
        paint.setPathEffect(null);
        paint.setStrokeWidth(density * 2.0f);
    }

    /**
     * Stops a scrolling parent from taking over the gesture while a point is held or a second
     * finger lands.
     */
    public final void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public final void computeScroll() {
        OverScroller overScroller = this.scroller;
        // While a fling runs, each frame clamps the scroller position into range and requests the
        // next frame.
        if (overScroller.computeScrollOffset()) {
            this.scrollX = Math.max(0.0f, Math.min(getMaxScroll(), overScroller.getCurrX()));
            postInvalidateOnAnimation();
        }
    }

    /**
     * The value band ends 8dp above the bottom edge and starts 26dp below the top.
     */
    public final float getLaneBottom() {
        return getHeight() - (this.density * 8.0f);
    }

    public final float getMaxScroll() {
        // The content end is the Timeline's endTick, pushed out to one 1920-tick span past the
        // furthest point and never under 1920. The result is the content width plus 20dp minus the
        // visible width, or 0. For example, density 2, zoom 0.02, endTick 15360 and a 400px view
        // with a 68px gutter give 614.4 + 40 - 332 = 322.4.
        long endTick;
        float width = getWidth() - getGutterWidth();
        Timeline timeline = this.envelope;
        if (timeline != null) {
            endTick = timeline.endTick;
        } else {
            endTick = 15360;
        }
        AutomationLane automationLane = this.lane;
        if (automationLane != null) {
            Iterator it = automationLane.points.iterator();
            while (it.hasNext()) {
                endTick = Math.max(endTick, ((TimedValue) it.next()).duration + 1920);
            }
        }
        float endPixels = tickToPixels(Math.max(endTick, 1920L));
        return Math.max(0.0f, Math.max(width, (this.density * 20.0f) + endPixels) - (getWidth() - getGutterWidth()));
    }

    public final int getMinValue() {
        AutomationLane automationLane = this.lane;
        // Lanes named "pan" run from -100 to 100; all others run from 0 to 100.
        return (automationLane != null && "pan".equals(automationLane.name)) ? -100 : 0;
    }

    public final TimedValue findPointAt(float x, float y) {
        if (this.lane == null) {
            return null;
        }
        // The hit radius is 22dp; the closest point within it wins, and on a tie the earlier point
        // in the list stays.
        float bestDistance = 22.0f * this.density;
        TimedValue nearest = null;
        for (Object obj : this.lane.points) {
            TimedValue point = (TimedValue) obj;
            float distance = (float) Math.hypot((getGutterWidth() + tickToPixels(point.duration)) - this.scrollX - x, valueToY(point.repeatCount) - y);
            if (distance < bestDistance) {
                nearest = point;
                bestDistance = distance;
            }
        }
        return nearest;
    }

    public AutomationLane getLane() {
        return this.lane;
    }

    public long getPlayheadTick() {
        return this.playheadTick;
    }

    public final void setScroll(float f) {
        // Clamps into 0 to getMaxScroll, which depends on the view width and the points, so
        // callers re-run it after those change.
        this.scrollX = Math.max(0.0f, Math.min(getMaxScroll(), f));
        invalidate();
    }

    public final int yToValue(float y) {
        // The band height is floored at 1 so a tiny view never divides by zero. Example:
        // laneBottom 200 and density 2 give a 148px band; y 126 is halfway up and gives 50, or 0
        // for a pan lane; a y past either edge clamps to the range.
        double fraction = (getLaneBottom() - y) / Math.max(1.0f, getLaneBottom() - (this.density * 26.0f));
        return Math.max(getMinValue(), Math.min(100, (int) Math.round((fraction * (100 - getMinValue())) + getMinValue())));
    }

    public final float tickToPixels(long tick) {
        return this.zoomScale * ((float) tick) * this.density;
    }

    public final float valueToY(int value) {
        // Inverse of yToValue without clamping: the minimum maps to laneBottom and 100 maps to
        // 26dp from the top.
        double fraction = (double) (value - getMinValue()) / Math.max(1, 100 - getMinValue());
        return (float) (getLaneBottom() - ((getLaneBottom() - (this.density * 26.0f)) * fraction));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Context context = getContext();
        float width = getWidth();
        float height = getHeight();
        int lineColor = context.getColor(R.color.sc_line);
        int inkColor = context.getColor(R.color.sc_brand_ink);
        int brandColor = context.getColor(R.color.sc_brand);
        float density = this.density;
        float rulerHeight = 18.0f * density;
        float gutterWidth = getGutterWidth();
        canvas.save();
        // The clip keeps the ruler, grid, curve and points out of the gutter, which is painted
        // after restore.
        canvas.clipRect(gutterWidth, 0.0f, width, height);
        int panelColor = context.getColor(R.color.sc_panel_background);
        Paint fill = this.fillPaint;
        fill.setColor(panelColor);
        canvas.drawRect(gutterWidth, 0.0f, width, rulerHeight, fill);
        Paint text = this.textPaint;
        text.setColor(inkColor);
        text.setTextAlign(Paint.Align.LEFT);
        Timeline timeline = this.envelope;
        Paint stroke = this.strokePaint;
        if (timeline != null && this.session != null) {
            // A label is skipped unless at least 22dp separate it from the previous labelled or
            // off-screen marker, so dense measures do not overlap.
            float lastLabelX = -1000.0f;
            Iterator it = timeline.markers.iterator();
            while (it.hasNext()) {
                TempoMarker marker = (TempoMarker) it.next();
                float markerX = (tickToPixels(marker.position) + getGutterWidth()) - this.scrollX;
                float markerWidth = tickToPixels(marker.limit);
                // A marker is skipped when its whole width lies left of the gutter or it starts
                // past the right edge.
                if (markerX + markerWidth < gutterWidth || markerX > width) {
                    // Stop at the first measure past the right edge
                    if (markerX > width) {
                        break;
                    }
                    lastLabelX = markerX;
                } else {
                    stroke.setColor(lineColor);
                    stroke.setStrokeWidth(Math.max(1.0f, density * 0.5f));
                    canvas.drawLine(Math.round(markerX) + 0.5f, 0.0f, Math.round(markerX) + 0.5f, height, stroke);
                    if (markerX - lastLabelX >= 22.0f * density) {
                        float inset = 3.0f * density;
                        // Labels show marker.index as is when the score uses a pickup measure,
                        // else index + 1.
                        canvas.drawText(String.valueOf(this.session.usePickupMeasure ? marker.index : marker.index + 1), inset + markerX, inset - text.ascent(), text);
                        lastLabelX = markerX;
                    }
                    // Beat ticks are drawn only when a measure is at least 60dp wide; the
                    // subdivision > 0 test keeps a zero step from looping forever.
                    if (markerWidth >= 60.0f * density) {
                        int subdivision = Timeline.beatTicks(marker, this.session);
                        stroke.setColor(withAlpha(0.5f, lineColor));
                        long step = subdivision;
                        for (long tick = step; subdivision > 0 && tick < marker.limit; tick += step) {
                            float tickX = Math.round(tickToPixels(tick) + markerX) + 0.5f;
                            canvas.drawLine(tickX, rulerHeight - (4.0f * density), tickX, rulerHeight, stroke);
                        }
                    }
                }
            }
        }
        float laneTop = 26.0f * density;
        float laneBottom = getLaneBottom();
        stroke.setColor(withAlpha(0.6f, lineColor));
        stroke.setStrokeWidth(Math.max(1.0f, density * 0.5f));
        // Five grid lines split the band into quarters, from 26dp down to laneBottom.
        for (int i = 0; i <= 4; i++) {
            float lineY = Math.round((laneBottom - laneTop) * i / 4.0f + laneTop) + 0.5f;
            canvas.drawLine(gutterWidth, lineY, width, lineY, stroke);
        }
        float curveWidth = density * 2.0f;
        stroke.setStrokeWidth(curveWidth);
        AutomationLane automationLane = this.lane;
        if (automationLane != null && !automationLane.points.isEmpty()) {
            TimedValue first = (TimedValue) automationLane.points.get(0);
            TimedValue last = (TimedValue) ListUtils.elementFromEnd(automationLane.points, 1);
            Path path = this.curvePath;
            path.reset();
            // The curve runs flat from the gutter to the first point, and from the last point to
            // the right edge, at those points' values.
            path.moveTo(gutterWidth, valueToY(first.repeatCount));
            Iterator it = automationLane.points.iterator();
            while (it.hasNext()) {
                TimedValue point = (TimedValue) it.next();
                path.lineTo((getGutterWidth() + tickToPixels(point.duration)) - this.scrollX, valueToY(point.repeatCount));
            }
            path.lineTo(width, valueToY(last.repeatCount));
            stroke.setColor(brandColor);
            // The path is stroked before it is closed, so the outline leaves out the edges down to
            // laneBottom that the 12% fill then adds.
            canvas.drawPath(path, stroke);
            path.lineTo(width, laneBottom);
            path.lineTo(gutterWidth, laneBottom);
            path.close();
            fill.setColor(withAlpha(0.12f, brandColor));
            canvas.drawPath(path, fill);
            // The playhead is drawn after the fill and before the point circles, so the circles
            // stay on top.
            drawPlayhead(canvas, height);
            float pointRadius = 6.0f * density;
            for (Object obj : automationLane.points) {
                TimedValue point = (TimedValue) obj;
                float pointX = (getGutterWidth() + tickToPixels(point.duration)) - this.scrollX;
                float pointY = valueToY(point.repeatCount);
                // Points more than one radius outside the visible strip are not drawn.
                if (!(pointX < gutterWidth - pointRadius) && !(pointX > width + pointRadius)) {
                    boolean selected = point == this.selectedPoint;
                    // -1 is opaque white; the held point turns red while it is marked for
                    // deletion.
                    fill.setColor(selected && this.pendingDelete ? RED_COLOR : -1);
                    canvas.drawCircle(pointX, pointY, pointRadius, fill);
                    stroke.setColor(brandColor);
                    stroke.setStrokeWidth(curveWidth);
                    canvas.drawCircle(pointX, pointY, pointRadius, stroke);
                    if (selected) {
                        text.setTextSize(10.0f * density);
                        float labelOffset = 9.0f * density;
                        canvas.drawText(String.valueOf(point.repeatCount), pointX + labelOffset, (pointY - (14.0f * density)) - text.ascent(), text);
                        // labelOffset equals 9dp, the size set in the constructor.
                        text.setTextSize(labelOffset);
                    }
                }
            }
        } else {
            // With no points, the lane shows its default value as a dashed line.
            float defaultY = valueToY(this.defaultValue);
            stroke.setColor(withAlpha(0.6f, brandColor));
            stroke.setPathEffect(new DashPathEffect(new float[]{density * 6.0f, density * 4.0f}, 0.0f));
            canvas.drawLine(gutterWidth, defaultY, width, defaultY, stroke);
            stroke.setPathEffect(null);
            drawPlayhead(canvas, height);
        }
        canvas.restore();
        fill.setColor(-1);
        // The gutter is painted white outside the clip, then labelled at 100, the midpoint and the
        // minimum: 100, 50 and 0, or 100, 0 and -100 for pan.
        canvas.drawRect(0.0f, 0.0f, gutterWidth, height, fill);
        text.setColor(withAlpha(0.7f, inkColor));
        text.setTextAlign(Paint.Align.RIGHT);
        for (int labelValue : new int[]{100, (getMinValue() + 100) / 2, getMinValue()}) {
            float labelY = valueToY(labelValue);
            // Subtracting half of descent plus ascent centres each label on its grid line.
            canvas.drawText(String.valueOf(labelValue), gutterWidth - (5.0f * density), labelY - ((text.descent() + text.ascent()) / 2.0f), text);
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Re-clamps the scroll, since a new width changes getMaxScroll.
        setScroll(this.scrollX);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // The scale detector sees every event, even while a point is held.
        this.scaleDetector.onTouchEvent(motionEvent);
        boolean isUp = false;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.ignoreTouch = false;
                // Touches in the gutter never pick up a point.
                this.selectedPoint = motionEvent.getX() >= getGutterWidth() ? findPointAt(motionEvent.getX(), motionEvent.getY()) : null;
                this.pendingDelete = false;
                if (this.selectedPoint != null) {
                    disallowParentIntercept();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TimedValue released = this.selectedPoint;
                if (released != null) {
                    boolean deleting = this.pendingDelete;
                    // Only ACTION_UP can delete; a cancel keeps the point.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        isUp = true;
                    }
                    this.selectedPoint = null;
                    this.pendingDelete = false;
                    if (deleting && isUp) {
                        AutomationLane automationLane = this.lane;
                        if (automationLane == null) {
                            return true;
                        }
                        automationLane.points.remove(released);
                        // Re-clamps the scroll because removing a point can shrink getMaxScroll.
                        setScroll(this.scrollX);
                        return true;
                    }
                    // A dropped point replaces any other point on the same tick
                    for (int size = this.lane.points.size() - 1; size >= 0; size--) {
                        TimedValue other = (TimedValue) this.lane.points.get(size);
                        if (other != released && other.duration == released.duration) {
                            this.lane.points.remove(size);
                        }
                    }
                    this.lane.sortPoints();
                    setScroll(this.scrollX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.selectedPoint != null && !this.ignoreTouch) {
                    float y = motionEvent.getY();
                    // Dragging well above or below the lane marks the point for deletion
                    this.pendingDelete = y < (26.0f * this.density) - (40.0f * this.density) || y > (40.0f * this.density) + getLaneBottom();
                    TimedValue dragged = this.selectedPoint;
                    // x is turned back into a tick. With density 2, zoom 0.02, a 68px gutter and
                    // no scroll, x 168 gives 100 / 0.04 = 2500 before snapping, and positions left
                    // of tick 0 clamp to 0.
                    long tick = Math.round(Math.max(0.0f, motionEvent.getX() - getGutterWidth() + this.scrollX) / (this.zoomScale * this.density));
                    if (this.envelope != null && this.session != null) {
                        tick = this.envelope.snap(tick, this.session);
                    }
                    dragged.duration = tick;
                    this.selectedPoint.repeatCount = yToValue(y);
                    // Re-sorted on every move because the new tick may carry the point past its
                    // neighbours.
                    this.lane.sortPoints();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                disallowParentIntercept();
                // A second finger releases the held point where it last moved, so the pinch and
                // scroll detectors take over.
                if (this.selectedPoint != null) {
                    this.selectedPoint = null;
                    this.lane.sortPoints();
                    invalidate();
                    break;
                }
                break;
        }
        // The gesture detector only gets events when no point is held, so dragging a point never
        // scrolls the lane.
        if (this.selectedPoint == null) {
            this.gestureDetector.onTouchEvent(motionEvent);
        }
        return true;
    }

    public void setListener(AutomationListener automationListener) {
        this.listener = automationListener;
    }

    public void setPlayheadTick(long tick) {
        // An unchanged tick skips the redraw.
        if (tick == this.playheadTick) {
            return;
        }
        this.playheadTick = tick;
        if (tick >= 0) {
            // The offset is measured from the content's left edge. If the playhead is left of the
            // view or within 40dp of the right edge, the view scrolls so it sits 40dp from the
            // left.
            float offset = tickToPixels(tick) - this.scrollX;
            float width = getWidth() - getGutterWidth();
            if (offset > width - (this.density * 40.0f) || offset < 0.0f) {
                setScroll(tickToPixels(tick) - (this.density * 40.0f));
            }
        }
        invalidate();
    }
}
