/*
 * Runs a settings screen in one of two modes, chosen by AppSettings.isDefaultSettings: it edits
 * the app-wide defaults, or it edits the format of the song held by SongEditingActivity.instance.
 * onCreate loads the current values into five seek bars and, depending on the mode, builds either
 * a display-language choice or a beat-grouping choice, then calls updatePreview. updatePreview
 * reads the widgets, not the saved values, builds a sample measure for the UIMusicStaff and places
 * the chord and lyric labels beside it. btnDonePressed writes defaults straight to AppSettings and
 * the "scorecreator" SharedPreferences, or, for a song, stores a new ScoreRect in
 * SongEditingActivity.instance.pendingEdit. The seek-bar and spinner listener objects are created
 * with this activity, so the public widget fields form state shared with them.
 */
package com.sc.scorecreator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.compose.view.ComposeViewHelper;
import app.export.AudioRenderer;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.ui3.NotationFontMetrics;
import app.view.FormViewUtils;

import app.model.Accidental;
import app.model.Chord;
import app.model.Duration;
import app.model.Instrument;
import music.Localization;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.NoteType;
import app.model.ScoreRect;
import app.model.Score;

import com.sc.scorecreator.render.helper.ApplicationData;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import app.licensing.Licensing;

import app.layout.BeamGroup;
import app.layout.LayoutOptions;
import app.layout.NoteEntry;
import app.layout.StaffRenderInfo;
import app.layout.TextLabel;

import java.util.ArrayList;

import app.ui4.LocalizedBaseActivity;
import app.ui4.SettingSeekBarListener;

import notation.NotationUtils;

import app.util.ListUtils;

import parcel.ItemSelectedListener;

/**
 * The mode is read from the static AppSettings.isDefaultSettings, both when the screen is built
 * and again on Done, so it must not change while this screen is open.
 */
public class SettingActivity extends LocalizedBaseActivity {

	public Spinner chordSoundSpinner;
	public SeekBar lyricFontSizeSeekBar;
	public SeekBar chordFontSizeSeekBar;
	public SeekBar noteSpaceSeekBar;
	public SeekBar staffSizeSeekBar;
	public SeekBar staffHeightSeekBar;
	public TextView lyricFontSizeValue;
	public TextView chordFontSizeValue;
	public TextView noteSpaceValue;
	public TextView staffSizeValue;
	public TextView staffHeightValue;
	public Spinner displayLanguageSpinner;
	public Spinner beamTimeSignatureSpinner;
	public TextView lyricLabel1;
	public TextView lyricLabel2;
	public TextView lyricLabel3;
	public TextView chordLabel;
	public Switch autoSaveSwitch;

	/**
	 * Spinner positions index this array directly, so its order must line up with the entries of
	 * R.array.array_chord_playback_instruments that fill chordSoundSpinner.
	 */
	public static final Instrument[] chordInstruments = {Instrument.VIOLIN, Instrument.PIANO, Instrument.GUITAR};
	/**
	 * Cached once in onCreate and used to turn dp sizes into pixels for the preview and its
	 * labels.
	 */
	public float density;
	public UIMusicStaff previewStaff;
	/**
	 * Parallel lists: index i of both gives the i-th beat-grouping choice and matches that spinner
	 * position. They stay null in default mode, or when onCreate finds no song, and several
	 * methods use that null as a guard.
	 */
	public ArrayList<Integer> timeSignatureNumerators;
	public ArrayList<Integer> timeSignatureDenominators;
	/**
	 * Null unless the language row is shown; index 0 is "en" and index 1 is the original language
	 * code, in the same order as the spinner labels.
	 */
	public ArrayList<String> languageCodes;
	public AbsoluteLayout previewLayout;

	/**
	 * Leaves without writing anything, so neither AppSettings nor pendingEdit changes.
	 */
	public void btnCancelPressed(View button){
		finish();
	}
	
