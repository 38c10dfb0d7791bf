package com.sc.scorecreator;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.action.AbstractStep;
import app.action.StepGroup;
import app.history.TrackSnapshot;
import app.edit.EditCommand;
import app.edit.ListEditCommand;
import app.edit.EditState;
import app.edit.NoteFillTask;
import app.edit.PropertyCommand;
import app.edit.RangeUpdateTask;
import app.edit.undo.InsertCellsAction;
import app.edit.undo.ColumnRangeAction;
import app.edit.EditCommand2;
import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.edit.undo.ListSwapUndo;
import app.ui4.ElementCallback;
import app.ui4.ListItemAdder;
import app.ui4.SectionChordUpdater;
import app.edit.undo.RhythmEdit;
import app.edit.undo.ActivityEdit;
import app.edit.undo.FieldValueAction;
import app.edit.undo.FlagToggleUndo;
import app.edit.undo.ModeChangeAction;
import app.edit.undo.RepeatToggleAction;
import app.edit.undo.TextFieldEditAction;
import app.edit.undo.TrackListAction;
import app.editing.DurationEdit;
import app.editing.ElementOffsetEdit;
import app.editing.ElementPropertyEdit;
import app.editing.ElementXEdit;
import app.editing.KeyShiftEdit;
import app.editing.StringFieldEdit;
import score.edit.GroupToggleAction;
import score.edit.ReplaceAction;
import app.editing.StaffRangeEdit;
import app.model.KeySignature;
import app.model.Note;
import app.model.NoteEvent;
import music.Localization;
import app.edit.undo.ChordStyleAction;
import app.loops.SongLibrary;
import app.model.Accidental;
import app.notes.NotationSettings;
import app.recording.RecordingArgs;
import com.sc.scorecreator.render.helper.ApplicationData;
import app.model.Chord;
import app.model.Clip;
import app.model.ChordSymbol;
import app.model.Duration;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.NoteType;
import app.model.Score;
import app.model.ScoreRect;
import app.model.InstrumentTables;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.score.AccompanimentDialog;
import app.score.AccompanimentSectionsDialog;
import app.score.AudioRecordingDialog;
import app.score.HeldNoteTable;
import app.score.ConvertToStaffDialog;
import app.score.EditSectionsDialog;
import app.score.HarmonyVoicePanel;
import app.score.InsertMeasuresDialog;
import app.score.LockLyricsDialog;
import app.score.MidiImportDialog;
import app.loops.MidiTrackParser;
import app.loops.SongFileUtils;
import app.model.ImageTintHolder;
import app.score.MidiTrackDialog;
import app.score.PianoRollDialog;
import app.score.ShowSectionsDialog;
import app.score.SuggestChordsDialog;
import app.score.TrackListView;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.NoteRecorder;
import app.ui3.ScoreLayout;
import app.ui3.SynthState;
import app.ui4.ClickTouchListener;
import app.ui4.ConfirmActionDialogListener;
import app.ui4.DialogCancelListener;
import app.ui4.RunnableDialogListener;
import app.ui4.SeekBarListener;
import app.ui4.SongEditingClickListener;
import app.ui4.EditorActionRunnable;
import app.ui4.LocalizedBaseActivity;
import app.ui4.LayoutChangeListener;
import app.ui4.SongEditingDialogListener;
import app.util.ListUtils;
import app.ui4.SongEditingTouchListener;
import app.ui4.SongEditorMenuListener;
import app.ui4.SongPreviewController;
import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;
import com.sc.scorecreator.render.helper.SongPlayer64;
import com.sc.scorecreator.render.helper.TakeRecorder;
import com.sc.scorecreator.render.ui.PlaybackPositionView;
import com.sc.scorecreator.render.model.NotesEditingInfo;
import edit.StaffSettings;
import score.edit.HairpinAdjust;
import score.edit.KeyTransposeEdit;
import score.edit.SlurAdjust;
import score.edit.TechniqueEditAction;
import editing.SectionKey;

/**
 * The song editor. The staves of the current song are laid out by editState (a ScoreLayout, which
 * also keeps the undo and redo stacks) on measureAddLayer, inside the two scroll views. Other
 * screens hand their results back through the public fields (editorState, editorState2,
 * dialogHost, pendingEdit), which are applied in onResume.
 */
public class SongEditingActivity extends LocalizedBaseActivity {

    public static SongEditingActivity instance;
    public static SongEditingActivity INSTANCE;

    // Zoom multipliers of the staff size, one per zoom level 0..6 (level 3 is the song's own size).
    public static final float[] beatLengths = {0.55f, 0.7f, 0.85f, 1.0f, 1.2f, 1.45f, 1.75f};
    public static final float[] zoomFactors = beatLengths;
    public static final float[] spacingSteps = {1.0f, 1.25f, 1.5f, 2.0f};
    // Texts of the fingering keypad keys 1..17 (key 0 closes the keypad).
    public static final String[] fingeringTexts = {"1", "2", "3", "4", "5", "0", "p", "i", "m", "a", "c", "T", "1", "2", "3", "4", "5"};
    // Files the track panel's import button offers: MIDI files, and audio files imported as clips.
    public static final String[] midiMimeTypes = {"audio/midi", "audio/x-midi", "audio/mid", "audio/sp-midi", "audio/*"};

    public static float density = 1.0f;
    public static float screenDensity = 1.0f;
    public static float displayScale = 1.0f;
    public static int gapPx;
    public static int rowHeightPx;
    public static int iconSizePx;
    public static int buttonHeightPx;
    public static int collapsedWidth;
    public static int extraWidth;
    public static int LYRIC_BOX_HEIGHT;

    // Titles of the editor menu items; SongEditorMenuListener matches items by these titles.
    public static String goToMenuLabel, editSongInfoLabel, formatSongLabel, editSelectedMeasureLabel,
            editSelectedTrackLabel, editSelectedNotesLabel, insertMeasuresLabel, extraToolLabel, audioTracksLabel,
            quickGuideLabel, tutorialsLabel, helpLabel, faqLabel, demoVideosLabel, changeKeySignatureLabel,
            changeTimeSignatureLabel, changeClefLabel, changeTempoLabel, copyPasteMeasureLabel, deleteMeasuresLabel;

    public ViewGroup rootLayout;
    public ScrollView editorScroll;
    public HorizontalScrollView timelineScroll;
    public AbsoluteLayout measureAddLayer;
    public View anchorHandle;
    public View anchorMenu;
    public View beatDividerOverlay;
    public View bottomBar5;
    public View bottomOverlay;
    public View btnPlaybackToggle;
    public View canvasLayer;
    public View chooseNoteEntryModeLayout;
    public View chordBar;
    public View chordLayout;
    public View chordPanel;
    public View clefLayout;
    public View closeButton;
    public View contentView;
    public LinearLayout controlBar;
    public View controlPanelLayout;
    public View controlView;
    public View copyPasteMeasureLayout;
    public View demoVideoLayout;
    public View divider2;
    public View flowPanel;
    public View footerLayout;
    public View goToSectionsScroll;
    public View hiddenRow;
    public LinearLayout helpLayout;
    public View keyboardPanel;
    public View mainToolbar;
    public View measureOverlayView;
    public View modeOptionsPanel;
    public View overlayPanel;
    public View playIcon;
    public View positionHintBackdrop;
    public View positionHintView;
    public View quickGuideVideo;
    public View scrollView;
    public View secondaryToolbar;
    public View selectedMeasurePasteIndicator;
    public View selectedNote2Indicator;
    public View selectedNoteIndicator;
    public View sidePanel;
    public LinearLayout sharpRow;
    public LinearLayout toolbar;
    public View toolbarLayout;
    public PlaybackPositionView playbackPosition;
    /** Polls the play position (and recording) every 100 ms while playing. */
    public final app.ui4.LevelMeterTask positionTask = new app.ui4.LevelMeterTask(this, 0);
    /** Refreshes the mixer's level meters every 50 ms while the playback options show. */
    public final app.ui4.LevelMeterTask meterTask = new app.ui4.LevelMeterTask(this, 1);
    public View moreButton;
    public ImageView logoView;
    public WebView helpWebView;
    public TextView accidentalLabel;
    public TextView altKeyLabel;
    public TextView articulationLabel;
    public TextView beatLabel;
    public TextView beatLabel2;
    public TextView beatLabel3;
    public TextView bottomLabel;
    public TextView captionText;
    public TextView captionText2;
    public TextView chordLabel2;
    public TextView cursorLabel;
    public TextView customTimeSignatureLabel;
    public TextView editTextInput;
    public TextView endMeasureText;
    public TextView fingerKeyLabel;
    public TextView halfLabel;
    public TextView helpTitleLabel;
    public TextView hintText;
    public TextView insertLabel;
    public TextView keyNameText;
    public TextView keyboardView;
    public TextView layer1Label;
    public TextView layer2Label;
    public TextView lyricLabel;
    public TextView measureText;
    public TextView moreLabel;
    public TextView nextDurationLabel;
    public TextView noteEntryDetailTitle;
    public TextView pitchDownLabel;
    public TextView resetButton;
    public TextView statusLabel;
    public TextView statusText2;
    public TextView subtitleText;
    public TextView tempoLabel;
    public TextView tempoValueLabel;
    public TextView titleLabel;
    public TextView songNameLabel;
    public TextView titleText;
    public TextView pendingTitle;
    public CompoundButton chordRadio;
    public CompoundButton extraModeRadio;
    public CompoundButton fifthModeToggle;
    public CompoundButton firstModeToggle;
    public CompoundButton firstRadioButton;
    public CompoundButton fourthModeToggle;
    public CompoundButton keyboardRadio;
    public CompoundButton metronomeSwitch;
    public CompoundButton modeRadio;
    public CompoundButton modeRadio2;
    public CompoundButton multiKeyModeRadio;
    public CompoundButton multiTimingKeyboardRadio;
    public CompoundButton noteEntryRadioC;
    public CompoundButton radioSubmode12;
    public CompoundButton secondModeToggle;
    public CompoundButton thirdModeToggle;
    public Spinner clefSpinner;
    public Spinner instrumentSpinner;
    public Spinner keySignatureSpinner;
    public Spinner keySpinner2;
    public SeekBar endMeasureSeekBar;
    public SeekBar seekBar;
    public SeekBar startMeasureSeekBar;
    public TrackListView keyboardView2;
    public app.dialog.FretboardPanel fretboardPanel;
    public ArrayList autoSizeLabels;
    public ArrayList chordModifierLabels;
    public ArrayList chordRootLabels;
    public ArrayList columnLabelsA;
    public ArrayList columnLabelsB;
    public ArrayList fretButtons;
    public ArrayList keyButtons;
    public ArrayList keyLabelViews;
    public ArrayList keyViews;
    public ArrayList labelTextList;
    public ArrayList labelViews2;
    public ArrayList measureLabels;
    public ArrayList noteViews;
    public ArrayList staffViews;
    public ArrayList mixerViewsCache;
    public ArrayList layouts;
    public Score currentSong;
    public ScoreLayout editState;
    public Measure activeSelection;
    public Measure waitingMeasure;
    public EditState editorState;
    public StaffSettings editorState2;
    public SectionKey dialogHost;
    public ScoreRect pendingEdit;
    public Score pendingScoreModel;
    public ChordSymbol selectionCopy;
    public ChordSymbol selectedNote;
    public Staff currentStaff;
    public Staff playbackSource;
    public Staff recordingLowerStaff;
    public Staff recordingUpperStaff;
    public Accidental accidental;
    public Accidental accidentalMode2;
    public NoteType noteDuration;
    public NoteType defaultStyleB;
    public Mood inputMode;
    public ArrayList pendingEvents;
    public ArrayList<Boolean> pendingStaffVisibility;
    public ArrayList trackSelection;
    public ArrayList allowedIndices;
    public ArrayList enabledIds;
    public ArrayList measureOffsets;
    public ArrayList actionHistory;
    public HashMap noteCache;
    public Uri fileUri;
    public String tuningName;
    public AccompanimentDialog accompanimentMixer;
    public AccompanimentPreviewPlayer accompanimentPlayer;
    public AccompanimentSectionsDialog accompanimentSectionsDialog;
    public AudioRecordingDialog audioRecordingDialog;
    public InsertMeasuresDialog clefState;
    public PianoRollDialog pianoRollDialog;
    public ShowSectionsDialog playbackEngine;
    public HarmonyVoicePanel harmonyPanel;
    public MidiImportDialog midiImportOverlay;
    public MidiTrackDialog scoreModel;
    public app.score.ConvertAccompanimentDialog convertDialog;
    public app.bounce.BounceStaffDialog bounceDialog;
    public app.score.EffectsDialog effectsPanel;
    public app.score.AutomationDialog recordingHelper;
    public Runnable pendingAction;
    public SynthState synthState;
    public NoteRecorder activeTrackPlayer;
    public Handler handler;
    public Handler uiHandler;
    public Handler uiHandler2;
    public boolean addMeasureAtEnd;
    public boolean altKeyboardOn;
    public boolean beatDividersVisible;
    public boolean bounceFlag;
    public boolean chordsVisible;
    public boolean compactMode;
    public boolean defaultTie;
    public boolean demoVideoShown;
    public boolean editingLocked;
    public boolean externalPianoEnabled;
    public boolean firstRowToggled;
    public boolean fretboardQuestionDisabled;
    public boolean hasActiveSelection;
    public boolean hasPendingEdits;
    public boolean hasRepeatMark;
    public boolean isDraggingNote;
    public boolean isLooping;
    public boolean isNoteEntryActive;
    public boolean isPlaying;
    public boolean isRecording;
    public boolean ledgerLinesShown;
    public boolean mixerReady;
    public boolean secondRowToggled;
    public boolean seeking;
    public boolean showKeyAlterations;
    public boolean sidePanelShown;
    public boolean staffsChanged;
    public boolean wideLayout;
    public int accidentalMode;
    public int activeColor;
    public int activeTrack = -1;
    public int armedIndex;
    public int armedTrack;
    public int augmentation;
    public int baseNoteIndex;
    public int blackBaseIndex;
    public int blackKeyRemainder;
    public int blackKeyWidth2;
    public int bounceTrackIndex;
    public int chordPage;
    public int clefType;
    public int currentIndex;
    public int currentPage;
    public int currentSection;
    public int currentTutorialId;
    public int cursorNote;
    public int defaultColor;
    public int defaultEndOffset;
    public int dragMode;
    public int editMode;
    public int entryMode;
    public int firstKeyX;
    public int focusedIndex;
    public int gridCellStart;
    public int gridColumnWidth;
    public int gridSpacing;
    public int helpHeightDp;
    public int highlightColor2;
    public int hoverIndex;
    public int lastEntryVariant;
    public int lastHitIndex;
    public int lastLayoutMode;
    public int lastRowIndex;
    public int layer;
    public int layerVolume;
    public int mutedTrack;
    public int noteWidth;
    public int octaveIndex;
    public int pendingScrollSync;
    public int recordingMeasure;
    public int requestCode;
    public int screenWidth;
    public int selectedMeasure;
    public int selectedTrackIndex;
    /** The metronome of the take recording (TrackListView.takeClickMode: 0 off, 1 count-in only,
     *  2 click, 3 flash), which SongPlayer64 clicks by; -1 while none records. */
    public int takeClickMode = -1;
    public float baseTrackHeight;
    public float baseSpacing;
    public float baseNoteHeight;
    public long endTime;
    public long lastPosition;
    public long loopStart;
    public long playPosition;
    public long playheadTick;
    public Spinner numeratorSpinner;
    public Spinner denominatorSpinner;
    public TextView beatRowLabelBottom;
    public SongPlayer64 bouncePlayer;
    public SongPlayer64 midiPlayer;
    public HeldNoteTable heldNotes;
    public Clip audioTake;
    // The player while the song plays; the staves highlight the note it is playing.
    public SongPlayer64 playbackState;
    public Object currentItem;
    public View fxPanelA;
    public View fxPanelB;
    public View playButton;
    public boolean isRecording2;
    /** While an audio take records: System.nanoTime() at which the playback reaches the recording start. */
    public long takeStartNanos;
    public SuggestChordsDialog suggestChordsDialog;
    public ConvertToStaffDialog selectionOverlay;
    public LockLyricsDialog lockLyricsOverlay;
    public EditSectionsDialog noteCountRef;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        INSTANCE = this;
        setContentView(R.layout.activity_song_editing);
        density = getResources().getDisplayMetrics().density;
        screenDensity = density;
        displayScale = density;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        wideLayout = getResources().getBoolean(R.bool.isTablet);
        gapPx = Math.round(14.0f * density);
        rowHeightPx = Math.round(24.0f * density);
        iconSizePx = Math.round(24.0f * density);
        buttonHeightPx = Math.round(36.0f * density);
        collapsedWidth = Math.round(40.0f * density);
        extraWidth = Math.round(8.0f * density);
        LYRIC_BOX_HEIGHT = Math.round(24.0f * density);
        activeColor = getColor(R.color.sc_selected_note);
        defaultColor = 0;
        highlightColor2 = getColor(R.color.sc_selected_note);
        handler = new Handler(Looper.getMainLooper());
        uiHandler = handler;
        uiHandler2 = handler;

