/*
 * Draws and edits a piano-roll grid of notes. Time runs left to right in ticks, pitches run top to
 * bottom from highPitch down to lowPitch, and a left gutter and top ruler stay fixed while the
 * grid scrolls under them. Drawing and hit testing both go through noteRect in content
 * coordinates, which are screen coordinates plus scrollX/scrollY. onTouchEvent moves notes
 * (dragMode 2) or resizes them (dragMode 3) from the selected note's two handles, or rubber-band
 * selects from empty grid, snapping ticks to gridTicks and reporting to the ResultCallback.
 * setNotes narrows the pitch span with clampPitchRange before fitPitchRange centres the notes;
 * fitPitchRange is deferred through needsLayout until the view has a height.
 */
package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import app.model.CallbackAdapter;
import app.model.DrumMap;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.notes.Note;
import app.notes.NoteUtils;

import app.score.MidiRollDialog;
import app.score.RowLabelSource;
import app.score.NoteValueMapper;
import app.score.ResultCallback;
import app.score.ViewGestureListener;
import app.score.ZoomGestureListener;

/** Piano-roll note editor (snap grid, rubber-band selection, drag, zoom, ruler). */
public class NoteEditorView extends View {

    /**
     * Inclusive pitch bounds for note.pitch during dragging and for the visible range chosen by
     * clampPitchRange.
     */
    public static final int PITCH_MAX = 108;
    public static final int PITCH_MIN = 21;

    public final float density;
    /**
     * Not final because setRowLabel widens it to make room for text labels.
     */
    public float gutterWidth;
    public final float rulerHeight;
    public final float touchSlop;
    /**
     * Height in pixels of one pitch row; vertical drags convert pixel distance to whole rows with
     * this.
     */
    public final float rowHeight;
    /**
     * Circle radius of the move and resize handles; it also decides when a note counts as wide
     * enough to hold its handles inside its own span.
     */
    public final float handleRadius;
    /**
     * Maximum distance in pixels from a handle centre that still counts as touching it in
     * hitTestHandle.
     */
    public final float handleHitSlop;
    /**
     * Vertical distance between a note edge and its handle centres.
     */
    public final float labelOffset;

    public final int backgroundColor;
    public final int accentColor;
    public final int darkAccentColor;

    /** When non-null, rows show labels instead of black-key shading. */
    public RowLabelSource rowLabelSource;
    public ArrayList<Note> notes = new ArrayList<>();
    /**
     * Tick lengths of a measure, a beat and the snap grid; onDraw, totalTicks and drag snapping
     * divide by these, so they are kept at least 1 by their setters.
     */
    public int measureTicks = 1920;
    public int beatTicks = 480;
    public int gridTicks = 240;
    public boolean colorByType;
    public int firstMeasureNumber = 1;
    /**
     * Pitch rows shown, from highPitch at the top down to lowPitch; the row count is highPitch -
     * lowPitch + 1.
     */
    public int highPitch = 84; // C6
    public int lowPitch = 48;  // C3
    /**
     * Pixels (before density scaling) that 480 ticks occupy; see tickScale.
     */
    public float zoomPixels = 56f;
    public float scrollX;
    public float scrollY;
    /**
     * Forces totalTicks to cover at least this many ticks even when the notes end earlier.
     */
    public int minimumTicks;
    /**
     * Set by setNotes so that fitPitchRange runs from onSizeChanged when notes arrive before the
     * view has a height.
     */
    public boolean needsLayout;

    // Tick range outside of which the grid is tinted
    public int selectionStartTick;
    public int selectionEndTick;

    /**
     * The note that carries the handles: the selected note with the latest start tick, as chosen
     * in setSelection.
     */
    public Note selectedNote;
    public final ArrayList<Note> selectedNotes = new ArrayList<>();
    public final RectF selectionRect = new RectF();
    /**
     * A negative value hides the playhead.
     */
    public double playheadTick = -1;
    /**
     * 1 means no handle drag, 2 moving via the left handle, 3 resizing via the right handle,
     * matching the codes from hitTestHandle.
     */
    public int dragMode = 1;
    public Note dragNote;
    public float dragDownX;
    public float dragDownY;
    public int dragStartTick;
    /**
     * Tick, end tick and pitch of dragNote at touch down; move offsets are applied to these, not
     * to the current values, so rounding does not add up over many move events.
     */
    public int dragStartEnd; // end tick of the dragged note at touch down
    public int dragStartPitch;
    /**
     * Index-aligned with selectedNotes, as produced by snapshotSelection at touch down.
     */
    public ArrayList<int[]> dragSnapshot;
    public boolean gestureHandled;

    // Interaction / editing behaviour (configured through the setters)
    public boolean selectMode;       // rubber-band multi-select when touch starts off a note handle
    public boolean pitchLocked;      // disable vertical (pitch) drag
    public boolean fixedNotes;       // prevent deletion
    /**
     * Optional hook that may replace each snapped start tick during a move drag.
     */
    public NoteValueMapper startTickLimiter;

