/*
 * Builds the form for creating a new score and turns what the user enters into a Score that is
 * saved to the song library. onCreate looks up and wires every widget, handing listener objects
 * this activity. btnDonePressed checks the name, folder, tempo, sections, instruments and measure
 * count, then calls saveNewSong directly or opens a confirmation dialog first. saveNewSong reads
 * the widgets, the instruments array and the sections list into tracks, measures and a page
 * format, then saves the song and reloads the library. Listeners and this class share state
 * through public fields such as instruments, sections, selectedTimeSigLabel and
 * structureChangePending.
 */
package com.sc.scorecreator;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.ActionDispatcher;

import notation.NotationUtils;

import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Marker;
import app.model.Measure;
import app.model.Mood;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import music.Localization;
import app.model.Staff;

import app.licensing.Licensing;

import app.support.DialogActionHandler;
import app.support.DismissClickListener;

import app.loops.SongLibrary;

import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.ui3.NotationFontMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import app.view.FormViewUtils;

import app.ui4.ChildClickListener;
import app.ui4.LocalizedBaseActivity;
import app.ui4.NewSongFocusListener;
import app.ui4.NewSongTouchListener;
import app.ui4.ActionClickListener;
import app.ui4.SpinnerSelectionListener;
import app.ui4.TextEntryWatcher;
import app.ui4.ToggleEnableListener;

import app.score.ExpandableChoiceAdapter;

import app.compose.view.ComposeViewHelper;

import parcel.TempoTextClickListener;

/**
 * Nearly every field is public, so the listener objects built with this activity in onCreate and
 * refreshSectionRows can read and set them.
 */
public class NewSongActivity extends LocalizedBaseActivity { 

    /**
     * Holds one slot per possible track, 30 in all, matching the 30 instrument labels. onCreate
     * fills every slot with UNDEFINED_INSTRUMENT. Only the first numOfTracks spinner position + 1
     * slots are read: btnDonePressed rejects any of those still undefined, and saveNewSong builds
     * one or two staves from each.
     */
    public Instrument[] instruments;
               
    /**
     * Filled from SongLibrary.getSongNames in onCreate. btnDonePressed turns its selected position
     * into selectedFolder by indexing a freshly fetched list, so both lists must keep the same
     * order.
     */
    public Spinner folderSpinner;
    public TextView commonTimeLabel;
    public TextView cutTimeLabel;
    public TextView otherTimeSigLabel;
    /**
     * Always one of commonTimeLabel, cutTimeLabel or otherTimeSigLabel. saveNewSong compares it by
     * identity to choose 4/4, 2/2 or the two numeric spinners, so any other value falls through to
     * the spinners.
     */
    public TextView selectedTimeSigLabel;
    /**
     * Position + 1 is the numerator, so position 1 gives 2. The denominator spinner's position is
     * an index into Duration.DENOMINATOR_BITS, so its array must follow that table's order.
     */
    public Spinner numeratorSpinner;
    public Spinner denominatorSpinner;
    public LinearLayout numericTimeSigLayout;

    /**
     * When checked at save time, saveNewSong sets usePickupMeasure and builds pickupTimeSignature
     * from the two pickup spinners, using the same +1 and DENOMINATOR_BITS rules as the main
     * spinners.
     */
    public Switch pickupMeasureSwitch;
    public LinearLayout pickupMeasureLayout;
    public TextView pickupTimeSigSeparatorLabel;
    public Spinner pickupNumeratorSpinner;
    public Spinner pickupDenominatorSpinner;

    public TextView hintLabel;

    public EditText songNameEdit;
    public EditText extraInfoEdit;
    public EditText composerNoteEdit;
    public Spinner keySignatureSpinner;
    public EditText tempoEdit;
    public EditText tempoTextEdit;

    /**
     * numOfMeasuresEdit's visibility is the switch between two save modes. When it is visible,
     * every staff gets that many blank measures filled with rests. When it is hidden, any sections
     * become the measures instead.
     */
    public TextView numOfMeasuresLabel;
    public EditText numOfMeasuresEdit;
    public Spinner songStructureSpinner;
    public LinearLayout sectionsLayout;
    public LinearLayout sectionRowsLayout;

    // Set before the song structure spinner is changed from code;
    // read by the spinner's selection listener.
    public boolean structureChangePending;

    /**
     * Position + 1 is the track count. Position 2 means 3 tracks, which read instruments[0] to
     * instruments[2] in saveNewSong, btnDonePressed and updateConcertPitchVisibility.
     */
    public Spinner numOfTracksSpinner;

    /**
     * One instance is shared by the song text boxes and by every name and measure box that
     * refreshSectionRows creates. numOfMeasuresEdit gets a separate instance built with 1.
     */
    public NewSongFocusListener focusChangeHandler;

    public Switch showInstrumentNamesSwitch;
    public TextView showConcertPitchLabel;
    public Switch showConcertPitchSwitch;

    /**
     * The instrument and tempo-text choosers are overlay panels switched between VISIBLE and GONE.
     * btnCancelPressed closes whichever is open before it would finish the activity.
     */
    public LinearLayout instrumentChooserLayout;
    public ExpandableListView instrumentChooserList;
    public ExpandableChoiceAdapter instrumentChooserAdapter;
    public ListView tempoTextChooserList;
    public LinearLayout tempoTextChooserLayout;

    /**
     * Holds labels 1 to 30 in order, so the list index of a label equals the index of its slot in
     * instruments.
     */
    public ArrayList<TextView> instrumentLabels;
    public TextView instrumentLabel1;
    public TextView instrumentLabel2;
    public TextView instrumentLabel3;
    public TextView instrumentLabel4;
    public TextView instrumentLabel5;
    public TextView instrumentLabel6;
    public TextView instrumentLabel7;
    public TextView instrumentLabel8;
    public TextView instrumentLabel9;
    public TextView instrumentLabel10;
    public TextView instrumentLabel11;
    public TextView instrumentLabel12;
    public TextView instrumentLabel13;
    public TextView instrumentLabel14;
    public TextView instrumentLabel15;
    public TextView instrumentLabel16;
    public TextView instrumentLabel17;
    public TextView instrumentLabel18;
    public TextView instrumentLabel19;
    public TextView instrumentLabel20;
    public TextView instrumentLabel21;
    public TextView instrumentLabel22;
    public TextView instrumentLabel23;
    public TextView instrumentLabel24;
    public TextView instrumentLabel25;
    public TextView instrumentLabel26;
    public TextView instrumentLabel27;
    public TextView instrumentLabel28;
    public TextView instrumentLabel29;
    public TextView instrumentLabel30;
    
