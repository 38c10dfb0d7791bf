/*
 * Edits the song-level settings of the score that the editing screen currently has open: name and
 * texts, tempo, time signature, pickup measure, key, swing, staff splitting, display switches, and
 * the ordered list of tracks with their instruments. onCreate only binds the widgets and builds
 * the fixed lists and chooser data. onResume fetches the Score from SongEditingActivity.instance,
 * fills the form from it, and builds the working track state: trackList, trackInstruments and the
 * per-row labels, kept index-aligned, plus linkedTrackMap. The delete and move buttons edit that
 * working state in place. btnDonePressed validates it and builds newTrackList and
 * newInstrumentList, then saveSong compares every form value with the Score and, if anything
 * differs, hands a SectionKey to SongEditingActivity.instance.dialogHost before finishing; the
 * Score's own fields are only read here.
 */
package com.sc.scorecreator;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.compose.view.ComposeViewHelper;
import app.dialog.HelpCardDialog;
import app.loops.SongLibrary;
import app.model.Duration;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Mood;
import app.model.QuantizeMode;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.score.ExpandableChoiceAdapter;
import app.support.DialogActionHandler;
import app.support.DismissClickListener;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.InterstitialAdManager;
import app.ui3.NotationFontMetrics;
import app.ui4.ChildClickListener;
import app.ui4.LocalizedBaseActivity;
import app.ui4.SeekBarListener2;
import app.ui4.SongInfoSpinnerListener;
import app.ui4.SongInfoTouchListener;
import app.ui4.ToggleEnableListener;
import app.view.FormViewUtils;
import notation.NotationUtils;
import editing.SectionKey;
import input.InputSubmitHandler;
import parcel.TempoTextClickListener;
import app.licensing.Licensing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SongInfoEditingActivity extends LocalizedBaseActivity {
	/**
	 * Characters saveSong refuses in a song name; the error message there spells the same set out
	 * by hand, so both must be edited together.
	 */
	public static final String[] invalidFileNameChars = new String[] { "<", ">", ":", "\"", "/", "\\", "|", "?", "*" };

	/**
	 * Drawable ids for the three time-signature choice labels; the label held in
	 * currentTimeSigLabel gets the selected background.
	 */
	public int selectedBackgroundRes, normalBackgroundRes;

	public EditText txtSongName;
	public EditText txtExtraInfo;
	public EditText txtComposerNote;
	public EditText txtFooter;
	public EditText txtTempo;
	public EditText txtTempoText;
	public Switch swShowTempo;
	
	public Spinner cbNumerator;
	public Spinner cbDenominator;
	/**
	 * Whichever of lblCommonTime, lblCutTime or lblOtherTimeSig is chosen; saveSong decides the
	 * new time signature purely by comparing this reference against the three fields.
	 */
	public TextView currentTimeSigLabel;
	public TextView lblCommonTime;
	public TextView lblCutTime;
	public TextView lblOtherTimeSig;	
	public LinearLayout loNumericTimeSignature;
	public Switch swPickUpMeasure;
	public TextView lblPickupTimeSigSeparator;
	public Spinner cbPickupNumerator;
	public Spinner cbPickupDenominator;	
	public Switch swShowInstrumentNames;
	public TextView lblShowConcertPitch;
	public Switch swShowConcertPitch;
	public View rowSwing;
	public TextView lblSwingNote;
	public Spinner cbSwing;
	public View rowSwingRatio;
	public SeekBar slSwingRatio;
	public TextView lblSwingRatioValue;
	public Spinner cbKeySignature;
	public TextView lblTranspose;
	public Spinner cbTranspose;
	public Spinner cbNumOfTracks;

	/**
	 * Thirty instrument slots; the slot at position i of instrumentLabels always shows the
	 * instrument in trackInstruments[i] for the Staff at trackList position i.
	 */
	public TextView lblInstrument1;
	public TextView lblInstrument2;
	public TextView lblInstrument3;
	public TextView lblInstrument4;
	public TextView lblInstrument5;
	public TextView lblInstrument6;
	public TextView lblInstrument7;
	public TextView lblInstrument8;
	public TextView lblInstrument9;
	public TextView lblInstrument10;
	public TextView lblInstrument11;
	public TextView lblInstrument12;
	public TextView lblInstrument13;
	public TextView lblInstrument14;
	public TextView lblInstrument15;
	public TextView lblInstrument16;
	public TextView lblInstrument17;
	public TextView lblInstrument18;
	public TextView lblInstrument19;
	public TextView lblInstrument20;
	public TextView lblInstrument21;
	public TextView lblInstrument22;
	public TextView lblInstrument23;
	public TextView lblInstrument24;
	public TextView lblInstrument25;
	public TextView lblInstrument26;
	public TextView lblInstrument27;
	public TextView lblInstrument28;
	public TextView lblInstrument29;
	public TextView lblInstrument30;

	public ImageButton btnDelete1;
	public ImageButton btnDelete2;
	public ImageButton btnDelete3;
	public ImageButton btnDelete4;
	public ImageButton btnDelete5;
	public ImageButton btnDelete6;
	public ImageButton btnDelete7;
	public ImageButton btnDelete8;
	public ImageButton btnDelete9;
	public ImageButton btnDelete10;
	public ImageButton btnDelete11;
	public ImageButton btnDelete12;
	public ImageButton btnDelete13;
	public ImageButton btnDelete14;
	public ImageButton btnDelete15;
	public ImageButton btnDelete16;
	public ImageButton btnDelete17;
	public ImageButton btnDelete18;
	public ImageButton btnDelete19;
	public ImageButton btnDelete20;
	public ImageButton btnDelete21;
	public ImageButton btnDelete22;
	public ImageButton btnDelete23;
	public ImageButton btnDelete24;
	public ImageButton btnDelete25;
	public ImageButton btnDelete26;
	public ImageButton btnDelete27;
	public ImageButton btnDelete28;
	public ImageButton btnDelete29;
	public ImageButton btnDelete30;
	/**
	 * Same order as btnDelete1..30, so indexOf on the pressed button gives the zero-based row to
	 * delete.
	 */
	public ArrayList deleteButtons;

	public ImageButton btnMoveUp1;
	public ImageButton btnMoveUp2;
	public ImageButton btnMoveUp3;
	public ImageButton btnMoveUp4;
	public ImageButton btnMoveUp5;
	public ImageButton btnMoveUp6;
	public ImageButton btnMoveUp7;
	public ImageButton btnMoveUp8;
	public ImageButton btnMoveUp9;
	public ImageButton btnMoveUp10;
	public ImageButton btnMoveUp11;
	public ImageButton btnMoveUp12;
	public ImageButton btnMoveUp13;
	public ImageButton btnMoveUp14;
	public ImageButton btnMoveUp15;
	public ImageButton btnMoveUp16;
	public ImageButton btnMoveUp17;
	public ImageButton btnMoveUp18;
	public ImageButton btnMoveUp19;
	public ImageButton btnMoveUp20;
	public ImageButton btnMoveUp21;
	public ImageButton btnMoveUp22;
	public ImageButton btnMoveUp23;
	public ImageButton btnMoveUp24;
	public ImageButton btnMoveUp25;
	public ImageButton btnMoveUp26;
	public ImageButton btnMoveUp27;
	public ImageButton btnMoveUp28;
	public ImageButton btnMoveUp29;
	/**
	 * Only 29 entries for 30 rows, because the button at position i exchanges rows i and i+1.
	 */
	public ArrayList moveUpButtons;

	public ImageButton btnMoveDown1;
	public ImageButton btnMoveDown2;
	public ImageButton btnMoveDown3;
	public ImageButton btnMoveDown4;
	public ImageButton btnMoveDown5;
	public ImageButton btnMoveDown6;
	public ImageButton btnMoveDown7;
	public ImageButton btnMoveDown8;
	public ImageButton btnMoveDown9;
	public ImageButton btnMoveDown10;
	public ImageButton btnMoveDown11;
	public ImageButton btnMoveDown12;
	public ImageButton btnMoveDown13;
	public ImageButton btnMoveDown14;
	public ImageButton btnMoveDown15;
	public ImageButton btnMoveDown16;
	public ImageButton btnMoveDown17;
	public ImageButton btnMoveDown18;
	public ImageButton btnMoveDown19;
	public ImageButton btnMoveDown20;
	public ImageButton btnMoveDown21;
	public ImageButton btnMoveDown22;
	public ImageButton btnMoveDown23;
	public ImageButton btnMoveDown24;
	public ImageButton btnMoveDown25;
	public ImageButton btnMoveDown26;
	public ImageButton btnMoveDown27;
	public ImageButton btnMoveDown28;
	public ImageButton btnMoveDown29;
	/**
	 * Also 29 entries; the button at position i exchanges rows i and i+1, the same pair as the
	 * move-up button at position i.
	 */
	public ArrayList moveDownButtons;
	
	/**
	 * The one move-down button made invisible by updateTrackVisibility (the last visible row's),
	 * remembered so it can be shown again when the row count changes.
	 */
	public ImageButton hiddenMoveDownButton;
	
	/**
	 * Row 1 has no field because it is never hidden; these rows are shown or hidden by
	 * updateTrackVisibility.
	 */
	public LinearLayout instrument2Row;
	public LinearLayout instrument3Row;
	public LinearLayout instrument4Row;
	public LinearLayout instrument5Row;
	public LinearLayout instrument6Row;
	public LinearLayout instrument7Row;
	public LinearLayout instrument8Row;
	public LinearLayout instrument9Row;
	public LinearLayout instrument10Row;
	public LinearLayout instrument11Row;
	public LinearLayout instrument12Row;
	public LinearLayout instrument13Row;
	public LinearLayout instrument14Row;
	public LinearLayout instrument15Row;
	public LinearLayout instrument16Row;
	public LinearLayout instrument17Row;
	public LinearLayout instrument18Row;
	public LinearLayout instrument19Row;
	public LinearLayout instrument20Row;
	public LinearLayout instrument21Row;
	public LinearLayout instrument22Row;
	public LinearLayout instrument23Row;
	public LinearLayout instrument24Row;
	public LinearLayout instrument25Row;
	public LinearLayout instrument26Row;
	public LinearLayout instrument27Row;
	public LinearLayout instrument28Row;
	public LinearLayout instrument29Row;
	public LinearLayout instrument30Row;

	public Spinner cbStaffSplitting;

	public LinearLayout loInstrumentChooser;
	public ExpandableListView lvInstrumentChooser;
	public LinearLayout loTempoTextChooser;
	public ListView lvTempoTextChooser;
	public ExpandableChoiceAdapter instrumentChooserAdapter;

	public ArrayList instrumentLabels;

	/**
	 * Group titles in display order; instrumentsByGroup maps each title to its list of instrument
	 * labels for the expandable chooser.
	 */
	public ArrayList instrumentGroupNames;
	public HashMap instrumentsByGroup;

	/**
	 * The Score taken from the editing screen in onResume; read only, never written.
	 */
	public Score songInfo;
	/**
	 * Tracks that got a row when the screen was loaded, in load order; btnDonePressed compares
	 * trackList against it to detect reordering.
	 */
	public ArrayList originalTracks;
	/**
	 * Working row order, one Staff per visible row, edited by the delete and move handlers.
	 */
	public ArrayList trackList;
	/**
	 * Maps a row's Staff to the accented sustainable Staff that directly followed it in the Score,
	 * so the pair can stay together when the list is rebuilt.
	 */
	public HashMap linkedTrackMap;
	/**
	 * Built by btnDonePressed: rows in order, each followed by its linked Staff when the
	 * instrument is sustainable, then the tied staffs; newInstrumentList runs parallel to it.
	 */
	public ArrayList newTrackList;
	public ArrayList newInstrumentList;

	/**
	 * Thirty entries aligned with the rows; unused rows hold Instrument.UNDEFINED_INSTRUMENT so
	 * btnDonePressed can spot rows still lacking a choice.
	 */
	public Instrument trackInstruments[];
	public TextView selectedInstrumentLabel;
	public Instrument selectedInstrument;
	/**
	 * Set by btnDonePressed and read by saveSong, so saveSong depends on btnDonePressed having run
	 * first.
	 */
	public boolean numberOrderChanged;
	public boolean numberChanged;
	public boolean instrumentChanged;

	/**
	 * Back-style handling: an open chooser overlay is closed first and the screen stays; only with
	 * no overlay open does the screen finish, without saving anything.
	 */
	public void btnCancelPressed(View v) {
		hideKeyboard();
		if (loInstrumentChooser.getVisibility() == View.VISIBLE) {
			loInstrumentChooser.setVisibility(View.GONE);
			return;
		} else if (loTempoTextChooser.getVisibility() == View.VISIBLE) {
			loTempoTextChooser.setVisibility(View.GONE);
			return;
		}
		finish();
	}

	/**
	 * Removes one row by shifting every later instrument and label text one slot up, then dropping
	 * the Staff from trackList. With three tracks and row 0 deleted, the loop copies slot 1 into 0
	 * and slot 2 into 1, and trackList shrinks to two.
	 */
	public void btnDeleteTrackPressed(View v) {
		int index = deleteButtons.indexOf(v);
		int startIndex = index;
		for(; index < trackList.size() - 1; index++) {
			trackInstruments[index] = trackInstruments[index + 1];
			TextView targetLabel = (TextView)instrumentLabels.get(index);
			TextView sourceLabel = (TextView)instrumentLabels.get(index + 1);
			targetLabel.setText(sourceLabel.getText());
		}
		trackList.remove(startIndex);
		// The count spinner position is count minus one, so two tracks select position 1 before
		// the rows are redrawn.
		cbNumOfTracks.setSelection(trackList.size() - 1);
		updateTrackVisibility(trackList.size());
	}

	/**
	 * Confirms the track edits and turns the working state into the lists saveSong hands on,
	 * refusing the change with an alert on any rule below.
	 */
	public void btnDonePressed(View v) {
		String errorMessage = null;
		// Spinner position plus one is the number of rows in use; every one of them needs a real
		// instrument before anything else is checked.
		int tracksToSave = cbNumOfTracks.getSelectedItemPosition() + 1;
		for (int index = 0; index < tracksToSave; index++) {
			if (trackInstruments[index] == Instrument.UNDEFINED_INSTRUMENT) {
				errorMessage = getString(R.string.you_need_to_select_all_instruments);
				break;
			}
		}
		if (errorMessage != null) {
			AdSignalUtils.showAlertDialog(this, errorMessage, null);
			return;
		}
		// Rebuild the track and instrument lists from scratch on each press so an earlier refused
		// attempt leaves nothing behind.
		newTrackList = new ArrayList();
		newInstrumentList = new ArrayList();
		for (int index = 0; index < trackList.size(); index++) {
			Staff track = (Staff)trackList.get(index);
			newTrackList.add(track);
			Instrument newInstrument = trackInstruments[index];
			newInstrumentList.add(newInstrument);
			// Only a track that already has bars is restricted: it may not switch between drum set
			// and pitched instrument in either direction, and both directions show the same
			// message.
			if (track.bars.size() > 0) {
				if ((track.instrument == Instrument.DRUM) &&
					(newInstrument != Instrument.DRUM)) {
					errorMessage = getString(R.string.cannot_change_from_drumset_to_pitched_instruments);
					break;
				}
				if ((track.instrument != Instrument.DRUM) &&
					(newInstrument == Instrument.DRUM)) {
					errorMessage = getString(R.string.cannot_change_from_drumset_to_pitched_instruments);
					break;
				}
			}
			if (track.instrument != newInstrument) {
				instrumentChanged = true;
			}
			// A sustainable instrument always gets its companion staff right after it: the one
			// found in linkedTrackMap if the track had one, otherwise a new Staff built with the
			// same flags onResume uses to recognise such companions, so it is treated as linked on
			// the next load.
			if (InstrumentTables.isSustainable(newInstrument)) {
				Staff linkedTrack = (Staff)linkedTrackMap.get(track);
				if (linkedTrack == null) {
					linkedTrack = new Staff();
					linkedTrack.instrument = newInstrument;
					linkedTrack.clef = Mood.F;
					linkedTrack.accented = true;
				}
				newTrackList.add(linkedTrack);
				newInstrumentList.add(newInstrument);
			}
		}
		if (errorMessage != null) {
			AdSignalUtils.showAlertDialog(this, errorMessage, null);
			return;
		}
		// Tied staffs never got a row, so they are appended unchanged at the end, keeping their
		// Score order.
		Iterator it = songInfo.tracks.iterator();
		while(it.hasNext()) {
			Staff staff = (Staff)it.next();
			if (staff.tied) {
				newTrackList.add(staff);
				newInstrumentList.add(staff.instrument);
			}
		}
		// Reordering means one existing track moved to a later row and another to an earlier one.
		// With [A,B,C] becoming [B,A,C], B goes 1→0 and A goes 0→1, so both flags are set.
		// Deleting A instead gives [B,C], where both tracks only move earlier, so that counts as a
		// count change, not a reorder; tracks not in originalTracks are skipped.
		numberOrderChanged = false;
		boolean hasHigherTrack = false;
		boolean hasLowerTrack = false;
		int removedTrackCount = 0;
		for (int index = 0; index < trackList.size(); index++) {
			Staff track = (Staff)trackList.get(index);
			int originalIndex = originalTracks.indexOf(track);
			if (originalIndex == -1) {
				continue;
			} else if (originalIndex != index) {
				int moveDistance = index - originalIndex;
				if (moveDistance > 0) {
					hasHigherTrack = true;
				} else {
					hasLowerTrack = true;
				}
				if (hasHigherTrack && hasLowerTrack) {
					numberOrderChanged = true;
					break;
				}
			}
		}
		// Two set differences, as judged by List.removeAll: Score tracks missing from the new list
		// give the removed count, and new-list entries missing from the Score mean tracks were
		// added, including freshly created companion staffs.
		List remainingTracks = new ArrayList();
		remainingTracks.addAll(songInfo.tracks);
		remainingTracks.removeAll(newTrackList);
		removedTrackCount = remainingTracks.size();
		remainingTracks = new ArrayList();
		remainingTracks.addAll(newTrackList);
		remainingTracks.removeAll(songInfo.tracks);
		boolean newTracksAdded = (remainingTracks.size() > 0);
		numberChanged = (removedTrackCount > 0) || newTracksAdded;
		// A change of count and of order in one edit is refused outright.
		if (numberOrderChanged && numberChanged) {
			AdSignalUtils.showAlertDialog(this, getString(R.string.cannot_change_number_and_order_at_the_same_time), null);
			return;
		}
		// Removing tracks needs confirmation through a dialog whose buttons are handled by
		// DialogActionHandler and DismissClickListener; with nothing removed, saving proceeds at
		// once.
		if (removedTrackCount > 0) {
			// show alert
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.delete_question));
			builder.setMessage(getString(R.string.some_tracks_will_be_deleted));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.question_ok), new DialogActionHandler(this, 8));
			builder.setNegativeButton(getString(R.string.question_cancel), new DismissClickListener(12));
			AlertDialog alert = builder.create();
			alert.show();		
		} else {
			saveSong();
		}
	}

	public void btnFooterHelpPressed(View v) {
		AdSignalUtils.showAlertDialog(this, getString(R.string.footer_help_msg), null);
	}

	/**
	 * Only hides the chooser overlay; the chosen instrument is applied by the child-click listener
	 * set in onCreate.
	 */
	public void btnInstrumentChooserOKPressed(View v) {
		loInstrumentChooser.setVisibility(View.GONE);
	}

	/**
	 * Exchanges rows index and index+1 in all three aligned structures (trackList,
	 * trackInstruments, label text) so they stay in step. The last visible row's move-down button
	 * is hidden by updateTrackVisibility, which keeps index+1 inside the visible rows.
	 */
	public void btnMoveDownTrackPressed(View v) {
		int index = moveDownButtons.indexOf(v);
		Staff staff1 = (Staff)trackList.get(index);
		Staff staff2 = (Staff)trackList.get(index + 1);
		trackList.set(index, staff2);
		trackList.set(index + 1, staff1);

		Instrument tempInstrument = trackInstruments[index];
		trackInstruments[index] = trackInstruments[index + 1];
		trackInstruments[index + 1] = tempInstrument;

		TextView lblInstrument1 = (TextView)instrumentLabels.get(index);
		TextView lblInstrument2 = (TextView)instrumentLabels.get(index + 1);
		CharSequence temp = lblInstrument1.getText();
		lblInstrument1.setText(lblInstrument2.getText());
		lblInstrument2.setText(temp);
	}

	/**
	 * Exchanges rows index and index+1 exactly like btnMoveDownTrackPressed; only the read order
	 * differs, so the result for the same position is the same.
	 */
	public void btnMoveUpTrackPressed(View v) {
		int index = moveUpButtons.indexOf(v);
		Staff staff1 = (Staff)trackList.get(index + 1);
		Staff staff2 = (Staff)trackList.get(index);
		trackList.set(index + 1, staff2);
		trackList.set(index, staff1);

		Instrument tempInstrument = trackInstruments[index + 1];
		trackInstruments[index + 1] = trackInstruments[index];
		trackInstruments[index] = tempInstrument;

		TextView lblInstrument1 = (TextView)instrumentLabels.get(index + 1);
		TextView lblInstrument2 = (TextView)instrumentLabels.get(index);
		CharSequence temp = lblInstrument1.getText();
		lblInstrument1.setText(lblInstrument2.getText());
		lblInstrument2.setText(temp);
	}

	public void btnShowTempoTextsPressed(View v) {
		hideKeyboard();
		loTempoTextChooser.setVisibility(View.VISIBLE);
	}

	public void btnStaffSplittingHelpPressed(View v) {
		HelpCardDialog.showTutorial(this, "Others", "Staff_splitting.html", 
			getString(R.string.staff_splitting));
	}

	public void btnTempoTextChooserOKPressed(View v) {
		loTempoTextChooser.setVisibility(View.GONE);
	}

	/**
	 * Binds every widget, wires the listeners and builds the fixed lists; no Score data is read
	 * here, as onResume loads it.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_info_editing);
		ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

		selectedBackgroundRes = R.drawable.rounded_corner_transparent_bg_selected;
		normalBackgroundRes = R.drawable.rounded_corner_transparent_bg;

		// One focus listener instance is shared by all the text fields.
		OnFocusChangeListener submitOnFocusLost = new InputSubmitHandler(this, 4);

		txtSongName = (EditText)findViewById(R.id.txtSongName);
		txtSongName.setOnFocusChangeListener(submitOnFocusLost);
		txtExtraInfo = (EditText)findViewById(R.id.txtExtraInfo);
		txtExtraInfo.setOnFocusChangeListener(submitOnFocusLost);
		txtComposerNote = (EditText)findViewById(R.id.txtComposerNote);
		txtComposerNote.setOnFocusChangeListener(submitOnFocusLost);      
		txtFooter = (EditText)findViewById(R.id.txtFooter);
		txtFooter.setOnFocusChangeListener(submitOnFocusLost);      
		txtTempo = (EditText)findViewById(R.id.txtTempo);
		txtTempo.setOnFocusChangeListener(submitOnFocusLost);
		// The tap-tempo button and its help button are wired to write into the tempo field.
		NotationUtils.setupButtons(this, (Button)findViewById(R.id.btnTapTempo),
			(EditText)txtTempo, findViewById(R.id.btnTapTempoHelp));
		txtTempoText = (EditText)findViewById(R.id.txtTempoText);
		txtTempoText.setOnFocusChangeListener(submitOnFocusLost);
		swShowTempo = (Switch)findViewById(R.id.swShowTempo);

		lblCommonTime = (TextView)findViewById(R.id.lblCommonTime);
		lblCutTime = (TextView)findViewById(R.id.lblCutTime);
		lblOtherTimeSig = (TextView)findViewById(R.id.lblOtherTimeSig);
		loNumericTimeSignature = (LinearLayout)findViewById(R.id.loNumericTimeSignature);
		// One touch listener instance is shared by the three time-signature labels.
		SongInfoTouchListener onTimeSigTouched = new SongInfoTouchListener(this, 0);
		lblCommonTime.setOnTouchListener(onTimeSigTouched);
		lblCutTime.setOnTouchListener(onTimeSigTouched);
		lblOtherTimeSig.setOnTouchListener(onTimeSigTouched);
		cbNumerator = (Spinner)findViewById(R.id.cbNumerator);
		cbDenominator = (Spinner)findViewById(R.id.cbDenominator);
		swPickUpMeasure = (Switch)findViewById(R.id.swPickUpMeasure);
		swPickUpMeasure.setOnCheckedChangeListener(new ToggleEnableListener(this, 1));
		lblPickupTimeSigSeparator = (TextView)findViewById(R.id.lblPickupTimeSigSeparator);
		cbPickupNumerator = (Spinner)findViewById(R.id.cbPickupNumerator);
		// The pickup spinners start at fixed positions and disabled; onResume changes their
		// positions only when the Score uses a pickup measure.
		cbPickupNumerator.setSelection(0);
		cbPickupNumerator.setEnabled(false);
		cbPickupDenominator = (Spinner)findViewById(R.id.cbPickupDenominator);
		cbPickupDenominator.setSelection(2);
		cbPickupDenominator.setEnabled(false);
		swShowInstrumentNames = (Switch)findViewById(R.id.swShowInstrumentNames);
		lblShowConcertPitch = findViewById(R.id.lblShowConcertPitch);
		swShowConcertPitch = findViewById(R.id.swShowConcertPitch);
		rowSwing = findViewById(R.id.rowSwing);
		lblSwingNote = findViewById(R.id.lblSwingNote);
		cbSwing = findViewById(R.id.cbSwing);
		FormViewUtils.setSpinnerDropdownFromResource(cbSwing, R.array.array_swing_units);
		cbSwing.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 0));
		rowSwingRatio = findViewById(R.id.rowSwingRatio);
		slSwingRatio = findViewById(R.id.slSwingRatio);
		// Slider range 0..30 stands for a swing ratio of 50..80 percent; every reader adds 50 to
		// the progress.
		slSwingRatio.setMax(30);
		lblSwingRatioValue = findViewById(R.id.lblSwingRatioValue);
		slSwingRatio.setOnSeekBarChangeListener(new SeekBarListener2(this, 1));
		cbKeySignature = (Spinner)findViewById(R.id.cbKeySignature);
		cbKeySignature.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 1));
		lblTranspose = (TextView)findViewById(R.id.lblTranspose);
		cbTranspose = (Spinner)findViewById(R.id.cbTranspose);
		cbNumOfTracks = (Spinner)findViewById(R.id.cbNumOfTracks);
		FormViewUtils.setSpinnerFromResource(cbNumOfTracks, R.array.array_numOfTracks);
		cbNumOfTracks.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 2));
		lblInstrument1 = (TextView)findViewById(R.id.lblInstrument1);
		lblInstrument2 = (TextView)findViewById(R.id.lblInstrument2);
		lblInstrument3 = (TextView)findViewById(R.id.lblInstrument3);
		lblInstrument4 = (TextView)findViewById(R.id.lblInstrument4);
		lblInstrument5 = (TextView)findViewById(R.id.lblInstrument5);
		lblInstrument6 = (TextView)findViewById(R.id.lblInstrument6);
		lblInstrument7 = (TextView)findViewById(R.id.lblInstrument7);
		lblInstrument8 = (TextView)findViewById(R.id.lblInstrument8);
		lblInstrument9 = (TextView)findViewById(R.id.lblInstrument9);
		lblInstrument10 = (TextView)findViewById(R.id.lblInstrument10);
		lblInstrument11 = (TextView)findViewById(R.id.lblInstrument11);
		lblInstrument12 = (TextView)findViewById(R.id.lblInstrument12);
		lblInstrument13 = (TextView)findViewById(R.id.lblInstrument13);
		lblInstrument14 = (TextView)findViewById(R.id.lblInstrument14);
		lblInstrument15 = (TextView)findViewById(R.id.lblInstrument15);
		lblInstrument16 = (TextView)findViewById(R.id.lblInstrument16);
		lblInstrument17 = (TextView)findViewById(R.id.lblInstrument17);
		lblInstrument18 = (TextView)findViewById(R.id.lblInstrument18);
		lblInstrument19 = (TextView)findViewById(R.id.lblInstrument19);
		lblInstrument20 = (TextView)findViewById(R.id.lblInstrument20);
		lblInstrument21 = (TextView)findViewById(R.id.lblInstrument21);
		lblInstrument22 = (TextView)findViewById(R.id.lblInstrument22);
		lblInstrument23 = (TextView)findViewById(R.id.lblInstrument23);
		lblInstrument24 = (TextView)findViewById(R.id.lblInstrument24);
		lblInstrument25 = (TextView)findViewById(R.id.lblInstrument25);
		lblInstrument26 = (TextView)findViewById(R.id.lblInstrument26);
		lblInstrument27 = (TextView)findViewById(R.id.lblInstrument27);
		lblInstrument28 = (TextView)findViewById(R.id.lblInstrument28);
		lblInstrument29 = (TextView)findViewById(R.id.lblInstrument29);
		lblInstrument30 = (TextView)findViewById(R.id.lblInstrument30);
		// The order of this list defines the row index that every handler and trackInstruments
		// rely on.
		instrumentLabels = new ArrayList();
		instrumentLabels.add(lblInstrument1);
		instrumentLabels.add(lblInstrument2);
		instrumentLabels.add(lblInstrument3);
		instrumentLabels.add(lblInstrument4);
		instrumentLabels.add(lblInstrument5);
		instrumentLabels.add(lblInstrument6);
		instrumentLabels.add(lblInstrument7);
		instrumentLabels.add(lblInstrument8);
		instrumentLabels.add(lblInstrument9);
		instrumentLabels.add(lblInstrument10);
		instrumentLabels.add(lblInstrument11);
		instrumentLabels.add(lblInstrument12);
		instrumentLabels.add(lblInstrument13);
		instrumentLabels.add(lblInstrument14);
		instrumentLabels.add(lblInstrument15);
		instrumentLabels.add(lblInstrument16);
		instrumentLabels.add(lblInstrument17);
		instrumentLabels.add(lblInstrument18);
		instrumentLabels.add(lblInstrument19);
		instrumentLabels.add(lblInstrument20);
		instrumentLabels.add(lblInstrument21);
		instrumentLabels.add(lblInstrument22);
		instrumentLabels.add(lblInstrument23);
		instrumentLabels.add(lblInstrument24);
		instrumentLabels.add(lblInstrument25);
		instrumentLabels.add(lblInstrument26);
		instrumentLabels.add(lblInstrument27);
		instrumentLabels.add(lblInstrument28);
		instrumentLabels.add(lblInstrument29);
		instrumentLabels.add(lblInstrument30);
		SongInfoTouchListener instrumentTouched = new SongInfoTouchListener(this, 1);
		// Every instrument label shares one touch listener.
		for(Iterator it = instrumentLabels.iterator(); it.hasNext(); ) {
			TextView label = (TextView)it.next();
			label.setOnTouchListener(instrumentTouched);
		}
		// Row 1 is looked up only locally because updateTrackVisibility never hides it.
		LinearLayout instrument1Row = (LinearLayout)findViewById(R.id.loInstrument1);
		instrument2Row = (LinearLayout)findViewById(R.id.loInstrument2);
		instrument3Row = (LinearLayout)findViewById(R.id.loInstrument3);
		instrument4Row = (LinearLayout)findViewById(R.id.loInstrument4);
		instrument5Row = (LinearLayout)findViewById(R.id.loInstrument5);
		instrument6Row = (LinearLayout)findViewById(R.id.loInstrument6);
		instrument7Row = (LinearLayout)findViewById(R.id.loInstrument7);
		instrument8Row = (LinearLayout)findViewById(R.id.loInstrument8);
		instrument9Row = (LinearLayout)findViewById(R.id.loInstrument9);
		instrument10Row = (LinearLayout)findViewById(R.id.loInstrument10);
		instrument11Row = (LinearLayout)findViewById(R.id.loInstrument11);
		instrument12Row = (LinearLayout)findViewById(R.id.loInstrument12);
		instrument13Row = (LinearLayout)findViewById(R.id.loInstrument13);
		instrument14Row = (LinearLayout)findViewById(R.id.loInstrument14);
		instrument15Row = (LinearLayout)findViewById(R.id.loInstrument15);
		instrument16Row = (LinearLayout)findViewById(R.id.loInstrument16);
		instrument17Row = (LinearLayout)findViewById(R.id.loInstrument17);
		instrument18Row = (LinearLayout)findViewById(R.id.loInstrument18);
		instrument19Row = (LinearLayout)findViewById(R.id.loInstrument19);
		instrument20Row = (LinearLayout)findViewById(R.id.loInstrument20);
		instrument21Row = (LinearLayout)findViewById(R.id.loInstrument21);
		instrument22Row = (LinearLayout)findViewById(R.id.loInstrument22);
		instrument23Row = (LinearLayout)findViewById(R.id.loInstrument23);
		instrument24Row = (LinearLayout)findViewById(R.id.loInstrument24);
		instrument25Row = (LinearLayout)findViewById(R.id.loInstrument25);
		instrument26Row = (LinearLayout)findViewById(R.id.loInstrument26);
		instrument27Row = (LinearLayout)findViewById(R.id.loInstrument27);
		instrument28Row = (LinearLayout)findViewById(R.id.loInstrument28);
		instrument29Row = (LinearLayout)findViewById(R.id.loInstrument29);
		instrument30Row = (LinearLayout)findViewById(R.id.loInstrument30);
		TextView lblStaffSplittingTitle = (TextView)findViewById(R.id.tvStaffSplittingTitle);
		cbStaffSplitting = (Spinner)findViewById(R.id.cbStaffSplitting);
		FormViewUtils.setSpinnerDropdownFromResource(cbStaffSplitting, R.array.array_staffSplittings);
		cbStaffSplitting.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 3));
		swShowInstrumentNames = (Switch)findViewById(R.id.swShowInstrumentNames);
		btnDelete1 = (ImageButton)findViewById(R.id.btnDelete1);
		btnDelete2 = (ImageButton)findViewById(R.id.btnDelete2);
		btnDelete3 = (ImageButton)findViewById(R.id.btnDelete3);
		btnDelete4= (ImageButton)findViewById(R.id.btnDelete4);
		btnDelete5 = (ImageButton)findViewById(R.id.btnDelete5);
		btnDelete6 = (ImageButton)findViewById(R.id.btnDelete6);
		btnDelete7 = (ImageButton)findViewById(R.id.btnDelete7);
		btnDelete8 = (ImageButton)findViewById(R.id.btnDelete8);
		btnDelete9= (ImageButton)findViewById(R.id.btnDelete9);
		btnDelete10 = (ImageButton)findViewById(R.id.btnDelete10);
		btnDelete11 = (ImageButton)findViewById(R.id.btnDelete11);
		btnDelete12 = (ImageButton)findViewById(R.id.btnDelete12);
		btnDelete13 = (ImageButton)findViewById(R.id.btnDelete13);
		btnDelete14= (ImageButton)findViewById(R.id.btnDelete14);
		btnDelete15 = (ImageButton)findViewById(R.id.btnDelete15);
		btnDelete16 = (ImageButton)findViewById(R.id.btnDelete16);
		btnDelete17 = (ImageButton)findViewById(R.id.btnDelete17);
		btnDelete18 = (ImageButton)findViewById(R.id.btnDelete18);
		btnDelete19= (ImageButton)findViewById(R.id.btnDelete19);
		btnDelete20= (ImageButton)findViewById(R.id.btnDelete20);
		btnDelete21 = (ImageButton)findViewById(R.id.btnDelete21);
		btnDelete22 = (ImageButton)findViewById(R.id.btnDelete22);
		btnDelete23 = (ImageButton)findViewById(R.id.btnDelete23);
		btnDelete24 = (ImageButton)findViewById(R.id.btnDelete24);
		btnDelete25= (ImageButton)findViewById(R.id.btnDelete25);
		btnDelete26= (ImageButton)findViewById(R.id.btnDelete26);
		btnDelete27 = (ImageButton)findViewById(R.id.btnDelete27);
		btnDelete28 = (ImageButton)findViewById(R.id.btnDelete28);
		btnDelete29 = (ImageButton)findViewById(R.id.btnDelete29);
		btnDelete30 = (ImageButton)findViewById(R.id.btnDelete30);
		// List order equals row order, which btnDeleteTrackPressed relies on through indexOf.
		deleteButtons = new ArrayList();
		deleteButtons.add(btnDelete1);
		deleteButtons.add(btnDelete2);
		deleteButtons.add(btnDelete3);
		deleteButtons.add(btnDelete4);
		deleteButtons.add(btnDelete5);
		deleteButtons.add(btnDelete6);
		deleteButtons.add(btnDelete7);
		deleteButtons.add(btnDelete8);
		deleteButtons.add(btnDelete9);
		deleteButtons.add(btnDelete10);
		deleteButtons.add(btnDelete11);
		deleteButtons.add(btnDelete12);
		deleteButtons.add(btnDelete13);
		deleteButtons.add(btnDelete14);
		deleteButtons.add(btnDelete15);
		deleteButtons.add(btnDelete16);
		deleteButtons.add(btnDelete17);
		deleteButtons.add(btnDelete18);
		deleteButtons.add(btnDelete19);
		deleteButtons.add(btnDelete20);
		deleteButtons.add(btnDelete21);
		deleteButtons.add(btnDelete22);
		deleteButtons.add(btnDelete23);
		deleteButtons.add(btnDelete24);
		deleteButtons.add(btnDelete25);
		deleteButtons.add(btnDelete26);
		deleteButtons.add(btnDelete27);
		deleteButtons.add(btnDelete28);
		deleteButtons.add(btnDelete29);
		deleteButtons.add(btnDelete30);
		btnMoveUp1 = (ImageButton)findViewById(R.id.btnMoveUp1);
		btnMoveUp2 = (ImageButton)findViewById(R.id.btnMoveUp2);
		btnMoveUp3 = (ImageButton)findViewById(R.id.btnMoveUp3);
		btnMoveUp4= (ImageButton)findViewById(R.id.btnMoveUp4);
		btnMoveUp5 = (ImageButton)findViewById(R.id.btnMoveUp5);
		btnMoveUp6 = (ImageButton)findViewById(R.id.btnMoveUp6);
		btnMoveUp7 = (ImageButton)findViewById(R.id.btnMoveUp7);
		btnMoveUp8 = (ImageButton)findViewById(R.id.btnMoveUp8);
		btnMoveUp9= (ImageButton)findViewById(R.id.btnMoveUp9);
		btnMoveUp10 = (ImageButton)findViewById(R.id.btnMoveUp10);
		btnMoveUp11 = (ImageButton)findViewById(R.id.btnMoveUp11);
		btnMoveUp12 = (ImageButton)findViewById(R.id.btnMoveUp12);
		btnMoveUp13= (ImageButton)findViewById(R.id.btnMoveUp13);
		btnMoveUp14= (ImageButton)findViewById(R.id.btnMoveUp14);
		btnMoveUp15 = (ImageButton)findViewById(R.id.btnMoveUp15);
		btnMoveUp16 = (ImageButton)findViewById(R.id.btnMoveUp16);
		btnMoveUp17 = (ImageButton)findViewById(R.id.btnMoveUp17);
		btnMoveUp18 = (ImageButton)findViewById(R.id.btnMoveUp18);
		btnMoveUp19= (ImageButton)findViewById(R.id.btnMoveUp19);
		btnMoveUp20= (ImageButton)findViewById(R.id.btnMoveUp20);
		btnMoveUp21 = (ImageButton)findViewById(R.id.btnMoveUp21);
		btnMoveUp22 = (ImageButton)findViewById(R.id.btnMoveUp22);
		btnMoveUp23 = (ImageButton)findViewById(R.id.btnMoveUp23);
		btnMoveUp24 = (ImageButton)findViewById(R.id.btnMoveUp24);
		btnMoveUp25= (ImageButton)findViewById(R.id.btnMoveUp25);
		btnMoveUp26 = (ImageButton)findViewById(R.id.btnMoveUp26);
		btnMoveUp27 = (ImageButton)findViewById(R.id.btnMoveUp27);
		btnMoveUp28 = (ImageButton)findViewById(R.id.btnMoveUp28);
		btnMoveUp29 = (ImageButton)findViewById(R.id.btnMoveUp29);
		moveUpButtons = new ArrayList();
		moveUpButtons.add(btnMoveUp1);
		moveUpButtons.add(btnMoveUp2);
		moveUpButtons.add(btnMoveUp3);
		moveUpButtons.add(btnMoveUp4);
		moveUpButtons.add(btnMoveUp5);
		moveUpButtons.add(btnMoveUp6);
		moveUpButtons.add(btnMoveUp7);
		moveUpButtons.add(btnMoveUp8);
		moveUpButtons.add(btnMoveUp9);
		moveUpButtons.add(btnMoveUp10);
		moveUpButtons.add(btnMoveUp11);
		moveUpButtons.add(btnMoveUp12);
		moveUpButtons.add(btnMoveUp13);
		moveUpButtons.add(btnMoveUp14);
		moveUpButtons.add(btnMoveUp15);
		moveUpButtons.add(btnMoveUp16);
		moveUpButtons.add(btnMoveUp17);
		moveUpButtons.add(btnMoveUp18);
		moveUpButtons.add(btnMoveUp19);
		moveUpButtons.add(btnMoveUp20);
		moveUpButtons.add(btnMoveUp21);
		moveUpButtons.add(btnMoveUp22);
		moveUpButtons.add(btnMoveUp23);
		moveUpButtons.add(btnMoveUp24);
		moveUpButtons.add(btnMoveUp25);
		moveUpButtons.add(btnMoveUp26);
		moveUpButtons.add(btnMoveUp27);
		moveUpButtons.add(btnMoveUp28);
		moveUpButtons.add(btnMoveUp29);
		btnMoveDown1 = (ImageButton)findViewById(R.id.btnMoveDown1);
		btnMoveDown2 = (ImageButton)findViewById(R.id.btnMoveDown2);
		btnMoveDown3 = (ImageButton)findViewById(R.id.btnMoveDown3);
		btnMoveDown4= (ImageButton)findViewById(R.id.btnMoveDown4);
		btnMoveDown5 = (ImageButton)findViewById(R.id.btnMoveDown5);
		btnMoveDown6 = (ImageButton)findViewById(R.id.btnMoveDown6);
		btnMoveDown7 = (ImageButton)findViewById(R.id.btnMoveDown7);
		btnMoveDown8 = (ImageButton)findViewById(R.id.btnMoveDown8);
		btnMoveDown9= (ImageButton)findViewById(R.id.btnMoveDown9);
		btnMoveDown10 = (ImageButton)findViewById(R.id.btnMoveDown10);
		btnMoveDown11 = (ImageButton)findViewById(R.id.btnMoveDown11);
		btnMoveDown12 = (ImageButton)findViewById(R.id.btnMoveDown12);
		btnMoveDown13= (ImageButton)findViewById(R.id.btnMoveDown13);
		btnMoveDown14= (ImageButton)findViewById(R.id.btnMoveDown14);
		btnMoveDown15 = (ImageButton)findViewById(R.id.btnMoveDown15);
		btnMoveDown16 = (ImageButton)findViewById(R.id.btnMoveDown16);
		btnMoveDown17 = (ImageButton)findViewById(R.id.btnMoveDown17);
		btnMoveDown18 = (ImageButton)findViewById(R.id.btnMoveDown18);
		btnMoveDown19= (ImageButton)findViewById(R.id.btnMoveDown19);
		btnMoveDown20= (ImageButton)findViewById(R.id.btnMoveDown20);
		btnMoveDown21 = (ImageButton)findViewById(R.id.btnMoveDown21);
		btnMoveDown22 = (ImageButton)findViewById(R.id.btnMoveDown22);
		btnMoveDown23 = (ImageButton)findViewById(R.id.btnMoveDown23);
		btnMoveDown24 = (ImageButton)findViewById(R.id.btnMoveDown24);
		btnMoveDown25= (ImageButton)findViewById(R.id.btnMoveDown25);
		btnMoveDown26 = (ImageButton)findViewById(R.id.btnMoveDown26);
		btnMoveDown27 = (ImageButton)findViewById(R.id.btnMoveDown27);
		btnMoveDown28 = (ImageButton)findViewById(R.id.btnMoveDown28);
		btnMoveDown29 = (ImageButton)findViewById(R.id.btnMoveDown29);
		moveDownButtons = new ArrayList();
		moveDownButtons.add(btnMoveDown1);
		moveDownButtons.add(btnMoveDown2);
		moveDownButtons.add(btnMoveDown3);
		moveDownButtons.add(btnMoveDown4);
		moveDownButtons.add(btnMoveDown5);
		moveDownButtons.add(btnMoveDown6);
		moveDownButtons.add(btnMoveDown7);
		moveDownButtons.add(btnMoveDown8);
		moveDownButtons.add(btnMoveDown9);
		moveDownButtons.add(btnMoveDown10);
		moveDownButtons.add(btnMoveDown11);
		moveDownButtons.add(btnMoveDown12);
		moveDownButtons.add(btnMoveDown13);
		moveDownButtons.add(btnMoveDown14);
		moveDownButtons.add(btnMoveDown15);
		moveDownButtons.add(btnMoveDown16);
		moveDownButtons.add(btnMoveDown17);
		moveDownButtons.add(btnMoveDown18);
		moveDownButtons.add(btnMoveDown19);
		moveDownButtons.add(btnMoveDown20);
		moveDownButtons.add(btnMoveDown21);
		moveDownButtons.add(btnMoveDown22);
		moveDownButtons.add(btnMoveDown23);
		moveDownButtons.add(btnMoveDown24);
		moveDownButtons.add(btnMoveDown25);
		moveDownButtons.add(btnMoveDown26);
		moveDownButtons.add(btnMoveDown27);
		moveDownButtons.add(btnMoveDown28);
		moveDownButtons.add(btnMoveDown29);
		loInstrumentChooser = (LinearLayout)findViewById(R.id.loInstrumentChooser);
		lvInstrumentChooser = (ExpandableListView)findViewById(R.id.lvInstrumentChooser);
		// Twelve chooser groups in FAMILY_NAMES order; each group name is both the list entry and
		// the key for its label list.
		instrumentGroupNames = new ArrayList();
		instrumentsByGroup = new HashMap();
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[0]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[0], Arrays.asList(InstrumentTables.ORCHESTRA_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[1]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[1], Arrays.asList(InstrumentTables.GUITAR_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[2]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[2], Arrays.asList(InstrumentTables.KEYBOARD_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[3]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[3], Arrays.asList(InstrumentTables.PERCUSSION_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[4]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[4], Arrays.asList(InstrumentTables.ORGAN_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[5]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[5], Arrays.asList(InstrumentTables.VOICE_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[6]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[6], Arrays.asList(InstrumentTables.BRASS_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[7]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[7], Arrays.asList(InstrumentTables.REED_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[8]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[8], Arrays.asList(InstrumentTables.WOODWIND_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[9]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[9], Arrays.asList(InstrumentTables.ETHNIC_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[10]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[10], Arrays.asList(InstrumentTables.SYNTH_LABELS));
		instrumentGroupNames.add(InstrumentTables.FAMILY_NAMES[11]);
		instrumentsByGroup.put(InstrumentTables.FAMILY_NAMES[11], Arrays.asList(InstrumentTables.DRUM_LABELS));
		instrumentChooserAdapter = new ExpandableChoiceAdapter(this,
			instrumentGroupNames, instrumentsByGroup);
		lvInstrumentChooser.setAdapter(instrumentChooserAdapter);
		lvInstrumentChooser.setOnChildClickListener(new ChildClickListener(this, 1));
		loTempoTextChooser = (LinearLayout)findViewById(R.id.loTempoTextChooser);
		lvTempoTextChooser = (ListView)findViewById(R.id.lvTempoTextChooser);
		// The tempo-text chooser lists Localization.TEMPO_NAMES as plain choice rows.
		ArrayAdapter sadapter1 = new ArrayAdapter(this,
				R.layout.list_item_choice, Localization.TEMPO_NAMES);
		lvTempoTextChooser.setAdapter(sadapter1);
		lvTempoTextChooser.setOnItemClickListener(
			new TempoTextClickListener(this, 4));
		// All three time-signature labels start unselected; onResume marks the current one.
		lblCommonTime.setBackgroundResource(normalBackgroundRes);
		lblCutTime.setBackgroundResource(normalBackgroundRes);
		lblOtherTimeSig.setBackgroundResource(normalBackgroundRes);
		// The common and cut time labels show single characters drawn in the notation typeface
		// instead of digits.
		Typeface musicFont = NotationFontMetrics.getInstance().syncTypeface;
		lblCommonTime.setTypeface(musicFont);
		lblCommonTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		lblCommonTime.setText("c");
		lblCutTime.setTypeface(musicFont);
		lblCutTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		lblCutTime.setText("k");

		ComposeViewHelper.addLayoutChangeListener(findViewById(R.id.loForm),
			640);
		ComposeViewHelper.addTextViewsLayoutListener(
				findViewById(R.id.loSignatureContainer),
				(TextView)findViewById(R.id.lblNameTitle),
				(TextView)findViewById(R.id.lblExtraInfoTitle),
				(TextView)findViewById(R.id.lblComposerTitle),
				(TextView)findViewById(R.id.lblFooterTitle),
				(TextView)findViewById(R.id.lblTempoTitle),
				(TextView)findViewById(R.id.lblShowTempoIndent));
	}

	/**
	 * Runs on every return to the screen, so the form is refilled from the Score each time and
	 * values typed before leaving are replaced.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		// Unlicensed users get an interstitial; when none can be shown, a new one is loaded for
		// later.
		if (!Licensing.isLicensed()) {
			if (!InterstitialAdManager.showAd()) {
				InterstitialAdManager.load(this);
			}
		}

		// Without the editing screen or its current song there is nothing to edit: an alert is
		// shown and the main screen is started; this activity itself is not finished here.
		SongEditingActivity parent = SongEditingActivity.instance;
		Score currentSong = (parent != null) ? parent.currentSong : null;
		if (currentSong == null) {
			AdSignalUtils.showAlertDialog(this, "This song cannot be loaded on app resume!", null);
			startActivity(new Intent(this, MainActivity.class));
			return;
		}
		songInfo = currentSong;

		txtSongName.setText(songInfo.name);
		txtExtraInfo.setText(songInfo.extraInfo);
		txtComposerNote.setText(songInfo.composerNote);
		txtFooter.setText(songInfo.footer);
		txtTempo.setText(String.valueOf(songInfo.tempo));
		txtTempoText.setText(songInfo.tempoText);
		swShowTempo.setChecked(songInfo.showTempo);

		Duration duration = songInfo.timeSignature;
		// Numerator spinner position is numerator minus one. The denominator is found by matching
		// its number against the strings in array_denominators; with no match the spinner keeps
		// its previous position.
		cbNumerator.setSelection(duration.numerator - 1);
		String[] values = getResources().getStringArray(
				R.array.array_denominators);
		for (int index = 0; index < values.length; index++) {
			if (values[index]
					.equals(String.valueOf((int) duration.denominator))) {
				cbDenominator.setSelection(index);
				break;
			}
		}
		// Common and cut time are told apart from numeric 4/4 and 2/2 by the dotted flag, which
		// saveSong sets when it rebuilds these two signatures, so the choice survives a save and
		// reload.
		if ((duration.dotted) &&
			(duration.numerator == 4) && 
			(duration.denominator == 4)) {
			currentTimeSigLabel = lblCommonTime;
		} else if ((duration.dotted) &&
			(duration.numerator == 2) && 
			(duration.denominator == 2)) {
			currentTimeSigLabel = lblCutTime;
		} else {
			currentTimeSigLabel = lblOtherTimeSig;
		}
		currentTimeSigLabel.setBackgroundResource(selectedBackgroundRes);
		// INVISIBLE rather than GONE keeps the numeric row's space, so the layout does not shift
		// when switching choices.
		boolean isOther = (currentTimeSigLabel == lblOtherTimeSig);
		loNumericTimeSignature.setVisibility(isOther ? View.VISIBLE : View.INVISIBLE);

		swPickUpMeasure.setChecked(songInfo.usePickupMeasure);
		if (songInfo.usePickupMeasure) {
			cbPickupNumerator.setSelection(songInfo.pickupTimeSignature.numerator - 1);
			for (int index = 0; index < values.length; index++) {
				if (values[index]
						.equals(String.valueOf(songInfo.pickupTimeSignature.denominator))) {
					cbPickupDenominator.setSelection(index);
					break;
				}
			}
		}

		// Looks for the Score's accidentals among the first 15 key-signature entries; with no
		// match the first entry stays selected.
		int selection = 0;
		for (int index = 0; index < 15; index++) {
			if (Localization.KEY_SIGNATURES[index] == songInfo.accidentals) {
				selection = index;
				break;
			}
		}
		cbKeySignature.setSelection(selection);

		// Splits Score.tracks into rows: tied staffs are skipped, and a sustainable staff with
		// accented set is taken as the companion of the staff just before it. For [A, A2
		// (sustainable, accented), B] the rows are [A, B] and linkedTrackMap holds A→A2.
		originalTracks = new ArrayList();
		trackList = new ArrayList();
		linkedTrackMap = new HashMap();
		for (int index = 0; index < songInfo.tracks.size(); index++) {
			Staff track = (Staff)songInfo.tracks.get(index);
			if (track.tied) {
				continue;
			}
			if ((InstrumentTables.isSustainable(track.instrument) && 
					(track.accented == true))) {
				int linkedIndex = songInfo.tracks.indexOf(track);
				Staff defaultTrack = (Staff)songInfo.tracks.get(linkedIndex - 1);
				linkedTrackMap.put(defaultTrack, track);
			} else {
				originalTracks.add(track);
				trackList.add(track);
			}
		}
		// Count spinner position is the row count minus one.
		cbNumOfTracks.setSelection(originalTracks.size() - 1);

		// Thirty slots for thirty rows; rows past the loaded count are marked undefined so
		// btnDonePressed rejects them until an instrument is picked.
		trackInstruments = new Instrument[30];
		for (int index = 0; index < trackInstruments.length; index++) {
			if (index < originalTracks.size()) {
				Staff track = (Staff)originalTracks.get(index);
				trackInstruments[index] = track.instrument;
				TextView tvInstrument = (TextView)instrumentLabels.get(index);
				int defaultInstrumentIndex = InstrumentTables.findInstrumentIndex(track.instrument);
				// Initial label text is a space plus the instrument's full name;
				// updateTrackVisibility later rebinds every visible label through
				// FormViewUtils.bindInstrumentLabel.
				tvInstrument.setText(" " + InstrumentTables.FULL_INSTRUMENT_NAMES[defaultInstrumentIndex]);
			} else {
				trackInstruments[index] = Instrument.UNDEFINED_INSTRUMENT;
			}
		}
		// Staff splitting is an app-wide setting, not a property of the Score, and saveSong
		// compares against the same setting.
		cbStaffSplitting.setSelection(AppSettings.getSplitScreenMode());
		swShowInstrumentNames.setChecked(songInfo.showTrackNames);
		swShowConcertPitch.setChecked(songInfo.useConcertPitch);
		cbSwing.setSelection(songInfo.getSwing().ordinal());
		// Ratio to slider position: a stored 67 puts the slider at 17.
		slSwingRatio.setProgress(songInfo.swingRatio - 50);
		updateSwingRatioText();
		// Dotted compound time signatures hide the swing controls; saveSong then keeps the Score's
		// swing and ratio because the row is GONE.
		if ((songInfo.timeSignature != null) && songInfo.timeSignature.isDottedCompound()) {
			rowSwing.setVisibility(View.GONE);
			lblSwingNote.setVisibility(View.GONE);
		}
		// Must run after the swing row's visibility is decided above, since it reads that
		// visibility.
		updateSwingRatioVisibility();
		updateTrackVisibility(originalTracks.size());
		updateConcertPitchVisibility();
	}

	/**
	 * Hides the soft keyboard using the root layout's window token.
	 */
	public final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.rootLayout).getWindowToken(), 0);
	}

	/**
	 * Validates the form, then compares each value with the Score. If nothing changed the screen
	 * just closes; otherwise a SectionKey with all new values is handed to the editing screen.
	 * Each failed check shows an alert and returns with the screen still open.
	 */
	public final void saveSong() {
		// Leading and trailing blanks and every newline are removed before the name is checked or
		// compared.
		String songName = txtSongName.getText().toString().trim().replace("\n", "");
		if (songName.length() == 0) {
			AdSignalUtils.showAlertDialog(this, getString(R.string.song_name_cannot_be_empty), null);
			return;
		}
		for (int index = 0; index < invalidFileNameChars.length; index++) {
			if (songName.contains(invalidFileNameChars[index])) {
				AdSignalUtils.showAlertDialog(this, 
						String.format(getString(R.string.song_name_cannot_contain_characters), 
							"< > : \" / \\ | ? *"), null);
				return;
			}
		}
		// The library lookup runs only when the name actually changed, so keeping the current name
		// never trips the exists check.
		if (!songInfo.name.equals(songName) && 
			SongLibrary.getInstance().songFileExists(songName, songInfo.fileName)) {
			AdSignalUtils.showAlertDialog(this, getString(R.string.song_name_exists), null);
			return;
		}
		String extraInfo = txtExtraInfo.getText().toString().trim();
		String composerNote = txtComposerNote.getText().toString().trim();
		String footer = txtFooter.getText().toString().trim();
		// -1 marks "no valid tempo": text that is not a number or falls outside the short range,
		// such as "40000", leaves -1 and is rejected along with zero and negatives, while "120"
		// passes.
		short newTempo = -1;
		try {
			newTempo = Short.parseShort(txtTempo.getText().toString());
		} catch(Exception ignored) {
		}
		if (newTempo <= 0) {
			AdSignalUtils.showAlertDialog(this, getString(R.string.tempo_must_be_positive), null);
			return;
		}
		boolean showTempo = swShowTempo.isChecked(); 
		String newTempoText = txtTempoText.getText().toString().trim();
		// The conditional operator binds looser than ||, so the result is true whenever any test
		// from the name through the cleared-tempo-text test is true; only when all are false does
		// it fall back to whether the new tempo text differs from the stored one.
		boolean basicInfoChanged = 
			!songInfo.name.equals(songName) ||
			!songInfo.extraInfo.equals(extraInfo) ||
			!songInfo.composerNote.equals(composerNote) ||
			!songInfo.footer.equals(footer) ||
			(songInfo.tempo != newTempo) || (songInfo.showTempo != showTempo) ||
			((newTempoText.length() == 0) && 
			 (songInfo.tempoText != null) && 
			 (songInfo.tempoText.length() > 0)) ? true :
			(!newTempoText.equals(songInfo.tempoText));
		// Compares the table entry at the selected position with the Score's accidentals, the same
		// table onResume used to pick the position.
		boolean keyChanged = (songInfo.accidentals !=
				Localization.KEY_SIGNATURES[cbKeySignature.getSelectedItemPosition()]);

		Duration newTimeSig;
		// For the numeric choice the denominator is read from Duration.DENOMINATOR_BITS at the
		// spinner position, so that table and array_denominators must list denominators in the
		// same order.
		if (currentTimeSigLabel == lblOtherTimeSig) {
			newTimeSig = new Duration(
					(byte)(cbNumerator.getSelectedItemPosition() + 1),
					Duration.DENOMINATOR_BITS[cbDenominator.getSelectedItemPosition()]);
		} else if (currentTimeSigLabel == lblCommonTime) {
			newTimeSig = new Duration((byte)4, (byte)4, true);
		} else {
			newTimeSig = new Duration((byte)2, (byte)2, true);
		}
		boolean timeSignatureChanged = 
			(songInfo.timeSignature.numerator != newTimeSig.numerator) ||
			(songInfo.timeSignature.denominator != newTimeSig.denominator) ||
			(songInfo.timeSignature.dotted != newTimeSig.dotted);
		// Null means no pickup measure; only a checked switch builds one.
		Duration newPickupTimeSig = null;
		if (swPickUpMeasure.isChecked()) {
			newPickupTimeSig = new Duration(
					(byte)(cbPickupNumerator.getSelectedItemPosition() + 1),
					Duration.DENOMINATOR_BITS[cbPickupDenominator.getSelectedItemPosition()]);
		}
		// Changed if a pickup appears where none was, or an existing one differs by equals;
		// switching it off compares against null, which equals reports as different.
		boolean pickupTimeSignatureChanged = 
			((songInfo.pickupTimeSignature == null) && (newPickupTimeSig != null)) ||
			((songInfo.pickupTimeSignature != null) && !songInfo.pickupTimeSignature.equals(newPickupTimeSig));
		boolean rhythmChanged = keyChanged || timeSignatureChanged || pickupTimeSignatureChanged;
		// Compared with the app setting that onResume used to fill the spinner.
		int oldSplitScreenMode = AppSettings.getSplitScreenMode();
		int newSplitScreenMode = cbStaffSplitting.getSelectedItemPosition();
		boolean splitScreenChanged = (oldSplitScreenMode != newSplitScreenMode);
		boolean showInstrumentNamesChanged = (songInfo.showTrackNames != 
			swShowInstrumentNames.isChecked());
		boolean showConcertPitchChanged = (songInfo.useConcertPitch !=
			swShowConcertPitch.isChecked());
		// With the swing row hidden, the Score's swing and ratio are carried over unchanged;
		// Math.max turns a spinner with nothing selected (position -1) into the first mode.
		boolean hideSwing = (rowSwing.getVisibility() == View.GONE);
		QuantizeMode newSwing = hideSwing ? songInfo.getSwing() :
			QuantizeMode.values()[Math.max(0, cbSwing.getSelectedItemPosition())];
		int newSwingRatio = hideSwing ? songInfo.swingRatio :
			slSwingRatio.getProgress() + 50;
		// The ratio only counts as a change while swing is on; with OFF, moving the slider alone
		// changes nothing.
		boolean swingChanged = songInfo.getSwing() != newSwing ||
			((newSwing != QuantizeMode.OFF) &&
			 (songInfo.swingRatio != newSwingRatio));
		// With no change at all the screen closes without touching the editing screen's
		// dialogHost.
		if (!(basicInfoChanged || rhythmChanged || numberOrderChanged ||
			  numberChanged || instrumentChanged || splitScreenChanged || 
			  showInstrumentNamesChanged || showConcertPitchChanged ||
			  swingChanged)) {
			hideKeyboard();
			finish();
			return;
		}
		// Carries every new value to the editing screen, whether or not that particular value
		// changed.
		SectionKey result = new SectionKey();
		result.songName = songName;
		result.extraInfo = extraInfo;
		result.composerNote = composerNote;
		result.footer = footer;
		result.tempo = newTempo;
		result.showTempo = showTempo;
		result.tempoText = newTempoText;
		result.duration = newTimeSig;
		result.pickupTimeSignature = newPickupTimeSig;
		result.keySignature = Localization.KEY_SIGNATURES[cbKeySignature.getSelectedItemPosition()];
		if (keyChanged) {
			int oldTranspose = cbTranspose.getSelectedItemPosition();
			int newTranspose = cbTranspose.getSelectedItemPosition();
			result.transposeMode = newTranspose;
		}
		// The full track list is sent only when the number or order changed; the instrument list
		// is always sent, parallel to newTrackList as built by btnDonePressed.
		if (numberOrderChanged ||
			numberChanged) {
			result.newTrackList = newTrackList;
		}
		result.newInstrumentList = newInstrumentList;
		result.staffSplitting = newSplitScreenMode;
		int newNumOfVisibleTracks = cbStaffSplitting.getSelectedItemPosition();
		result.showInstrumentNames = swShowInstrumentNames.isChecked();
		result.showConcertPitch = swShowConcertPitch.isChecked();
		result.swing = newSwing;
		// With swing off, the previously stored ratio is kept instead of the slider's value.
		result.swingRatio = (newSwing == QuantizeMode.OFF) ?
			songInfo.swingRatio : newSwingRatio;
		// The editing screen receives the result through this field; onResume already confirmed
		// that SongEditingActivity.instance was present.
		SongEditingActivity.instance.dialogHost = result;
		hideKeyboard();
		finish();
	}

	/**
	 * The concert-pitch row is shown only when some row in use has a tuning offset that is not a
	 * whole number of octaves: an offset of -2 gives -2 % 12 = -2 and shows it, while -12 gives 0
	 * and leaves it hidden.
	 */
	public final void updateConcertPitchVisibility() {
		int numOfTracks = cbNumOfTracks.getSelectedItemPosition() + 1;
		boolean hideConcertPitch = true;
		for(int index = 0; index < numOfTracks; index++) {
			Instrument instrument = trackInstruments[index];
			int tuning = InstrumentTables.getTuningOffsetB(instrument);
			if (tuning % 12 != 0) {
				hideConcertPitch = false;
				break;
			}
		}
		// The row, its label and its switch are all toggled together.
		findViewById(R.id.rowConcertPitch).setVisibility(hideConcertPitch ?
			View.GONE : View.VISIBLE);
		lblShowConcertPitch.setVisibility(hideConcertPitch ? View.GONE : View.VISIBLE);
		swShowConcertPitch.setVisibility(hideConcertPitch ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * The ratio slider is hidden when the whole swing row is hidden or the swing spinner is at its
	 * first entry or has nothing selected.
	 */
	public final void updateSwingRatioVisibility() {
		boolean hideSwingRatio = (rowSwing.getVisibility() == View.GONE) ||
			(cbSwing.getSelectedItemPosition() <= 0);
		rowSwingRatio.setVisibility(hideSwingRatio ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the ratio as a percentage, adding a named proportion for four exact values: progress
	 * 17 gives 67 and "67% (2:1)", while 70 shows only "70%".
	 */
	public final void updateSwingRatioText() {
		TextView label = lblSwingRatioValue;
		String factorText = null;
		int swingRatio = slSwingRatio.getProgress() + 50;
		switch(swingRatio) {
			case 50: factorText = "1:1"; break;
			case 60: factorText = "3:2"; break;
			case 67: factorText = "2:1"; break;
			case 75: factorText = "3:1"; break; 
		}
		label.setText((factorText == null) ?
			(swingRatio + "%") :
			(swingRatio + "% (" + factorText + ")"));
	}

	/**
	 * Shows rows 1..count and hides the rest, rebinds the visible labels from trackInstruments,
	 * then adjusts the edge buttons and the concert-pitch row, which depends on the rows in use.
	 */
	public final void updateTrackVisibility(int count) {
		instrument2Row.setVisibility((count < 2) ? View.GONE : View.VISIBLE);
		instrument3Row.setVisibility((count < 3) ? View.GONE : View.VISIBLE);
		instrument4Row.setVisibility((count < 4) ? View.GONE : View.VISIBLE);
		instrument5Row.setVisibility((count < 5) ? View.GONE : View.VISIBLE);
		instrument6Row.setVisibility((count < 6) ? View.GONE : View.VISIBLE);
		instrument7Row.setVisibility((count < 7) ? View.GONE : View.VISIBLE);
		instrument8Row.setVisibility((count < 8) ? View.GONE : View.VISIBLE);
		instrument9Row.setVisibility((count < 9) ? View.GONE : View.VISIBLE);
		instrument10Row.setVisibility((count < 10) ? View.GONE : View.VISIBLE);
		instrument11Row.setVisibility((count < 11) ? View.GONE : View.VISIBLE);
		instrument12Row.setVisibility((count < 12) ? View.GONE : View.VISIBLE);
		instrument13Row.setVisibility((count < 13) ? View.GONE : View.VISIBLE);
		instrument14Row.setVisibility((count < 14) ? View.GONE : View.VISIBLE);
		instrument15Row.setVisibility((count < 15) ? View.GONE : View.VISIBLE);
		instrument16Row.setVisibility((count < 16) ? View.GONE : View.VISIBLE);
		instrument17Row.setVisibility((count < 17) ? View.GONE : View.VISIBLE);
		instrument18Row.setVisibility((count < 18) ? View.GONE : View.VISIBLE);
		instrument19Row.setVisibility((count < 19) ? View.GONE : View.VISIBLE);
		instrument20Row.setVisibility((count < 20) ? View.GONE : View.VISIBLE);
		instrument21Row.setVisibility((count < 21) ? View.GONE : View.VISIBLE);
		instrument22Row.setVisibility((count < 22) ? View.GONE : View.VISIBLE);
		instrument23Row.setVisibility((count < 23) ? View.GONE : View.VISIBLE);
		instrument24Row.setVisibility((count < 24) ? View.GONE : View.VISIBLE);
		instrument25Row.setVisibility((count < 25) ? View.GONE : View.VISIBLE);
		instrument26Row.setVisibility((count < 26) ? View.GONE : View.VISIBLE);
		instrument27Row.setVisibility((count < 27) ? View.GONE : View.VISIBLE);
		instrument28Row.setVisibility((count < 28) ? View.GONE : View.VISIBLE);
		instrument29Row.setVisibility((count < 29) ? View.GONE : View.VISIBLE);
		instrument30Row.setVisibility((count < 30) ? View.GONE : View.VISIBLE);
		for(int index = 0; index < count; index++) {
			TextView label = (TextView)instrumentLabels.get(index);
			FormViewUtils.bindInstrumentLabel(label, trackInstruments[index]);
		}
		// With a single row its delete button is hidden, so the last track cannot be removed.
		btnDelete1.setVisibility((count == 1) ? View.INVISIBLE : View.VISIBLE);
		// The previously hidden move-down button is shown again before choosing the new one, so at
		// most one stays hidden.
		if (hiddenMoveDownButton != null) {
			hiddenMoveDownButton.setVisibility(View.VISIBLE);
		}
		// The last visible row cannot move down, so its button (position count-1) is hidden; with
		// 30 rows there is no 30th move-down button and nothing is hidden.
		if ((count - 1) < moveDownButtons.size()) {
			hiddenMoveDownButton = (ImageButton)moveDownButtons.get(count - 1);
			hiddenMoveDownButton.setVisibility(View.INVISIBLE);
		}
		updateConcertPitchVisibility();
	}
}
