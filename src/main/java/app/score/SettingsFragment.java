/*
 * Runs the settings screen: the chord playback instrument, display language, autosave, five
 * notation sliders with a live staff preview, and replacement of the native FluidSynth library
 * with a file the user picks. Slider positions are offsets from the stored AppSettings values;
 * updatePreview redraws from the current positions and shows Save only while they differ, and
 * btnSavePressed writes them to the "scorecreator" preferences when licensed. A picked library is
 * copied to a temp file, its ELF header is checked against the device's primary ABI, then it is
 * moved into place and refreshFluidSynthStatus reports it. setupViews must run before the other
 * methods, since it assigns the view fields they read.
 */
package app.score;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SettingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.compose.view.ComposeViewHelper;
import app.licensing.Licensing;
import app.model.Accidental;
import app.model.Chord;
import app.model.Instrument;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.ScoreRect;
import app.layout.LayoutOptions;
import app.layout.NoteEntry;
import app.layout.StaffRenderInfo;
import app.layout.TextLabel;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.NotationFontMetrics;
import notation.NotationUtils;
import parcel.ItemSelectedListener;

// ===========================================================================
// SETTINGSFRAGMENT
// ===========================================================================

public class SettingsFragment extends BaseFragment {

	/**
	 * Set each time createView runs, so it points at the most recently created screen.
	 */
	public static SettingsFragment instance;

	/**
	 * Display density, set in setupViews; updatePreview multiplies dp values by it to get pixel
	 * sizes and positions.
	 */
	public float density;
	public AbsoluteLayout previewLayout;
	public LinearLayout fluidSynthRevertRow;
	public TextView beamTimeSignatureTitle, fluidSynthReplaceButton, fluidSynthRevertButton, fluidSynthStatusLabel;
	public Spinner chordSoundSpinner, languageSpinner, beamTimeSignatureSpinner;
	public TextView lyricFontSizeValue, chordFontSizeValue, noteSpaceValue, staffSizeValue, staffHeightValue;
	public UIMusicStaff previewStaff;
	public TextView chordLabel, lyricLabel1, lyricLabel2, lyricLabel3;
	public SeekBar lyricFontSizeSeek, chordFontSizeSeek, noteSpaceSeek, staffSizeSeek, staffHeightSeek;
	public Button saveButton;
	public Switch autoSaveSwitch;
	/**
	 * The spinner position is the index into this array: setupViews finds the entry whose
	 * midiProgram equals the stored playback instrument and selects that position, so the order
	 * here must match the order of the spinner's items.
	 */
	public static final Instrument[] chordInstruments = new Instrument[] {
		Instrument.VIOLIN, Instrument.PIANO, Instrument.GUITAR };

	@Override
	public final View createView(LayoutInflater inflater, ViewGroup container) {
		// Stores this screen in the static field before inflation, so the field is set even if the
		// layout fails to inflate.
		SettingsFragment.instance = this;
		View v = inflater.inflate(R.layout.fragment_setting, container, false);
		View header = v.findViewById(R.id.appBarLayout);
		ComposeViewHelper.installInsetsPaddingListener(header);
		View body = v.findViewById(R.id.loForm);
		ComposeViewHelper.addLayoutChangeListener(body, 640);
		return v;
	}

	@Override
	public final void setupViews() {
		density = AppSettings.appContext.getResources().getDisplayMetrics().density;

		TextView screenTitle = (TextView) rootView.findViewById(R.id.screenTitle);
		screenTitle.setText(getString(R.string.default_settings));

		ImageButton btnHelp = (ImageButton) rootView.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new ButtonClickListener(this, 2));

		View rowMixingCourse = rootView.findViewById(R.id.rowMixingCourse);
		rowMixingCourse.setOnClickListener(new ClickListener(this, 0));
		View rowLoopPacks = rootView.findViewById(R.id.rowLoopPacks);
		rowLoopPacks.setOnClickListener(new ClickListener(this, 1));
		View rowAudioInput = rootView.findViewById(R.id.rowAudioInput);
		rowAudioInput.setOnClickListener(new ClickListener(this, 2));
		View rowLicenses = rootView.findViewById(R.id.rowLicenses);
		rowLicenses.setOnClickListener(new ButtonClickListener(this, 3));