    /**
     * Row 1 is looked up only as a local in onCreate; rows 2 to 30 are kept as fields.
     */
    public LinearLayout instrumentRow2;
    public LinearLayout instrumentRow3;
    public LinearLayout instrumentRow4;
    public LinearLayout instrumentRow5;
    public LinearLayout instrumentRow6;
    public LinearLayout instrumentRow7;
    public LinearLayout instrumentRow8;
    public LinearLayout instrumentRow9;
    public LinearLayout instrumentRow10;
    public LinearLayout instrumentRow11;
    public LinearLayout instrumentRow12;
    public LinearLayout instrumentRow13;
    public LinearLayout instrumentRow14;
    public LinearLayout instrumentRow15;
    public LinearLayout instrumentRow16;
    public LinearLayout instrumentRow17;
    public LinearLayout instrumentRow18;
    public LinearLayout instrumentRow19;
    public LinearLayout instrumentRow20;
    public LinearLayout instrumentRow21;
    public LinearLayout instrumentRow22;
    public LinearLayout instrumentRow23;
    public LinearLayout instrumentRow24;
    public LinearLayout instrumentRow25;
    public LinearLayout instrumentRow26;
    public LinearLayout instrumentRow27;
    public LinearLayout instrumentRow28;
    public LinearLayout instrumentRow29;
    public LinearLayout instrumentRow30;
        
    public Instrument selectedInstrument;
    /**
     * Raw collections. Groups holds the family names in FAMILY_NAMES index order, and children
     * maps each family name to a List of that family's labels. ExpandableChoiceAdapter receives
     * both.
     */
    public ArrayList instrumentChooserGroups;
    public HashMap instrumentChooserChildren;

    /**
     * Set by btnDonePressed right before the duplicate-name check, and passed to saveSong by
     * saveNewSong. saveNewSong therefore relies on btnDonePressed having run first, including when
     * it is reached through the confirmation dialog.
     */
    public String selectedFolder;
    
    /**
     * Each entry is tested with String.contains in btnDonePressed. The error text there lists the
     * same characters in its own literal, so the two must be changed together.
     */
    public static final String[] INVALID_NAME_CHARS = { "<", ">", ":", "\"", "/", "\\", "|", "?", "*" };