	/**
	 * In song mode the lists are null only when onCreate bailed out for lack of a song, and Done
	 * then does nothing.
	 */
	public void btnDonePressed(View button){
		if (!AppSettings.isDefaultSettings && timeSignatureNumerators == null)
			return;
		
		int playbackInstrument = chordInstruments[chordSoundSpinner.getSelectedItemPosition()].midiProgram;
		// Seek bars hold offsets, not values: lyric and chord 0–9 become 9–18, note space 0–70
		// becomes 15–85, staff size 0–4 becomes 4–8, and staff height steps by 15 from 60, so
		// progress 3 gives 105 and progress 11 gives 225.
		int lyricFontSize = lyricFontSizeSeekBar.getProgress() + 9;
		int chordFontSize = chordFontSizeSeekBar.getProgress() + 9;
		int quarterNoteSpace = noteSpaceSeekBar.getProgress() + 15;
		int staffSize = staffSizeSeekBar.getProgress() + 4;
		int staffHeight = staffHeightSeekBar.getProgress()*15 + 60;
		
		// Applied before the mode branch, so the chord sound is already changed even when the
		// unlicensed path below returns without closing the screen.
		AppSettings.setChordPlaybackSound(playbackInstrument);

		if (AppSettings.isDefaultSettings) {
			//default setting
			AppSettings.lyricFontSize = lyricFontSize;
			// Each value is saved through its own editor and committed at once; the keys must
			// match those the settings are loaded from elsewhere.
			SharedPreferences.Editor editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
			editor.putInt("lyricFontSize", AppSettings.lyricFontSize);
			editor.commit();
			AppSettings.chordFontSize = chordFontSize;
			editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
			editor.putInt("chordFontSize", AppSettings.chordFontSize);
			editor.commit();
			AppSettings.quarterNoteSpace = quarterNoteSpace;
			editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
			editor.putInt("quarterNoteSpace", AppSettings.quarterNoteSpace);
			editor.commit();
			AppSettings.staffSize = staffSize;
			editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
			editor.putInt("staffSize", AppSettings.staffSize);
			editor.commit();
			AppSettings.staffHeight = staffHeight;
			editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
			editor.putInt("staffHeight", AppSettings.staffHeight);
			editor.commit();
			
			// Apply display language change
			if (languageCodes != null) {
				// The spinner position indexes languageCodes; nothing is saved or reapplied when
				// the choice equals the current display language.
				String newLang = languageCodes.get(displayLanguageSpinner.getSelectedItemPosition());
				if (!newLang.equals(AppSettings.appDisplayLanguageCode)) {
					AppSettings.appDisplayLanguageCode = newLang;
					editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
					editor.putString("appDisplayLanguageCode", AppSettings.appDisplayLanguageCode);
					editor.commit();
					AudioRenderer.applyLocale(this, newLang);
					//Restart WelcomeActivity to pick up new locale, when it is open
					if (WelcomeActivity.instance != null)
						WelcomeActivity.instance.recreate();
				}
			}
		} else {
			// One spinner position indexes both parallel lists, which is why they must have equal
			// lengths.
			int timeSignatureNumerator = timeSignatureNumerators.get(beamTimeSignatureSpinner.getSelectedItemPosition());
			int timeSignatureDenominator = timeSignatureDenominators.get(beamTimeSignatureSpinner.getSelectedItemPosition());
			// The song format reuses ScoreRect fields: left is lyric font size, top is chord font
			// size, bottom is quarter-note space, height is staff size, baseline is staff height,
			// and style holds the beat grouping as a Duration.
			ScoreRect f = SongEditingActivity.instance.currentSong.format;
			// When nothing differs, pendingEdit is left as it was and no licence check happens.
			if (lyricFontSize != f.left || 
					chordFontSize != f.top || 
					quarterNoteSpace != f.bottom || 
					staffSize != f.height || 
					staffHeight != f.baseline ||
					f.style.numerator != timeSignatureNumerator ||
					f.style.denominator != timeSignatureDenominator) {
				//Unlicensed users cannot save format changes; they are told so and stay on the screen.
				if (!Licensing.isLicensed()) {
					AdSignalUtils.showAlertDialog(this, getString(R.string.changes_not_be_saved), null);
					return;
				}

				// A fresh ScoreRect is built instead of writing into the current format, so the
				// song's format itself is not touched here. The byte casts are lossless because
				// every grouping value comes from the lists built in onCreate.
				ScoreRect updatedSettings = new ScoreRect();
				updatedSettings.left = lyricFontSize;
				updatedSettings.top = chordFontSize;
				updatedSettings.bottom = quarterNoteSpace;
				updatedSettings.height = staffSize;
				updatedSettings.baseline = staffHeight;
				updatedSettings.style = new Duration((byte)timeSignatureNumerator, (byte)timeSignatureDenominator);
				
				SongEditingActivity.instance.pendingEdit = updatedSettings;
			}
		}
		
		// Saved in both modes. In song mode the switch row is hidden and the switch keeps the
		// value it was given from settingsLoaded, so the same value is written back.
		AppSettings.settingsLoaded = autoSaveSwitch.isChecked();
		SharedPreferences.Editor editor = AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit();
		editor.putBoolean("autoSave", AppSettings.settingsLoaded);
		editor.commit();
		
		finish();
	}
	
