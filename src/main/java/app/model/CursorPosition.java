package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The model of the drum grid: the hits of a drum clip (notes, ticks relative to the grid start),
 * the bars they lie in ({start, length, beat ticks}, start relative to the grid start, negative for
 * a pickup) and the grid cells the bars are cut into, gridTicks wide. A hit belongs to the cell it
 * lies in, or to the next cell when it is slightly early (see earlyTicks). Within a
 * cell the hits of one row are kept in tick order: the first is the leading hit, the others are its
 * continuations (flams, drags, rolls).
 */
public final class CursorPosition {
    /** Hits of up to this many ticks before a cell start may still belong to that cell. */
    public static final int EARLY_TICKS = 48;

    public final ArrayList<NoteEvent> notes;
    public final ArrayList<int[]> bars;
    public int length;
    public int gridTicks;
    /** Grid cells: first = start tick, second = length, enabled = starts a bar, active = starts a beat. */
    public final ArrayList<PlaybackState> cells = new ArrayList<>();
    /** Position of each hit among the hits of its row in its cell; 0 for the leading hit. */
    public final HashMap<NoteEvent, Integer> groups = new HashMap<>();
    /** Cell index of each hit that lies in a cell. */
    public final HashMap<NoteEvent, Integer> groupIndexes = new HashMap<>();
    /** Hits by row pitch and cell index. */
    public final HashMap<Integer, HashMap<Integer, ArrayList<NoteEvent>>> index = new HashMap<>();

    public CursorPosition(int length, int gridTicks, ArrayList notes, ArrayList bars) {
        this.length = length;
        this.gridTicks = gridTicks;
        this.notes = notes;
        this.bars = bars;
        rebuild();
    }

    /**
     * The bars given, or when there are none (a grid past the song's measures), one 4/4 bar of
     * 1920 ticks (beats of 480) that ends at the grid start: the drum grid repeats the last bar
     * from there on, so its bars then run from 0.
     */
    public static ArrayList defaultBars(ArrayList bars, int length) {
        if (!bars.isEmpty()) {
            return bars;
        }
        ArrayList result = new ArrayList();
        result.add(new int[]{-1920, 1920, 480});
        return result;
    }

