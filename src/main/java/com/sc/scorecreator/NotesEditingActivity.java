/*
 * Lets the user set dynamics, crescendo or diminuendo, articulations, slur, octave sign, ornament,
 * transposition and a comment for the chords selected in the song editor. onCreate reads that
 * selection from SongEditingActivity.INSTANCE and works out one starting value per group from the
 * chords. It stores each value twice, as an original and a selected field. Label touches change
 * only the selected fields and repaint the highlights; the chords themselves are never written
 * here. btnDonePressed compares the two sets of fields and, if anything differs, hands a
 * NotesEditingInfo back to the song editor before closing; btnCancelPressed closes without
 * reporting.
 */
package com.sc.scorecreator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.Articulation2;
import app.model.Chord;
import app.model.DynamicsLevel;
import app.model.GradualChange;
import app.model.Mood;
import app.model.OctaveSign;
import app.model.Ornament;
import app.model.SlurType;
import com.sc.scorecreator.render.helper.ApplicationData;
import com.sc.scorecreator.render.helper.InterstitialAdsHelper;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.helper.PurchaseHelper;
import com.sc.scorecreator.render.model.NotesEditingInfo;

import app.ui4.LocalizedBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate and btnDonePressed both reach the song editor through SongEditingActivity.INSTANCE,
 * which onCreate checks for null before any other work.
 */
public class NotesEditingActivity extends LocalizedBaseActivity {
	
	/** Read by BackgroundTaskRunnable kind 9, which sizes a label and value pair to a FlowLayout column. */
	public static int sessionCount;
	public TextView labelView;
	public TextView valueView;

	TextView lblTranspose;
	/**
	 * Position 0 means no transposition and position 1 is read as transposing up; btnDonePressed
	 * treats any other nonzero position as a transpose with transposeUp false.
	 */
	Spinner cbTranspose;
	
	TextView lblDynamics;
	TextView lblPpp; 
	TextView lblPp;
	TextView lblP; 
	TextView lblMp; 
	TextView lblMf; 
	TextView lblF; 
	TextView lblFf;
	TextView lblFff;
	TextView lblCrescendo;
	TextView lblDiminuendo;

	TextView lblArticulations;
	TextView lblStaccato;
	TextView lblStaccatissimo;
	TextView lblAccento;
	TextView lblMarcato;
	TextView lblTenuto;
	TextView lblFermata;
	TextView lblSlurTitle;
	TextView lblSlur;
	TextView lblOctaveSign;
	TextView lbl8va;
	TextView lbl8vb;
	TextView lblRegularTurn;
	TextView lblInvertedTurn;
	TextView lblUpperMordent;
	TextView lblLowerMordent;
	TextView lblTrill;
	TextView lblGlissando;
	TextView lblArpeggio;
	TextView lblTremolo;
	EditText txtComment;
	
	
	/**
	 * Holds the chords in the order of the editor's selection. checkSlurChangeAppicable
	 * compares positions in this list, so the order matters.
	 */
	List<Chord> noteStops;
	/**
	 * Same chords as noteStops with rests removed, in the same order; the slur and crescendo logic
	 * read only this list.
	 */
	List<Chord> nonRestNoteStops;
	/**
	 * Always noteStops.get(0), which may be a rest; its bar, layer and comment decide which
	 * options are shown and what text the comment box starts with.
	 */
	Chord firstNoteStop;
	/**
	 * Each original field holds the value derived from the chords when the screen opened, and its
	 * selected twin holds the user's current choice; btnDonePressed reports a group only where the
	 * two differ.
	 */
	DynamicsLevel originalDynamics;
	DynamicsLevel selectedDynamics;
	/**
	 * Stays null unless there are at least two non-rest chords, because
	 * getGradualChangeForNoteStops is only called then; with both fields null btnDonePressed sees
	 * no change.
	 */
	GradualChange originalGradualChange;
	GradualChange selectedGradualChange;
	OctaveSign originalOctaveSign;
	OctaveSign selectedOctaveSign;
	Ornament originalOrnament;
	Ornament selectedOrnament;
	boolean originalStaccato;
	boolean selectedStaccato;
	boolean originalStaccatissimo;
	boolean selectedStaccatissimo;
	boolean originalMarcato;
	boolean selectedMarcato;
	boolean originalAccento;
	boolean selectedAccento;
	boolean originalTenuto;
	boolean selectedTenuto;
	boolean originalFermata;
	boolean selectedFermata;
	/**
	 * Only read from the chords when checkSlurChangeAppicable passes; otherwise both slur fields
	 * keep their default false, so slurChange in btnDonePressed is false.
	 */
	boolean originalSlur;
	boolean selectedSlur;
	
