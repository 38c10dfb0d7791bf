/*
 * Turns the touch gestures of four editor views into edits, selection, scrolling and popup menus,
 * dispatching every callback on the type field and casting the stored view to the matching class.
 * All state is read from and written to the views' own fields and their controllers, such as a
 * DrumGridDialog or an AutomationDialog reached through the view's listener. Taps on the
 * automation lane move the playhead or add envelope points; taps on the drum grid toggle cells or
 * open a row menu, and long presses open a cell menu. In the note editor, confirmed taps change
 * the selection and double taps add a note; flings and scrolls move the views' scroll offsets. Any
 * gesture a type does not handle falls through to the SimpleOnGestureListener defaults.
 */
package app.score;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.widget.PopupMenu;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.DrumMap;
import app.model.KitPreset;
import music.Localization;
import app.notes.Note;
import layout.AutomationLaneView;
import layout.DrumGridView;
import layout.NoteEditorView;
import layout.PanKnobView;

/**
 * Gesture listener shared by several editor views; the type selects the view.
 * Type 0: AutomationLaneView, 1: DrumGridView, 2: NoteEditorView, 3: PanKnobView.
 */
public final class ViewGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Must agree with the runtime class of view, or the first cast in a handled branch throws
     * ClassCastException; values outside 0 to 3 always reach the superclass defaults.
     */
    public final int type;
    public final View view;

    public ViewGestureListener(View view, int type) {
        this.type = type;
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        switch (type) {
            // forceFinished(true) stops any fling still running, so putting a finger down freezes
            // the scroll where it is.
            case 0: { // AutomationLaneView
                ((AutomationLaneView) view).scroller.forceFinished(true);
                return true;
            }
            case 1: { // DrumGridView
                ((DrumGridView) view).scroller.forceFinished(true);
                return true;
            }
            case 2: { // NoteEditorView
                return true;
            }
            default:
                // The superclass returns false here.
                return super.onDown(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        switch (type) {
            case 0: { // AutomationLaneView
                AutomationLaneView lane = (AutomationLaneView) view;
                float d = lane.density;
                float x = e.getX();
                float y = e.getY();
                // Taps in the left gutter are consumed and change nothing.
                if (x < lane.getGutterWidth()) return true;
                // The top 18 dp band is the timeline; multiplying by density converts dp to
                // pixels.
                float topH = 18 * d;
                if (y < topH) { // tap on the timeline moves the playhead
                    // Converts view x to document x by removing the gutter and adding the scroll
                    // offset, floored at 0; e.g. x 100, gutter 40, scrollX 60 gives 120, and with
                    // zoomScale 2 and density 1.5 the tick is round(120 / 3) = 40.
                    float docX = Math.max(0, x - lane.getGutterWidth() + lane.scrollX);
                    long tick = Math.round(docX / (lane.zoomScale * d));
                    if (lane.envelope != null && lane.session != null) {
                        // Snapping needs both envelope and session; without either, the raw tick
                        // is kept.
                        tick = lane.envelope.snap(tick, lane.session);
                    }
                    lane.playheadTick = tick;
                    lane.invalidate();
                    // The listener is a CallbackAdapter with an AutomationDialog target,
                    // keeping the editor's playhead equal to the lane's.
                    if (lane.listener != null) {
                        ((AutomationDialog) ((CallbackAdapter) lane.listener).target).playheadTick = tick;
                    }
                    return true;
                }
                // A tap on an existing point falls through and only consumes the event.
                if (lane.findPointAt(x, y) == null) { // tap empty space → add point
                    float docX = Math.max(0, x - lane.getGutterWidth() + lane.scrollX);
                    long tick = Math.round(docX / (lane.zoomScale * d));
                    if (lane.envelope != null && lane.session != null) {
                        tick = lane.envelope.snap(tick, lane.session);
                    }
                    int value = lane.yToValue(y);
                    if (lane.lane != null) {
                        // The value comes first and the tick second.
                        lane.lane.setPoint(value, tick);
                        // Re-applies the current scroll offset after the point is added.
                        lane.setScroll(lane.scrollX);
                    }
                }
                return true;
            }
            case 1: { // DrumGridView
                DrumGridView grid = (DrumGridView) view;
                float x = e.getX(), y = e.getY();
                float rh = grid.rowHeight, ch = grid.headerHeight, lw = grid.labelWidth;

                // Tap on a row label → per-row popup
                if (x < lw && y >= ch) {
                    // Row index from content y, e.g. y 100, scrollY 50, header 30 and row height
                    // 40 gives floor(120 / 40) = 3.
                    int row = (int) Math.floor((y + grid.scrollY - ch) / rh);
                    if (row >= 0 && row < grid.rows.size() && grid.listener != null) {
                        float sy = grid.scrollY;
                        // The anchor is the row's label rectangle in view coordinates, so the
                        // scroll offset is subtracted.
                        RectF anchor = new RectF(0, row * rh + ch - sy, lw, (row + 1) * rh + ch - sy);
                        DrumGridDialog controller =
                                (DrumGridDialog) grid.listener.target;
                        Context context = controller.context;
                        // The pitch comes from the controller's visibleRows, so the row is checked
                        // against that list as well as grid.rows.
                        if (row >= 0 && row < controller.visibleRows.size()) {
                            Integer pitchObj = (Integer) controller.visibleRows.get(row);
                            int pitch = pitchObj;
                            controller.previewNote(pitch, 90);
                            CardPopupMenu menu = new CardPopupMenu(context, controller.positionOverlay(anchor));
                            KitPreset kit = controller.song.findSample();
                            // Name order: the kit's localized drum name, then DrumMap.getMidiLabel, then
                            // the bare pitch number.
                            String name = null;
                            if (kit != null) {
                                HashMap names = kit.keyNames;
                                // keyNames is keyed by the boxed pitch, and its value is a
                                // resource key that Localization resolves.
                                String raw = names != null ? (String) names.get(pitchObj) : null;
                                if (raw != null) {
                                    String localized = Localization.lookupStringResource(raw);
                                    if (localized != null) name = localized;
                                }
                            }
                            if (name == null) name = DrumMap.getMidiLabel(context, pitch);
                            menu.title = name == null ? String.valueOf(pitch) : name;
                            // Item id 1 in group 0 is the only entry in this menu.
                            menu.menu.getMenu().add(0, 1, 0, R.string.drum_grid_clear_row);
                            menu.addCheckedIds(1);
                            // The listener is bound to this pitch so that its action applies to
                            // the tapped row.
                            menu.itemClickListener = new DrumRowMenuListener(controller, pitch);
                            menu.show();
                        }
                    }
                    // Returns true even when the row is out of range or there is no listener, so
                    // label taps never edit a cell.
                    return true;
                }
                // Tap on the grid → single-tap note behavior (long-press opens menu)
                int[] cell = grid.hitTest(x, y);
                if (cell == null) return true;
                int pitch = grid.rows.get(cell[0]);

                int step = cell[1];
                // placeNote runs only for a step inside model.cells; its last argument is whether
                // the cell had no note for this pitch before the call.
                if (step >= 0 && step < grid.model.cells.size()) {
                    grid.model.placeNote(pitch, step, 90, grid.model.notesAt(pitch, step).isEmpty());
                }
                // Re-read after placement: an empty cell clears the selection to -1, otherwise the
                // tapped cell becomes selected.
                boolean off = grid.model.notesAt(pitch, cell[1]).isEmpty();
                grid.selectedRow = off ? -1 : cell[0];
                grid.selectedCell = off ? -1 : cell[1];
                if (grid.listener != null) {
                    ((DrumGridDialog) grid.listener.target).updateVelocityControls();
                }
                // Only a cell that now holds a note is previewed, at velocity 90.
                if (!off && grid.listener != null) {
                    ((DrumGridDialog) grid.listener.target).previewNote(pitch, 90);
                }
                grid.invalidate();
                if (grid.listener != null) {
                    DrumGridDialog controller =
                            (DrumGridDialog) grid.listener.target;
                    // The undo snapshot is pushed after the edit, then the controller's grid view
                    // refreshes.
                    controller.pushUndo();
                    controller.drumGridView.refresh();
                }
                return true;
            }
            case 2: // NoteEditorView
                // Note editor taps are handled in onSingleTapConfirmed instead, which
                // GestureDetector calls only once the tap cannot become a double tap.
                return super.onSingleTapUp(e);
            default:
                return super.onSingleTapUp(e);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        switch (type) {
            case 0: // AutomationLaneView
                return super.onSingleTapConfirmed(e);
            case 1: // DrumGridView
                return super.onSingleTapConfirmed(e);
            case 2: { // NoteEditorView
                NoteEditorView editor = (NoteEditorView) view;
                float x = e.getX(), y = e.getY();
                // Adding the scroll offsets converts view coordinates to content coordinates for
                // hit testing.
                float cx = x + editor.scrollX, cy = y + editor.scrollY;
                int handle = editor.hitTestHandle(cx, cy);
                // Selection changes only when hitTestHandle returns 1; any other result just
                // consumes the tap.
                if (handle == 1) {
                    Note tapped = NoteEditorView.findNoteAt(editor, cx, cy);
                    if (editor.selectMode && tapped != null) {
                        // Tapping notes toggles them into/out of the selection.
                        ArrayList<Note> next = new ArrayList<>(editor.selectedNotes);
                        boolean wasIn = next.contains(tapped);
                        if (!wasIn) next.add(tapped); else next.remove(tapped);
                        editor.setSelection(next);
                        // selectedNote changes, and the listener is told, only when a note is
                        // added; removing a note leaves selectedNote as it was.
                        if (!wasIn && editor.selectedNote != tapped) {
                            editor.selectedNote = tapped;
                            editor.invalidate();
                            if (editor.listener != null) editor.listener.onSelected(tapped);
                        }
                    } else {
                        // Otherwise only the tapped note is selected, or the selection is cleared.
                        ArrayList<Note> next = new ArrayList<>();
                        // In this branch a tap on empty space passes an empty list, which clears
                        // the selection.
                        if (tapped != null) next.add(tapped);
                        editor.setSelection(next);
                    }
                }
                return true;
            }
            default:
                return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        switch (type) {
            case 0: // AutomationLaneView
                return super.onDoubleTap(e);
            case 1: // DrumGridView
                return super.onDoubleTap(e);
            case 2: { // NoteEditorView
                // Double-tap creates a new note at the tapped grid position.
                NoteEditorView editor = (NoteEditorView) view;
                float x = e.getX(), y = e.getY();
                float rh = editor.rulerHeight;
                float cx = x + editor.scrollX, cy = y + editor.scrollY;
                if (editor.fixedNotes) return true;
                if (NoteEditorView.findNoteAt(editor, cx, cy) != null) return true;
                if (editor.hitTestHandle(cx, cy) != 1) return true;
                // Gutter and ruler are tested in view coordinates, so they stay fixed however far
                // the content is scrolled.
                if (x < editor.gutterWidth || y < rh) return true; // gutter or ruler area
                // e.g. content x 540, gutter 60 and tickScale 2 gives tick 240.
                int tick = Math.round((cx - editor.gutterWidth) / editor.tickScale());
                // Rows count down from highPitch, e.g. highPitch 84, cy - rh = 130 and rowHeight
                // 20 gives 84 - 6 = 78.
                int row = editor.highPitch - (int) Math.floor((cy - rh) / editor.rowHeight);
                Note newNote = new Note();
                // 21 to 108 is the MIDI range of an 88-key piano.
                newNote.pitch = Math.min(108, Math.max(21, row));
                // Floors to a multiple of gridTicks, so negative ticks round down before being
                // clamped to 0; e.g. tick 250 with gridTicks 120 gives 240.
                int qt = (int) Math.floor((double) tick / editor.gridTicks) * editor.gridTicks;
                newNote.tick = qt < 0 ? 0 : qt;
                // The note lasts one grid cell, with velocity 80 and amplitude 0.7.
                newNote.duration = editor.gridTicks;
                newNote.velocity = 80;
                newNote.amplitude = 0.7f;
                // The new note takes the hand of the existing note closest in time.
                Note nearest = null;
                // The strict comparison keeps the earliest listed note on ties; with no notes the
                // hand defaults to 1.
                for (Note other : editor.notes) {
                    if (nearest == null
                            || Math.abs(other.tick - newNote.tick) < Math.abs(nearest.tick - newNote.tick)) {
                        nearest = other;
                    }
                }
                newNote.hand = nearest != null ? nearest.hand : 1;
                editor.notes.add(newNote);
                editor.selectedNote = newNote;
                // The selection is replaced directly with the new note alone, without going
                // through setSelection.
                editor.selectedNotes.clear();
                editor.selectedNotes.add(newNote);
                // clampPitchRange runs only when the clamped pitch lies outside lowPitch to
                // highPitch.
                if (newNote.pitch < editor.lowPitch || newNote.pitch > editor.highPitch) editor.clampPitchRange();
                editor.clampScroll();
                editor.invalidate();
                if (editor.listener != null) {
                    editor.listener.onSelected(newNote);
                    // onSelected is called before onClosed.
                    editor.listener.onClosed();
                }
                return true;
            }
            case 3: // PanKnobView
                PanKnobView.resetPan((PanKnobView) view);
                return true;
            default:
                return super.onDoubleTap(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        switch (type) {
            case 0: { // AutomationLaneView
                AutomationLaneView lane = (AutomationLaneView) view;
                // While a point is selected or touch is ignored, the fling is consumed without
                // scrolling.
                if (lane.selectedPoint != null || lane.ignoreTouch) return true;
                // Velocity is negated because scroll offset grows as the finger moves left; the
                // vertical range 0 to 0 keeps the fling horizontal, between 0 and getMaxScroll.
                lane.scroller.fling(Math.round(lane.scrollX), 0,
                        Math.round(-vX), 0,
                        0, Math.round(lane.getMaxScroll()), 0, 0);
                // The scroller only computes positions, so redraws must be requested for the fling
                // to show.
                lane.postInvalidateOnAnimation();
                return true;
            }
            case 1: { // DrumGridView
                DrumGridView grid = (DrumGridView) view;
                if (grid.paintMode) return true;
                // Maximum vertical scroll is the content height minus the view height, floored at
                // 0; e.g. 20 rows of 40 plus a 30 header in a 500 view gives 330.
                float maxY = Math.max(0, grid.rows.size() * grid.rowHeight + grid.headerHeight
                        - grid.getHeight());
                grid.scroller.fling(Math.round(grid.scrollX), Math.round(grid.scrollY),
                        Math.round(-vX), Math.round(-vY),
                        0, Math.round(grid.maxScrollX()), 0, Math.round(maxY));
                grid.postInvalidateOnAnimation();
                return true;
            }
            default:
                return super.onFling(e1, e2, vX, vY);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        switch (type) {
            case 0: { // AutomationLaneView
                AutomationLaneView lane = (AutomationLaneView) view;
                if (lane.selectedPoint != null || lane.ignoreTouch) return true;
                // A drag at least as horizontal as it is vertical calls disallowParentIntercept
                // before scrolling.
                if (Math.abs(dx) >= Math.abs(dy)) lane.disallowParentIntercept();
                // GestureDetector reports dx as previous minus current position, so adding it
                // moves the content with the finger.
                lane.setScroll(lane.scrollX + dx);
                return true;
            }
            case 1: { // DrumGridView
                DrumGridView grid = (DrumGridView) view;
                if (grid.paintMode) return true;
                // Both axes move first, then clampScroll keeps the offsets in range.
                grid.scrollX += dx;
                grid.scrollY += dy;
                grid.clampScroll();
                grid.invalidate();
                return true;
            }
            case 2: { // NoteEditorView
                // Scroll the notes instead of dragging them.
                NoteEditorView editor = (NoteEditorView) view;
                // Scrolling needs dragMode 1, no other handled gesture and no rubber band, and in
                // select mode it needs at least two fingers.
                if (editor.dragMode != 1
                        || editor.gestureHandled
                        || editor.rubberBanding
                        || (editor.selectMode && e2.getPointerCount() < 2)) return true;
                editor.scrollX += dx;
                editor.scrollY += dy;
                editor.clampScroll();
                editor.invalidate();
                return true;
            }
            default:
                return super.onScroll(e1, e2, dx, dy);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        switch (type) {
            case 0: // AutomationLaneView
                super.onLongPress(e);
                return;
            case 1: { // DrumGridView
                DrumGridView grid = (DrumGridView) view;
                // Long presses are ignored while dragging or zooming.
                if (grid.dragging || grid.zooming) return;
                int[] cell = grid.hitTest(e.getX(), e.getY());
                if (cell == null) return;
                // Unlike a tap, a long press selects the cell even when it is empty.
                grid.selectedRow = cell[0];
                grid.selectedCell = cell[1];
                if (grid.listener != null) {
                    ((DrumGridDialog) grid.listener.target).updateVelocityControls();
                }
                grid.invalidate();
                if (grid.listener != null) {
                    // Cell popup: velocity, stroke type and delete.
                    int row = cell[0];
                    int step = cell[1];
                    // cellRect is in content coordinates; offsetting by the negative scroll turns
                    // it into a view-space anchor.
                    RectF anchor = grid.cellRect(step, row);
                    anchor.offset(-grid.scrollX, -grid.scrollY);
                    DrumGridDialog controller =
                            (DrumGridDialog) grid.listener.target;
                    Integer pitchObj = (Integer) controller.visibleRows.get(row);
                    int pitch = pitchObj;
                    Context context = controller.context;
                    CardPopupMenu menu = new CardPopupMenu(context, controller.positionOverlay(anchor));
                    KitPreset kit = controller.song.findSample();
                    String name = null;
                    if (kit != null) {
                        HashMap names = kit.keyNames;
                        String raw = names != null ? (String) names.get(pitchObj) : null;
                        if (raw != null) {
                            String localized = Localization.lookupStringResource(raw);
                            if (localized != null) name = localized;
                        }
                    }
                    if (name == null) name = DrumMap.getMidiLabel(context, pitch);
                    menu.title = name == null ? String.valueOf(pitch) : name;
                    // Parallel to velocityLabels; item ids 10 to 12 in group 1 correspond to index
                    // 0 to 2, e.g. id 11 is 90.
                    int[] velocities = {35, 90, 120};
                    int[] velocityLabels = {R.string.drum_ghost_note, R.string.drum_grid_normal,
                            R.string.drum_grid_accent};
                    PopupMenu popup = menu.menu;
                    for (int i = 0; i < 3; i++) {
                        popup.getMenu().add(1, i + 10, 0, velocityLabels[i]);
                    }
                    // Stroke codes 0 to 5 become ids 20 to 25 in group 2, the last three being
                    // rolls of times 2, 3 and 4.
                    int[] strokes = {0, 1, 2, 3, 4, 5};
                    String[] strokeLabels = new String[6];
                    String roll = context.getString(R.string.drum_roll);
                    strokeLabels[0] = context.getString(R.string.drum_grid_single);
                    strokeLabels[1] = context.getString(R.string.drum_flam);
                    strokeLabels[2] = context.getString(R.string.drum_drag);
                    strokeLabels[3] = roll + " \u00d72";
                    strokeLabels[4] = roll + " \u00d73";
                    strokeLabels[5] = roll + " \u00d74";
                    for (int i = 0; i < 6; i++) {
                        popup.getMenu().add(2, i + 20, 0, strokeLabels[i]);
                    }
                    // The delete item, id 30, is offered only when controller.gridModel has a note
                    // at this pitch and step.
                    if (!controller.gridModel.notesAt(pitch, step).isEmpty()) {
                        popup.getMenu().add(3, 30, 0, R.string.note_editor_delete);
                        menu.addCheckedIds(30);
                    }
                    // The listener gets the value arrays, pitch, step and row so it can map a
                    // chosen id back to its value and cell.
                    menu.itemClickListener = new DrumCellMenuListener(controller, velocities, pitch, step, row, strokes);
                    menu.show();
                }
                return;
            }
            case 2: // NoteEditorView
                super.onLongPress(e);
                return;
            default:
                super.onLongPress(e);
                return;
        }
    }

}