		chordSoundSpinner = (Spinner) rootView.findViewById(R.id.cbChordPlaybackSound);
		ArrayAdapter<CharSequence> chordAdapter = ArrayAdapter.createFromResource(getActivity(),
			R.array.array_chord_playback_instruments, R.layout.form_choice_capsule_item);
		chordAdapter.setDropDownViewResource(R.layout.songs_spinner_item);
		chordSoundSpinner.setAdapter(chordAdapter);
		int selectedFieldIndex = 0;
		// Bound 3 is the length of chordInstruments; if no entry matches the stored program, the
		// selection stays at position 0.
		for (int chordSoundIndex = 0; chordSoundIndex < 3; chordSoundIndex++) {
			if (AppSettings.playbackInstrument == chordInstruments[chordSoundIndex].midiProgram) {
				selectedFieldIndex = chordSoundIndex;
				break;
			}
		}
		chordSoundSpinner.setSelection(selectedFieldIndex);
		chordSoundSpinner.setOnItemSelectedListener(new app.ui4.ItemSelectedListener(0));
		lyricFontSizeSeek = (SeekBar) rootView.findViewById(R.id.slLyricFontSize);
		// Each slider's range is an offset from its minimum value: lyric and chord font 9..18,
		// note space 15..85, staff size 4..8, and staff height 60..225 in steps of 15.
		lyricFontSizeSeek.setMax(9);
		lyricFontSizeSeek.setOnSeekBarChangeListener(new BankSeekListener(this, 0));
		chordFontSizeSeek = (SeekBar) rootView.findViewById(R.id.slChordFontSize);
		chordFontSizeSeek.setMax(9);
		chordFontSizeSeek.setOnSeekBarChangeListener(new BankSeekListener(this, 1));
		noteSpaceSeek = (SeekBar) rootView.findViewById(R.id.slNoteSpace);
		noteSpaceSeek.setMax(70);
		noteSpaceSeek.setOnSeekBarChangeListener(new BankSeekListener(this, 2));
		staffSizeSeek = (SeekBar) rootView.findViewById(R.id.slStaffSize);
		staffSizeSeek.setMax(4);
		staffSizeSeek.setOnSeekBarChangeListener(new BankSeekListener(this, 3));
		staffHeightSeek = (SeekBar) rootView.findViewById(R.id.slStaffHeight);
		staffHeightSeek.setMax(11);
		staffHeightSeek.setOnSeekBarChangeListener(new BankSeekListener(this, 4));
		lyricFontSizeValue = (TextView) rootView.findViewById(R.id.lblLyricFontSizeValue);
		// The labels take the sliders' current progress here, before the stored settings are
		// applied further down.
		lyricFontSizeValue.setText(String.valueOf(lyricFontSizeSeek.getProgress() + 9));
		chordFontSizeValue = (TextView) rootView.findViewById(R.id.lblChordFontSizeValue);
		chordFontSizeValue.setText(String.valueOf(chordFontSizeSeek.getProgress() + 9));
		noteSpaceValue = (TextView) rootView.findViewById(R.id.lblNoteSpaceValue);
		noteSpaceValue.setText(String.valueOf(noteSpaceSeek.getProgress() + 15));
		staffSizeValue = (TextView) rootView.findViewById(R.id.lblStaffSizeValue);
		staffSizeValue.setText(String.valueOf(staffSizeSeek.getProgress() + 4));
		staffHeightValue = (TextView) rootView.findViewById(R.id.lblStaffHeightValue);
		// Staff height is progress × 15 + 60; for example progress 3 gives 105.
		staffHeightValue.setText(String.valueOf((int)(staffHeightSeek.getProgress() * 15f + 60f)));
		TextView lblAutoSave = (TextView) rootView.findViewById(R.id.lblAutoSave);
		autoSaveSwitch = (Switch) rootView.findViewById(R.id.swAutoSave);
		autoSaveSwitch.setChecked(AppSettings.settingsLoaded);
		// Stored at once, as the display language is, under the key the start loads it from
		// (SettingActivity's Done stores it the same way).
		autoSaveSwitch.setOnCheckedChangeListener((button, checked) -> {
			AppSettings.settingsLoaded = checked;
			// commit() writes synchronously, so the new flag is on disk before the listener
			// returns.
			AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit().putBoolean("autoSave", checked).commit();
		});