        goToMenuLabel = getString(R.string.editor_menu_go_to_measure);
        editSongInfoLabel = getString(R.string.editor_menu_edit_song_info);
        formatSongLabel = getString(R.string.format_song);
        editSelectedMeasureLabel = getString(R.string.editor_menu_edit_selected_measure);
        editSelectedTrackLabel = getString(R.string.editor_menu_edit_selected_track);
        editSelectedNotesLabel = getString(R.string.editor_menu_edit_selected_notes);
        insertMeasuresLabel = getString(R.string.editor_menu_insert_measures);
        extraToolLabel = getString(R.string.editor_menu_extra_tool);
        audioTracksLabel = getString(R.string.audio_tracks);
        quickGuideLabel = getString(R.string.quick_guide_videos);
        tutorialsLabel = getString(R.string.tutorials);
        helpLabel = getString(R.string.help);
        faqLabel = getString(R.string.editor_menu_faq);
        demoVideosLabel = getString(R.string.demovideo_title);
        changeKeySignatureLabel = getString(R.string.editor_menu_change_key_signature);
        changeTimeSignatureLabel = getString(R.string.editor_menu_change_time_signature);
        changeClefLabel = getString(R.string.editor_menu_change_clef);
        changeTempoLabel = getString(R.string.editor_menu_change_tempo);
        copyPasteMeasureLabel = getString(R.string.editor_menu_copy_paste_measures);
        deleteMeasuresLabel = getString(R.string.editor_menu_delete_measures);