    public ResultCallback listener;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF clipRect = new RectF();
    public final Path gridPath = new Path();
    public final GestureDetector tapDetector;
    public final ScaleGestureDetector scaleDetector;

    public final int noteColor = Color.rgb(242, 128, 26);
    public final int selectedNoteColor = Color.rgb(217, 102, 13);

    /**
     * Pitch classes 1, 3, 6, 8 and 10 of a 12-step octave are the black keys; for example 61 % 12
     * = 1, so pitch 61 is shaded.
     */
    public static boolean isBlackKey(int pitch) {
        switch (pitch % 12) {
            case 1: case 3: case 6: case 8: case 10:
                return true;
            default:
                return false;
        }
    }

    /** Returns the topmost note whose (slightly enlarged) rectangle contains the point, or null. */
    public static Note findNoteAt(NoteEditorView view, float x, float y) {
        // Searches from the end of the list, so of two overlapping notes with the same selection
        // state the one drawn later wins. The rectangle is widened by 2 dp horizontally and 1 dp
        // vertically to make thin notes easier to hit; noteRect returns a new rectangle, so the
        // inset changes nothing shared.
        for (int i = view.notes.size() - 1; i >= 0; i--) {
            Note note = view.notes.get(i);
            RectF rect = view.noteRect(note);
            float density = view.density;
            rect.inset(-2f * density, -density);
            if (rect.contains(x, y)) return note;
        }
        return null;
    }

    public NoteEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All sizes below are in dp multiplied by density, so they are pixel values for this
        // screen.
        density = context.getResources().getDisplayMetrics().density;
        gutterWidth = 36f * density;
        rulerHeight = 18f * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        rowHeight = 16f * density;
        handleRadius = 13f * density;
        handleHitSlop = 22f * density;
        labelOffset = 14f * density;
        backgroundColor = context.getColor(com.sc.scorecreator.R.color.sc_panel_background);
        accentColor = context.getColor(com.sc.scorecreator.R.color.sc_teal);
        darkAccentColor = Color.rgb(0, 90, 80);

        textPaint.setTextSize(10f * density);
        textPaint.setColor(Color.rgb(0x59, 0x59, 0x59));