	/**
	 * These are drawable ids passed to setBackgroundResource: the first two serve every label
	 * except the slur, which swaps between the last two.
	 */
	int highlightColorResource;
	int normalColorResource;
	int slurNormalResource;
	int slurHighlighResource;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes_editing);
		
		if (SongEditingActivity.INSTANCE == null) {
			// No song editing screen to return to, so just show mainActivity
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		
		// noteStops refers to the editor's selection list itself, and get(0) on the next line
		// requires it to hold at least one chord.
		noteStops = SongEditingActivity.INSTANCE.editState.selectedNotes;
		firstNoteStop = noteStops.get(0);
		// Built in selection order, so its first and last entries are the first and last non-rest
		// chords of the selection.
		nonRestNoteStops = new ArrayList<Chord>();
		for(Chord noteStop : noteStops) {
			if (!noteStop.isRest())
				nonRestNoteStops.add(noteStop);
		}
		
		highlightColorResource = R.drawable.rounded_corner_transparent_bg_selected;
		normalColorResource = R.drawable.rounded_corner_transparent_bg;
		slurNormalResource = R.drawable.slur;
		slurHighlighResource = R.drawable.slur2;
		
		
		// These lookups depend on setContentView above having run first; before that, findViewById
		// returns null.
		lblTranspose = (TextView) findViewById(R.id.lblTranspose);
		cbTranspose = (Spinner) findViewById(R.id.cbTranspose);
		
		lblDynamics = (TextView) findViewById(R.id.lblDynamics);
		lblPpp = (TextView) findViewById(R.id.lblPpp); 
		lblPp = (TextView) findViewById(R.id.lblPp);
		lblP = (TextView) findViewById(R.id.lblP); 
		lblMp = (TextView) findViewById(R.id.lblMp); 
		lblMf = (TextView) findViewById(R.id.lblMf); 
		lblF = (TextView) findViewById(R.id.lblF); 
		lblFf = (TextView) findViewById(R.id.lblFf);
		lblFff = (TextView) findViewById(R.id.lblFff);
		lblCrescendo = (TextView) findViewById(R.id.lblCrescendo);
		lblDiminuendo = (TextView) findViewById(R.id.lblDiminuendo);
		lblRegularTurn = (TextView) findViewById(R.id.lblRegularTurn);
		lblInvertedTurn = (TextView) findViewById(R.id.lblInvertedTurn);
		lblUpperMordent = (TextView) findViewById(R.id.lblUpperMordent);
		lblLowerMordent = (TextView) findViewById(R.id.lblLowerMordent);
		lblTrill = (TextView) findViewById(R.id.lblTrill);
		lblGlissando = (TextView) findViewById(R.id.lblGlissando);
		lblArpeggio = (TextView) findViewById(R.id.lblArpeggio);
		lblTremolo = (TextView) findViewById(R.id.lblTremolo);
		
		// These character codes are drawn with the keyboard font applied further down, so the
		// labels show that font's glyphs.
		lblRegularTurn.setText("\u0101");
		lblInvertedTurn.setText("\u0102");
		lblUpperMordent.setText("\u0103");
		lblLowerMordent.setText("\u0104");
		lblGlissando.setText("\u0107");
		lblArpeggio.setText("\u0108");
		lblTremolo.setText("\u0109");

		MusicStaffFontFactory musicStaffFontFactory = MusicStaffFontFactory.getInstance();
		// Dynamic marks and the trill use this typeface, while the other symbol labels get the
		// keyboard font below.
		Typeface dynamicFont = musicStaffFontFactory.getDynamicFont();
        lblPpp.setTypeface(dynamicFont);
        lblPp.setTypeface(dynamicFont);
        lblP.setTypeface(dynamicFont);
        lblMp.setTypeface(dynamicFont);
        lblMf.setTypeface(dynamicFont);
        lblF.setTypeface(dynamicFont);
        lblFf.setTypeface(dynamicFont);
        lblFff.setTypeface(dynamicFont);
        lblTrill.setTypeface(dynamicFont);

		
		lblArticulations = (TextView) findViewById(R.id.lblArticulations);
		lblStaccato = (TextView) findViewById(R.id.lblStaccato);
		lblStaccatissimo = (TextView) findViewById(R.id.lblStaccatissimo);
		lblAccento = (TextView) findViewById(R.id.lblAccento);
		lblMarcato = (TextView) findViewById(R.id.lblMarcato);
		lblTenuto = (TextView) findViewById(R.id.lblTenuto);
		lblFermata = (TextView) findViewById(R.id.lblFermata);
		lblSlurTitle = (TextView) findViewById(R.id.lblSlurTitle);
		lblSlur = (TextView) findViewById(R.id.lblSlur);
		
		lblOctaveSign = (TextView) findViewById(R.id.lblOctaveSign);
		lbl8va = (TextView) findViewById(R.id.lbl8va);
		lbl8vb = (TextView) findViewById(R.id.lbl8vb);
		
		
		txtComment = (EditText) findViewById(R.id.txtComment);
		// Hides the soft keyboard once the comment box loses focus.
		txtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {   
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (v instanceof EditText && !hasFocus) {
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
		    }
		});
		
		// For a neutral clef, hide the transpose, octave sign and most ornament options
		if (firstNoteStop.bar.staffType == Mood.NEUTRAL) {
			// Tremolo and the dynamics, articulation and slur options stay visible for this staff
			// type; only transpose, octave sign and the other seven ornament labels are removed.
			lblTranspose.setVisibility(View.GONE);
			cbTranspose.setVisibility(View.GONE);
			lblOctaveSign.setVisibility(View.GONE);
			lbl8va.setVisibility(View.GONE);
			lbl8vb.setVisibility(View.GONE);
			lblRegularTurn.setVisibility(View.GONE);
			lblInvertedTurn.setVisibility(View.GONE);
			lblUpperMordent.setVisibility(View.GONE);
			lblLowerMordent.setVisibility(View.GONE);
			lblTrill.setVisibility(View.GONE);
			lblGlissando.setVisibility(View.GONE);
			lblArpeggio.setVisibility(View.GONE);
		}
		else {
			// If the measure is NOT neutral, hide the 8va option for notes in layer 2
			if (firstNoteStop.layer == 2) {
				// Only 8va is removed here; 8vb stays available for layer 2.
				lbl8va.setVisibility(View.GONE);
			}
		}
		
		
		// One listener serves every selectable label; processLabelTouchEvent tells the labels
		// apart by comparing the view against each field.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				processLabelTouchEvent(v);
				return false;
			}
		};
		lblPpp.setOnTouchListener(touchListener);
		lblPp.setOnTouchListener(touchListener);
		lblP.setOnTouchListener(touchListener);
		lblMp.setOnTouchListener(touchListener);
		lblMf.setOnTouchListener(touchListener);
		lblF.setOnTouchListener(touchListener);
		lblFf.setOnTouchListener(touchListener);
        lblFff.setOnTouchListener(touchListener);
		lblCrescendo.setOnTouchListener(touchListener);
		lblDiminuendo.setOnTouchListener(touchListener);
		lblStaccato.setOnTouchListener(touchListener);
		lblStaccatissimo.setOnTouchListener(touchListener);
		lblMarcato.setOnTouchListener(touchListener);
		lblAccento.setOnTouchListener(touchListener);
		lblTenuto.setOnTouchListener(touchListener);
		lblFermata.setOnTouchListener(touchListener);
		lblSlur.setOnTouchListener(touchListener);
		lbl8va.setOnTouchListener(touchListener);
		lbl8vb.setOnTouchListener(touchListener);
		lblRegularTurn.setOnTouchListener(touchListener);
		lblInvertedTurn.setOnTouchListener(touchListener);
		lblUpperMordent.setOnTouchListener(touchListener);
		lblLowerMordent.setOnTouchListener(touchListener);
		lblTrill.setOnTouchListener(touchListener);
		lblGlissando.setOnTouchListener(touchListener);
		lblArpeggio.setOnTouchListener(touchListener);
		lblTremolo.setOnTouchListener(touchListener);
		
		// Every symbol label except the dynamics letters and trill gets the keyboard font at a
		// fixed 25 dp, set in density-independent units so the symbols keep their size across
		// screen densities.
		Typeface keyboardFont = MusicStaffFontFactory.getInstance().getKeyboardFont();
		lblCrescendo.setTypeface(keyboardFont);
		lblDiminuendo.setTypeface(keyboardFont);
		lblStaccato.setTypeface(keyboardFont);
		lblStaccatissimo.setTypeface(keyboardFont);
		lblAccento.setTypeface(keyboardFont);
		lblMarcato.setTypeface(keyboardFont);
		lblTenuto.setTypeface(keyboardFont);
		lblFermata.setTypeface(keyboardFont);
		lbl8va.setTypeface(keyboardFont);
		lbl8vb.setTypeface(keyboardFont);
		lblRegularTurn.setTypeface(keyboardFont);
		lblInvertedTurn.setTypeface(keyboardFont);
		lblUpperMordent.setTypeface(keyboardFont);
		lblLowerMordent.setTypeface(keyboardFont);
		lblGlissando.setTypeface(keyboardFont);
		lblArpeggio.setTypeface(keyboardFont);
		lblTremolo.setTypeface(keyboardFont);
		
		lblCrescendo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblDiminuendo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblStaccato.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblStaccatissimo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblAccento.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblMarcato.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblTenuto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblFermata.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lbl8va.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lbl8vb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblRegularTurn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblInvertedTurn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblUpperMordent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblLowerMordent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblGlissando.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblArpeggio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		lblTremolo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
	
		// First, initialize the selected decorations
		originalDynamics = getDynamicsForNoteStops();
		// selected starts equal to original, so a group the user never touches compares equal in
		// btnDonePressed.
		selectedDynamics = originalDynamics;
		originalOctaveSign = getOctaveSignForNoteStops();
		selectedOctaveSign = originalOctaveSign;
		originalOrnament = getOrnamentForNoteStops();
		selectedOrnament = originalOrnament;
		// Reads the six articulation flags and fills both the original and selected values itself,
		// unlike the three calls above, whose results are assigned here.
		getArticulationsForNoteStops();
		
		// Show the slur option only if a slur change is applicable
		boolean showArticulationsAndSlur = checkSlurChangeAppicable();
		lblSlurTitle.setVisibility(showArticulationsAndSlur ? View.VISIBLE : View.GONE);
		lblSlur.setVisibility(showArticulationsAndSlur ? View.VISIBLE : View.GONE);
		if (showArticulationsAndSlur) {
			// Reached only after checkSlurChangeAppicable confirms at least two non-rest chords,
			// which the get calls in getSlurredForNonRestNoteStops need.
			originalSlur = getSlurredForNonRestNoteStops();
			selectedSlur = originalSlur;
		}
		
		// Show crescendo/diminuendo only if number of non rest notes > 1
		boolean showCrescendoDiminuendo = nonRestNoteStops.size() > 1;
		lblCrescendo.setVisibility(showCrescendoDiminuendo ? View.VISIBLE : View.GONE);
		lblDiminuendo.setVisibility(showCrescendoDiminuendo ? View.VISIBLE : View.GONE);
		if (showCrescendoDiminuendo) {
			// getGradualChangeForNoteStops indexes the first and last non-rest chords, so it needs
			// the two or more that this branch guarantees.
			originalGradualChange = getGradualChangeForNoteStops();
			selectedGradualChange = originalGradualChange;
		}

		// The comment box starts from the first chord's comment only, and btnDonePressed compares
		// against that same value.
		txtComment.setText(firstNoteStop.comment);
		
		// Must run after every selected field above has been set, since it paints each label's
		// highlight from them.
		updateNoteDecorationLabels();
		
        // Set the width for the comment text box
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Takes the screen width in pixels minus 170 scaled by ApplicationData.density; for
        // example, a 1080-pixel-wide screen at density 3 gives 1080 - 510 = 570 pixels.
        int totalWidth = size.x - (int) (170 * ApplicationData.density);
        txtComment.getLayoutParams().width = totalWidth;

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the full app is not active, an interstitial is shown on each resume if one is
		// ready; if showAdIfAvailable returns false, initIfNeeded is asked to prepare one for a
		// later visit.
		if (!PurchaseHelper.isFullAppActive()) {
			boolean isFullscreen = InterstitialAdsHelper.showAdIfAvailable();
			if (!isFullscreen) {
				// Ad not available, make sure we load one
				InterstitialAdsHelper.initIfNeeded(this);
			}
		}
	}

	// Determine the dynamics for the list of note stops
	private DynamicsLevel getDynamicsForNoteStops() {
		// Tries each level in turn and returns it only if every chord, rests included, carries it.
		// For example, PP, PP, PP returns PP, while PP, P returns DYNAMICS_NONE, so no dynamics
		// label starts highlighted. An empty list would return PPP, but onCreate's get(0) already
		// requires at least one chord.
		boolean allPpp = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.PPP) {
				allPpp = false;
				break;
			}
		}
		if (allPpp) return DynamicsLevel.PPP;
		
		boolean allPp = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.PP) {
				allPp = false;
				break;
			}
		}
		if (allPp) return DynamicsLevel.PP;
		
		boolean allP = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.P) {
				allP = false;
				break;
			}
		}
		if (allP) return DynamicsLevel.P;
		
		boolean allMp = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.MP) {
				allMp = false;
				break;
			}
		}
		if (allMp) return DynamicsLevel.MP;
		
		boolean allMf = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.MF) {
				allMf = false;
				break;
			}
		}
		if (allMf) return DynamicsLevel.MF;
		
		boolean allF = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.F) {
				allF = false;
				break;
			}
		}
		if (allF) return DynamicsLevel.F;
		
		boolean allFf = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.FF) {
				allFf = false;
				break;
			}
		}
		if (allFf) return DynamicsLevel.FF;
		
		boolean allFff = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.dynamics != DynamicsLevel.FFF) {
				allFff = false;
				break;
			}
		}
		if (allFff) return DynamicsLevel.FFF;

		return DynamicsLevel.DYNAMICS_NONE;
	}
	
	// Determine the octave sign for the list of notestops
	private OctaveSign getOctaveSignForNoteStops() {
		// Same all-or-nothing rule as the dynamics: 8va or 8vb is returned only when every chord
		// has it, otherwise OCTAVE_SIGN_NONE.
		boolean all8va = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.octaveSign != OctaveSign.O8VA) {
				all8va = false;
				break;
			}
		}
		if (all8va) return OctaveSign.O8VA;
		
		boolean all8vb = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.octaveSign != OctaveSign.O8VB) {
				all8vb = false;
				break;
			}
		}
		if (all8vb) return OctaveSign.O8VB;
		
		return OctaveSign.OCTAVE_SIGN_NONE;
	}
	
	// Determine the ornament for the list of notestops
	private Ornament getOrnamentForNoteStops() {
		// Same all-or-nothing rule over the ornaments. PORTAMENTO is among the candidates though
		// no label shows it, so an all-portamento selection starts with no ornament label lit and
		// still counts as unchanged until an ornament label is touched.
		boolean allRegularTurn = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.REGULAR_TURN) {
				allRegularTurn = false;
				break;
			}
		}
		if (allRegularTurn) return Ornament.REGULAR_TURN;
		
		boolean allInvertedTurn = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.INVERTED_TURN) {
				allInvertedTurn = false;
				break;
			}
		}
		if (allInvertedTurn) return Ornament.INVERTED_TURN;
		
		boolean allUpperMordent = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.UPPER_MORDENT) {
				allUpperMordent = false;
				break;
			}
		}
		if (allUpperMordent) return Ornament.UPPER_MORDENT;
		
		boolean allLowerMordent = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.LOWER_MORDENT) {
				allLowerMordent = false;
				break;
			}
		}
		if (allLowerMordent) return Ornament.LOWER_MORDENT;
		
		boolean allTrill = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.TRILL) {
				allTrill = false;
				break;
			}
		}
		if (allTrill) return Ornament.TRILL;
		
		boolean allPortamento = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.PORTAMENTO) {
				allPortamento = false;
				break;
			}
		}
		if (allPortamento) return Ornament.PORTAMENTO;
		
		boolean allGlissando = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.GLISSANDO) {
				allGlissando = false;
				break;
			}
		}
		if (allGlissando) return Ornament.GLISSANDO;
		
		boolean allArpeggio = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.ARPEGGIO) {
				allArpeggio = false;
				break;
			}
		}
		if (allArpeggio) return Ornament.ARPEGGIO;
		
		boolean allTremolo = true;
		for(Chord noteStop : noteStops) {
			if (noteStop.ornament != Ornament.TREMOLO) {
				allTremolo = false;
				break;
			}
		}
		if (allTremolo) return Ornament.TREMOLO;
				
		return Ornament.ORNAMENT_NONE;
	}

	// Determine the gradual change (crescendo or diminuendo) for the list of note stops
	private GradualChange getGradualChangeForNoteStops() {
		// The first non rest notestop must start and the last one must end the same gradual change
		Chord firstNonRestNoteStop = nonRestNoteStops.get(0);
		// Rests at either end of the selection are skipped because only nonRestNoteStops is read.
		Chord lastNonRestNoteStop = nonRestNoteStops.get(nonRestNoteStops.size() - 1);

		// Crescendo requires the last non-rest chord's gradualChangeStop to be 2, and diminuendo
		// requires 3. A start mark on the first chord without the matching stop value on the last
		// gives GRADUAL_CHANGE_NONE.
		if (firstNonRestNoteStop.gradualChange == GradualChange.CRESCENDO_START && 
				lastNonRestNoteStop.gradualChangeStop == 2) {
			return GradualChange.CRESCENDO_START;
		}
		
		if (firstNonRestNoteStop.gradualChange == GradualChange.DIMINUENDO_START && 
				lastNonRestNoteStop.gradualChangeStop == 3) {
			return GradualChange.DIMINUENDO_START;
		}

		return GradualChange.GRADUAL_CHANGE_NONE;
	}

	// Determine the articulations for the list of note stops
	private void getArticulationsForNoteStops() {
		// Only the first chord is read, rest or not, so a selection whose later chords differ
		// still starts with the first chord's articulations highlighted.
		Chord firstNoteStop = noteStops.get(0);
		originalStaccato = firstNoteStop.articulations.contains(Articulation2.STACCATO);
		originalStaccatissimo = firstNoteStop.articulations.contains(Articulation2.STACCATISSIMO);
		originalMarcato = firstNoteStop.articulations.contains(Articulation2.MARCATO);
		originalAccento = firstNoteStop.articulations.contains(Articulation2.ACCENTO);
		originalTenuto = firstNoteStop.articulations.contains(Articulation2.TENUTO);
		originalFermata = firstNoteStop.articulations.contains(Articulation2.FERMATA);
		
		selectedStaccato = originalStaccato;
		selectedStaccatissimo = originalStaccatissimo;
		selectedMarcato = originalMarcato;
		selectedAccento = originalAccento;
		selectedTenuto = originalTenuto;
		selectedFermata = originalFermata;
		
	}
	
	// Check if the slur change is applicable to the selected notes:
	// either two consecutive non rest notes or more than two non rest notes
	private boolean checkSlurChangeAppicable() {
		
		// Example: the selection C, rest, D gives indices 0 and 2, so no slur option is shown; C,
		// D, rest gives 0 and 1 and shows it. With zero or one non-rest chord the method returns
		// false, and with three or more it returns true whatever rests lie between them.
		if (nonRestNoteStops.size() == 2) {
			// If the two notes are immediately consecutive, show the slur change option
			int index1 = noteStops.indexOf(nonRestNoteStops.get(0));
			int index2 = noteStops.indexOf(nonRestNoteStops.get(nonRestNoteStops.size() - 1));
			if (index2 - index1 == 1)
				return true;
			else
				return false;
		}
		
		return nonRestNoteStops.size() > 2;
	}
	
	// Determine the slurred for the list of non rest note stops
	private boolean getSlurredForNonRestNoteStops() {
		if (nonRestNoteStops.size() == 2) {
			// Two notes, if last one is slurred, then slur should be marked
			return nonRestNoteStops.get(nonRestNoteStops.size() - 1).slurred;
		}
		
		// For more than two notes, check if slur start and slur end are present for the first
		// and the last non rest note
		Chord firstNonRestNoteStop = nonRestNoteStops.get(0);
		Chord lastNonRestNoteStop = nonRestNoteStops.get(nonRestNoteStops.size() - 1);

		// Both ends must match exactly, so a slur that starts or ends on a chord inside the
		// selection leaves the option unset.
		return firstNonRestNoteStop.slur == SlurType.SLUR_START && 
			lastNonRestNoteStop.slur == SlurType.SLUR_END;
	}
	
	/**
	 * Repaints every label from the selected fields, hidden ones included, so it can be called
	 * after any change. A null selectedGradualChange matches neither constant, leaving both
	 * crescendo and diminuendo plain.
	 */
	private void updateNoteDecorationLabels() {
		lblPpp.setBackgroundResource(selectedDynamics == DynamicsLevel.PPP ? highlightColorResource : normalColorResource);
		lblPp.setBackgroundResource(selectedDynamics == DynamicsLevel.PP ? highlightColorResource : normalColorResource);
		lblP.setBackgroundResource(selectedDynamics == DynamicsLevel.P ? highlightColorResource : normalColorResource);
		lblMp.setBackgroundResource(selectedDynamics == DynamicsLevel.MP ? highlightColorResource : normalColorResource);
		lblMf.setBackgroundResource(selectedDynamics == DynamicsLevel.MF ? highlightColorResource : normalColorResource);
		lblF.setBackgroundResource(selectedDynamics == DynamicsLevel.F ? highlightColorResource : normalColorResource);
		lblFf.setBackgroundResource(selectedDynamics == DynamicsLevel.FF ? highlightColorResource : normalColorResource);
		lblFff.setBackgroundResource(selectedDynamics == DynamicsLevel.FFF ? highlightColorResource : normalColorResource);

		lblCrescendo.setBackgroundResource(selectedGradualChange == GradualChange.CRESCENDO_START ? highlightColorResource : normalColorResource);
		lblDiminuendo.setBackgroundResource(selectedGradualChange == GradualChange.DIMINUENDO_START ? highlightColorResource : normalColorResource);

		lblStaccato.setBackgroundResource(selectedStaccato ? highlightColorResource : normalColorResource);
		lblStaccatissimo.setBackgroundResource(selectedStaccatissimo ? highlightColorResource : normalColorResource);
		lblMarcato.setBackgroundResource(selectedMarcato ? highlightColorResource : normalColorResource);
		lblAccento.setBackgroundResource(selectedAccento ? highlightColorResource : normalColorResource);
		lblTenuto.setBackgroundResource(selectedTenuto ? highlightColorResource : normalColorResource);
		lblFermata.setBackgroundResource(selectedFermata ? highlightColorResource : normalColorResource);
		// The slur label swaps between its own two drawables instead of the shared highlight
		// backgrounds.
		lblSlur.setBackgroundResource(selectedSlur ? 
				slurHighlighResource : slurNormalResource);
		
		lbl8va.setBackgroundResource(selectedOctaveSign == OctaveSign.O8VA ? highlightColorResource : normalColorResource);
		lbl8vb.setBackgroundResource(selectedOctaveSign == OctaveSign.O8VB ? highlightColorResource : normalColorResource);
		lblRegularTurn.setBackgroundResource(selectedOrnament == Ornament.REGULAR_TURN ? highlightColorResource : normalColorResource);
		lblInvertedTurn.setBackgroundResource(selectedOrnament == Ornament.INVERTED_TURN ? highlightColorResource : normalColorResource);
		lblUpperMordent.setBackgroundResource(selectedOrnament == Ornament.UPPER_MORDENT ? highlightColorResource : normalColorResource);
		lblLowerMordent.setBackgroundResource(selectedOrnament == Ornament.LOWER_MORDENT ? highlightColorResource : normalColorResource);
		lblTrill.setBackgroundResource(selectedOrnament == Ornament.TRILL ? highlightColorResource : normalColorResource);
		lblGlissando.setBackgroundResource(selectedOrnament == Ornament.GLISSANDO ? highlightColorResource : normalColorResource);
		lblArpeggio.setBackgroundResource(selectedOrnament == Ornament.ARPEGGIO ? highlightColorResource : normalColorResource);
		lblTremolo.setBackgroundResource(selectedOrnament == Ornament.TREMOLO ? highlightColorResource : normalColorResource);
	}
	
	/**
	 * DynamicsLevel, crescendo/diminuendo, octave sign and ornament are single-choice groups. Tapping
	 * another choice replaces the current one, and tapping the current one sets it to NONE.
	 * Articulations and slur toggle independently and can be combined.
	 */
	public void processLabelTouchEvent(View view) {
		// Each group is checked in turn against the same view; a view matching no field leaves
		// every selection as it was, and the labels are still repainted at the end.
		if (view == lblPpp) {
			// Example: with selectedDynamics at P, touching lblP gives DYNAMICS_NONE, while
			// touching lblF instead gives F, replacing P.
			selectedDynamics = selectedDynamics == DynamicsLevel.PPP ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.PPP;
		}
		else if (view == lblPp) {
			selectedDynamics = selectedDynamics == DynamicsLevel.PP ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.PP;
		}
		else if (view == lblP) {
			selectedDynamics = selectedDynamics == DynamicsLevel.P ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.P;
		}
		else if (view == lblMp) {
			selectedDynamics = selectedDynamics == DynamicsLevel.MP ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.MP;
		}
		else if (view == lblMf) {
			selectedDynamics = selectedDynamics == DynamicsLevel.MF ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.MF;
		}
		else if (view == lblF) {
			selectedDynamics = selectedDynamics == DynamicsLevel.F ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.F;
		}
		else if (view == lblFf) {
			selectedDynamics = selectedDynamics == DynamicsLevel.FF ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.FF;
		}
		else if (view == lblFff) {
			selectedDynamics = selectedDynamics == DynamicsLevel.FFF ? DynamicsLevel.DYNAMICS_NONE : DynamicsLevel.FFF;
		}
		
		if (view == lblCrescendo) {
			selectedGradualChange = selectedGradualChange == GradualChange.CRESCENDO_START ? GradualChange.GRADUAL_CHANGE_NONE : GradualChange.CRESCENDO_START;
		}
		else if (view == lblDiminuendo) {
			selectedGradualChange = selectedGradualChange == GradualChange.DIMINUENDO_START ? GradualChange.GRADUAL_CHANGE_NONE : GradualChange.DIMINUENDO_START;
		}
		
		if (view == lblStaccato) {
			selectedStaccato = !selectedStaccato;
		}
		if (view == lblStaccatissimo) {
			selectedStaccatissimo = !selectedStaccatissimo;
		}
		if (view == lblMarcato) {
			selectedMarcato = !selectedMarcato;
		}
		if (view == lblAccento) {
			selectedAccento = !selectedAccento;
		}
		if (view == lblTenuto) {
			selectedTenuto = !selectedTenuto;
		}
		if (view == lblFermata) {
			selectedFermata = !selectedFermata;
		}
		if (view == lblSlur) {
			// lblSlur is GONE unless checkSlurChangeAppicable returned true, so this toggle can
			// only be reached in that case.
			selectedSlur = !selectedSlur;
		}
		
		if (view == lbl8va) {
			selectedOctaveSign = selectedOctaveSign == OctaveSign.O8VA ? OctaveSign.OCTAVE_SIGN_NONE : OctaveSign.O8VA;
		}
		else if (view == lbl8vb) {
			selectedOctaveSign = selectedOctaveSign == OctaveSign.O8VB ? OctaveSign.OCTAVE_SIGN_NONE : OctaveSign.O8VB;
		}
		
		if (view == lblRegularTurn) {
			selectedOrnament = selectedOrnament == Ornament.REGULAR_TURN ? Ornament.ORNAMENT_NONE : Ornament.REGULAR_TURN;
		}
		else if (view == lblInvertedTurn) {
			selectedOrnament = selectedOrnament == Ornament.INVERTED_TURN ? Ornament.ORNAMENT_NONE : Ornament.INVERTED_TURN;
		}
		else if (view == lblUpperMordent) {
			selectedOrnament = selectedOrnament == Ornament.UPPER_MORDENT ? Ornament.ORNAMENT_NONE : Ornament.UPPER_MORDENT;
		}
		else if (view == lblLowerMordent) {
			selectedOrnament = selectedOrnament == Ornament.LOWER_MORDENT ? Ornament.ORNAMENT_NONE : Ornament.LOWER_MORDENT;
		}
		else if (view == lblTrill) {
			selectedOrnament = selectedOrnament == Ornament.TRILL ? Ornament.ORNAMENT_NONE : Ornament.TRILL;
		}
		else if (view == lblGlissando) {
			selectedOrnament = selectedOrnament == Ornament.GLISSANDO ? Ornament.ORNAMENT_NONE : Ornament.GLISSANDO;
		}
		else if (view == lblArpeggio) {
			selectedOrnament = selectedOrnament == Ornament.ARPEGGIO ? Ornament.ORNAMENT_NONE : Ornament.ARPEGGIO;
		}
		else if (view == lblTremolo) {
			selectedOrnament = selectedOrnament == Ornament.TREMOLO ? Ornament.ORNAMENT_NONE : Ornament.TREMOLO;
		}

		updateNoteDecorationLabels();
	}
	
	/**
	 * Closes without handing anything to the song editor, so every choice made on this screen is
	 * dropped.
	 */
	public void btnCancelPressed(View view) {
		finish();
	}
	
	public void btnDonePressed(View view) {
		
		// Position 0 of the spinner counts as no transposition; any other position is reported.
		boolean transposeChanged = cbTranspose.getSelectedItemPosition() != 0;
		boolean dynamicsChanged = originalDynamics != selectedDynamics;
		// When the crescendo labels were hidden, both values are null and compare equal, so no
		// change is reported.
		boolean gradualChange = originalGradualChange != selectedGradualChange;
		boolean slurChange = originalSlur != selectedSlur;
		boolean articulationsChanged = originalStaccato != selectedStaccato || 
				originalStaccatissimo != selectedStaccatissimo ||
				originalMarcato != selectedMarcato ||
				originalAccento != selectedAccento ||
				originalTenuto != selectedTenuto ||
				originalFermata != selectedFermata;
		boolean octaveSignChanged = originalOctaveSign != selectedOctaveSign;
		boolean ornamentChanged = originalOrnament != selectedOrnament;
		// True when a non-empty comment was cleared, or when the box holds text that differs from
		// the first chord's comment. Example: original null and box empty gives false; original
		// "a" and box empty gives true; original null and box "b" gives true, because equals with
		// a null argument returns false.
		boolean commentChanged = txtComment.getText().length() == 0 && firstNoteStop.comment != null && firstNoteStop.comment.length() > 0 ||
				txtComment.getText().length() > 0 && !txtComment.getText().toString().equals(firstNoteStop.comment);  
		
		// Nothing is sent when no group changed, so pressing Done without edits ends like Cancel.
		if (transposeChanged || dynamicsChanged || gradualChange || slurChange || articulationsChanged ||
				octaveSignChanged || ornamentChanged || commentChanged) {
			NotesEditingInfo notesEditingInfo = new NotesEditingInfo();
			notesEditingInfo.transpose = transposeChanged;
			// transposeUp is true only for position 1, and it is filled in even when transpose is
			// false.
			notesEditingInfo.transposeUp = cbTranspose.getSelectedItemPosition() == 1;
			// A null dynamics or gradualChange marks that group as unchanged, while slur, octave
			// sign and ornament carry a separate changed flag beside the value.
			notesEditingInfo.dynamics = dynamicsChanged ? selectedDynamics : null;
			notesEditingInfo.gradualChange = gradualChange ? selectedGradualChange : null;
			notesEditingInfo.slurChanged = slurChange;
			notesEditingInfo.slur = selectedSlur;
			// articulations is not assigned when no flag changed. When it is set, it lists the
			// full selection, not just the flags that flipped, in the fixed order staccato,
			// staccatissimo, marcato, accento, tenuto, fermata.
			if (articulationsChanged) {
				List<Articulation2> articulationList = new ArrayList<Articulation2>();
				if (selectedStaccato) articulationList.add(Articulation2.STACCATO);
				if (selectedStaccatissimo) articulationList.add(Articulation2.STACCATISSIMO);
				if (selectedMarcato) articulationList.add(Articulation2.MARCATO);
				if (selectedAccento) articulationList.add(Articulation2.ACCENTO);
				if (selectedTenuto) articulationList.add(Articulation2.TENUTO);
				if (selectedFermata) articulationList.add(Articulation2.FERMATA);
				notesEditingInfo.articulations = articulationList;
			}
			
			notesEditingInfo.octaveSignChanged = octaveSignChanged;
			notesEditingInfo.octaveSign = selectedOctaveSign;
			notesEditingInfo.ornamentChanged = ornamentChanged;
			notesEditingInfo.ornament = selectedOrnament;
			
			// The current comment text is passed even when commentChanged is false, whenever any
			// other group changed.
			notesEditingInfo.comment = txtComment.getText().toString();
			
			// This call is the only route by which the edits reach the song editor.
			SongEditingActivity.INSTANCE.setNotesEditingInfo(notesEditingInfo);
		}

		// Runs whether or not anything was sent.
		finish();
	}
}