    /**
     * The lookups must come before anything that uses a field, because later steps such as the
     * time-signature segment setup read fields assigned earlier in this method. Initial choices
     * are made here: the My Songs folder if present, 4/4 via common time, a disabled pickup, key
     * position 7, structure 0, and undefined instruments.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_song);
        // The insets listener is attached to the root layout right after inflation, so it covers
        // the whole form.
        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        // Every slot starts undefined, so btnDonePressed refuses to save until each track in use
        // has been given an instrument.
        instruments = new Instrument[30];
        for (int i = 0; i < instruments.length; i++) {
            instruments[i] = Instrument.UNDEFINED_INSTRUMENT;
        }

        folderSpinner = (Spinner)findViewById(R.id.cbFolder);
        // getSongNames supplies the folder entries. If the list is empty, btnDonePressed reloads
        // the library and fetches it again.
        ArrayList<String> folders = SongLibrary.getInstance().getSongNames();
        ArrayAdapter<String> folderAdapter = new ArrayAdapter<>(this, R.layout.songs_spinner_item, folders);
        folderSpinner.setAdapter(folderAdapter);
        
        // The localized My Songs entry is preselected when indexOf finds it; a result of -1 falls
        // back to the first entry.
        int myFolderIndex = folders.indexOf(getString(R.string.my_songs));
        if (myFolderIndex != -1)
            folderSpinner.setSelection(myFolderIndex);
        else 
            folderSpinner.setSelection(0);

        // Focus listener shared by the text boxes.
        focusChangeHandler = new NewSongFocusListener(this, 0); 


        songNameEdit = (EditText)findViewById(R.id.txtSongName);
        songNameEdit.setOnFocusChangeListener(focusChangeHandler);

        extraInfoEdit = (EditText)findViewById(R.id.txtExtraInfo);
        extraInfoEdit.setOnFocusChangeListener(focusChangeHandler);

        composerNoteEdit = (EditText)findViewById(R.id.txtComposerNote);
        composerNoteEdit.setOnFocusChangeListener(focusChangeHandler);

        tempoEdit = (EditText)findViewById(R.id.txtTempo);
        tempoEdit.setOnFocusChangeListener(focusChangeHandler);
        NotationUtils.setupButtons(this,
            (Button)findViewById(R.id.btnTapTempo), tempoEdit,
            findViewById(R.id.btnTapTempoHelp));

        tempoTextEdit = (EditText)findViewById(R.id.txtTempoText);
        tempoTextEdit.setOnFocusChangeListener(focusChangeHandler);


        commonTimeLabel = (TextView)findViewById(R.id.lblCommonTime);
        cutTimeLabel = (TextView)findViewById(R.id.lblCutTime);
        otherTimeSigLabel = (TextView)findViewById(R.id.lblOtherTimeSig);

        numericTimeSigLayout = (LinearLayout)findViewById(R.id.loNumericTimeSignature);

        // One touch listener serves all three time-signature labels. The choice they make is
        // stored in selectedTimeSigLabel, not in the labels themselves.
        NewSongTouchListener touchListener = new NewSongTouchListener(this, 0);
        commonTimeLabel.setOnTouchListener(touchListener);
        cutTimeLabel.setOnTouchListener(touchListener);
        otherTimeSigLabel.setOnTouchListener(touchListener);

        numeratorSpinner = (Spinner)findViewById(R.id.cbNumerator);
        FormViewUtils.setSpinnerDropdownFromResource(numeratorSpinner, R.array.array_numerators);
        // Default numerator position 1 becomes numerator 2 in saveNewSong; the denominator default
        // is DENOMINATOR_BITS[2].
        numeratorSpinner.setSelection(1);

        denominatorSpinner = (Spinner)findViewById(R.id.cbDenominator);
        FormViewUtils.setSpinnerDropdownFromResource(denominatorSpinner, R.array.array_denominators);
        denominatorSpinner.setSelection(2);


        pickupMeasureSwitch = (Switch)findViewById(R.id.swPickUpMeasure);
        // The pickup switch gets its own toggle listener built with this activity. The pickup
        // spinners below start disabled.
        pickupMeasureSwitch.setOnCheckedChangeListener(new ToggleEnableListener(this, 0));

        pickupMeasureLayout = (LinearLayout)findViewById(R.id.loPickupMeasure);
        pickupTimeSigSeparatorLabel = (TextView)findViewById(R.id.lblPickupTimeSigSeparator);

        pickupNumeratorSpinner = (Spinner)findViewById(R.id.cbPickupNumerator);
        FormViewUtils.setSpinnerDropdownFromResource(pickupNumeratorSpinner, R.array.array_numerators);
        // Position 0 gives a pickup numerator of 1 by the same +1 rule as the main numerator.
        pickupNumeratorSpinner.setEnabled(false);
        pickupNumeratorSpinner.setSelection(0);

        pickupDenominatorSpinner = (Spinner)findViewById(R.id.cbPickupDenominator);
        FormViewUtils.setSpinnerDropdownFromResource(pickupDenominatorSpinner, R.array.array_denominators);
        pickupDenominatorSpinner.setEnabled(false);
        pickupDenominatorSpinner.setSelection(2);

        showInstrumentNamesSwitch = (Switch)findViewById(R.id.swShowInstrumentNames);

        keySignatureSpinner = (Spinner)findViewById(R.id.cbKeySignature);
        FormViewUtils.setSpinnerDropdownFromResource(keySignatureSpinner, R.array.array_keys);
        // The position indexes Localization.KEY_SIGNATURES directly, so the spinner's array must
        // list keys in the same order.
        keySignatureSpinner.setSelection(7);

        // cbStructure is a different spinner from cbSongStructure further down. They get
        // SpinnerSelectionListener instances built with 0 and 1, and the track-count spinner gets
        // one built with 2.
        Spinner structureSpinner = (Spinner)findViewById(R.id.cbStructure);
        structureSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 0));

        numOfMeasuresLabel = (TextView)findViewById(R.id.lblNumOfMeasures);
        numOfMeasuresEdit = (EditText)findViewById(R.id.txtNumOfMeasures);
        // The measure-count box gets its own focus listener (built with 1) rather than the shared
        // focusChangeHandler.
        numOfMeasuresEdit.setOnFocusChangeListener(new NewSongFocusListener(this, 1));

        // Song structure editor.
        sectionsLayout = (LinearLayout)findViewById(R.id.loSections);
        sectionRowsLayout = (LinearLayout)findViewById(R.id.loSectionRows);

        songStructureSpinner = (Spinner)findViewById(R.id.cbSongStructure);
        ArrayList<String> structureNames = new ArrayList<>();
        // STRUCTURE_NAMES holds string resource ids, which getString turns into the spinner's
        // display text.
        int[] streamRes = Localization.STRUCTURE_NAMES;
        // Exactly the first 10 entries of STRUCTURE_NAMES are read, so the array needs at least
        // 10. Index 9, the last option, is the one btnAddSectionPressed selects.
        for (int i = 0; i < 10; i++)
        {
            structureNames.add(getString(streamRes[i]));
        }

        ArrayAdapter<String> structuresAdapter = new ArrayAdapter<>(this, R.layout.songs_spinner_item, structureNames);
        songStructureSpinner.setAdapter(structuresAdapter);
        // Position 0 is what onResume restores when sections is null; btnAddSectionPressed selects
        // position 9.
        songStructureSpinner.setSelection(0);
        songStructureSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 1));

        numOfTracksSpinner = (Spinner)findViewById(R.id.cbNumOfTracks);
        // Its position + 1 is the track count; the listener built with 2 reacts to changes in it.
        FormViewUtils.setSpinnerFromResource(numOfTracksSpinner, R.array.array_numOfTracks);
        numOfTracksSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 2));

        instrumentLabel1 = (TextView)findViewById(R.id.lblInstrument1);        
        instrumentLabel2 = (TextView)findViewById(R.id.lblInstrument2);
        instrumentLabel3 = (TextView)findViewById(R.id.lblInstrument3);
        instrumentLabel4 = (TextView)findViewById(R.id.lblInstrument4);
        instrumentLabel5 = (TextView)findViewById(R.id.lblInstrument5);
        instrumentLabel6 = (TextView)findViewById(R.id.lblInstrument6);
        instrumentLabel7 = (TextView)findViewById(R.id.lblInstrument7);
        instrumentLabel8 = (TextView)findViewById(R.id.lblInstrument8);
        instrumentLabel9 = (TextView)findViewById(R.id.lblInstrument9);
        instrumentLabel10 = (TextView)findViewById(R.id.lblInstrument10);

        instrumentLabel11 = (TextView)findViewById(R.id.lblInstrument11);        
        instrumentLabel12 = (TextView)findViewById(R.id.lblInstrument12);
        instrumentLabel13 = (TextView)findViewById(R.id.lblInstrument13);
        instrumentLabel14 = (TextView)findViewById(R.id.lblInstrument14);
        instrumentLabel15 = (TextView)findViewById(R.id.lblInstrument15);
        instrumentLabel16 = (TextView)findViewById(R.id.lblInstrument16);
        instrumentLabel17 = (TextView)findViewById(R.id.lblInstrument17);
        instrumentLabel18 = (TextView)findViewById(R.id.lblInstrument18);
        instrumentLabel19 = (TextView)findViewById(R.id.lblInstrument19);
        instrumentLabel20 = (TextView)findViewById(R.id.lblInstrument20);

        instrumentLabel21 = (TextView)findViewById(R.id.lblInstrument21);        
        instrumentLabel22 = (TextView)findViewById(R.id.lblInstrument22);
        instrumentLabel23 = (TextView)findViewById(R.id.lblInstrument23);
        instrumentLabel24 = (TextView)findViewById(R.id.lblInstrument24);
        instrumentLabel25 = (TextView)findViewById(R.id.lblInstrument25);
        instrumentLabel26 = (TextView)findViewById(R.id.lblInstrument26);
        instrumentLabel27 = (TextView)findViewById(R.id.lblInstrument27);
        instrumentLabel28 = (TextView)findViewById(R.id.lblInstrument28);
        instrumentLabel29 = (TextView)findViewById(R.id.lblInstrument29);
        instrumentLabel30 = (TextView)findViewById(R.id.lblInstrument30);

        // The list order must match instruments[] index order, because a label's position in this
        // list stands for the slot it shows.
        instrumentLabels = new ArrayList<>();
        instrumentLabels.add(instrumentLabel1);
        instrumentLabels.add(instrumentLabel2);
        instrumentLabels.add(instrumentLabel3);
        instrumentLabels.add(instrumentLabel4);
        instrumentLabels.add(instrumentLabel5);
        instrumentLabels.add(instrumentLabel6);
        instrumentLabels.add(instrumentLabel7);
        instrumentLabels.add(instrumentLabel8);
        instrumentLabels.add(instrumentLabel9);
        instrumentLabels.add(instrumentLabel10);

        instrumentLabels.add(instrumentLabel11);
        instrumentLabels.add(instrumentLabel12);
        instrumentLabels.add(instrumentLabel13);
        instrumentLabels.add(instrumentLabel14);
        instrumentLabels.add(instrumentLabel15);
        instrumentLabels.add(instrumentLabel16);
        instrumentLabels.add(instrumentLabel17);
        instrumentLabels.add(instrumentLabel18);
        instrumentLabels.add(instrumentLabel19);
        instrumentLabels.add(instrumentLabel20);

        instrumentLabels.add(instrumentLabel21);
        instrumentLabels.add(instrumentLabel22);
        instrumentLabels.add(instrumentLabel23);
        instrumentLabels.add(instrumentLabel24);
        instrumentLabels.add(instrumentLabel25);
        instrumentLabels.add(instrumentLabel26);
        instrumentLabels.add(instrumentLabel27);
        instrumentLabels.add(instrumentLabel28);
        instrumentLabels.add(instrumentLabel29);
        instrumentLabels.add(instrumentLabel30);

        NewSongTouchListener labelTouchListener = new NewSongTouchListener(this, 1);
        
        // Each label starts showing UNDEFINED_INSTRUMENT, the same as its instruments slot. All 30
        // labels share a single touch listener built with 1.
        for (TextView instrumentLabel : instrumentLabels) {
            FormViewUtils.bindInstrumentLabel(instrumentLabel, Instrument.UNDEFINED_INSTRUMENT);
            instrumentLabel.setOnTouchListener(labelTouchListener);            
        }
        
        LinearLayout instrumentRow1 = (LinearLayout)findViewById(R.id.loInstrument1);
        instrumentRow2 = (LinearLayout)findViewById(R.id.loInstrument2);
        instrumentRow3 = (LinearLayout)findViewById(R.id.loInstrument3);
        instrumentRow4 = (LinearLayout)findViewById(R.id.loInstrument4);
        instrumentRow5 = (LinearLayout)findViewById(R.id.loInstrument5);
        instrumentRow6 = (LinearLayout)findViewById(R.id.loInstrument6);
        instrumentRow7 = (LinearLayout)findViewById(R.id.loInstrument7);
        instrumentRow8 = (LinearLayout)findViewById(R.id.loInstrument8);
        instrumentRow9 = (LinearLayout)findViewById(R.id.loInstrument9);
        instrumentRow10 = (LinearLayout)findViewById(R.id.loInstrument10);
        
        instrumentRow11 = (LinearLayout)findViewById(R.id.loInstrument11);
        instrumentRow12 = (LinearLayout)findViewById(R.id.loInstrument12);
        instrumentRow13 = (LinearLayout)findViewById(R.id.loInstrument13);
        instrumentRow14 = (LinearLayout)findViewById(R.id.loInstrument14);
        instrumentRow15 = (LinearLayout)findViewById(R.id.loInstrument15);
        instrumentRow16 = (LinearLayout)findViewById(R.id.loInstrument16);
        instrumentRow17 = (LinearLayout)findViewById(R.id.loInstrument17);
        instrumentRow18 = (LinearLayout)findViewById(R.id.loInstrument18);
        instrumentRow19 = (LinearLayout)findViewById(R.id.loInstrument19);
        instrumentRow20 = (LinearLayout)findViewById(R.id.loInstrument20);

        instrumentRow21 = (LinearLayout)findViewById(R.id.loInstrument21);
        instrumentRow22 = (LinearLayout)findViewById(R.id.loInstrument22);
        instrumentRow23 = (LinearLayout)findViewById(R.id.loInstrument23);
        instrumentRow24 = (LinearLayout)findViewById(R.id.loInstrument24);
        instrumentRow25 = (LinearLayout)findViewById(R.id.loInstrument25);
        instrumentRow26 = (LinearLayout)findViewById(R.id.loInstrument26);
        instrumentRow27 = (LinearLayout)findViewById(R.id.loInstrument27);
        instrumentRow28 = (LinearLayout)findViewById(R.id.loInstrument28);
        instrumentRow29 = (LinearLayout)findViewById(R.id.loInstrument29);
        instrumentRow30 = (LinearLayout)findViewById(R.id.loInstrument30);
        
        showInstrumentNamesSwitch = (Switch)findViewById(R.id.swShowInstrumentNames);
        showConcertPitchLabel = (TextView)findViewById(R.id.lblShowConcertPitch);
        showConcertPitchSwitch = (Switch)findViewById(R.id.swShowConcertPitch);

        instrumentChooserLayout = (LinearLayout)findViewById(R.id.loInstrumentChooser);
        instrumentChooserList = (ExpandableListView)findViewById(R.id.lvInstrumentChooser);
        
        // Initialize chooser arrays
        instrumentChooserGroups = new ArrayList();
        instrumentChooserChildren = new HashMap();
        
        // Group i pairs FAMILY_NAMES[i] with one label array, so FAMILY_NAMES needs at least 12
        // entries. Because the names are also map keys, they must be distinct: a repeated name
        // would make a later put replace an earlier list while the group still shows twice.
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[0]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[0], Arrays.asList(InstrumentTables.ORCHESTRA_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[1]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[1], Arrays.asList(InstrumentTables.GUITAR_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[2]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[2], Arrays.asList(InstrumentTables.KEYBOARD_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[3]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[3], Arrays.asList(InstrumentTables.PERCUSSION_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[4]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[4], Arrays.asList(InstrumentTables.ORGAN_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[5]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[5], Arrays.asList(InstrumentTables.VOICE_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[6]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[6], Arrays.asList(InstrumentTables.BRASS_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[7]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[7], Arrays.asList(InstrumentTables.REED_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[8]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[8], Arrays.asList(InstrumentTables.WOODWIND_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[9]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[9], Arrays.asList(InstrumentTables.ETHNIC_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[10]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[10], Arrays.asList(InstrumentTables.SYNTH_LABELS));
        instrumentChooserGroups.add(InstrumentTables.FAMILY_NAMES[11]);
        instrumentChooserChildren.put(InstrumentTables.FAMILY_NAMES[11], Arrays.asList(InstrumentTables.DRUM_LABELS));
            
        // The adapter gets the group list and the child map built just above, so those must be
        // complete before this line.
        instrumentChooserAdapter = new ExpandableChoiceAdapter(this, instrumentChooserGroups, instrumentChooserChildren);
        instrumentChooserList.setAdapter(instrumentChooserAdapter);           
        instrumentChooserList.setOnChildClickListener(new ChildClickListener(this, 0));

        
        tempoTextChooserLayout = (LinearLayout)findViewById(R.id.loTempoTextChooser);
        tempoTextChooserList = (ListView)findViewById(R.id.lvTempoTextChooser);
        
        // The tempo-text chooser lists Localization.TEMPO_NAMES directly, one row per entry, and
        // its click listener is built with 3.
        ArrayAdapter<String> tempoTextChooserAdapter = new ArrayAdapter<>(this, R.layout.list_item_choice, Localization.TEMPO_NAMES);
        tempoTextChooserList.setAdapter(tempoTextChooserAdapter);           
        tempoTextChooserList.setOnItemClickListener(new TempoTextClickListener(this, 3));

        
        // Common time is the initial choice. Setting the field and the visual segment together
        // keeps saveNewSong's identity check in step with what is shown.
        selectedTimeSigLabel = commonTimeLabel;
        FormViewUtils.setSegmentSelected(commonTimeLabel, new TextView[] { commonTimeLabel, cutTimeLabel, otherTimeSigLabel });

        // The common and cut time labels show single characters drawn at 20 dip in the notation
        // typeface from NotationFontMetrics, not ordinary text.
        Typeface musicTypeface = NotationFontMetrics.getInstance().syncTypeface;
        commonTimeLabel.setTypeface(musicTypeface);
        commonTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        commonTimeLabel.setText("c");

        cutTimeLabel.setTypeface(musicTypeface);
        cutTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        cutTimeLabel.setText("k");

        ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);
        // The title labels of the signature area are handed to a layout listener on
        // loSignatureContainer as a group.
        ComposeViewHelper.addTextViewsLayoutListener(findViewById(R.id.loSignatureContainer),
                (TextView)findViewById(R.id.lblFolderTitle),
                (TextView)findViewById(R.id.lblNameTitle),
                (TextView)findViewById(R.id.lblExtraInfoTitle),
                (TextView)findViewById(R.id.lblComposerTitle),
                (TextView)findViewById(R.id.lblTempoTitle),
                (TextView)findViewById(R.id.lblTimeSignatureTitle),
                (TextView)findViewById(R.id.lblKeySignatureTitle));
    }


    
    /**
     * Runs after onCreate and after each return to the activity.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // When the app is not licensed, the code tries to show an interstitial ad; if showAd
        // returns false, it loads one instead.
        if (!Licensing.isLicensed())
        {
            if (!InterstitialAdManager.showAd())
                InterstitialAdManager.load(this);
        }

        // Without sections, hide the section editor and reset the song structure spinner.
        if (sections == null)
        {
        sections = null;
        refreshSectionRows();
        // structureChangePending is cleared before this change made by code, while
        // btnAddSectionPressed sets it to true before its own. The spinner listener reads the
        // flag. The reset only happens when the position is not already 0.
        if (songStructureSpinner.getSelectedItemPosition() != 0)
        {
            structureChangePending = false;
            songStructureSpinner.setSelection(0);
        }
        }
    }


    
    /**
     * Uses the root layout's window token, so the keyboard is hidden whichever field has focus. It
     * is called before overlays, dialogs and saving.
     */
    public final void hideKeyboard()
    {
        InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethod.hideSoftInputFromWindow(findViewById(R.id.rootLayout).getWindowToken(), 0);        
    }

