package app.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.CursorPosition;

/** The drum grid editing jobs of DrumGridDialog, through its model. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static CursorPosition oneBarGrid() {
        ArrayList bars = new ArrayList();
        bars.add(new int[]{0, 1920, 480});
        // One 4/4 bar in sixteenths: 16 cells.
        return new CursorPosition(1920, 120, new ArrayList(), bars);
    }

    @Test
    public void tappingACellAddsAHitAndTappingAgainRemovesIt() {
        CursorPosition grid = oneBarGrid();
        assertEquals(16, grid.cells.size());
        grid.placeNote(38, 4, 90, grid.notesAt(38, 4).isEmpty());
        assertEquals(1, grid.notesAt(38, 4).size());
        assertEquals(480, grid.notesAt(38, 4).get(0).tick);
        grid.placeNote(38, 4, 90, grid.notesAt(38, 4).isEmpty());
        assertTrue(grid.notes.isEmpty());
    }

    @Test
    public void strokesFromTheCellMenuReadBackAsTheirType() {
        CursorPosition grid = oneBarGrid();
        for (int stroke = 0; stroke <= 5; stroke++) {
            grid.setStroke(38, 8, stroke, 90);
            assertEquals(stroke, grid.rollTypeAt(38, 8));
        }
    }
}