	// Sizes the anchor label and lines up the overlay labels left to right without overlapping.
	public static void alignLabels(TextView anchorField, TextView... overlayLabels) {
	    // Label heights come from font metrics (bottom minus top) plus vertical padding, never
	    // below 20dp; at density 2 the minimum is 40px and the gap is 24px.
	    float density = anchorField.getResources().getDisplayMetrics().density;
	    final int MIN_LABEL_HEIGHT = (int) (20 * density);
	    final int LABEL_FIELD_GAP = (int) (12 * density);

	    AbsoluteLayout.LayoutParams anchorLP = (AbsoluteLayout.LayoutParams) anchorField.getLayoutParams();
	    anchorLP.height = Math.max(MIN_LABEL_HEIGHT, anchorField.getPaint().getFontMetricsInt().bottom
        		- anchorField.getPaint().getFontMetricsInt().top
        		+ anchorField.getPaddingTop()
        		+ anchorField.getPaddingBottom());
	    // Keeps the anchor's bottom edge at gap plus minimum height, so a taller label grows
	    // upward. At density 2 a 40px label gets y 24 and a 50px label gets y 14; y never goes
	    // below 0.
	    anchorLP.y = Math.max(0, LABEL_FIELD_GAP + MIN_LABEL_HEIGHT - anchorLP.height);
	    anchorField.setLayoutParams(anchorLP);

	    int prevRight = 0;
	    for (TextView label : overlayLabels) {
	        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) label.getLayoutParams();
	        // The incoming y is read as the top of a minimum-height box and the label is then
	        // raised by its extra height. Callers therefore set y fresh before each call, as
	        // updatePreview does for the lyric labels, or the label moves up again on every call.
	        int alignedY = lp.y + MIN_LABEL_HEIGHT;
	        lp.height = Math.max(MIN_LABEL_HEIGHT, label.getPaint().getFontMetricsInt().bottom
	        		- label.getPaint().getFontMetricsInt().top
	        		+ label.getPaddingTop()
	        		+ label.getPaddingBottom());
	        lp.y = alignedY - lp.height;
	        // A label only ever moves right, to clear the previous visible label plus 4dp. Hidden
	        // labels do not advance prevRight, so the next label may take their place.
	        lp.x = Math.max(lp.x, prevRight);
	        if (label.getVisibility() == View.VISIBLE) {
	            float measuredWidth = label.getPaint().measureText(label.getText().toString());
	            prevRight = lp.x + (int) Math.ceil(measuredWidth) + (int) (4 * density);
	        }
	        label.setLayoutParams(lp);
	    }
	}
	
	/**
	 * Order matters here: widgets are looked up and ranged, stored values are loaded into them,
	 * mode-specific choices are built, and only then is updatePreview run, because it reads all of
	 * these widgets.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));
		ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm), 640);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Taken from the application context rather than this activity.
		density = AppSettings.appContext.getResources().getDisplayMetrics().density;
		
		((TextView) findViewById(R.id.screenTitle)).setText(getString(AppSettings.isDefaultSettings ? R.string.default_settings : R.string.format_song));
		
		chordSoundSpinner = (Spinner) findViewById(R.id.cbChordPlaybackSound);
		FormViewUtils.setSpinnerFromResource(chordSoundSpinner, R.array.array_chord_playback_instruments);
		
		// Falls back to the first instrument when the stored MIDI program matches none of
		// chordInstruments.
		int selectedInstrument = 0;
		for (int i=0; i<chordInstruments.length; i++) {
			if (AppSettings.playbackInstrument == chordInstruments[i].midiProgram) {
				selectedInstrument = i;
				break;
			}//if //
		}//for i
		chordSoundSpinner.setSelection(selectedInstrument);
		
		lyricFontSizeSeekBar = (SeekBar) findViewById(R.id.slLyricFontSize) ;
		// These maxima set the ranges listed in btnDonePressed; changing one needs the matching
		// offset change there, in updatePreview and below.
		lyricFontSizeSeekBar.setMax(9);
		// Each listener receives this activity and a distinct index, 0 to 4, in the order lyric,
		// chord, note space, staff size, staff height.
		lyricFontSizeSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 0));
		
		chordFontSizeSeekBar = (SeekBar) findViewById(R.id.slChordFontSize);
		chordFontSizeSeekBar.setMax(9);
		chordFontSizeSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 1));
		
		noteSpaceSeekBar = (SeekBar) findViewById(R.id.slNoteSpace);
		noteSpaceSeekBar.setMax(70); 
		noteSpaceSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 2));
		
		staffSizeSeekBar = (SeekBar) findViewById(R.id.slStaffSize);
		staffSizeSeekBar.setMax(4);
		staffSizeSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 3));
		
		staffHeightSeekBar = (SeekBar) findViewById(R.id.slStaffHeight);
		staffHeightSeekBar.setMax(11);
		staffHeightSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener(this, 4));
		
		lyricFontSizeValue = (TextView) findViewById(R.id.lblLyricFontSizeValue);
		// Filled from progress before the stored values are set further down, so unless a listener
		// refreshes them they show the minimums 9, 9, 15, 4 and 60.
		lyricFontSizeValue.setText(String.valueOf(lyricFontSizeSeekBar.getProgress() + 9));
		
		chordFontSizeValue = (TextView) findViewById(R.id.lblChordFontSizeValue);
		chordFontSizeValue.setText(String.valueOf(chordFontSizeSeekBar.getProgress() + 9));
		
		noteSpaceValue = (TextView) findViewById(R.id.lblNoteSpaceValue);
		noteSpaceValue.setText(String.valueOf(noteSpaceSeekBar.getProgress() + 15));
		
		staffSizeValue = (TextView) findViewById(R.id.lblStaffSizeValue);
		staffSizeValue.setText(String.valueOf(staffSizeSeekBar.getProgress() + 4));
		
		staffHeightValue = (TextView) findViewById(R.id.lblStaffHeightValue);
		staffHeightValue.setText(String.valueOf(staffHeightSeekBar.getProgress()*15 + 60));
		
		TextView autoSaveLabel = (TextView) findViewById(R.id.lblAutoSave);
		autoSaveSwitch = (Switch) findViewById(R.id.swAutoSave);
		autoSaveSwitch.setChecked(AppSettings.settingsLoaded);
		
		TextView displayLanguageLabel = (TextView) findViewById(R.id.lblDisplayLanguage);
		displayLanguageSpinner = (Spinner) findViewById(R.id.cbDisplayLanguage);

		// Indonesian, Filipino and Norwegian each accept two codes; any code not listed here keeps
		// the language row hidden.
		Boolean isOriginalJapanese = "ja".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalKorean = "ko".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalChinese = "zh".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalGerman = "de".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalItalian = "it".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalFrench = "fr".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalPortuguese = "pt".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalSpanish = "es".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalRussian = "ru".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalTurkish = "tr".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalUkrainian = "uk".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalPolish = "pl".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalRomanian = "ro".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalDutch = "nl".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalSwedish = "sv".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalCzech = "cs".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalHungarian = "hu".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalDanish = "da".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalHindi = "hi".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalIndonesian = "in".equals(AppSettings.originalLanguageCode) || "id".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalBengali = "bn".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalFilipino = "fil".equals(AppSettings.originalLanguageCode) || "tl".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalMalay = "ms".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalThai = "th".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalNorwegian = "nb".equals(AppSettings.originalLanguageCode) || "no".equals(AppSettings.originalLanguageCode);
		Boolean isOriginalFinnish = "fi".equals(AppSettings.originalLanguageCode);
		// The language choice is offered only for defaults and only when the original language is
		// one of the listed ones.
		if (!AppSettings.isDefaultSettings ||
				!(isOriginalJapanese || isOriginalKorean || isOriginalChinese ||
				  isOriginalGerman || isOriginalItalian || isOriginalFrench ||
				  isOriginalPortuguese || isOriginalSpanish || isOriginalRussian ||
				  isOriginalTurkish || isOriginalUkrainian || isOriginalPolish ||
				  isOriginalRomanian || isOriginalDutch || isOriginalSwedish ||
				  isOriginalCzech || isOriginalHungarian || isOriginalDanish ||
				  isOriginalHindi || isOriginalIndonesian || isOriginalBengali ||
				  isOriginalFilipino || isOriginalMalay || isOriginalThai ||
				  isOriginalNorwegian || isOriginalFinnish))
			findViewById(R.id.rowDisplayLanguage).setVisibility(View.GONE);
		else {
			// Build supported languages list: English + original country language
			languageCodes = new ArrayList<String>();
			// Only two choices exist: English and the original language.
			languageCodes.add("en");
			languageCodes.add(AppSettings.originalLanguageCode);
			
			// Position of the current display language among those two codes.
			int selectedIndex = languageCodes.indexOf(AppSettings.appDisplayLanguageCode);

			ArrayList<String> languageLabels = new ArrayList<String>();
			languageLabels.add("English");
			// The first matching flag picks the label, and the trailing empty string is reached
			// only when no flag is set, which the branch condition excludes.
			String originalLabel = isOriginalJapanese ? "Japanese" :
			                       isOriginalKorean ? "Korean" :
			                       isOriginalChinese ? "Chinese" :
			                       isOriginalGerman ? "German" :
			                       isOriginalItalian ? "Italian" :
			                       isOriginalFrench ? "French" :
			                       isOriginalPortuguese ? "Portuguese" :
			                       isOriginalSpanish ? "Spanish" :
			                       isOriginalRussian ? "Russian" :
			                       isOriginalTurkish ? "Turkish" :
			                       isOriginalUkrainian ? "Ukrainian" :
			                       isOriginalPolish ? "Polish" :
			                       isOriginalRomanian ? "Romanian" :
			                       isOriginalDutch ? "Dutch" :
			                       isOriginalSwedish ? "Swedish" :
			                       isOriginalCzech ? "Czech" :
			                       isOriginalHungarian ? "Hungarian" :
			                       isOriginalDanish ? "Danish" :
			                       isOriginalHindi ? "Hindi" :
			                       isOriginalIndonesian ? "Indonesian" :
			                       isOriginalBengali ? "Bengali" :
			                       isOriginalFilipino ? "Filipino" :
			                       isOriginalMalay ? "Malay" :
			                       isOriginalThai ? "Thai" :
			                       isOriginalNorwegian ? "Norwegian" :
			                       isOriginalFinnish ? "Finnish" : "";
			languageLabels.add(originalLabel);
			
			ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.form_choice_capsule_item, languageLabels);
			languageAdapter.setDropDownViewResource(R.layout.songs_spinner_item);
			displayLanguageSpinner.setAdapter(languageAdapter);
			displayLanguageSpinner.setSelection(selectedIndex);
		}

		TextView warningMessage = (TextView) findViewById(R.id.lblMsg);
		
		TextView beamGroupLabel = (TextView) findViewById(R.id.lblBeamTimeSignatureTitle);
		beamTimeSignatureSpinner = (Spinner) findViewById(R.id.cbBeamTimeSignature);
		previewLayout = (AbsoluteLayout) findViewById(R.id.loPreview);
		TextView previewTitle = (TextView) findViewById(R.id.lblPreviewTitle);
		previewStaff = (UIMusicStaff) findViewById(R.id.lblPreview);
		
		chordLabel = (TextView) findViewById(R.id.lblChord);
		lyricLabel1 = (TextView) findViewById(R.id.lblLyric1);
		lyricLabel2 = (TextView) findViewById(R.id.lblLyric2);
		lyricLabel3 = (TextView) findViewById(R.id.lblLyric3);
		
		// Default settings or the current song's format
		if (AppSettings.isDefaultSettings) {
			// Inverse of the offsets; staff height uses integer division, so a stored 100 gives
			// progress 2 and is shown and saved back as 90.
			lyricFontSizeSeekBar.setProgress(AppSettings.lyricFontSize-9);
			chordFontSizeSeekBar.setProgress(AppSettings.chordFontSize-9);
			noteSpaceSeekBar.setProgress(AppSettings.quarterNoteSpace-15);
			staffSizeSeekBar.setProgress(AppSettings.staffSize-4);
			staffHeightSeekBar.setProgress((AppSettings.staffHeight-60)/15);
			
			findViewById(R.id.rowAutoSave).setVisibility(View.VISIBLE);
			findViewById(R.id.rowBeamGroup).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.rowBeamGroup).setVisibility(View.VISIBLE);
			
			// Without a song it opens MainActivity and returns before the lists are built and
			// before updatePreview, leaving the guards in btnDonePressed and updatePreview to see
			// null.
			if (SongEditingActivity.instance == null || 
					SongEditingActivity.instance.currentSong == null) {
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				
				return;
			}
			
			//Initialize settings from current format
			ScoreRect currentFormat = SongEditingActivity.instance.currentSong.format;
			// The float format fields are truncated to ints before the offsets are removed.
			int lyricFontSize = (int)currentFormat.left;
			int chordFontSize = (int)currentFormat.top;
			int quarterNoteSpace = (int)currentFormat.bottom;
			int staffSize = (int)currentFormat.height;
			int staffHeight = (int)currentFormat.baseline;
			lyricFontSizeSeekBar.setProgress(lyricFontSize-9);
			chordFontSizeSeekBar.setProgress(chordFontSize-9);
			noteSpaceSeekBar.setProgress(quarterNoteSpace-15);
			staffSizeSeekBar.setProgress(staffSize-4);
			staffHeightSeekBar.setProgress((staffHeight-60)/15);
			
			findViewById(R.id.rowAutoSave).setVisibility(View.GONE);
			
			//initialize beam groups
			timeSignatureNumerators = new ArrayList<Integer>();
	        timeSignatureDenominators = new ArrayList<Integer>();
			
			Duration songDuration = SongEditingActivity.instance.currentSong.timeSignature;
			byte upper = songDuration.numerator;
			byte lower = songDuration.denominator;
			
			// Numerators come from Localization.divisorsOf(upper), and the loop below hands the
			// denominator list to ListUtils.advanceIndex, relying on it to move the index forward
			// until it reaches numerators.size().
			ArrayList<Integer> numerators = Localization.divisorsOf(upper);
			timeSignatureNumerators.addAll(numerators);
			for (int i=0; i<numerators.size();)
				i = ListUtils.advanceIndex((int) lower, timeSignatureDenominators, i, 1);
			// Finer groupings are added when the song's lower number is smaller: 3/2 gains 1/4 and
			// 1/8, 4/4 gains only 1/8, and 6/8 gains neither.
			if (lower < 4) {
				timeSignatureNumerators.add(1);
				timeSignatureDenominators.add(4);
			}
			if (lower < 8) {
				timeSignatureNumerators.add(1);
				timeSignatureDenominators.add(8);
			}
			
			ArrayList<String> timeSignatureValues = new ArrayList<String>();
			// Labels such as "2/4", one per list index, so label order matches list order.
			for (int i=0; i<timeSignatureNumerators.size(); i++)
				timeSignatureValues.add(String.format("%d/%d", timeSignatureNumerators.get(i),timeSignatureDenominators.get(i)));
			
			ArrayAdapter<String> timeSignatureAdapter = new ArrayAdapter<String>(this, R.layout.form_choice_capsule_item, timeSignatureValues);
			timeSignatureAdapter.setDropDownViewResource(R.layout.songs_spinner_item);
			
			beamTimeSignatureSpinner.setAdapter(timeSignatureAdapter);
			// Selection changes go to an ItemSelectedListener built with this activity and index
			// 3.
			beamTimeSignatureSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 3));

			// Preselects the grouping stored in the song's format; if none matches, the spinner
			// keeps its default first position.
			for (int i=0; i<timeSignatureNumerators.size(); i++)
				if (SongEditingActivity.instance.currentSong.format.style.numerator == timeSignatureNumerators.get(i) &&
					SongEditingActivity.instance.currentSong.format.style.denominator == timeSignatureDenominators.get(i)) {
					beamTimeSignatureSpinner.setSelection(i);break;
				}
			
		}//if //
		
		updatePreview();
	}//onCreate//
	
	/**
	 * Asks for the interstitial each time the screen resumes.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		// For unlicensed users, when InterstitialAdManager.showAd() returns false a load is
		// started for this activity.
		if (!Licensing.isLicensed() && !InterstitialAdManager.showAd()) {
			InterstitialAdManager.load(this);
		}//if //
	}//onResume()
	
	/**
	 * Works from the live widget values, so the preview reflects unsaved changes. Default mode
	 * draws a fixed three-note measure, and song mode draws eighth notes split into the chosen
	 * beat groups.
	 */
	public final void updatePreview() {
		
		int lyricFontSize = lyricFontSizeSeekBar.getProgress() + 9;
		int chordFontSize = chordFontSizeSeekBar.getProgress() + 9;
		int quarterNoteSpace = noteSpaceSeekBar.getProgress() + 15;
		float noteSpaceScale = AppSettings.noteSpaceScale;
		int staffSize = staffSizeSeekBar.getProgress() + 4;
		int staffHeight = staffHeightSeekBar.getProgress()*15 + 60;
		
		int width;
		
		//Size the preview staff to the chosen staff height
		previewStaff.getLayoutParams().height = (int) (density*staffHeight);
		previewStaff.setLastStaff(true);
		//Match the preview container height to the staff
		previewLayout.getLayoutParams().height = (int) (density*staffHeight);
		previewLayout.setLayoutParams(previewLayout.getLayoutParams());
		
		float gap = NotationFontMetrics.gapWidthForSize(staffSize);
		// Line spacing scales with staff size: size 4 at density 1 gives 3.
		float lineSpacing = 0.75f*staffSize*AppSettings.density;
		// A fixed sample is used here: a quarter note and two eighths at note values 10, 11 and
		// 12.
		if (AppSettings.isDefaultSettings) {
			Instrument insType = Instrument.GUITAR;
			Mood mood = Mood.G;
			Measure measure = new Measure();
			measure.staffType = mood;
			measure.notes = new ArrayList<>();
			
			Chord chord1 = new Chord();
			chord1.noteValue = NoteType.QUARTER;
			Note note1 = new Note((byte)10,Accidental.NONE);
			chord1.notes.add(note1);
			measure.notes.add(chord1);
			
			Chord chord2 = new Chord();
			chord2.noteValue = NoteType.EIGHTH;
			Note note2 = new Note((byte)11,Accidental.NONE);
			chord2.notes.add(note2);
			measure.notes.add(chord2);
			
			Chord chord3 = new Chord();
			chord3.noteValue = NoteType.EIGHTH;
			Note note3 = new Note((byte)12,Accidental.NONE);
			chord3.notes.add(note3);
			measure.notes.add(chord3);
			
			//Create LayoutOptions for the staff preview
            LayoutOptions lo = new LayoutOptions();
            lo.measure = measure;

			// The first note sits 40dp scaled by staffSize/4; with staff size 6 at density 2 that
			// is 40*1.5*2 = 120px. Chord and lyric labels are shifted half a gap left of each
			// note's x.
			int currentX = (int)(40 * (staffSize/4d) * density);
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) chordLabel.getLayoutParams();
			lp.x = (int) (currentX - gap/2);
			chordLabel.setLayoutParams(lp);
			chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);
			
			NoteEntry note1Layout = NotationUtils.buildNoteLayout(chord1, null, mood, currentX, null, null, false, false, 0f, gap, lineSpacing, false);
			lp = (AbsoluteLayout.LayoutParams) lyricLabel1.getLayoutParams();
			lp.x = (int) (currentX - gap/2);
			// Lyric labels sit 20dp above the bottom of the preview container.
			lp.y = previewLayout.getLayoutParams().height - (int)(20*density);
			lyricLabel1.setLayoutParams(lp);
			lyricLabel1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
			
			// Each note advances by quarter-note space in pixels plus one gap; with space 30 at
			// density 2 that is 60px plus the gap.
			currentX = (int)(quarterNoteSpace*density + gap + currentX);
			
			NoteEntry note2Layout = NotationUtils.buildNoteLayout(chord2, null, mood, (float) currentX, null, null, false, false, 0f, gap, lineSpacing, false);
			lp = (AbsoluteLayout.LayoutParams) lyricLabel2.getLayoutParams();
			lp.x = (int) (currentX - gap/2);
			lp.y = previewLayout.getLayoutParams().height - (int)(20*density);
			lyricLabel2.setLayoutParams(lp);
			lyricLabel2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
			currentX = (int)(quarterNoteSpace*density + gap + currentX);
			
			NoteEntry note3Layout = NotationUtils.buildNoteLayout(chord3, null, mood, (float) currentX, null, null, false, false, 0f, gap, lineSpacing, false);
			lp = (AbsoluteLayout.LayoutParams) lyricLabel3.getLayoutParams();
			lp.x = (int) (currentX - gap/2);
			lp.y = previewLayout.getLayoutParams().height - (int)(20*density);
			lyricLabel3.setLayoutParams(lp);
			lyricLabel3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
			
			lo.noteEntries = new ArrayList<>();
			lo.noteEntries.add(note1Layout);
			lo.noteEntries.add(note2Layout);
			lo.noteEntries.add(note3Layout);
			width = previewStaff.getLayoutParams().width;
			
			lo.width = width;
            lo.beamGroups = new ArrayList<>();
            lo.chordSymbols = new ArrayList<>();
            lo.dynamics = new ArrayList<>();
            lo.ornaments = new ArrayList<>();

			StaffRenderInfo info = new StaffRenderInfo();
			ArrayList<LayoutOptions> lyricLayouts = new ArrayList<>();
			lyricLayouts.add(lo);
			info.columns = lyricLayouts;

			// Only the spacing fields are set; style stays unset in default mode because no beat
			// grouping is chosen there.
			ScoreRect staffDimen = new ScoreRect();
			staffDimen.bottom = quarterNoteSpace;
			staffDimen.height = staffSize;
			staffDimen.baseline = staffHeight;
			previewStaff.setSongFormat(staffDimen);
			// The staff label text is an apostrophe followed by the character
			// AdSignalUtils.toneChar returns for this mood and instrument.
			String partId = String.valueOf(AdSignalUtils.toneChar(mood, insType));
			String partLabel = "'" + partId;
			TextLabel staffLabel = new TextLabel();
			staffLabel.x = 0;staffLabel.text = partLabel;
			lo.textLabel = staffLabel;
			
			previewStaff.setMusicStaffRenderInfo(info);
			
		} else {
			// Guards song mode when onCreate found no song.
			if (timeSignatureNumerators == null)
				return;
			
			int upper = timeSignatureNumerators.get(beamTimeSignatureSpinner.getSelectedItemPosition());
			int lower = timeSignatureDenominators.get(beamTimeSignatureSpinner.getSelectedItemPosition());
			Score song = SongEditingActivity.instance.currentSong;
			Instrument insType = Instrument.GUITAR;
			Mood mood = Mood.G;
			
			int beatCount;
			int beamGroupCount;
			// Sets how many eighth notes to draw and into how many groups. Song 4/4 with 2/4 gives
			// 8 notes in 2 groups; song 6/8 with 3/8 gives 8/8*6 = 6 notes in 2 groups; song 3/4
			// with 1/8 gives 8/4*3 = 6 notes in 6 groups.
			switch (lower) {
			case 1:beatCount = upper*8;beamGroupCount = 1;break;
			case 2:beatCount = upper*4;beamGroupCount = 1;break;
			case 4:beatCount = song.timeSignature.numerator*2;beamGroupCount = song.timeSignature.numerator / upper;break;
			case 8:beatCount = lower/song.timeSignature.denominator*song.timeSignature.numerator;beamGroupCount = beatCount / upper;break;
			default:beatCount = upper;beamGroupCount = 1;
			}//switch lower //

			Measure measure = new Measure();
			measure.staffType = mood;
			measure.notes = new ArrayList<>();

			//Create LayoutOptions for the staff preview
			LayoutOptions lo = new LayoutOptions();
			lo.measure = measure;
			lo.noteEntries = new ArrayList<>();

			NoteEntry noteLayout;
			// Note space is divided by AppSettings.noteSpaceScale and truncated; with space 40 and
			// scale 2 that is 20, and at density 2 the first note starts at 2*(20+30) = 100px.
			int noteSpace = (int)(quarterNoteSpace / noteSpaceScale);
			int startX = (int)(density * (noteSpace + 30));
			
			// Split the notes into equal beam groups; every note gets the group that covers it
			BeamGroup beamGroup = null;
			ArrayList<BeamGroup> beamGroups = new ArrayList<BeamGroup>();
			// Groups cover consecutive runs of iStep notes: 8 notes in 2 groups give 0–3 and 4–7.
			// With a step of 1 or less no groups are made, and with 7 notes in 2 groups (step 3)
			// note 6 is left in none.
			if (beatCount > 1) {
				int iStep = beatCount/beamGroupCount;
				if (iStep > 1) {
					for (int t=0; t<beamGroupCount; t++) {
						beamGroup = new BeamGroup();
						beamGroup.start = t*iStep;
						beamGroup.end = beamGroup.start + iStep - 1;
						beamGroup.connected = true;
						beamGroups.add(beamGroup);
					}//for int t //
				}
			}
			lo.beamGroups = beamGroups;
			lo.chordSymbols = new ArrayList<>();
			lo.dynamics = new ArrayList<>();
			lo.ornaments = new ArrayList<>();
			int currentX = startX;
			int k=0;
			for (;k<beatCount;k++) {
				Chord chord = new Chord();
				measure.notes.add(chord);
				chord.bar = measure;
				chord.noteValue = NoteType.EIGHTH;

				// Pitches cycle 10, 11, 12 so neighbouring notes differ.
				Note note = new Note((byte)(k%3+10));
				chord.notes.add(note);
				
				beamGroup = null;
				// Groups never overlap, so at most one matches; notes outside every group get
				// null.
				for (BeamGroup g : beamGroups)
					if (k >= g.start && k <= g.end)
						beamGroup = g;
				
				noteLayout = NotationUtils.buildNoteLayout(chord, null, mood, (float) currentX, beamGroup, null, false, false, 0f, gap, lineSpacing, false);
				// Same advance as in default mode, but using the scaled note space.
				currentX = (int) (density*noteSpace + gap + currentX);
				
				lo.noteEntries.add(noteLayout);
			}//for k //
			
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) chordLabel.getLayoutParams();
			lp.x = (int) (startX - gap/2);
			chordLabel.setLayoutParams(lp);
			chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);
			
			lp = (AbsoluteLayout.LayoutParams) lyricLabel1.getLayoutParams();
			lp.x = (int) (startX - gap/2);
			lp.y = previewLayout.getLayoutParams().height - (int)(20*density);
			lyricLabel1.setLayoutParams(lp);
			lyricLabel1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);

			lp = (AbsoluteLayout.LayoutParams) lyricLabel2.getLayoutParams();
			// Placed half a gap left of the second note, whose x is startX plus one note space
			// plus one gap, matching lyric label 1's offset from the first note.
			lp.x = (int) (0.5 * gap + (noteSpace * density + startX));
			lp.y = previewLayout.getLayoutParams().height - (int)(20*density);
			lyricLabel2.setLayoutParams(lp);
			lyricLabel2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
			// After the loop k equals beatCount, so lyric labels for notes that do not exist are
			// hidden.
			lyricLabel2.setVisibility(k<2?View.GONE:View.VISIBLE);

			lp = (AbsoluteLayout.LayoutParams) lyricLabel3.getLayoutParams();
			lp.x = (int) (noteSpace * 2 * density + startX + 1.5 * gap);
			lp.y = previewLayout.getLayoutParams().height - (int)(20*density);
			lyricLabel3.setLayoutParams(lp);
			lyricLabel3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricFontSize);
			lyricLabel3.setVisibility(k<3?View.GONE:View.VISIBLE);
			
			width = previewStaff.getLayoutParams().width;
			
			lo.width = width;
			
			StaffRenderInfo info = new StaffRenderInfo();
			ArrayList<LayoutOptions> lyricLayouts = new ArrayList<>();
			lyricLayouts.add(lo);
			info.columns = lyricLayouts;
			
			ScoreRect staffDimen = new ScoreRect();
			staffDimen.bottom = quarterNoteSpace;
			staffDimen.height = staffSize;
			staffDimen.baseline = staffHeight;
			// Unlike default mode, the chosen grouping goes into style so the staff can draw with
			// it.
			staffDimen.style = new Duration((byte)upper,(byte)lower);
			previewStaff.setSongFormat(staffDimen);
			String partId = String.valueOf(AdSignalUtils.toneChar(mood, insType));
			String partLabel = "'" + partId;
			TextLabel staffLabel = new TextLabel();
			staffLabel.x = 0;staffLabel.text = partLabel;
			lo.textLabel = staffLabel;
			
			previewStaff.setMusicStaffRenderInfo(info);
	
		} //if //

	    // Labels are realigned after every repositioning above, because alignLabels builds on the
	    // y values just set; invalidate then redraws the staff with the new render info.
	    alignLabels(chordLabel, lyricLabel1, lyricLabel2, lyricLabel3);
	    previewStaff.invalidate();
	}

}//class SettingActivity