    /**
     * Only hides the tempo-text panel. The chosen text is not read here; saveNewSong reads
     * tempoTextEdit.
     */
    public void btnTempoTextChooserOKPressed(View the_view)
    {
        tempoTextChooserLayout.setVisibility(View.GONE);
    }
    
    
    /**
     * Only hides the instrument chooser panel. The chosen instruments are read from instruments[]
     * at save time.
     */
    public void btnInstrumentChooserOKPressed(View the_view)
    {
        instrumentChooserLayout.setVisibility(View.GONE);
    }
    

    /**
     * Depends on btnDonePressed's checks having passed. It parses tempoEdit and, when shown,
     * numOfMeasuresEdit without catching errors, and it reads selectedFolder, which only
     * btnDonePressed sets. Tracks are added in order, and instruments that need two staves add a
     * second staff right after the first.
     */
    public final void saveNewSong()
    {
        hideKeyboard();
        
        Score newSong = new Score();
        newSong.version = "4.3";
        // The name is trimmed and its newlines are removed. The extra info and composer note are
        // only trimmed, so they may keep inner line breaks.
        newSong.name = songNameEdit.getText().toString().trim().replace("\n", "");
        newSong.extraInfo = extraInfoEdit.getText().toString().trim();
        newSong.composerNote = composerNoteEdit.getText().toString().trim();
        // The spinner position indexes KEY_SIGNATURES directly; the track loop copies this key to
        // each staff and may respell it.
        newSong.accidentals = Localization.KEY_SIGNATURES[keySignatureSpinner.getSelectedItemPosition()];
        newSong.tempo = Short.parseShort(tempoEdit.getText().toString());
        newSong.tempoText = tempoTextEdit.getText().toString().trim();
        
        // time signature
        if (selectedTimeSigLabel == commonTimeLabel)
        {
            // The two presets use the three-argument constructor with true. The numeric choice
            // below uses the two-argument form.
            newSong.timeSignature = new Duration((byte)4, (byte)4, true);
        }
        else if (selectedTimeSigLabel == cutTimeLabel)
        {
            newSong.timeSignature = new Duration((byte)2, (byte)2, true);
        }
        else
        {
            // Example: numerator position 5 and denominator position 2 give Duration(6,
            // DENOMINATOR_BITS[2]).
            byte numerator = (byte)(numeratorSpinner.getSelectedItemPosition() + 1);
            byte denominator = Duration.DENOMINATOR_BITS[denominatorSpinner.getSelectedItemPosition()];
            newSong.timeSignature = new Duration(numerator, denominator);
        }
        
        // pick-up measure time signature
        if ((newSong.usePickupMeasure = pickupMeasureSwitch.isChecked()))
        {
            byte pickupNumerator = (byte)(pickupNumeratorSpinner.getSelectedItemPosition() + 1);
            byte pickupDenominator = Duration.DENOMINATOR_BITS[pickupDenominatorSpinner.getSelectedItemPosition()];
            newSong.pickupTimeSignature = new Duration(pickupNumerator, pickupDenominator);
        }

        // The rest span comes only from the main time signature, and addMeasuresToStaff uses it as
        // measureLength for every measure, pickup included.
        Duration measureRestSpan = Localization.computeRestSpan(newSong.timeSignature);
                        
        // The -1 values mean no blank measures were requested. numOfMeasures != -1 gates both
        // addMeasuresToStaff calls, and numOfMeasures == -1 gates the section layout further down.
        int numOfMeasures = -1;
        NoteType measureNoteType = NoteType.QUARTER;
        NoteType pickupMeasureNoteType = NoteType.QUARTER;
        int numOfNotesInMeasure = -1;
        int numOfPickupNotesInMeasure = -1;
        if (numOfMeasuresEdit.getVisibility() == View.VISIBLE)
        {
            numOfMeasures = Integer.parseInt(numOfMeasuresEdit.getText().toString().trim());
            
            measureNoteType = newSong.timeSignature.getNoteType();
            short measureNoteTypeTicks = Localization.noteValueTicks(measureNoteType);
            // Rests per measure equal the time signature's ticks divided by the ticks of its note
            // type. Example: if getTicks is three times noteValueTicks of its note type, each
            // measure gets 3 rests. The division is integer division and truncates any remainder.
            numOfNotesInMeasure = newSong.timeSignature.getTicks() / measureNoteTypeTicks;            

            // With no pickup signature, numOfPickupNotesInMeasure stays -1 and
            // pickupMeasureNoteType stays QUARTER. addMeasuresToStaff then treats measure 0 like
            // the others.
            if (newSong.pickupTimeSignature != null)
            {
                pickupMeasureNoteType = newSong.pickupTimeSignature.getNoteType();
                short pickupMeasureNoteTypeTicks = Localization.noteValueTicks(pickupMeasureNoteType);
                numOfPickupNotesInMeasure = newSong.pickupTimeSignature.getTicks() / pickupMeasureNoteTypeTicks;    
            }
        }

        
        Instrument trackInstrument;
        Staff track;
        KeySignature accidentals;

        // Concert pitch counts only while the switch is visible. If updateConcertPitchVisibility
        // has hidden it, an earlier check is ignored and the value is false.
        boolean concertPitch = showConcertPitchSwitch.getVisibility() == View.VISIBLE ? showConcertPitchSwitch.isChecked() : false;

        // Builds one or two staves per slot, in slot order, for the first trackCount slots only.
        for (int trackIndex = 0, trackCount = numOfTracksSpinner.getSelectedItemPosition() + 1; trackIndex < trackCount; trackIndex++)
        {
            trackInstrument = instruments[trackIndex];

            track = new Staff();
            newSong.tracks.add(track);
            track.instrument = trackInstrument;
            // The label, marking and key come from the instrument tables and the song key. The key
            // may be replaced below for a transposing single-staff instrument.
            track.label = InstrumentTables.getShortName(track.instrument);
            track.marking = InstrumentTables.getAbbreviation(track.instrument);
            track.keySignature = newSong.accidentals;

            if (InstrumentTables.isSustainable(track.instrument)) // the instrument needs two tracks (bass and treble)  
            {
                // In this branch both staves keep the song key and are never respelled. The second
                // staff gets its measures here, before the first staff's, which are added after
                // the if/else. The list order is still first then second.
                track.clef = Mood.G;

                Staff track2 = new Staff();                    
                track2.instrument = track.instrument;
                track2.clef = Mood.F;
                track2.keySignature = newSong.accidentals;
                // Only the second staff of the pair is marked accented.
                track2.accented = true;

                newSong.tracks.add(track2);

                if (numOfMeasures != -1)
                    addMeasuresToStaff(track2, numOfMeasures, measureNoteType, newSong.timeSignature, numOfNotesInMeasure, pickupMeasureNoteType, newSong.pickupTimeSignature, measureRestSpan, numOfPickupNotesInMeasure, track2.clef, newSong.accidentals);                    
            }
            else
            {
                // Only single-staff instruments take their clef from the table and can have their
                // key respelled.
                track.clef = InstrumentTables.getClef(track.instrument);

                // key signature must suit each instrument if concert pitch is not chosen
                if (!concertPitch)
                {
                    // track.index keeps the instrument's tuning offset. A nonzero offset calls
                    // chooseKeySpelling with its negation; for example, offset 2 calls
                    // chooseKeySpelling(-2, song key). With concert pitch chosen, index is not set
                    // here.
                    track.index = InstrumentTables.getTuningOffsetB(trackInstrument);

                    if (track.index != 0)
                    {
                        accidentals = Localization.chooseKeySpelling(-track.index, newSong.accidentals);                                                
                        track.keySignature = accidentals;
                    }
                }
            }
            

            // blank measures for the track
            if (numOfMeasures != -1)
                addMeasuresToStaff(track, numOfMeasures, measureNoteType, newSong.timeSignature, numOfNotesInMeasure, pickupMeasureNoteType, newSong.pickupTimeSignature, measureRestSpan, numOfPickupNotesInMeasure, track.clef, track.keySignature);               
       }   

        newSong.showTrackNames = showInstrumentNamesSwitch.isChecked();
        newSong.useConcertPitch = concertPitch;

        // A zero lyric font size is taken to mean the settings are not loaded yet, so initialize
        // runs before the values are copied.
        if (AppSettings.lyricFontSize == 0)
            AppSettings.initialize();

        ScoreRect format = new ScoreRect();
        
        // Licensed users get their saved layout settings copied into the format. Otherwise the
        // fixed numbers below are used.
        if (Licensing.isLicensed())
        {
            format.left = AppSettings.lyricFontSize;
            format.top = AppSettings.chordFontSize;
            
            format.bottom = AppSettings.quarterNoteSpace;
           
            format.height = AppSettings.staffSize;
            format.baseline = AppSettings.staffHeight;
        }
        else
        {
            format.left = 9;
            format.top = 10;
            format.bottom = 25;
           
            format.height = 4;
            format.baseline = 90;            
        }
                
        // The same rest span as measureRestSpan, computed again from the main time signature,
        // becomes the format style and each section measure's measureLength.
        Duration formatRestSpan = Localization.computeRestSpan(newSong.timeSignature);
        format.style = formatRestSpan;
        newSong.format = format;

        
        // Sections are only used when no blank measures were requested:
        // each track gets the measures of every section, the first measure
        // of a section carrying its number and name.
        if (numOfMeasures == -1) {
            
            if (sections != null) {

                // A pickup measure is added only when the switch was on and a pickup signature was
                // built.
                boolean pickupMeasureTemplate = newSong.usePickupMeasure && newSong.pickupTimeSignature != null;

                for (Staff staff : newSong.tracks) {

                    // In this branch addMeasuresToStaff has not run, so the isEmpty check only
                    // lets the pickup measure go in ahead of each staff's section measures.
                    if (pickupMeasureTemplate && staff.bars.isEmpty()) {
                        Measure pickupMeasure = new Measure();
                        pickupMeasure.staffType = staff.clef;
                        pickupMeasure.accidentals = staff.keySignature;
                        // Section measures copy the same fields that addMeasuresToStaff sets, with
                        // width taking the tempo value. Unlike those measures, no rests are added
                        // to them.
                        pickupMeasure.width = newSong.tempo;
                        pickupMeasure.timeSignature = newSong.pickupTimeSignature;
                        pickupMeasure.measureLength = formatRestSpan;
                        staff.bars.add(pickupMeasure);
                    }

                    // Sections are numbered from 1 per staff. Example: sections A with 4 measures
                    // and B with 8 give 12 measures, plus any pickup. A's first measure gets 1 and
                    // "A", and B's fifth measure (sixth with a pickup) gets 2 and "B".
                    int sectionCount = 0;

                    for (Marker section : sections) {
                        sectionCount++;

                        // Each section, the last included, adds its measure count, with at
                        // least 1.
                        int measureCount = Math.max(1, section.position);

                        for (int m = 0; m < measureCount; m++) {
                            Measure measure = new Measure();
                            measure.staffType = staff.clef;
                            measure.accidentals = staff.keySignature;
                            measure.width = newSong.tempo;
                            measure.timeSignature = newSong.timeSignature;
                            measure.measureLength = formatRestSpan;
                            if (m == 0) {
                                // Only the first measure of a section carries
                                // its number and name.
                                measure.endingNumber = sectionCount;
                                measure.marker = section.text.trim();                                
                            }
                            staff.bars.add(measure);
                        }
                    }
                }
            }
        }


        
        // Saves into the folder chosen in btnDonePressed, then reloads the library. The new score
        // becomes the current song, the selected song name is cleared, and a message dialog
        // carrying an ActionDispatcher for this activity is shown.
        SongLibrary.getInstance().saveSong(newSong, selectedFolder, false);
        SongLibrary.getInstance().reloadSongs();

        AppSettings.currentSong = newSong;
        AppSettings.setSelectedSongName(null);
        
        AdSignalUtils.showAlertDialog(this, getString(R.string.new_song_message), new ActionDispatcher((Object) this, 23));
                
    }// saveNewSong()
            