		TextView lblDisplayLanguage = (TextView) rootView.findViewById(R.id.lblDisplayLanguage);
		languageSpinner = (Spinner) rootView.findViewById(R.id.cbDisplayLanguage);
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(),
			R.layout.form_choice_capsule_item, AppSettings.languageNames);
		languageAdapter.setDropDownViewResource(R.layout.songs_spinner_item);
		languageSpinner.setAdapter(languageAdapter);
		// The stored language code is turned into a list position before the listener is attached
		// on the next line.
		languageSpinner.setSelection(AppSettings.languageIndex(AppSettings.appDisplayLanguageCode), false);
		languageSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 7));

		TextView lblMsg = (TextView) rootView.findViewById(R.id.lblMsg);
		beamTimeSignatureTitle = (TextView) rootView.findViewById(R.id.lblBeamTimeSignatureTitle);
		beamTimeSignatureSpinner = (Spinner) rootView.findViewById(R.id.cbBeamTimeSignature);
		fluidSynthReplaceButton = (TextView) rootView.findViewById(R.id.btnFluidSynthReplace);
		fluidSynthRevertButton = (TextView) rootView.findViewById(R.id.btnFluidSynthRevert);
		fluidSynthStatusLabel = (TextView) rootView.findViewById(R.id.lblFluidSynthStatus);
		fluidSynthRevertRow = (LinearLayout) rootView.findViewById(R.id.rowFluidSynthRevert);
		fluidSynthReplaceButton.setOnClickListener(new ButtonClickListener(this, 4));
		View fluidSynthHelpButton = rootView.findViewById(R.id.btnFluidSynthHelp);
		fluidSynthHelpButton.setOnClickListener(new ButtonClickListener(this, 5));
		fluidSynthRevertButton.setOnClickListener(new ButtonClickListener(this, 0));
		// Needs the FluidSynth row, label and buttons assigned just above, or it fails on null
		// views.
		refreshFluidSynthStatus();

		saveButton = (Button) rootView.findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new ButtonClickListener(this, 1));
		previewLayout = (AbsoluteLayout) rootView.findViewById(R.id.loPreview);
		TextView lblPreviewTitle = (TextView) rootView.findViewById(R.id.lblPreviewTitle);
		previewStaff = (UIMusicStaff) rootView.findViewById(R.id.lblPreview);
		chordLabel = (TextView) rootView.findViewById(R.id.lblChord);
		lyricLabel1 = (TextView) rootView.findViewById(R.id.lblLyric1);
		lyricLabel2 = (TextView) rootView.findViewById(R.id.lblLyric2);
		lyricLabel3 = (TextView) rootView.findViewById(R.id.lblLyric3);
		// Converts stored values back to slider positions with the inverse formulas; staff height
		// 105 gives (105 − 60) / 15 = 3.
		lyricFontSizeSeek.setProgress(AppSettings.lyricFontSize - 9);
		chordFontSizeSeek.setProgress(AppSettings.chordFontSize - 9);
		noteSpaceSeek.setProgress(AppSettings.quarterNoteSpace - 15);
		staffSizeSeek.setProgress(AppSettings.staffSize - 4);
		staffHeightSeek.setProgress((int)((AppSettings.staffHeight - 60f) / 15f));
		// The beam time-signature controls are looked up but always hidden on this screen.
		beamTimeSignatureTitle.setVisibility(View.GONE);
		beamTimeSignatureSpinner.setVisibility(View.GONE);
		// Runs last because it reads every slider and label assigned above.
		updatePreview();
	}

	// Reads just enough of the file to tell whether it's a valid ELF library for
	// the device's primary ABI. Returns null if it looks acceptable, otherwise
	// a short human-readable reason why the file was rejected.
	public final String checkLibraryArch(File file) {
		try {
			// Twenty bytes cover the 16-byte ELF identification plus the two 16-bit type and
			// machine fields.
			byte[] header = new byte[20];
			int bytesRead;
			try (FileInputStream in = new FileInputStream(file)) {
				// A single read; if it returns fewer than 20 bytes, the file is treated as not a
				// library.
				bytesRead = in.read(header);
			}
			// Checks the ELF magic: byte 0x7F followed by the letters E, L, F.
			if (bytesRead < 20 || header[0] != 0x7F || header[1] != 'E'
				|| header[2] != 'L' || header[3] != 'F') {
				return getString(R.string.fluidsynth_not_a_library,
					Build.SUPPORTED_ABIS[0]);
			}
			// Byte 4 is the ELF class; value 2 marks a 64-bit file and anything else counts as
			// 32-bit here.
			boolean is64Bit = header[4] == 2;
			// Machine field read little-endian from bytes 18 and 19; for example 0xB7 and 0x00
			// give 183.
			int machine = (header[18] & 0xFF) | ((header[19] & 0xFF) << 8);
			String primaryAbi = Build.SUPPORTED_ABIS[0];
			// ABIs not listed here are accepted as they are
			boolean abiMatches = true;
			// Both the machine value and the bit width must agree with the ABI, so a 32-bit ARM
			// library (machine 40) is rejected on an arm64-v8a device.
			if ("arm64-v8a".equals(primaryAbi)) abiMatches = (machine == 183 && is64Bit);
			else if ("armeabi-v7a".equals(primaryAbi)) abiMatches = (machine == 40 && !is64Bit);
			else if ("x86_64".equals(primaryAbi)) abiMatches = (machine == 62 && is64Bit);
			else if ("x86".equals(primaryAbi)) abiMatches = (machine == 3 && !is64Bit);
			if (!abiMatches) {
				return getString(R.string.fluidsynth_not_a_library, primaryAbi);
			}
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	// Shows the revert row only while a custom replacement is active, and says
	// whether it loaded or failed last time.
	public final void refreshFluidSynthStatus() {
		// A custom library counts only when a name is stored and the file exists at the fixed path
		// onActivityResult writes to.
		boolean hasCustom = false;
		if (AppSettings.customSoundFontName != null) {
			File f = new File(AppSettings.appContext.getFilesDir(), "FluidSynth Custom/libfluidsynth.so");
			if (f.exists()) {
				hasCustom = true;
			}
		}
		// The revert row is shown only in the custom case; the built-in case returns right after
		// setting its label.
		fluidSynthRevertRow.setVisibility(hasCustom ? View.VISIBLE : View.GONE);
		if (!hasCustom) {
			fluidSynthStatusLabel.setText(getString(R.string.fluidsynth_status_built_in));
			return;
		}
		String error;
		// The shared load error is read while holding the AdSignalUtils class monitor.
		synchronized (AdSignalUtils.class) {
			error = AdSignalUtils.libraryLoadError;
		}
		if (error != null) {
			String lastError;
			synchronized (AdSignalUtils.class) {
				lastError = AdSignalUtils.libraryLoadError;
			}
			// A non-null error means the custom library did not load, and the label shows that
			// error text.
			fluidSynthStatusLabel.setText(getString(R.string.fluidsynth_load_failed_last_time, lastError));
		}
		else {
			// Otherwise the label shows the stored display name of the replacement.
			fluidSynthStatusLabel.setText(getString(R.string.fluidsynth_status_custom, AppSettings.customSoundFontName));
		}
	}

	/**
	 * Recomputes each setting from its slider with the formulas setupViews uses, then builds a
	 * one-measure G staff holding a quarter note and two eighths and places the chord label and
	 * three lyric labels under those notes.
	 */
	public final void updatePreview() {
		int lyricFontSize = lyricFontSizeSeek.getProgress() + 9;
		int chordFontSize = chordFontSizeSeek.getProgress() + 9;
		int space = noteSpaceSeek.getProgress() + 15;
		// Scaled note space is used only for the gap before the third note; space 30 with a scale
		// of 1.5 gives 20.
		int noteSpace = (int)(space / AppSettings.noteSpaceScale);
		int staffSize = staffSizeSeek.getProgress() + 4;
		int staffHeight = (int)(staffHeightSeek.getProgress() * 15f + 60f);
		// The Save button appears as soon as any one of the five values differs from the stored
		// ones.
		boolean changed = lyricFontSize != AppSettings.lyricFontSize || chordFontSize != AppSettings.chordFontSize
			|| space != AppSettings.quarterNoteSpace || staffSize != AppSettings.staffSize
			|| staffHeight != AppSettings.staffHeight;
		saveButton.setVisibility(changed ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams layoutParams = previewStaff.getLayoutParams();
		// Height in pixels is dp × density; 105 dp at density 2 gives 210.
		layoutParams.height = (int)(staffHeight * density);
		previewStaff.setLastStaff(true);
		layoutParams = previewLayout.getLayoutParams();
		layoutParams.height = (int)(staffHeight * density);
		previewLayout.setLayoutParams(layoutParams);
		float noteWidth = NotationFontMetrics.getInstance().gapWidthForSize(staffSize);
		float lineSpacing = 0.75f * staffSize * AppSettings.density;
		Measure measure = new Measure();
		measure.staffType = Mood.G;
		measure.notes = new ArrayList<>();
		// First note's x grows with staff size: staffSize 4 at density 2 gives 4 / 4 × 40 × 2 = 80
		// px.
		float left = (float)(int)(staffSize / 4.0 * 40.0 * density);
		Chord chord = new Chord();
		chord.noteValue = NoteType.QUARTER;
		chord.notes.add(new Note((byte) 10, Accidental.NONE));
		measure.notes.add(chord);
		// Each note layout is built at the current left edge with the same gap width and line
		// spacing, so all three share one staff scale.
		NoteEntry firstNote = NotationUtils.buildNoteLayout(chord, null, measure.staffType, left, null, null, false, false, 0, noteWidth, lineSpacing, false);
		AbsoluteLayout.LayoutParams chordLayout = (AbsoluteLayout.LayoutParams) chordLabel.getLayoutParams();
		// Labels start half a gap width left of the note's x.
		chordLayout.x = (int)(left - noteWidth / 2f);
		chordLabel.setLayoutParams(chordLayout);
		chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);

		AbsoluteLayout.LayoutParams lyricLayout = (AbsoluteLayout.LayoutParams) lyricLabel1.getLayoutParams();
		lyricLayout.x = (int)(left - noteWidth / 2f);
		// Lyrics sit 20 dp above the bottom of the preview; at density 2 and height 210 that is y
		// = 170.
		lyricLayout.y = previewLayout.getLayoutParams().height - (int)(20f * density);
		lyricLabel1.setLayoutParams(lyricLayout);
		lyricLabel1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);

		// Advances past the first note by the raw space in pixels plus one gap width; space 30,
		// density 2, gap 12 and left 80 give 152.
		left = (int)(density * space + noteWidth + left);
		chord = new Chord();
		chord.noteValue = NoteType.EIGHTH;
		chord.notes.add(new Note((byte) 11, Accidental.NONE));
		measure.notes.add(chord);
		NoteEntry secondNote = NotationUtils.buildNoteLayout(chord, null, measure.staffType, left, null, null, false, false, 0, noteWidth, lineSpacing, false);

		lyricLayout = (AbsoluteLayout.LayoutParams) lyricLabel2.getLayoutParams();
		lyricLayout.x = (int)(left - noteWidth / 2f);
		lyricLayout.y = previewLayout.getLayoutParams().height - (int)(20f * density);
		lyricLabel2.setLayoutParams(lyricLayout);
		lyricLabel2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);

		// The second step uses the scaled noteSpace, not space, so the two gaps differ when
		// noteSpaceScale is not 1.
		left = (int)(noteSpace * density + noteWidth + left);
		chord = new Chord();
		chord.noteValue = NoteType.EIGHTH;
		chord.notes.add(new Note((byte) 12, Accidental.NONE));
		measure.notes.add(chord);
		NoteEntry thirdNote = NotationUtils.buildNoteLayout(chord, null, measure.staffType, left, null, null, false, false, 0, noteWidth, lineSpacing, false);

		lyricLayout = (AbsoluteLayout.LayoutParams) lyricLabel3.getLayoutParams();
		lyricLayout.x = (int)(left - noteWidth / 2f);
		lyricLayout.y = previewLayout.getLayoutParams().height - (int)(20f * density);
		lyricLabel3.setLayoutParams(lyricLayout);
		lyricLabel3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
		StaffRenderInfo staffRenderInfo = new StaffRenderInfo();
		LayoutOptions staffLayoutInfo = new LayoutOptions();
		staffLayoutInfo.measure = measure;
		staffLayoutInfo.noteEntries = new ArrayList<>();
		staffLayoutInfo.noteEntries.add(firstNote);
		staffLayoutInfo.noteEntries.add(secondNote);
		staffLayoutInfo.noteEntries.add(thirdNote);
		// Column width comes from the preview staff's layout params, not from the computed note
		// positions.
		staffLayoutInfo.width = previewStaff.getLayoutParams().width;
		staffLayoutInfo.beamGroups = new ArrayList<>();
		staffRenderInfo.columns = new ArrayList<>();
		staffRenderInfo.columns.add(staffLayoutInfo);
		// The rect carries the raw setting values (space, staff size, staff height) rather than
		// pixel geometry.
		ScoreRect scoreRect = new ScoreRect();
		scoreRect.bottom = space;
		scoreRect.height = staffSize;
		scoreRect.baseline = staffHeight;
		previewStaff.setSongFormat(scoreRect);
		TextLabel nameLabel = new TextLabel();
		String chordName = "'" + AdSignalUtils.toneChar(Mood.G, Instrument.GUITAR);
		nameLabel.x = 0;
		nameLabel.text = chordName;
		// The label is attached after the column was added at 400; that still works because the
		// list holds the same LayoutOptions object.
		staffLayoutInfo.textLabel = nameLabel;
		previewStaff.setMusicStaffRenderInfo(staffRenderInfo);
		// Runs after every label's size and position is set, and before the redraw request.
		SettingActivity.alignLabels(chordLabel, lyricLabel1, lyricLabel2, lyricLabel3);
		previewStaff.invalidate();
	}

	/**
	 * Recomputes the five values from the sliders; if none differ it only hides the button, if the
	 * app is unlicensed it shows an alert and resets the sliders and labels to the stored values,
	 * and otherwise it stores each value in AppSettings and in preferences.
	 */
	public void btnSavePressed(final View v) {
		int lyricFontSize = lyricFontSizeSeek.getProgress() + 9;
		int chordFontSize = chordFontSizeSeek.getProgress() + 9;
		int space = noteSpaceSeek.getProgress() + 15;
		int staffSize = staffSizeSeek.getProgress() + 4;
		int staffHeight = (int)(staffHeightSeek.getProgress() * 15f + 60f);
		boolean changed = lyricFontSize != AppSettings.lyricFontSize || chordFontSize != AppSettings.chordFontSize
				|| space != AppSettings.quarterNoteSpace || staffSize != AppSettings.staffSize
				|| staffHeight != AppSettings.staffHeight;
		// No change: control falls through to hiding the Save button.
		if (changed == false) {
		}
		else if (!Licensing.isLicensed()) {
			AdSignalUtils.showAlertDialog(getActivity(),
				getString(R.string.changes_default_settings_not_be_saved), null);
			// Labels are set straight from the stored values, which match what the reset slider
			// positions map back to.
			lyricFontSizeSeek.setProgress(AppSettings.lyricFontSize - 9);
			lyricFontSizeValue.setText(String.valueOf(AppSettings.lyricFontSize));
			chordFontSizeSeek.setProgress(AppSettings.chordFontSize - 9);
			chordFontSizeValue.setText(String.valueOf(AppSettings.chordFontSize));
			noteSpaceSeek.setProgress(AppSettings.quarterNoteSpace - 15);
			noteSpaceValue.setText(String.valueOf(AppSettings.quarterNoteSpace));
			staffSizeSeek.setProgress(AppSettings.staffSize - 4);
			staffSizeValue.setText(String.valueOf(AppSettings.staffSize));
			staffHeightSeek.setProgress((int)((AppSettings.staffHeight - 60f) / 15f));
			staffHeightValue.setText(String.valueOf(AppSettings.staffHeight));
			// Redraws the preview with the restored positions so it matches the stored settings
			// again.
			updatePreview();
		}
		else {
			lyricFontSize = lyricFontSizeSeek.getProgress() + 9;
			chordFontSize = chordFontSizeSeek.getProgress() + 9;
			space = noteSpaceSeek.getProgress() + 15;
			staffSize = staffSizeSeek.getProgress() + 4;
			staffHeight = (int)(staffHeightSeek.getProgress() * 15f + 60f);
			AppSettings.lyricFontSize = lyricFontSize;
			// Each value is written under a key named after its AppSettings field and committed
			// separately, one editor per key.
			SharedPreferences.Editor edt = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).edit();
			edt.putInt("lyricFontSize", AppSettings.lyricFontSize);
			edt.commit();
			AppSettings.chordFontSize = chordFontSize;
			edt = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).edit();
			edt.putInt("chordFontSize", AppSettings.chordFontSize);
			edt.commit();
			AppSettings.quarterNoteSpace = space;
			edt = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).edit();
			edt.putInt("quarterNoteSpace", AppSettings.quarterNoteSpace);
			edt.commit();
			AppSettings.staffSize = staffSize;
			edt = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).edit();
			edt.putInt("staffSize", AppSettings.staffSize);
			edt.commit();
			AppSettings.staffHeight = staffHeight;
			edt = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).edit();
			edt.putInt("staffHeight", AppSettings.staffHeight);
			edt.commit();
		}
		// Hidden in every branch: after saving, after reverting, and when nothing changed.
		saveButton.setVisibility(View.GONE);
	}

	/**
	 * Handles only the library-picker result with request code 7801; a cancelled pick, or a result
	 * with no data or no URI, returns without changes.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 7801 || resultCode != Activity.RESULT_OK
			|| data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		try {
			boolean wasActive = AppSettings.fretboardModeNoticeShown;
			File targetFile = new File(AppSettings.appContext.getFilesDir(),
				"FluidSynth Custom/libfluidsynth.so");
			// Creates the "FluidSynth Custom" directory if needed, so the temp file can be opened
			// there.
			targetFile.getParentFile().mkdirs();
			// The pick is copied to a temp file first, so the current library stays in place until
			// the new file passes the header check.
			File tempFile = new File(targetFile.getParentFile(), "libfluidsynth.so.tmp");
			try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
				FileOutputStream out = new FileOutputStream(tempFile, false)) {
				byte[] buffer = new byte[65536];
				int bytesRead;
				// Copies in 64 KiB chunks until read reports end of stream.
				while ((bytesRead = in.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
			}
			// A non-null reason rejects the file: the temp copy is deleted and the reason is shown
			// in an alert.
			String mismatchReason = checkLibraryArch(tempFile);
			if (mismatchReason != null) {
				tempFile.delete();
				AdSignalUtils.showAlertDialog(getActivity(),
					getString(R.string.fluidsynth_invalid_library, mismatchReason), null);
				return;
			}
			// The old file is deleted before the rename, since the temp file is renamed onto that
			// exact path in the same directory.
			targetFile.delete();
			if (!tempFile.renameTo(targetFile)) {
				tempFile.delete();
				AdSignalUtils.showAlertDialog(getActivity(),
					getString(R.string.fluidsynth_invalid_library, "cannot save the file"), null);
				return;
			}
			String replacementName = null;
			// The display name is read from the content provider; if there is no cursor, no row or
			// no name column, the fixed file name is used instead.
			Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex >= 0) {
						replacementName = cursor.getString(nameIndex);
					}
				}
				cursor.close();
			}
			if (replacementName == null) {
				replacementName = "libfluidsynth.so";
			}
			// The name is kept in AppSettings and stored under "customFluidSynthName"; a non-null
			// value is one of the two conditions refreshFluidSynthStatus checks.
			AppSettings.customSoundFontName = replacementName;
			SharedPreferences.Editor putName = AppSettings.appContext.getSharedPreferences("scorecreator",
				Context.MODE_PRIVATE).edit();
			putName.putString("customFluidSynthName", replacementName);
			putName.commit();
			// Both conditions now hold, so the revert row becomes visible and the label text is
			// chosen from the stored load error.
			refreshFluidSynthStatus();
			AdSignalUtils.showAlertDialog(getActivity(), getString(R.string.fluidsynth_replaced), null);
		} catch (Exception e) {
			// Any failure while copying, checking or querying is shown with the exception message
			// in the invalid-library alert.
			AdSignalUtils.showAlertDialog(getActivity(),
				getString(R.string.fluidsynth_invalid_library, e.getMessage()), null);
		}
	}
}