    /** Cuts the bars into cells of gridTicks up to length, then files every hit in its cell. */
    public final void rebuild() {
        cells.clear();
        int step = Math.max(10, gridTicks);
        for (int[] bar : bars) {
            int end = Math.min(bar[0] + bar[1], length);
            int beat = Math.max(1, bar[2]);
            for (int tick = bar[0]; tick < end; tick += step) {
                if (tick + step <= 0) {
                    continue;
                }
                PlaybackState cell = new PlaybackState();
                cell.first = tick;
                cell.second = Math.min(step, bar[0] + bar[1] - tick);
                cell.enabled = tick == bar[0];
                cell.active = (tick - bar[0]) % beat == 0;
                cells.add(cell);
            }
        }
        index.clear();
        groups.clear();
        groupIndexes.clear();
        ArrayList<NoteEvent> sorted = new ArrayList<>(notes);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.tick, b.tick));
        for (NoteEvent note : sorted) {
            int cell = cellOf(note.tick);
            if (cell < 0) {
                continue;
            }
            ArrayList<NoteEvent> hits = index.computeIfAbsent(note.pitch, k -> new HashMap<>())
                    .computeIfAbsent(cell, k -> new ArrayList<>());
            groups.put(note, hits.size());
            groupIndexes.put(note, cell);
            hits.add(note);
        }
    }

    /** The cell a hit at tick belongs to, counting hits slightly early into the next cell; -1 if none. */
    public final int cellOf(int tick) {
        for (int i = 0; i < cells.size(); i++) {
            PlaybackState cell = cells.get(i);
            int early = earlyTicks(cell);
            if (tick >= cell.first - early && tick < cell.first + cell.second - early) {
                return i;
            }
        }
        return -1;
    }

    /**
     * How early a hit may come and still count for the cell: 48 ticks, but at most an eighth of
     * the cell, so the hits of a roll spread over the cell stay in it.
     */
    public static int earlyTicks(PlaybackState cell) {
        return Math.min(EARLY_TICKS, cell.second / 8);
    }

    /** The cell whose span holds tick, or -1. */
    public final int findCellAt(int tick) {
        for (int i = 0; i < cells.size(); i++) {
            PlaybackState cell = cells.get(i);
            if (tick >= cell.first && tick < cell.first + cell.second) {
                return i;
            }
        }
        return -1;
    }

    public final void setLength(int length) {
        this.length = length;
        rebuild();
    }

    /** Pitches of all hits. */
    public final HashSet<Integer> usedPitches() {
        HashSet<Integer> pitches = new HashSet<>();
        for (NoteEvent note : notes) {
            pitches.add(note.pitch);
        }
        return pitches;
    }

    /** Hits of the row in the cell, in tick order (a new list). */
    public final ArrayList<NoteEvent> notesAt(int pitch, int cell) {
        HashMap<Integer, ArrayList<NoteEvent>> row = index.get(pitch);
        ArrayList<NoteEvent> hits = row != null ? row.get(cell) : null;
        return hits != null ? new ArrayList<>(hits) : new ArrayList<>();
    }

    public final int countAt(int pitch, int cell) {
        return notesAt(pitch, cell).size();
    }

    /**
     * The stroke of the row in the cell, as the drum grid's cell menu numbers them: 0 a single hit
     * (or none), 1 a flam and 2 a drag (one or two grace hits before the cell start), 3, 4 and 5 a
     * roll of 2, 3 and 4 hits within the cell.
     */
    public final int rollTypeAt(int pitch, int cell) {
        ArrayList<NoteEvent> hits = notesAt(pitch, cell);
        int count = hits.size();
        if (count <= 1) {
            return 0;
        }
        if (hits.get(count - 2).tick < cells.get(cell).first) {
            return Math.min(2, count - 1);
        }
        return Math.min(5, count + 1);
    }

    /**
     * Replaces the row's hits in the cell by one stroke (numbered as in rollTypeAt): the main hit
     * at the cell start, grace hits before it within the early window, or roll hits spread evenly
     * over the cell. Grace hits get half the velocity.
     */
    public final void setStroke(int pitch, int cell, int stroke, int velocity) {
        if (cell < 0 || cell >= cells.size()) {
            return;
        }
        notes.removeAll(notesAt(pitch, cell));
        PlaybackState span = cells.get(cell);
        if (stroke == 1 || stroke == 2) {
            int early = earlyTicks(span);
            for (int i = stroke; i >= 1; i--) {
                int tick = span.first - i * early / (stroke + 1);
                notes.add(new NoteEvent(tick, Math.max(1, early / (stroke + 1)), pitch, Math.max(1, velocity / 2)));
            }
            notes.add(new NoteEvent(span.first, span.second, pitch, velocity));
        } else {
            int count = stroke >= 3 ? stroke - 1 : 1;
            int step = span.second / count;
            for (int i = 0; i < count; i++) {
                notes.add(new NoteEvent(span.first + i * step, Math.max(1, step), pitch, velocity));
            }
        }
        rebuild();
    }

    /** True for a hit that follows the leading hit of its cell. */
    public final boolean isContinuation(NoteEvent note) {
        Integer position = groups.get(note);
        return position != null && position > 0;
    }

    /** True for a hit at the same tick as the hit before it in its cell (a doubled hit). */
    public final boolean isMerged(NoteEvent note) {
        Integer position = groups.get(note);
        Integer cell = groupIndexes.get(note);
        if (position == null || cell == null || position == 0) {
            return false;
        }
        return notesAt(note.pitch, cell).get(position - 1).tick == note.tick;
    }

    /** The hits of the note's row and cell from position from on. */
    public final ArrayList<NoteEvent> collectGroup(NoteEvent note, int from) {
        Integer cell = groupIndexes.get(note);
        ArrayList<NoteEvent> result = new ArrayList<>();
        if (cell == null) {
            return result;
        }
        ArrayList<NoteEvent> hits = notesAt(note.pitch, cell);
        for (int i = from; i < hits.size(); i++) {
            result.add(hits.get(i));
        }
        return result;
    }

    /**
     * With add, puts one hit at the start of an empty cell of the row (as long as the cell);
     * without, removes the row's hits from the cell.
     */
    public final void placeNote(int pitch, int cell, int velocity, boolean add) {
        if (cell < 0 || cell >= cells.size()) {
            return;
        }
        ArrayList<NoteEvent> hits = notesAt(pitch, cell);
        if (add) {
            if (hits.isEmpty()) {
                PlaybackState span = cells.get(cell);
                NoteEvent note = new NoteEvent();
                note.pitch = pitch;
                note.tick = span.first;
                note.duration = span.second;
                note.velocity = velocity;
                notes.add(note);
            }
        } else {
            notes.removeAll(hits);
        }
        rebuild();
    }

    /** Sets the velocity of the row's hits in the cell. */
    public final void setVelocity(int velocity, int pitch, int cell) {
        for (NoteEvent note : notesAt(pitch, cell)) {
            note.velocity = velocity;
        }
    }
}