    /**
     * Appends numOfMeasures measures to staff. When a pickup signature is given, measure 0 is the
     * pickup and counts toward the total, so 8 measures with a pickup gives 1 pickup and 7 full
     * measures. Every measure is filled with rests of the chosen note type.
     */
    public final void addMeasuresToStaff(Staff staff, int numOfMeasures, NoteType measureNoteType, Duration measureTimeSignature, int numOfNotesInMeasure, NoteType pickupMeasureNotetype, Duration pickupMeasureTimeSignature, Duration measureRestStyle, int numOfNotesInPickupMeasure, Mood staffType, KeySignature accidentals)
    {
        Measure measure;
        NoteType noteType;
        
        for (int m = 0, measureCount = numOfMeasures; m < measureCount; m++)
        {         
            measure = new Measure();
            measure.staffType = staffType;
            measure.accidentals = accidentals;
            // Width is parsed from tempoEdit again for each measure, so it relies on the tempo
            // check in btnDonePressed. It matches the tempo that saveNewSong stores.
            measure.width = Short.parseShort(tempoEdit.getText().toString());  
            measure.measureLength = measureRestStyle;
            
            if (m == 0 && pickupMeasureTimeSignature != null)
                measure.timeSignature = pickupMeasureTimeSignature;
            else
                measure.timeSignature = measureTimeSignature;


            // The count and the note type for measure 0 use different conditions, but saveNewSong
            // sets the pickup count only when the pickup signature is non-null, so the two agree.
            int numOfNotes = (m == 0 && numOfNotesInPickupMeasure != -1) ?numOfNotesInPickupMeasure : numOfNotesInMeasure;

            if (m == 0 && pickupMeasureTimeSignature != null)
                noteType = pickupMeasureNotetype;
            else
                noteType = measureNoteType;
            
            // Each rest is layer 1 and points back to its measure through bar.
            for (int n = 0, noteCount = numOfNotes; n < noteCount; n++)
            {
                Chord note = Chord.createRest();                        
                note.noteValue = noteType;
                note.layer = 1;
                measure.notes.add(note);
                note.bar = measure;

                // Drum staves also get one matching layer-2 rest in auxNotes for each layer-1
                // rest, so both layers fill the measure.
                if (staff.instrument == Instrument.DRUM)
                {
                    Chord auxNote = Chord.createRest();                        
                    auxNote.noteValue = noteType;
                    auxNote.layer = 2;
                    measure.auxNotes.add(auxNote);
                    auxNote.bar = measure;
                }
            }

            staff.bars.add(measure);
        }        
    }
    
    
    /**
     * Opens the tempo-text panel, which stays open until its OK or the cancel button hides it.
     */
    public void btnShowTempoTextsPressed(View the_button)
    {

        hideKeyboard();
        tempoTextChooserLayout.setVisibility(View.VISIBLE);
    }
    
    
    public void btnAddSectionPressed(View the_view)
    {
        // Each tap appends one section row.
        if (sections == null) return;

        hideKeyboard();

        // The default name is numbered from the current count: with 2 sections already, the format
        // receives 3. Each new section starts with 8 measures, since position holds the measure
        // count.
        String defaultName = String.format(getString(R.string.section_default_name), sections.size() + 1);
        Marker newSection = new Marker(defaultName, 8);
        sections.add(newSection);
        // The rows are rebuilt from the list, so the new section shows at once along with the
        // existing ones.
        refreshSectionRows();

        // Select the last song structure option (index 9).
        if (songStructureSpinner.getSelectedItemPosition() != 9)
        {
            // The flag is set before the change made by code, so the spinner listener can tell
            // this selection apart from one the user made.
            structureChangePending = true;
            songStructureSpinner.setSelection(9);
        }
    }


