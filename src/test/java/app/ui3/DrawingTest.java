package app.ui3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import app.loops.SongLibrary;
import app.model.Accidental;
import app.model.Articulation2;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Duration;
import app.model.DynamicsLevel;
import app.model.GradualChange;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.OctaveSign;
import app.model.Score;
import app.model.SlurType;
import app.model.ScoreRect;
import app.model.Staff;
import app.input.AppUtils;
import app.layout.Anchor;
import app.layout.BeamGroup2;
import app.layout.LayoutOptions;
import app.util.ListUtils;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TestSongs;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** A two-staff song drawn in the editor: staves, note heads, lyrics and chord names where the layout puts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
    }

    private static Chord chord(Measure measure, NoteType value, int pitch) {
        Chord chord = TestSongs.newChord(value, pitch);
        chord.bar = measure;
        measure.notes.add(chord);
        return chord;
    }

    private static Staff staff(Score song, Mood clef, String label) {
        Staff staff = TestSongs.newStaff(Instrument.PIANO, clef, KeySignature.NO_ACCIDENTALS, label, label);
        song.tracks.add(staff);
        return staff;
    }

    /** Treble: four beamed eighths, a dotted quarter, a sharpened eighth; a half tied to a quarter, a rest. Bass: whole notes. */
    public static Score song() {
        Score song = TestSongs.newSong("Drawn Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Staff treble = staff(song, Mood.G, "Melody");
        Measure m1 = TestSongs.newMeasure(song, Mood.G);
        for (int i = 0; i < 4; i++) chord(m1, NoteType.EIGHTH, 11 + i).lyrics.add("la" + i);
        m1.notes.get(0).extras = new ChordSymbol();
        m1.notes.get(0).extras.rootStep = "C";
        chord(m1, NoteType.QUARTER, 14).dotCount = 2;
        chord(m1, NoteType.EIGHTH, 10).notes.get(0).accidental = Accidental.SHARP;
        Measure m2 = TestSongs.newMeasure(song, Mood.G);
        chord(m2, NoteType.HALF, 12);
        chord(m2, NoteType.QUARTER, 12).slurred = true;
        chord(m2, NoteType.QUARTER, 50);
        treble.bars.add(m1);
        treble.bars.add(m2);
        Staff bass = staff(song, Mood.F, "Bass");
        for (int i = 0; i < 2; i++) {
            Measure m = TestSongs.newMeasure(song, Mood.F);
            chord(m, NoteType.WHOLE, 8 + i);
            bass.bars.add(m);
        }
        return song;
    }

    static SongEditingActivity openInEditor(Score song) {
        return TestSongs.saveSongAndOpenInEditor(song, "Drawings").get();
    }

    private static AbsoluteLayout.LayoutParams at(View view) {
        return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
    }

    /** The y of a head's centre as the staff computes it. */
    private static float headY(UIMusicStaff staff, Chord chord, Mood clef) {
        return NotationFontMetrics.advanceForPosition(chord.notes.get(0).pitch, clef, staff.getStaffYTop(), staff.lineSpacing2, true);
    }

    private static Bitmap draw(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    @Test
    public void staffNotesLyricsAndChordNamesGoWhereTheLayoutPutsThem() throws Exception {
        SongEditingActivity editor = openInEditor(song());
        ScoreLayout layout = editor.editState;
        // Lines of two staves: views 0 and 1 hold measure 1, views 2 and 3 measure 2.
        UIMusicStaff top = (UIMusicStaff) layout.staffViews.get(0);
        UIMusicStaff bass = (UIMusicStaff) layout.staffViews.get(1);
        UIMusicStaff nextTop = (UIMusicStaff) layout.staffViews.get(2);
        assertTrue("second staff below the first", at(bass).y >= at(top).y + top.getStaffYBottom());
        assertTrue("next line below", at(nextTop).y > at(bass).y);
        List<Chord> chords = top.getNoteStops();
        List<Float> xs = top.getNoteStopRenderPositions();
        assertEquals(6, chords.size());
        assertEquals(3, nextTop.getNoteStops().size());
        assertEquals(1, bass.getNoteStops().size());
        for (int i = 1; i < xs.size(); i++) assertTrue("x grows with time", xs.get(i) > xs.get(i - 1));

        // Lyric fields centred under their heads, below the staff; the chord name above it.
        for (int i = 0; i < 4; i++) {
            EditText lyric = (EditText) ((List) layout.editTextsByKey.get(chords.get(i))).get(0);
            assertEquals("la" + i, lyric.getText().toString());
            assertEquals(at(top).x + xs.get(i), at(lyric).x + at(lyric).width / 2f - 3 * AppSettings.density, 1.5f);
            assertTrue(at(lyric).y > at(top).y + top.getStaffYBottom());
        }
        TextView chordName = (TextView) layout.dynamicByStaffMap.get(chords.get(0));
        assertEquals("C", chordName.getText().toString());
        assertEquals(editor.getSong().format.top * AppSettings.density, chordName.getTextSize(), 0.1f);
        assertTrue(at(chordName).y < at(top).y + top.getStaffYTop());

        // The staff is drawn: a head where the layout puts it; a selected note in the highlight colour.
        Chord first = chords.get(0);
        float headX = xs.get(0) + NotationFontMetrics.gapWidthForSize(editor.getSong().format.height) / 2f;
        assertEquals(Color.BLACK, draw(top).getPixel((int) headX, (int) headY(top, first, Mood.G)));
        layout.selectNote(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top.highlightColor, draw(top).getPixel((int) headX, (int) headY(top, first, Mood.G)));
        assertEquals(Color.BLACK, draw(top).getPixel((int) (xs.get(1) + headX - xs.get(0)), (int) headY(top, chords.get(1), Mood.G)));

        // A frame of the whole editor, looked at once by eye.
        try (FileOutputStream out = new FileOutputStream(new File("target/drawing.png"))) {
            draw(editor.measureAddLayer).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Treble in 4/4: a slur over three quarters and a staccato; measure 2 opens a repeat with
     * beamed eighths, measure 3 is the first ending and closes the repeat, measure 4 the second
     * ending; whole notes after, onto a second line.
     */
    private static Score repeatSong() {
        Score song = TestSongs.newSong("Repeats", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Staff treble = staff(song, Mood.G, "Melody");
        for (int i = 0; i < 8; i++) treble.bars.add(TestSongs.newMeasure(song, Mood.G));
        Measure m1 = treble.bars.get(0), m2 = treble.bars.get(1);
        chord(m1, NoteType.QUARTER, 10).slur = SlurType.SLUR_START;
        chord(m1, NoteType.QUARTER, 12);
        chord(m1, NoteType.QUARTER, 10).slur = SlurType.SLUR_END;
        chord(m1, NoteType.QUARTER, 10).articulations.add(Articulation2.STACCATO);
        m2.repeatStart = true;
        for (int i = 0; i < 4; i++) chord(m2, NoteType.EIGHTH, 10 + i);
        chord(m2, NoteType.HALF, 12);
        treble.bars.get(2).repeatEnd = true;
        treble.bars.get(2).beatUnit = 2;
        treble.bars.get(3).beatUnit = 3;
        for (int i = 2; i < 8; i++) chord(treble.bars.get(i), NoteType.WHOLE, 12);
        return song;
    }

    /** Whether the pixel at (x, y), or the one above or below it, is drawn dark. */
    private static boolean dark(Bitmap frame, float x, float y) {
        for (int dy = -1; dy <= 1; dy++) {
            int pixel = frame.getPixel((int) x, (int) y + dy);
            if (Color.alpha(pixel) > 0 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 160) return true;
        }
        return false;
    }

    @Test
    @Config(qualifiers = "w360dp") // wide enough for measures 1 and 2 on the first line
    public void beamsSlursRepeatsEndingsMeasureNumbersAndStaccatoAreDrawnWhereTheyBelong() {
        SongEditingActivity editor = openInEditor(repeatSong());
        UIMusicStaff line = (UIMusicStaff) editor.editState.staffViews.get(0);
        UIMusicStaff line2 = (UIMusicStaff) editor.editState.staffViews.get(1);
        Bitmap frame = draw(line);
        Bitmap frame2 = draw(line2);
        List<Float> xs = line.getNoteStopRenderPositions();
        float ls2 = line.lineSpacing2;
        float top = line.getStaffYTop();
        float middle = (top + line.getStaffYBottom()) / 2f;
        float measure2 = line.getMeasureStartRenderPositions().get(1);
        float headWidth = NotationFontMetrics.gapWidthForSize(editor.getSong().format.height);
        float unit = AppSettings.density;

        // The eighths' beam lies over their own stems in measure 2, not over measure 1.
        BeamGroup2 beam = line.findBeatGroup(line.getNoteStops().get(4));
        float beamX = ((Float) beam.xPositions.get(0) + (Float) beam.xPositions.get(3)) / 2f;
        assertTrue(dark(frame, measure2 + beamX, beam.slope * beamX + beam.intercept));
        // The slur from the first to the third quarter runs from head to head and bows under them: below the middle one.
        float slurY = headY(line, line.getNoteStops().get(0), Mood.G);
        assertTrue(hasDarkPixel(frame, xs.get(1).intValue(), (int) (slurY + 2.5f * ls2), (int) (xs.get(1) + headWidth), (int) (slurY + 4 * ls2)));
        // The staccato dot sits under the fourth quarter, whose stem is up.
        assertTrue(dark(frame, xs.get(3) + headWidth / 2f, headY(line, line.getNoteStops().get(3), Mood.G) + 2 * ls2));
        // Measure 2 opens the repeat: thick and thin lines, then two dots in the two middle spaces.
        assertTrue(dark(frame, measure2 + 6.5f * unit, middle - ls2));
        assertTrue(dark(frame, measure2 + 6.5f * unit, middle + ls2));
        // Line 2: the first ending's bracket over measure 3, its number, and the measure number 3.
        float ending = line2.getMeasureStartRenderPositions().get(1) / 2f;
        assertTrue(dark(frame2, ending, 18 * unit));
        assertTrue(hasDarkPixel(frame2, 0, (int) (line2.getStaffYTop() - 20 * unit), (int) (8 * unit), (int) (line2.getStaffYTop() - 8 * unit)));
        assertFalse(hasDarkPixel(frame, 0, (int) (top - 20 * unit), (int) (8 * unit), (int) (top - 8 * unit)));
    }

    /** A tap on the note a slur and a crescendo start on shows the handle of the one nearer the
     *  tap, at its middle, and draws it in the highlight colour; a second tap clears the handle. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void tapOnANoteUnderASlurAndAHairpinShowsTheNearerOnesHandle() throws Exception {
        Score song = TestSongs.newSong("Handles", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Measure m1 = TestSongs.newMeasure(song, Mood.G);
        staff(song, Mood.G, "Melody").bars.add(m1);
        Chord first = chord(m1, NoteType.QUARTER, 10);
        first.slur = SlurType.SLUR_START;
        first.gradualChange = GradualChange.CRESCENDO_START;
        chord(m1, NoteType.QUARTER, 12);
        Chord third = chord(m1, NoteType.QUARTER, 10);
        third.slur = SlurType.SLUR_END;
        third.gradualChangeStop = 2;
        chord(m1, NoteType.QUARTER, 10);
        SongEditingActivity editor = openInEditor(song);
        UIMusicStaff line = (UIMusicStaff) editor.editState.staffViews.get(0);
        List<Float> xs = line.getNoteStopRenderPositions();
        float slurY = headY(line, line.getNoteStops().get(0), Mood.G) + 3 * line.lineSpacing2;
        assertFalse(hasColor(draw(line), line.highlightColor, xs.get(1), slurY));
        TestSongs.tapFirstChord(editor, 0);
        Anchor slur = editor.editState.getCurrentRegion();
        assertEquals(2, slur.kind);
        assertEquals(line.getNoteStops().subList(0, 3), slur.span);
        assertEquals(View.VISIBLE, editor.anchorHandle.getVisibility());
        assertTrue(hasColor(draw(line), line.highlightColor, xs.get(1), slurY));
        float handleX = at(editor.anchorHandle).x + at(editor.anchorHandle).width / 2f;
        float handleY = at(editor.anchorHandle).y + at(editor.anchorHandle).height / 2f;
        assertEquals(at(line).x + xs.get(1), handleX, line.lineSpacing2 * 4);
        assertEquals(slur.x, handleX, 1);
        assertEquals(slur.y, handleY, 1);
        try (FileOutputStream out = new FileOutputStream(new File("target/anchor.png"))) {
            draw(editor.measureAddLayer).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A tap on another note clears the handle; a tap on the first, just nearer the hairpin under the staff than the slur, picks the hairpin.
        TestSongs.tapNote(editor, line.getNoteStops().get(3));
        assertEquals(View.GONE, editor.anchorHandle.getVisibility());
        Anchor hairpin = (Anchor) editor.editState.items.get(1);
        float x = at(line).x + xs.get(0) + 5, y = (slur.y + hairpin.y) / 2 + 2 - editor.editorScroll.getScrollY();
        editor.editorScroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.editorScroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.editState.getCurrentRegion().kind);
        assertEquals(hairpin.y, at(editor.anchorHandle).y + at(editor.anchorHandle).height / 2f, 1);
    }

    /** Whether a pixel of the column x within 8 pixels of y has this colour. */
    private static boolean hasColor(Bitmap frame, int color, float x, float y) {
        for (int dy = -8; dy <= 8; dy++) {
            if (frame.getPixel((int) x, (int) y + dy) == color) return true;
        }
        return false;
    }

    private static boolean hasDarkPixel(Bitmap frame, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top + 1; y < bottom; y += 3) {
                if (dark(frame, x, y)) return true;
            }
        }
        return false;
    }

    /** With a second voice below the first (E5 over C4, halves), the first voice's stem goes up
     *  from the right of its head and the second's down from the left of its own. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void twoVoicesStemsGoUpInTheFirstAndDownInTheSecond() {
        Score song = TestSongs.newSong("Voices Song", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Measure measure = TestSongs.newMeasure(song, Mood.G);
        chord(measure, NoteType.HALF, 16);
        Chord second = TestSongs.newChord(NoteType.HALF, 7);
        second.layer = 2;
        second.bar = measure;
        measure.auxNotes.add(second);
        staff(song, Mood.G, "Melody").bars.add(measure);
        SongEditingActivity editor = openInEditor(song);
        UIMusicStaff line = (UIMusicStaff) editor.editState.staffViews.get(0);
        Bitmap frame = draw(line);
        Chord upper = line.getNoteStops().get(0), lower = line.noteStops2.get(0);
        float ls2 = line.lineSpacing2, headWidth = NotationFontMetrics.gapWidthForSize(editor.getSong().format.height);
        assertTrue(dark(frame, line.getNoteStopX(upper) + headWidth, headY(line, upper, Mood.G) - 4 * ls2));
        assertTrue(dark(frame, line.getNoteStopX(lower), headY(line, lower, Mood.G) + 4 * ls2));
    }

    /** A treble song of one measure of the given chords (voice 2 when their layer is 2), opened in the editor: its staff view. */
    private static UIMusicStaff lineOf(Chord... chords) {
        Score song = TestSongs.newSong("Chords", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Measure measure = TestSongs.newMeasure(song, Mood.G);
        for (Chord chord : chords) {
            chord.bar = measure;
            (chord.layer == 2 ? measure.auxNotes : measure.notes).add(chord);
        }
        staff(song, Mood.G, "Melody").bars.add(measure);
        return (UIMusicStaff) openInEditor(song).editState.staffViews.get(0);
    }

    /** The y of a head's centre at this pitch on the treble staff. */
    private static float pitchY(UIMusicStaff staff, int pitch) {
        return NotationFontMetrics.advanceForPosition(pitch, Mood.G, staff.getStaffYTop(), staff.lineSpacing2, true);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void headsASecondApartStandOnBothSidesOfTheStem() {
        // C4+D4 (stem up): D4 right of the stem; E5+F5 (stem down): E5 left of it.
        UIMusicStaff line = lineOf(TestSongs.newChord(NoteType.QUARTER, 7, 8), TestSongs.newChord(NoteType.QUARTER, 16, 17));
        Bitmap frame = draw(line);
        List<Float> xs = line.getNoteStopRenderPositions();
        float headWidth = NotationFontMetrics.gapWidthForSize(4);
        assertTrue(dark(frame, xs.get(0) + headWidth / 2f, pitchY(line, 7)));
        assertTrue(dark(frame, xs.get(0) + 1.5f * headWidth, pitchY(line, 8)));
        assertTrue(dark(frame, xs.get(1) + headWidth / 2f, pitchY(line, 17)));
        assertTrue(dark(frame, xs.get(1) - headWidth / 2f, pitchY(line, 16)));
    }

    /** Where the frames differ in the column x: the middle row of each run of changed pixels, top to bottom. */
    private static List<Float> changedRuns(Bitmap a, Bitmap b, int x) {
        List<Float> runs = new java.util.ArrayList<>();
        for (int y = 0, start = -1; y <= a.getHeight(); y++) {
            boolean changed = y < a.getHeight() && a.getPixel(x, y) != b.getPixel(x, y);
            if (changed && start < 0) start = y;
            if (!changed && start >= 0) {
                runs.add((start + y - 1) / 2f);
                start = -1;
            }
        }
        return runs;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theSignsOfAChordStandSideBySide() {
        // G4 natural and B4 flat in one chord: drawn with and without the signs, the signs' ink
        // along the A4 between them stands in two runs apart.
        UIMusicStaff line = lineOf(TestSongs.newChord(NoteType.QUARTER, 11, 13));
        Bitmap plain = draw(line);
        Chord chord = line.getNoteStops().get(0);
        chord.notes.get(0).accidental = Accidental.NATURAL;
        chord.notes.get(1).accidental = Accidental.FLAT;
        Bitmap signed = draw(line);
        int runs = 0;
        for (int x = 0, was = 0; x < plain.getWidth(); x++) {
            int changed = changedRuns(plain, signed, x).isEmpty() ? 0 : 1;
            runs += changed > was ? 1 : 0;
            was = changed;
        }
        assertEquals(2, runs);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theRoomBeforeAChordHoldsAllItsSignColumns() {
        // A dotted eighth A4, the sixteenth C#5+G#5, an unbeamed eighth A4 with its flag, the quarter
        // C#5+G#5 and a dotted quarter A4, then a whole A4: the sharps a fifth apart stand in two
        // columns. Drawn with and without them, their ink stays off the A4s before them, the dot
        // and the flag.
        Score song = TestSongs.newSong("Chords", 100, KeySignature.NO_ACCIDENTALS, 4);
        TestSongs.setFreeVersionFormat(song);
        Chord dotted = TestSongs.newChord(NoteType.EIGHTH, 12), signed = TestSongs.newChord(NoteType.SIXTEENTH, 14, 18), last = TestSongs.newChord(NoteType.QUARTER, 12);
        Chord flagged = TestSongs.newChord(NoteType.QUARTER, 14, 18);
        dotted.dotCount = last.dotCount = 2;
        signed.notes.get(0).accidental = signed.notes.get(1).accidental = flagged.notes.get(0).accidental = flagged.notes.get(1).accidental = Accidental.SHARP;
        staff(song, Mood.G, "Melody").bars.add(TestSongs.newMeasure(song, Mood.G, dotted, signed, TestSongs.newChord(NoteType.EIGHTH, 12), flagged, last));
        song.tracks.get(0).bars.add(TestSongs.newWholeNoteMeasure(song, 12));
        UIMusicStaff line = (UIMusicStaff) openInEditor(song).editState.staffViews.get(0);
        Bitmap sharps = draw(line);
        for (int stop : new int[] {1, 3}) for (Note note : line.getNoteStops().get(stop).notes) note.accidental = Accidental.NONE;
        Bitmap plain = draw(line);
        float x = line.getNoteStopRenderPositions().get(0), head = NotationFontMetrics.gapWidthForSize(4), flag = line.getNoteStopRenderPositions().get(2);
        for (int dx = 0; dx <= head + 1.35f * line.lineSpacing2; dx++) assertTrue(changedRuns(plain, sharps, (int) x + dx).isEmpty());
        for (int dx = 0; dx <= 2 * head + 1; dx++) assertTrue("flag " + dx, changedRuns(plain, sharps, (int) flag + dx).isEmpty());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aTieJoinsEachHeadToTheHeadOfItsPitch() {
        // A4 tied into A4+E5, C4+E4 tied into C4+E4+G4 (quarters): drawn with and without the ties,
        // the ties' ink three quarters along stands by A4 only, then by E4 and C4.
        Chord a = TestSongs.newChord(NoteType.QUARTER, 12, 16), c = TestSongs.newChord(NoteType.QUARTER, 7, 9, 11);
        a.slurred = c.slurred = true;
        UIMusicStaff line = lineOf(TestSongs.newChord(NoteType.QUARTER, 12), a, TestSongs.newChord(NoteType.QUARTER, 7, 9), c);
        Bitmap tied = draw(line);
        line.getNoteStops().get(1).slurred = line.getNoteStops().get(3).slurred = false;
        Bitmap plain = draw(line);
        List<Float> xs = line.getNoteStopRenderPositions();
        float ls2 = line.lineSpacing2;
        List<Float> runs = changedRuns(plain, tied, (int) ((xs.get(0) + 3 * xs.get(1)) / 4));
        assertEquals(1, runs.size());
        assertEquals(pitchY(line, 12), runs.get(0), 2.5f * ls2);
        runs = changedRuns(plain, tied, (int) ((xs.get(2) + 3 * xs.get(3)) / 4));
        assertEquals(2, runs.size());
        assertEquals(pitchY(line, 9), runs.get(0), 2.5f * ls2);
        assertEquals(pitchY(line, 7), runs.get(1), 2.5f * ls2);

        // C4+D4 (halves) tied into C4+D4: the ties start past D4's head, right of the up stem.
        Chord d = TestSongs.newChord(NoteType.HALF, 7, 8);
        d.slurred = true;
        line = lineOf(TestSongs.newChord(NoteType.HALF, 7, 8), d);
        tied = draw(line);
        line.getNoteStops().get(1).slurred = false;
        plain = draw(line);
        float head = NotationFontMetrics.gapWidthForSize(4), x = line.getNoteStopRenderPositions().get(0);
        for (int column = (int) (x + head); column < x + 2 * head; column++) assertEquals(0, changedRuns(plain, tied, column).size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void staccatoDotsStandAwayFromTheStemsOfTwoVoices() {
        // A staccato G5 of voice 1 (stem up) over a staccato D4 of voice 2 (stem down): the dot
        // under G5, in the E5 space, and over D4, in the F4 space.
        Chord upper = TestSongs.newChord(NoteType.QUARTER, 18), lower = TestSongs.newChord(NoteType.QUARTER, 8);
        upper.articulations.add(Articulation2.STACCATO);
        lower.articulations.add(Articulation2.STACCATO);
        lower.layer = 2;
        UIMusicStaff line = lineOf(upper, lower);
        Bitmap frame = draw(line);
        float half = NotationFontMetrics.gapWidthForSize(4) / 2f;
        assertTrue(dark(frame, line.getNoteStopRenderPositions().get(0) + half, pitchY(line, 16)));
        assertTrue(dark(frame, line.getNoteStopRenderPositions2().get(0) + half, pitchY(line, 10)));
    }

    @Test
    public void bassClefDotsStraddleItsFLine() {
        // The clef of song()'s bass staff: its dots on either side of the second line from the top.
        UIMusicStaff bass = (UIMusicStaff) openInEditor(song()).editState.staffViews.get(1);
        Bitmap frame = draw(bass);
        float ls2 = bass.lineSpacing2;
        float fLine = bass.getStaffYTop() + 2 * ls2;
        float dotsX = 2 * AppSettings.density + 4.5f * ls2;
        assertTrue("dot above the F line", dark(frame, dotsX, fLine - 0.8f * ls2));
        assertTrue("dot below the F line", dark(frame, dotsX, fLine + 0.8f * ls2));
        assertFalse("nothing of the clef above the top line", hasDarkPixel(frame, 0, 0, (int) (7 * ls2), (int) bass.getStaffYTop() - 2));
    }

    /** The treble view of song()'s second line, which holds measure 2, of the song as edited. */
    private static UIMusicStaff secondLine(Score song) {
        return (UIMusicStaff) openInEditor(song).editState.staffViews.get(2);
    }

    /** The leftmost x at which two frames of a staff differ, or -1. */
    private static int firstDifference(Bitmap a, Bitmap b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return x;
            }
        }
        return -1;
    }

    @Test
    public void repeatAtALineStartIsDrawnAfterTheClef() {
        Bitmap plain = draw(secondLine(song()));
        Score song = song();
        for (Staff staff : song.tracks) staff.bars.get(1).repeatStart = true;
        UIMusicStaff line = secondLine(song);
        int x = firstDifference(plain, draw(line));
        assertTrue("repeat sign at " + x, x >= 2 * AppSettings.density + 7 * line.lineSpacing2);
    }

    @Test
    public void tieAcrossALineBreakIsDrawnOnBothLines() {
        List staves = openInEditor(song()).editState.staffViews;
        Bitmap plainEnd = draw((View) staves.get(0));
        Bitmap plainStart = draw((View) staves.get(2));
        Score song = song();
        song.tracks.get(0).bars.get(1).notes.get(0).slurred = true;
        staves = openInEditor(song).editState.staffViews;
        // The first line ends with the tie's first half, after its last note; the second takes it up after the clef.
        UIMusicStaff end = (UIMusicStaff) staves.get(0);
        int x = firstDifference(plainEnd, draw(end));
        assertTrue("tie at " + x, x > (Float) ListUtils.fromEnd(1, end.getNoteStopRenderPositions()));
        UIMusicStaff line = (UIMusicStaff) staves.get(2);
        x = firstDifference(plainStart, draw(line));
        assertTrue("tie at " + x, x >= 2 * AppSettings.density + 7 * line.lineSpacing2);
    }

    /** The staff view of the line that holds the measure. */
    private static UIMusicStaff lineWith(List staves, Measure measure) {
        for (Object view : staves) {
            if (((UIMusicStaff) view).getMeasures().contains(measure)) return (UIMusicStaff) view;
        }
        throw new AssertionError("no line holds the measure");
    }

    /** Whether two frames of staves are the same from left to right and top to bottom. */
    private static boolean same(Bitmap a, Bitmap b, float left, float top, float right, float bottom) {
        for (int x = (int) left; x < right; x++) {
            for (int y = (int) top; y < bottom; y++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void keyTimeAndClefChangesAreDrawnWhereTheyTakeEffect() {
        // The time demo turns to 3/4 at measure 3, which opens a line: after its clef a 3 stands
        // where the first line has its 4, over the same 4.
        ScoreLayout layout = TestSongs.openDemoInEditor("Change time signature at middle song").get().editState;
        UIMusicStaff first = (UIMusicStaff) layout.staffViews.get(0);
        UIMusicStaff changed = lineWith(layout.staffViews, layout.score.tracks.get(0).bars.get(2));
        float ls2 = first.lineSpacing2, top = first.getStaffYTop(), signs = 2 * AppSettings.density + 7 * ls2;
        assertTrue(changed != first);
        assertFalse(same(draw(first), draw(changed), signs, top, signs + 4 * ls2, top + 3.8f * ls2));
        assertTrue(same(draw(first), draw(changed), signs, top + 4.2f * ls2, signs + 4 * ls2, top + 8 * ls2));

        // The key demo turns to D major at measure 3: its line starts with the sharps of F and C.
        SongEditingActivity editor = TestSongs.openDemoInEditor("Change key signature at middle song").get();
        Score song = editor.getSong();
        Bitmap frame = draw(lineWith(editor.editState.staffViews, song.tracks.get(0).bars.get(2)));
        assertTrue(hasDarkPixel(frame, (int) signs, (int) (top + 0.4f * ls2), (int) (signs + 2 * ls2), (int) (top + 1.6f * ls2)));
        assertTrue(hasDarkPixel(frame, (int) (signs + 2.2f * ls2), (int) (top + 2.4f * ls2), (int) (signs + 4.2f * ls2), (int) (top + 3.6f * ls2)));

        // A bass clef set on measure 2 with the measure tool stands after its barline, mid-line.
        TestSongs.tapFirstChord(editor, 0);
        TestSongs.pickMenuItem(editor, com.sc.scorecreator.R.id.btnMore, SongEditingActivity.changeClefLabel);
        editor.startMeasureSeekBar.setProgress(2);
        editor.endMeasureSeekBar.setProgress(2);
        editor.clefSpinner.setSelection(1);
        editor.btnOkToolPressed(null);
        UIMusicStaff line = lineWith(editor.editState.staffViews, song.tracks.get(0).bars.get(1));
        int column = line.getMeasures().indexOf(song.tracks.get(0).bars.get(1));
        assertTrue(column > 0);
        float dotsX = line.getMeasureStartRenderPositions().get(column) + ((LayoutOptions) line.getMusicStaffRenderInfo().columns.get(column)).textLabel.x + 4.5f * ls2;
        frame = draw(line);
        assertTrue("dot above the F line", dark(frame, dotsX, top + 1.2f * ls2));
        assertTrue("dot below the F line", dark(frame, dotsX, top + 2.8f * ls2));
    }

    @Test
    public void eachArticulationIsDrawnAtItsNote() {
        // The articulations demo: staccato, staccatissimo, accent and marcato on measure 1's
        // quarters, tenuto on measure 2's halves, a fermata on measure 3's whole note, all with
        // their stems down or none. Each line drawn as opened and without them: each marked chord's
        // mark stands above its head.
        ScoreLayout layout = TestSongs.openDemoInEditor("Articulations").get().editState;
        int marked = 0;
        for (Object view : layout.staffViews) {
            UIMusicStaff line = (UIMusicStaff) view;
            float ls2 = line.lineSpacing2, headWidth = NotationFontMetrics.gapWidthForSize(layout.score.format.height);
            Bitmap frame = draw(line);
            List<Chord> chords = line.getNoteStops();
            boolean[] has = new boolean[chords.size()];
            for (int i = 0; i < chords.size(); i++) {
                has[i] = !chords.get(i).articulations.isEmpty();
                chords.get(i).articulations.clear();
            }
            Bitmap plain = draw(line);
            for (int i = 0; i < chords.size(); i++) {
                if (!has[i]) continue;
                float x = line.getNoteStopRenderPositions().get(i), y = headY(line, chords.get(i), Mood.G);
                assertFalse("mark of chord " + marked, same(frame, plain, x, y - 6 * ls2, x + headWidth, y - ls2));
                marked++;
            }
        }
        assertEquals(7, marked);
    }

    @Test
    public void pedalLineRunsUnderItsNotesAndPedalMarksAreDrawn() {
        // The pedals demo: a pedal line from measure 1's first chord to measure 2's second, then
        // "Ped." at measure 3's first chord and "*" at measure 4's, all under the staff.
        SongEditingActivity editor = TestSongs.openDemoInEditor("Piano pedals").get();
        Score song = editor.getSong();
        List staves = editor.editState.staffViews;
        UIMusicStaff line = lineWith(staves, song.tracks.get(0).bars.get(0));
        float level = line.getLayoutParams().height - 10 * AppSettings.density;
        List<Float> xs = line.getNoteStopRenderPositions();
        Bitmap frame = draw(line);
        for (int i = 0; i < 4; i++) assertTrue("line under chord " + i, dark(frame, xs.get(i) + 3 * AppSettings.density, level));
        for (int measure = 2; measure < 4; measure++) {
            UIMusicStaff marks = lineWith(staves, song.tracks.get(0).bars.get(measure));
            float x = marks.getNoteStopRenderPositions().get(marks.getNoteStops().indexOf(song.tracks.get(0).bars.get(measure).notes.get(0)));
            float y = marks.getLayoutParams().height - 10 * AppSettings.density;
            assertTrue("mark in measure " + (measure + 1), hasDarkPixel(draw(marks), (int) x, (int) (y - 4 * AppSettings.density), (int) (x + 10 * AppSettings.density), (int) (y + 4 * AppSettings.density)));
        }
    }

    @Test
    public void secondVoicePedalLineRunsUnderItsOwnNotes() {
        // A whole C5 in voice 1 over four C4 quarters in voice 2, the pedal down from the first
        // quarter to the third.
        Chord[] chords = {TestSongs.newChord(NoteType.WHOLE, 14), TestSongs.newChord(NoteType.QUARTER, 7),
                TestSongs.newChord(NoteType.QUARTER, 7), TestSongs.newChord(NoteType.QUARTER, 7), TestSongs.newChord(NoteType.QUARTER, 7)};
        for (int i = 1; i < 5; i++) chords[i].layer = 2;
        chords[1].pedal = app.model.PedalType.PEDAL_LINE_START;
        chords[3].pedal = app.model.PedalType.PEDAL_LINE_STOP;
        UIMusicStaff line = lineOf(chords);
        float level = line.getLayoutParams().height - 10 * AppSettings.density;
        Bitmap frame = draw(line);
        for (int i = 0; i < 3; i++) assertTrue("line under quarter " + i, dark(frame, line.noteStopRenderPositions2.get(i) + 3 * AppSettings.density, level));
    }

    @Test
    public void drumTieBetweenTwoPiecesStandsAtTheirStaffLine() {
        // A drum staff: a quarter on piece 12, then one on piece 23 tied to it; both sit on staff
        // line 0, at the bottom line. Drawn with and without the tie, the tie's ink lies near there.
        Bitmap[] frames = new Bitmap[2];
        UIMusicStaff line = null;
        for (int tied = 0; tied < 2; tied++) {
            Score song = TestSongs.newSong("Drum Tie", 100, KeySignature.NO_ACCIDENTALS, 4);
            TestSongs.setFreeVersionFormat(song);
            Measure measure = TestSongs.newMeasure(song, Mood.NEUTRAL);
            chord(measure, NoteType.QUARTER, 12);
            chord(measure, NoteType.QUARTER, 23).slurred = tied == 1;
            chord(measure, NoteType.HALF, 12);
            Staff drums = TestSongs.newStaff(Instrument.DRUM, Mood.NEUTRAL, KeySignature.NO_ACCIDENTALS, "Drums", "Drums");
            drums.bars.add(measure);
            song.tracks.add(drums);
            line = (UIMusicStaff) openInEditor(song).editState.staffViews.get(0);
            frames[tied] = draw(line);
        }
        List<Float> xs = line.getNoteStopRenderPositions();
        int top = frames[0].getHeight(), bottom = -1;
        for (int x = (int) (xs.get(0) + 13 * AppSettings.density); x < xs.get(1) - 3 * AppSettings.density; x++) {
            for (int y = 0; y < frames[0].getHeight(); y++) {
                if (frames[0].getPixel(x, y) != frames[1].getPixel(x, y)) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        float lineY = line.getLineYForStep(0);
        assertTrue("tie from " + top + " to " + bottom + ", line at " + lineY, bottom >= 0 && top > lineY - 4 * line.lineSpacing2 && bottom < lineY + line.lineSpacing2);
    }

    @Test
    public void keyChangeBackToNoSignsAtALineStartDrawsNaturals() {
        // song() in D major for measure 1, back to C at measure 2, which opens the second line:
        // after its clef stand naturals where the sharps of F and C stood.
        Score song = song();
        for (Staff staff : song.tracks) staff.bars.get(0).accidentals = KeySignature.TWO_SHARPS;
        UIMusicStaff line = secondLine(song);
        float ls2 = line.lineSpacing2, top = line.getStaffYTop(), signs = 2 * AppSettings.density + 7 * ls2;
        Bitmap frame = draw(line);
        assertTrue(hasDarkPixel(frame, (int) signs, (int) (top + 0.4f * ls2), (int) (signs + 2 * ls2), (int) (top + 1.6f * ls2)));
        assertTrue(hasDarkPixel(frame, (int) (signs + 2.2f * ls2), (int) (top + 2.4f * ls2), (int) (signs + 4.2f * ls2), (int) (top + 3.6f * ls2)));
        // The notes start after them.
        assertTrue(line.getNoteStopRenderPositions().get(0) > signs + 4.4f * ls2);
    }

    @Test
    public void jumpMarksAreDrawnAboveTheirMeasures() {
        // A segno on measure 1 and "D.C al Fine" on measure 2, on every staff as the measure screen sets them.
        Score song = song();
        for (Staff staff : song.tracks) {
            staff.bars.get(0).beats = 2;
            staff.bars.get(1).beats = 8;
        }
        List plain = openInEditor(song()).editState.staffViews;
        List staves = openInEditor(song).editState.staffViews;
        UIMusicStaff second = (UIMusicStaff) staves.get(2);
        // Each line's top staff drawn without and with the marks: they differ above the staff only.
        Bitmap[][] frames = new Bitmap[2][];
        for (int line = 0; line < 2; line++) {
            frames[line] = new Bitmap[] {draw((View) plain.get(2 * line)), draw((View) staves.get(2 * line))};
            for (int y = (int) second.getStaffYTop() - 1; y < frames[line][0].getHeight(); y++) {
                for (int x = 0; x < frames[line][0].getWidth(); x++) assertEquals(frames[line][0].getPixel(x, y), frames[line][1].getPixel(x, y));
            }
        }
        // The sign after the clef; the text ending at the measure's end.
        float unit = AppSettings.density;
        int signX = firstDifference(frames[0][0], frames[0][1]);
        assertTrue("sign at " + signX, signX >= 25 * unit && signX < 40 * unit);
        float end = second.getMeasureStartRenderPositions().get(1);
        assertTrue(hasDarkPixel(frames[1][1], (int) (end - 12 * unit), 0, (int) end, (int) second.getStaffYTop() - 1));
    }

    /** One treble staff in E major of two measures of quarters E4 to A4; a segno on measure 1, whose first chord is "Cm"; "D.C al Fine" on measure 2, whose last chord is "E". */
    private static Score jumpSong(boolean marked) {
        Score song = TestSongs.newSong("Jumps", 100, KeySignature.FOUR_SHARPS, 4);
        TestSongs.setFreeVersionFormat(song);
        Staff staff = staff(song, Mood.G, "Melody");
        staff.keySignature = KeySignature.FOUR_SHARPS;
        for (int m = 0; m < 2; m++) {
            Measure measure = TestSongs.newMeasure(song, Mood.G);
            for (int i = 0; i < 4; i++) chord(measure, NoteType.QUARTER, 9 + i);
            measure.beats = marked ? 2 + 6 * m : 1;
            measure.notes.get(3 * m).extras = new ChordSymbol();
            measure.notes.get(3 * m).extras.rootStep = m == 0 ? "C" : "E";
            measure.notes.get(3 * m).extras.typeId = m == 0 ? 2 : 1;
            staff.bars.add(measure);
        }
        return song;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void jumpMarksStandClearOfTheKeySignatureChordNamesNotesAndMarking() {
        // Measure 1 holds the marking "cresc. poco a poco" over its first note, whose name "Cm"
        // goes to the second, drawn without and with a coda sign in place of the segno.
        Score[] songs = {jumpSong(false), jumpSong(true)};
        for (Score song : songs) {
            List<Chord> notes = song.tracks.get(0).bars.get(0).notes;
            song.tracks.get(0).bars.get(0).title = "cresc. poco a poco";
            notes.get(1).extras = notes.get(0).extras;
            notes.get(0).extras = null;
        }
        songs[1].tracks.get(0).bars.get(0).beats = 3;
        List plainLines = openInEditor(songs[0]).editState.staffViews;
        ScoreLayout layout = openInEditor(songs[1]).editState;
        // A line a measure: the coda sign's, then the text's.
        for (int l = 0; l < 2; l++) {
            Bitmap plain = draw((View) plainLines.get(l));
            UIMusicStaff line = (UIMusicStaff) layout.staffViews.get(l);
            Bitmap marked = draw(line);
            int changed = 0;
            for (int x = 1; x < plain.getWidth() - 1; x++) {
                for (int y = 1; y < line.getStaffYTop(); y++) {
                    if (plain.getPixel(x, y) == marked.getPixel(x, y)) continue;
                    changed++;
                    // Its ink touches none of the sharps, notes and marking, nor the chord names over them.
                    for (int n = 0; n < 9; n++) assertFalse("at " + x + "," + y, dark(plain, x - 1 + n % 3, y - 1 + n / 3));
                    for (Chord chord : line.getNoteStops()) {
                        View name = (View) layout.dynamicByStaffMap.get(chord);
                        if (name == null) continue;
                        int left = name.getLeft() - line.getLeft(), top = name.getTop() - line.getTop();
                        assertFalse("at " + x + "," + y, x >= left && x < left + name.getWidth() && y >= top && y < top + name.getHeight());
                    }
                }
            }
            assertTrue(changed > 0);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void jumpTextAndMarkingStandClearOfTheChordNamesAndEachOther() {
        // jumpSong's measure 1, each quarter named "B7" at the chord size 18, drawn plain, with the
        // marking "poco rit.", then with "D.S al Coda" too, which has no room beside the names: it
        // stands above them at its full size, in the room the line grows for it; each text added
        // touches none of the ink drawn before it nor the names' boxes, within its measure.
        Bitmap[] frames = new Bitmap[3];
        int[] tops = new int[3];
        UIMusicStaff line = null;
        ScoreLayout layout = null;
        for (int step = 0; step < 3; step++) {
            Score song = jumpSong(false);
            Measure measure = song.tracks.get(0).bars.get(0);
            song.format.top = 18;
            for (Chord chord : measure.notes) {
                chord.extras = new ChordSymbol();
                chord.extras.rootStep = "B";
                chord.extras.typeId = 5;
            }
            measure.title = step > 0 ? "poco rit." : null;
            measure.beats = step > 1 ? 11 : 1;
            SongEditingActivity editor = openInEditor(song);
            layout = editor.editState;
            line = (UIMusicStaff) layout.staffViews.get(0);
            frames[step] = draw(editor.measureAddLayer);
            tops[step] = line.getTop();
        }
        float end = line.getLeft() + line.getMeasureStartRenderPositions().get(1);
        for (int step = 1; step < 3; step++) {
            int changed = 0, left = Integer.MAX_VALUE, right = 0, moved = tops[step] - tops[step - 1];
            for (int x = line.getLeft() + 1; x < line.getRight(); x++) {
                for (int y = 1; y < line.getTop() + line.getStaffYTop(); y++) {
                    // The line and what is drawn with it stand as far lower as its room grew.
                    if (!dark(frames[step], x, y) || y - moved > 1 && dark(frames[step - 1], x, y - moved)) continue;
                    changed++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    assertTrue("at " + x + "," + y, x < end);
                    for (int n = 0; n < 3; n++) assertFalse("at " + x + "," + y, y - moved > 1 && dark(frames[step - 1], x - 1 + n, y - moved));
                    for (Chord chord : line.getNoteStops()) {
                        View name = (View) layout.dynamicByStaffMap.get(chord);
                        assertFalse("at " + x + "," + y, x >= name.getLeft() && x < name.getRight() && y >= name.getTop() && y < name.getBottom());
                    }
                }
            }
            assertTrue(changed > 0);
            if (step == 2) {
                float size = NotationFontMetrics.spaceWidthForSize(line.getSongFormat().height);
                assertEquals(AppUtils.measureTextWidth("D.S al Coda", NotationFontMetrics.getInstance().getCarlitoForStyle(true, false), size), right - left, size / 2);
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aRaisedJumpTextGetsRoomAboveItsLineOnEveryLine() {
        // Chord size 18, staff 8: a 3/4 song in B flat, two measures a line, a minor chord named on
        // every beat. "D.S al Fine" in measure 1, or "D.S al Coda" in measure 3, which opens line 2,
        // has no room beside the names, after the clef and key, and stands above them: opened from
        // the saved song, its line stands lower than without it by the text's height at least, and
        // the text is drawn whole, below the screen's top and at its full width.
        SongEditingActivity plain = openInEditor(raisedSong(-1, 1));
        Bitmap before = draw(plain.measureAddLayer);
        int[][] marks = {{0, 9}, {2, 11}};
        for (int[] mark : marks) {
            SongEditingActivity editor = openInEditor(raisedSong(mark[0], mark[1]));
            Bitmap frame = draw(editor.measureAddLayer);
            UIMusicStaff line = (UIMusicStaff) editor.editState.staffViews.get(mark[0] / 2);
            UIMusicStaff above = mark[0] > 0 ? (UIMusicStaff) editor.editState.staffViews.get(0) : null;
            int moved = line.getTop() - ((View) plain.editState.staffViews.get(mark[0] / 2)).getTop();
            int from = above == null ? 1 : above.getTop() + (int) (above.getStaffYBottom() + 2 * above.lineSpacing2);
            int top = Integer.MAX_VALUE, bottom = 0, left = Integer.MAX_VALUE, right = 0;
            for (int x = line.getLeft() + 1; x < line.getRight(); x++) {
                for (int y = from; y < line.getTop() + line.getStaffYTop(); y++) {
                    if (!dark(frame, x, y) || y - moved > 1 && dark(before, x, y - moved)) continue;
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            float size = NotationFontMetrics.spaceWidthForSize(line.getSongFormat().height);
            String text = mark[1] == 9 ? "D.S al Fine" : "D.S al Coda";
            assertTrue("top " + top, top > 1);
            assertTrue("moved " + moved + ", text " + top + ".." + bottom, moved >= bottom - top);
            assertEquals(AppUtils.measureTextWidth(text, NotationFontMetrics.getInstance().getCarlitoForStyle(true, false), size), right - left, size / 2);
        }
    }

    /** Chord size 18, staff 8: a 3/4 song in B flat of six measures of quarters, each named, measure markOn holding the jump mark. */
    private static Score raisedSong(int markOn, int mark) {
        Score song = TestSongs.newSong("Raised", 100, KeySignature.TWO_FLATS, 3);
        TestSongs.setFreeVersionFormat(song);
        song.format.top = 18;
        song.format.height = 8;
        Staff staff = staff(song, Mood.G, "Melody");
        staff.keySignature = KeySignature.TWO_FLATS;
        for (int m = 0; m < 6; m++) {
            Measure measure = TestSongs.newMeasure(song, Mood.G);
            for (int i = 0; i < 3; i++) {
                chord(measure, NoteType.QUARTER, 9 + i).extras = new ChordSymbol();
                measure.notes.get(i).extras.rootStep = "EADG".substring((m + i) % 4, (m + i) % 4 + 1);
                measure.notes.get(i).extras.typeId = 2;
            }
            measure.beats = m == markOn ? mark : 1;
            staff.bars.add(measure);
        }
        return song;
    }

    @Test
    public void markingAndRehearsalMarkStandAboveTheirMeasure() {
        Score song = song();
        song.tracks.get(0).bars.get(0).title = "dolce";
        song.tracks.get(0).bars.get(0).lyric = "A";
        Bitmap frame = draw((UIMusicStaff) openInEditor(song).editState.staffViews.get(0));
        float unit = AppSettings.density;
        // The framed "A" at the measure's start, "dolce" after it, both above the clef.
        assertTrue(hasDarkPixel(frame, 0, (int) (2 * unit), (int) (16 * unit), (int) (16 * unit)));
        assertTrue(hasDarkPixel(frame, (int) (22 * unit), (int) (6 * unit), (int) (45 * unit), (int) (18 * unit)));
    }

    @Test
    public void markingStandsClearOfTheChordName() {
        // "dolce" on measure 2, which opens the second line, whose first chord is named "Am".
        Score song = song();
        Measure measure = song.tracks.get(0).bars.get(1);
        measure.title = "dolce";
        measure.notes.get(0).extras = new ChordSymbol();
        measure.notes.get(0).extras.rootStep = "A";
        measure.notes.get(0).extras.typeId = 2;
        ScoreLayout layout = openInEditor(song).editState;
        UIMusicStaff line = (UIMusicStaff) layout.staffViews.get(2);
        View name = (View) layout.dynamicByStaffMap.get(line.getNoteStops().get(0));
        int left = name.getLeft() - line.getLeft(), top = name.getTop() - line.getTop();
        assertFalse(hasDarkPixel(draw(line), left, top, left + name.getWidth(), Math.min(top + name.getHeight(), (int) line.getStaffYTop() - 1)));
    }

    @Test
    public void secondVoiceChordNamesStandOverTheirNotes() {
        // Measure 2 of the treble with a second voice: "G" over its half, "Am" over its quarter,
        // under the first voice's E5s, whose stems go up.
        Score song = song();
        song.tracks.get(0).stemsUp = true;
        Measure measure = song.tracks.get(0).bars.get(1);
        for (int i = 0; i < 2; i++) measure.notes.get(i).notes.get(0).pitch = 16;
        String[] names = {"G", "Am"};
        for (int i = 0; i < 2; i++) {
            Chord chord = TestSongs.newChord(i == 0 ? NoteType.HALF : NoteType.QUARTER, 5 + i);
            chord.layer = 2;
            chord.bar = measure;
            chord.extras = new ChordSymbol();
            chord.extras.rootStep = names[i].substring(0, 1);
            chord.extras.typeId = i * 2;
            measure.auxNotes.add(chord);
        }
        ScoreLayout layout = openInEditor(song).editState;
        UIMusicStaff line = (UIMusicStaff) layout.staffViews.get(2);
        for (int i = 0; i < 2; i++) {
            TextView name = (TextView) layout.dynamicByStaffMap.get(line.getNoteStops2().get(i));
            assertEquals(names[i], name.getText().toString());
            assertEquals(at(line).x + line.getNoteStopRenderPositions2().get(i), at(name).x, 10 * AppSettings.density);
            assertTrue(at(name).y < at(line).y + line.getStaffYTop());
            // The name's ink stands above the stems: none of the staff's ink in its box.
            Rect ink = new Rect();
            name.getPaint().getTextBounds(names[i], 0, names[i].length(), ink);
            ink.offset(name.getLeft() - line.getLeft(), name.getTop() + name.getBaseline() - line.getTop());
            assertFalse(ink.toString(), hasDarkPixel(draw(line), ink.left, Math.max(ink.top, 0), ink.right, ink.bottom + 2));
        }
    }

    @Test
    public void octaveSignsStandClearOfTheChordNameNotesAndLyrics() {
        // Measure 2, which opens the second line, its first chord named "C": played an octave
        // higher; then, at the staff height 75, its first note a C4 sung "low", an octave lower.
        for (int lower = 0; lower < 2; lower++) {
            Score song = song();
            song.format.baseline = lower == 1 ? 75 : 90;
            Chord first = song.tracks.get(0).bars.get(1).notes.get(0);
            first.extras = new ChordSymbol();
            first.extras.rootStep = "C";
            first.notes.get(0).pitch = (byte) (lower == 1 ? 7 : 12);
            first.lyrics.add("low");
            Bitmap plain = draw(secondLine(song));
            for (Object chord : song.tracks.get(0).bars.get(1).notes) ((Chord) chord).octaveSign = lower == 1 ? OctaveSign.O8VB : OctaveSign.O8VA;
            ScoreLayout layout = openInEditor(song).editState;
            UIMusicStaff line = (UIMusicStaff) layout.staffViews.get(2);
            Bitmap signed = draw(line);
            first = line.getNoteStops().get(0);
            View near = lower == 1 ? (View) ((List) layout.editTextsByKey.get(first)).get(0) : (View) layout.dynamicByStaffMap.get(first);
            int left = near.getLeft() - line.getLeft(), top = near.getTop() - line.getTop(), changed = 0;
            for (int x = 1; x < plain.getWidth() - 1; x++) {
                for (int y = 1; y < plain.getHeight() - 1; y++) {
                    if (plain.getPixel(x, y) == signed.getPixel(x, y)) continue;
                    changed++;
                    assertFalse("at " + x + "," + y, x >= left && x < left + near.getWidth() && y >= top && y < top + near.getHeight());
                    if (lower == 1) for (int n = 0; n < 9; n++) assertFalse("at " + x + "," + y, dark(plain, x - 1 + n % 3, y - 1 + n / 3));
                }
            }
            assertTrue(changed > 0);
        }
    }

    @Test
    public void octaveSignsAndTheChordNamesOverThemGetRoomAboveTheirLine() {
        // Measure 1's beamed G4-C5 eighths, named "C", and measure 2's F5 and A5 on the next line,
        // named "G", an octave higher: each name's ink stands in the editor, clear of all other
        // ink (the sign and beam under it), and the second below the line above.
        Score song = song();
        List<Chord> first = song.tracks.get(0).bars.get(0).notes, second = song.tracks.get(0).bars.get(1).notes;
        for (int i = 0; i < 4; i++) first.get(i).octaveSign = OctaveSign.O8VA;
        for (int i = 0; i < 2; i++) {
            second.get(i).notes.get(0).pitch = (byte) (17 + 2 * i);
            second.get(i).octaveSign = OctaveSign.O8VA;
        }
        second.get(1).slurred = false;
        second.get(0).extras = new ChordSymbol();
        second.get(0).extras.rootStep = "G";
        SongEditingActivity editor = openInEditor(song);
        ScoreLayout layout = editor.editState;
        TextView[] names = new TextView[2];
        for (int i = 0; i < 2; i++) {
            names[i] = (TextView) layout.dynamicByStaffMap.get(((UIMusicStaff) layout.staffViews.get(2 * i)).getNoteStops().get(0));
            names[i].setVisibility(View.INVISIBLE);
        }
        Bitmap others = draw(editor.measureAddLayer);
        View bass = (View) layout.staffViews.get(1);
        for (int i = 0; i < 2; i++) {
            Rect ink = new Rect();
            names[i].getPaint().getTextBounds(names[i].getText().toString(), 0, names[i].length(), ink);
            ink.offset(names[i].getLeft(), names[i].getTop() + names[i].getBaseline());
            assertTrue(ink + " under " + at(bass), ink.top >= (i == 0 ? 0 : at(bass).y + at(bass).height));
            assertFalse(ink.toString(), hasDarkPixel(others, ink.left - 1, ink.top - 2, ink.right + 1, ink.bottom + 2));
        }
    }

    @Test
    public void chordNameOverHighNotesShowsWhole() {
        // The chord name "C" over measure 1's beamed eighths, raised three octaves.
        Score song = song();
        for (int i = 0; i < 4; i++) song.tracks.get(0).bars.get(0).notes.get(i).notes.get(0).pitch += 21;
        ScoreLayout layout = openInEditor(song).editState;
        TextView chordName = (TextView) layout.dynamicByStaffMap.get(((UIMusicStaff) layout.staffViews.get(0)).getNoteStops().get(0));
        assertTrue(at(chordName).y >= 0);
    }

    @Test
    public void chordNamesStandAboveTheHighHeadsUnderThem() {
        // Chord size 18 and staff size 8; measure 2 of the treble opens with the quarters B5 and
        // C6, their stems down, named "G7" and "C": each name's ink ends above its head's top.
        Score song = song();
        song.format.top = 18;
        song.format.height = 8;
        Measure measure = song.tracks.get(0).bars.get(1);
        measure.notes.clear();
        String[] names = {"G7", "C"};
        for (int i = 0; i < 2; i++) {
            Chord chord = chord(measure, NoteType.QUARTER, 20 + i);
            chord.extras = new ChordSymbol();
            chord.extras.rootStep = names[i].substring(0, 1);
            chord.extras.typeId = 5 - 4 * i;
        }
        chord(measure, NoteType.HALF, 14);
        SongEditingActivity editor = openInEditor(song);
        ScoreLayout layout = editor.editState;
        measure = editor.getSong().tracks.get(0).bars.get(1);
        UIMusicStaff line = lineWith(layout.staffViews, measure);
        for (int i = 0; i < 2; i++) ((View) layout.dynamicByStaffMap.get(measure.notes.get(i))).setVisibility(View.INVISIBLE);
        Bitmap others = draw(editor.measureAddLayer);
        for (int i = 0; i < 2; i++) {
            TextView name = (TextView) layout.dynamicByStaffMap.get(measure.notes.get(i));
            assertEquals(names[i], name.getText().toString());
            Rect ink = new Rect();
            name.getPaint().getTextBounds(names[i], 0, names[i].length(), ink);
            ink.offset(name.getLeft(), name.getTop() + name.getBaseline());
            // The head's top: the first row over its centre that isn't drawn dark.
            int x = at(line).x + (int) (line.getNoteStopX(measure.notes.get(i)) + NotationFontMetrics.gapWidthForSize(editor.getSong().format.height) / 2);
            int top = at(line).y + (int) pitchY(line, 20 + i);
            while (Color.red(others.getPixel(x, top - 1)) < 160 && Color.alpha(others.getPixel(x, top - 1)) > 0) top--;
            assertTrue(ink + " over the head's top at " + top, ink.bottom < top);
        }
    }

    @Test
    public void zoomButtonsScaleTheStaves() {
        SongEditingActivity editor = openInEditor(song());
        UIMusicStaff top = (UIMusicStaff) editor.editState.staffViews.get(0);
        float height = top.getStaffYBottom() - top.getStaffYTop();
        View zoomBar = editor.findViewById(com.sc.scorecreator.R.id.zoomBar);
        float in = 60 * SongEditingActivity.density;
        zoomBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, in, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        top = (UIMusicStaff) editor.editState.staffViews.get(0);
        assertEquals(height * SongEditingActivity.zoomFactors[4], top.getStaffYBottom() - top.getStaffYTop(), 0.01f);
        for (int i = 0; i < 2; i++) {
            zoomBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        top = (UIMusicStaff) editor.editState.staffViews.get(0);
        assertEquals(height * SongEditingActivity.zoomFactors[2], top.getStaffYBottom() - top.getStaffYTop(), 0.01f);

        // Zoom is a view setting: an edit (the quick bar's up key on a note), its undo and its
        // redo leave the file's sizes as the song had them.
        TestSongs.tapFirstChord(editor, 0);
        View up = editor.findViewById(com.sc.scorecreator.R.id.quickEditBar);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1, editor.editState.undoStack.size());
        for (int i = 0; i < 2; i++) {
            if (i == 0) editor.btnUndoPressed(null); else editor.btnRedoPressed(null);
            ScoreRect saved = SongLibrary.loadSong("Drawn Song", "Drawings").format;
            assertEquals(4, saved.height, 0f);
            assertEquals(90, saved.baseline, 0f);
            assertEquals(25, saved.bottom, 0f);
        }
    }

    /** Lyrics of size 18 at the staff height 75 grow down, below the staff, and the staff under them makes room. */
    @Test
    public void largerLyricsGrowBelowTheStaff() {
        Score song = song();
        song.format.left = 18;
        song.format.baseline = 75;
        ScoreLayout layout = openInEditor(song).editState;
        UIMusicStaff top = (UIMusicStaff) layout.staffViews.get(0);
        EditText lyric = (EditText) ((List) layout.editTextsByKey.get(top.getNoteStops().get(0))).get(0);
        assertTrue(at(lyric).y + " under " + (at(top).y + top.getStaffYBottom()), at(lyric).y >= at(top).y + top.getStaffYBottom());
        assertTrue(at(lyric).y + at(lyric).height <= at((View) layout.staffViews.get(1)).y);
    }

    /**
     * At chord size 18, staff size 8, a C4 sung in two verses over the bass's whole note two ledger lines up: the
     * staff under it starts below the second verse, and the head and its ledger lines too.
     */
    @Test
    public void roomUnderTheStaffGrowsWithItsLyricRows() {
        Score song = song();
        song.format.top = 18;
        song.format.height = 8;
        Chord first = song.tracks.get(0).bars.get(0).notes.get(0);
        first.notes.get(0).pitch = 7;
        first.lyrics.add("gulls");
        song.tracks.get(1).bars.get(0).notes.get(0).notes.get(0).pitch = 23;
        SongEditingActivity editor = openInEditor(song);
        ScoreLayout layout = editor.editState;
        List verses = (List) layout.editTextsByKey.get(((UIMusicStaff) layout.staffViews.get(0)).getNoteStops().get(0));
        EditText verse2 = (EditText) verses.get(1);
        assertTrue(at(verse2).y + at(verse2).height + " over " + at((View) layout.staffViews.get(1)).y, at(verse2).y + at(verse2).height <= at((View) layout.staffViews.get(1)).y);
        for (Object verse : verses) ((View) verse).setVisibility(View.INVISIBLE);
        assertFalse(hasDarkPixel(draw(editor.measureAddLayer), at(verse2).x, at(verse2).y, at(verse2).x + at(verse2).width, at(verse2).y + at(verse2).height));
    }

    /**
     * At the staff height 75, a second voice's C4 quarter under "la0" and its A3 and B3 eighths
     * under measure 2's half note: the stems and beam under the staff show whole, over the lyric.
     */
    @Test
    public void secondVoiceUnderTheStaffShowsWholeOverTheLyrics() {
        Score song = song();
        song.format.baseline = 75;
        for (int i = 0; i < 3; i++) {
            Measure measure = song.tracks.get(0).bars.get(i / 2);
            Chord chord = TestSongs.newChord(i == 0 ? NoteType.QUARTER : NoteType.EIGHTH, i == 0 ? 7 : 4 + i);
            chord.layer = 2;
            chord.bar = measure;
            measure.auxNotes.add(chord);
        }
        ScoreLayout layout = openInEditor(song).editState;
        for (int line = 0; line < 2; line++) {
            UIMusicStaff staff = (UIMusicStaff) layout.staffViews.get(2 * line);
            List<Float> xs = staff.getNoteStopRenderPositions2();
            Bitmap frame = Bitmap.createBitmap(staff.getWidth(), 2 * at(staff).height, Bitmap.Config.ARGB_8888);
            staff.draw(new Canvas(frame));
            int bottom = 0;
            for (int x = xs.get(0).intValue() - 2; x < xs.get(xs.size() - 1) + NotationFontMetrics.gapWidthForSize(4); x++) {
                for (int y = frame.getHeight() - 1; y > bottom; y--) {
                    if (Color.alpha(frame.getPixel(x, y)) > 128) bottom = y;
                }
            }
            assertTrue(bottom + " in " + at(staff).height, bottom > staff.getStaffYBottom() + 6 * staff.lineSpacing2 && bottom < at(staff).height);
            if (line == 0) {
                EditText lyric = (EditText) ((List) layout.editTextsByKey.get(staff.getNoteStops().get(0))).get(0);
                assertTrue(at(lyric).y + " under " + bottom, at(lyric).y > at(staff).y + bottom);
            }
        }
    }

    @Test
    public void dynamicsStandClearOfTheLyricsAndTheNotes() {
        // At the staff height 75, "Sun" on a staccato E4 with "mf" and "Rain" on a staccato C4 with "f".
        Score song = song();
        song.format.baseline = 75;
        List<Chord> chords = song.tracks.get(0).bars.get(0).notes;
        for (int i = 0; i < 2; i++) {
            Chord chord = chords.get(i);
            chord.notes.get(0).pitch = (byte) (i == 0 ? 9 : 7);
            chord.articulations.add(Articulation2.STACCATO);
            chord.dynamics = i == 0 ? DynamicsLevel.MF : DynamicsLevel.F;
            chord.lyrics.set(0, i == 0 ? "Sun" : "Rain");
        }
        ScoreLayout layout = openInEditor(song).editState;
        UIMusicStaff staff = (UIMusicStaff) layout.staffViews.get(0);
        float headWidth = NotationFontMetrics.gapWidthForSize(song.format.height);
        for (int i = 0; i < 2; i++) {
            Chord chord = staff.getNoteStops().get(i);
            float inkBottom = at(staff).y + staff.inkBottom(chord);
            TextView dynamic = (TextView) layout.accidentalViews.get(chord);
            EditText lyric = (EditText) ((List) layout.editTextsByKey.get(chord)).get(0);
            Rect ink = new Rect();
            dynamic.getPaint().getTextBounds(dynamic.getText().toString(), 0, dynamic.length(), ink);
            ink.offset(dynamic.getLeft(), dynamic.getTop() + dynamic.getBaseline());
            // The lyric box under the dot and head; the dynamic over the box, under or right of the head, its ledger line and dot.
            assertTrue(at(lyric).y + " under " + inkBottom, at(lyric).y >= inkBottom);
            assertTrue(ink + " over " + at(lyric).y, ink.bottom <= at(lyric).y);
            assertTrue(ink + " clear of " + inkBottom, ink.top >= inkBottom || ink.left >= at(staff).x + staff.getNoteStopRenderPositions().get(i) + headWidth);
        }
    }

    /** Lyrics of size 15 get fields as high as their line, so they show whole. */
    @Test
    public void largerLyricsFitTheirFields() {
        Score song = song();
        song.format.left = 15;
        ScoreLayout layout = openInEditor(song).editState;
        EditText lyric = (EditText) ((List) layout.editTextsByKey.get(((UIMusicStaff) layout.staffViews.get(0)).getNoteStops().get(0))).get(0);
        lyric.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(lyric.getMeasuredHeight() + " > " + at(lyric).height, lyric.getMeasuredHeight() <= at(lyric).height);
    }
}