        tapDetector = new GestureDetector(context, new ViewGestureListener(this, 2));
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 1));
    }

    // -------------------------------------------------------------------------
    // Layout / drawing
    // -------------------------------------------------------------------------

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On the first measured size after setNotes, centre the notes; otherwise keep the current
        // scroll but clamp it to the new viewport.
        if (needsLayout) {
            fitPitchRange();
        } else {
            clampScroll();
        }
    }

    /**
     * Rounds the last note end up to a whole measure and adds one spare measure, with a floor of
     * two measures. With measureTicks 1920 and a last end of 3000, (3000 + 1919) / 1920 = 2, plus
     * 1 gives 3 bars, so 5760 ticks; with no notes the result is 2 bars, 3840 ticks.
     */
    public final int totalTicks() {
        int max = 0;
        for (Note n : notes) max = Math.max(max, n.endTick());
        max = Math.max(max, minimumTicks);
        int bars = Math.max(2, (max + measureTicks - 1) / measureTicks + 1);
        return bars * measureTicks;
    }

    /**
     * Pixels per tick. With zoomPixels 56 and density 2, 480 ticks span 112 px, so one tick is
     * about 0.233 px.
     */
    public final float tickScale() { return zoomPixels * density / 480f; }

    public final void clampScroll() {
        // The content width is the gutter plus all ticks plus a 24 dp trailing margin; when the
        // content is narrower than the view, the maximum becomes 0 and scrolling is pinned at 0.
        float xMax = gutterWidth + totalTicks() * tickScale() + 24 * density - getWidth();
        scrollX = Math.min(Math.max(0, scrollX), Math.max(0, xMax));
        // The content height is one row per visible pitch plus the ruler.
        float yMax = (highPitch - lowPitch + 1) * rowHeight + rulerHeight - getHeight();
        scrollY = Math.min(Math.max(0, scrollY), Math.max(0, yMax));
    }

    /**
     * Centres the middle of the notes' pitch range vertically and resets horizontal scroll. With
     * density 2 (rows 32 px, ruler 36 px), highPitch 84, notes spanning 60..72 (middle 66) and a
     * height of 800 px, targetY = 18 × 32 + 36 − 400 = 212, before clampScroll.
     */
    public final void fitPitchRange() {
        needsLayout = false;
        int minP = Integer.MAX_VALUE, maxP = Integer.MIN_VALUE;
        for (Note n : notes) { minP = Math.min(minP, n.pitch); maxP = Math.max(maxP, n.pitch); }
        // Without notes, the span 60..72 is used so the view still has a defined centre.
        if (notes.isEmpty()) { minP = 60; maxP = 72; }
        float spanBottom = getHeight();
        float targetY = (highPitch - (minP + maxP) / 2f) * rowHeight + rulerHeight - spanBottom / 2f;
        scrollX = 0;
        scrollY = targetY;
        clampScroll();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float tickScale = tickScale();
        int rows = highPitch - lowPitch + 1;
        float gridBottom = rows * rowHeight + rulerHeight;
        float gridLeft = gutterWidth;
        // The grid extends at least to the view's right edge so the shading and lines fill short
        // scores.
        float gridRight = Math.max(gridLeft + totalTicks() * tickScale + 24 * density, w);

        // Grid background
        canvas.drawColor(backgroundColor);
        canvas.save();
        // Everything until restore is drawn in content coordinates.
        canvas.translate(-scrollX, -scrollY);

        // Row shading
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(11, 0, 0, 0));
        for (int row = 0; row < rows; row++) {
            int pitch = highPitch - row;
            if (rowLabelSource != null) {
                // The row label source must be a CallbackAdapter (kind 10) whose payload is a MidiRollDialog, or
                // these casts throw. A row that has a drum name or a numbered pitch is labelled
                // and left unshaded.
                CallbackAdapter labels = (CallbackAdapter) rowLabelSource;
                MidiRollDialog dialog = (MidiRollDialog) labels.payload;
                HashSet numberedPitches = (HashSet) labels.extra;
                String name = drumName(getContext(), dialog.track.findSample(), pitch);
                // The drum name wins, then the pitch number if the pitch is in the extra set; only
                // rows with neither are shaded.
                if ((name != null ? name : numberedPitches.contains(pitch) ? String.valueOf(pitch) : null) != null) {
                    continue; // shade only unlabeled rows
                }
            } else {
                if (!isBlackKey(pitch)) continue;
            }
            canvas.drawRect(gridLeft, row * rowHeight + rulerHeight, gridRight + scrollX, (row + 1) * rowHeight + rulerHeight, fillPaint);
        }
        // Tint outside the selected tick range
        if (selectionEndTick > selectionStartTick) {
            fillPaint.setColor(Color.argb(18, 0, 0, 0));
            float sx = gridLeft + selectionStartTick * tickScale;
            float ex = gridLeft + selectionEndTick * tickScale;
            canvas.drawRect(gridLeft, rulerHeight, Math.max(gridLeft, sx), gridBottom, fillPaint);
            canvas.drawRect(ex, rulerHeight, Math.max(ex, gridRight + scrollX), gridBottom, fillPaint);
        }

        // Horizontal grid lines (C rows = strong)
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setPathEffect(null);
        strokePaint.setColor(Color.argb(31, 0, 0, 0));
        for (int row = 0; row < rows; row++) {
            int pitch = highPitch - row;
            // Only rows whose pitch is a multiple of 12 get a line, drawn along the bottom edge of
            // that row.
            if (pitch % 12 == 0) {
                float y = (row + 1) * rowHeight + rulerHeight - 0.5f;
                canvas.drawLine(gridLeft, y, gridRight + scrollX, y, strokePaint);
            }
        }

        // Vertical grid lines
        int totalTicks = totalTicks();
        boolean dashed = true;
        // Off-beat grid lines are solid only when the grid divides the beat and is either a
        // multiple of 120 ticks or at least a beat long. With beatTicks 480, gridTicks 240 is
        // solid, while gridTicks 160 divides 480 but is neither a multiple of 120 nor ≥ 480, so it
        // is dashed.
        if (beatTicks % gridTicks == 0 && (gridTicks % 120 == 0 || gridTicks >= beatTicks)) {
            dashed = false;
        }
        strokePaint.setColor(Color.argb(20, 0, 0, 0));
        strokePaint.setPathEffect(dashed ? new DashPathEffect(new float[]{density * 2f, density * 2f}, 0) : null);
        gridPath.reset();
        for (int t = 0; t <= totalTicks; t += gridTicks) {
            // Positions that fall on a beat are left to the stronger beat pass, and beat positions
            // on a measure are left to the measure pass, so each x gets only one line.
            if (t % beatTicks == 0) continue;
            float x = gridLeft + t * tickScale;
            // Rounding and adding half a pixel puts a one-pixel stroke on a pixel centre, keeping
            // lines sharp.
            x = Math.round(x) + 0.5f;
            gridPath.moveTo(x, rulerHeight);
            gridPath.lineTo(x, gridBottom);
        }
        canvas.drawPath(gridPath, strokePaint);
        strokePaint.setPathEffect(null);

        // Beat lines
        strokePaint.setColor(Color.argb(46, 0, 0, 0));
        for (int t = 0; t <= totalTicks; t += beatTicks) {
            if (t % measureTicks == 0) continue;
            float x = Math.round(gridLeft + t * tickScale) + 0.5f;
            canvas.drawLine(x, rulerHeight, x, gridBottom, strokePaint);
        }
        // Measure lines
        strokePaint.setColor(Color.argb(102, 0, 0, 0));
        for (int t = 0; t <= totalTicks; t += measureTicks) {
            float x = Math.round(gridLeft + t * tickScale) + 0.5f;
            canvas.drawLine(x, rulerHeight, x, gridBottom, strokePaint);
        }

        // Notes + handles (unselected notes first, selected ones on top)
        for (int pass = 0; pass < 2; pass++) {
            for (Note note : notes) {
                boolean selected = selectedNotes.contains(note);
                // Parsed as (pass == 0) == selected: pass 0 skips selected notes and pass 1 skips
                // unselected ones, so selected notes are painted over the rest.
                if (pass == 0 == selected) continue;
                RectF rect = noteRect(note);
                fillPaint.setColor(selected ? noteColor : (colorByType && note.hand == 2 ? darkAccentColor : accentColor));
                canvas.drawRoundRect(rect, 3 * density, 3 * density, fillPaint);
                if (selected) {
                    strokePaint.setColor(Color.argb(128, 0, 0, 0));
                    clipRect.set(rect);
                    clipRect.inset(0.5f * density, 0.5f * density);
                    canvas.drawRoundRect(clipRect, 3 * density, 3 * density, strokePaint);
                }
                if (note == selectedNote) {
                    // The handles turn darker while a handle drag is in progress.
                    int handleColor = dragMode != 1 ? selectedNoteColor : noteColor;
                    drawHandle(canvas, leftHandlePoint(note), true, handleColor);
                    drawHandle(canvas, rightHandlePoint(note), false, handleColor);
                }
            }
        }

        // Rubber band
        if (rubberBanding) {
            int band = getContext().getColor(com.sc.scorecreator.R.color.sc_brand);
            fillPaint.setColor(Color.argb(31, Color.red(band), Color.green(band), Color.blue(band)));
            canvas.drawRect(selectionRect, fillPaint);
            strokePaint.setColor(band);
            strokePaint.setStrokeWidth(1.5f * density);
            strokePaint.setPathEffect(new DashPathEffect(new float[]{4f * density, 3f * density}, 0));
            canvas.drawRect(selectionRect, strokePaint);
            strokePaint.setPathEffect(null);
            strokePaint.setStrokeWidth(density);
        }

        // Playhead
        if (playheadTick >= 0) {
            strokePaint.setColor(Color.rgb(230, 77, 51));
            strokePaint.setStrokeWidth(2f * density);
            float x = (float) (gridLeft + playheadTick * tickScale);
            canvas.drawLine(x, rulerHeight, x, gridBottom, strokePaint);
            strokePaint.setStrokeWidth(density);
        }

        // Gutter and ruler are drawn after restore, in screen coordinates, so they stay put and
        // cover grid content scrolled under them.
        canvas.restore();

        // Left pitch / row labels (drawn over scrolled grids)
        fillPaint.setColor(backgroundColor);
        canvas.drawRect(0, 0, gutterWidth, h, fillPaint);
        for (int row = 0; row < rows; row++) {
            int pitch = highPitch - row;
            // Rows follow vertical scrolling by hand, and rows entirely above the ruler or below
            // the view are skipped.
            float y = row * rowHeight + rulerHeight - scrollY;
            if (y + rowHeight < rulerHeight || y > h) continue;
            if (rowLabelSource != null) {
                CallbackAdapter labels = (CallbackAdapter) rowLabelSource;
                MidiRollDialog dialog = (MidiRollDialog) labels.payload;
                HashSet numberedPitches = (HashSet) labels.extra;
                String label = drumName(getContext(), dialog.track.findSample(), pitch);
                if (label == null) {
                    if (numberedPitches.contains(pitch)) {
                        label = String.valueOf(pitch);
                    } else {
                        label = null;
                    }
                }
                if (label != null) {
                    float maxW = gutterWidth - 8 * density;
                    // A label too wide for the gutter is cut with breakText to the characters that
                    // fit beside an ellipsis; a negative count is guarded to 0.
                    if (textPaint.measureText(label) > maxW) {
                        int fit = textPaint.breakText(label, true, maxW - textPaint.measureText("…"), null);
                        label = label.substring(0, Math.max(0, fit)) + "…";
                    }
                    canvas.drawText(label, 4 * density, y + 11 * density, textPaint);
                }
            } else if (isBlackKey(pitch)) {
                fillPaint.setColor(Color.rgb(64, 64, 64));
                canvas.drawRect(0, y, gutterWidth - 10 * density, y + rowHeight, fillPaint);
            } else if (pitch % 12 == 0) {
                // The number passed is the octave computed as pitch / 12 − 1, for example 4 for
                // pitch 60.
                canvas.drawText(ListUtils.formatNumber(pitch / 12 - 1, "C"), 4 * density, y + 11 * density, textPaint);
            }
        }
        strokePaint.setColor(Color.argb(38, 0, 0, 0));
        float gutterEnd = gutterWidth - 0.5f;
        canvas.drawLine(gutterEnd, 0, gutterEnd, h, strokePaint);

        // Top ruler
        fillPaint.setColor(backgroundColor);
        canvas.drawRect(0, 0, w, rulerHeight, fillPaint);
        // The counter advances for every bar, including skipped off-screen ones, so visible bars
        // keep their true numbers.
        int measureNumber = Math.max(1, firstMeasureNumber);
        int firstBar = 0;
        for (int t = firstBar; t < totalTicks; t += measureTicks) {
            float x = gridLeft + t * tickScale - scrollX;
            // A bar is skipped only when its label, given 30 dp for the text, would lie fully
            // behind the gutter or start past the right edge.
            if (x + 30 * density < gutterWidth || x > w) { measureNumber++; continue; }
            canvas.drawText(String.valueOf(measureNumber), x + 3 * density, 12 * density, textPaint);
            measureNumber++;
        }
        float rulerBottom = rulerHeight - 0.5f;
        canvas.drawLine(0, rulerBottom, w, rulerBottom, strokePaint);
    }

    // -------------------------------------------------------------------------
    // Handles
    // -------------------------------------------------------------------------

    public final RectF noteRect(Note note) {
        // Returns a new rectangle in content coordinates. The width keeps at least 3 dp so very
        // short notes stay visible, and 1 dp is taken off for a gap between adjacent notes; 1.5 dp
        // is inset at the top and bottom of the row.
        float left = gutterWidth + note.tick * tickScale();
        float width = Math.max(3 * density, note.duration * tickScale() - 1 * density);
        float top = rulerHeight + (highPitch - note.pitch) * rowHeight + 1.5f * density;
        return new RectF(left, top, left + width, top + rowHeight - 3 * density);
    }

    /** Returns 2 for the left (move) handle, 3 for the right (resize) handle, 1 for none. */
    public final int hitTestHandle(float px, float py) {
        // Works in content coordinates and only for selectedNote. The nearer handle wins when both
        // are within handleHitSlop, and a tie goes to the left (move) handle.
        Note note = selectedNote;
        if (note != null) {
            PointF l = leftHandlePoint(note);
            float dl = (float) Math.hypot(px - l.x, py - l.y);
            PointF r = rightHandlePoint(selectedNote);
            float dr = (float) Math.hypot(px - r.x, py - r.y);
            if (Math.min(dl, dr) <= handleHitSlop) return dl <= dr ? 2 : 3;
        }
        return 1;
    }

    public final PointF leftHandlePoint(Note note) {
        RectF r = noteRect(note);
        // A note at least three handle radii wide keeps its handle inside its own span; a narrower
        // one gets the handle pushed outside. With density 2 (radius 26 px), a wide note's centre
        // sits 26 − 8 = 18 px right of its left edge, a narrow one 16 px left of it.
        boolean wide = r.width() >= 3 * handleRadius;
        float cy = r.top - labelOffset;
        // The handle goes above the note unless, after vertical scrolling, it would overlap the
        // ruler; then it is placed below.
        if (cy - scrollY < rulerHeight + handleRadius) cy = r.bottom + labelOffset;
        float left = r.left;
        float offset;
        if (wide) {
            left += handleRadius;
            offset = 4f;
        } else {
            offset = 8f;
        }
        return new PointF(left - density * offset, cy);
    }

    public final PointF rightHandlePoint(Note note) {
        RectF r = noteRect(note);
        // Mirror of leftHandlePoint: same width test and vertical placement, offsets measured
        // inward from the right edge.
        boolean wide = r.width() >= 3 * handleRadius;
        float cy = r.top - labelOffset;
        if (cy - scrollY < rulerHeight + handleRadius) cy = r.bottom + labelOffset;
        float right = r.right;
        float offset;
        if (wide) {
            right -= handleRadius;
            offset = 4f;
        } else {
            offset = 8f;
        }
        return new PointF(density * offset + right, cy);
    }

    /**
     * Draws a filled circle with a white ring and arrow glyph. The shared strokePaint is given a
     * round cap and wider stroke here and reset to butt cap and density width at the end, since
     * later drawing relies on those values.
     */
    public final void drawHandle(Canvas canvas, PointF c, boolean moveGlyph, int color) {
        fillPaint.setColor(color);
        canvas.drawCircle(c.x, c.y, handleRadius, fillPaint);
        strokePaint.setColor(Color.argb(230, 255, 255, 255));
        strokePaint.setStrokeWidth(1.5f * density);
        canvas.drawCircle(c.x, c.y, handleRadius - 0.75f * density, strokePaint);

        strokePaint.setStrokeWidth(2f * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        float arm = 6f * density;
        float head = 2.5f * density;
        // horizontal arrows
        canvas.drawLine(c.x - arm, c.y, c.x + arm, c.y, strokePaint);
        canvas.drawLine(c.x - arm, c.y, c.x - arm + head, c.y - head, strokePaint);
        canvas.drawLine(c.x - arm, c.y, c.x - arm + head, c.y + head, strokePaint);
        canvas.drawLine(c.x + arm, c.y, c.x + arm - head, c.y - head, strokePaint);
        canvas.drawLine(c.x + arm, c.y, c.x + arm - head, c.y + head, strokePaint);
        // vertical arrows (pitch move handle only)
        if (moveGlyph) {
            canvas.drawLine(c.x, c.y - arm, c.x, c.y + arm, strokePaint);
            canvas.drawLine(c.x, c.y - arm, c.x - head, c.y - arm + head, strokePaint);
            canvas.drawLine(c.x, c.y - arm, c.x + head, c.y - arm + head, strokePaint);
            canvas.drawLine(c.x, c.y + arm, c.x - head, c.y + arm - head, strokePaint);
            canvas.drawLine(c.x, c.y + arm, c.x + head, c.y + arm - head, strokePaint);
        }
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeWidth(density);
    }

    // -------------------------------------------------------------------------
    // Touch interaction
    // -------------------------------------------------------------------------

    public float touchDownX, touchDownY;
    public boolean pendingSelect;
    /**
     * pendingSelect is set when a touch could start a rubber band but has not yet moved past
     * touchSlop; rubberBanding is set once it has.
     */
    public boolean rubberBanding;

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // The scale detector sees every event first so pinch zoom works regardless of the edit
        // state below.
        scaleDetector.onTouchEvent(e);
        // Content coordinates match noteRect and the handle positions.
        float contentX = e.getX() + scrollX;
        float contentY = e.getY() + scrollY;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, so horizontal and
                // vertical drags reach this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragMode = hitTestHandle(contentX, contentY);
                dragNote = selectedNote;
                pendingSelect = false;
                rubberBanding = false;
                // A touch on a handle starts a drag; the current selection and the dragged note's
                // start, end and pitch are recorded as the base for all later move events.
                if (dragMode != 1 && dragNote != null) {
                    dragSnapshot = snapshotSelection();
                    dragDownX = contentX;
                    dragDownY = contentY;
                    dragStartTick = dragNote.tick;
                    dragStartEnd = dragNote.endTick();
                    dragStartPitch = dragNote.pitch;
                    invalidate();
                } else {
                    dragMode = 1;
                    // A rubber band may start only inside the grid area, tested in screen
                    // coordinates against the fixed gutter and ruler.
                    if (selectMode && e.getX() >= gutterWidth && e.getY() >= rulerHeight) {
                        pendingSelect = true;
                        touchDownX = contentX;
                        touchDownY = contentY;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A single finger must move farther than touchSlop before the pending touch
                // becomes a rubber band, so a tap does not start one.
                if (pendingSelect && e.getPointerCount() == 1
                        && Math.hypot(contentX - touchDownX, contentY - touchDownY) > touchSlop) {
                    pendingSelect = false;
                    rubberBanding = true;
                }
                if (rubberBanding) {
                    selectionRect.set(
                            Math.min(touchDownX, contentX), Math.min(touchDownY, contentY),
                            Math.max(touchDownX, contentX), Math.max(touchDownY, contentY));
                    invalidate();
                    break;
                }
                if (dragMode == 1) {
                    break;
                }
                // Multi-finger moves do not edit notes, leaving them to the scale detector.
                if (e.getPointerCount() != 1) { break; }
                // Horizontal drag distance in ticks. At about 0.233 px per tick, 130 px gives 557
                // ticks.
                int dTicks = Math.round((contentX - dragDownX) / tickScale());
                if (dragMode == 2) {
                    int dRows = Math.round((contentY - dragDownY) / rowHeight);
                    Note note = dragNote;
                    int newTick = dragStartTick + dTicks;
                    // Rows grow downward while pitch falls, so the row offset is subtracted.
                    int newPitch = dragStartPitch - dRows;
                    // The touch-down snapshot is reused only if it still lines up with
                    // selectedNotes; otherwise a fresh one is taken.
                    List<int[]> snapshot = dragSnapshot != null && dragSnapshot.size() == selectedNotes.size() ? dragSnapshot : snapshotSelection();
                    int soloIndex = selectedNotes.indexOf(note);
                    // The handle note is not in selectedNotes, so it moves alone.
                    if (soloIndex < 0) {
                        // Snaps the start to the nearest grid tick, not below 0. Starting at 480
                        // with a 557-tick drag, 1037 / 240 ≈ 4.32 rounds to 4, so the note moves
                        // to tick 960.
                        int snapped = Math.max(0, (int) Math.round((double) newTick / gridTicks) * gridTicks);
                        note.tick = startTickLimiter != null ? startTickLimiter.transformNote(note, snapped) : snapped;
                        if (!pitchLocked) note.pitch = Math.min(PITCH_MAX, Math.max(PITCH_MIN, newPitch));
                        invalidate();
                    } else {
                        int[] above = snapshot.get(soloIndex);
                        int snappedStart = Math.max(0, (int) Math.round((double) newTick / gridTicks) * gridTicks);
                        // Only the dragged note is snapped; the same tick offset from the snapshot
                        // is then added to every selected note, keeping their spacing. Each is
                        // clamped at 0 and passed through the limiter, so a note near 0 can lose
                        // its offset.
                        int lead = snappedStart - above[0];
                        int dp = pitchLocked ? 0 : newPitch - above[2];
                        for (int i = 0; i < selectedNotes.size(); i++) {
                            Note entry = selectedNotes.get(i);
                            int last = Math.max(0, snapshot.get(i)[0] + lead);
                            if (startTickLimiter != null) last = startTickLimiter.transformNote(entry, last);
                            entry.tick = last;
                            // Each note's pitch is its snapshot pitch plus the shared pitch
                            // offset, clamped to PITCH_MIN..PITCH_MAX.
                            entry.pitch = Math.min(PITCH_MAX, Math.max(PITCH_MIN, snapshot.get(i)[2] + dp));
                        }
                        invalidate();
                    }
                } else {
                    Note note = dragNote;
                    // Resizing moves only the end; the start tick stays fixed.
                    int newEnd = dragStartEnd + dTicks;
                    List<int[]> snapshot = dragSnapshot != null && dragSnapshot.size() == selectedNotes.size() ? dragSnapshot : snapshotSelection();
                    int soloIndex = selectedNotes.indexOf(note);
                    if (soloIndex < 0) {
                        int snappedEnd = (int) Math.round((double) newEnd / gridTicks) * gridTicks;
                        // The end snaps to the grid and the duration never goes below one grid
                        // step. With gridTicks 240, a note at 960 whose end is dragged to 1100
                        // snaps to 1200, giving duration 240.
                        note.duration = Math.max(gridTicks, snappedEnd - note.tick);
                        invalidate();
                    } else {
                        int snappedEnd = (int) Math.round((double) newEnd / gridTicks) * gridTicks;
                        // The dragged note's new duration gives a change dd against its snapshot,
                        // and every selected note gets its own snapshot duration plus dd, each
                        // kept at least one grid step.
                        int lead = Math.max(gridTicks, snappedEnd - note.tick);
                        int dd = lead - snapshot.get(soloIndex)[1];
                        for (int i = 0; i < selectedNotes.size(); i++) {
                            selectedNotes.get(i).duration = Math.max(gridTicks, snapshot.get(i)[1] + dd);
                        }
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels any pending or active rubber band so the gesture can
                // become a pinch.
                pendingSelect = false;
                if (rubberBanding) { rubberBanding = false; invalidate(); }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pendingSelect = false;
                if (rubberBanding) {
                    rubberBanding = false;
                    // Only a completed lift selects; a cancelled gesture just removes the band.
                    // Notes are selected when their rectangle intersects the band, both in content
                    // coordinates.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        RectF band = new RectF(Math.min(touchDownX, contentX), Math.min(touchDownY, contentY),
                                Math.max(touchDownX, contentX), Math.max(touchDownY, contentY));
                        ArrayList<Note> inBand = new ArrayList<>();
                        for (Note n : notes) if (RectF.intersects(band, noteRect(n))) inBand.add(n);
                        setSelection(inBand);
                    } else {
                        invalidate();
                    }
                } else if (dragMode != 1) {
                    // Ends the handle drag and clears its state, so the next touch starts from
                    // hitTestHandle again.
                    dragSnapshot = null;
                    dragMode = 1;
                    dragNote = null;

                    // If the moved note left the visible pitch span, the span is recomputed from
                    // all notes before scroll is clamped to it.
                    if (selectedNote != null && (selectedNote.pitch < lowPitch || selectedNote.pitch > highPitch)) {
                        clampPitchRange();
                    }
                    clampScroll();
                    invalidate();
                    // onClosed is signalled only after a handle drag ends, not after a rubber-band
                    // selection.
                    if (listener != null) listener.onClosed();
                }
                break;
        }

        // The tap detector also receives every event, after the edit handling above; returning
        // true keeps this view receiving the rest of the gesture.
        tapDetector.onTouchEvent(e);
        return true;
    }

    /** Per selected note: {tick, duration, pitch}. */
    public final ArrayList<int[]> snapshotSelection() {
        ArrayList<int[]> result = new ArrayList<>();
        for (Note n : selectedNotes) result.add(new int[]{n.tick, n.duration, n.pitch});
        return result;
    }

    public final void deleteSelection() {
        // Does nothing without a selection or when fixedNotes is set. Otherwise the listener is
        // told the selection is now empty, then that the edit is done.
        if (selectedNotes.isEmpty() || fixedNotes) return;
        notes.removeAll(selectedNotes);
        selectedNotes.clear();
        selectedNote = null;
        invalidate();
        if (listener != null) { listener.onSelected(null); listener.onClosed(); }
    }

    /**
     * Recomputes the pitch span from the current notes and keeps scrolling within it; used after
     * notes change outside the view's own methods.
     */
    public final void refreshLayout() {
        clampPitchRange();
        clampScroll();
        invalidate();
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    public void setListener(ResultCallback listener) { this.listener = listener; }

    /**
     * Any half-started or active rubber band is dropped so switching modes mid-gesture leaves no
     * band behind.
     */
    public void setSelectMode(boolean select) {
        selectMode = select;
        pendingSelect = false;
        rubberBanding = false;
        invalidate();
    }

    public void setPitchLocked(boolean locked) { pitchLocked = locked; }

    public void setMinimumTicks(int ticks) {
        minimumTicks = ticks;
        invalidate();
    }

    public void setStartTickLimiter(NoteValueMapper limiter) { startTickLimiter = limiter; }

    public void setFixedNotes(boolean fixed) { fixedNotes = fixed; }

    public void setFirstMeasureNumber(int number) {
        firstMeasureNumber = number;
        invalidate();
    }

    public void setGridTicks(int ticks) {
        // Kept at least 1 because snapping divides by it and the grid loop in onDraw steps by it.
        gridTicks = Math.max(1, ticks);
        invalidate();
    }

    /**
     * Clears selection and playhead before installing the new notes, since the old selection
     * refers to the previous list.
     */
    public final void setNotesWithGrid(List<Note> notes, int measureTicks, int beatTicks, boolean colorByType) {
        this.measureTicks = Math.max(1, measureTicks);
        this.beatTicks = Math.max(1, beatTicks);
        this.colorByType = colorByType;
        selectedNote = null;
        selectedNotes.clear();
        playheadTick = -1;
        setNotes(notes);
    }

    public int getBeatTicks() { return beatTicks; }

    public int getFirstMeasureNumber() { return firstMeasureNumber; }

    public int getGridTicks() { return gridTicks; }

    public int getMeasureTicks() { return measureTicks; }

    /**
     * Returns the live list; changes made through it are drawn on the next invalidate.
     */
    public List<Note> getNotes() { return notes; }

    public Note getSelectedNote() { return selectedNote; }

    public List<Note> getSelectedNotes() {
        // A new list, so callers cannot change the selection through it.
        return new ArrayList<>(selectedNotes);
    }

    public void setPlayheadTick(double tick) {
        playheadTick = tick;
        // Scrolls when the playhead is left of the visible grid or within 20 dp of the right edge,
        // placing it 20 dp right of the gutter. With density 2, tick 2400 at 0.233 px/tick and a
        // 72 px gutter gives x ≈ 632; if off screen, scrollX becomes 632 − 72 − 40 = 520 before
        // clamping.
        if (tick >= 0) {
            float x = (float) (tick * tickScale() + gutterWidth);
            float visible = scrollX + gutterWidth;
            if (x < visible || x > visible + (getWidth() - gutterWidth) - 20 * density) {
                scrollX = x - gutterWidth - 20 * density;
                clampScroll();
            }
        }
        invalidate();
    }

    public void setRowLabel(RowLabelSource labelFor) {
        rowLabelSource = labelFor;
        // Text labels need a 100 dp gutter; pitch shading uses 36 dp.
        gutterWidth = (labelFor != null ? 100f : 36f) * density;
        invalidate();
    }

    public final void setNotes(List<Note> notes) {
        // The view stores a new ArrayList built from NoteUtils.copyNotes, and selection indices
        // are cleared because they refer to the old list.
        this.notes = new ArrayList<>(NoteUtils.copyNotes(notes));
        selectedNote = null;
        selectedNotes.clear();
        clampPitchRange();
        needsLayout = true;
        // Before the first layout, getHeight() is 0, so centring waits for onSizeChanged via
        // needsLayout.
        if (getHeight() > 0) fitPitchRange();
        invalidate();
    }

    public final void setSelection(ArrayList<Note> items) {
        selectedNotes.clear();
        // Keeps only notes present in the current list and drops duplicates.
        for (Note n : items) if (notes.contains(n) && !selectedNotes.contains(n)) selectedNotes.add(n);
        selectedNote = null;
        // The handle note is the selected note with the latest start; with equal starts the later
        // one in the list wins because of >=. An empty selection leaves it null, and the listener
        // gets null.
        for (Note n : selectedNotes) if (selectedNote == null || n.tick >= selectedNote.tick) selectedNote = n;
        invalidate();
        if (listener != null) listener.onSelected(selectedNote);
    }

    /**
     * Pads the notes' pitch range by 5 on each side, then widens it by one row per side until at
     * least 24 rows show, and clamps it to PITCH_MIN..PITCH_MAX. Notes spanning 60..62 give 55..67
     * (13 rows); six widenings give 49..73 (25 rows). Near the bounds the clamp can leave fewer
     * than 24 rows.
     */
    public final void clampPitchRange() {
        int minP = Integer.MAX_VALUE, maxP = Integer.MIN_VALUE;
        for (Note n : notes) { minP = Math.min(minP, n.pitch); maxP = Math.max(maxP, n.pitch); }
        if (notes.isEmpty()) { minP = 60; maxP = 72; }
        minP -= 5; maxP += 5;
        while (maxP - minP + 1 < 24) { minP--; maxP++; }
        lowPitch = Math.max(PITCH_MIN, minP);
        highPitch = Math.min(PITCH_MAX, maxP);
    }

    /**
     * Name of a drum row: the kit's own name for the note (its text resource), else the standard
     * drum name, else null.
     */
    public static String drumName(Context context, app.model.KitPreset kit, int pitch) {
        String name = null;
        // A kit name is used only when the kit, its key name table and the entry for this pitch
        // all exist.
        if (kit != null && kit.keyNames != null && kit.keyNames.get(pitch) != null) {
            name = music.Localization.lookupStringResource(kit.keyNames.get(pitch));
        }
        // Without a kit name, DrumMap supplies the label; a null from it leaves the row
        // unlabelled.
        return name != null ? name : DrumMap.getMidiLabel(context, pitch);
    }
}