    /**
     * Works as a back step: the instrument chooser closes first, then the tempo chooser, and only
     * with neither open does the activity finish.
     */
    public void btnCancelPressed(View theView)
    {
        hideKeyboard();
        
        if (instrumentChooserLayout.getVisibility() == View.VISIBLE)
        {
            instrumentChooserLayout.setVisibility(View.GONE);
        }
        else if (tempoTextChooserLayout.getVisibility() == View.VISIBLE)
        {
            tempoTextChooserLayout.setVisibility(View.GONE);
        }
        else {
            finish();
        }
    }
    
    
    /**
     * Checks run in a fixed order, and the first failure shows a single alert and returns without
     * saving. When the measure-count box is shown, saving waits for the confirmation dialog;
     * otherwise saveNewSong runs at the end.
     */
    public void btnDonePressed(View theView)
    {
        String newSongName = songNameEdit.getText().toString().trim();
        if (newSongName.length() == 0)
        {
            AdSignalUtils.showAlertDialog(this, getString(R.string.song_name_cannot_be_empty), null);
            return;            
        }
        
        // Example: "a/b" contains "/" and is rejected; the alert quotes the full set.
        for (int i = 0, nameCharCount = INVALID_NAME_CHARS.length; i < nameCharCount; i++) {
            if (newSongName.contains(INVALID_NAME_CHARS[i])) {
                AdSignalUtils.showAlertDialog(this, String.format(getString(R.string.song_name_cannot_contain_characters), "< > : \" / \\ | ? *"), null);
                return;                            
            }
        }
        
        // An empty folder list triggers one library reload and a fresh fetch before indexing.
        ArrayList<String> folders = SongLibrary.getInstance().getSongNames();
        if (folders.size() == 0) {
            SongLibrary.getInstance().reloadSongs();
            folders = SongLibrary.getInstance().getSongNames();
        }

        int selectedFolderIndex = folderSpinner.getSelectedItemPosition();
        
        // A position of -1, meaning nothing is selected, falls back to the first folder.
        if (selectedFolderIndex < 0)
            selectedFolderIndex = 0;

        selectedFolder = folders.get(selectedFolderIndex);
        
        if (SongLibrary.getInstance().songFileExists(newSongName, selectedFolder))
        {
            AdSignalUtils.showAlertDialog(this, getString(R.string.song_name_exists), null);
            return;            
        }        

        // -1 stays when parsing fails. Text such as "abc", or "40000", which is outside the short
        // range, leaves -1, and zero or negative values fail the same check.
        short tempo = -1;
        try
        {
            tempo = Short.parseShort(tempoEdit.getText().toString());
        }
        catch (Exception ignore) {
            // will cause a message to be shown ...
        }
        
        if (tempo <= 0)
        {
            AdSignalUtils.showAlertDialog(this, getString(R.string.tempo_must_be_positive), null);
            return;            
        }

        // Each section needs a name and 1-200 measures, and all sections
        // together may not have more than 200 measures.
        if (sections != null)
        {
            // sectionsError is used only for an empty list. Other section problems collect a
            // message in msg.
            int sectionsError = -1;
            if (sections.isEmpty())
                sectionsError = R.string.sections_need_one;
            else
            {
                int sectionsTotalMeasures = 0;
                String msg = null;
                for (Marker part : sections)
                {
                    // A null name counts as empty.
                    String text = part.text == null ? "" : part.text.trim();
                    if (text.isEmpty()) { msg = getString(R.string.section_name_empty); break; }
                    // Example: a section with 0 or 201 measures stops the check with the range
                    // message.
                    int sectionMeasures = part.position;
                    if (sectionMeasures < 1 || sectionMeasures > 200)
                    {
                        msg = getString(R.string.num_of_measures_must_be_from_to);
                        break;
                    }
                    sectionsTotalMeasures += sectionMeasures;
                }
                // Each section may be valid but the total can still fail. Example: 150 + 60 = 210,
                // which is more than 200. The formatting uses Locale.US for the number.
                if (msg == null && sectionsTotalMeasures > 200)
                    msg = String.format(Locale.US, getString(R.string.sections_total_measures_limit), Integer.valueOf(200));
                if (msg != null) { AdSignalUtils.showAlertDialog(this, msg, null); return; }
            }
            if (sectionsError != -1) { AdSignalUtils.showAlertDialog(this, getString(sectionsError), null); return; }
        }

        // Only the slots in use are checked; the unused slots up to 30 may stay undefined.
        for (int i = 0, trackCount = numOfTracksSpinner.getSelectedItemPosition() + 1; i < trackCount; i++) {
            if (instruments[i] == Instrument.UNDEFINED_INSTRUMENT)
            {
                AdSignalUtils.showAlertDialog(this, getString(R.string.you_need_to_select_all_instruments), null);
                return;                            
            }
        }    

        if (numOfMeasuresEdit.getVisibility() == View.VISIBLE)
        {
            int numOfMeasures = -1;
            try
            {
                // A parse failure leaves -1, which the range check below reports in the same way
                // as a value out of range.
                numOfMeasures = Integer.parseInt(numOfMeasuresEdit.getText().toString());
            }
            catch (Exception ignore) 
            {}

            if (numOfMeasures < 1 || numOfMeasures > 200)
            {
                AdSignalUtils.showAlertDialog(this, getString(R.string.num_of_measures_must_be_from_to), null);
                return;                            
            }
            
            if (numOfMeasures > 0)
            {
                // This branch always returns without saving. The dialog's positive handler is
                // given this activity to carry on.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getString(R.string.song_with_rest_measures_can_cause));
                alert.setCancelable(true);
                alert.setNegativeButton(getString(R.string.question_cancel), new DismissClickListener(3)); // if No, dismiss dialog
                alert.setPositiveButton(getString(R.string.question_ok), new DialogActionHandler(this, 5)); // if Yes, save the song
                alert.create().show();

                return;
            }
        }
        
        // Reached only when the measure-count box is hidden; that path needs no confirmation.
        saveNewSong();        
    }