        rootLayout = findViewById(R.id.rootLayout);
        timelineScroll = findViewById(R.id.timelineScroll);
        editorScroll = findViewById(R.id.editorScroll);
        measureAddLayer = findViewById(R.id.measureAddLayer);
        mainToolbar = findViewById(R.id.mainToolbar);
        secondaryToolbar = findViewById(R.id.secondaryToolbar);
        toolbar = findViewById(R.id.toolbar);
        moreButton = findViewById(R.id.btnMore);
        overlayPanel = findViewById(R.id.overlayPanel);
        controlPanelLayout = findViewById(R.id.controlPanelLayout);
        controlBar = findViewById(R.id.controlBar);
        sharpRow = findViewById(R.id.sharpRow);
        helpLayout = findViewById(R.id.helpLayout);
        hiddenRow = findViewById(R.id.hiddenRow);
        keyboardPanel = findViewById(R.id.keyboardPanel);
        controlView = findViewById(R.id.controlView);
        keyboardView = findViewById(R.id.keyboardView);
        chordBar = findViewById(R.id.chordBar);
        goToSectionsScroll = findViewById(R.id.goToSectionsScroll);
        findViewById(R.id.btnCloseGoTo).setOnClickListener(new SongEditingClickListener(this, 0));
        flowPanel = findViewById(R.id.flowPanel);
        playbackPosition = findViewById(R.id.playbackPosition);
        playbackPosition.setListener(new app.dialog.EditorCallbacks(this));
        demoVideoLayout = findViewById(R.id.demoVideoLayout);
        quickGuideVideo = findViewById(R.id.quickGuideVideo);
        captionText2 = findViewById(R.id.captionText2);
        demoVideoLayout.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        keyboardPanel.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        toolbar.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));
        positionHintView = findViewById(R.id.positionHintView);
        positionHintBackdrop = findViewById(R.id.positionHintBackdrop);
        divider2 = findViewById(R.id.divider2);
        canvasLayer = findViewById(R.id.canvasLayer);
        closeButton = findViewById(R.id.closeButton);
        btnPlaybackToggle = findViewById(R.id.btnPlaybackToggle);
        anchorHandle = findViewById(R.id.anchorHandle);
        anchorMenu = findViewById(R.id.anchorMenu);
        selectedNoteIndicator = findViewById(R.id.selectedNoteIndicator);
        selectedNote2Indicator = findViewById(R.id.selectedNote2Indicator);
        selectedMeasurePasteIndicator = findViewById(R.id.selectedMeasurePasteIndicator);
        beatDividerOverlay = findViewById(R.id.beatDividerOverlay);
        chooseNoteEntryModeLayout = findViewById(R.id.chooseNoteEntryModeLayout);
        // The note entry mode chooser: five mode radios (codes 1 to 4, the fretboard 6) and the five submode radios (code 5).
        multiTimingKeyboardRadio = findViewById(R.id.multiTimingKeyboardRadio);
        multiKeyModeRadio = findViewById(R.id.multiKeyModeRadio);
        keyboardRadio = findViewById(R.id.keyboardRadio);
        extraModeRadio = findViewById(R.id.extraModeRadio);
        firstRadioButton = findViewById(R.id.firstRadioButton);
        modeRadio = findViewById(R.id.modeRadio);
        modeRadio2 = findViewById(R.id.modeRadio2);
        radioSubmode12 = findViewById(R.id.radioSubmode12);
        chordRadio = findViewById(R.id.chordRadio);
        noteEntryRadioC = findViewById(R.id.noteEntryRadioC);
        multiTimingKeyboardRadio.setOnClickListener(new SongEditingClickListener(this, 1));
        multiKeyModeRadio.setOnClickListener(new SongEditingClickListener(this, 2));
        keyboardRadio.setOnClickListener(new SongEditingClickListener(this, 3));
        extraModeRadio.setOnClickListener(new SongEditingClickListener(this, 4));
        firstRadioButton.setOnClickListener(new SongEditingClickListener(this, 6));
        for (CompoundButton submodeRadio : new CompoundButton[] {modeRadio, modeRadio2, radioSubmode12, chordRadio, noteEntryRadioC}) {
            submodeRadio.setOnClickListener(new SongEditingClickListener(this, 5));
        }
        modeOptionsPanel = findViewById(R.id.modeOptionsPanel);
        toolbarLayout = findViewById(R.id.toolbarLayout);
        sidePanel = findViewById(R.id.sidePanel);
        helpWebView = findViewById(R.id.helpWebView);
        helpTitleLabel = findViewById(R.id.zoomOutLabel);
        tempoLabel = findViewById(R.id.zoomInLabel);
        // Measure tool panel (key, time, clef, tempo, copy/paste and delete pages).
        footerLayout = findViewById(R.id.footerLayout);
        bottomBar5 = findViewById(R.id.bottomBar5);
        clefLayout = findViewById(R.id.clefLayout);
        chordLayout = findViewById(R.id.chordLayout);
        copyPasteMeasureLayout = findViewById(R.id.copyPasteMeasureLayout);
        contentView = findViewById(R.id.copyOptionsLayout);
        logoView = findViewById(R.id.logoView);
        keyNameText = findViewById(R.id.keyNameText);
        startMeasureSeekBar = findViewById(R.id.startMeasureSeekBar);
        endMeasureSeekBar = findViewById(R.id.endMeasureSeekBar);
        seekBar = findViewById(R.id.pasteMeasureSeekBar);
        measureText = findViewById(R.id.startMeasureText);
        endMeasureText = findViewById(R.id.endMeasureText);
        beatLabel = findViewById(R.id.pasteMeasureText);
        keySignatureSpinner = findViewById(R.id.keySignatureSpinner);
        clefSpinner = findViewById(R.id.clefSpinner);
        instrumentSpinner = findViewById(R.id.instrumentSpinner);
        // Items are indexed as InstrumentTables.findInstrumentIndex counts.
        instrumentSpinner.setAdapter(new ArrayAdapter(this, R.layout.songs_spinner_item, InstrumentTables.FULL_INSTRUMENT_NAMES));
        editTextInput = findViewById(R.id.tempoEditText);
        beatRowLabelBottom = findViewById(R.id.lblTempoValue);
        numeratorSpinner = findViewById(R.id.numeratorSpinner);
        denominatorSpinner = findViewById(R.id.denominatorSpinner);
        captionText = findViewById(R.id.commonTimeLabel);
        halfLabel = findViewById(R.id.cutTimeLabel);
        customTimeSignatureLabel = findViewById(R.id.otherTimeSignatureLabel);
        chordPanel = findViewById(R.id.numericTimeSignatureLayout);
        // Note keypad.
        titleText = findViewById(R.id.pitchUpLabel);
        pitchDownLabel = findViewById(R.id.pitchDownLabel);
        nextDurationLabel = findViewById(R.id.nextDurationLabel);
        titleLabel = findViewById(R.id.prevDurationLabel);
        subtitleText = findViewById(R.id.dotLabel);
        lyricLabel = findViewById(R.id.lyricLabel);
        articulationLabel = findViewById(R.id.deleteNoteLabel);
        cursorLabel = findViewById(R.id.restLabel);
        statusText2 = findViewById(R.id.tieLabel);
        statusLabel = findViewById(R.id.graceLabel);
        insertLabel = findViewById(R.id.insertLabel);
        altKeyLabel = findViewById(R.id.altKeyLabel);
        accidentalLabel = findViewById(R.id.accidentalLabel);
        beatLabel2 = findViewById(R.id.beatLabel2);
        beatLabel3 = findViewById(R.id.tieKeyLabel);
        hintText = findViewById(R.id.hintText);
        layer1Label = findViewById(R.id.layer1Label);
        layer2Label = findViewById(R.id.layer2Label);
        fingerKeyLabel = findViewById(R.id.fingerKeyLabel);
        resetButton = findViewById(R.id.resetButton);
        playIcon = findViewById(R.id.playIcon);
        tempoValueLabel = findViewById(R.id.navNotesLabel);
        chordLabel2 = findViewById(R.id.navMeasureLabel);
        songNameLabel = findViewById(R.id.lblSongName);

        keyButtons = new ArrayList();
        ViewGroup fingerRows = findViewById(R.id.hiddenRow);
        for (int r = 0; r < fingerRows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) fingerRows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                keyButtons.add(row.getChildAt(c));
            }
        }
        keyLabelViews = new ArrayList();
        keyViews = new ArrayList();
        noteViews = new ArrayList();
        measureLabels = new ArrayList();
        labelViews2 = new ArrayList();
        autoSizeLabels = new ArrayList();
        labelTextList = new ArrayList();
        chordRootLabels = new ArrayList();
        chordModifierLabels = new ArrayList();
        columnLabelsA = new ArrayList();
        columnLabelsB = new ArrayList();
        fretButtons = new ArrayList();
        mixerViewsCache = new ArrayList();
        pendingEvents = new ArrayList();
        pendingStaffVisibility = new ArrayList<>();
        trackSelection = new ArrayList();
        allowedIndices = new ArrayList();
        enabledIds = new ArrayList();
        measureOffsets = new ArrayList();
        actionHistory = new ArrayList();
        noteCache = new HashMap();

        noteDuration = NoteType.QUARTER;
        inputMode = Mood.G;
        octaveIndex = 1;
        accidental = Accidental.NONE;
        accidentalMode2 = Accidental.NONE;
        accidentalMode = 1;
        // No dot and no tuplet: Chord's value 1 for each.
        augmentation = 1;
        defaultEndOffset = 1;
        dragMode = 1;
        entryMode = -1;
        selectedTrackIndex = -1;
        selectedMeasure = 3;
        mutedTrack = -1;
        lastPosition = -1L;

        // Touches on the staves select notes and measures; the keypads enter and change notes.
        editorScroll.setOnTouchListener(new ClickTouchListener(this, 1));
        controlView.setOnTouchListener(new SongEditingTouchListener(this, 0));
        fingerKeyLabel.setOnTouchListener(new SongEditingTouchListener(this, 2));
        hiddenRow.setOnTouchListener(new SongEditingTouchListener(this, 3));
        findViewById(R.id.editorNavBar).setOnTouchListener(new SongEditingTouchListener(this, 6));
        findViewById(R.id.zoomBar).setOnTouchListener(new SongEditingTouchListener(this, 7));
        findViewById(R.id.quickEditBar).setOnTouchListener(new SongEditingTouchListener(this, 12));
        statusLabel.setOnTouchListener(new SongEditingTouchListener(this, 17));
        captionText.setOnTouchListener(new SongEditingTouchListener(this, 4));
        halfLabel.setOnTouchListener(new SongEditingTouchListener(this, 4));
        customTimeSignatureLabel.setOnTouchListener(new SongEditingTouchListener(this, 4));
        sharpRow.setOnTouchListener(new SongEditingTouchListener(this, 14));
        findViewById(R.id.layerBar).setOnTouchListener(new SongEditingTouchListener(this, 13));
        canvasLayer.setOnTouchListener(new SongEditingTouchListener(this, 1));
        // Measure numbers start at 1; the menu lowers the minimum to 0 where the song has a pickup.
        startMeasureSeekBar.setMin(1);
        endMeasureSeekBar.setMin(1);
        seekBar.setMin(1);
        startMeasureSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        endMeasureSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 2));
        setUpPlaybackOptions();

        editState = new ScoreLayout();
        editState.activity = this;
        staffViews = editState.staffViews;
        loadSong();
    }

    // ---------------------------------------------------------------- song

    /** Opens the song chosen in the song list, lays out its staves and shows the first measure. */
    public void loadSong() {
        Score song = SongLibrary.loadSong(AppSettings.getSelectedSongName(), AppSettings.getSelectedFolderName());
        if (song == null) {
            Toast.makeText(this, R.string.editor_cannot_open_song, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setSong(song);
    }

    public Score getSong() {
        return currentSong;
    }

    public void setSong(Score song) {
        currentSong = song;
        AppSettings.currentSong = song;
        songNameLabel.setText(song.name);
        updateTempoDisplay();
        editState.score = song;
        editState.undoStack.clear();
        editState.redoStack.clear();
        setUndoEnabled(false);
        setRedoEnabled(false);
        activeSelection = null;
        selectedTrackIndex = -1;
        loadPageMargins();
        song.altTracks = song.visibleTracks();
        editState.rebuildLayout();
        updateAddMeasureButton();
        updateTempoDisplay();
        // The song opens scrolled to its first measure.
        timelineScroll.scrollTo(0, 0);
        editorScroll.scrollTo(0, 0);
        scrollToStaff(0, song.altTracks.size());
    }

    /** Writes the song to its file in its folder. */
    public void saveSong() {
        if (currentSong == null) {
            return;
        }
        // The song is stored with its unzoomed staff size; the zoomed size is put back afterwards.
        ScoreRect format = currentSong.format;
        float height = format.height, baseline = format.baseline, bottom = format.bottom;
        format.height = baseTrackHeight;
        format.baseline = baseSpacing;
        format.bottom = baseNoteHeight;
        SongLibrary.getInstance().saveSong(currentSong, currentSong.fileName, false);
        format.height = height;
        format.baseline = baseline;
        format.bottom = bottom;
        setSaveEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        INSTANCE = this;
        if (currentSong == null) {
            return;
        }
        // Results of the screens opened from here come back through these fields.
        if (editorState != null) {
            new EditorActionRunnable(this, activeSelection != null || waitingMeasure != null ? 8 : 9).run();
        }
        if (dialogHost != null) {
            new EditorActionRunnable(this, 6).run();
        }
        if (editorState2 != null) {
            applyStaffSettings(editorState2);
            editorState2 = null;
        }
        if (pendingEdit != null) {
            ChordStyleAction formatChange = new ChordStyleAction(editState, currentSong);
            ScoreRect format = currentSong.format;
            formatChange.settings = pendingEdit;
            formatChange.left = format.left;
            formatChange.top = format.top;
            formatChange.right = format.height;
            formatChange.bottom = format.bottom;
            formatChange.gap = format.baseline;
            formatChange.style = format.style;
            formatChange.play();
            // As undo and redo do for this step, the new sizes become the unzoomed ones that saves write.
            loadPageMargins();
            editState.executeCommand(formatChange);
            pendingEdit = null;
            updateAddMeasureButton();
        }
        // Notes brought back from the recording screen are added as one undoable step, which
        // reading the song again from its file below would drop.
        boolean recordedNotesAdded = pendingScoreModel != null || audioTake != null;
        if (pendingScoreModel != null) {
            new EditorActionRunnable(this, 10).run();
        }
        // The recording screen's "Add as a MIDI track": a new MIDI track holding the take, as one undoable step.
        if (audioTake != null) {
            Clip take = audioTake;
            audioTake = null;
            ListItemAdder adder = new ListItemAdder(getString(R.string.midi_track_default_name) + " " + (currentSong.midiTracks.size() + 1), 0);
            submitTouchAction(list -> {
                adder.populate(list);
                ((Track) ListUtils.fromEnd(list, 1)).clips.add(take);
            });
        }
        if (isRecording) {
            isRecording = false;
            if (!recordedNotesAdded) {
                reloadSongOnResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isPlaying) {
            stopPlayback();
        }
        // Leaving the screen (for another screen or the background) keeps the song on disk, with
        // its edits and its mixer settings.
        if (AppSettings.settingsLoaded && (editState.undoStack.size() > 0 || mixerReady)) {
            saveSong();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A take still recording ends here, which also releases the microphone.
        if (isRecording2 || activeTrackPlayer != null) {
            stopRecording();
        }
        if (instance == this) {
            instance = null;
            INSTANCE = null;
        }
    }

    /** The back key: closes an open panel first, then leaves the editor (asking to save unsaved changes). */
    @Override
    public void onLayoutReady() {
        if (overlayPanel.getVisibility() == View.VISIBLE || controlPanelLayout.getVisibility() == View.VISIBLE
                || footerLayout.getVisibility() == View.VISIBLE || hiddenRow.getVisibility() == View.VISIBLE
                || canvasLayer.getVisibility() == View.VISIBLE) {
            hidePopups();
            btnCancelToolPressed(null);
            hideEditPanels();
            return;
        }
        if (!AppSettings.settingsLoaded && editState.undoStack.size() > 0 && !currentSong.modified) {
            new AlertDialog.Builder(this).setMessage(R.string.editor_save_changes_question).setCancelable(true)
                    .setPositiveButton(R.string.question_yes, new SongEditingDialogListener(this, 6))
                    .setNegativeButton(R.string.question_no, new SongEditingDialogListener(this, 7)).show();
            return;
        }
        handleBack();
    }

    public void btnBackPressed(View view) {
        onLayoutReady();
    }

    /** Saves the song (when it may be edited) and leaves the editor. */
    public void handleBack() {
        if (!currentSong.modified && editState.undoStack.size() > 0) {
            saveSong();
        }
        leaveEditor();
    }

    public void leaveEditor() {
        if (isPlaying) {
            stopPlayback();
        }
        hideKeyboard();
        finish();
    }

    /** Re-reads the song from its file, after a recording screen has written to it. */
    public void reloadSongOnResume() {
        Score song = SongLibrary.loadSong(currentSong.name, currentSong.fileName);
        if (song != null) {
            setSong(song);
        }
    }

    /**
     * Applies the song information returned by SongInfoEditingActivity through dialogHost, as one
     * undoable step made of one step for each changed field.
     */
    public void applySongChanges() {
        SectionKey info = dialogHost;
        Score song = currentSong;
        ArrayList<AbstractStep> steps = new ArrayList<>();
        if (!info.songName.equals(song.name)) {
            TrackListAction rename = new TrackListAction(editState, song);
            rename.target = songNameLabel;
            rename.beforeSelection = info.songName;
            rename.afterMeasures = song.name;
            steps.add(rename);
        }
        String[] oldTexts = {song.composerNote, song.extraInfo, song.tempoText};
        String[] newTexts = {info.composerNote, info.extraInfo, info.tempoText};
        for (int kind = 0; kind < 3; kind++) {
            if (!newTexts[kind].equals(oldTexts[kind])) {
                TextFieldEditAction text = new TextFieldEditAction(editState, song, kind);
                text.editor = this;
                text.oldText = oldTexts[kind];
                text.newText = newTexts[kind];
                steps.add(text);
            }
        }
        if (!info.footer.equals(song.footer)) {
            FieldValueAction footer = new FieldValueAction(editState, song, 0);
            footer.oldValue = song.footer;
            footer.newValue = info.footer;
            steps.add(footer);
        }
        if (info.tempo != song.tempo) {
            steps.add(new NoteFillTask(song, this, info.tempo, 0));
        }
        if (info.showTempo != song.showTempo) {
            RepeatToggleAction showTempo = new RepeatToggleAction(editState, song, 0);
            showTempo.editor = this;
            steps.add(showTempo);
        }
        if (info.showConcertPitch != song.useConcertPitch) {
            steps.add(new RepeatToggleAction(editState, song, 1));
        }
        if (info.showInstrumentNames != song.showTrackNames) {
            steps.add(new FlagToggleUndo(editState, song));
        }
        if (info.swing != song.swing || info.swingRatio != song.swingRatio) {
            ModeChangeAction swing = new ModeChangeAction(editState, song);
            swing.editor = this;
            swing.oldMode = song.swing;
            swing.oldIndex = song.swingRatio;
            swing.newMode = info.swing;
            swing.newIndex = info.swingRatio;
            steps.add(swing);
        }
        // newInstrumentList pairs with the screen's track list: the tracks that are not tied, in
        // order, then the tied ones; it is handed back only when tracks were added, removed or
        // reordered.
        ArrayList tracks = info.newTrackList;
        if (tracks != null) {
            steps.add(new TrackListAction(song, tracks));
        } else {
            tracks = new ArrayList();
            for (Object item : song.tracks) {
                if (!((Staff) item).tied) tracks.add(item);
            }
            for (Object item : song.tracks) {
                if (((Staff) item).tied) tracks.add(item);
            }
        }
        boolean tracksChanged = info.newTrackList != null;
        for (int i = 0; i < tracks.size() && i < info.newInstrumentList.size(); i++) {
            Staff staff = (Staff) tracks.get(i);
            if (staff.instrument != info.newInstrumentList.get(i)) {
                DurationEdit instrument = new DurationEdit();
                instrument.staff = staff;
                instrument.score = song;
                instrument.previousDuration = (Instrument) info.newInstrumentList.get(i);
                steps.add(instrument);
                tracksChanged = true;
            }
        }
        // A key change goes through every pitched staff from its first bar, as the measure editor
        // does for one bar; transposeMode is the screen's choice: 0 up, 1 down, 2 keep pitches.
        boolean allTransposed = true;
        if (info.keySignature != song.accidentals) {
            int interval = Localization.compareKeys(song.accidentals, info.keySignature);
            for (Object item : song.tracks) {
                Staff staff = (Staff) item;
                if (staff.instrument == Instrument.DRUM || staff.bars.isEmpty()) {
                    continue;
                }
                // Each stretch in one key moves to its own new key, by the same interval.
                for (int i = 0; i < staff.bars.size(); ) {
                    KeySignature oldKey = ((Measure) staff.bars.get(i)).getAccidentals();
                    KeySignature newKey = oldKey == song.accidentals ? info.keySignature : Localization.chooseKeySpelling(interval, oldKey);
                    RangeUpdateTask step = song.renderNotes(staff, i, true, oldKey, newKey, info.transposeMode != 2, info.transposeMode == 0);
                    steps.add(step);
                    allTransposed &= (Boolean) step.extras.get("allNotesTransposed");
                    i += step.indices.size();
                }
            }
            FieldValueAction key = new FieldValueAction(editState, song, 1);
            key.oldValue = song.accidentals;
            key.newValue = info.keySignature;
            steps.add(key);
        }
        if (!info.duration.equals(song.timeSignature)) {
            steps.add(new RhythmEdit(song, info.duration, 0, song.measureCount() - 1));
        }
        // A pickup turned on is inserted as a new first measure, one turned off is removed with
        // measure 0, and a changed one changes measure 0's time signature.
        Duration oldPickup = song.hasPickup() ? song.pickupTimeSignature : null;
        if (oldPickup == null && info.pickupTimeSignature != null) {
            InsertCellsAction pickup = new InsertCellsAction(editState, song);
            pickup.endIndex = 1;
            pickup.trackSelection = info.pickupTimeSignature;
            pickup.targetTracks = new ArrayList<>(song.tracks);
            pickup.insertedClips = new ArrayList<>();
            for (Object item : song.tracks) {
                Measure measure = new Measure();
                measure.hidden = true;
                measure.timeSignature = info.pickupTimeSignature;
                measure.measureLength = Localization.computeRestSpan(info.pickupTimeSignature);
                if (!((Staff) item).bars.isEmpty()) {
                    measure.staffType = ((Measure) ((Staff) item).bars.get(0)).staffType;
                    measure.accidentals = ((Measure) ((Staff) item).bars.get(0)).getAccidentals();
                }
                pickup.insertedClips.add(new ArrayList<>(java.util.List.of(measure)));
            }
            steps.add(pickup);
        } else if (oldPickup != null && info.pickupTimeSignature == null) {
            steps.add(new ColumnRangeAction(editState, song, 0, 1));
        } else if (oldPickup != null && !oldPickup.equals(info.pickupTimeSignature)) {
            EditCommand2 pickup = new EditCommand2();
            pickup.song = song;
            pickup.oldTimeSignature = oldPickup;
            pickup.oldSongTimeSignature = song.timeSignature;
            pickup.oldSettingsTimeSignature = song.format.style;
            pickup.newTimeSignature = info.pickupTimeSignature;
            pickup.newDuration = Localization.computeRestSpan(info.pickupTimeSignature);
            steps.add(pickup);
        }
        // Staves added on the screen come without measures: after the changes above they get as
        // many as the others, in the others' meter and key and their own clef, undone with them.
        if (info.newTrackList != null) {
            ArrayList added = new ArrayList(tracks);
            added.removeAll(song.tracks);
            steps.add(new AbstractStep() {
                TrackSnapshot before;

                @Override
                public void play() {
                    before = TrackSnapshot.capture(song);
                    for (Object item : added) {
                        ((Staff) item).keySignature = song.longestTrack().keySignature;
                    }
                    Localization.padBarsToMatchTrack(song);
                }

                @Override
                public void replay() {
                    play();
                }

                @Override
                public void stop() {
                    before.restore(song);
                }
            });
        }
        // Staff splitting is a setting of the app rather than of the song, so it is not undone.
        if (info.staffSplitting != AppSettings.getSplitScreenMode()) {
            ApplicationData.setSplitScreenMode(info.staffSplitting);
            editState.rebuildLayout();
        }
        if (steps.isEmpty()) {
            return;
        }
        ActivityEdit edit = new ActivityEdit(editState, song, this, tracksChanged);
        edit.steps = steps;
        edit.play();
        editState.executeCommand(edit);
        updateAddMeasureButton();
        if (!allTransposed) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.some_notes_out_of_range), null);
        }
    }

    /**
     * Applies the staff settings returned by LyricLinesEditingActivity through editorState2 to the
     * staff that screen showed, one step for each changed setting; they are recorded as one undo
     * entry together with the lyric line steps, which were already applied on that screen.
     */
    public void applyStaffSettings(StaffSettings settings) {
        int index = selectedTrackIndex % currentSong.tracks.size();
        Staff staff = (Staff) currentSong.tracks.get(index == -1 ? 0 : index);
        ArrayList<AbstractStep> changes = new ArrayList<>();
        if (settings.clef != staff.clef) {
            changes.add(new ReplaceAction(staff, settings.clef));
        }
        String[] oldTexts = {staff.marking, staff.label};
        String[] newTexts = {settings.instrumentAbbreviation, settings.instrumentName};
        for (int field = 0; field < 2 && !staff.accented; field++) {
            if (!newTexts[field].equals(oldTexts[field])) {
                StringFieldEdit text = new StringFieldEdit(field);
                text.staff = staff;
                text.oldText = oldTexts[field];
                text.newText = newTexts[field];
                changes.add(text);
            }
        }
        if (settings.noteNameMode != staff.octaveShift) {
            ElementPropertyEdit noteNames = new ElementPropertyEdit();
            noteNames.element = staff;
            noteNames.oldEntryIdx = staff.octaveShift;
            noteNames.newEntryIdx = settings.noteNameMode;
            changes.add(noteNames);
        }
        if (settings.useTwoLayers != staff.stemsUp) {
            GroupToggleAction layers = new GroupToggleAction();
            layers.section = staff;
            changes.add(layers);
        }
        if (settings.sound != staff.transposition) {
            changes.add(new ElementXEdit(settings.sound, staff, currentSong));
        }
        if (settings.layer != staff.octave || settings.layerVolume != staff.expression) {
            changes.add(new ElementOffsetEdit(currentSong, staff, settings.layer, settings.layerVolume));
        }
        if (settings.capo != staff.semitones || !(settings.tuning == null ? staff.name == null : settings.tuning.equals(staff.name))) {
            changes.add(new PropertyCommand(staff, settings.capo, settings.tuning));
        }
        if (settings.tabMode != staff.getRepeatCount()) {
            changes.add(new ElementPropertyEdit(staff, settings.tabMode));
        }
        if (settings.drumToms != staff.stringCount || settings.drumSplit != staff.selected) {
            changes.add(new KeyShiftEdit(staff, settings.drumToms, settings.drumSplit));
        }
        for (AbstractStep change : changes) {
            change.play();
        }
        StepGroup edit = new StepGroup(editState);
        edit.steps = new ArrayList<>();
        if (settings.steps != null) {
            edit.steps.add(settings.steps);
        }
        edit.steps.addAll(changes);
        if (!edit.steps.isEmpty()) {
            editState.executeCommand(edit);
        }
        editState.rebuildLayout();
        updateAddMeasureButton();
    }

    /**
     * Applies the decorations returned by NotesEditingActivity to the selected chords, as one
     * undoable group.
     */
    public void setNotesEditingInfo(NotesEditingInfo info) {
        ArrayList chords = new ArrayList(editState.selectedNotes);
        StepGroup group = new StepGroup();
        group.callback = editState;
        group.steps = new ArrayList<>();
        KeyTransposeEdit transpose = null;
        if (info.transpose) {
            transpose = new KeyTransposeEdit(editState);
            transpose.chords = chords;
            transpose.up = info.transposeUp;
            group.steps.add(transpose);
        }
        if (info.dynamics != null) {
            EditCommand dynamics = new EditCommand(4);
            dynamics.values = chords;
            dynamics.target = info.dynamics;
            ArrayList old = new ArrayList();
            for (Object chord : chords) {
                old.add(((Chord) chord).dynamics);
            }
            dynamics.alternate = old;
            group.steps.add(dynamics);
        }
        if (info.gradualChange != null) {
            group.steps.add(new HairpinAdjust(currentSong, chords, info.gradualChange));
        }
        if (info.slurChanged) {
            group.steps.add(new SlurAdjust(currentSong, chords, info.slur));
        }
        if (info.articulations != null) {
            TechniqueEditAction articulations = new TechniqueEditAction();
            articulations.notes = chords;
            articulations.techniques = new ArrayList(info.articulations);
            articulations.originals = new ArrayList();
            for (Object chord : chords) {
                articulations.originals.add(new ArrayList(((Chord) chord).articulations));
            }
            group.steps.add(articulations);
        }
        if (info.octaveSignChanged) {
            group.steps.add(new EditCommand(chords, info.octaveSign));
        }
        if (info.ornamentChanged) {
            EditCommand ornament = new EditCommand(7);
            ornament.values = chords;
            ornament.target = info.ornament;
            ArrayList old = new ArrayList();
            for (Object chord : chords) {
                old.add(((Chord) chord).ornament);
            }
            ornament.alternate = old;
            group.steps.add(ornament);
        }
        // The text always comes back; it is a change only where it differs from the first chord's
        // comment (an empty box and no comment are the same). It then goes to every chord.
        String comment = info.comment.length() > 0 ? info.comment : null;
        String firstComment = ((Chord) chords.get(0)).comment;
        if (firstComment != null && firstComment.length() == 0) {
            firstComment = null;
        }
        if (comment == null ? firstComment != null : !comment.equals(firstComment)) {
            for (Object item : chords) {
                Chord chord = (Chord) item;
                EditCommand text = new EditCommand(3);
                text.target = chord;
                text.alternate = comment;
                text.values = chord.comment;
                group.steps.add(text);
            }
        }
        group.play();
        editState.executeCommand(group);
        // The transpose is all or nothing; the warning comes after the rest is applied.
        if (transpose != null && !((Boolean) transpose.extras.get("allNotesTransposed")).booleanValue()) {
            AdSignalUtils.showAlertDialog(this, getString(R.string.some_notes_out_of_range), null);
        }
    }

    // ---------------------------------------------------------------- layout metrics

    /** The measure selected on the staves, if any. */
    public Measure getSelectedMeasure() {
        return editState.getSelectedMeasure();
    }

    public AbsoluteLayout getMainLayout() {
        return measureAddLayer;
    }

    /** x of the staves of the first system, after the instrument names. */
    public int getScrollOffset() {
        return Math.round((currentSong != null && currentSong.showTrackNames ? 90.0f : 16.0f) * density);
    }

    /** x of the staves of the following systems, after the abbreviated names. */
    public int getNoteAreaWidth() {
        return Math.round((currentSong != null && currentSong.showTrackNames ? 50.0f : 16.0f) * density);
    }

    /** Width of the staves of the first system. */
    public int getUsableWidth() {
        return Math.max(Math.round(200 * density), screenWidth - getScrollOffset() - Math.round(12 * density));
    }

    /** Width of the staves of the following systems. */
    public int getUsableHeight() {
        return Math.max(Math.round(200 * density), screenWidth - getNoteAreaWidth() - Math.round(12 * density));
    }

    /** Space kept above the first system. */
    public int getKeyboardHeight() {
        return Math.round(8.0f * density);
    }

    /** Width in dp for the floating dialogs: the screen width, at most 420 dp. */
    public int panelWidth() {
        return Math.min(Math.round(rootLayout.getWidth() / density), 420);
    }

    /** Height in dp of the area the floating dialogs can use. */
    public int panelHeight() {
        return Math.round(rootLayout.getHeight() / density);
    }

    public Typeface getKeyboardTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    /** Zooms the staves: level 0..6 picks a multiplier of the base staff size. */
    public void applyZoomLevel(ScoreRect format, int level) {
        format.height = baseTrackHeight * beatLengths[level];
        format.baseline = baseSpacing * beatLengths[level];
        format.bottom = baseNoteHeight * beatLengths[level];
        editState.rebuildLayout();
        updateAddMeasureButton();
    }

    public void loadPageMargins() {
        baseTrackHeight = currentSong.format.height;
        baseSpacing = currentSong.format.baseline;
        baseNoteHeight = currentSong.format.bottom;
        selectedMeasure = 3;
    }

    // ---------------------------------------------------------------- scrolling

    /** Scrolls vertically so that staff views staffIndex .. staffIndex + count - 1 are on screen. */
    public void scrollToStaff(int staffIndex, int count) {
        if (staffIndex < 0 || staffIndex >= staffViews.size()) {
            return;
        }
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (int i = staffIndex; i < Math.min(staffViews.size(), staffIndex + Math.max(1, count)); i++) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) ((View) staffViews.get(i)).getLayoutParams();
            top = Math.min(top, lp.y);
            bottom = Math.max(bottom, lp.y + lp.height);
        }
        int scrollY = editorScroll.getScrollY();
        int height = editorScroll.getHeight();
        if (top < scrollY || bottom > scrollY + height) {
            editorScroll.smoothScrollTo(0, Math.max(0, top - rowHeightPx));
        }
    }

    /** Scrolls horizontally to content x and vertically to the staff. */
    public void scrollToNote(int x, int staffIndex) {
        int scrollX = timelineScroll.getScrollX();
        int width = timelineScroll.getWidth();
        if (x < scrollX || x > scrollX + width - Math.round(40 * density)) {
            timelineScroll.smoothScrollTo(Math.max(0, x - width / 3), 0);
        }
        scrollToStaff(staffIndex, 1);
    }

    public void goToMeasure(int measureIndex) {
        hidePopups();
        PointF point = editState.getPointForIndex(measureIndex);
        Measure measure = null;
        for (Object item : currentSong.tracks) {
            Staff staff = (Staff) item;
            if (measureIndex < staff.bars.size()) {
                measure = (Measure) staff.bars.get(measureIndex);
                break;
            }
        }
        if (measure != null) {
            editState.selectMeasure(measure, false);
            // The measure's first note in the layer written is selected, so Play starts at its first beat.
            List voice = dragMode == 2 ? measure.auxNotes : measure.notes;
            if (!voice.isEmpty()) {
                editState.selectSingleNote((Chord) voice.get(0));
            }
            activeSelection = measure;
        }
        if (point != null) {
            timelineScroll.smoothScrollTo(Math.max(0, (int) point.x - Math.round(20 * density)), 0);
            editorScroll.smoothScrollTo(0, Math.max(0, (int) point.y - rowHeightPx));
        }
    }

    /** Go-to mode: a seek bar over the measures in the measure tool panel. */
    public void enterGoToMode(boolean show) {
        goToSectionsScroll.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            showSectionPicker(true);
        }
    }

    public void showSectionPicker(boolean show) {
        chordBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // One button a section (a measure with an ending number), named by its marker; the
            // starts and names are read from the whole song, also when only a range is shown.
            ArrayList starts = new ArrayList();
            ArrayList labels = new ArrayList();
            currentSong.runPreservingRange(() -> {
                new app.util.compat.BackgroundTaskRunnable(10, this, starts).run();
                Staff staff = currentSong.longestTrack();
                for (Object start : starts) {
                    Measure measure = staff != null && (Integer) start < staff.bars.size() ? (Measure) staff.bars.get((Integer) start) : null;
                    labels.add(measure != null && measure.marker != null ? measure.marker : "");
                }
            });
            ((ViewGroup) flowPanel).removeAllViews();
            for (int i = 0; i < starts.size(); i++) {
                TextView button = new android.widget.Button(this);
                button.setText(String.format(java.util.Locale.US, "%d. %s", i + 1, labels.get(i)));
                button.setOnClickListener(new app.ui4.SectionClickListener(i, (Integer) starts.get(i), this, (String) labels.get(i)));
                ((ViewGroup) flowPanel).addView(button);
            }
            chordBar.post(new EditorActionRunnable(this, 15));
        } else {
            mainToolbar.setVisibility(View.VISIBLE);
            secondaryToolbar.setVisibility(View.VISIBLE);
        }
    }

    /** The go-to picker's sections button: closes the picker and opens the section editor (noteCountRef) on the song's sections. */
    public void btnEditSectionsPressed(View view) {
        hideKeyboard();
        showSectionPicker(false);
        if (noteCountRef == null) {
            noteCountRef = new EditSectionsDialog(rootLayout, new app.ui4.ActivityFinishCallback(this));
        }
        noteCountRef.show2(currentSong);
        noteCountRef.applyLayout(panelWidth(), panelHeight() > panelWidth());
        noteCountRef.dialogView.setVisibility(View.VISIBLE);
        noteCountRef.dialogView.bringToFront();
    }

    // ---------------------------------------------------------------- undo, redo, save buttons

    public void btnUndoPressed(View view) {
        if (editState.undoStack.size() > 0) {
            hideEditPanels();
            editState.undo();
            editState.rebuildLayout();
            updateAddMeasureButton();
        }
    }

    public void btnRedoPressed(View view) {
        if (editState.redoStack.size() > 0) {
            hideEditPanels();
            editState.redo();
            editState.rebuildLayout();
            updateAddMeasureButton();
        }
    }

    public void btnSavePressed(View view) {
        saveSong();
    }

    public void setUndoEnabled(boolean enabled) {
        View undo = findViewById(R.id.btnUndo);
        undo.setEnabled(enabled);
        undo.setAlpha(enabled ? 1.0f : 0.4f);
    }

    public void setRedoEnabled(boolean enabled) {
        View redo = findViewById(R.id.btnRedo);
        redo.setEnabled(enabled);
        redo.setAlpha(enabled ? 1.0f : 0.4f);
    }

    public void setSaveEnabled(boolean enabled) {
        View save = findViewById(R.id.btnSave);
        save.setEnabled(enabled);
        save.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /** Places the add-measure button after the last measure of the last system. */
    public void updateAddMeasureButton() {
        View addButton = findViewById(R.id.btnAddMeasure);
        if (staffViews.size() == 0) {
            addButton.setVisibility(View.GONE);
            return;
        }
        // Under the last line shown: fewer lines after zooming out leave the rest hidden in staffViews.
        int lastShown = staffViews.size() - 1;
        while (lastShown > 0 && ((View) staffViews.get(lastShown)).getVisibility() != View.VISIBLE) {
            lastShown--;
        }
        View last = (View) staffViews.get(lastShown);
        AbsoluteLayout.LayoutParams staffParams = (AbsoluteLayout.LayoutParams) last.getLayoutParams();
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) addButton.getLayoutParams();
        lp.x = staffParams.x;
        lp.y = staffParams.y + staffParams.height + Math.round(4 * density);
        addButton.setLayoutParams(lp);
        addButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        addButton.bringToFront();
    }

    /** Appends one empty measure to every staff. */
    public void btnAddMeasurePressed(View view) {
        if (isEditingBlocked()) {
            return;
        }
        hideEditPanels();
        Score song = currentSong;
        InsertCellsAction append = new InsertCellsAction(editState, song);
        append.startIndex = song.measureCount();
        append.endIndex = 1;
        append.targetTracks = new ArrayList<>();
        append.insertedClips = new ArrayList<>();
        for (Object item : song.tracks) {
            Staff staff = (Staff) item;
            ArrayList added = new ArrayList();
            // The new measure continues the clef, key, tempo and meter of the last one; an empty
            // staff's takes the song's meter and key and the staff's clef.
            Measure measure = Localization.buildBarAt(staff.bars.size() - 1, staff, song);
            if (staff.bars.isEmpty()) {
                measure.accidentals = song.accidentals;
            }
            // Marked user-added, so the empty measure is kept when the song is saved and read back.
            measure.hidden = true;
            added.add(measure);
            append.targetTracks.add(staff);
            append.insertedClips.add(added);
        }
        addMeasureAtEnd = true;
        final InsertCellsAction insert = append;
        confirmRegenerate(true, false, () -> {
            insert.play();
            editState.executeCommand(insert);
            updateAddMeasureButton();
        }, null);
    }

    /**
     * Runs an edit that changes the song's measures. With an accompaniment track the user is asked
     * first, since the accompaniment is generated again afterwards.
     */
    public void confirmRegenerate(boolean ask, boolean keepSelection, Runnable action, Runnable cancelAction) {
        if (!ask || !currentSong.hasAccompanimentTrack()) {
            action.run();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.accompaniment_regenerate_title).setCancelable(false)
                .setPositiveButton(R.string.question_ok, new RunnableDialogListener(0, action))
                .setNegativeButton(R.string.question_cancel, new RunnableDialogListener(0, cancelAction)).show();
    }

    // ---------------------------------------------------------------- panels

    /** Closes the note and measure edit panels and clears the selection marks. */
    public void hideEditPanels() {
        controlPanelLayout.setVisibility(View.GONE);
        canvasLayer.setVisibility(View.GONE);
        hiddenRow.setVisibility(View.GONE);
        keyboardPanel.setVisibility(View.GONE);
        btnPlaybackToggle.setVisibility(View.GONE);
        anchorHandle.setVisibility(View.GONE);
        anchorMenu.setVisibility(View.GONE);
        selectedNoteIndicator.setVisibility(View.GONE);
        selectedNote2Indicator.setVisibility(View.GONE);
        selectedMeasurePasteIndicator.setVisibility(View.GONE);
        hasActiveSelection = false;
        clearKeyHighlights();
        showFretboardPanel();
    }

    /** The fretboard of entry mode 4 (fretboard mode), strung like the selected staff; hidden in the other modes. */
    public void showFretboardPanel() {
        Staff staff = selectedTrackIndex >= 0 ? (Staff) ListUtils.elementAt(currentSong.altTracks, selectedTrackIndex) : null;
        if (AppSettings.noteEntryMode != 4 || staff == null) {
            if (fretboardPanel != null) {
                fretboardPanel.setVisibility(View.GONE);
            }
            return;
        }
        if (fretboardPanel == null) {
            fretboardPanel = new app.dialog.FretboardPanel(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 160f));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.addView(fretboardPanel, params);
        }
        fretboardPanel.setStringCount(InstrumentTables.getStringCount(staff.instrument));
        fretboardPanel.setCapo(staff.capo);
        fretboardPanel.setStringNames(fretboardPanel.getHost().stringNames(staff));
        fretboardPanel.setBanjoShortFifth(staff.instrument == Instrument.BANJO);
        fretboardPanel.setVisibility(View.VISIBLE);
        fretboardPanel.bringToFront();
    }

    public void hideEditingPanel() {
        controlPanelLayout.setVisibility(View.GONE);
    }

    public void hideToolPanels() {
        footerLayout.setVisibility(View.GONE);
        bottomBar5.setVisibility(View.GONE);
        clefLayout.setVisibility(View.GONE);
        chordLayout.setVisibility(View.GONE);
        copyPasteMeasureLayout.setVisibility(View.GONE);
        findViewById(R.id.measureToolPanel).setVisibility(View.GONE);
        selectedNoteIndicator.setVisibility(View.GONE);
        selectedNote2Indicator.setVisibility(View.GONE);
    }

    /** Hides the floating panels and dialogs opened from the menus. */
    public void hidePopups() {
        overlayPanel.setVisibility(View.GONE);
        helpLayout.setVisibility(View.GONE);
        chordBar.setVisibility(View.GONE);
        if (sidePanelShown) {
            sidePanel.setVisibility(View.GONE);
        }
    }

    public void hideOverlayAndApply() {
        overlayPanel.setVisibility(View.GONE);
        commitPendingEdits();
    }

    /** Shows the note edit panel below the staves (the quick edit keys and the note keypad). */
    public void showEditPanel(boolean show) {
        controlPanelLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        keyboardPanel.setVisibility(show && inputMode != Mood.NEUTRAL ? View.VISIBLE : View.GONE);
        if (show) {
            // The note panel takes over from an open measure tool, which closes with its markers.
            if (findViewById(R.id.measureToolPanel).getVisibility() == View.VISIBLE) {
                btnCancelToolPressed(null);
            }
            hiddenRow.setVisibility(View.GONE);
            if (noteViews.size() == 0) {
                buildNoteViews();
            }
            updateKeyboardLayout();
        }
    }

    public void setEditVisible(boolean visible) {
        canvasLayer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isPanelVisible() {
        return controlPanelLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isHelpPanelVisible() {
        return helpLayout.getVisibility() == View.VISIBLE;
    }

    public void showMeasureToolbar(boolean show) {
        findViewById(R.id.measureToolPanel).setVisibility(show ? View.VISIBLE : View.GONE);
        mainToolbar.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            hideEditPanels();
        }
    }

    public void btnCancelToolPressed(View view) {
        hideToolPanels();
        mainToolbar.setVisibility(View.VISIBLE);
        secondaryToolbar.setVisibility(View.VISIBLE);
    }

    /** The OK button of the measure tool: applies the page chosen from the menu to the measure range. */
    public void btnOkToolPressed(View view) {
        Score song = currentSong;
        int offset = song.hasPickup() ? 0 : 1;
        int start = startMeasureSeekBar.getProgress() - offset;
        int end = endMeasureSeekBar.getProgress() - offset;
        if (end < start) {
            int swap = start;
            start = end;
            end = swap;
        }
        switch (currentPage) {
            case 0: {
                KeySignature key = Localization.KEY_SIGNATURES[keySignatureSpinner.getSelectedItemPosition()];
                StepGroup group = new StepGroup();
                group.callback = editState;
                group.steps = new ArrayList<>();
                for (Object item : song.tracks) {
                    Staff staff = (Staff) item;
                    if (staff.clef == Mood.NEUTRAL || start >= staff.bars.size()) {
                        continue;
                    }
                    // One edit for each stretch of measures in one key, so that undo gives each
                    // measure its own key back.
                    StaffRangeEdit keyChange = null;
                    for (int i = start; i <= end && i < staff.bars.size(); i++) {
                        KeySignature old = ((Measure) staff.bars.get(i)).getAccidentals();
                        if (keyChange == null || keyChange.oldStyles.get(0) != old) {
                            keyChange = new StaffRangeEdit();
                            keyChange.staff = staff;
                            keyChange.fromIndex = i;
                            keyChange.oldStyles = new ArrayList(List.of(old));
                            keyChange.newStyles = new ArrayList(List.of(key));
                            keyChange.oldDefaultStyle = staff.keySignature;
                            keyChange.newDefaultStyle = start == 0 ? key : staff.keySignature;
                            group.steps.add(keyChange);
                        }
                        keyChange.toIndex = i;
                    }
                }
                if (start == 0) {
                    FieldValueAction songKey = new FieldValueAction(editState, song, 1);
                    songKey.oldValue = song.accidentals;
                    songKey.newValue = key;
                    group.steps.add(songKey);
                }
                group.play();
                editState.executeCommand(group);
                break;
            }
            case 1: {
                Duration time = selectedTimeSignature();
                RhythmEdit timeChange = new RhythmEdit(song, time, start, end);
                timeChange.play();
                editState.executeCommand(timeChange);
                editState.rebuildLayout();
                break;
            }
            case 2: {
                Mood clef = Localization.CLEFS[clefSpinner.getSelectedItemPosition()];
                Staff staff = (Staff) song.altTracks.get(selectedTrackIndex % song.altTracks.size());
                int trackIndex = song.tracks.indexOf(staff);
                StepGroup group = new StepGroup();
                group.callback = editState;
                group.steps = new ArrayList<>();
                for (int i = start; i <= end && i < staff.bars.size(); i++) {
                    PropertyCommand clefChange = new PropertyCommand(editState);
                    clefChange.target = song;
                    clefChange.trackIndex = trackIndex;
                    clefChange.barIndex = i;
                    clefChange.oldValue = ((Measure) staff.bars.get(i)).staffType;
                    clefChange.newValue = clef;
                    group.steps.add(clefChange);
                }
                if (start == 0) {
                    // The staff's own clef, with no bars of its own (end -1).
                    group.steps.add(new ReplaceAction(staff, clef, 0, -1));
                }
                group.play();
                editState.executeCommand(group);
                break;
            }
            case 3: {
                short tempo;
                try {
                    tempo = Short.parseShort(editTextInput.getText().toString());
                } catch (Exception ex) {
                    tempo = -1;
                }
                if (tempo <= 0) {
                    showMessage(getString(R.string.tempo_must_be_positive));
                    return;
                }
                NoteFillTask tempoChange = new NoteFillTask(song, beatRowLabelBottom, tempo, start, end);
                tempoChange.play();
                editState.executeCommand(tempoChange);
                break;
            }
            case 4: {
                int target = seekBar.getProgress() - offset;
                MeasureCopy copy = new MeasureCopy(editState, song, start, end, target);
                copy.play();
                editState.executeCommand(copy);
                break;
            }
            default: {
                // The question names the section (its first measure's marker) that the range starts in.
                String section = "";
                for (Object index : song.swingMeasureIndices()) {
                    if ((Integer) index <= start) {
                        String marker = ((Measure) song.longestTrack().bars.get((Integer) index)).marker;
                        section = marker != null ? marker : "";
                    }
                }
                // Without a section (or one without a name) the question names none.
                String question = section.isEmpty() ? (end == start ? getString(R.string.delete_measure_question)
                        : getString(R.string.delete_measures_question, end - start + 1))
                        : end == start ? getString(R.string.section_delete_measure_question, section)
                        : getString(R.string.section_delete_measures_question, end - start + 1, section);
                new AlertDialog.Builder(this).setMessage(question).setCancelable(true)
                        .setPositiveButton(R.string.question_yes, new ConfirmActionDialogListener(this, start, end, 0))
                        .setNegativeButton(R.string.question_no, new DialogCancelListener(15)).show();
                return;
            }
        }
        btnCancelToolPressed(view);
        hideEditPanels();
        updateAddMeasureButton();
    }

    /** The time signature chosen on the time page: common, cut or the two spinners. */
    public Duration selectedTimeSignature() {
        if (bottomLabel == captionText) {
            return new Duration((byte) 4, (byte) 4);
        }
        if (bottomLabel == halfLabel) {
            return new Duration((byte) 2, (byte) 2);
        }
        int numerator = numeratorSpinner.getSelectedItemPosition() + 1;
        byte denominator = Duration.DENOMINATOR_BITS[denominatorSpinner.getSelectedItemPosition()];
        return new Duration((byte) numerator, denominator);
    }

    /** Shows a time signature on the time page of the measure tool. */
    public static void updateTimeSignatureUi(SongEditingActivity activity, Duration time) {
        TextView selected;
        if (time.numerator == 4 && time.denominator == 4) {
            selected = activity.captionText;
        } else if (time.numerator == 2 && time.denominator == 2) {
            selected = activity.halfLabel;
        } else {
            selected = activity.customTimeSignatureLabel;
        }
        activity.bottomLabel = selected;
        activity.numeratorSpinner.setSelection(Math.max(0, time.numerator - 1));
        for (int i = 0; i < Duration.DENOMINATOR_BITS.length; i++) {
            if (Duration.DENOMINATOR_BITS[i] == time.denominator) {
                activity.denominatorSpinner.setSelection(i);
            }
        }
        activity.chordPanel.setVisibility(selected == activity.customTimeSignatureLabel ? View.VISIBLE : View.GONE);
        for (TextView label : new TextView[]{activity.captionText, activity.halfLabel, activity.customTimeSignatureLabel}) {
            label.setBackgroundColor(label == selected ? activity.activeColor : activity.defaultColor);
        }
    }

    /** Opens the editor's menus from the toolbar's menu button. */
    public void btnMenuPressed(View view) {
        showToolsMenu(view, 0);
    }

    public void btnMeasureMenuPressed(View view) {
        showMoreOptions();
    }

    /** The first menu: screens, go to, help. */
    public void showToolsMenu(View anchor, int itemId) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        menu.add(0, Menu.NONE, 0, goToMenuLabel);
        menu.add(0, Menu.NONE, 0, editSongInfoLabel);
        menu.add(0, Menu.NONE, 0, formatSongLabel);
        menu.add(0, Menu.NONE, 0, editSelectedMeasureLabel);
        menu.add(0, Menu.NONE, 0, editSelectedTrackLabel);
        menu.add(0, Menu.NONE, 0, editSelectedNotesLabel);
        menu.add(0, Menu.NONE, 0, insertMeasuresLabel);
        menu.add(0, R.id.menu_item_audio_tracks, 0, audioTracksLabel);
        menu.add(0, R.id.menu_item_piano_roll, 0, getString(R.string.editor_menu_piano_roll));
        menu.add(0, R.id.menu_item_automation, 0, getString(R.string.automation_title));
        menu.add(0, R.id.menu_item_mixing_course, 0, getString(R.string.editor_menu_mixing_course));
        menu.add(0, Menu.NONE, 0, quickGuideLabel);
        menu.add(0, Menu.NONE, 0, tutorialsLabel);
        menu.add(0, Menu.NONE, 0, helpLabel);
        menu.add(0, Menu.NONE, 0, faqLabel);
        popup.setOnMenuItemClickListener(new SongEditorMenuListener(this, 0)::onMenuItemClick);
        popup.show();
    }

    /** The second menu: measure tools, tempo, recording and accompaniment. */
    public void showMoreOptions() {
        PopupMenu popup = new PopupMenu(this, moreButton);
        Menu menu = popup.getMenu();
        menu.add(0, Menu.NONE, 0, changeKeySignatureLabel);
        menu.add(0, Menu.NONE, 0, changeTimeSignatureLabel);
        menu.add(0, Menu.NONE, 0, changeClefLabel);
        menu.add(0, R.id.menu_item_change_tempo, 0, changeTempoLabel);
        menu.add(0, Menu.NONE, 0, copyPasteMeasureLabel);
        menu.add(0, Menu.NONE, 0, deleteMeasuresLabel);
        menu.add(0, Menu.NONE, 0, getString(R.string.change_note_entry_mode));
        menu.add(0, R.id.menu_item_lock_lyrics, 0, getString(R.string.editor_menu_lock_lyrics));
        menu.add(0, R.id.menu_item_record_audio, 0, getString(R.string.audio_record));
        menu.add(0, R.id.menu_item_record_midi, 0, getString(R.string.midi_record));
        menu.add(0, R.id.menu_item_suggest_chords, 0, getString(R.string.editor_menu_suggest_chords));
        menu.add(0, R.id.menu_item_harmony_voice, 0, getString(R.string.harmony_voice_title));
        menu.add(0, R.id.menu_item_create_accompaniment, 0, getString(currentSong.hasAccompanimentTrack() ? R.string.accompaniment_regenerate_title : R.string.accompaniment_title));
        menu.add(0, R.id.menu_item_accompaniment_sections, 0, getString(R.string.editor_menu_accompaniment_sections));
        menu.add(0, R.id.menu_item_convert_accompaniment, 0, getString(R.string.convert_accompaniment_title));
        menu.add(0, R.id.menu_item_convert_accompaniment_midi, 0, getString(R.string.editor_menu_convert_accompaniment_midi));
        menu.add(0, R.id.menu_item_delete_accompaniment, 0, getString(R.string.editor_menu_delete_accompaniment));
        menu.add(0, R.id.menu_item_show_sections, 0, getString(R.string.show_sections_title));
        menu.add(0, R.id.menu_item_bounce_staff, 0, getString(R.string.bounce_staff_title));
        popup.setOnMenuItemClickListener(new SongEditorMenuListener(this, 1)::onMenuItemClick);
        popup.show();
    }

    // ---------------------------------------------------------------- note keypad

    /** Builds the note keypad: one column per scale step and one for rests, three duration rows each. */
    public void buildNoteViews() {
        LinearLayout keypad = (LinearLayout) controlView;
        keypad.removeAllViews();
        keypad.setOrientation(LinearLayout.VERTICAL);
        LinearLayout noteRow = new LinearLayout(this);
        keypad.addView(noteRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noteViews.clear();
        keyViews.clear();
        final NoteType[] noteValues = Localization.NOTE_VALUES;
        String[] names = {"C", "D", "E", "F", "G", "A", "B"};
        for (int column = 0; column < 8; column++) {
            LinearLayout columnView = new LinearLayout(this);
            columnView.setOrientation(LinearLayout.VERTICAL);
            for (int row = 0; row < 3; row++) {
                TextView key = new TextView(this);
                key.setGravity(android.view.Gravity.CENTER);
                key.setText(column < 7 ? names[column % names.length] : "\u00d8");
                columnView.addView(key, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 37f)));
                if (row == 0) {
                    // The column's key, highlighted when the column is touched.
                    keyViews.add(key);
                }
            }
            noteRow.addView(columnView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            noteViews.add(columnView);
        }
        // The command row below the notes: cell i runs command commands[i] of the touch listener
        // (alt keys, select, cut/copy, paste, sharp, flat, natural, tie, dot, tuplet, chord, delete).
        LinearLayout commandRow = new LinearLayout(this);
        keypad.addView(commandRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 37f)));
        String[] commandTexts = {"Alt", "Ins", "\u2702", "\u2398", "\u266f", "\u266d", "\u266e", "\u2040", ".", "3", "Ch", "\u2715"};
        int[] commands = {0, 10, 11, 12, 13, 14, 15, 17, 8, 9, 18, 19};
        labelViews2.clear();
        fretButtons.clear();
        for (int i = 0; i < 20; i++) {
            fretButtons.add(null);
        }
        for (int i = 0; i < commandTexts.length; i++) {
            // Alt, Ins and tie are the layout's labels, which the touch listener colours by their state.
            TextView label = commands[i] == 0 ? altKeyLabel : commands[i] == 10 ? insertLabel : commands[i] == 17 ? beatLabel3 : new TextView(this);
            if (label.getParent() != null) {
                ((ViewGroup) label.getParent()).removeView(label);
            }
            label.setVisibility(View.VISIBLE);
            label.setGravity(android.view.Gravity.CENTER);
            label.setText(commandTexts[i]);
            commandRow.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            labelViews2.add(label);
            fretButtons.set(commands[i], label);
        }
        refreshNoteView();
    }

    /**
     * Builds the chord panel (canvasLayer) that SongEditingTouchListener kind 1 reads by rows: a
     * title row, the roots C to B with sharp, flat, natural and the bass key (chordRootLabels), then
     * rows of nine cells: chord types (columnLabelsA, columnLabelsB) and close, six more types, more
     * and remove (chordModifierLabels). The 24 type cells are autoSizeLabels.
     */
    public void buildChordPanel() {
        LinearLayout panel = (LinearLayout) canvasLayer;
        panel.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        gridSpacing = Math.round(density * 2f);
        gridCellStart = gridSpacing;
        blackKeyRemainder = gridSpacing;
        gridColumnWidth = (width - gridCellStart) / 11 - gridSpacing;
        blackKeyWidth2 = (width - blackKeyRemainder) / 9 - gridSpacing;
        TextView title = new TextView(this);
        title.setGravity(android.view.Gravity.CENTER_VERTICAL);
        title.setPadding(gridCellStart, 0, 0, 0);
        title.setText(R.string.chord);
        // The title row takes its own touches: the listener's top band opens the beat dividers.
        title.setClickable(true);
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 36f)));
        String[] types = ChordSymbol.TYPE_SYMBOLS;
        String[] texts = new String[24];
        for (int i = 0; i < 24; i++) {
            texts[i] = i == 0 ? "maj" : types[i];
        }
        String[] modifiers = {"\u2715", texts[18], texts[19], texts[20], texts[21], texts[22], texts[23], getString(R.string.chord_types_more), getString(R.string.chord_symbol_remove)};
        addChordRow(panel, new String[]{"C", "D", "E", "F", "G", "A", "B", "\u266f", "\u266d", "\u266e", "/"}, gridColumnWidth, chordRootLabels);
        addChordRow(panel, java.util.Arrays.copyOfRange(texts, 0, 9), blackKeyWidth2, columnLabelsA);
        addChordRow(panel, java.util.Arrays.copyOfRange(texts, 9, 18), blackKeyWidth2, columnLabelsB);
        addChordRow(panel, modifiers, blackKeyWidth2, chordModifierLabels);
        autoSizeLabels.clear();
        autoSizeLabels.addAll(columnLabelsA);
        autoSizeLabels.addAll(columnLabelsB);
        autoSizeLabels.addAll(chordModifierLabels.subList(1, 7));
        labelTextList.clear();
        labelTextList.addAll(java.util.Arrays.asList(texts));
        moreLabel = (TextView) chordModifierLabels.get(7);
        chordPage = 0;
        updateKeyNameLabels();
    }

    private void addChordRow(LinearLayout panel, String[] texts, int cellWidth, ArrayList labels) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(gridCellStart, 0, 0, 0);
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 34f)));
        labels.clear();
        for (String text : texts) {
            TextView cell = new TextView(this);
            cell.setGravity(android.view.Gravity.CENTER);
            cell.setMaxLines(1);
            // Each text shrinks to fit its cell (the second page's longer types too).
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(cell, 8, 14, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            cell.setText(text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            params.rightMargin = gridSpacing;
            row.addView(cell, params);
            labels.add(cell);
        }
    }

    /** Marks the duration rows of the keypad with the durations around the current one. */
    public void refreshNoteView() {
        refreshNoteLabels();
    }

    public void refreshNoteLabels() {
        for (Object item : keyLabelViews) {
            ((View) item).setBackgroundColor(defaultColor);
        }
    }

    public void refreshKeyLabels() {
        refreshNoteLabels();
    }

    public void clearKeyHighlights() {
        for (Object item : keyLabelViews) {
            View label = (View) item;
            label.setBackgroundColor(defaultColor);
        }
        keyLabelViews.clear();
    }

    public void clearMuteSoloHighlights() {
        clearKeyHighlights();
    }

    public void layoutNoteRows() {
        buildNoteViews();
    }

    public void updateKeyboardLayout() {
        if (controlView.getLayoutParams().width <= 0) {
            controlView.getLayoutParams().width = rootLayout.getWidth();
        }
        controlView.requestLayout();
    }

    /** Called when the window insets change (for example the soft keyboard opens). */
    public void updateStaffLayout() {
        updateKeyboardLayout();
        updateAddMeasureButton();
    }

    /** Lays the staves out again, keeping the selection. */
    public void refreshLayout() {
        editState.relayoutFrom(0);
        updateAddMeasureButton();
    }

    public void layoutGrid() {
        editState.refreshStaves();
    }

    public void updateEntryModeUi() {
        buildNoteViews();
        updateModeButtons();
    }

    /** Checks the chooser's radios for the armed mode (armedIndex) and submode (lastEntryVariant, notesPerStaff 10 to 14). */
    public void updateModeButtons() {
        multiTimingKeyboardRadio.setChecked(armedIndex == 3);
        multiKeyModeRadio.setChecked(armedIndex == 2);
        keyboardRadio.setChecked(armedIndex == 0);
        extraModeRadio.setChecked(armedIndex == 1);
        firstRadioButton.setChecked(armedIndex == 4);
        modeRadio.setChecked(lastEntryVariant == 10);
        modeRadio2.setChecked(lastEntryVariant == 11);
        radioSubmode12.setChecked(lastEntryVariant == 12);
        chordRadio.setChecked(lastEntryVariant == 13);
        noteEntryRadioC.setChecked(lastEntryVariant == 14);
    }

    /** Shows the note entry mode chooser with the current mode and submode armed. */
    public void changeNoteEntryMode() {
        armedIndex = AppSettings.noteEntryMode;
        lastEntryVariant = AppSettings.notesPerStaff;
        updateModeButtons();
        chooseNoteEntryModeLayout.setVisibility(View.VISIBLE);
        chooseNoteEntryModeLayout.bringToFront();
    }

    /** The chooser's Done: the armed mode and submode become the saved note entry mode and notes per staff. */
    public void btnNoteEntryModeDonePressed(View view) {
        AppSettings.setNoteEntryMode(armedIndex);
        AppSettings.setNotesPerStaff(lastEntryVariant);
        // AppSettings.initialize() reads the saved mode back only once both flags are stored.
        AppSettings.markNoticeShown("noteEntryModesShown");
        AppSettings.markNoticeShown("newNoteEntryModeSet");
        chooseNoteEntryModeLayout.setVisibility(View.GONE);
        updateEntryModeUi();
        showFretboardPanel();
    }

    public boolean isNoteInputEnabled() {
        return !isPlaying && !currentSong.modified;
    }

    public boolean isEditingBlocked() {
        if (currentSong.modified) {
            showMessage(getString(R.string.cannot_edit_resource_song));
            return true;
        }
        return isPlaying;
    }

    /** The effects panel of a staff or audio track, built on first use. */
    public app.score.EffectsDialog getEffectsPanel() {
        if (effectsPanel == null) {
            effectsPanel = new app.score.EffectsDialog(rootLayout, new app.ui4.SongEditingRefresher(this));
        }
        return effectsPanel;
    }

    /** Opens the effects panel of MIDI track trackIndex; label, when given, shows the track name. */
    public void openTrackOptions(int trackIndex, TextView label) {
        Track track = (Track) currentSong.midiTracks.get(trackIndex);
        currentItem = track;
        pendingTitle = label;
        // MIDI track chains follow the staves (index + 1) and audio tracks (100 + index).
        requestCode = 200 + trackIndex;
        getEffectsPanel().showReverbSource(track, null, track.name, true);
        lastPosition = -1L;
        effectsPanel.callback.setPlaying(isPlaying);
    }

    /**
     * Writes the sections dialog's section starts and names into the song as one undo step. Refused,
     * with the dialog left open, while editing is blocked or the sections are invalid.
     */
    public boolean commitTrackChanges(ArrayList starts, ArrayList labels) {
        if (isEditingBlocked()) {
            return false;
        }
        // Checked against the whole song: an invalid start or name is reported and refused,
        // and sections equal to the song's are accepted without an undo step.
        String[] error = new String[1];
        boolean[] changed = new boolean[1];
        currentSong.runPreservingRange(new app.ui4.SectionValidationTask(this, error, starts, labels, changed));
        if (error[0] != null) {
            showMessage(error[0]);
            return false;
        }
        if (!changed[0]) {
            return true;
        }
        app.edit.undo.LabelAssignAction action = new app.edit.undo.LabelAssignAction(editState, currentSong);
        action.indices = starts;
        action.labels = labels;
        action.play();
        editState.executeCommand(action);
        return true;
    }

    /** Only one bounce runs at a time: a new one starts once the last player is released. */
    public boolean canStartBounce() {
        return bouncePlayer == null;
    }

    /** Queues the pitch touched on the keypad as a new note; it is added on finger-up. */
    public void queueInputEvent(int pitch) {
        Note note = new Note();
        note.pitch = (byte) pitch;
        note.accidental = accidental;
        Chord chord = new Chord(note);
        chord.noteValue = defaultStyleB != null ? defaultStyleB : noteDuration;
        // A tuplet setting other than 1 takes precedence over the dots, as on a staff tap.
        if (defaultEndOffset != 1) {
            chord.tupletCount = defaultEndOffset;
        } else {
            chord.dotCount = augmentation;
        }
        // With the tie key on, the note is tied (or slurred) from the chord before it.
        chord.slurred = defaultTie && pitch != 50;
        chord.layer = (byte) dragMode;
        pendingEvents.add(chord);
    }

    /** Queues a pitch change of the selected notes; it is applied on finger-up. */
    public void queueEditEvent(int pitch) {
        // Without Ins (or without a selection) the key adds a note.
        if (!hasActiveSelection || editState.selectedNotes.isEmpty()) {
            queueInputEvent(pitch);
            return;
        }
        // The bare note replaces the selection, as a staff tap's does.
        pendingEvents.clear();
        pendingEvents.add(new Note((byte) pitch, accidental));
    }

    /**
     * The note keypad outside grid entry mode: the column picks the scale step (the last column is
     * a rest) and the row picks the duration around the current one.
     */
    public void handleKeyboardTouch(PointF point) {
        if (noteViews.size() == 0) {
            buildNoteViews();
        }
        int columnWidth = Math.max(1, controlView.getWidth() / noteViews.size());
        int column = Math.max(0, Math.min(noteViews.size() - 1, (int) (point.x / columnWidth)));
        int row = Math.max(0, Math.min(2, (int) (point.y / (density * 37f))));
        NoteType[] noteValues = Localization.NOTE_VALUES;
        int durationIndex = 2;
        for (int i = 0; i < 7; i++) {
            if (noteValues[i] == noteDuration) {
                durationIndex = i;
            }
        }
        int centerIndex = Math.min(5, Math.max(1, durationIndex));
        defaultStyleB = noteValues[centerIndex + row - 1];
        int pitch = column < noteViews.size() - 1 ? octaveIndex * 7 + column : 50;
        TextView key = (TextView) ((LinearLayout) noteViews.get(column)).getChildAt(row);
        key.setBackgroundColor(highlightColor2);
        keyLabelViews.add(key);
        queueInputEvent(pitch);
    }

    /** Adds the queued notes at the selection (or after it) as one undo step. */
    public void commitPendingEdits() {
        if (pendingEvents.size() == 0) {
            return;
        }
        ArrayList added = new ArrayList(pendingEvents);
        pendingEvents.clear();
        Chord host = editState.selectedNotes.isEmpty() ? (editState.pendingNotes.isEmpty() ? null
                : currentSong.findOwnerNote((Chord) ListUtils.getFromEnd(editState.pendingNotes, 1)))
                : (Chord) ListUtils.getFromEnd(editState.selectedNotes, 1);
        if (added.get(0) instanceof Note) {
            // The selected chord keeps its value and takes the new pitch; a rest becomes the note,
            // and the rest key drops the chord's other notes. It stays selected, so the next key
            // replaces it again.
            StepGroup replace = new StepGroup(editState);
            replace.steps = new ArrayList<>();
            for (int i = 1; ((Note) added.get(0)).pitch == 50 && i < host.notes.size(); i++) {
                ListEditCommand drop = new ListEditCommand(editState, 2);
                drop.target = host;
                drop.item = (Note) host.notes.get(i);
                replace.steps.add(drop);
            }
            replace.steps.add(new EditCommand(editState, host, (Note) host.notes.get(0), (Note) added.get(0)));
            replace.play();
            editState.executeCommand(replace);
            editState.selectNote(host);
        } else if (accidentalMode != 1 && host != null) {
            // In a grace mode the note becomes a grace note of the selected chord (3 appoggiatura, 2 acciaccatura).
            Chord grace = (Chord) added.get(0);
            grace.grace = true;
            grace.graceNoteType = accidentalMode;
            EditCommand addGrace = new EditCommand(1);
            addGrace.callback = editState;
            addGrace.target = grace;
            addGrace.alternate = host;
            addGrace.values = new ArrayList(editState.selectedNotes.isEmpty() ? editState.pendingNotes : editState.selectedNotes);
            addGrace.play();
            editState.executeCommand(addGrace);
        } else {
            editState.applyNoteEdit(added);
        }
        setAccidentalLabels(Accidental.NONE);
        hasPendingEdits = false;
        updateAddMeasureButton();
    }

    public void setDuration(int tupletCount) {
        defaultEndOffset = tupletCount;
    }

    /** The tuplet key "3" turns triplets (Chord's tupletCount 2) on and off. */
    public static int lineCountFor(int tupletCount) {
        return tupletCount == 1 ? 2 : 1;
    }

    /** The dot setting: 1 no dot, 2 one dot, 3 two dots; the key lights while a dot is chosen. */
    public void setDotCount(int dots) {
        augmentation = dots;
        subtitleText.setBackgroundColor(dots > 1 ? activeColor : defaultColor);
    }

    /** The dot count after dotCount on the dot key: no dot, one dot, two dots, and round again. */
    public int getDurationMode(int dotCount) {
        return dotCount == 1 ? 2 : dotCount == 2 ? 3 : 1;
    }

    public void setAccidentalCount(int count) {
        clefType = count;
    }

    public void setAccidentalLabels(Accidental selected) {
        accidental = selected;
        showAccidentalSymbol(selected);
    }

    public void showAccidentalSymbol(Accidental selected) {
        // Without an accidental the key shows both signs, plain.
        accidentalLabel.setText(selected == Accidental.SHARP ? "\u266f" : selected == Accidental.FLAT ? "\u266d" : selected == Accidental.DOUBLE_SHARP ? "\u266f\u266f"
                : selected == Accidental.DOUBLE_FLAT ? "\u266d\u266d" : selected == Accidental.NONE ? "\u266f\u266d" : "\u266e");
        accidentalLabel.setAlpha(selected == Accidental.NONE ? 0.5f : 1f);
    }

    /** The chord panel's root keys show what they write: the root (or with the bass key, "/" and the bass) with the chosen accidental. */
    public void updateKeyNameLabels() {
        String mark = accidentalMode2 == Accidental.SHARP ? "\u266f" : accidentalMode2 == Accidental.FLAT ? "\u266d" : "";
        for (int i = 0; i < 7; i++) {
            ((TextView) chordRootLabels.get(i)).setText((showKeyAlterations ? "/" : "") + ChordSymbol.STEP_NAMES[i] + mark);
        }
    }

    /** Loads a chord symbol into the chord panel, whose keys start again on the plain roots. */
    public void setSelectedNote(ChordSymbol symbol) {
        selectedNote = symbol;
        showKeyAlterations = false;
        accidentalMode2 = Accidental.NONE;
        updateKeyNameLabels();
        selectionCopy = symbol != null ? new ChordSymbol(symbol) : null;
    }

    /** Shows the chord panel in place of the note edit panel, holding the selected chord's symbol, or hides it. */
    public void showChordPanel(boolean show) {
        if (show) {
            if (chordRootLabels.isEmpty()) {
                buildChordPanel();
            }
            showEditPanel(false);
            Chord chord = (Chord) editState.selectedNotes.get(0);
            setSelectedNote(editState.currentIndex2 != -1 ? chord.bar.findOrnament(editState.currentIndex2) : chord.extras);
        }
        setEditVisible(show);
    }

    public void positionCallout(boolean show) {
        hintText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void positionPlaybackPanel(int mode) {
        insertLabel.setBackgroundColor(mode == 1 ? activeColor : defaultColor);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
    }

    // ---------------------------------------------------------------- other screens

    public void showHelpText(String page, int videoResource, boolean showVideo) {
        loadTutorialHtml(0, page, getString(R.string.help));
    }

    public void showHelp(String page, String title) {
        loadTutorialHtml(0, page, title);
    }

    public void showTextPanel(String page, String title) {
        loadTutorialHtml(0, page, title);
    }

    /** Shows a tutorial page of the current language in the help panel. Category 0, the one
     *  every caller passes, is the editor's help, kept in the "Notes&Chords" folder. */
    public void loadTutorialHtml(int category, String page, String title) {
        ((TextView) findViewById(R.id.helpTitle)).setText(title);
        String lang = AppSettings.getTutorialLanguage(this, "Notes&Chords", page);
        helpWebView.loadUrl("file:///android_asset/tutorials/" + lang + "/Notes&Chords/" + page);
        helpLayout.setVisibility(View.VISIBLE);
        helpLayout.bringToFront();
    }

    /** Closes the help; a dialog that opened it (pendingAction) comes back. */
    public void btnCloseHelpPressed(View view) {
        helpLayout.setVisibility(View.GONE);
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
    }

    public void resizeHelpDialog() {
        helpLayout.requestLayout();
    }

    /** Sizes the demo video panel to the width of the screen. */
    public void layoutVideoView() {
        if (quickGuideVideo != null) {
            quickGuideVideo.getLayoutParams().width = rootLayout.getWidth();
            quickGuideVideo.requestLayout();
        }
    }

    public void playQuickGuide() {
        startActivity(new Intent(this, QuickGuideNewActivity.class));
    }

    /** Opens the MIDI track dialog (name, sound, volume, pan...) on MIDI track trackIndex. */
    public void showTrackEditor(int trackIndex) {
        if (scoreModel == null) {
            scoreModel = new MidiTrackDialog(rootLayout, new app.ui4.CursorNotePlayer(this));
        }
        mutedTrack = trackIndex;
        Track track = (Track) currentSong.midiTracks.get(trackIndex);
        MidiTrackDialog dialog = scoreModel;
        // The sliders change the track live; the saved values are what cancel puts back.
        dialog.trackSettings = track;
        dialog.savedType = dialog.trackType = track.instrument;
        dialog.savedBank = dialog.instrumentIndex = track.sound;
        dialog.presetIndex = dialog.soundIndex = track.bankSound;
        dialog.bankName = dialog.soundName = track.soundBank;
        dialog.savedTomCount = dialog.tomCount = track.drumToms;
        dialog.savedVolume = track.volume;
        dialog.savedPan = track.pan;
        dialog.savedTranspose = track.transpose;
        dialog.savedVelocity = track.velocityScale;
        dialog.savedLength = track.length;
        dialog.savedSwing = track.swing;
        dialog.nameInput.setText(track.name);
        dialog.instrumentButton.setText(InstrumentTables.getShortName(track.instrument));
        dialog.volumeBar.setProgress(track.volume);
        dialog.panBar.setProgress(track.pan + 100);
        dialog.transposeBar.setProgress(track.transpose + 24);
        dialog.velocityBar.setProgress(track.velocityScale - 10);
        dialog.lengthBar.setProgress(track.length - 10);
        dialog.swingSwitch.setChecked(track.swing);
        dialog.refreshView();
        dialog.updateLabels();
        dialog.fitWidth();
        dialog.dialogView.setVisibility(View.VISIBLE);
        dialog.dialogView.bringToFront();
    }

    public void btnExportPressed(View view) {
        hidePopups();
        // The open song's file is exported, not a song of the Songs tab's list.
        AppSettings.libraryMode = false;
        startActivity(new Intent(this, ExportActivity.class).putExtra("ACTION", getString(R.string.menu_export)));
    }

    public void btnRecordPressed(View view) {
        hidePopups();
        recordMidi(this);
    }

    /**
     * Opens the recording screen for the selected staff, whose notes are added to it on return
     * (EditorActionRunnable 10): they are notated in the staff's time signature, key, clef and
     * tempo at the selected measure, on two staves when it is one of a keyboard pair.
     */
    public static void recordMidi(SongEditingActivity activity) {
        Score song = activity.currentSong;
        if (activity.selectedTrackIndex == -1 || song.altTracks.isEmpty()) {
            activity.promptSelectStaff();
            return;
        }
        Staff staff = (Staff) ListUtils.elementAt(song.altTracks, activity.selectedTrackIndex);
        int staffIndex = song.tracks.indexOf(staff);
        int measureIndex = activity.activeSelection == null ? -1 : staff.bars.indexOf(activity.activeSelection);
        if (activity.activeSelection != null && measureIndex < 0) {
            measureIndex = song.indexOfMeasure(activity.activeSelection);
        }
        NotationSettings target = activity.recordingTarget(staff, measureIndex);
        RecordingArgs args = new RecordingArgs();
        args.timeSignature = target.timeSignature;
        args.key = target.accidentals;
        args.clef = target.clef;
        args.tempo = target.spacing;
        args.minTicks = 60;
        args.splitStaves = staff.accented ? staffIndex > 0
                : staffIndex + 1 < song.tracks.size() && ((Staff) song.tracks.get(staffIndex + 1)).accented;
        AppSettings.recordingArgs = args;
        activity.isRecording = true;
        activity.startActivity(new Intent(activity, RecordingActivity.class));
    }

    public static void handleRecordTouch(SongEditingActivity activity) {
        activity.hideEditPanels();
    }

    public static void onScoreTouch(SongEditingActivity activity, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.hidePopups();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.requestCode = requestCode;
        if (resultCode == RESULT_OK && data != null) {
            fileUri = data.getData();
            // A MIDI file picked with the track panel's import button: its tracks are offered in
            // the import dialog, into the track hoverIndex names if that is a MIDI track. A .mid,
            // .midi or .kar file that cannot be read is reported; other files are imported as audio.
            if (requestCode == 7301) {
                MidiTrackParser parser = null;
                String fileName = SongFileUtils.getFileName(this, fileUri);
                try (java.io.InputStream in = getContentResolver().openInputStream(fileUri)) {
                    parser = MidiTrackParser.parse(in, fileName);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                if (parser != null) {
                    ImageTintHolder owner = new ImageTintHolder();
                    owner.owner = parser;
                    owner.extra = this;
                    // hoverIndex counts audio tracks; a MIDI file replaces the selected MIDI track.
                    int midiIndex = keyboardView2.getSelectedMidiTrackIndex();
                    owner.mode = midiIndex;
                    String activeTrackName = midiIndex >= 0 ? ((Track) currentSong.midiTracks.get(midiIndex)).name : null;
                    midiImportOverlay = new MidiImportDialog(rootLayout, parser, activeTrackName, owner);
                } else if (fileName.toLowerCase().matches(".*\\.(midi?|kar)")) {
                    AdSignalUtils.showAlertDialog(this, getString(R.string.midi_import_failed), null);
                } else {
                    // Any other file is decoded as audio on a worker into the audio track
                    // hoverIndex names (a new track when it is -1), at the cursor or playhead.
                    AlertDialog importingDialog = new AlertDialog.Builder(this).setMessage(R.string.processing).setCancelable(false).create();
                    importingDialog.show();
                    new Thread(new app.ui4.AudioImportTask(this, fileUri, currentSong, importingDialog, hoverIndex, keyboardView2.currentTick(), defaultTrackName())).start();
                }
            }
        }
        editState.rebuildLayout();
        updateAddMeasureButton();
    }

    // ---------------------------------------------------------------- playback

    public void btnPlayPressed(View view) {
        togglePlayback(this);
    }

    public static void togglePlayback(SongEditingActivity activity) {
        if (activity.isPlaying && (activity.isRecording2 || activity.activeTrackPlayer != null)) {
            // A take being recorded ends as with the track panel's Stop: kept, and the panel out
            // of recording.
            activity.stopRecording();
        } else if (activity.isPlaying) {
            stopPlayback(activity);
        } else {
            activity.startPlayback();
        }
    }

    /** Plays the song from the selected note (or the start). */
    public void startPlayback() {
        hideEditPanels();
        Chord startNote = editState.selectedNotes.size() > 0 ? (Chord) editState.selectedNotes.get(0) : null;
        SongPlayer64 player = currentSong.buildPlayback(new SongPlayer64(currentSong, this), this, startNote, null);
        if (player == null) {
            return;
        }
        currentSong.player = player;
        playbackState = player;
        // Each group played redraws the staves, which show the note it sounds.
        player.playbackSink = step -> runOnUiThread(this::refreshViews);
        player.startPlayback();
        setPlaying(true);
    }

    /** Plays the song from the measure that holds tick (the automation editor's playhead). */
    public void seekAndPlay(long tick) {
        app.model.TempoMarker marker = new app.web.Timeline(currentSong).markerAt(tick);
        Staff staff = marker != null ? currentSong.longestTrack() : null;
        Measure bar = staff != null && marker.index >= 0 && marker.index < staff.bars.size() ? (Measure) staff.bars.get(marker.index) : null;
        Chord startNote = bar != null && !bar.notes.isEmpty() ? (Chord) bar.notes.get(0) : null;
        SongPlayer64 player = currentSong.buildPlayback(new SongPlayer64(currentSong, this), this, startNote, null);
        if (player == null) {
            return;
        }
        currentSong.player = player;
        playbackState = player;
        // Each group played redraws the staves, which show the note it sounds.
        player.playbackSink = step -> runOnUiThread(this::refreshViews);
        player.startPlayback();
        setPlaying(true);
    }

    public static void stopPlayback(SongEditingActivity activity) {
        activity.stopPlayback();
    }

    public void stopPlayback() {
        SongPlayer64 player = currentSong.player;
        if (player != null) {
            player.stopPlayback();
        }
        playbackState = null;
        refreshViews();
        setPlaying(false);
    }

    public static void pausePlayback(SongEditingActivity activity) {
        activity.pausePlayer();
    }

    public void pausePlayer() {
        SongPlayer64 player = currentSong.player;
        if (player != null) {
            player.pause();
        }
        setPlaying(false);
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
        uiHandler2.removeCallbacks(positionTask);
        if (playing) {
            uiHandler2.post(positionTask);
        }
        refreshPlaybackButtons();
        updateAddMeasureButton();
    }

    public void refreshPlaybackButtons() {
        ((TextView) findViewById(R.id.btnPlay)).setText(isPlaying ? "\u25a0" : "\u25b6");
        ((CompoundButton) findViewById(R.id.cbAlternatePlayback)).setChecked(SongPlayer64.alternatePlayback);
        ((CompoundButton) findViewById(R.id.cbMonoOutput)).setChecked(SongPlayer64.monoOutput);
    }

    public void updatePlaybackState() {
        refreshPlaybackButtons();
    }

    public void updatePlayback() {
        if (isPlaying) {
            stopPlayback();
            startPlayback();
        }
    }

    public void stopPlaybackTimers() {
        handler.removeCallbacksAndMessages(null);
    }

    /** A drum pad pressed while stopped: the pad channels get the track's sound, set up off the
     *  UI thread; the pads then send their notes through sendMidiEvent. */
    public void playDrumPad(Track track) {
        if (synthState == null) {
            synthState = new SynthState();
        }
        new Thread(new app.tasks.DelayedReset(synthState, track.sound, track.findSample(), 7)).start();
    }

    public static void stopAccompaniment(SongEditingActivity activity) {
        if (activity.accompanimentPlayer != null) {
            activity.accompanimentPlayer.clearPreviews();
        }
        if (activity.accompanimentMixer != null) {
            activity.accompanimentMixer.setPreviewPlaying(false);
        }
    }

    public void updateTempoDisplay() {
        beatRowLabelBottom.setText("= " + currentSong.tempo);
    }

    /** A message with an OK button. */
    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(true).setPositiveButton(R.string.question_ok, null).show();
    }

    public static void deleteQuietly(File file) {
        file.delete();
    }


    // ---------------------------------------------------------------- tracks, mixer and recording

    /** Applies an edit of the audio track list as one undo step and redraws the track list. */
    public void submitNoteAction(ListPopulator edit) {
        ListSwapUndo step = new ListSwapUndo(editState, currentSong, edit);
        step.onDone = new EditorActionRunnable(this, 19);
        step.play();
        editState.executeCommand(step);
    }

    /** Applies an edit of the MIDI track list as one undo step and redraws the track list. */
    public void submitTouchAction(ListConsumer edit) {
        ListSwapUndo step = new ListSwapUndo(editState, currentSong, edit);
        step.onDone = new EditorActionRunnable(this, 19);
        step.play();
        editState.executeCommand(step);
    }

    public void addAudioTrackItem(ListItemAdder adder) {
        submitNoteAction((ListPopulator) adder);
    }

    public void addMidiTrackItem(ListItemAdder adder) {
        submitTouchAction((ListConsumer) adder);
    }

    public String defaultTrackName() {
        // Numbered as a new MIDI track is: with two audio tracks the new one ends in 3.
        return getString(R.string.audio_track_default_name) + " " + (currentSong.audioTracks.size() + 1);
    }

    public boolean checkAudioTrackLimit() {
        return currentSong.audioTracks.size() < 8;
    }

    public boolean canAddMidiTrack() {
        if (currentSong.midiTracks.size() >= 8) {
            showMessage(getString(R.string.midi_tracks_limit));
            return false;
        }
        return true;
    }

    /** Rebuilds the offsets of the measures after the track lists changed, and the track panel's rows. */
    public void rebuildMeasureOffsets() {
        // The layout follows the staff list first, which an undo may just have shortened.
        editState.rebuildLayout();
        measureOffsets.clear();
        for (int i = 0; i < currentSong.measureCount(); i++) {
            measureOffsets.add(editState.getMeasureX(i));
        }
        if (keyboardView2 != null) {
            keyboardView2.onSongChanged();
        }
        updateAddMeasureButton();
    }

    public void selectItem(int index, TextView label) {
        selectedTrackIndex = index;
        pendingTitle = label;
    }

    public void toggleIndex(int index, ArrayList list) {
        Integer value = Integer.valueOf(index);
        if (list.contains(value)) {
            list.remove(value);
        } else {
            list.add(value);
        }
    }

    /** "1, 2, 5": measure numbers for the messages about missing chords. */
    public String formatTrackList(ArrayList measures) {
        StringBuilder text = new StringBuilder();
        for (Object item : measures) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(((Integer) item).intValue() + 1);
        }
        return text.toString();
    }

    /** Shows or hides the audio and MIDI track panel (its close button hides it). */
    public void setPadsVisible(boolean visible) {
        if (keyboardView2 != null) {
            keyboardView2.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showPlaybackOptions(boolean show) {
        secondaryToolbar.setVisibility(show ? View.GONE : View.VISIBLE);
        scrollView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            ((SeekBar) findViewById(R.id.sbMasterVolume)).setProgress(currentSong.masterVolume);
            ((SeekBar) findViewById(R.id.sbReverbLevel)).setProgress(currentSong.masterSettings.reverbLevel);
            refreshPlaybackButtons();
            buildMixerStrips();
            uiHandler.removeCallbacks(meterTask);
            uiHandler.post(meterTask);
        }
    }

    public void updateToolbar() {
        mainToolbar.setVisibility(View.VISIBLE);
        secondaryToolbar.setVisibility(View.VISIBLE);
        refreshPlaybackButtons();
    }

    public void updateLoopButton() {
        refreshPlaybackButtons();
    }

    public void updatePlaybackPosition() {
        SongPlayer64 player = currentSong.player;
        if (player != null) {
            playPosition = player.getPositionTick();
            if (playPosition < 0 || player.measureStarts == null) {
                playbackPosition.setReadout(-1, 0, 0);
                return;
            }
            // Bars are the song's: the measure of the played row, counted from the measure starts
            // (a start mid-measure has no measure start at the count-in's end, so that row counts
            // too, and its beats count on from the beats skipped before the start note; a repeated
            // bar shows its own number); beats from the last measure start; the tempo is the one
            // played now.
            long tick = playPosition - player.startPosition;
            boolean midMeasure = !player.measureStarts.contains(player.countInTicks);
            int bar = midMeasure ? 0 : -1;
            int barStart = midMeasure && tick >= player.countInTicks ? player.countInTicks : 0;
            for (Object start : player.measureStarts) {
                if ((Integer) start <= tick && (Integer) start >= player.countInTicks) {
                    bar++;
                    barStart = (Integer) start;
                }
            }
            int beat = midMeasure && bar == 0 && tick >= player.countInTicks ? 1 + player.beatCursor : 1;
            for (Object beatTick : player.beatTicks) {
                if ((Integer) beatTick > barStart && (Integer) beatTick <= tick) {
                    beat++;
                }
            }
            playbackPosition.setReadout(bar < 0 ? player.startMeasure : (Integer) player.playedMeasures.get(bar) + 1,
                    beat, (int) Math.round(60.0 / player.secondsPerStep));
        }
    }

    public void refreshViews() {
        editState.refreshStaves();
    }

    public void resizeChordPanel() {
        chordBar.post(new EditorActionRunnable(this, 15));
    }

    public void refreshSectionHeaders() {
        editState.rebuildLayout();
        updateAddMeasureButton();
    }

    /**
     * The panel's record button without an armed MIDI track. With an audio track armed, a take is
     * recorded into a new file in the song's folder while the song plays from the cursor after the
     * count-in; otherwise the selected staff's recording screen opens.
     */
    public void startRecording() {
        TrackListView panel = keyboardView2;
        if (panel == null || panel.armedTrack < 0 || panel.armedTrack >= panel.audioTrackCount()) {
            recordMidi(this);
            return;
        }
        if (isRecording2 || isPlaying
                || !TakeRecorder.start(new File(SongFileUtils.getSongDir(currentSong, true), UUID.randomUUID().toString().toUpperCase() + ".caf"), false)) {
            return;
        }
        isRecording2 = true;
        takeClickMode = panel.takeClickMode();
        if (panel.cursorTick >= 0) {
            seekAndPlay(panel.cursorTick);
        } else {
            startPlayback();
        }
        SongPlayer64 player = currentSong.player;
        // The take starts where the playback reaches the recording start, after the count-in.
        takeStartNanos = System.nanoTime() + (player != null ? Math.round(player.countInTicks * player.secondsPerTick * 1e9) : 0L);
        panel.setRecording(playPosition = player != null ? player.startPosition : 0L, true);
    }

    public void stopRecording() {
        isRecording = false;
        takeClickMode = -1;
        if (isPlaying) {
            stopPlayback();
        }
        // An audio take ends: the file from the recording start becomes "Take N" of the armed
        // audio track (cropped to the punch range when punch is on), as one undoable step.
        if (isRecording2) {
            isRecording2 = false;
            long split = TakeRecorder.frameAtNanos(takeStartNanos);
            TakeRecorder.stop();
            long frames = TakeRecorder.frames();
            long start = keyboardView2.recordingStartTick;
            long[] punch = keyboardView2.recordingPunchRange;
            keyboardView2.setRecording(start, false);
            if (split < frames) {
                ArrayList splits = new ArrayList();
                splits.add(Math.max(0L, split));
                submitNoteAction(new ElementCallback(keyboardView2.armedTrack, keyboardView2.timeline, TakeRecorder.outputFile.getName(), frames, splits,
                        start, getString(R.string.audio_take), 1.0, punch != null ? punch[0] : -1L, punch != null ? punch[1] : -1L));
            }
        }
        // A live recording of the armed MIDI track (EditorCallbacks) ends: the notes and controller
        // events of its last take become a take of the track from where it started, as one undoable step.
        NoteRecorder recorder = activeTrackPlayer;
        if (recorder != null) {
            activeTrackPlayer = null;
            keyboardView2.setRecording(recorder.offset, false);
            Clip take = new Clip();
            take.start = recorder.offset;
            if (!recorder.tracks.isEmpty()) {
                take.events.addAll((List) ListUtils.fromEnd(recorder.tracks, 1));
            }
            take.setLength(take.getContentLength());
            // With punch on, the take keeps what was played inside the punch range (the recorder's
            // range, set by updatePunchRange): cropped to it as an audio take is (Track2.addClips).
            if (recorder.rangeEnd > recorder.rangeStart && recorder.rangeStart >= 0L) {
                long from = Math.max(0L, recorder.rangeStart - take.start), to = recorder.rangeEnd - take.start;
                take.events.removeIf(event -> ((NoteEvent) event).tick < from || ((NoteEvent) event).tick >= to);
                take.setOffset(from);
                take.setLength(to - from);
                take.start += from;
            }
            if (!take.events.isEmpty()) {
                // Named and linked as the audio takes are: a take over another makes a take group
                // in which only the newest sounds.
                take.controls.addAll((List) ListUtils.fromEnd(recorder.controlEvents, 1));
                int number = 1;
                for (Object clip : ((Track) currentSong.midiTracks.get(armedTrack)).clips) {
                    if (((Clip) clip).name.startsWith(getString(R.string.audio_take))) {
                        number++;
                    }
                }
                take.setName(getString(R.string.audio_take) + " " + number);
                ArrayList takes = new ArrayList();
                takes.add(take);
                submitTouchAction(new SectionChordUpdater(armedTrack, takes, keyboardView2.recordingPunchRange != null));
            }
        }
    }

    public void finishRecording() {
        stopRecording();
    }

    public void finishLiveRecording() {
        stopRecording();
    }

    /** The time signature and clef a recording into the staff starts with, at the measure (or the staff's start). */
    public NotationSettings recordingTarget(Staff staff, int measureIndex) {
        NotationSettings target = new NotationSettings();
        Measure measure = measureIndex >= 0 && measureIndex < staff.bars.size() ? (Measure) staff.bars.get(measureIndex) : null;
        target.timeSignature = measure != null && measure.timeSignature != null ? measure.timeSignature : currentSong.timeSignature;
        target.clef = measure != null ? measure.staffType : staff.clef;
        target.accidentals = measure != null ? measure.accidentals : staff.keySignature;
        target.spacing = measure != null ? measure.width : currentSong.tempo;
        return target;
    }

    public void promptSelectStaff() {
        showMessage(getString(R.string.you_have_to_select_one_track));
    }

    /** The extra tools are the items of the second menu. */
    public void openExtraTool() {
        showMoreOptions();
    }

    public void showAudioTracks() {
        hideEditPanels();
        // The audio and MIDI track panel is built on first use and shows the current song.
        if (keyboardView2 == null) {
            keyboardView2 = new TrackListView(this);
            keyboardView2.setListener(new app.dialog.EditorCallbacks(this));
            rootLayout.addView(keyboardView2);
        }
        keyboardView2.song = currentSong;
        keyboardView2.timeline = new app.web.Timeline(currentSong);
        keyboardView2.onSongChanged();
        keyboardView2.setPanelBounds(new android.graphics.Rect(0, 0, rootLayout.getWidth(), rootLayout.getHeight()));
        if (keyboardView2 != null) {
            keyboardView2.setVisibility(View.VISIBLE);
            keyboardView2.bringToFront();
        }
    }

    /** Shows the name of the chosen staff or audio track in its title label. */
    public void applyTextStyle(TextView label, Object item) {
        if (item instanceof Staff) {
            label.setText(((Staff) item).label);
        } else if (item instanceof Track2) {
            label.setText(((Track2) item).name);
        }
        label.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void updateFxButtons() {
        refreshViews();
    }

    public void applyDraftSettings() {
        editState.rebuildLayout();
        updateAddMeasureButton();
    }

    /**
     * A mixer control moved. Automation lanes would record it here; the editor keeps none, so the
     * change is left to the control's own listener (false).
     */
    public boolean applyControlChange(int index, int value, String parameter) {
        return false;
    }

    /** Opens the create-accompaniment panel. */
    public void createAccompaniment() {
        if (accompanimentMixer == null) {
            accompanimentMixer = new AccompanimentDialog(rootLayout, new SongPreviewController(this));
        }
        // The dialog starts from the song's accompaniment, or the default settings, with the
        // styles that suit the song's meter.
        app.model.SongSettings settings = currentSong.accompaniment != null ? currentSong.accompaniment : new app.model.SongSettings();
        accompanimentMixer.sheet = currentSong;
        accompanimentMixer.sectionChords = app.model.RhythmArranger.collectStyleCandidates(currentSong);
        accompanimentMixer.instrumentChips.setOptions(java.util.Arrays.asList(app.model.SongSettings.INSTRUMENT_NAMES), settings.instruments);
        accompanimentMixer.setStyle(settings.style);
        accompanimentMixer.setRichHarmony("rich".equals(settings.feel));
        accompanimentMixer.setInstrument(java.util.Arrays.asList(app.model.SongSettings.DENSITY_NAMES).indexOf(settings.density));
        accompanimentMixer.setSuggestMode(accompanimentMixer.suggestMode);
        // The ending spinner's positions 1 to 3 are FADE_NAMES; a song without an ending shows 0.
        accompanimentMixer.endingSpinner.setSelection(java.util.Arrays.asList(app.model.SongSettings.FADE_NAMES).indexOf(settings.fadeType) + 1);
        accompanimentMixer.setWidthDp(panelWidth());
        // A song that already starts with its intro section or ends with its outro gets no second one.
        ArrayList sections = SongEditorMenuListener.sectionNames(currentSong);
        accompanimentMixer.hideIntro = !sections.isEmpty() && getString(R.string.section_intro).equals(sections.get(0));
        accompanimentMixer.hideOutro = !sections.isEmpty() && getString(R.string.section_outro).equals(ListUtils.fromEnd(sections, 1));
        // A hidden intro or outro shows its fixed label in place of its spinner.
        accompanimentMixer.introSpinner.setVisibility(accompanimentMixer.hideIntro ? View.GONE : View.VISIBLE);
        accompanimentMixer.introFixedLabel.setVisibility(accompanimentMixer.hideIntro ? View.VISIBLE : View.GONE);
        accompanimentMixer.outroSpinner.setVisibility(accompanimentMixer.hideOutro ? View.GONE : View.VISIBLE);
        accompanimentMixer.outroFixedLabel.setVisibility(accompanimentMixer.hideOutro ? View.VISIBLE : View.GONE);
        accompanimentMixer.updateOutroChordsSpinner();
        accompanimentMixer.root.setVisibility(View.VISIBLE);
        accompanimentMixer.root.bringToFront();
    }

    /**
     * Sends a MIDI message (drum pads, MIDI keyboard input) for the MIDI track at index channel to
     * the synthesizer; while a MIDI track records, its recorder takes it down and sounds it, as it
     * does the live keyboard's notes.
     */
    public void sendMidiEvent(int channel, int status, int note, long time, int velocity) {
        if (activeTrackPlayer != null) {
            activeTrackPlayer.onMidiMessage(status, note, velocity);
            return;
        }
        if (midiPlayer == null) {
            midiPlayer = new SongPlayer64(currentSong, this);
        }
        midiPlayer.sendMidi(channel, status, note, velocity);
    }

    /** A note from a connected MIDI keyboard is played on the track it came for. */
    public void handleMidiEvent(int track, int status, int pitch, long time, int velocity) {
        sendMidiEvent(track, status, pitch, time, velocity);
    }

    public void updateHeaderLabels() {
        editState.rebuildLayout();
        updateAddMeasureButton();
    }

    public void rebuildAccompanimentVolumes(int index) {
        mixerReady = true;
        refreshViews();
    }

    public void onDrumPadsChanged() {
        refreshViews();
    }

    /** Before a MIDI take starts (EditorCallbacks): takes the punch range into loopStart and endTime
     *  (-1 without punch) and the take's metronome, handed over in activeTrack, and redraws the panel. */
    public void updatePunchRange() {
        if (keyboardView2 != null) {
            long[] punch = keyboardView2.getPunchRange();
            loopStart = punch != null ? punch[0] : -1L;
            endTime = punch != null ? punch[1] : -1L;
            if (activeTrack >= 0) {
                takeClickMode = activeTrack;
            }
            keyboardView2.invalidate();
        }
    }

    public void updateRecordingRect() {
        updatePunchRange();
    }

    public void attachRecordingView() {
        showAudioTracks();
    }

    /** Called with the playback position every 100 ms while recording; stops at the end of the song. */
    public void pollRecording() {
        if ((isRecording2 || activeTrackPlayer != null) && isPlaying && currentSong.player != null && currentSong.player.stopped) {
            stopRecording();
        }
    }

    /** Redraws a level meter after its level changed. */
    public void updatePeakMeter(View meter) {
        meter.invalidate();
    }

    /** Opens the accompaniment panel; its callers set chordsVisible (chords suggested or not) first. */
    public void showAccompanimentPanel() {
        createAccompaniment();
    }

    /**
     * Opens the convert-to-staff panel for one clip of a MIDI track; its OK button builds the
     * StaffEditCommand for that track and clip.
     */
    public static void convertClipToStaff(SongEditingActivity activity, int trackIndex, int clipIndex) {
        Track track = (Track) activity.currentSong.midiTracks.get(trackIndex);
        String clipName = clipIndex >= 0 ? ((Clip) track.clips.get(clipIndex)).name : null;
        activity.selectionOverlay = new ConvertToStaffDialog(activity.rootLayout, track, clipName,
                new app.range.NoteRange(activity, trackIndex, clipIndex));
    }

    // ---------------------------------------------------------------- playback options (mixer)

    /** The toolbar's playback options button: the mixer takes the secondary toolbar's place. */
    public void btnPlaybackOptionsPressed(View view) {
        showPlaybackOptions(true);
    }

    /** Binds the playback options panel: its toggles, the master and reverb rows (their effects,
     *  level and meter) and the accompaniment row. */
    public void setUpPlaybackOptions() {
        scrollView = findViewById(R.id.playbackOptionsScroll);
        findViewById(R.id.btnClosePlaybackOptions).setOnClickListener(new app.ui4.EditorButtonListener(this, 0));
        findViewById(R.id.cbAlternatePlayback).setOnClickListener(new app.ui4.EditorButtonListener(this, 7));
        findViewById(R.id.cbMonoOutput).setOnClickListener(new app.ui4.EditorButtonListener(this, 9));
        findViewById(R.id.btnReverbEffects).setOnClickListener(new app.ui4.EditorButtonListener(this, 8));
        findViewById(R.id.btnMasterEffects).setOnClickListener(new app.ui4.EditorButtonListener(this, 10));
        findViewById(R.id.btnAccompanimentMixerHelp).setOnClickListener(new app.ui4.EditorButtonListener(this, 11));
        ((SeekBar) findViewById(R.id.sbMasterVolume)).setOnSeekBarChangeListener(new SeekBarListener(this, 4));
        ((SeekBar) findViewById(R.id.sbReverbLevel)).setOnSeekBarChangeListener(new SeekBarListener(this, 3));
        // Meter tags as LevelMeterTask reads them: -1 the master bus, -2 the reverb.
        fxPanelA = findViewById(R.id.masterStrip);
        fxPanelA.findViewById(R.id.meterLevel).setTag(-1);
        fxPanelB = findViewById(R.id.reverbStrip);
        fxPanelB.findViewById(R.id.meterLevel).setTag(-2);
    }

    /** A strip a staff (name opening its effects, volume, pan, meter on bus index + 1), and the
     *  accompaniment's switches when the song has an accompaniment. */
    public void buildMixerStrips() {
        ViewGroup strips = findViewById(R.id.mixerStrips);
        strips.removeAllViews();
        mixerViewsCache.clear();
        for (int i = 0; i < currentSong.tracks.size(); i++) {
            Staff staff = (Staff) currentSong.tracks.get(i);
            View strip = getLayoutInflater().inflate(R.layout.mixer_strip, strips, false);
            TextView name = strip.findViewById(R.id.lblStripName);
            name.setText(staff.label);
            name.setOnClickListener(new app.ui4.TrackClickListener(this, staff, null, name));
            SeekBar volume = strip.findViewById(R.id.sbStripVolume);
            volume.setProgress(staff.volume);
            volume.setOnSeekBarChangeListener(new app.ui4.VolumeSeekBarListener(this, i + 1, staff::setCount, this::pausePlayer));
            TextView panLabel = strip.findViewById(R.id.lblStripPan);
            panLabel.setText(layout.PanKnobView.panLabel(staff.detune));
            layout.PanKnobView pan = strip.findViewById(R.id.knobStripPan);
            pan.setPan(staff.detune);
            pan.setListener(new app.ui4.PanKnobUpdater(this, i + 1, panLabel, staff::setPan, this::pausePlayer));
            strip.findViewById(R.id.meterLevel).setTag(i + 1);
            strips.addView(strip);
            mixerViewsCache.add(strip);
        }
        app.model.SongSettings accompaniment = currentSong.accompaniment;
        findViewById(R.id.accompanimentMixerRow).setVisibility(accompaniment != null ? View.VISIBLE : View.GONE);
        if (accompaniment != null) {
            CompoundButton sameVolume = findViewById(R.id.cbAccompanimentSameVolume);
            android.widget.Switch list = findViewById(R.id.swAccompanimentList);
            sameVolume.setOnCheckedChangeListener(null);
            list.setOnCheckedChangeListener(null);
            sameVolume.setChecked(accompaniment.enabled);
            list.setChecked(accompaniment.shuffle);
            sameVolume.setOnCheckedChangeListener(new app.ui4.TrackCheckedListener(this, accompaniment, mixerViewsCache.size()));
            list.setOnCheckedChangeListener(new app.ui4.AccompanimentSwitchListener(this, list, accompaniment, mixerViewsCache.size()));
        }
    }

    /** Edit mode editMode was chosen from the mode toggles; the staves are drawn again. */
    public void applyEditMode() {
        refreshViews();
    }

    /**
     * Copies the measures start..end of every staff and inserts the copies before measure target
     * (target may be one past the last measure), the last measure alone keeping the barline that
     * closes the song. stop puts the staves back as they were.
     */
    public static final class MeasureCopy extends AbstractStep {
        public final Score song;
        public final int start;
        public final int end;
        public final int target;
        public TrackSnapshot before;

        public MeasureCopy(ScoreLayout layout, Score song, int start, int end, int target) {
            super(layout);
            this.song = song;
            this.start = start;
            this.end = end;
            this.target = target;
        }

        @Override
        public void play() {
            before = TrackSnapshot.capture(song);
            ArrayList lastMeasures = song.lastMeasures();
            for (Object item : song.tracks) {
                Staff staff = (Staff) item;
                ArrayList copies = new ArrayList();
                for (int i = start; i <= end && i < staff.bars.size(); i++) {
                    Measure copy = new Measure((Measure) staff.bars.get(i));
                    // A copy of the last measure does not close the song, unless it ends it (below).
                    if (i == staff.bars.size() - 1) {
                        copy.barline = app.model.BarlineType.BARLINE_SINGLE;
                    }
                    copies.add(copy);
                }
                staff.bars.addAll(Math.min(target, staff.bars.size()), copies);
            }
            song.moveClosingBarlines(lastMeasures);
            callback.rebuildLayout();
        }

        @Override
        public void replay() {
            play();
        }

        @Override
        public void stop() {
            before.restore(song);
            callback.rebuildLayout();
        }
    }
}
