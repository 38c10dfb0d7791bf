/*
 * Tests the new song screen under Robolectric by filling its fields, pressing Done and parsing the
 * written file back with SongFileUtils. The checks cover track count and instruments, the time and
 * pickup signatures, key, tempo, section markers and concert pitch. Helpers open the screen after
 * the tab activity, pick instruments from the grouped chooser list by group and child, and answer
 * the saved message so that the screen finishes. Setup turns on real spinner selection, so that
 * setSelection notifies listeners after layout, and teardown clears that property again. One test
 * checks the name and tempo refusals, and that a bad name writes no file.
 */
package com.sc.scorecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.model.Instrument;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Mood;
import app.model.Score;
import app.model.Staff;
import app.score.SongsFragment;
import app.ui3.AppSettings;
import music.Localization;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new song screen: Done writes a song file with the chosen instruments and time signature, or refuses a bad name. */
@RunWith(RobolectricTestRunner.class)
public class NewSongTest {
    /** Each test starts as a fresh process does: the first screen initialises the settings. */
    @Before
    public void resetSettings() {
        AppSettings.originalLanguageCode = null;
        // Spinners notify their listener once, after layout, as on a device (Robolectric's
        // default also calls it at once from setSelection, which the structure spinner's
        // "change from code" flag cannot tell apart).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinners() {
        // Clears the system property so that later test classes in the same JVM get Robolectric's
        // default spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1) in the view's coordinates, with no matching up event;
     * the callers expect the view to react to the down event alone. The event is recycled once
     * dispatch returns.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /** Opens the instrument chooser from a row's label and picks child `child` of group `group`. */
    private static void chooseInstrument(NewSongActivity activity, TextView label, int group, int child) {
        // The touch on the row label must open the chooser overlay, and the assertion stops the
        // test early if it does not.
        touch(label);
        assertEquals(View.VISIBLE, activity.instrumentChooserLayout.getVisibility());
        ExpandableListView list = activity.instrumentChooserList;
        list.expandGroup(group);
        // The list's flat position counts group headers and expanded children, so the group is
        // expanded first to make the child part of the flat list before its packed position is
        // converted.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        // Idling runs the click's posted work, so the label text and the chooser's visibility are
        // updated before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NewSongActivity openNewSongScreen() {
        // The tab activity is set up first because its start initialises the app settings that the
        // new song screen reads; the activity itself is not kept.
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup();
        NewSongActivity activity = Robolectric.buildActivity(NewSongActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static File songsFolder(String folder) {
        // Songs are stored under files/Songs/<folder>, and each song's file is named after the
        // song.
        return new File(AppSettings.appContext.getFilesDir(), "Songs/" + folder);
    }

    /** Presses Done, answers the saved message with OK (the screen closes) and reads the file back. */
    private static Score saveAndReadBack(NewSongActivity activity, String name) throws Exception {
        // The folder is read before saving because the file is later looked up in whatever folder
        // the spinner had selected.
        String folder = (String) activity.folderSpinner.getSelectedItem();
        activity.songNameEdit.setText(name);
        activity.btnDonePressed(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.new_song_message), shadowOf(dialog).getMessage().toString());
        // OK on the saved message closes the screen. If the name was refused, no file exists and
        // the FileReader below fails with FileNotFoundException.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        try (Reader in = new FileReader(new File(songsFolder(folder), name))) {
            return SongFileUtils.parseSong(in);
        }
    }

    /** Clicks the item with the given title in the card popup last shown. */
    private static void clickPopupItem(String title) {
        // Reads the application shadow's latest popup window, so this clicks in whichever popup
        // was shown last.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = findRowWithTitle(popup.getContentView(), title);
        assertNotNull("no menu item " + title, item);
        assertTrue(item.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first for a clickable ViewGroup whose R.id.title descendant shows the title.
     * findViewById also searches deeper descendants, so the first clickable group on the path with
     * a matching title below it wins. Null means that no row matched.
     */
    private static View findRowWithTitle(View view, String title) {
        if (view instanceof ViewGroup) {
            TextView t = view.findViewById(R.id.title);
            if (view.hasOnClickListeners() && t != null && title.contentEquals(t.getText())) {
                return view;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRowWithTitle(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void createsATwoInstrumentSongInThreeFour() throws Exception {
        // Started from the Songs tab's menu, as a user does.
        ActivityController<ApplicationTabLayoutActivity> tabs =
                Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        SongsFragment songsTab = SongsFragment.instance;
        // The Songs tab shows either a menu button or a new score button, and whichever is visible
        // opens the popup holding the create-new-song item.
        View menu = songsTab.menuButton.getVisibility() == View.VISIBLE ? songsTab.menuButton : songsTab.newScoreButton;
        assertTrue(menu.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        clickPopupItem(songsTab.getString(R.string.menu_create_new_song));
        // The started intent is read from the tab activity's shadow, and the new song screen is
        // built from it, as the system would start it.
        Intent started = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(NewSongActivity.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the tabs mirrors the tab activity going behind the new screen, so
        // that the later restart and resume can refresh its song list.
        tabs.pause().stop();
        NewSongActivity activity = Robolectric.buildActivity(NewSongActivity.class, started).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The default folder is whatever the spinner selects first; the test only needs one to
        // exist.
        String folder = (String) activity.folderSpinner.getSelectedItem();
        assertNotNull(folder);

        activity.songNameEdit.setText("Waltz For Two");
        // Two tracks: the second instrument row comes into view.
        assertTrue("track count spinner offers 2 tracks",
                activity.numOfTracksSpinner.getAdapter().getCount() >= 2);
        // Position p means p + 1 tracks (a later test uses position 29 to reveal row 30), so
        // position 1 selects two tracks.
        activity.numOfTracksSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.instrumentRow2.getVisibility());
        chooseInstrument(activity, activity.instrumentLabel1, 0, 0); // violin
        chooseInstrument(activity, activity.instrumentLabel2, 0, 2); // cello
        // 3/4: the "other" segment, numerator 3, denominator 4.
        touch(activity.otherTimeSigLabel);
        // The "other" segment shows the numeric spinners. Position 2 of each spinner maps to 3 and
        // 4, as the parsed signature below asserts.
        assertEquals(View.VISIBLE, activity.numericTimeSigLayout.getVisibility());
        activity.numeratorSpinner.setSelection(2);
        activity.denominatorSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();

        // Done writes the file before the user answers, so the file and the library entry are
        // checked while the saved message is still open.
        activity.btnDonePressed(null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.new_song_message),
                shadowOf(dialog).getMessage().toString());

        File file = new File(songsFolder(folder), "Waltz For Two");
        assertTrue(file.isFile());
        // SongLibrary's static songFiles map already lists the new name under its folder.
        List songs = (List) SongLibrary.getInstance().songFiles.get(folder);
        assertTrue(songs.contains("Waltz For Two"));

        Score song;
        try (Reader in = new FileReader(file)) {
            song = SongFileUtils.parseSong(in);
        }
        assertEquals(2, song.tracks.size());
        assertEquals(3, song.timeSignature.numerator);
        assertEquals(4, song.timeSignature.denominator);

        // OK on the message closes the screen; the new song is the current one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // AppSettings.currentSong is static and now refers to the new song.
        assertEquals("Waltz For Two", AppSettings.currentSong.name);
        // Back on the Songs tab, the list shows the new song.
        tabs.restart().resume();
        // The restart and resume bring the tab activity back to the front; the fragment instance
        // read earlier must then list the new song in songsByFolder.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((List) songsTab.songsByFolder.get(folder)).contains("Waltz For Two"));
    }

    @Test
    public void blankMeasuresAfterConfirmationWithAPickup() throws Exception {
        NewSongActivity activity = openNewSongScreen();
        String folder = (String) activity.folderSpinner.getSelectedItem();
        // Two tracks, the first being piano with two staves, so the saved song has three staves.
        activity.numOfTracksSpinner.setSelection(1);
        chooseInstrument(activity, activity.instrumentLabel1, 2, 0); // piano: two staves
        chooseInstrument(activity, activity.instrumentLabel2, 11, 0); // drums: a second layer of rests
        ((Spinner) activity.findViewById(R.id.cbStructure)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Structure position 1 shows the measure count box used for a song of blank measures.
        assertEquals(View.VISIBLE, activity.numOfMeasuresEdit.getVisibility());
        activity.numOfMeasuresEdit.setText("3");
        activity.pickupMeasureSwitch.setChecked(true);
        // The pickup is the first of the three measures, so the bar counts below are 1, 4 and 4
        // rather than 3 full measures after a pickup.
        activity.pickupNumeratorSpinner.setSelection(0); // a 1/4 pickup
        activity.songNameEdit.setText("Blank Bars");

        activity.btnDonePressed(null);
        // Done first asks for confirmation with the song_with_rest_measures_can_cause message, and
        // the file is written only after its positive button.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.song_with_rest_measures_can_cause), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Score song;
        try (Reader in = new FileReader(new File(songsFolder(folder), "Blank Bars"))) {
            song = SongFileUtils.parseSong(in);
        }
        // The pickup counts among the three measures: one quarter rest, then two of four.
        assertEquals(3, song.tracks.size());
        for (Object track : song.tracks) {
            List bars = ((Staff) track).bars;
            assertEquals(3, bars.size());
            // Worked count in the default 4/4: three measures were asked for and the pickup is one
            // of them, so one quarter rest, then four rests, then four rests.
            assertEquals(1, ((Measure) bars.get(0)).notes.size());
            assertEquals(4, ((Measure) bars.get(1)).notes.size());
            assertEquals(4, ((Measure) bars.get(2)).notes.size());
        }
        Staff drums = (Staff) song.tracks.get(2);
        assertEquals(Instrument.DRUM, drums.instrument);
        // The drum staff's second layer is checked in the third measure, a full one, where it
        // holds four rests.
        assertEquals(4, ((Measure) drums.bars.get(2)).auxNotes.size());
    }

    @Test
    public void commonAndCutTimeAndAPickupMeasureReachTheSavedSong() throws Exception {
        // Common time is the default choice.
        NewSongActivity activity = openNewSongScreen();
        // Only the first instrument needs choosing, since the track count spinner stays at one
        // track.
        chooseInstrument(activity, activity.instrumentLabel1, 0, 0);
        Score song = saveAndReadBack(activity, "In Common Time");
        assertEquals(4, song.timeSignature.numerator);
        assertEquals(4, song.timeSignature.denominator);
        // Common time reaches the file as 4/4 with dotted true; cut time below gives 2/2, also
        // with dotted true.
        assertTrue(song.timeSignature.dotted);
        assertFalse(song.usePickupMeasure);

        // Cut time with a 1/4 pickup measure.
        activity = openNewSongScreen();
        // A fresh screen is opened because saving finished the first one.
        chooseInstrument(activity, activity.instrumentLabel1, 0, 0);
        // After the "other" segment, the cut time touch must hide the numeric signature layout
        // again.
        touch(activity.otherTimeSigLabel);
        touch(activity.cutTimeLabel);
        assertEquals(View.GONE, activity.numericTimeSigLayout.getVisibility());
        activity.pickupMeasureSwitch.setChecked(true);
        assertEquals(View.VISIBLE, activity.pickupMeasureLayout.getVisibility());
        assertTrue(activity.pickupNumeratorSpinner.isEnabled());
        // Numerator position 0 and denominator position 2 are saved as a 1/4 pickup signature.
        activity.pickupNumeratorSpinner.setSelection(0);
        activity.pickupDenominatorSpinner.setSelection(2);
        song = saveAndReadBack(activity, "In Cut Time");
        assertEquals(2, song.timeSignature.numerator);
        assertEquals(2, song.timeSignature.denominator);
        assertTrue(song.timeSignature.dotted);
        assertTrue(song.usePickupMeasure);
        assertEquals(1, song.pickupTimeSignature.numerator);
        assertEquals(4, song.pickupTimeSignature.denominator);
    }

    @Test
    public void keyTapTempoAndTempoTextReachTheSavedSong() throws Exception {
        NewSongActivity activity = openNewSongScreen();
        chooseInstrument(activity, activity.instrumentLabel1, 0, 0);
        // Key position 9 is saved as Localization.KEY_SIGNATURES[9], so the spinner's order
        // follows that array.
        activity.keySignatureSpinner.setSelection(9);
        activity.extraInfoEdit.setText("for the school band");
        activity.composerNoteEdit.setText("J. Doe");

        // A tempo text fills both boxes and closes its chooser.
        activity.btnShowTempoTextsPressed(null);
        assertEquals(View.VISIBLE, activity.tempoTextChooserLayout.getVisibility());
        // Item 1 of the tempo text list fills the text box with TEMPO_NAMES[1] and the number box
        // with TEMPO_BPMS[1].
        activity.tempoTextChooserList.performItemClick(null, 1, 0);
        assertEquals(View.GONE, activity.tempoTextChooserLayout.getVisibility());
        assertEquals(Localization.TEMPO_NAMES[1], activity.tempoTextEdit.getText().toString());
        assertEquals(String.valueOf(Localization.TEMPO_BPMS[1]), activity.tempoEdit.getText().toString());

        // Three taps half a second apart give 120 beats a minute.
        View tapButton = activity.findViewById(R.id.btnTapTempo);
        // Worked number: the looper clock moves 500 ms between the three touches, which gives two
        // intervals of 0.5 s, and 60 / 0.5 is 120 beats a minute.
        for (int i = 0; i < 3; i++) {
            touch(tapButton);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("120", activity.tempoEdit.getText().toString());
        // The help dialog is left open; saveAndReadBack reads the latest dialog, which is by then
        // the saved message.
        activity.findViewById(R.id.btnTapTempoHelp).performClick();
        assertEquals(activity.getString(R.string.tap_tempo_help),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        Score song = saveAndReadBack(activity, "Tapped Tempo");
        assertEquals(Localization.KEY_SIGNATURES[9], song.accidentals);
        // The tapped 120 replaces the tempo that the tempo text filled in, while the tempo text
        // itself is kept.
        assertEquals(120, song.tempo);
        assertEquals(Localization.TEMPO_NAMES[1], song.tempoText);
        assertEquals("for the school band", song.extraInfo);
        assertEquals("J. Doe", song.composerNote);
    }

    @Test
    public void instrumentsFromTheFamilyChooserWithConcertPitch() throws Exception {
        NewSongActivity activity = openNewSongScreen();
        // Up to 30 tracks, each needs its instrument.
        assertEquals(30, activity.numOfTracksSpinner.getAdapter().getCount());
        // The spinner offers 30 positions, and position 29 shows the thirtieth instrument row.
        activity.numOfTracksSpinner.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.instrumentRow30.getVisibility());
        activity.songNameEdit.setText("Not Yet");
        // With 30 tracks and no instrument picked in any row, Done refuses with the
        // select-all-instruments message.
        activity.btnDonePressed(null);
        assertEquals(activity.getString(R.string.you_need_to_select_all_instruments),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Back to two tracks, the rows past the count are hidden again, row 3 included.
        activity.numOfTracksSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.instrumentRow3.getVisibility());
        chooseInstrument(activity, activity.instrumentLabel1, 2, 0); // piano: two staves
        // The concert pitch switch stays hidden while only the non-transposing piano is chosen,
        // and appears once a transposing instrument is picked.
        assertEquals(View.GONE, activity.showConcertPitchSwitch.getVisibility());
        chooseInstrument(activity, activity.instrumentLabel2, 6, 0); // B flat trumpet transposes
        assertEquals(View.VISIBLE, activity.showConcertPitchSwitch.getVisibility());
        activity.showConcertPitchSwitch.setChecked(true);

        Score song = saveAndReadBack(activity, "Piano And Trumpet");
        assertTrue(song.useConcertPitch);
        // Piano counts as two staves, so two tracks give three staves, and with concert pitch the
        // trumpet keeps the song's key.
        assertEquals(3, song.tracks.size());
        assertEquals(Instrument.PIANO, ((Staff) song.tracks.get(0)).instrument);
        assertEquals(Instrument.PIANO, ((Staff) song.tracks.get(1)).instrument);
        Staff trumpet = (Staff) song.tracks.get(2);
        assertEquals(Instrument.TRUMPET, trumpet.instrument);
        assertEquals(song.accidentals, trumpet.keySignature);

        // Without concert pitch the B flat trumpet is written a tone up: C becomes D (two sharps).
        activity = openNewSongScreen();
        chooseInstrument(activity, activity.instrumentLabel1, 6, 0);
        assertEquals("Bb Trumpet (G clef)", activity.instrumentLabel1.getText().toString());
        // This switch is saved as the song's showTrackNames flag.
        activity.showInstrumentNamesSwitch.setChecked(true);
        song = saveAndReadBack(activity, "Trumpet Part");
        assertFalse(song.useConcertPitch);
        assertTrue(song.showTrackNames);
        // The song's own key stays C; only the trumpet staff's key moves up.
        assertEquals(KeySignature.NO_ACCIDENTALS, song.accidentals);
        assertEquals(KeySignature.TWO_SHARPS, ((Staff) song.tracks.get(0)).keySignature);
    }

    @Test
    public void aFiddleStaffGetsTheTrebleClefItsLabelShows() throws Exception {
        NewSongActivity activity = openNewSongScreen();
        // Group 9 child 8 is the fiddle; its label names the G clef, and the saved staff's clef
        // must be Mood.G to match.
        chooseInstrument(activity, activity.instrumentLabel1, 9, 8);
        assertEquals("Fiddle (G clef)", activity.instrumentLabel1.getText().toString());
        Score song = saveAndReadBack(activity, "Fiddle Tune");
        assertEquals(Instrument.FIDDLE, ((Staff) song.tracks.get(0)).instrument);
        assertEquals(Mood.G, ((Staff) song.tracks.get(0)).clef);
    }

    @Test
    public void songSectionsBecomeNamedMeasures() throws Exception {
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup();
        // The controller is kept so that the screen can later be paused and resumed.
        ActivityController<NewSongActivity> screen = Robolectric.buildActivity(NewSongActivity.class).setup().visible();
        NewSongActivity activity = screen.get();
        chooseInstrument(activity, activity.instrumentLabel1, 0, 0);
        // Structure 6: A (8), B (8).
        activity.songStructureSpinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Structure 6 shows the sections area with its two rows.
        assertEquals(View.VISIBLE, activity.sectionsLayout.getVisibility());
        assertEquals(2, activity.sectionRowsLayout.getChildCount());

        // Adding a section adds a row and a sections entry, and moves the structure spinner to
        // position 9.
        activity.btnAddSectionPressed(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.sectionRowsLayout.getChildCount());
        assertEquals(9, activity.songStructureSpinner.getSelectedItemPosition());
        assertEquals(3, activity.sections.size());
        View third = activity.sectionRowsLayout.getChildAt(2);
        ((EditText) third.findViewById(R.id.txtSectionName)).setText("Coda");
        ((EditText) third.findViewById(R.id.txtSectionMeasures)).setText("2");
        // Worked count: A is cut to 4 measures, B is removed and Coda gets 2, so 4 + 2 gives 6
        // bars, with Coda starting at index 4.
        View first = activity.sectionRowsLayout.getChildAt(0);
        ((EditText) first.findViewById(R.id.txtSectionMeasures)).setText("4");
        // Remove the second section (B).
        activity.sectionRowsLayout.getChildAt(1).findViewById(R.id.btnRemoveSection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.sectionRowsLayout.getChildCount());
        // A pause, such as another app in front, keeps the sections.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.sectionRowsLayout.getChildCount());

        Score song = saveAndReadBack(activity, "With Sections");
        List bars = ((Staff) song.tracks.get(0)).bars;
        Measure a = (Measure) bars.get(0);
        // endingNumber counts sections from 1, and marker holds the section name on each section's
        // first measure.
        assertEquals(1, a.endingNumber);
        assertEquals("A", a.marker);
        Measure coda = (Measure) bars.get(4);
        assertEquals(2, coda.endingNumber);
        assertEquals("Coda", coda.marker);
        // The last section gets the measures its row says, as every other does.
        assertEquals(6, bars.size());
    }

    @Test
    public void rejectsAnEmptyOrForbiddenNameAndAZeroTempo() {
        NewSongActivity activity = openNewSongScreen();
        String folder = (String) activity.folderSpinner.getSelectedItem();
        // File.list returns null when the folder does not exist yet, so a missing folder counts as
        // zero files.
        String[] before = songsFolder(folder).list();
        int countBefore = before == null ? 0 : before.length;

        // A name of only spaces is refused as empty.
        activity.songNameEdit.setText("   ");
        activity.btnDonePressed(null);
        assertEquals(activity.getString(R.string.song_name_cannot_be_empty),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        activity.songNameEdit.setText("Slow");
        // The valid name passes, so the refusal here comes from the tempo of 0.
        activity.tempoEdit.setText("0");
        activity.btnDonePressed(null);
        assertEquals(activity.getString(R.string.tempo_must_be_positive),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // The tempo is still 0, yet the forbidden-character message appears, so that check runs
        // before the tempo check.
        activity.songNameEdit.setText("Bad/Name");
        activity.btnDonePressed(null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The nine characters a name cannot hold are formatted into the resource string with
        // spaces between them.
        assertEquals(String.format(activity.getString(R.string.song_name_cannot_contain_characters),
                        "< > : \" / \\ | ? *"),
                shadowOf(dialog).getMessage().toString());
        // No file was added, and the slash created neither a Bad subfolder nor a Bad/Name file.
        String[] after = songsFolder(folder).list();
        assertEquals(countBefore, after == null ? 0 : after.length);
        assertFalse(new File(songsFolder(folder), "Bad").exists());
        assertFalse(new File(songsFolder(folder), "Bad/Name").exists());

        // Cancel closes an open chooser first, then the screen.
        touch(activity.instrumentLabel1);
        // The touch opened the instrument chooser, so this first Cancel only hides it and the
        // screen stays open.
        activity.btnCancelPressed(null);
        assertEquals(View.GONE, activity.instrumentChooserLayout.getVisibility());
        assertFalse(activity.isFinishing());
        activity.btnCancelPressed(null);
        assertTrue(activity.isFinishing());
    }
}
