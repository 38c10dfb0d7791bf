/*
 * Draws a scrollable drum pattern grid: one row per pitch in rows, and columns for the cells of
 * the CursorPosition model along a tick axis, with a fixed label column on the left and a
 * bar-number header on top. Drawing and hit testing share one mapping, content x = labelWidth +
 * tick × cellWidth, which is shifted on screen by scrollX and scrollY; clampScroll keeps those
 * offsets inside the content. In normal mode, touches go to a GestureDetector. In paint mode, a
 * drag places notes through the model along a single row, finishPainting records the whole stroke
 * as one undo step, and two fingers pan the grid. Until setModel supplies a model, only the
 * background is drawn.
 */
package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import app.handlers.CallbackAdapter;

import app.model.CursorPosition;
import app.model.DrumMap;
import app.model.KitPreset;
import app.model.NoteEvent;
import app.model.PlaybackState;
import music.Localization;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.score.DrumGridDialog;
import app.score.DrumPadView;
import app.score.ViewGestureListener;

public class DrumGridView extends View {

    /**
     * Maps alpha from the 0–1 range to 0–255 and keeps the RGB of color; for example, 0.18 gives
     * alpha 46 and 0.75 gives 191.
     */
    public static int withAlpha(float alpha, int color) {
        return Color.argb(Math.round(alpha * 255f), Color.red(color), Color.green(color), Color.blue(color));
    }

    public final float density;
    public final float labelWidth;
    public final float headerHeight;
    public final float rowHeight;
    public final int accentColor;
    public final int panelColor;
    public final int selectedColor;
    public final float touchSlop;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint barNumberPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final OverScroller scroller;
    public final GestureDetector gestureDetector;
    public KitPreset kitPreset;
    public CursorPosition model;
    /**
     * Pitches shown top to bottom. selectedRow, activeRow and the row returned by hitTest are all
     * indices into this list.
     */
    public List<Integer> rows = new ArrayList<>();
    /**
     * Header labels matched by index to model.bars; a bar without an entry gets an empty label.
     */
    public List<Integer> barNumbers = new ArrayList<>();
    public CallbackAdapter listener;
    /**
     * Indices into rows and model.cells of the highlighted cell; -1 or any out-of-range value
     * draws no highlight.
     */
    public int selectedRow = -1;
    public int selectedCell = -1;
    /**
     * Playhead position in ticks; a negative value hides it and turns off auto-scrolling.
     */
    public double playheadTick = -1;
    public boolean paintMode;
    /**
     * Row index of the paint stroke in progress, or -1 when no stroke is active.
     */
    public int activeRow = -1;
    /**
     * True when the stroke started on an empty cell. It goes to every placeNote call of the stroke
     * and turns on preview sounds.
     */
    public boolean placingNew;
    /**
     * Cell indices already painted in the current stroke, so sweeping back and forth over a cell
     * places its note only once.
     */
    public final HashSet<Integer> paintedCells = new HashSet<>();
    /**
     * Pixels of content hidden to the left of the label column and above the header.
     */
    public float scrollX;
    public float scrollY;
    /**
     * Pointer position at ACTION_DOWN. It is used for slop checks, and it chooses the row a paint
     * stroke works on.
     */
    public float downX;
    public float downY;
    public boolean dragging;
    /**
     * Set when a second finger lands in paint mode; from then until the next ACTION_DOWN, every
     * event pans the grid.
     */
    public boolean zooming;
    /**
     * Last midpoint of the two fingers, so each move pans by the change since the previous event.
     */
    public float pinchCenterX;
    public float pinchCenterY;

    public DrumGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are dp values times density, so they are in pixels; with density 2, labelWidth is
        // 236 px and rowHeight is 68 px.
        density = context.getResources().getDisplayMetrics().density;
        labelWidth = 118f * density;
        headerHeight = 20f * density;
        rowHeight = 34f * density;
        accentColor = context.getColor(R.color.sc_teal);
        panelColor = context.getColor(R.color.sc_panel_background);
        selectedColor = context.getColor(R.color.sc_selected_note);
        // Distance a pointer must travel before a touch counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        labelPaint.setTextSize(11f * density);
        labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        labelPaint.setColor(Color.rgb(0x40, 0x40, 0x40));

