package com.sc.scorecreator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.PopupMenu;

import app.loops.SongLibrary;
import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.Staff;
import app.ui3.AppSettings;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.android.controller.ActivityController;

/** Setup the tests share: songs built from staves, measures and chords, saved to the Songs folder and opened in the editor. */
public final class TestSongs {

    private TestSongs() {
    }

    /** Runs what is waiting on the main looper. */
    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A song without staves, of version 4.3, with the given tempo, key and beats (quarter notes) per measure. */
    public static Score newSong(String name, int tempo, KeySignature key, int beatsPerMeasure) {
        Score song = new Score();
        song.name = name;
        song.version = "4.3";
        song.tempo = (short) tempo;
        song.accidentals = key;
        song.timeSignature = new Duration((byte) beatsPerMeasure, (byte) 4);
        song.format = new ScoreRect();
        song.format.style = song.timeSignature;
        return song;
    }

    /** Gives the song the sizes the new-song screen gives an unlicensed user's song. */
    public static void setFreeVersionFormat(Score song) {
        song.format.left = 9;
        song.format.top = 10;
        song.format.bottom = 25;
        song.format.height = 4;
        song.format.baseline = 90;
    }

    /** A staff without measures, whose label and marking are the given ones. */
    public static Staff newStaff(Instrument instrument, Mood clef, KeySignature key, String label, String marking) {
        Staff staff = new Staff();
        staff.instrument = instrument;
        staff.clef = clef;
        staff.keySignature = key;
        staff.label = label;
        staff.marking = marking;
        return staff;
    }

    /** A chord of layer 1 with the given note value and pitches (none: a chord without notes). */
    public static Chord newChord(NoteType value, int... pitches) {
        Chord chord = new Chord();
        chord.layer = 1;
        chord.noteValue = value;
        for (int pitch : pitches) {
            chord.notes.add(new Note((byte) pitch));
        }
        return chord;
    }

    /** A measure in the song's time, key and width (its tempo) holding the given chords. */
    public static Measure newMeasure(Score song, Mood clef, Chord... chords) {
        Measure measure = new Measure();
        measure.timeSignature = song.timeSignature;
        measure.measureLength = song.timeSignature;
        measure.accidentals = song.accidentals;
        measure.staffType = clef;
        measure.width = song.tempo;
        for (Chord chord : chords) {
            measure.notes.add(chord);
            chord.bar = measure;
        }
        return measure;
    }

    /** A treble measure holding one whole note of the given pitch. */
    public static Measure newWholeNoteMeasure(Score song, int pitch) {
        return newMeasure(song, Mood.G, newChord(NoteType.WHOLE, pitch));
    }

    /** A 4/4 song at tempo 100 of one treble piano staff "Melody" with a whole note of each given pitch, a measure each. */
    public static Score newPianoMelodySong(String name, KeySignature key, int... pitches) {
        Score song = newSong(name, 100, key, 4);
        Staff staff = newStaff(Instrument.PIANO, Mood.G, key, "Melody", "Melody");
        for (int pitch : pitches) {
            staff.bars.add(newWholeNoteMeasure(song, pitch));
        }
        song.tracks.add(staff);
        return song;
    }

    /** A song of one treble piano staff, without label, whose one measure (of no set width) holds a whole rest. */
    public static Score newWholeRestSong(String name, int tempo, KeySignature key, int beatsPerMeasure) {
        Score song = newSong(name, tempo, key, beatsPerMeasure);
        Staff staff = newStaff(Instrument.PIANO, Mood.G, key, null, null);
        Measure measure = new Measure();
        measure.timeSignature = song.timeSignature;
        measure.measureLength = song.timeSignature;
        measure.accidentals = song.accidentals;
        measure.staffType = Mood.G;
        Chord rest = Chord.createRest();
        rest.layer = 1;
        rest.noteValue = NoteType.WHOLE;
        measure.notes.add(rest);
        rest.bar = measure;
        staff.bars.add(measure);
        song.tracks.add(staff);
        return song;
    }

    /** Starts the app's tab screen, which initialises the settings (Songs folder, preferences) as at app start, and saves the song in the folder. */
    public static void startAppAndSaveSong(Score song, String folder) {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().get();
        idleMainLooper();
        SongLibrary.getInstance().saveSong(song, folder, true);
    }

    /** Opens the saved song in the editor as the Songs tab's Open item does. */
    public static ActivityController<SongEditingActivity> openSavedSongInEditor(String folder, String songName) {
        AppSettings.setSelectedFolderName(folder);
        AppSettings.setSelectedSongName(songName);
        ActivityController<SongEditingActivity> controller = Robolectric.buildActivity(SongEditingActivity.class).setup().visible();
        idleMainLooper();
        return controller;
    }

    /** Saves the song in the folder at app start and opens it in the editor. */
    public static ActivityController<SongEditingActivity> saveSongAndOpenInEditor(Score song, String folder) {
        startAppAndSaveSong(song, folder);
        return openSavedSongInEditor(folder, song.name);
    }

    /** A device with the MIDI service and no MIDI device attached, as on a phone with nothing plugged in. */
    @SuppressWarnings("unchecked")
    public static void midiServiceWithoutDevices() throws Exception {
        Class<? extends android.os.IInterface> type =
                (Class<? extends android.os.IInterface>) Class.forName("android.media.midi.IMidiManager");
        android.os.Binder binder = new android.os.Binder();
        Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, methodArgs) -> {
                    Class<?> r = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    if (r.isArray()) return Array.newInstance(r.getComponentType(), 0);
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    return null;
                });
        ShadowServiceManager.addBinderService("midi", type, (android.os.IInterface) service);
    }

    /** Taps the staff on its first chord, as a finger on the note head. */
    public static void tapFirstChord(SongEditingActivity editor, int staff) {
        UIMusicStaff staffView = (UIMusicStaff) editor.staffViews.get(staff);
        Chord chord = (Chord) ((Measure) ((Staff) editor.getSong().tracks.get(staff)).bars.get(0)).notes.get(0);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) staffView.getLayoutParams();
        float x = params.x + staffView.getNoteStopX(chord) + 5;
        float y = params.y + params.height / 2f - editor.editorScroll.getScrollY();
        long time = SystemClock.uptimeMillis();
        editor.editorScroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.editorScroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        idleMainLooper();
    }

    /** Picks title from the open popup menu, as its listener receives it. */
    public static void pickMenuItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
