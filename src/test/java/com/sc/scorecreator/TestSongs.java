package com.sc.scorecreator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import app.score.SongsFragment;
import app.ui3.AppSettings;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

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

    /** A treble measure of four quarters, pitches 10 to 13, that ends a repeat. */
    public static Measure newRepeatEndMeasure(Score song) {
        Measure repeated = newMeasure(song, Mood.G, newChord(NoteType.QUARTER, 10),
                newChord(NoteType.QUARTER, 11), newChord(NoteType.QUARTER, 12), newChord(NoteType.QUARTER, 13));
        repeated.repeatEnd = true;
        return repeated;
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

    /** Starts the app, which puts its demo songs in the Songs folder, and opens the demo of that name in the editor. */
    public static ActivityController<SongEditingActivity> openDemoInEditor(String name) {
        SongLibrary.getInstance().songFiles.clear();
        ApplicationTabLayoutActivity tabs = Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().get();
        idleMainLooper();
        return openSavedSongInEditor(tabs.getString(R.string.demo_features), name);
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

    /** Opens the editor's menu behind the button and picks its item of that id, or of that title for items without one. */
    public static void pickMenuItem(SongEditingActivity editor, int button, Object item) {
        editor.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (item.equals(menu.getItem(i).getItemId()) || item.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Taps the staff's view near its left end, which makes it the editor's selected staff. */
    public static void tapStaff(SongEditingActivity editor, int staff) {
        View view = (View) editor.staffViews.get(staff);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        float x = params.x + 10;
        float y = params.y + params.height / 2f - editor.editorScroll.getScrollY();
        touchStaves(editor, x, y);
    }

    /** Taps the first staff just right of chord, as a finger on the note head. */
    public static void tapNote(SongEditingActivity editor, Chord chord) {
        tapChord(editor, 0, chord);
    }

    /** Taps the staff on its first chord, as a finger on the note head. */
    public static void tapFirstChord(SongEditingActivity editor, int staff) {
        tapChord(editor, staff, (Chord) ((Measure) ((Staff) editor.getSong().tracks.get(staff)).bars.get(0)).notes.get(0));
    }

    private static void tapChord(SongEditingActivity editor, int staff, Chord chord) {
        UIMusicStaff staffView = (UIMusicStaff) editor.staffViews.get(staff);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) staffView.getLayoutParams();
        float x = params.x + staffView.getNoteStopX(chord) + 5;
        float y = params.y + params.height / 2f - editor.editorScroll.getScrollY();
        touchStaves(editor, x, y);
    }

    /** A finger's tap at (x, y) on the editor's staves. */
    private static void touchStaves(SongEditingActivity editor, float x, float y) {
        long time = SystemClock.uptimeMillis();
        editor.editorScroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.editorScroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        idleMainLooper();
    }

    /** Starts the app, taps the saved song in the Songs tab and picks the item titled menuTitle
     *  (Export or e-mail) from its card menu; returns the export screen that the item starts. */
    public static ExportActivity openExportFromSongsTab(String folder, String songName, int menuTitle) {
        SongLibrary.getInstance().reloadSongs();
        ApplicationTabLayoutActivity tabs = Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        idleMainLooper();
        SongsFragment songs = SongsFragment.instance;
        ExpandableListView list = songs.songList;
        int group = songs.songNames.indexOf(folder);
        list.expandGroup(group);
        idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group,
                songs.songsByFolder.get(folder).indexOf(songName)));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = menuRow(popup.getContentView(), tabs.getString(menuTitle));
        if (item == null || !item.performClick()) throw new AssertionError("no menu item " + tabs.getString(menuTitle));
        idleMainLooper();
        Intent intent = shadowOf(tabs).getNextStartedActivityForResult().intent;
        shadowOf(tabs).clearNextStartedActivities();
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }

    /** Starts the Songs tab's e-mail export of the saved song in the file type at that position and
     *  returns the shared file, named fileName, once the export has finished. */
    public static File exportByEmail(String folder, String songName, int fileTypePosition, String fileName) throws Exception {
        // FileProvider keeps the roots it read for the whole process; each test has new folders.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ExportActivity export = openExportFromSongsTab(folder, songName, R.string.menu_email);
        export.fileNameInput.setText(fileName.substring(0, fileName.lastIndexOf('.')));
        export.fileTypeSpinner.setSelection(fileTypePosition);
        export.btnDonePressed(null);
        Intent shared = null;
        for (int i = 0; i < 100 && shared == null; i++) {
            Thread.sleep(100);
            idleMainLooper();
            shared = shadowOf(export).getNextStartedActivity();
        }
        if (shared == null) throw new AssertionError("nothing shared");
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
    }

    /** The 16-bit stereo WAV file's bytes, little-endian. */
    public static ByteBuffer wav(File file) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The largest sample of the WAV's frames from to to (end excluded). */
    public static int peak(ByteBuffer wav, int from, int to) {
        int peak = 0;
        for (int i = 44 + from * 4; i < 44 + to * 4; i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        return peak;
    }

    /** The clickable row of a card menu that shows the given title. */
    static View menuRow(View view, String title) {
        if (!(view instanceof ViewGroup)) return null;
        TextView t = view.findViewById(R.id.title);
        if (view.hasOnClickListeners() && t != null && title.contentEquals(t.getText())) return view;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuRow(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }
}