        barNumberPaint.setTextSize(10f * density);
        barNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);
        barNumberPaint.setColor(context.getColor(R.color.sc_toolbar_button_text));

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new ViewGestureListener(this, 1));
        gestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Unlike setKitPreset, this does not invalidate, so the old picture stays until refresh or
     * another redraw.
     */
    public void setModel(CursorPosition model) {
        this.model = model;
    }

    public void setKitPreset(KitPreset kitPreset) {
        this.kitPreset = kitPreset;
        invalidate();
    }

    public void setListener(CallbackAdapter listener) {
        this.listener = listener;
    }

    public void setRows(List<Integer> rows) {
        this.rows = rows;
    }

    public void setBarNumbers(List<Integer> barNumbers) {
        this.barNumbers = barNumbers;
    }

    public void setPaintMode(boolean paintMode) {
        this.paintMode = paintMode;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    public int getSelectedCell() {
        return selectedCell;
    }

    public List<Integer> getRows() {
        return rows;
    }

    /**
     * Redraws the playhead and scrolls so it stays in view. Take density 1, a 418 px view and
     * scrollX 0: the visible band is content x 118 to 398. Tick 1900 with cellWidth 0.2167 lands
     * at x 529.7, outside the band, so scrollX becomes 391.7. That places the playhead 20 px right
     * of the label column, unless maxScrollX caps the offset.
     */
    public void setPlayheadTick(double tick) {
        playheadTick = tick;
        if (tick >= 0 && model != null) {
            float x = (float) (tick * cellWidth() + labelWidth);
            float visibleLeft = labelWidth + scrollX;
            float visibleWidth = getWidth() - labelWidth;
            // The 20dp right margin starts the jump shortly before the playhead reaches the edge.
            // A playhead left of the view jumps back the same way.
            if (x < visibleLeft || x > visibleLeft + visibleWidth - 20f * density) {
                scrollX = Math.min(Math.max(0f, x - labelWidth - 20f * density), maxScrollX());
            }
        }
        invalidate();
    }

    /**
     * Pixels per tick. With density 1 and gridTicks 120, a beat is 26dp wide, about 0.217 px
     * per tick. The 56/480 floor takes over when gridTicks exceeds about 222. The inner max of
     * 10 keeps a zero or tiny gridTicks from dividing by zero or making cells huge.
     */
    public final float cellWidth() {
        return Math.max(56f * density / 480f, 26f * density / Math.max(10, model != null ? model.gridTicks : 120));
    }

    /**
     * Content width is the label column plus model.length ticks plus a 16dp end margin. For
     * example, 1920 ticks at 0.2167 px is 416 px, so the total is 550 px and a 418 px view can
     * scroll 132 px. Content narrower than the view gives 0.
     */
    public final float maxScrollX() {
        int length = model != null ? model.length : 0;
        return Math.max(0f, labelWidth + length * cellWidth() + 16f * density - getWidth());
    }

    /**
     * Rectangle of one cell in one row, in unscrolled content coordinates, for onDraw after its
     * translate. The cell's start is clamped to 0 and its end to model.length, and the result is
     * at least 1 px wide. It needs a non-null model and a valid index into model.cells.
     */
    public final RectF cellRect(int barIndex, int rowIndex) {
        PlaybackState bar = model.cells.get(barIndex);
        float width = cellWidth();
        float left = labelWidth + Math.max(0, bar.first) * width;
        float right = labelWidth + Math.min(model.length, bar.first + bar.second) * width;
        float top = headerHeight + rowIndex * rowHeight;
        return new RectF(left, top, left + Math.max(1f, right - left), headerHeight + (rowIndex + 1) * rowHeight);
    }

    /**
     * Maps screen coordinates to {row index, cell index}. It returns null over the label column or
     * header, below the last row, outside 0 to model.length ticks, or when findCellAt finds no
     * cell. For example, x 200 with scrollX 0 and cellWidth 0.2167 gives tick floor(82 / 0.2167) =
     * 378.
     */
    public final int[] hitTest(float x, float y) {
        if (model == null || x < labelWidth || y < headerHeight) return null;
        float contentX = x + scrollX;
        float contentY = y + scrollY - headerHeight;
        int row = (int) Math.floor(contentY / rowHeight);
        int pos = (int) Math.floor((contentX - labelWidth) / cellWidth());
        if (row < 0 || row >= rows.size() || pos < 0 || pos >= model.length) return null;
        int bar = model.findCellAt(pos);
        return bar < 0 ? null : new int[]{row, bar};
    }

    public final void refresh() {
        clampScroll();
        invalidate();
    }

    /**
     * Vertical bounds come from the header plus all rows against the view height; a grid shorter
     * than the view cannot scroll vertically.
     */
    public final void clampScroll() {
        scrollX = Math.max(0f, Math.min(scrollX, maxScrollX()));
        scrollY = Math.max(0f, Math.min(scrollY, Math.max(0f, headerHeight + rows.size() * rowHeight - getHeight())));
    }

    /**
     * HashSet.add returns false for a cell already in the stroke, which skips it. activeRow must
     * index rows. Each painted note gets velocity 90, and only new placements are previewed,
     * through the dialog that is the listener's target.
     */
    public final void paintCell(int pos) {
        if (!paintedCells.add(pos)) return;
        int pitch = rows.get(activeRow);
        model.placeNote(pitch, pos, 90, placingNew);
        if (placingNew && listener != null) {
            ((DrumGridDialog) ((CallbackAdapter) listener).target).previewNote(pitch, 90);
        }
        invalidate();
    }

    /**
     * Pushes one undo entry for the whole stroke, and only if the stroke painted something. The
     * stroke state is cleared either way, so the next stroke starts empty.
     */
    public final void finishPainting() {
        if (activeRow >= 0 && !paintedCells.isEmpty() && listener != null) {
            DrumGridDialog dialog = (DrumGridDialog) ((CallbackAdapter) listener).target;
            dialog.pushUndo();
            dialog.drumGridView.refresh();
        }
        activeRow = -1;
        paintedCells.clear();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        // Scroll limits depend on getWidth and getHeight, so a resize can leave the old offsets
        // out of range.
        clampScroll();
    }

    @Override
    public final void computeScroll() {
        // Advances an OverScroller animation one frame at a time and requests further frames until
        // computeScrollOffset reports it has finished.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            clampScroll();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawColor(panelColor);
        if (model == null) return;
        float cellWidth = cellWidth();

        canvas.save();
        // The clip keeps scrolled grid content out of the label column and header regions.
        canvas.clipRect(labelWidth, headerHeight, width, height);
        canvas.translate(-scrollX, -scrollY);
        float gridRight = labelWidth + model.length * cellWidth;
        float gridBottom = headerHeight + rows.size() * rowHeight;
        // Visible horizontal range in content coordinates, used to skip off-screen lines and
        // notes.
        float leftVisible = labelWidth + scrollX;
        float rightVisible = scrollX + width;

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        for (int row = 0; row < rows.size(); row++) {
            fillPaint.setColor(row % 2 == 0 ? Color.WHITE : Color.rgb(0xf6, 0xf6, 0xf6));
            canvas.drawRect(labelWidth, headerHeight + row * rowHeight, gridRight, headerHeight + (row + 1) * rowHeight, fillPaint);
        }

        for (PlaybackState bar : model.cells) {
            // Rounding to a whole pixel and adding 0.5 centers the line on a pixel row, so a 1 px
            // stroke stays sharp.
            float x = Math.round(labelWidth + Math.max(0, bar.first) * cellWidth) + 0.5f;
            if (x < leftVisible - 2f || x > rightVisible + 2f) continue;
            // Enabled cells draw thicker, semi-transparent accent lines; other cells draw grey,
            // darker when active (alpha 56) than otherwise (alpha 20).
            strokePaint.setColor(bar.enabled ? withAlpha(0.75f, accentColor) : Color.argb(bar.active ? 56 : 20, 0, 0, 0));
            strokePaint.setStrokeWidth((bar.enabled ? 1.5f : 1f) * density);
            strokePaint.setPathEffect(null);
            canvas.drawLine(x, headerHeight, x, gridBottom, strokePaint);
        }

        strokePaint.setColor(Color.argb(15, 0, 0, 0));
        strokePaint.setStrokeWidth(density);
        for (int row = 1; row < rows.size(); row++) {
            float y = headerHeight + row * rowHeight + 0.5f;
            canvas.drawLine(labelWidth, y, gridRight, y, strokePaint);
        }

        if (selectedRow >= 0 && selectedRow < rows.size() && selectedCell >= 0 && selectedCell < model.cells.size()) {
            fillPaint.setColor(withAlpha(0.18f, selectedColor));
            canvas.drawRect(cellRect(selectedCell, selectedRow), fillPaint);
        }

        for (int row = 0; row < rows.size(); row++) {
            int pitch = rows.get(row);
            for (int bar = 0; bar < model.cells.size(); bar++) {
                RectF rect = cellRect(bar, row);
                // The 30dp margin keeps notes whose dots or roll marks stick out past the cell
                // edge from being skipped.
                if (rect.right < leftVisible - 30f * density || rect.left > rightVisible + 30f * density) continue;
                ArrayList<NoteEvent> notes = model.notesAt(pitch, bar);
                if (notes.isEmpty()) continue;
                int rollType = model.rollTypeAt(pitch, bar);
                for (NoteEvent note : notes) {
                    // Roll marks come from the cell as a whole, so only the first note in the cell
                    // shows them.
                    int displayRollType = note == notes.get(0) ? rollType : 0;
                    boolean continuation = model.isContinuation(note);
                    // Continuation notes sit at the cell center. Other notes sit at their own tick
                    // plus half the cell width.
                    float noteCenterX = continuation
                            ? rect.centerX()
                            : labelWidth + note.tick * cellWidth + rect.width() / 2f;
                    float cx = noteCenterX;
                    float cy = rect.centerY();
                    // The dot is capped by the cell width and by rowHeight minus 10dp, then scaled
                    // from half size up to full size by velocity, never below 8dp. With a 24 px
                    // cap, velocity 0 gives 12 px, 90 gives about 20.5 px and 127 gives 24 px.
                    float maxDiameter = Math.min(rect.width() - 4f * density, rowHeight - 10f * density);
                    float diameter = Math.max(8f * density, maxDiameter * (0.5f + note.velocity * 0.5f / 127f));
                    RectF dot = new RectF(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
                    // Notes below velocity 50 are drawn at 45% opacity.
                    int noteColor = note.velocity < 50 ? withAlpha(0.45f, accentColor) : accentColor;
                    DrumPadView.drawNotePadIcon(canvas, pitch, dot, noteColor, density);
                    // Only non-continuation notes get the dashed rounded outline, drawn 3dp
                    // outside the dot.
                    if (!continuation) {
                        strokePaint.setColor(accentColor);
                        strokePaint.setStrokeWidth(density);
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{3f * density, 2f * density}, 0));
                        RectF selectionRect = new RectF(dot);
                        selectionRect.inset(-3f * density, -3f * density);
                        canvas.drawRoundRect(selectionRect, 4f * density, 4f * density, strokePaint);
                        strokePaint.setPathEffect(null);
                    }
                    // Notes at velocity 110 or above get a small chevron near the top of the cell.
                    if (note.velocity >= 110) {
                        Path accent = new Path();
                        float topY = rect.top + 2f * density;
                        accent.moveTo(cx - 4f * density, topY);
                        accent.lineTo(cx + 4f * density, topY + 2.5f * density);
                        accent.lineTo(cx - 4f * density, topY + 5f * density);
                        strokePaint.setColor(accentColor);
                        strokePaint.setStrokeWidth(1.2f * density);
                        canvas.drawPath(accent, strokePaint);
                    }
                    // Roll types 3 and up draw slashes above the note; 1 and 2 draw small pads before it.
                    if (displayRollType >= 3) {
                        // Roll type 3 draws one slash, 4 draws two, and 5 or above draws three,
                        // stacked 3dp apart above the dot.
                        int count = displayRollType == 3 ? 1 : displayRollType == 4 ? 2 : 3;
                        strokePaint.setColor(Color.rgb(0x40, 0x40, 0x40));
                        strokePaint.setStrokeWidth(1.5f * density);
                        for (int line = 0; line < count; line++) {
                            float lineY = dot.top - 2f * density - line * 3f * density;
                            canvas.drawLine(cx - 5f * density, lineY + 1.5f * density, cx + 5f * density, lineY - 1.5f * density, strokePaint);
                        }
                    } else if (displayRollType >= 1) {
                        // Roll type 1 draws one small pad and type 2 draws two. Each sits further
                        // left of the dot by one pad width plus 1dp and is raised 4dp.
                        int tupletType = displayRollType == 1 ? 1 : 2;
                        float padSize = Math.max(5f * density, diameter * 0.42f);
                        for (int tupletNote = 0; tupletNote < tupletType; tupletNote++) {
                            float baseX = dot.left - (tupletNote + 1) * (padSize + density);
                            RectF triplet = new RectF(baseX, cy - padSize / 2f - 4f * density, baseX + padSize, cy + padSize / 2f - 4f * density);
                            DrumPadView.drawNotePadIcon(canvas, pitch, triplet, withAlpha(0.7f, accentColor), density);
                        }
                    }
                }
            }
        }

        if (playheadTick >= 0) {
            fillPaint.setColor(Color.rgb(0xd9, 0x33, 0x33));
            // The playhead is a 2dp-wide red bar spanning every row.
            float x = (float) (playheadTick * cellWidth + labelWidth);
            canvas.drawRect(x - density, headerHeight, x + density, gridBottom, fillPaint);
        }
        canvas.restore();

        // Repaints the label column background. Row labels follow scrollY only, so they stay
        // aligned with their rows.
        fillPaint.setColor(panelColor);
        canvas.drawRect(0f, headerHeight, labelWidth, height, fillPaint);
        canvas.save();
        canvas.clipRect(0f, headerHeight, labelWidth, height);
        for (int row = 0; row < rows.size(); row++) {
            float rowTop = headerHeight + row * rowHeight - scrollY;
            if (rowTop + rowHeight < headerHeight || rowTop > height) continue;
            float centerY = rowTop + rowHeight / 2f;
            DrumPadView.drawNotePadIcon(canvas, rows.get(row), new RectF(6f * density, centerY - 7f * density, 20f * density, centerY + 7f * density), accentColor, density);
            // The name comes from the kit preset's key name if one exists, then from the MIDI
            // label for the pitch, and finally from the pitch number itself.
            String name = null;
            if (kitPreset != null && kitPreset.keyNames != null && kitPreset.keyNames.get(rows.get(row)) != null) {
                name = Localization.lookupStringResource(kitPreset.keyNames.get(rows.get(row)));
            }
            if (name == null) name = DrumMap.getMidiLabel(getContext(), rows.get(row));
            if (name == null) name = String.valueOf(rows.get(row));
            // Text starts at 26dp, after the 20dp icon, so it is truncated to 30dp less than the
            // column width.
            name = TextUtils.ellipsize(name, labelPaint, labelWidth - 30f * density, TextUtils.TruncateAt.END).toString();
            // Offsetting the baseline by half of ascent plus descent centers the text vertically
            // on centerY.
            canvas.drawText(name, 26f * density, centerY - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint);
        }
        canvas.restore();
        strokePaint.setColor(Color.argb(38, 0, 0, 0));
        strokePaint.setStrokeWidth(density);
        canvas.drawLine(labelWidth - 0.5f, headerHeight, labelWidth - 0.5f, height, strokePaint);

        fillPaint.setColor(panelColor);
        // The header is drawn last, so it covers any grid content under it; its bar numbers follow
        // scrollX only.
        canvas.drawRect(0f, 0f, width, headerHeight, fillPaint);
        cellWidth = cellWidth();
        ArrayList<int[]> starts = model.bars;
        for (int bar = 0; bar < starts.size(); bar++) {
            int pos = Math.max(0, starts.get(bar)[0]);
            // Stops at the first bar start at or beyond the pattern length.
            if (pos >= model.length) break;
            float x = labelWidth + pos * cellWidth - scrollX;
            if (x + 30f * density < labelWidth || x > width) continue;
            String number = bar < barNumbers.size() ? String.valueOf(barNumbers.get(bar)) : "";
            // A bar whose start has scrolled under the label column keeps its number pinned just
            // right of the column.
            canvas.drawText(number, Math.max(labelWidth + 2f * density, x + 3f * density), 3f * density - barNumberPaint.ascent(), barNumberPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Let the parent take a vertical drag once the grid is already scrolled to its top or bottom edge.
        boolean horizontalIntent = false;
        // Outside paint mode, a single-finger move goes to the parent only when it has passed the
        // slop and its vertical travel exceeds 1.5 times its horizontal travel. For example, with
        // slop 16, dy +30 and dx 10 while scrolled to the top, the parent gets the drag.
        if (action == MotionEvent.ACTION_MOVE && !paintMode && event.getPointerCount() == 1) {
            float totalDx = event.getX() - downX;
            float totalDy = event.getY() - downY;
            float maxScrollY = Math.max(0f, headerHeight + rows.size() * rowHeight - getHeight());
            boolean atTop = scrollY <= 0f;
            boolean atBottom = scrollY >= maxScrollY;
            if (Math.abs(totalDy) > touchSlop && Math.abs(totalDy) > Math.abs(totalDx) * 1.5f && ((totalDy > 0f && atTop) || (totalDy < 0f && atBottom))) {
                horizontalIntent = true;
            }
        }
        // Every other event keeps the parent from intercepting, so the grid receives the rest of
        // the gesture.
        getParent().requestDisallowInterceptTouchEvent(!horizontalIntent);
        if (horizontalIntent) return false;
        // Each new touch resets drag, pan and stroke state and records where it started.
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
            zooming = false;
            activeRow = -1;
            downX = event.getX();
            downY = event.getY();
        }
        if (paintMode) {
            // A second finger ends any stroke, which commits its undo entry, and switches to
            // two-finger panning.
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                zooming = true;
                finishPainting();
                pinchCenterX = (event.getX(0) + event.getX(1)) / 2f;
                pinchCenterY = (event.getY(0) + event.getY(1)) / 2f;
                // Sending a cancelled copy of the event stops the GestureDetector from firing a
                // tap or long press for this touch.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                gestureDetector.onTouchEvent(cancel);
                return true;
            }
            if (zooming) {
                // The grid pans by the midpoint's movement; for example, fingers moving 10 px left
                // raise scrollX by 10, so the content follows the fingers.
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
                    float centerX = (event.getX(0) + event.getX(1)) / 2f;
                    float centerY = (event.getY(0) + event.getY(1)) / 2f;
                    float zoom = pinchCenterX - centerX;
                    float yZoom = pinchCenterY - centerY;
                    scrollX += zoom;
                    scrollY += yZoom;
                    clampScroll();
                    invalidate();
                    pinchCenterX = centerX;
                    pinchCenterY = centerY;
                    return true;
                }
                // While panning, all other events are consumed without painting.
                return true;
            }
            // The first move past the slop starts a stroke. The row and the placingNew choice come
            // from the starting point, not the current one. If the start misses a cell, the drag
            // is consumed without painting.
            if (action == MotionEvent.ACTION_MOVE && !dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                dragging = true;
                float startX = downX;
                float startY = downY;
                activeRow = -1;
                paintedCells.clear();
                int[] hit = hitTest(startX, startY);
                if (hit != null) {
                    activeRow = hit[0];
                    placingNew = model.notesAt(rows.get(activeRow), hit[1]).isEmpty();
                    paintCell(hit[1]);
                }
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                gestureDetector.onTouchEvent(cancel);
            }
            if (dragging) {
                if (action == MotionEvent.ACTION_MOVE && activeRow >= 0) {
                    // Hit-testing at the vertical center of the active row keeps the stroke in its
                    // row even when the finger drifts up or down.
                    int[] hit = hitTest(event.getX(), headerHeight + activeRow * rowHeight + rowHeight / 2f - scrollY);
                    if (hit != null) paintCell(hit[1]);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    finishPainting();
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
            dragging = true;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