    /**
     * Rebuilds every row from sections on each call. removeAllViews runs first so that rows from
     * earlier calls do not pile up. A null list hides the whole section editor.
     */
    public final void refreshSectionRows() {
        sectionRowsLayout.removeAllViews();
        if (sections == null) {
            sectionsLayout.setVisibility(View.GONE);
            return;
        }
        sectionsLayout.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (Marker part : sections) {
            // attachToRoot is false so the row gets the container's layout params without being
            // added twice; addView below adds it.
            View row = inflater.inflate(R.layout.row_song_section, sectionRowsLayout, false);
            ImageButton removeBtn = (ImageButton) row.findViewById(R.id.btnRemoveSection);
            EditText nameEdit = (EditText) row.findViewById(R.id.txtSectionName);
            EditText measureEdit = (EditText) row.findViewById(R.id.txtSectionMeasures);

            nameEdit.setText(part.text);
            nameEdit.setOnFocusChangeListener(focusChangeHandler);
            // Each row's watchers and remove button are given the Marker itself rather than an
            // index, so every row stays tied to its own section.
            nameEdit.addTextChangedListener(new TextEntryWatcher(part, 0));

            // The measure count is an int, and concatenating it with "" turns it into text for the
            // box.
            measureEdit.setText("" + part.position);
            measureEdit.setOnFocusChangeListener(focusChangeHandler);
            measureEdit.addTextChangedListener(new TextEntryWatcher(part, 1));

            removeBtn.setOnClickListener(new ActionClickListener(0, this, part));

            sectionRowsLayout.addView(row);
        }
    }

    /** Song structure sections: each section is a Marker with text=name
     * and position=number of measures. Null when no sections are set.
     * Kept across onResume so entered sections survive a pause. */
    public ArrayList<Marker> sections;

    
    // Shows the concert pitch option only when a selected instrument transposes.
    public final void updateConcertPitchVisibility()
    {
        // Uses the same position + 1 track count as saveNewSong.
        int numOfTracks = numOfTracksSpinner.getSelectedItemPosition() + 1;
        
        boolean concertPitchNotNeeded = true;
        for (int i = 0; i < numOfTracks; i++) {
            // Only offsets that are not whole multiples of 12 show the option. Example: -2 % 12 is
            // -2, so it shows; -12 and 24 give 0, so they don't. saveNewSong still respells keys
            // for any nonzero offset.
            if (InstrumentTables.getTuningOffsetB(instruments[i]) % 12 != 0)
            {
                concertPitchNotNeeded = false;
                break;
            }
        }
        
        // The row, label and switch always change visibility together. Hiding the switch makes
        // saveNewSong treat concert pitch as off.
        findViewById(R.id.rowConcertPitch).setVisibility(concertPitchNotNeeded ? View.GONE : View.VISIBLE);
        showConcertPitchLabel.setVisibility(concertPitchNotNeeded ? View.GONE : View.VISIBLE);
        showConcertPitchSwitch.setVisibility(concertPitchNotNeeded ? View.GONE : View.VISIBLE);        
    }    
}
