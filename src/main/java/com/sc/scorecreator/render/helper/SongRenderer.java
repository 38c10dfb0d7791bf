/*
 * Lays out the song's visible tracks as systems of UIMusicStaff views on the activity's absolute
 * layout, one system after another. It places TextView and EditText overlays for lyrics, chords,
 * dynamics, note comments, fingerings and plucks at positions taken from each staff's note render
 * positions. Staff index k in musicStaves belongs to system k / numOfTracks and track k %
 * numOfTracks, and staffColumnMeasureIndexs, filled during layout, maps each system to its first
 * measure so edits can re-lay only from the affected system. Taps become selection state, and
 * editing calls wrap changes in Command objects whose execute and undo callbacks come back here,
 * change the song model in place, update the selection and re-render, with undo and redo stacks
 * and optional autosave. Playback positions arrive through setPlayingNoteStops and a Handler that
 * moves a highlight bar and scrolls the view.
 */
package com.sc.scorecreator.render.helper;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.lyric.LyricChangeCommand;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.render.model.MeasureColumnRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.ui.VerticalPaddingTextView;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import android.view.ViewGroup;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.TwoLayerNoteStop;
import com.sc.scorecreator.command.chord.ChordChangeCommand;
import com.sc.scorecreator.command.note.AddGraceNoteStopCommand;
import com.sc.scorecreator.command.note.AddNoteStopsCommand;
import com.sc.scorecreator.command.note.AddSingleNotesCommand;
import com.sc.scorecreator.command.note.AddTonesToNoteStopsCommand;
import com.sc.scorecreator.command.note.AddTonesToSingleNoteCommand;
import com.sc.scorecreator.command.note.DeleteSingleNoteCommand;
import com.sc.scorecreator.command.note.ReplaceSingleNoteCommand;
import com.sc.scorecreator.command.note.ReplaceSingleNotesCommand;
import com.sc.scorecreator.model.music.Chord;
import com.sc.scorecreator.model.music.MeasureProperties;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.command.note.DeleteNoteStopsCommand;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.R;
import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.command.note.DeleteGraceNoteStopCommand;
import com.sc.scorecreator.command.song.SongChangeFormatCommand;
import com.sc.scorecreator.persistence.PersistenceProxy;
import com.sc.scorecreator.render.model.BeamingGroup;

/**
 * Holds one Song taken from the activity and edits it in place; overlay views are kept in maps
 * keyed by model objects, so later passes can find, move or remove the view belonging to a note
 * stop or single note instead of creating a second one.
 */
public class SongRenderer {

	/**
	 * Supplies the song, the shared staff list, the main layout that receives every overlay, the
	 * default staff positions and widths, and the scrolling calls.
	 */
	SongEditingActivity songEditingActivity;

	public final static float LYRIC_BOX_PADDING = 3.0f;
	

	/**
	 * Typefaces are fetched once in the constructor from MusicStaffFontFactory; only
	 * fontStaffBrace is assigned later, on each render() call.
	 */
	Typeface lyricFont;
	Typeface staffNameFont;
	Typeface commentFont;
	Typeface chordFont;
	Typeface dynamicFont;
	Typeface fingerNumberFont;
	Typeface fingerPluckFont;
	Typeface fontStaffBrace;
	
	public static final int MIN_CHORD_STAFF_DISTANCE = 7;
	
	//options
	float staffNameFontSize;
	/**
	 * Text sizes passed with COMPLEX_UNIT_DIP; render() resets them on every call, chordFontSize
	 * from the song format and the others to fixed values.
	 */
	float chordFontSize;
	float staffBraceFontSize;
	float measureLineNumberFontSize;
	float fingerFontSize;
	
	/**
	 * The same Song object the activity holds; commands and the execute and undo methods below
	 * change it directly.
	 */
	Song song;
	/**
	 * Index into musicStaves of the staff being edited, or -1 when nothing is selected;
	 * addNoteStops, copy and paste take the track as this value modulo the visible track count,
	 * for example 5 % 2 = track 1.
	 */
	int selectedStaffIndex;
	/**
	 * Set when a whole staff rather than a note stop is selected; its selected flag is cleared
	 * again at the start of the next tap.
	 */
	UIMusicStaff selectedStaff;
	/**
	 * Measure chosen by a tap that hit a measure area without a note stop; addNoteStops then
	 * inserts into this measure instead of choosing a position in the track.
	 */
	Measure selectedMeasure;
	/**
	 * Cached from the song during layout; chooses whether the measure number at the start of each
	 * system is shown as the stored index or one more.
	 */
	boolean hasPickupMeasure;

	/**
	 * Pixel height of one system: one staff height per track plus one LYRIC_BOX_HEIGHT for every
	 * lyric line beyond the first of each track; calculateStaffYPosition steps by this value from
	 * system to system.
	 */
	float systemHeight;
	
	//lyric editing
	boolean lyricEditing;
	/**
	 * Command built for the lyric box now being edited; null at the start of each editing session,
	 * so the first real change creates a new undo entry and later keystrokes update that same
	 * command.
	 */
	LyricChangeCommand cmdForEditingTextBox;
	/**
	 * Text the focused lyric box held when editing began, compared with each change to decide
	 * whether a command is needed.
	 */
	String editingTextBoxBeginEditingText;
	
	/**
	 * Visible track count captured by render(); staff indices are split into system and track with
	 * this value, so it must match the layout that produced musicStaves.
	 */
	int numOfTracks;
	
	/**
	 * Staff views shared with the activity and ordered system by system: with 3 tracks, staff 7 is
	 * system 2, track 1. Views beyond the current layout stay in the list but are detached and
	 * hidden.
	 */
	List<UIMusicStaff> musicStaves;
	/**
	 * Brace shown for the upper staff of a grand-clef pair, keyed by that staff and removed
	 * whenever the staff is re-laid.
	 */
	Map<UIMusicStaff, TextView> staffLabelBracesMapping;
	/**
	 * Instrument name label per staff; for a grand-clef pair only the upper staff has an entry.
	 */
	Map<UIMusicStaff, TextView> staffLabelNamesMapping;
	/**
	 * Lyric boxes currently placed on each staff, listed again for that staff on every lyric pass.
	 */
	Map<UIMusicStaff, List<EditText>> staffLyricBoxesMapping;
	/**
	 * Lyric boxes of a note stop, one per lyric line in line order; reused across passes so focus
	 * and listeners stay attached. lyricBoxNoteStopMapping is the reverse lookup used by the text
	 * listeners.
	 */
	Map<NoteStop, List<EditText>> noteStopLyricBoxMapping;
	Map<EditText, NoteStop> lyricBoxNoteStopMapping;
	/**
	 * Overlay labels keyed by note stop; each show pass moves an existing label, creates a missing
	 * one or removes one whose mark has been cleared.
	 */
	Map<NoteStop, TextView> noteStopChordLabelMapping;
	Map<NoteStop, TextView> noteStopDynamicsLabelMapping;
	Map<NoteStop, TextView> noteStopCommentLabelMapping;
	/**
	 * Finger and pluck labels are keyed by SingleNote, and only stops holding exactly one note get
	 * them.
	 */
	Map<SingleNote, TextView> noteStopFingerNumberLabelMapping;
	Map<SingleNote, TextView> noteStopFingerPluckLabelMapping;
	/**
	 * Entry k is the index of the first measure shown in system k; filled by
	 * renderFromColumnStaffIndex and read by getStaffColumnIndexContainingMeasureIndex to map a
	 * measure back to its system.
	 */
	List<Integer> staffColumnMeasureIndexs;
	/**
	 * True when the last tap landed left of the staff's first note stop, in the signature area.
	 */
	boolean tappedStaffSignature;
	
	/**
	 * Note stops now sounding, refilled in place by setPlayingNoteStops; the same list object
	 * serves as the lock in the synchronized blocks below.
	 */
	List<NoteStop> playingNoteStops;
	/**
	 * Current note stop selection in song order; most editing methods use its last element as the
	 * anchor, and the list object itself is handed to the staff views and the layout helper.
	 */
	List<NoteStop> selectedNoteStops;
	/**
	 * Chord whose single note is selected, and that note; set when a second tap on an already
	 * selected chord picks one of its notes.
	 */
	NoteStop noteStopContainSelectedSingleNote;
	SingleNote selectedSingleNote;
	int selectedSingleNoteIndex;

	/**
	 * Set when a tap after a full last measure selected the staff of the next system; addNoteStops
	 * passes it to AddNoteStopsCommand when nothing is selected.
	 */
	boolean trackSelectedAfterEnd;
	
	/**
	 * Grace note selection; selecting ordinary note stops clears it, and tapping a grace note
	 * clears selectedNoteStops.
	 */
	List<NoteStop> selectedGraceNoteStops;
	
	/**
	 * Undo stack, newest last. undoneCommands is the redo stack, emptied by any new command.
	 */
	List<Command> executedCommands;
	List<Command> undoneCommands;
	
	/**
	 * Clipboard shared by every renderer instance because it is static; it holds the selected
	 * NoteStop objects themselves, and copiedInstrument records the source track's instrument for
	 * the drum check on paste.
	 */
	private static List<NoteStop> copiedNoteStops;
	private static Instrument copiedInstrument;	
	
	/**
	 * A Handler built with no Looper argument is bound to the Looper of the thread that constructs
	 * the renderer, so setPlayingNoteStops may be called from the player while the mask and
	 * scrolling run on that thread.
	 */
	public Handler songPlayerHandler = new Handler() {
		@Override  
		public void handleMessage(Message msg) {  
			// Moves the highlight bar first; an empty playing list only skips the scroll.
			updateRenderStateForPlayingNoteStops();
			//scroll playing noteStop into screen
			if(playingNoteStops.size() > 0) {
				// Split-by-width mode scrolls to whole systems; the single long staff mode scrolls
				// to the note's x position.
				if(ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
					scrollToPlayingNoteStop(true);
				}
				else {
					scrollToPlayingNoteStop(false);
				}					
			}

		}  
	};	
	
	/**
	 * Narrow bar laid over the whole system at the playing note's x; added to the layout by
	 * preparePlayingSong and positioned by updateRenderStateForPlayingNoteStops.
	 */
	TextView lblPlayingMask;
	
	/**
	 * Set when a staff-touch tap found no note stop under the point and took the one after it;
	 * addNoteStops then inserts new stops before the selection instead of after it.
	 */
	boolean touchedBeforeSelectedNoteStop;
	/**
	 * Raised around programmatic setText calls so the lyric TextWatcher ignores them and records
	 * no command for text this class writes.
	 */
	boolean changeTextProgrammatically;
	
	public SongRenderer(SongEditingActivity songEditingActivity) {
		this.songEditingActivity = songEditingActivity;

		// Created only by the first instance; later instances keep the earlier clipboard contents.
		if(copiedNoteStops == null) {
			copiedNoteStops = new ArrayList<NoteStop>();
		}
				
		MusicStaffFontFactory fontFactory = MusicStaffFontFactory.getInstance();
		lyricFont = fontFactory.getTextFont(false, false);
		staffNameFont = fontFactory.getTextFont(false, false);
		commentFont = fontFactory.getTextFont(true, false);
		chordFont = fontFactory.getChordFont();
		dynamicFont = fontFactory.getDynamicFont();	
		fingerNumberFont = fontFactory.getFingerNumberFont();
		fingerPluckFont = fontFactory.getFingerPluckFont();
		
		// -1 marks that no staff is selected until the first tap.
		selectedStaffIndex = -1;
		
		// The song and the staff list come from the activity; the staff views get their layout
		// only when render() runs.
		song = songEditingActivity.getSong();
		musicStaves = songEditingActivity.getMusicStaves();
		staffLabelBracesMapping = new HashMap<UIMusicStaff, TextView>();
		staffLabelNamesMapping = new HashMap<UIMusicStaff, TextView>();
		staffLyricBoxesMapping = new HashMap<UIMusicStaff, List<EditText>>();
		noteStopLyricBoxMapping = new HashMap<NoteStop, List<EditText>>();
		lyricBoxNoteStopMapping = new HashMap<EditText, NoteStop>();
		noteStopChordLabelMapping = new HashMap<NoteStop, TextView>();
		noteStopDynamicsLabelMapping = new HashMap<NoteStop, TextView>();
		noteStopCommentLabelMapping = new HashMap<NoteStop, TextView>();
		noteStopFingerNumberLabelMapping = new HashMap<SingleNote, TextView>();
		noteStopFingerPluckLabelMapping = new HashMap<SingleNote, TextView>();
		staffColumnMeasureIndexs = new ArrayList<Integer>();
		playingNoteStops = new ArrayList<NoteStop>();
		selectedNoteStops = new ArrayList<NoteStop>();
		selectedGraceNoteStops = new ArrayList<NoteStop>();
		
		executedCommands = new ArrayList<Command>();
		undoneCommands = new ArrayList<Command>();
		
		// Hidden until playback positions it.
		lblPlayingMask = new TextView(ApplicationData.appContext);
		lblPlayingMask.setBackgroundColor(Color.parseColor("#60ffa500"));
		lblPlayingMask.setVisibility(View.GONE);
	}
	
	

	/**
	 * Turns a tap at touchPoint on staff staffIndex into selection state and returns the index of
	 * the staff now selected, or -1 when the tap lies outside the staff. Checks run in order: the
	 * waiting placeholder measure, a single note inside an already selected chord, a note stop
	 * under or after the point, a measure area, and finally the whole staff or the position after
	 * the track's last note. The selection lists and single-note fields are replaced, then pushed
	 * to every staff view.
	 */
	public int getStaffIndexToBeEdited(int staffIndex, PointF touchPoint, boolean multipleSelect, int layer, int noteEntryMode) {
		// The previous staff is deselected first, and selectedStaff, selectedMeasure and
		// trackSelectedAfterEnd are reset so no earlier choice survives this tap.
		if(selectedStaff != null) {
			selectedStaff.invalidate();
			selectedStaff.setStaffSelected(false);
		}
		selectedStaff = null;
		selectedMeasure = null;
		trackSelectedAfterEnd = false;
		// staffIndex must be a valid index into musicStaves.
		UIMusicStaff selStaff = musicStaves.get(staffIndex);

		// Tapping the placeholder measure drawn after the staff's last measure selects it and
		// hands the activity a new Measure built from that last measure, which
		// executeAddNoteStopsCommand later uses for the properties of an appended measure; the
		// note selection is left untouched.
		if(selStaff.isDrawWaitingMeasure() && selStaff.checkWaitingMeasureSelected(touchPoint)) {
			selStaff.setWaitingMeasureSelected(true);
			songEditingActivity.setWaitingMeasure(new Measure(selStaff.getMeasures().get(selStaff.getMeasures().size() - 1)));
			selStaff.invalidate();
			return staffIndex;
		}
		// Any other tap drops the waiting measure.
		songEditingActivity.setWaitingMeasure(null);
		selStaff.setWaitingMeasureSelected(false);
		
		// False for a staff with no note stops; otherwise true when the tap lies left of the first
		// note stop's x, which later makes the search for the track's last note be skipped.
		tappedStaffSignature = (selStaff.getNoteStops().size() > 0 && touchPoint.x < selStaff.getXForNoteStop(selStaff.getNoteStops().get(0)));
		
		selStaff.setStaffSelected(false);
		boolean singleNoteTouch = false;
		// Staff-touch entry on a pitched staff places single notes by height, so the render-area
		// test below is called with true for this case and false otherwise.
		if(noteEntryMode == ApplicationData.NOTE_ENTRY_MODE_STAFF_TOUCH && selStaff.getStaffClef() != Clef.NEUTRAL) {
			singleNoteTouch = true;
		}
		
		//if touch point is outside the staff, do nothing
		if((!singleNoteTouch && !selStaff.checkPointInsideRenderArea(touchPoint, false)) || (singleNoteTouch &&!selStaff.checkPointInsideRenderArea(touchPoint, true))) {
			// Outside the tested area nothing changes except the deselection done above.
			return -1;
		}
		
		// Reset for every tap; only the staff-touch fallback below sets it.
		touchedBeforeSelectedNoteStop = false;
		//choose the noteStop to be selected
		NoteStop tappedNoteStop = null;			
		
		boolean implicitSelection = (noteEntryMode == ApplicationData.NOTE_ENTRY_MODE_STAFF_TOUCH);
		// In keyboard entry the third argument is true; the lookup is limited to the given layer.
		tappedNoteStop = selStaff.getNoteStopAtPoint(touchPoint, layer, noteEntryMode == ApplicationData.NOTE_ENTRY_MODE_KEYBOARD);

		// Staff-touch taps between notes select the next note stop to the right and remember that
		// new notes belong before it.
		if(tappedNoteStop == null && implicitSelection) {
			tappedNoteStop = selStaff.getNoteStopAfterPoint(touchPoint, layer);
			if(tappedNoteStop != null) {
				touchedBeforeSelectedNoteStop = true;
			}
		}
		
		boolean selectedSingleNoteTouch = false;

		// Saved so a tap beside the chord's note column can keep the single-note selection.
		SingleNote oldSelectedSingleNote = selectedSingleNote;
		NoteStop oldNoteStopContainSelectedSingleNote = noteStopContainSelectedSingleNote;
		selectedSingleNote = null;
		noteStopContainSelectedSingleNote = null;

		// Entering single-note selection needs a plain tap, a non-grace chord of two or more
		// notes, and that chord already being the only selected stop or the chord holding the
		// selected single note, so the first tap selects the chord and a second tap picks one of
		// its notes.
		if(
			!multipleSelect
			&& tappedNoteStop != null
			&& !tappedNoteStop.isGraceNote()
			&& tappedNoteStop == (selectedNoteStops.size() == 1 ? selectedNoteStops.get(0) : oldNoteStopContainSelectedSingleNote)
			&& tappedNoteStop.getNotes().size() > 1) {

			//first select note stop 
			if(singleNoteTouch) {
				//if touch point is within the x range of the note first then can enter the single note selection
				float singleNoteX = selStaff.getXForNoteStop(tappedNoteStop);
				// Horizontal offset of the tap from the chord's x; only taps from the note's x up
				// to the range width to its right count as touching a note.
				float xToSingleNote = touchPoint.x - singleNoteX;
				// Example: density 2 and a quarter-note space of 40 give max(24, 20) = 24 px, so a
				// tap 10 px right of the chord hits its notes and one 30 px right does not.
				float singleNoteRange = Math.max(12 * ApplicationData.density, song.getSongFormat().getQuarterNoteSpace() / 2.0f);
				if(xToSingleNote >= 0 && xToSingleNote < singleNoteRange) {
					selectedSingleNoteTouch = true;
				}
			}
			else {
				// Without staff-touch entry any second tap on the chord picks a note.
				selectedSingleNoteTouch = true;
			}
			
			if(selectedSingleNoteTouch) {
				// Index from the tap's height; results outside 0 to 28 leave tappedNoteStop set,
				// so the chord is simply selected again.
				int singleNoteIndex = selStaff.getSelectedSingleNoteIndex(touchPoint, layer);
				
				//if can enter single note selection
				if(singleNoteIndex >= 0 && singleNoteIndex < 29) {
					// The chord note nearest that index becomes the selection; tappedNoteStop is
					// cleared so the note-stop selection below is skipped.
					selectedSingleNote = tappedNoteStop.getSingleNoteNearestWithIndex(singleNoteIndex);
					noteStopContainSelectedSingleNote = tappedNoteStop;
					tappedNoteStop = null;
				}
			}
			else {
				// A tap beside the chord but not on its notes keeps the previous single-note
				// selection and selects no note stop.
				selectedSingleNote = oldSelectedSingleNote;
				noteStopContainSelectedSingleNote = oldNoteStopContainSelectedSingleNote;
				tappedNoteStop = null;
			}
		}
		
		// No stop and no single note: the tap selects a measure, a staff, or the position after
		// the track's last note.
		if(tappedNoteStop == null && selectedSingleNote == null) {
			// Uses the true variant of the area test; taps outside it end with no staff selected.
			if(selStaff.checkPointInsideRenderArea(touchPoint, true)) {				
				//check if measure selected
				selectedMeasure = selStaff.getMeasureAtPoint(touchPoint);
				// A measure under the point is selected along with its staff index, while
				// selectedStaff stays null.
				if(selectedMeasure != null) {
					selectedStaffIndex = staffIndex;
				} 
				else {
					//if selected after the last staff note
					if(staffIndex < song.getVisibleTracks().size()) {
						// On the first system the tapped staff itself is selected.
						selectedStaffIndex = staffIndex;
						selectedStaff = selStaff;
					} else {
						// On later systems the track is staffIndex modulo the visible track count;
						// the search below walks the track's measures from the last one back to
						// find where new notes should go.
						int trackIndex = staffIndex % song.getVisibleTracks().size();
						int foundStaffIndex = -1;
						NoteTrack track = song.getVisibleTracks().get(trackIndex);
						//if song has measures, select after the last sound measure except when tapped staff signature
						if(!tappedStaffSignature && track.getMeasures().size() > 0) {
							// Measures with no note stops in the tapped layer are passed over, so
							// the scan stops at the last measure that has notes in that layer.
							for(int k = track.getMeasures().size() - 1; k >= 0; k--) {
								Measure m = track.getMeasures().get(k);
								// System holding the measure, then its staff for this track: with
								// 2 tracks, system 3 and track 1 give staff 7.
								int colIndex = getStaffColumnIndexContainingMeasureIndex(song.getMeasureIndex(m));
								int musicStaffRenderInfoIndex = colIndex * song.getVisibleTracks().size() + trackIndex;
								MusicStaffRenderInfo info = musicStaves.get(musicStaffRenderInfoIndex).getMusicStaffRenderInfo();
								
								if((layer == 1 && m.getNoteStops().size() > 0) || (layer == 2 && m.getNoteStops2().size() > 0)) {
									// The ternary binds last, so this is true only when the
									// measure is the last one rendered on its staff and is full in
									// this layer; then the next position is the start of the next
									// system's staff, if that staff exists.
									if(info != null && getMeasureIndexWithinStaffRenderInfo(m, info) == info.getMeasureRenderInfos().size() - 1 ? m.isMeasureFullBeatsInLayer(layer) : false) {
										// Next system exists: select its staff for this track and
										// flag the tap as after the end, so added notes start a
										// new measure.
										if(musicStaffRenderInfoIndex + song.getVisibleTracks().size() < musicStaves.size()) {
											foundStaffIndex = musicStaffRenderInfoIndex + song.getVisibleTracks().size();
											selectedStaff = musicStaves.get(foundStaffIndex);
											trackSelectedAfterEnd = true;
										}
										else {
											// No next system: the measure's last note stop is
											// selected, so added notes follow it.
											foundStaffIndex = musicStaffRenderInfoIndex;
											tappedNoteStop = layer == 1 ? m.getNoteStops().get(m.getNoteStops().size() - 1) : m.getNoteStops2().get(m.getNoteStops2().size() - 1);
										}
										break;
									}
									else {
										// The measure is not full or not last on its staff: its
										// last note stop is selected so added notes continue that
										// measure.
										foundStaffIndex = musicStaffRenderInfoIndex;
										tappedNoteStop = layer == 1 ? m.getNoteStops().get(m.getNoteStops().size() - 1) : m.getNoteStops2().get(m.getNoteStops2().size() - 1);
										
										break;
									}
								} 
							}						
						}

						//selected track for the case it has no measures or select after the last sound measure
						if(foundStaffIndex == -1) {
							// No measure with notes in this layer, or the signature was tapped:
							// the track's staff on the first system is selected.
							selectedStaffIndex = trackIndex;
							selectedStaff = musicStaves.get(selectedStaffIndex);
						}
						else {
							selectedStaffIndex = foundStaffIndex;
						}
					}
				
					// Only whole-staff selections set the staff's selected flag.
					if(selectedStaff != null) {
						selectedStaff.setStaffSelected(true);
					}
				}
			}
			else {
				// Outside the true-variant area on this path no staff is selected.
				selectedStaffIndex = -1;
			}
		} 
		else {
			// A stop or single note was found on the tapped staff.
			selectedStaffIndex = staffIndex;
		}
		
		if(tappedNoteStop != null) {
			// Grace notes are selected alone and clear the ordinary note selection.
			if(tappedNoteStop.isGraceNote()) {
				selectedGraceNoteStops.clear();
				selectedGraceNoteStops.add(tappedNoteStop);
				selectedNoteStops.clear();
			}
			else {
				// Multi-select extends from the first selected stop to the tapped one, but only
				// within one track and one layer; otherwise the tapped stop starts a new
				// selection.
				if(multipleSelect && selectedNoteStops.size() > 0) {
					NoteStop firstNoteStop = selectedNoteStops.get(0);
					int startTrackIndex = song.getTrackIndexContainingNoteStop(firstNoteStop, true);
					int endTrackIndex = song.getTrackIndexContainingNoteStop(tappedNoteStop, true);
					

					if(startTrackIndex != endTrackIndex) {
						selectedNoteStops.clear();
						selectedNoteStops.add(tappedNoteStop);
					}
					else if(firstNoteStop.getLayer() != tappedNoteStop.getLayer()) {
						selectedNoteStops.clear();
						selectedNoteStops.add(tappedNoteStop);						
					}
					else {
						selectedNoteStops.clear();
						// Every stop of that track from the first selected stop through the tapped
						// one, in song order.
						List<NoteStop> newNoteStops = song.getAllNoteStopsFromNoteStopToNoteStop(firstNoteStop, tappedNoteStop, endTrackIndex, true);
						selectedNoteStops.addAll(newNoteStops);
					}
				}
				else {
					selectedNoteStops.clear();
					selectedNoteStops.add(tappedNoteStop);
				}
				// Selecting ordinary stops drops any grace selection.
				selectedGraceNoteStops.clear();
			}
			// A new selection clears the playing list.
			if(playingNoteStops.size() > 0) {
				playingNoteStops.clear();
			}
		} 
		else {
			// No stop selected: the note selection is emptied while any grace selection is kept.
			selectedNoteStops.clear();
		}
		
		// Pushes the measure, single note, stop and grace selections into every staff view.
		updateRenderStateForSelectedStaff();
		// selectedStaff ends as the staff at the returned index whenever one is selected,
		// replacing any value set above.
		if(selectedStaffIndex != -1) {
			selectedStaff = musicStaves.get(selectedStaffIndex);
		}
		return selectedStaffIndex;
	}
	
	/**
	 * Position of m among the staff's rendered measures by reference comparison, or -1 when the
	 * staff does not show it.
	 */
	private int getMeasureIndexWithinStaffRenderInfo(Measure m, MusicStaffRenderInfo info) {
		for(int i = 0; i < info.getMeasureRenderInfos().size(); i++) {
			MeasureRenderInfo renderInfo = info.getMeasureRenderInfos().get(i);
			if(m == renderInfo.getMeasure()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Full rebuild: resets text sizes, removes every overlay view and clears the maps, clears the
	 * system-to-measure table and the selection and playing lists, then lays out from the first
	 * system. Every lyric box, chord, dynamics, comment, finger and pluck view is created again on
	 * this pass.
	 */
	public void render() {
		lyricEditing = song.hasLyrics();
		numOfTracks = song.getVisibleTracks().size();
		// Fixed dip sizes; only the chord size follows the song format.
		staffNameFontSize = 11;
		chordFontSize = song.getSongFormat().getChordFontSize();
		fontStaffBrace = MusicStaffFontFactory.getInstance().getStaffFont();
		staffBraceFontSize = 38;
		measureLineNumberFontSize = 11;
		fingerFontSize = 9;
		
		for(TextView v : staffLabelBracesMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		staffLabelBracesMapping.clear();
		for(TextView v : staffLabelNamesMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		staffLabelNamesMapping.clear();
		// Lyric box views are detached through noteStopLyricBoxMapping just below, so this
		// per-staff map only needs clearing.
		staffLyricBoxesMapping.clear();
		for(List<EditText> boxes : noteStopLyricBoxMapping.values()) {
			for(EditText box : boxes) {
				songEditingActivity.getMainLayout().removeView(box);
			}
		}
		noteStopLyricBoxMapping.clear();
		for(TextView v : noteStopChordLabelMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		noteStopChordLabelMapping.clear();
		for(TextView v : noteStopDynamicsLabelMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		noteStopDynamicsLabelMapping.clear();	
		for(TextView v : noteStopCommentLabelMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		noteStopCommentLabelMapping.clear();	
		for(TextView v : noteStopFingerNumberLabelMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		noteStopFingerNumberLabelMapping.clear();
		for(TextView v : noteStopFingerPluckLabelMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		noteStopFingerPluckLabelMapping.clear();

		// Replaced with a new map rather than cleared; the text listeners read this field at call
		// time, so they see the new map.
		lyricBoxNoteStopMapping = new HashMap<EditText, NoteStop>();
		// Cleared so system start measures are recomputed from measure 0.
		staffColumnMeasureIndexs.clear();
		// Selection and playing lists are emptied in place, keeping the list objects the staff
		// views already hold.
		selectedNoteStops.clear();
		playingNoteStops.clear();
		
		// Starting at system 0 makes renderFromColumnStaffIndex detach and re-lay every staff.
		renderFromColumnStaffIndex(0);
	}	
	
	/**
	 * Lighter re-layout used after deletions: only braces, name labels and the system table are
	 * reset; lyric, chord and other overlays stay in their maps and are moved or reused by the
	 * layout pass.
	 */
	public void refreshLayout() {
		for(TextView v : staffLabelBracesMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		staffLabelBracesMapping.clear();
		for(TextView v : staffLabelNamesMapping.values()) {
			songEditingActivity.getMainLayout().removeView(v);
		}
		staffLabelNamesMapping.clear();
		staffColumnMeasureIndexs.clear();
		renderFromColumnStaffIndex(0);
	}

    /**
     * Layout helper built on each renderFromColumnStaffIndex call and kept so
     * updateRenderStateForSelectedStaff can pass it to the staves' waiting-measure update.
     */
    MusicStaffCalculationHelper staffCalHelper; // flag that is updated on rendering

    /**
     * Renders the staves starting at the given staff column.
     */
    public void renderFromColumnStaffIndex(int columnStaffIndex){
        // First staff of the starting system: with 3 tracks, system 2 starts at staff 6.
        int firstStaffIndex = columnStaffIndex * numOfTracks;
        /**Remove the UIMusicStaff view component in the android UI that are no longer used*/
        for(int i = firstStaffIndex; i< musicStaves.size(); i++){
            // Every staff from that point on is hidden and detached, and its brace and name label
            // removed; staves still needed are attached again below, so all later systems are
            // rebuilt.
            UIMusicStaff staff = musicStaves.get(i);
            staff.setVisibility(View.GONE);
            songEditingActivity.getMainLayout().removeView(staff);

            TextView staffLabelBrace = staffLabelBracesMapping.get(staff);
            if(staffLabelBrace!=null){
                songEditingActivity.getMainLayout().removeView(staffLabelBrace);
                staffLabelBracesMapping.remove(staff);
            }
            TextView staffLabelName = staffLabelNamesMapping.get(staff);
            if(staffLabelName!=null){
                songEditingActivity.getMainLayout().removeView(staffLabelName);
                staffLabelNamesMapping.remove(staff);
            }
        }

        // Measure that starts the system, taken from the previous layout; 0 when the table has no
        // entry for it, as after render() clears it.
        int firstMeasure = 0;
        if (columnStaffIndex < staffColumnMeasureIndexs.size()) {
            firstMeasure = staffColumnMeasureIndexs.get(columnStaffIndex);
        }

        final int staffMarginLeft = songEditingActivity.getDefaultFirstStaffX();
        final int staffMarginLeftNormal = songEditingActivity.getDefaultNormalStaffX();

        final int firstStaffWidth;
        // In split-by-width mode the first system uses the first-staff width and later ones the
        // normal width; otherwise one very wide staff of 15000 or 30000 dp is used, the smaller on
        // low-RAM devices, and the layout runs horizontally.
        if (ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
            firstStaffWidth = (columnStaffIndex == 0)
                    ? songEditingActivity.getDefaultFirstStaffWidth() : songEditingActivity.getDefaultNormalStaffWidth();
        }
        else {
            float staffWidh = ApplicationData.isLowRAM ? 15000 : 30000;
            firstStaffWidth = (int) (staffWidh * ApplicationData.density);
        }




        final int staffWidthNormal = songEditingActivity.getDefaultNormalStaffWidth();

        // Recomputed on each pass because lyric line counts may have changed since the last one.
        systemHeight = numOfTracks * song.getSongFormat().getStaffHeight() * ApplicationData.density;
        // add lyrics height
        for (int trackIndex = 0; trackIndex < numOfTracks; trackIndex++) {
            int numLyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, true);

            // Example: staff height 80 at density 2 with 2 tracks gives 320 px; a first track with
            // 3 lyric lines adds 2 * LYRIC_BOX_HEIGHT.
            systemHeight += (numLyricLines > 1) ? (numLyricLines-1)*SongEditingActivity.LYRIC_BOX_HEIGHT : 0;
        }

        // Quarter-note spacing converted to pixels for the layout helper.
        float quarterNoteSpace = song.getSongFormat().getQuarterNoteSpace() * ApplicationData.density;

        // Note glyph widths at the song's staff size, used by the helper to reserve space.
        float wholeNoteWidth = MusicStaffFontFactory.getInstance().getWholeNoteCharWidthOfFontSize(
                song.getSongFormat().getStaffSize());
        float normalNoteWidth = MusicStaffFontFactory.getInstance().getNormalNoteCharWidthOfFontSize(
                song.getSongFormat().getStaffSize());

        // The helper receives the selection and playing lists themselves and lays out measures
        // from firstMeasure onward.
        staffCalHelper = new MusicStaffCalculationHelper(false, song,
                firstStaffWidth, staffWidthNormal,
                wholeNoteWidth, normalNoteWidth, firstMeasure, quarterNoteSpace,
                selectedNoteStops, selectedGraceNoteStops, playingNoteStops);

        /** Calculate the layout of staff in the list, i.e. positions of objects (including note, rest, etc)*/
        List<List<MeasureColumnRenderInfo>> systems = staffCalHelper.calculateStaffColumnRenderInfosByWidth();
        // Stores the first measure of each computed system from columnStaffIndex on, overwriting
        // stale entries: systems of 4 and 3 measures laid out from system 1 at measure 5 set
        // entries 1 and 2 to 5 and 9.
        Iterator<List<MeasureColumnRenderInfo>> iterator = systems.iterator();
        int column = columnStaffIndex;
        while(iterator.hasNext()){
            List<MeasureColumnRenderInfo> list = iterator.next();
            if(column < staffColumnMeasureIndexs.size()) {
                staffColumnMeasureIndexs.remove(column);
            }
            staffColumnMeasureIndexs.add(column, firstMeasure);
            column++;
            firstMeasure += list.size();
        }

        // At least one system is rendered: with no measures and system 0, numCols becomes 1,
        // giving empty staves to tap on.
        int numCols = systems.size();
        if ( (numCols + columnStaffIndex) < 1 ) {
            numCols = 1 - columnStaffIndex;
        }
        hasPickupMeasure = song.hasPickupMeasure();
        /** for each staff (i.e. row in layout), prepare data (based on the result of calculateStaffColumnRenderInfos()) for rendering*/
        for(int j=0; j<numCols; j++){
            // Turns the system's measure columns into one row per track: row i lists track i's
            // measures across the system.
            List<List<MeasureRenderInfo>> measureRenderInfoRows = new ArrayList<List<MeasureRenderInfo>>();
            if (j < systems.size()) {
                List<MeasureColumnRenderInfo> measureColumnRenderInfos = systems.get(j);
                for(MeasureColumnRenderInfo measureColumnRenderInfo: measureColumnRenderInfos){
                    List<MeasureRenderInfo> measureRenderInfoColumn = measureColumnRenderInfo.getMeasureRenderInfoColumn();
                    for(int i=0;i<measureRenderInfoColumn.size();i++){
                        if(i >= measureRenderInfoRows.size()){
                            measureRenderInfoRows.add(i, new ArrayList<MeasureRenderInfo>());
                        }
                        measureRenderInfoRows.get(i).add(measureRenderInfoColumn.get(i));
                    }
                }
            }


            // First measure index of this system for the measure number; -1 when unknown.
            int measureStartIndex = -1;
            if (j+columnStaffIndex < staffColumnMeasureIndexs.size())
                measureStartIndex = staffColumnMeasureIndexs.get(j+columnStaffIndex);

            List<MusicStaffRenderInfo> staffRenderInfoList = new ArrayList<MusicStaffRenderInfo>();
            if (j < systems.size()) {
                int firstStaffIndexInRow = firstStaffIndex + j * numOfTracks;
                // Only staves of system 0 have indices below numOfTracks and get the first-staff
                // width and margin.
                boolean isFirstStaffInRow = firstStaffIndexInRow < numOfTracks;
                boolean isLastRow = (j == (numCols-1));
                // One render info per track, holding that track's measures in this system.
                for(int i=0; i<numOfTracks; i++){
                    MusicStaffRenderInfo staffRenderInfo = new MusicStaffRenderInfo();
                    staffRenderInfoList.add(staffRenderInfo);
                    staffRenderInfo.setMeasureRenderInfos(measureRenderInfoRows.get(i));
                }

                // Every system but the last is stretched to fill its width minus the right margin;
                // the last keeps its natural spacing.
                if ( !isLastRow ) {
                    int staffWidth = isFirstStaffInRow ? firstStaffWidth : staffWidthNormal;
                    staffWidth -= SongEditingActivity.STAFF_MARGIN_RIGHT;
                    MusicStaffColumnRenderHelper.alignJustifiedStaffRenderInfos(staffRenderInfoList, staffWidth);
                }
            }

            // set staff properties
            for(int i=0; i<numOfTracks; i++){
                // Global staff index of track i in system j.
                int indexStaff = firstStaffIndex + j*numOfTracks + i;
                // staff in the first column
                boolean isFirstStaffInRow = (indexStaff < numOfTracks);
                // last row
                boolean isLastRow = (j == numCols - 1);
                // Staves are created when the layout needs more systems than exist; the get below
                // reads index indexStaff, so the new staff must land there.
                if (indexStaff >= musicStaves.size()) {
                    // create the staff bars and set its properties
                    songEditingActivity.addNewMusicStaff(isFirstStaffInRow).setName("staff" + indexStaff);
                }
                final UIMusicStaff staff = musicStaves.get(indexStaff);

                // Attaches again the staves detached at the top of this method.
                if (staff.getVisibility() != View.VISIBLE) {
                    staff.setVisibility(View.VISIBLE);
                    songEditingActivity.getMainLayout().addView(staff);
                }
                // set position of the new staff
                AbsoluteLayout.LayoutParams staffLayoutParams = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();

                // Position and height come from the staff's system and track, including extra
                // lyric lines.
                staffLayoutParams.x = isFirstStaffInRow ? staffMarginLeft : staffMarginLeftNormal;
                staffLayoutParams.y = calculateStaffYPosition(indexStaff);
                staffLayoutParams.height = calculateStaffHeight(indexStaff);
                // Fixed width in split mode; otherwise the staff grows in 1000 dp steps and its
                // width is left to the staff view.
                if (ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
                    staffLayoutParams.width = isFirstStaffInRow ? firstStaffWidth : staffWidthNormal;
                } else {
                    int defaultStaffWidthIncrementalStep = (int)(1000.0f * ApplicationData.density);
                    staff.setWidthIncrementalStep(defaultStaffWidthIncrementalStep);
                }

                staff.setFirstStaff(isFirstStaffInRow);
                staff.setLastStaff(isLastRow);

                // An empty first system still shows the time signature when the song has a pickup.
                staff.setShowTimeSignatureForEmptyFirstStaff(isFirstStaffInRow && song.getPickUpTimeSignature() != null);

                NoteTrack track = (NoteTrack) song.getVisibleTracks().get(i);
                staff.setTrack(track);
                staff.setInstrument(track.getInstrument());
                staff.setStaffClef(track.getClef());
                staff.setTimeSignature(song.getTimeSignature());
                staff.setTone(track.getTone());

                // Stays null for the padding system created when there are no measures.
                MusicStaffRenderInfo staffRenderInfo = null;
                if(j < systems.size()) {
                    staffRenderInfo = staffRenderInfoList.get(i);
                    // Measure number only on the top staff: a stored start index of 4 shows 5, or
                    // 4 when the song has a pickup measure counted as measure 0.
                    if (i == 0) {
                        // set measure line number
                        staff.setMeasureLineNumber( hasPickupMeasure ? measureStartIndex : measureStartIndex+1);
                    } else {
                        staff.setMeasureLineNumber(-1);
                    }

                    // Looks at the last real note stop in the system's final measure and records
                    // whether the stop after it in the song, possibly on the next system, is
                    // slurred; entries without a note stop are skipped and the first real one ends
                    // the scan.
                    boolean isLastNoteStopOpenSlurred = false;
                    MeasureRenderInfo lastMeasure = (MeasureRenderInfo) staffRenderInfo.getMeasureRenderInfos().get(
                            staffRenderInfo.getMeasureRenderInfos().size() - 1);
                    for (int k = lastMeasure.getNoteStopRenderInfos().size()-1; k >= 0 ; k--) {

                        NoteStopRenderInfo noteStopRenderInfo = (NoteStopRenderInfo) lastMeasure.getNoteStopRenderInfos().get(k);
                        if (noteStopRenderInfo.getNoteStop() == null)
                            continue;

                        NoteStop noteStop = song.getNoteStopAfterNoteStop(noteStopRenderInfo.getNoteStop());
                        if (noteStop != null) {
                            isLastNoteStopOpenSlurred = noteStop.isSlurred();
                        }
                        break;
                    }
                    staffRenderInfo.setLastNoteStopLayer1OpenSlurred(isLastNoteStopOpenSlurred);

                    // Same check for layer 2.
                    isLastNoteStopOpenSlurred = false;
                    for (int k = lastMeasure.getNoteStopRenderInfos2().size()-1; k >= 0 ; k--) {

                        NoteStopRenderInfo noteStopRenderInfo = (NoteStopRenderInfo) lastMeasure.getNoteStopRenderInfos2().get(k);
                        if (noteStopRenderInfo.getNoteStop() == null)
                            continue;

                        NoteStop noteStop = song.getNoteStopAfterNoteStop(noteStopRenderInfo.getNoteStop());
                        if (noteStop != null) {
                            isLastNoteStopOpenSlurred = noteStop.isSlurred();
                        }
                        break;
                    }
                    staffRenderInfo.setLastNoteStopLayer2OpenSlurred(isLastNoteStopOpenSlurred);
                }

                staff.setSongFormat(song.getSongFormat());
                staff.setMusicStaffRenderInfo(staffRenderInfo);

                // Staves connect to their neighbours in the system; the top one has no upper link
                // and the bottom one no lower link.
                staff.setDrawAboveStaffConnector(i > 0);
                staff.setDrawBelowStaffConnector(i < numOfTracks - 1);
                staff.setDrawBelowBarLineConnector(false);
                staff.setDrawAboveBarLineConnector(false);

                // For a grand-clef instrument, a non-accompaniment track followed by an
                // accompaniment track gets a bar-line link below, and an accompaniment track
                // preceded by such a track gets one above.
                if (MusicInstruments.useGrandClef(track.getInstrument())) {
                    if ( !track.isAccompany()) {
                        if ( (i < numOfTracks - 1) && ((NoteTrack) song.getVisibleTracks().get(i+1)).isAccompany()) {
                            staff.setDrawBelowBarLineConnector(true);
                        }
                    }
                    else {  // this is accompany track
                        if ( i > 0 ) {
                            NoteTrack prevTrack = (NoteTrack) song.getVisibleTracks().get(i-1);
                            if (MusicInstruments.useGrandClef(prevTrack.getInstrument()) && !prevTrack.isAccompany()) {
                                staff.setDrawAboveBarLineConnector(true);
                            }
                        }
                    }
                }

                // Refreshes the placeholder measure drawn after the staff's notes, using the
                // current selection and this pass's helper.
                staff.updateWaitingMeasure(selectedNoteStops, staffCalHelper);

                staff.setVisibility(View.VISIBLE);
                staff.invalidate();
            }

            // set staff label properties
            for(int i=0; i<numOfTracks; i++){
                // Labels are placed in a second loop, after every staff of the system has its
                // layout y.
                int indexStaff = firstStaffIndex + j*numOfTracks + i;
                boolean isFirstStaffInRow = (indexStaff < numOfTracks);
                UIMusicStaff staff = musicStaves.get(indexStaff);

                NoteTrack track = (NoteTrack) song.getVisibleTracks().get(i);
                NoteTrack trackAccompaniment = i < numOfTracks-1
                        ? (NoteTrack) song.getVisibleTracks().get(i+1) : null;
                // A brace pair needs a grand-clef melody track directly followed by an
                // accompaniment track of the same instrument.
                if (MusicInstruments.useGrandClef(track.getInstrument())
                        && !track.isAccompany() && trackAccompaniment != null
                        && trackAccompaniment.getInstrument() == track.getInstrument()
                        && trackAccompaniment.isAccompany() ) {
                    // Example: staff height 80 at density 2 gives a 320 px pair and a 160 px brace
                    // text height; a first track with 3 lyric lines adds 2 * LYRIC_BOX_HEIGHT to
                    // both.
                    int heightOfTwoTracks =
                            (int)(song.getSongFormat().getStaffHeight() * 2.0f * ApplicationData.density);
                    int heightOfStaffBraceText = (int) (song.getSongFormat().getStaffHeight() * ApplicationData.density);

                    // Same value as i here; only the upper track's lyric lines are added.
                    int trackIndex = indexStaff % numOfTracks;
                    // add lyrics height
                    int numLyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, true);
                    if (numLyricLines > 1) {
                        heightOfTwoTracks += (numLyricLines-1)*SongEditingActivity.LYRIC_BOX_HEIGHT;
                        heightOfStaffBraceText += (numLyricLines-1)*SongEditingActivity.LYRIC_BOX_HEIGHT;
                    }

                    // create the staff label and set its properties
                    if(!staffLabelBracesMapping.containsKey(staff)){
                        // Created only when missing; staves re-laid in this pass had their braces
                        // removed at the start, so those get new ones at their new positions.
                        VerticalPaddingTextView staffBrace = new VerticalPaddingTextView(ApplicationData.appContext);

                        // set position of the staff label
                        int left = song.isShowTrackNames()
                                ? (isFirstStaffInRow ? SongEditingActivity.FIRST_STAFF_NAME_WIDTH : SongEditingActivity.NORMAL_STAFF_NAME_WIDTH)
                                : SongEditingActivity.STAFF_X - SongEditingActivity.STAFF_BRACE_WIDTH;
                        // Aligned with the top of the upper staff, 18 dp wide and as tall as both
                        // staves.
                        int y = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;
                        AbsoluteLayout.LayoutParams lParam =  new AbsoluteLayout.LayoutParams(
                                (int) (18.0f*ApplicationData.density), heightOfTwoTracks,
                                left, y);

                        // The brace glyph is chosen by the font factory for the computed text
                        // height.
                        staffBrace.setText(
                                "" + MusicStaffFontFactory.getInstance().getStaffBraceAscii(
                                        heightOfStaffBraceText));

                        staffBrace.setTypeface(fontStaffBrace);
                        staffBrace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffBraceFontSize);
                        staffBrace.setTextColor(Color.BLACK);
                        // Negative top padding: for a pair height of 320 the helper returns -160.
                        staffBrace.paddingTop = calculateBracePaddingTop(song.getSongFormat().getStaffHeight(), heightOfTwoTracks);

                        // add it into layout
                        songEditingActivity.getMainLayout().addView(staffBrace, lParam);
                        staffLabelBracesMapping.put(staff, staffBrace);
                    }
                    // The pair gets one name label, centred on the two staves together.
                    if (song.isShowTrackNames() && !staffLabelNamesMapping.containsKey(staff)) {
                        TextView staffLabel = new TextView(ApplicationData.appContext);
                        staffLabel.setTypeface(staffNameFont);
                        int top = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y
                                + (heightOfTwoTracks / 2) - (SongEditingActivity.INSTRUMENT_NAME_HEIGHT / 2);
                        // set position of the staff label
                        int labelWidth = isFirstStaffInRow ?
                                SongEditingActivity.FIRST_STAFF_NAME_WIDTH : SongEditingActivity.NORMAL_STAFF_NAME_WIDTH;
                        final AbsoluteLayout.LayoutParams labelParams = new AbsoluteLayout.LayoutParams(labelWidth,
                                SongEditingActivity.INSTRUMENT_NAME_HEIGHT, 0, top);
                        // Full instrument name on the first system, the abbreviation on later
                        // ones.
                        staffLabel.setText(isFirstStaffInRow ?
                                        MusicInstruments.getInstrumentName(track.getInstrument()) :
                                        MusicInstruments.getInstrumentAbbreviatedName(track.getInstrument()));
                        staffLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffNameFontSize);
                        staffLabel.setTextColor(Color.BLACK);
                        staffLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                        // add it into layout
                        songEditingActivity.getMainLayout().addView(staffLabel, labelParams);
                        staffLabelNamesMapping.put(staff, staffLabel);
                    }

                    // Together with the loop's own increment this moves past the accompaniment
                    // track, which shares this brace and label.
                    i++;  // skip the accompanying track, it shares the brace and label

                } else {  // not a grand-clef pair
                    // Single staff: the label is centred on one staff height.
                    if (song.isShowTrackNames() && !staffLabelNamesMapping.containsKey(staff)) {
                        TextView staffLabel = new TextView(ApplicationData.appContext);
                        staffLabel.setTypeface(staffNameFont);
                        int top = (int) (((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y +
                                (song.getSongFormat().getStaffHeight() * ApplicationData.density / 2) -
                                (SongEditingActivity.INSTRUMENT_NAME_HEIGHT / 2));
                        // set position of the staff label
                        int labelWidth = isFirstStaffInRow ?
                                SongEditingActivity.FIRST_STAFF_NAME_WIDTH : SongEditingActivity.NORMAL_STAFF_NAME_WIDTH;
                        final AbsoluteLayout.LayoutParams labelParams = new AbsoluteLayout.LayoutParams(labelWidth,
                                SongEditingActivity.INSTRUMENT_NAME_HEIGHT, 0, top);
                        staffLabel.setText(isFirstStaffInRow ?
                                MusicInstruments.getInstrumentName(track.getInstrument()) :
                                MusicInstruments.getInstrumentAbbreviatedName(track.getInstrument()));
                        staffLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffNameFontSize);
                        staffLabel.setTextColor(Color.BLACK);
                        staffLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                        // add it into layout
                        songEditingActivity.getMainLayout().addView(staffLabel, labelParams);
                        staffLabelNamesMapping.put(staff, staffLabel);
                    }
                }
            }
        }

        /**
         * set properties of the text objects like lyric, chord, dynamic on top of staff
         *
         * remove all extra objects in lyricObjCopy, after the objects of all rendered staves are added.
         */
        Set<EditText> lyricObjCopy = new HashSet<>();
        // Collects the lyric boxes already on the staves being re-laid, to tell boxes that only
        // need moving from ones that must be added, and to find boxes left with no note stop.
        for(int i=firstStaffIndex; i<musicStaves.size(); i++){
            // collect the lyric boxes of all staves from the first re-rendered one on
            lyricObjCopy.addAll(getAllLyricBoxesForStaffIndex(i));
        }

        List<EditText> lyricsToDelete = new ArrayList<>();
        // Overlays are refreshed only for staves of the systems laid out in this pass: from system
        // 1 with 3 tracks and 2 systems, staves 3 to 8.
        for(int i = firstStaffIndex; i< firstStaffIndex+numOfTracks*numCols; i++){ // from offset
            showLyricsForStaffIndex(i, lyricObjCopy, lyricsToDelete);
            showChordsForStaffIndex(i);
            showDynamicsForStaffIndex(i);
            showNoteCommentsForStaffIndex(i);
            showFingersForStaffIndex(i);
            showPluckForStaffIndex(i);
        }


        // What remains was shown before but not placed again, for example boxes of stops no longer
        // on these staves, and is detached.
        lyricObjCopy.removeAll(lyricsToDelete);
        for(EditText editText: lyricObjCopy){
            songEditingActivity.getMainLayout().removeView(editText);
        }
        lyricObjCopy.addAll(lyricsToDelete);
        // find the max width for scrollView
        int scrollWidth = songEditingActivity.getScreenW();
        // Scroll width is at least the screen width and grows to the right edge of the widest
        // staff.
        for(UIMusicStaff staff:musicStaves){
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) staff.getLayoutParams();
            scrollWidth = Math.max(scrollWidth, lParam.x + lParam.width);
        }
        songEditingActivity.getScrollView().getLayoutParams().width = scrollWidth;
    }

    /**
     * Returns 0 when no column starts at or before indexMeasure.
     */
    private int getStaffColumnIndexContainingMeasureIndex(int indexMeasure){
        // Scans the table from the last system back and returns the first system whose start
        // measure is at or before indexMeasure: with starts 0, 4 and 9, measure 6 maps to system 1
        // and measure 9 to system 2.
        int result = 0;

        for (int i=staffColumnMeasureIndexs.size()-1; i >= 0; i--) {
            if (staffColumnMeasureIndexs.get(i) <= indexMeasure) {
                result = i;
                break;
            }
        }
        return result;
    }


    /**
     * Staff index of the top track in that system; system 2 with 3 tracks gives 6.
     */
    public int getStaffIndexContainingMeasureIndex(int indexMeasure){
        int indexColumn = getStaffColumnIndexContainingMeasureIndex(indexMeasure);
        return indexColumn * song.getVisibleTracks().size();
    }

    /**
     * Also overwrites selectedStaffIndex with the staff holding the stop, -1 when no staff holds
     * it.
     */
    private void scrollToNoteStop(NoteStop noteStop){
        selectedStaffIndex = getStaffIndexContainingNoteStop(noteStop);
        // Split-by-width mode scrolls to the whole staff; otherwise to the stop's x on its staff.
        if (ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
            songEditingActivity.scrollToStaff(selectedStaffIndex);
        }
        else {
            UIMusicStaff staff = getStaffContainingNoteStop(noteStop);
            if (staff != null) {
                int x = (int) staff.getXForNoteStop(noteStop);
                songEditingActivity.scrollToXCoordinate(x, selectedStaffIndex);
            }
        }
    }
	
	/**
	 * Returns a new list so callers can add to it without changing the staff's own list; empty
	 * when the staff has no entry.
	 */
	private List<EditText> getAllLyricBoxesForStaffIndex(int trackIndex) {
		List<EditText> boxes = new ArrayList<EditText>();
		UIMusicStaff staff = musicStaves.get(trackIndex);
		if (staffLyricBoxesMapping.containsKey(staff)){
			boxes.addAll(staffLyricBoxesMapping.get(staff));
		}
		return boxes;
	}
	
	/**
	 * 显示STAFF下面的歌词编辑框
	 */
	private void showLyricsForStaffIndex(int staffIndex,Set<EditText> alreadyFixedBoxes, List<EditText> newBoxes) {
		// The staff's box list is built again from scratch; noteStops and the render positions are
		// read with matching indices.
		UIMusicStaff staff = musicStaves.get(staffIndex);
		List<EditText> lyricBoxes;
		if (staffLyricBoxesMapping.containsKey(staff)){
			lyricBoxes =staffLyricBoxesMapping.get(staff);
		}else{
			lyricBoxes = new ArrayList<EditText>();
			staffLyricBoxesMapping.put(staff, lyricBoxes);
		}
		lyricBoxes.clear();
		List<NoteStop> noteStops = staff.getNoteStops();
		List<Float> noteStopRenderPositions = staff.getNoteStopRenderPositions();
		for (int i=0; i < noteStopRenderPositions.size();i++){
			// 这个循环主要的目的就是显示歌词。当然对现有的歌词编辑框，改变其内容，在新的编辑框，新建并初始化
			NoteStop stop  = noteStops.get(i);
			List<EditText> boxesForNoteStop = null;
			// Existing boxes are reused so their listeners and focus stay in place.
			if (noteStopLyricBoxMapping.containsKey(stop)){
				boxesForNoteStop = noteStopLyricBoxMapping.get(stop);
				for (EditText box : boxesForNoteStop){
				}
			}else if (!stop.isRestStop()){
				// Rest stops get no boxes; other stops get one box per lyric line.
				boxesForNoteStop = new ArrayList<EditText>();
				for (int j=0;j<stop.getLyrics().size();j++){
					final EditText et = new EditText(ApplicationData.appContext);
					// Single-line, transparent, centred text boxes without suggestions.
					et.setSingleLine(true);
					et.setTypeface(lyricFont);
					et.setBackgroundColor(Color.TRANSPARENT);
					et.setTextColor(Color.BLACK);
					et.setGravity(Gravity.CENTER);
					et.setInputType(InputType.
					TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Focusing a box hides the other keyboards and starts a new editing
							// session for it.
							if (hasFocus){
								songEditingActivity.hideAllKeyboards();
								beginEditingLyricBox(et);
							}
						}
						
					});
					et.addTextChangedListener(new TextWatcher(){
						@Override
						public void afterTextChanged(Editable arg0) {
							
						}

						@Override
						public void beforeTextChanged(CharSequence arg0,
								int arg1, int arg2, int arg3) {
						}

						@Override
						public void onTextChanged(CharSequence seq, int start,
								int before, int count) {
							// Ignores setText calls this class makes itself.
							if (changeTextProgrammatically){
								return;
							}
							// Only the focused box may create commands, so text set on other boxes
							// never records changes.
							if (songEditingActivity.getCurrentFocus() == et){
								final String str = seq.toString();
								boolean moveToNextLyricBox = false;
								String newStr = str;
								// 以空格结尾时去掉空格；以空格或"-"结尾时跳到下一个歌词框
								if (str.endsWith(" ") || str.endsWith("-")){
									// Example: typing "la " stores "la" and moves on; typing "la-"
									// keeps the hyphen in the lyric and moves on.
									if(str.endsWith(" ")){
										newStr = str.trim();
										setTextForTextFieldProgrammatically(et, newStr);
									}
									moveToNextLyricBox = true;
								}
								
								// Compared with the text the box had when editing began. Typing
								// back the original text records nothing, unless this session's
								// command exists; it then takes the original text back.
								if (cmdForEditingTextBox != null || !newStr.equals(editingTextBoxBeginEditingText)){
									// The first change of a session creates, executes and records
									// a command for this box's note stop and line; later changes
									// reuse it.
									if (cmdForEditingTextBox == null){
										NoteStop stop = lyricBoxNoteStopMapping.get(et);
										int lyricIndex = getLyricBoxIndex(et);
										cmdForEditingTextBox =
										new LyricChangeCommand(SongRenderer.this,
										stop, newStr, lyricIndex);
										cmdForEditingTextBox.execute();
										addCommand(cmdForEditingTextBox);
									}else{
										// Later keystrokes run the same command again with the new
										// text; addCommand does not add it twice but still clears
										// the redo stack.
										cmdForEditingTextBox.setLyric(newStr);
										cmdForEditingTextBox.execute();
										addCommand(cmdForEditingTextBox); 
									}
								}
								
								if (moveToNextLyricBox){
									// Next box on the same lyric line of the next non-rest stop;
									// nothing is focused when none exists.
									EditText nextBox = getNextLyricBox(et);
									boolean result = false;
									if (nextBox != null){
										// The session restarts for the new box, so its typing
										// forms a separate command.
										result = nextBox.requestFocus(View.FOCUS_RIGHT);
										if (result){
											beginEditingLyricBox(nextBox);
										}
									}
								}
							}
						}
					});
					
					// Both maps are filled as each box is made so the listeners can find the stop
					// and line index.
					boxesForNoteStop.add(et);
					lyricBoxNoteStopMapping.put(et, stop);
				}
				noteStopLyricBoxMapping.put(stop, boxesForNoteStop);
			}
			
			// 设置编辑框内容和位置；已在主布局中的编辑框只更新位置，其它的加入主布局
			if (boxesForNoteStop != null && boxesForNoteStop.size() == stop.getLyrics().size()){
				// Boxes are placed only when their count matches the stop's lyric count; they are
				// also reported to the caller as placed, so they are not removed afterwards.
				lyricBoxes.addAll(boxesForNoteStop);
				newBoxes.addAll(boxesForNoteStop);
				for (int j=0;j<stop.getLyrics().size();j++){
					EditText box = boxesForNoteStop.get(j);
					String str = stop.getLyrics().get(j);
					// Set through the guard so no command is recorded.
					setTextForTextFieldProgrammatically(box, str);
					box.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  song.getSongFormat().getLyricFontSize());
				    
					// Staves of the first system start at the first-staff x; others at the normal
					// x.
					float x = staffIndex < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() :
					    songEditingActivity.getDefaultNormalStaffX();
					// Text width plus 6 dp with a 20 dp minimum: at density 2 a 10 px word gives
					// 22 px, raised to 40 px.
					float lineWidth = TextUtils.getTextWidth(str, song.getSongFormat().getLyricFontSize()  * ApplicationData.density) +  6*ApplicationData.density;
					if (lineWidth <  20 * ApplicationData.density){
						lineWidth = 20 * ApplicationData.density;
					}
					
					// The box is centred on the note's x, shifted 3 dp right.
					int boxX = (int)(x + noteStopRenderPositions.get(i) - lineWidth / 2 + 3 * ApplicationData.density);

					int boxY = (int) (((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y + song.getSongFormat().getStaffHeight() * ApplicationData.density +
					 j * SongEditingActivity.LYRIC_BOX_HEIGHT  - SongEditingActivity.LYRIC_BOX_HEIGHT);
					
					AbsoluteLayout.LayoutParams boxLayout =
									new AbsoluteLayout.LayoutParams(
									(int)lineWidth,  SongEditingActivity.LYRIC_BOX_HEIGHT,
									boxX, boxY );
					// Zero padding keeps the text centred in the narrow box.
					box.setPadding(0,0,0,0);
					// Boxes already in the layout only get new layout params; new ones are added.
					if (alreadyFixedBoxes.contains(box)){
						box.setLayoutParams(boxLayout);
					}else{
						songEditingActivity.getMainLayout().addView(box,boxLayout);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the session command and records the box's current text, so an edit that restores that
	 * text records nothing.
	 */
	private void beginEditingLyricBox(EditText et){
		cmdForEditingTextBox = null;
		editingTextBoxBeginEditingText = et.getText().toString();
	}
	/**
	 * setText calls the TextWatcher synchronously, so the flag is set around the call and the
	 * watcher returns early.
	 */
	private void setTextForTextFieldProgrammatically(EditText et, String text){
		changeTextProgrammatically  = true;
		et.setText(text,TextView.BufferType.EDITABLE);
		changeTextProgrammatically  = false;
	}
	
	/**
	 * Writes a lyric into its box without recording a command and scrolls the stop into view;
	 * missing stops and out-of-range line indices are ignored.
	 */
	public void setTextForLyricBoxOfNoteStop(NoteStop stop, int index, String text){
		List<EditText> boxes = this.noteStopLyricBoxMapping.get(stop);
		if (boxes != null && boxes.size()>index){
			EditText box = boxes.get(index);
			setTextForTextFieldProgrammatically(box, text);
			scrollToNoteStop(stop);
		}
	}

	/**
	 * Line index of a box within its note stop's boxes, -1 when the list does not contain it.
	 */
	private int getLyricBoxIndex(EditText et){
		NoteStop stop = lyricBoxNoteStopMapping.get(et);
		List<EditText> lyricBoxesForAdd = noteStopLyricBoxMapping.get(stop);
		int index = lyricBoxesForAdd.indexOf(et);
		return index;
	}
	
	/**
	 * 拿到下一个非休止符NoteStop上同一行的歌词框
	 */
	private EditText getNextLyricBox(EditText et){
		// Rest stops are skipped because they have no boxes.
		NoteStop noteStop = lyricBoxNoteStopMapping.get(et);
		int indexInList = getLyricBoxIndex(et);
		if (noteStop != null){
			NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(noteStop);
			while (nextNoteStop != null && nextNoteStop.isRestStop()){
				nextNoteStop = song.getNoteStopAfterNoteStop(nextNoteStop);
			}
			if (nextNoteStop != null){
				List<EditText> boxesOfSubsequentNoteStop = noteStopLyricBoxMapping.get(nextNoteStop);
				// Returns null when the next stop has fewer lines than the current index.
				if (indexInList >=0 && indexInList < boxesOfSubsequentNoteStop.size()){
					return boxesOfSubsequentNoteStop.get(indexInList);
				}
			}
		}
		
		return null;
	}

	/**
	 * Mirror of getNextLyricBox, walking backwards through non-rest stops.
	 */
	private EditText getPreviousLyricBox(EditText et){
		NoteStop noteStop = lyricBoxNoteStopMapping.get(et);
		int indexInList = getLyricBoxIndex(et);
		if (noteStop != null){
			NoteStop previousNoteStop = song.getNoteStopBeforeNoteStop(noteStop);
			while (previousNoteStop != null && previousNoteStop.isRestStop()){
				previousNoteStop = song.getNoteStopBeforeNoteStop(previousNoteStop);
			}
			if (previousNoteStop != null){
				List<EditText> boxesOfstopBefore = noteStopLyricBoxMapping.get(previousNoteStop);
				if (indexInList >=0 && indexInList < boxesOfstopBefore.size()){
					return boxesOfstopBefore.get(indexInList);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Focuses the last box of the first note stop on the chosen staff of this track, its bottom
	 * lyric line, and scrolls it into view; nothing happens when that staff has no boxes.
	 */
	public void focusFirstLyricBoxOfTrackIndex(int trackIndex){
		int staffIndex = getStaffIndexContainingFirstLyricOfTrackIndex(trackIndex);
		UIMusicStaff staff = this.musicStaves.get(staffIndex);
		List<EditText> boxes = this.staffLyricBoxesMapping.get(staff);
		if (boxes.size()>0){
			EditText box = boxes.get(0);
			NoteStop stop = this.lyricBoxNoteStopMapping.get(box);
			if (stop != null){
				List<EditText> boxesOfStop = this.noteStopLyricBoxMapping.get(stop);
				if (boxesOfStop != null && boxesOfStop.size()>0){
					box = boxesOfStop.get(boxesOfStop.size()-1);
					box.requestFocus();
					
					scrollToNoteStop(stop);
				}
			}
		}
	}
	
	/**
	 * Steps through this track's staves, one per system: with 3 tracks, track 1 checks staves 1,
	 * 4, 7 and so on.
	 */
	private int getStaffIndexContainingFirstLyricOfTrackIndex(int trackIndex){
		// First pass: the first staff that has a box with text.
		for (int index=trackIndex;index<musicStaves.size();index+=song.getVisibleTracks().size()){
			UIMusicStaff staff = musicStaves.get(index);
			List<EditText> lyricFields = staffLyricBoxesMapping.get(staff);
			if (lyricFields != null){
				for (EditText field : lyricFields){
					if (field.getText().toString().length() > 0){
						return index;
					}
				}
			}
		}
		// Second pass: the first staff with any box; 0 when none has boxes.
		for (int index=trackIndex;index<musicStaves.size();index+=song.getVisibleTracks().size()){
			UIMusicStaff staff = musicStaves.get(index);
			List<EditText> lyricFields = staffLyricBoxesMapping.get(staff);
			if (lyricFields != null && lyricFields.size()>0){
				return index;
			}
		}
		return 0;
	}
	
	/**
	 * Linear search of the per-staff lists; -1 when the box is on no staff.
	 */
	private int getStaffIndexForLyricBox(EditText box){
		int result = -1;
		for (int i=0;i<this.musicStaves.size();i++){
			UIMusicStaff staff = musicStaves.get(i);
			List<EditText> lyricBoxes = this.staffLyricBoxesMapping.get(staff);
			if(lyricBoxes !=null && lyricBoxes.indexOf(box) != -1){
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Places a chord label above every stop on the staff that has a chord and removes labels whose
	 * chord was cleared.
	 */
	private void showChordsForStaffIndex(int index) {
		UIMusicStaff staff = musicStaves.get(index);
		NoteTrack track = song.getVisibleTracks().get(index%song.getVisibleTracks().size());
		List<NoteStop> noteStops = staff.getNoteStops();
		List<Float> noteStopRenderPositions = staff.getNoteStopRenderPositions();
		// Left edge of the staff in layout coordinates, added to each stop's render position.
		int x = index < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() :
			songEditingActivity.getDefaultNormalStaffX();
		for (int i=0; i < noteStopRenderPositions.size();i++){
			NoteStop stop  = noteStops.get(i);
			if (stop.getChord() == null){
				if (noteStopChordLabelMapping.containsKey(stop)){
					TextView chordLabel = noteStopChordLabelMapping.get(stop);
					songEditingActivity.getMainLayout().removeView(chordLabel);
					noteStopChordLabelMapping.remove(stop);
				}
			}else{
				// 5 px right of the stop's render position before centring.
				int chordLabelX = (int) (x + noteStopRenderPositions.get(i)   + 5 );
				int chordLabelY;
				
				// Top of the stop; since y grows downward, a stop lower than 7 dp above the staff
				// top is clamped to that line, while a higher stop keeps its own top.
				float noteStopCenterY = staff.getTopYForNoteStop(stop);
				float chordLabelStandardY = 0;
				if (noteStopCenterY > staff.getStaffYTop() - 7 * ApplicationData.density){
					chordLabelStandardY = staff.getStaffYTop() - 7 * ApplicationData.density;
				}else{
					chordLabelStandardY = noteStopCenterY;
				}
				
				// A comment on the stop pushes the chord 10 dp higher to stay above it.
				if (stop.getComment() != null && stop.getComment().length() >0){
					chordLabelStandardY -= 10*ApplicationData.density;
				}
				
				// 转换为主布局中的坐标
				chordLabelY = (int) (((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y
						+ chordLabelStandardY - 18 * ApplicationData.density);
				// A finger number drawn above the note moves the chord up another 10 dp.
				boolean isShowFingerOnTop = isShowFingerOnTop(track, stop);
				if (isShowFingerOnTop){
					chordLabelY -= 10 * ApplicationData.density;
				}
				
				showChordForNoteStopAtLocation(stop, chordLabelX , chordLabelY);
			}
		}
	}

	/**
	 * Reuses or creates the chord label for a stop, then centres it on x and sets its top to y
	 * with a 16 dp height.
	 */
	private void showChordForNoteStopAtLocation(NoteStop stop , int x, int y) {
		TextView chordLabel = null;
		if (noteStopChordLabelMapping.containsKey(stop)){
			chordLabel = noteStopChordLabelMapping.get(stop);
		}else{
			chordLabel = new TextView(ApplicationData.appContext);
			chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);
			chordLabel.setTextColor(Color.BLACK);
			chordLabel.setTypeface(chordFont);
			chordLabel.setGravity(Gravity.CENTER);
			noteStopChordLabelMapping.put(stop, chordLabel);
			
			// Added once with zero height; the params are adjusted in place on every later call.
			AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0);
			songEditingActivity.getMainLayout().addView(chordLabel, layout);
		}
		if (chordLabel != null){
			String chordStr = stop.getChord().toString();
			chordLabel.setText(chordStr);
			float chordStringWidth = TextUtils.getTextWidth(chordStr, chordFontSize * ApplicationData.density);
			// Centring: x minus half the text width plus 3 dp.
			int chordLabelBeginX = (int) (x - chordStringWidth / 2 + 3 * ApplicationData.density);
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chordLabel.getLayoutParams();
			layoutParams.x = chordLabelBeginX;
			layoutParams.y = y;  
			layoutParams.height = (int) (16*ApplicationData.density);
		}
	}
	
	/**
	 * 非伴奏音轨上只有一个音符且标了指法时，指法显示在上方
	 */
	private boolean isShowFingerOnTop(NoteTrack track, NoteStop noteStop){
		// Only a non-accompaniment stop with exactly one note and a non-empty finger string puts
		// the finger above.
		boolean isDoubleLines =	!track.isAccompany() && noteStop.getNotes().size() == 1;
		if (isDoubleLines){
			SingleNote singleNote = noteStop.getNotes().get(0);
			if (singleNote.getFinger()!=null && singleNote.getFinger().length() > 0){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}
	
	/**
	 * Reuses or creates the dynamics label, sizes it for the song's staff size and places it with
	 * new params, centred on x.
	 */
	private void showDynamicsForNoteStopAtLocation(NoteStop noteStop, int x, int y) {
		float dynamicsFontSize = MusicStaffFontFactory.getInstance().getDynamicsFontSizeOfStaffSize(song.getSongFormat().getStaffSize());
        
		TextView dynamicsLabel = null;
		if (noteStopDynamicsLabelMapping.containsKey(noteStop)){
			dynamicsLabel = noteStopDynamicsLabelMapping.get(noteStop);
		}else{
			dynamicsLabel = new TextView(ApplicationData.appContext);
			dynamicsLabel.setTypeface(dynamicFont);
			dynamicsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dynamicsFontSize);
			dynamicsLabel.setBackgroundColor(Color.TRANSPARENT);
			dynamicsLabel.setTextColor(Color.BLACK);
			dynamicsLabel.setGravity(Gravity.CENTER);
			noteStopDynamicsLabelMapping.put(noteStop, dynamicsLabel);
			songEditingActivity.getMainLayout().addView(dynamicsLabel);
		}
		if (dynamicsLabel != null){
			dynamicsLabel.setText(MusicTheoryHelper.getStringForDynamics(noteStop.getDynamics()));
			float dynamicsStringWidth = TextUtils.getTextWidth(dynamicsLabel.getText().toString(), dynamicsFontSize  * ApplicationData.density );
			// Centred on x: minus half the text width plus 3 dp.
			int dynamicsLabelBeginX = (int) (x - dynamicsStringWidth / 2 + 3 * ApplicationData.density);
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, dynamicsLabelBeginX, y);
			dynamicsLabel.setLayoutParams(layoutParams); 						
		}
	}
	
	/**
	 * 显示STAFF的指法编码
	 * @param index STAFF下标
	 */
	private void showFingersForStaffIndex(int index) {
		// Places finger numbers for single-note stops on the staff and removes labels whose finger
		// was cleared; chords get no finger labels.
		UIMusicStaff staff = musicStaves.get(index);
		NoteTrack track = song.getVisibleTracks().get(index%song.getVisibleTracks().size());
		// Top of the staff in layout coordinates.
		float staffY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y;
		List<NoteStop> noteStops = staff.getNoteStops();
		List<Float> noteStopRenderPositions = staff.getNoteStopRenderPositions();
		int x = index < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() :
			songEditingActivity.getDefaultNormalStaffX();
		for (int i=0; i < noteStopRenderPositions.size();i++){
			NoteStop stop  = noteStops.get(i);
			if (stop.getNotes().size() == 1){
				SingleNote singleNote = stop.getNotes().get(0);
				if (singleNote.getFinger() != null &&
									singleNote.getFinger().length() > 0){
					int fingerFontX = (int) (x + noteStopRenderPositions.get(i) );
					int fingerFontY;
					// Accompaniment fingers sit at a fixed height, 20 * DENSITY above the staff
					// view's staff-height line; other fingers go above the note with the same
					// clamp and comment shift as chords, 16 dp up.
					if (track.isAccompany()){
						fingerFontY = (int) (staffY + song.getSongFormat().getStaffHeight() * ApplicationData.density  - 20 * SongEditingActivity.DENSITY);
					}else{
						float noteStopCenterY = staff.getTopYForNoteStop(stop);
						float fingerLabelStandardY = 0;
						if (noteStopCenterY > staff.getStaffYTop() - 7 * ApplicationData.density){
							fingerLabelStandardY = staff.getStaffYTop() - 7 * ApplicationData.density;
						}else{
							fingerLabelStandardY = noteStopCenterY;
						}
						
						if (stop.getComment() != null && stop.getComment().length() >0){
							fingerLabelStandardY -= 10 * ApplicationData.density;
						}
						
						fingerFontY = (int) (staffY + fingerLabelStandardY - 16 * ApplicationData.density);
					}
					
					showFingerNumberForSingleNoteAtLocation(singleNote, fingerFontX, fingerFontY);
				}else if (noteStopFingerNumberLabelMapping.containsKey(singleNote)){
					// Finger cleared since the last pass: its label is removed and forgotten.
					TextView fingerNumberLabel = noteStopFingerNumberLabelMapping.get(singleNote);
					songEditingActivity.getMainLayout().removeView(fingerNumberLabel);
					noteStopFingerNumberLabelMapping.remove(singleNote);
				}
			}
		}
	}

	/**
	 * Reuses or creates the finger label for a note and places it with its top-left at x, y.
	 */
	private void showFingerNumberForSingleNoteAtLocation(SingleNote singleNote, int x, int y) {
		TextView fingerNumberLabel = null;
		if (noteStopFingerNumberLabelMapping.containsKey(singleNote)){
			fingerNumberLabel = noteStopFingerNumberLabelMapping.get(singleNote);
		}else{
			fingerNumberLabel = new TextView(ApplicationData.appContext);
			fingerNumberLabel.setTypeface(fingerNumberFont);
			fingerNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fingerFontSize);
			fingerNumberLabel.setBackgroundColor(Color.TRANSPARENT);
			fingerNumberLabel.setTextColor(Color.BLACK);
			fingerNumberLabel.setGravity(Gravity.CENTER);
			noteStopFingerNumberLabelMapping.put(singleNote, fingerNumberLabel);
			songEditingActivity.getMainLayout().addView(fingerNumberLabel);
		}
		if (fingerNumberLabel != null){
			fingerNumberLabel.setText(singleNote.getFinger());
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y);
			fingerNumberLabel.setLayoutParams(layoutParams); 						
		}
	}


    /**
     * Same placement rules as finger numbers, for pluck marks; a finger on the same note moves the
     * pluck 8 dp higher so both show.
     */
    private void showPluckForStaffIndex(int index) {

        UIMusicStaff staff = musicStaves.get(index);

        NoteTrack track = (NoteTrack) song.getVisibleTracks().get(index % song.getVisibleTracks().size());

        float staffY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y;
        List<NoteStop> noteStops = staff.getNoteStops();
        List<Float> renderPositions = staff.getNoteStopRenderPositions();
        int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());
        for (int i = 0; i < renderPositions.size(); i++) {
            NoteStop ns = noteStops.get(i);
            if (ns.getNotes().size() == 1) {
                SingleNote sn = (SingleNote) ns.getNotes().get(0);
                // Only single-note stops with a pluck string get a label.
                if (sn.getPluck() != null && sn.getPluck().length() > 0) {

                    int suggestedRenderY = 0;

                    if (track.isAccompany()) {
                        float fixedY = staffY + song.getSongFormat().getStaffHeight() * ApplicationData.density
                                - 20 * SongEditingActivity.DENSITY;

                        suggestedRenderY = (int) fixedY;
                    } else {
                        float topY = staff.getTopYForNoteStop(ns);
                        if (topY > staff.getStaffYTop() - 7 * ApplicationData.density) {
                            topY = staff.getStaffYTop() - 7 * ApplicationData.density;
                        }

                        if (ns.getComment() != null && ns.getComment().length() > 0) {
                            topY -= ApplicationData.density * 10;
                        }

                        float fixedY = topY - ApplicationData.density * 16;
                        suggestedRenderY = (int) (staffY + fixedY);
                    }

                    if (sn.getFinger() != null && sn.getFinger().length() > 0) {
                        suggestedRenderY -= (8 * ApplicationData.density);
                    }

                    showFingerPluckForSingleNoteAtLocation(sn,
                            (int) (normalStaffX + renderPositions.get(i).floatValue()),
                            suggestedRenderY);


                } else {
                    // Pluck cleared: its label is removed.
                    if (noteStopFingerPluckLabelMapping.containsKey(sn)) {
                        TextView lbl = noteStopFingerPluckLabelMapping.get(sn);
                        ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                        noteStopFingerPluckLabelMapping.remove(sn);
                    }
                }
            }
        }

    }

    /**
     * Reuses or creates the pluck label; the setup runs only when the note had no label yet.
     */
    private void showFingerPluckForSingleNoteAtLocation(SingleNote sn,
                                                        int renderX,
                                                        int renderY) {

        TextView lbl = (noteStopFingerPluckLabelMapping.containsKey(sn) ?
                noteStopFingerPluckLabelMapping.get(sn) : new TextView(ApplicationData.appContext));
        if (!noteStopFingerPluckLabelMapping.containsKey(sn)) {

            lbl.setTypeface(fingerPluckFont);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fingerFontSize);
            lbl.setBackgroundColor(0);
            lbl.setTextColor(Color.BLACK);
            lbl.setGravity(Gravity.CENTER);

            noteStopFingerPluckLabelMapping.put(sn, lbl);
            ((SongEditingActivity)songEditingActivity).getMainLayout().addView(lbl);
        }


        if (lbl != null) {
            lbl.setText(sn.getPluck());
            AbsoluteLayout.LayoutParams ps = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, renderX, renderY);
            lbl.setLayoutParams(ps);
        }

    }

    /**
     * Reuses or creates the comment label, sets its text, centres it on centerXPosition and sets
     * its top to bottomYPosition with a 16 dp height.
     */
    private void showNoteCommentForNoteStopAtLocation(NoteStop ns,
                                                      int centerXPosition,
                                                      int bottomYPosition) {

        // Font size from the staff size, applied in pixels.
        float fontSize = MusicStaffFontFactory.getInstance().getMarkerFontSizeOfStaffSize(
                song.getSongFormat().getStaffSize());

        TextView lbl = (noteStopCommentLabelMapping.containsKey(ns) ?
                noteStopCommentLabelMapping.get(ns) : new TextView(ApplicationData.appContext));
        if (!noteStopCommentLabelMapping.containsKey(ns)) {
            lbl.setTypeface(commentFont);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            lbl.setBackgroundColor(0);
            lbl.setTextColor(Color.BLACK);
            lbl.setGravity(Gravity.CENTER);

            noteStopCommentLabelMapping.put(ns, lbl);
            ((SongEditingActivity)songEditingActivity).getMainLayout().addView(lbl);
        }


        if (lbl != null) {
            lbl.setText(ns.getComment());

            // center the label horizontally on the given x position
            int xPosition = (int)(centerXPosition
                    - TextUtils.getTextWidth(lbl.getText().toString(), fontSize * ApplicationData.density) / 2
                    + 3 * ApplicationData.density);
            // The y argument becomes the label's top.
            int yPosition = bottomYPosition;

            // Params of the label are adjusted in place.
            AbsoluteLayout.LayoutParams ps = (AbsoluteLayout.LayoutParams)lbl.getLayoutParams();
            ps.x = xPosition;
            ps.y = yPosition;
            ps.height = (int) (16 * ApplicationData.density);
        }

    }

    /**
     * Staff top in layout pixels: first staff y, plus one systemHeight per earlier system, plus
     * for lower tracks one staff height each and the extra lyric lines of each track above.
     */
    private int calculateStaffYPosition(int staffIndex) {
        int staffColumn = staffIndex / numOfTracks;
        int result = (int)(((SongEditingActivity)songEditingActivity).getFirstStaffY() + staffColumn * systemHeight);
        int trackIndex = staffIndex % numOfTracks;
        // Example with 2 tracks, first y 50, systemHeight 400, staff height 160 px and track 0
        // with 3 lyric lines of 30: staff 3 (system 1, track 1) is at 50 + 400 + 160 + 60 = 670.
        if (trackIndex > 0) {
            result += trackIndex * song.getSongFormat().getStaffHeight() * ApplicationData.density;

            for (int i = 0; i < trackIndex; i++) {
                // there may be lyrics already
                int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(i, true);
                int offset = 0;
                if (lyricLines > 1) {
                    offset = (lyricLines - 1) * SongEditingActivity.LYRIC_BOX_HEIGHT;
                }

                result += offset;
            }
        }

        return result;
    }

    /**
     * Staff height in pixels plus one LYRIC_BOX_HEIGHT per lyric line of the track past the first:
     * 160 px with 3 lines of 30 gives 220.
     */
    private int calculateStaffHeight(int staffIndex) {
        int result = (int)(song.getSongFormat().getStaffHeight() * ApplicationData.density);
        int trackIndex = staffIndex % numOfTracks;
        int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, true);
        int offset = 0;
        if (lyricLines > 1) {
            offset = (lyricLines - 1) * SongEditingActivity.LYRIC_BOX_HEIGHT;
        }

        result += offset;

        return result;
    }

    /**
     * Places dynamics marks below the staff lines, above the stop's lyric boxes; hidden staves are
     * skipped and cleared marks removed.
     */
    private void showDynamicsForStaffIndex(int index) {

        UIMusicStaff staff = musicStaves.get(index);

        if (staff.getVisibility() == View.GONE) {
            return;
        }
        List<NoteStop> noteStops = staff.getNoteStops();
        List<Float> renderPositions = staff.getNoteStopRenderPositions();
        for (int i = 0; i < renderPositions.size(); i++) {
            NoteStop ns = noteStops.get(i);

            if (ns.getDynamics() == Dynamics.DYNAMICS_NONE) {
                if (noteStopDynamicsLabelMapping.containsKey(ns)) {
                    TextView lbl = noteStopDynamicsLabelMapping.get(ns);
                    ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                    noteStopDynamicsLabelMapping.remove(ns);
                }
            } else {
                int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                int dynamicsX = (int) (normalStaffX + renderPositions.get(i).floatValue());

                // in order to determine the y position of dynamics, we must find out the part above the lyric:
                float topY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y + (int)((song.getSongFormat().getStaffHeight()) * ApplicationData.density) +
                        (ns.getLyrics().size() < 2 ? 0 : (ns.getLyrics().size() - 1) * SongEditingActivity.LYRIC_BOX_HEIGHT);

                // Starts at the staff view's bottom, lowered by extra lyric lines and raised by
                // all of them: at density 2 with y 100, staff height 160 px, box height 30 and 2
                // lyrics, 100 + 160 + 30 - 60 = 230.
                topY -= ns.getLyrics().size() * SongEditingActivity.LYRIC_BOX_HEIGHT;

                // Then 10 dp up with lyrics or 20 dp without: 230 - 20 = 210 in the example; with
                // no lyrics, 260 - 40 = 220.
                topY = (int) (topY - (ns.getLyrics().size() == 0 ? 20 : 10) * ApplicationData.density);

                // An 8vb sign below the staff pushes the mark another 15 dp up.
                if (ns.getOctaveSign() == OctaveSign.O8VB) {
                   topY -= 15 * ApplicationData.density;
                }

                int dynamicsY = (int) topY;

                showDynamicsForNoteStopAtLocation(ns, dynamicsX, dynamicsY);
            }
        }
    }

    /**
     * Places note comments: layer 1 comments above the staff like chords, layer 2 comments below
     * the staff with offsets like those of dynamics.
     */
    private void showNoteCommentsForStaffIndex(int index) {
        UIMusicStaff staff = musicStaves.get(index);

        if (staff.getVisibility() == View.GONE) {
            return;
        }

        List<NoteStop> noteStops = staff.getNoteStops();
        List<Float> renderPositions = staff.getNoteStopRenderPositions();
        for (int i = 0; i < renderPositions.size(); i++) {
            NoteStop ns = noteStops.get(i);

            if (ns.getComment() == null || ns.getComment().length() == 0) {
                if (noteStopCommentLabelMapping.containsKey(ns)) {
                    TextView lbl = noteStopCommentLabelMapping.get(ns);
                    ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                    noteStopCommentLabelMapping.remove(ns);
                }
            } else {
                int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                int renderX = (int) (normalStaffX + renderPositions.get(i).floatValue());

                int centerX = renderX;

                // Layer 1 uses the same 7 dp clamp as chords, with the label top 18 dp above.
                float topY = staff.getTopYForNoteStop(ns);
                if (topY > staff.getStaffYTop() - 7 * ApplicationData.density) {
                    topY = staff.getStaffYTop() - 7 * ApplicationData.density;
                }

                // add the staff y.
                int renderY = (int)(topY - ApplicationData.density * 18
                        + ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);

                showNoteCommentForNoteStopAtLocation(ns, centerX, renderY);

            }
        }


        // Left edge of the staff, shared by the layer 2 loop.
        int normalStaffX = (index < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());


        // process the second layer
        List<NoteStop> noteStops2 = staff.getNoteStops2();
        List<Float> renderPositions2 = staff.getNoteStopRenderPositions2();
        // Layer 2 stops are paired by index with the layer 2 render positions.
        for (int i = 0; i < noteStops2.size(); i++) {
            NoteStop ns = noteStops2.get(i);

            if (ns.getComment() == null || ns.getComment().length() == 0) {
                if (noteStopCommentLabelMapping.containsKey(ns)) {
                    TextView lbl = noteStopCommentLabelMapping.get(ns);
                    ((SongEditingActivity)songEditingActivity).getMainLayout().removeView(lbl);
                    noteStopCommentLabelMapping.remove(ns);
                }
            } else {


                int renderX = (int) (normalStaffX + renderPositions2.get(i).floatValue());

                int centerX = renderX;

                // calculate the y position:
                float topY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y + (int)((song.getSongFormat().getStaffHeight()) * ApplicationData.density
                        - ns.getLyrics().size() * SongEditingActivity.LYRIC_BOX_HEIGHT);

                // Layer 2: from the staff view's bottom up one box per lyric line, then 10 or 20
                // dp, 15 dp more for an 8vb sign and 15 dp more when a dynamics mark is shown.
                topY = (int) (topY - (ns.getLyrics().size() == 0 ? 20 : 10) * ApplicationData.density);

                topY = (int) (topY - (ns.getOctaveSign() == OctaveSign.O8VB ? 15 * ApplicationData.density : 0));

                topY -= (ns.getDynamics() == Dynamics.DYNAMICS_NONE) ? 0 : 15 * ApplicationData.density;

                int renderY = (int)topY;

                showNoteCommentForNoteStopAtLocation(ns, centerX, renderY);

            }
        }

    }

    /**
     * First staff holding the stop in either layer or among its grace notes; -1 when none.
     */
    private int getStaffIndexContainingNoteStop(NoteStop parameterNS) {
        for (int i = 0; i < musicStaves.size(); i++) {
            UIMusicStaff uiStaff = (UIMusicStaff) musicStaves.get(i);
            if (uiStaff.getNoteStops().contains(parameterNS) ||
                    uiStaff.getNoteStops2().contains(parameterNS) ||
                    uiStaff.getGraceNoteStops().contains(parameterNS) ||
                    uiStaff.getGraceNoteStops2().contains(parameterNS)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Like getStaffIndexContainingNoteStop but returns the view and ignores grace notes; null when
     * not found.
     */
    public UIMusicStaff getStaffContainingNoteStop(NoteStop ns) {
        for (int i = 0; i < musicStaves.size(); i++) {
            UIMusicStaff uiStaff = (UIMusicStaff) musicStaves.get(i);
            if (uiStaff.getNoteStops().contains(ns) || uiStaff.getNoteStops2().contains(ns)) {
                return uiStaff;
            }
        }

        return null;
    }

    /**
     * Scrolls to the system of the first audible playing stop, either as a whole staff or to its
     * x, while holding the playing list's monitor.
     */
    public void scrollToPlayingNoteStop(boolean scrollLeftRightOnly) {
        synchronized (playingNoteStops) {

            int staffIndex = getPlayingStaffIndex();
            if (scrollLeftRightOnly) {
                ((SongEditingActivity)songEditingActivity).scrollToStaff(staffIndex, song.getVisibleTracks().size());
            } else {

                int xPosition = getXCoordinateOfPlayingNoteStop();
                ((SongEditingActivity) songEditingActivity).scrollToXCoordinate(xPosition, staffIndex);
            }
        }
    }

    /**
     * x of the first audible playing stop on its staff, or 0 when none is found or drawn.
     */
    private int getXCoordinateOfPlayingNoteStop() {
        if (playingNoteStops != null) {
            NoteStop ns = findNonEmptyPlayingNoteStop();

            if (ns != null) {
                UIMusicStaff staff = getStaffContainingNoteStop(ns);
                if (staff != null) {
                    return (int)staff.getXForNoteStop(ns);
                }
            }
        }

        return 0;
    }

    /**
     * For each visible track long enough, takes the measure's first stop, layer 1 first, and its x
     * on its staff; the last such track's value is returned, 0 when none. The measure must have a
     * stop in one of the layers.
     */
    public int getXCoordinateOfMeasureIndex(int measureIndex) {
        int result = 0;

        for (int i = 0; i < song.getVisibleTracks().size(); i++) {
            NoteTrack nt = (NoteTrack) song.getVisibleTracks().get(i);
            if (nt.getMeasures().size() > measureIndex) {
                Measure ms = (Measure) nt.getMeasures().get(measureIndex);
                NoteStop ns = ms.getNoteStops().size() > 0 ? (NoteStop) ms.getNoteStops().get(0) : (NoteStop) ms.getNoteStops2().get(0);
                UIMusicStaff staff = getStaffContainingNoteStop(ns);
                if (staff != null) {
                    result = (int)staff.getXForNoteStop(ns);
                }
            }
        }

        return result;
    }

    /**
     * True only for a single selected stop that is the last one in its measure's layer 1 or layer
     * 2 list.
     */
    public boolean isLastNoteStopOfMeasureSelected() {
        if (selectedNoteStops.size() == 1) {
            NoteStop ns = selectedNoteStops.get(0);
            Measure measure = song.getMeasureContainingNoteStop(ns);

            if (measure != null &&
                    ((measure.getNoteStops().size() > 0 && ns == measure.getNoteStops().get(measure.getNoteStops().size()-1)) ||
                    (measure.getNoteStops2().size() > 0 && ns == measure.getNoteStops2().get(measure.getNoteStops2().size()-1)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Top-left of the selected staff in layout coordinates, or (0, 0) when no staff is selected.
     */
    public PointF getPointForContextualHelpStartStaff() {
        if (selectedStaffIndex != -1) {
            UIMusicStaff staff = musicStaves.get(selectedStaffIndex);
            int normalStaffX = (selectedStaffIndex < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                    ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

            return new PointF(normalStaffX,
                    ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);
        }

        return new PointF(0, 0);
    }

    /**
     * Point 15 dp left of the first stop of the selected stop's measure, at the staff's top; (0,
     * 0) unless exactly one stop is selected and its staff is found.
     */
    public PointF getPointForContextualHelpStartMeasure() {
        if (selectedNoteStops.size() == 1) {
            Measure measure = song.getMeasureContainingNoteStop(selectedNoteStops.get(0));

            NoteStop leftNS = measure.getNoteStops().size() > 0 ? (NoteStop) measure.getNoteStops().get(0) : (NoteStop) measure.getNoteStops2().get(0);
            int staffIndex = getStaffIndexContainingNoteStop(leftNS);
            if (staffIndex != -1) {
                int normalStaffX = (staffIndex < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                UIMusicStaff staff = musicStaves.get(staffIndex);
                float measureX = staff.getXForNoteStop(leftNS) + normalStaffX - 15 * ApplicationData.density;

                return new PointF(measureX, ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);

            }

        }

        return new PointF(0, 0);
    }

    /**
     * Point 15 dp right of the single selected stop, at its staff's top.
     */
    public PointF getPointForContextualHelpEndMeasure() {
        if (selectedNoteStops.size() == 1) {
            NoteStop ns = selectedNoteStops.get(0);

            int staffIndex = getStaffIndexContainingNoteStop(ns);
            if (staffIndex != -1) {
                int normalStaffX = (staffIndex < song.getVisibleTracks().size() ? ((SongEditingActivity)songEditingActivity).getDefaultFirstStaffX() :
                        ((SongEditingActivity)songEditingActivity).getDefaultNormalStaffX());

                UIMusicStaff staff = musicStaves.get(staffIndex);
                float measureX = staff.getXForNoteStop(ns) + normalStaffX + 15 * ApplicationData.density;

                return new PointF(measureX, ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y);

            }

        }

        return new PointF(0, 0);
    }


    /**
     * Staff index of the top track of the system holding the first playing stop with notes; a
     * two-layer stop yields its layer 1 part if that has notes, else its layer 2 part. Returns 0
     * when nothing qualifies.
     */
    private int getPlayingStaffIndex() {
        int staffIndex = 0;
        List<NoteStop> playingNoteStops = this.playingNoteStops;
        if (playingNoteStops != null) {

            synchronized (playingNoteStops) {
                // don't just return the first one...
                NoteStop ns = null;
                for (NoteStop stop : this.playingNoteStops) {
                    if (stop == null) {
                        continue;
                    }

                    // Empty stops and two-layer wrappers are not used directly; a wrapper with no
                    // sounding part is skipped.
                    if (stop instanceof TwoLayerNoteStop || stop.getNotes().size() == 0) {
                        if (stop instanceof TwoLayerNoteStop) {
                            if (((TwoLayerNoteStop)stop).getNoteStops().get(0) instanceof NoteStop &&
                                    ((NoteStop)((TwoLayerNoteStop) stop).getNoteStops().get(0)).getNotes().size() > 0) {
                                ns = (NoteStop) ((TwoLayerNoteStop) stop).getNoteStops().get(0);
                                break;
                            } else if (((TwoLayerNoteStop)stop).getNoteStops().get(1) instanceof NoteStop &&
                                    ((NoteStop)((TwoLayerNoteStop) stop).getNoteStops().get(1)).getNotes().size() > 0) {
                                ns = (NoteStop) ((TwoLayerNoteStop) stop).getNoteStops().get(1);
                                break;
                            }
                        }

                        continue;
                    }

                    ns = stop;
                    break;
                }


                if (ns != null) {
                    Measure measure = song.getMeasureContainingNoteStop(ns);
                    // Measure index mapped to its system, then to that system's first staff.
                    staffIndex = getStaffColumnIndexContainingMeasureIndex(song.getMeasureIndex(measure)) * song.getVisibleTracks().size();
                }

                return staffIndex;
            }
        }

        return staffIndex;
    }

    /**
     * Removes the selection highlight from every staff and clears staff-level selection flags,
     * redrawing only staves whose flag changed.
     */
    private void clearRenderStateForSelectedNoteStops() {
        for (UIMusicStaff se : musicStaves) {
            se.updateSelectedNoteStops(null);
            if (se.isStaffSelected()) {
                se.setStaffSelected(false);
                se.invalidate();
            }
        }
    }

    /**
     * Pushes the current measure, single note, stop and grace selections to every staff, then
     * redraws the selected staff.
     */
    public void updateRenderStateForSelectedStaff() {
        for (UIMusicStaff se : musicStaves) {
            se.updateSelectedMeasure(selectedMeasure);
            se.updateSelectedSingleNote(selectedSingleNote);
            se.updateSelectedNoteStops(selectedNoteStops);
            se.updateSelectedGraceNoteStops(selectedGraceNoteStops);
            //Update the waiting measure when the staff's last measure belongs to a track
            if (se.getMeasures() != null && se.getMeasures().size() > 0) {
                // Only staves whose last measure belongs to a track of the song refresh their
                // placeholder measure.
                Measure lastMeasure = se.getMeasures().get(se
                        .getMeasures().size() - 1);
                NoteTrack track = this.song.getTrackContainingMeasure(lastMeasure);
                if (track != null) {
                    se.updateWaitingMeasure(selectedNoteStops, staffCalHelper);
                }
            }
        }
        if (selectedStaff != null)
            selectedStaff.invalidate();
    }

    /**
     * Removing first lets the add succeed even when the mask is already in the layout, since
     * adding a view that has a parent throws; it also makes the mask the last child, drawn over
     * the staves.
     */
    public void preparePlayingSong() {
        songEditingActivity.getMainLayout().removeView(lblPlayingMask);
        songEditingActivity.getMainLayout().addView(lblPlayingMask);
    }

    /**
     * Moves the highlight bar to the first audible playing stop: 7 dp wide at its x on the staff
     * plus the staff's left, reaching from the top staff of its system to the bottom of the last
     * one. Nothing changes when no stop is found or drawn.
     */
    private void updateRenderStateForPlayingNoteStops() {
        NoteStop playingNoteStop = findNonEmptyPlayingNoteStop();
        if (playingNoteStop == null) {
            return;
        }
        int playingStaffIndex = getStaffIndexContainingNoteStop(playingNoteStop);
        if (playingStaffIndex == -1) {
            return;
        }
        // Integer division then multiplication gives the system's first staff: with 3 tracks,
        // staff 7 gives 6.
        int playingStaffColumnIndex = playingStaffIndex / song.getVisibleTracks().size() * song.getVisibleTracks().size();
        UIMusicStaff playingStaff = musicStaves.get(playingStaffIndex);
        int x = (int) (playingStaff.getXForNoteStop(playingNoteStop) +
                ((AbsoluteLayout.LayoutParams) playingStaff.getLayoutParams()).x);
        if (playingStaffColumnIndex == -1) {
            lblPlayingMask.setVisibility(View.GONE);
        } else {
            int lastPlayingStaffColumnIndex = playingStaffColumnIndex + song.getVisibleTracks().size() - 1;
            UIMusicStaff topStaff = musicStaves.get(playingStaffColumnIndex);
            UIMusicStaff bottomStaff = musicStaves.get(lastPlayingStaffColumnIndex);
            int yTop = ((AbsoluteLayout.LayoutParams) topStaff.getLayoutParams()).y;
            // Bottom of the system's lowest staff, lyric rows included.
            int yBottom = ((AbsoluteLayout.LayoutParams) bottomStaff.getLayoutParams()).y + bottomStaff.getLayoutParams().height;
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) (ApplicationData.density * 7.0F),
                    yBottom - yTop, x, yTop);
            lblPlayingMask.setLayoutParams(lp);
            lblPlayingMask.setVisibility(View.VISIBLE);
        }
    }


    /**
     * First playing stop with notes that belongs to a visible track; two-layer stops give their
     * layer 1 part first, then layer 2. Returns null when none qualifies.
     */
    private NoteStop findNonEmptyPlayingNoteStop() {
        // Iterates a copy taken with addAll rather than the shared list itself.
        List<NoteStop> cloneList = new ArrayList<NoteStop>();
        cloneList.addAll(playingNoteStops);
        NoteStop playingNoteStop = null;
        for (NoteStop ns : cloneList) {
            if (ns != null) {
                if ((ns instanceof TwoLayerNoteStop) || ns.getNotes().size() > 0) {
                    if (!(ns instanceof TwoLayerNoteStop)) {
                        if (isNoteStopInVisibleTracks(ns)) {
                            playingNoteStop = ns;
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) ns;
                        if (twoLayerNoteStop.getNoteStops().get(0) != null && twoLayerNoteStop.getNoteStops().get(0).getNotes().size() > 0) {
                            if (isNoteStopInVisibleTracks(twoLayerNoteStop.getNoteStops().get(0))) {
                                playingNoteStop = twoLayerNoteStop.getNoteStops().get(0);
                                break;
                            }
                        }
                        if (twoLayerNoteStop.getNoteStops().get(1) != null && twoLayerNoteStop.getNoteStops().get(1).getNotes().size() > 0) {
                            if (isNoteStopInVisibleTracks(twoLayerNoteStop.getNoteStops().get(1))) {
                                playingNoteStop = twoLayerNoteStop.getNoteStops().get(1);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return playingNoteStop;
    }

    /**
     * True when the track holding the stop is one of the visible tracks.
     */
    private boolean isNoteStopInVisibleTracks(NoteStop noteStop) {
        NoteTrack noteStopTrack = song.getTrackContainingNoteStop(noteStop);
        return song.getVisibleTracks().contains(noteStopTrack);
    }

    /**
     * Wraps the chord change in a command, runs it and records it for undo.
     */
    public void changeChordForNoteStop(NoteStop noteStop, Chord chord) {
        Command command = new ChordChangeCommand(this, noteStop, chord);
        command.execute();
        addCommand(command);
    }

    /**
     * Redraws the chord of one stop without a full layout: removes the label when the chord is
     * gone, otherwise places it above the stop on the first visible staff that draws it, then
     * scrolls to the stop.
     */
    public void renderChordForNoteStop(NoteStop selectedNoteStop) {
        if (selectedNoteStop.getChord() == null) {
            if (noteStopChordLabelMapping.containsKey(selectedNoteStop)) {
                TextView lblChord = noteStopChordLabelMapping.get(selectedNoteStop);
                songEditingActivity.getMainLayout().removeView(lblChord);
                noteStopChordLabelMapping.remove(selectedNoteStop);
            }
        } else {
            //Show the chord label above the note stop in the first visible staff containing it
            for (int musicStaffIndex = 0; musicStaffIndex < musicStaves.size(); musicStaffIndex++) {
                UIMusicStaff mStaff = musicStaves.get(musicStaffIndex);
                if (mStaff.getVisibility() == View.VISIBLE) {
                    float ns = mStaff.getXForNoteStop(selectedNoteStop);
                    // getXForNoteStop returns -1 for a stop this staff does not draw.
                    if (ns != -1) {
                        float x = ns + (musicStaffIndex < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() : songEditingActivity.getDefaultNormalStaffX());

                        // Same placement as showChordsForStaffIndex, 7 dp clamp, 10 dp more for a
                        // comment and label top 18 dp above, without the finger shift.
                        float y = mStaff.getTopYForNoteStop(selectedNoteStop);
                        if (y > mStaff.getStaffYTop() - 7 * ApplicationData.density) {
                            y = mStaff.getStaffYTop() - 7 * ApplicationData.density;
                        }
                        if (selectedNoteStop.getComment() != null && selectedNoteStop.getComment().length() > 0) {
                            y = y - 10 * ApplicationData.density;
                        }
                        y = y - 18 * ApplicationData.density;

                        showChordForNoteStopAtLocation(selectedNoteStop, (int) x, (int) (y + ((AbsoluteLayout.LayoutParams) mStaff.getLayoutParams()).y));
                        break;
                    }
                }
            }
        }
        //Make sure the chord label is visible
        scrollToNoteStop(selectedNoteStop);
    }


    /**
     * Re-lays from the system holding the edited measure and scrolls to its first layer 1 stop, if
     * it has one.
     */
    public void refreshlayoutWhenEditingMeasure(Measure editedMeasure) {

        int repedMeasureIndex = song.getMeasureIndex(editedMeasure);


        int editedStaffIndex = getStaffColumnIndexContainingMeasureIndex(repedMeasureIndex);
        renderFromColumnStaffIndex(editedStaffIndex);


        if (editedMeasure.getNoteStops().size() > 0) {
            scrollToNoteStop(editedMeasure.getNoteStops().get(0));
        }
    }

    /**
     * Selects a single note of the stop and re-lays from the system holding the measure before the
     * stop's measure, or measure 0, so the boundary between those two systems is laid out again as
     * well.
     */
    public void refreshLayoutWhenEditingSingleNote(NoteStop noteStop, SingleNote selectedSingleNote) {
        Measure measure = song.getMeasureContainingNoteStop(noteStop);
        int measureIndex = song.getMeasureIndex(measure);
        int beginMeasureIndex = measureIndex > 0 ? (measureIndex - 1) : measureIndex;
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(beginMeasureIndex);
        this.selectedSingleNote = selectedSingleNote;
        this.noteStopContainSelectedSingleNote = noteStop;
        // The stop selection is emptied and pushed to the staves before the layout so no stop
        // highlight remains.
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStop);
    }

    /**
     * Re-lays after a change to one stop: the staves are first told the selection is empty so old
     * highlights go, then the stop becomes the only selection for the layout, which starts at the
     * system of the previous measure.
     */
    public void refreshLayoutWhenEditingNoteStop(NoteStop noteStop) {
        Measure measure = song.getMeasureContainingNoteStop(noteStop);
        int measureIndex = song.getMeasureIndex(measure);
        int beginMeasureIndex = measureIndex > 0 ? (measureIndex - 1) : measureIndex;
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(beginMeasureIndex);
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        selectedNoteStops.add(noteStop);
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStop);
    }

    /**
     * Same for several stops, starting at the system of the first stop's own measure; the list
     * must be non-empty.
     */
    public void refreshLayoutWhenEditingNoteStops(List<NoteStop> noteStops) {
        Measure measure = song.getMeasureContainingNoteStop(noteStops.get(0));
        int measureIndex = song.getMeasureIndex(measure);
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        selectedNoteStops.addAll(noteStops);
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStops.get(0));
    }

    /**
     * Replaces the last selected stop, or the last selected grace note when no stop is selected,
     * through an undoable command; does nothing with no selection.
     */
    public void replaceNoteStop(NoteStop newNoteStop) {

        if (selectedNoteStops.size() > 0 || selectedGraceNoteStops.size() > 0) {
            NoteStop originalNoteStop = selectedNoteStops.size() > 0 ? selectedNoteStops.get(selectedNoteStops.size() - 1) : selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1);
            int track = song.getTrackIndexContainingNoteStop(originalNoteStop, true);
            // A non-rest, non-grace replacement gets one empty lyric per lyric line of the track;
            // 2 lines append "" twice.
            int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(track, true);

            if (!newNoteStop.isRestStop() && !newNoteStop.isGraceNote()) {
                for (int i = 0; i < lyricLines; i++) {
                    newNoteStop.getLyrics().add("");
                }
            }

            Command command = new ReplaceSingleNotesCommand(this, originalNoteStop, newNoteStop);
            command.execute();
            addCommand(command);
        }
    }

    /**
     * Adds the command's notes to its stop and re-lays around the stop; undo removes the same
     * objects.
     */
    public void executeAddSingleNotesCommand(AddSingleNotesCommand command) {
        command.getNoteStop().getNotes().addAll(command.getNotes());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());

    }

    public void undoAddSingleNotesCommand(AddSingleNotesCommand command) {
        command.getNoteStop().getNotes().removeAll(command.getNotes());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());

    }

    /**
     * Deletes one note from the chord holding the selected single note; nothing happens without
     * that chord.
     */
    public void deleteSingleNote(SingleNote singleNote) {
        if (noteStopContainSelectedSingleNote != null) {
            Command command = new DeleteSingleNoteCommand(this, noteStopContainSelectedSingleNote, singleNote);
            command.execute();
            addCommand(command);
        }
    }

    public void executeDeleteSingleNoteCommand(DeleteSingleNoteCommand command) {
        command.getNoteStop().getNotes().remove(command.getSingleNote());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());
    }

    public void undoDeleteSingleNoteCommand(DeleteSingleNoteCommand command) {
        command.getNoteStop().getNotes().add(command.getSingleNote());
        refreshLayoutWhenEditingNoteStop(command.getNoteStop());
    }

    public void replaceSingleNote(SingleNote originalSingleNote, SingleNote modifiedSingleNote) {
        if (noteStopContainSelectedSingleNote != null) {
            Command command = new ReplaceSingleNoteCommand(this, noteStopContainSelectedSingleNote, originalSingleNote, modifiedSingleNote);
            command.execute();
            addCommand(command);
        }
    }

    /**
     * The modified note is added at the end of the stop's note list and becomes the selected
     * single note; undo swaps them back the same way.
     */
    public void executeReplaceSingleNoteCommand(ReplaceSingleNoteCommand command) {

        command.getNoteStop().getNotes().remove(command.getOriginalSingleNote());
        command.getNoteStop().getNotes().add(command.getModifiedSingleNote());
        refreshLayoutWhenEditingSingleNote(command.getNoteStop(), command.getModifiedSingleNote());
    }

    public void undoReplaceSingleNoteCommand(ReplaceSingleNoteCommand command) {

        command.getNoteStop().getNotes().remove(command.getModifiedSingleNote());
        command.getNoteStop().getNotes().add(command.getOriginalSingleNote());
        refreshLayoutWhenEditingSingleNote(command.getNoteStop(), command.getOriginalSingleNote());
    }

    /**
     * Transposes the selected single note by halfToneCount semitones unless the result leaves
     * indices 0 to 28: index 27 with +2 gives 29 and is refused, index 1 with -2 gives -1 and is
     * refused.
     */
    public void addTonesToSingleNote(SingleNote singleNote, int halfToneCount) {

        if (halfToneCount > 0) {
            if (singleNote.getIndex() + halfToneCount >= 29) {
                return;
            }
        } else if (singleNote.getIndex() + halfToneCount < 0) {
            return;
        }
        // Requires a chord holding the selected single note.
        if (noteStopContainSelectedSingleNote != null) {
            Command command = new AddTonesToSingleNoteCommand(this, noteStopContainSelectedSingleNote, singleNote, halfToneCount);
            command.execute();
            addCommand(command);
        }

    }

    /**
     * Adds notes to the last selected stop, skipping any whose index the stop already holds; no
     * command is made when all are duplicates.
     */
    public void addSingNotes(List<SingleNote> notes) {
        if (selectedNoteStops.size() > 0) {
            NoteStop selectedNoteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);
            List<SingleNote> nonDuplicateNotes = new ArrayList<SingleNote>();
            for (SingleNote sn : notes) {
                if (!selectedNoteStop.containNoteIndex(sn.getIndex())) {
                    nonDuplicateNotes.add(sn);
                }
            }
            if (nonDuplicateNotes.size() > 0) {
                Command command = new AddSingleNotesCommand(this, nonDuplicateNotes, selectedNoteStop);
                command.execute();
                addCommand(command);
            }
        }
    }

    /**
     * Inserts new note stops through an undoable command. The target comes from the selection:
     * after or before the selected stops, into the selected measure, into the first measure when
     * its layer is empty, or a position chosen from trackSelectedAfterEnd.
     */
    public void addNoteStops(List<NoteStop> newStops) {

        int staffIndex = selectedStaffIndex;
        // Track of the selected staff.
        staffIndex = staffIndex % song.getVisibleTracks().size();
        if (this.selectedNoteStops.size() > 0) {
            NoteStop noteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);
            int track = song.getTrackIndexContainingNoteStop(noteStop, true);
            // A selection on another track is dropped, so the stops go into the selected staff's
            // track.
            if (track != staffIndex) {
                selectedNoteStops.clear();
            }
        } else if (selectedGraceNoteStops.size() > 0) {
            // A selected grace note is replaced by the stop holding it as the anchor.
            NoteStop graceNoteStopContainer = song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStops.get(0));
            if (graceNoteStopContainer != null) {
                selectedNoteStops.add(graceNoteStopContainer);
                selectedGraceNoteStops.clear();
            }
        } else if (noteStopContainSelectedSingleNote != null) {
            // A single-note selection becomes a selection of its chord.
            selectedNoteStops.add(noteStopContainSelectedSingleNote);
            selectedSingleNote = null;
            noteStopContainSelectedSingleNote = null;
        }

        AddNoteStopsCommand command;
        if (selectedNoteStops.isEmpty()) { //Add music stop into track
            NoteTrack track = song.getVisibleTracks().get(staffIndex);
            if (selectedMeasure != null) {
                int measureIndex = song.getMeasureIndex(selectedMeasure);
                command = new AddNoteStopsCommand(this, newStops, track, measureIndex, false);
            } else {
                //Use the first measure when it has no note stop on the layer being added
                int measureIndex = -1;
                // Only when the track was not selected after its end; && binds tighter than ||, so
                // either layer condition alone sets index 0.
                if (!trackSelectedAfterEnd && track.getMeasures().size() > 0) {
                    Measure firstMeasure = track.getMeasures().get(0);
                    byte layer = newStops.get(0).getLayer();
                    if (layer == 1 && firstMeasure.getNoteStops().size() == 0 || layer == 2
                            && firstMeasure.getNoteStops2().size() == 0) {
                        measureIndex = 0;
                    }
                }
                // measureIndex -1 passes no target measure, together with trackSelectedAfterEnd.
                command = new AddNoteStopsCommand(this, newStops, track, measureIndex, trackSelectedAfterEnd);
            }
        } else {

            // Stops inserted after a selection get empty lyrics up to the track's lyric line
            // count, rests excepted: a stop with 1 lyric on a 3-line track gets two "" entries.
            int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(staffIndex, true);
            for (NoteStop ns : newStops) {
                if (!ns.isRestStop() && ns.getLyrics().size() < lyricLines) {
                    for (int i = ns.getLyrics().size(); i < lyricLines; i++) {
                        ns.getLyrics().add("");
                    }
                }
            }
            command = new AddNoteStopsCommand(this, newStops, selectedNoteStops);
            // A staff-touch tap before the selected stop makes the insert go before it.
            command.setAddBeforeSelectedNoteStops(touchedBeforeSelectedNoteStop);
        }
        command.execute();
        addCommand(command);
    }

    /**
     * Transposes the given stops by halfToneCount unless the highest note index (for a rise) or
     * lowest (for a drop) would leave 0 to 28: highest 26 with +3 gives 29 and is refused. Rests
     * are ignored, and all-rest input always passes.
     */
    public void addTonesToNoteStops(List<NoteStop> noteStops, int halfToneCount) {
        if (halfToneCount > 0) {
            int highestIndex = -1;
            for (NoteStop ns : noteStops) {
                if (!ns.isRestStop()) {
                    highestIndex = Math.max(highestIndex, ns.getHighestNoteIndex());
                }
            }
            if (highestIndex + halfToneCount >= 29) {
                return;
            }
        } else {
            int lowestIndex = 100;
            for (NoteStop ns : noteStops) {
                if (!ns.isRestStop()) {
                    lowestIndex = Math.min(lowestIndex, ns.getLowestNoteIndex());
                }
            }
            if (lowestIndex + halfToneCount < 0) {
                return;
            }
        }
        Command command = new AddTonesToNoteStopsCommand(this, noteStops, halfToneCount);
        command.execute();
        addCommand(command);

    }

    /**
     * Adds a grace note to the last selected stop, or to the stop holding the last selected grace
     * note; at least one of the two lists must be non-empty.
     */
    public void addGraceNoteStop(NoteStop newNoteStop) {
        NoteStop noteStop = selectedNoteStops.size() > 0 ? selectedNoteStops.get(selectedNoteStops.size() - 1) :
                song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1));
        AddGraceNoteStopCommand command = new AddGraceNoteStopCommand(this, newNoteStop, noteStop, selectedGraceNoteStops.size() > 0 ?
                selectedGraceNoteStops : selectedNoteStops);
        command.execute();
        addCommand(command);
    }

    /**
     * Carries out AddNoteStopsCommand. The stops of the first affected measure are collected with
     * the new ones spliced in, grouped into measures by Measure.calculateMeasureFromNoteStops with
     * properties copied from the longest track, and written back: into the gap before the next
     * measure that already has notes in this layer, adding measures to every long enough track on
     * overflow, onto the end of the track, in front of it, or as its first measures. Values undo
     * needs are stored on the command.
     */
    public void executeAddNoteStopsCommand(AddNoteStopsCommand addNotesCommand) {
        // All new stops are taken to share the first one's layer.
        byte newNotesLayer = addNotesCommand.getNoteStops().get(0).getLayer();
        NoteStop noteStopAfterSelectedNoteStops = null;
        // The stop after the selection loses its slurred flag; the old value is saved on the
        // command and restored by undo.
        if(addNotesCommand.getOriginSelectedNoteStops() != null && addNotesCommand.getOriginSelectedNoteStops().size() > 0) {
            noteStopAfterSelectedNoteStops = song.getNoteStopAfterNoteStop(addNotesCommand.getOriginSelectedNoteStops().get(addNotesCommand.getOriginSelectedNoteStops().size() - 1));
            if(noteStopAfterSelectedNoteStops == null) {
                addNotesCommand.setOriginNoteStopAfterSlurred(false);
            }else {
                addNotesCommand.setOriginNoteStopAfterSlurred(noteStopAfterSelectedNoteStops.isSlurred());
                noteStopAfterSelectedNoteStops.setSlurred(false);
            }
        }
        // Template for the properties of new or refilled measures.
        NoteTrack trackReference = song.getLongestTrack();
        NoteTrack currentTrack = addNotesCommand.getTrack();
        Measure firstAffectedMeasure = null;
        int startAffectedMeasureIndex = 0;
        // Stops that followed the insertion point in its measure; stored on the command so undo
        // can put them back.
        List<NoteStop> currentMeasureNoteStopsAfterSelectedNoteStops = null;
        // The affected measure's stops up to the insertion point, then the new stops, then the
        // rest of that measure.
        List<NoteStop> noteStopInSelectedNoteStopMeasure = new ArrayList<>();
        if(addNotesCommand.getOriginSelectedNoteStops() != null && addNotesCommand.getOriginSelectedNoteStops().size() > 0) {
            if (currentTrack == null) {
                currentTrack = song.getTrackContainingNoteStop(addNotesCommand.getOriginSelectedNoteStops().get(0));
            }

            NoteStop noteStopAfterWhichNewNotesAdded= null;
            // Inserting before the selection anchors on the stop before the first selected one; it
            // is null at the very start of the track, leaving firstAffectedMeasure null.
            if(addNotesCommand.isAddBeforeSelectedNoteStops()) {
                noteStopAfterWhichNewNotesAdded = currentTrack.getNoteStopBeforeNoteStop(addNotesCommand.getOriginSelectedNoteStops().get(0));
            }else {
                noteStopAfterWhichNewNotesAdded = addNotesCommand.getOriginSelectedNoteStops().get(addNotesCommand.getOriginSelectedNoteStops().size() - 1);
            }
            if(noteStopAfterWhichNewNotesAdded != null) {
                // Measure of the anchor in the current track; the splice happens inside this
                // measure.
                startAffectedMeasureIndex = currentTrack.getMeasureIndexContainingNoteStop(noteStopAfterWhichNewNotesAdded);
                firstAffectedMeasure = currentTrack.getMeasures().get(startAffectedMeasureIndex);
                if (newNotesLayer == 1) {
                    // Example: measure stops a, b, c with anchor b and new stops x, y give a, b,
                    // x, y, c, and c is saved as the tail.
                    int indexNoteStopAfter = firstAffectedMeasure.getNoteStops().indexOf(noteStopAfterWhichNewNotesAdded);
                    noteStopInSelectedNoteStopMeasure.addAll(firstAffectedMeasure.getNoteStops().subList(0, indexNoteStopAfter+1));
                    noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
                    if(indexNoteStopAfter+1 < firstAffectedMeasure.getNoteStops().size()) {
                        currentMeasureNoteStopsAfterSelectedNoteStops = new ArrayList<NoteStop>();
                        currentMeasureNoteStopsAfterSelectedNoteStops.addAll(firstAffectedMeasure.getNoteStops().subList(indexNoteStopAfter+1, firstAffectedMeasure.getNoteStops().size()));
                        noteStopInSelectedNoteStopMeasure.addAll(currentMeasureNoteStopsAfterSelectedNoteStops);
                    }
                } else {
                    int indexNoteStopAfter = firstAffectedMeasure.getNoteStops2().indexOf(noteStopAfterWhichNewNotesAdded);
                    noteStopInSelectedNoteStopMeasure.addAll(firstAffectedMeasure.getNoteStops2().subList(0, indexNoteStopAfter+1));
                    noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
                    if(indexNoteStopAfter+1 < firstAffectedMeasure.getNoteStops2().size()) {
                        currentMeasureNoteStopsAfterSelectedNoteStops = new ArrayList<NoteStop>();
                        currentMeasureNoteStopsAfterSelectedNoteStops.addAll(firstAffectedMeasure.getNoteStops2().subList(indexNoteStopAfter+1, firstAffectedMeasure.getNoteStops2().size()));
                        noteStopInSelectedNoteStopMeasure.addAll(currentMeasureNoteStopsAfterSelectedNoteStops);
                    }
                }
            }else {
                // No anchor: only the new stops are grouped, and the branch below prepends them or
                // builds the track's first measures.
                noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
            }
        }else {
            // Explicit measure: new stops go in front of the stops it already holds in this layer.
            if(addNotesCommand.getMeasureIndex() != -1) {
                startAffectedMeasureIndex = addNotesCommand.getMeasureIndex();
                firstAffectedMeasure = currentTrack.getMeasures().get(startAffectedMeasureIndex);
                noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
                noteStopInSelectedNoteStopMeasure.addAll(newNotesLayer == 1 ? firstAffectedMeasure.getNoteStops() : firstAffectedMeasure.getNoteStops2());
            }else {
                // Append: the affected index is the current measure count, just past the end.
                if(addNotesCommand.isAppendToEnd()) {
                    startAffectedMeasureIndex = currentTrack.getMeasures().size();
                }
                noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
            }
        }
        // Stored before any measure changes so undo can find the start measure and the tail.
        addNotesCommand.setStartAffectedMeasureIndex(startAffectedMeasureIndex);
        addNotesCommand.setFirstMeasureNoteStopsAfterSelectedNoteStops(currentMeasureNoteStopsAfterSelectedNoteStops);
        // Lyric line count before the change; a different count afterwards forces a full render.
        int originNumberOfLyricLines = currentTrack.getNumberOfLyricLines();


        int currentStartMeasureIndex = startAffectedMeasureIndex;

        if (firstAffectedMeasure != null) {
            int currentAffectedMeasureMeasureIndex = -1;
            //find the next measure that already holds notes in this layer
            for (int ind = currentStartMeasureIndex + 1; ind < currentTrack.getMeasures().size(); ind++) {
                // Finds the next measure that already has notes in this layer; everything before
                // it from the affected measure on can be refilled.
                Measure m = currentTrack.getMeasures().get(ind);

                if((newNotesLayer == 1 && m.getNoteStops().size() > 0) || (newNotesLayer == 2 && m.getNoteStops2().size() > 0)) {
                    currentAffectedMeasureMeasureIndex = ind;
                    break;
                }
            }

            // No later measure in this layer: built measures overwrite from the affected one on
            // and extend the track when needed.
            if(currentAffectedMeasureMeasureIndex == -1) {//extend number of measures in the track

                //first calculate measure properties
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                if(trackReference.getMeasures().size() > startAffectedMeasureIndex) {
                    // Properties for up to one more measure than there are new stops, as far as
                    // the longest track reaches; clef from the affected measure.
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size() + 1, trackReference.getMeasures().size() - startAffectedMeasureIndex); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(startAffectedMeasureIndex + ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(firstAffectedMeasure.getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        // Without concert pitch and on a different track, the key is shifted by
                        // the longest track's transposing semitones and back by the current
                        // track's: +2 and -3 give +2 then +3.
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);
                    }
                }

                // Starting at measure 0 with a pickup and only one property entry, a second entry
                // with the full time signature is added for the following measures.
                if(startAffectedMeasureIndex == 0 && song.getPickUpTimeSignature() != null && measurePropertiesList.size() == 1) {//add 1 more measure properties
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }

                // A selected placeholder measure supplies the properties of one more measure and
                // is cleared after use.
                if(songEditingActivity.getWaitingMeasure() != null) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(songEditingActivity.getWaitingMeasure().getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(songEditingActivity.getWaitingMeasure().getTempo());
                    mp.setClef(songEditingActivity.getWaitingMeasure().getClef());
                    mp.setTone(songEditingActivity.getWaitingMeasure().getTone());
                    measurePropertiesList.add(mp);
                }


                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                songEditingActivity.setWaitingMeasure(null);

                // Measures that already exist keep their own properties and only have this layer's
                // stops replaced; built measures past the end are appended whole.
                for (int measureIndex = 0; measureIndex < measuresFromNotes.size(); measureIndex++) {
                    Measure m1 = measuresFromNotes.get(measureIndex);
                    int wrappedMeasureIndex = measureIndex + currentStartMeasureIndex;
                    if (wrappedMeasureIndex < currentTrack.getMeasures().size()) {
                        Measure m2 = currentTrack.getMeasures().get(wrappedMeasureIndex);
                        if (newNotesLayer == 1) {
                            m2.getNoteStops().clear();
                            m2.getNoteStops().addAll(m1.getNoteStops());
                        } else {
                            m2.getNoteStops2().clear();
                            m2.getNoteStops2().addAll(m1.getNoteStops2());
                        }
                    }else {
                        //add new measures
                        currentTrack.getMeasures().add(m1);
                    }
                }

                //point the note stops back to the measures now holding them
                if (newNotesLayer == 1) {
                    // Each stop is pointed back at the measure now holding it, from the affected
                    // measure to the end.
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops()) {
                            ns.setMeasure(m);
                        }
                    }
                } else {
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops2()) {
                            ns.setMeasure(m);
                        }
                    }
                }

            }else {

                // A later measure holds notes in this layer: the built measures first fill the gap
                // before it.
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                // Number of empty measures in between: affected 3 and next 6 give 2, so measures 3
                // to 5 can be refilled.
                int measureDiff = currentAffectedMeasureMeasureIndex - startAffectedMeasureIndex - 1;
                //use copy from longest track
                if(trackReference.getMeasures().size() > startAffectedMeasureIndex) {
                    // Properties for at most the gap measures plus the affected one, capped at new
                    // stops plus one.
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size() + 1, measureDiff + 1); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(startAffectedMeasureIndex + ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(firstAffectedMeasure.getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);
                    }
                }

                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);

                //set new measure
                for (int measureIndex = 0; measureIndex < Math.min(measuresFromNotes.size(), measureDiff + 1); measureIndex++) {
                    // Only the affected and gap measures are overwritten in this loop.
                    Measure m1 = measuresFromNotes.get(measureIndex);
                    int wrappedMeasureIndex = measureIndex + currentStartMeasureIndex;
                    if (wrappedMeasureIndex < currentTrack.getMeasures().size()) {
                        Measure m2 = currentTrack.getMeasures().get(wrappedMeasureIndex);
                        if (newNotesLayer == 1) {
                            m2.getNoteStops().clear();
                            m2.getNoteStops().addAll(m1.getNoteStops());
                        } else {
                            m2.getNoteStops2().clear();
                            m2.getNoteStops2().addAll(m1.getNoteStops2());
                        }
                    }
                }

                // More measures were built than fit: the overflow is merged into the following
                // measure when it fits, otherwise new measures are inserted.
                if (measureDiff < measuresFromNotes.size() - 1) {
                    //check if can combine measures

                    //first check if cannot combine, then add more measure to push down
                    if (currentAffectedMeasureMeasureIndex != -1) {
                        Measure measureAfter = currentTrack.getMeasures().get(currentAffectedMeasureMeasureIndex);
                        Measure extendedMeasure = measuresFromNotes.get(measuresFromNotes.size() - 1);
                        // Sum of durations, in 1920ths, of the following measure's stops and the
                        // last built measure's stops in this layer.
                        int float1920sNoteUntilEndMeasureAfter = 0;

                        if (newNotesLayer == 1) {
                            for (NoteStop ns : measureAfter.getNoteStops()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                            for (NoteStop ns : extendedMeasure.getNoteStops()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                        } else {
                            for (NoteStop ns : measureAfter.getNoteStops2()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                            for (NoteStop ns : extendedMeasure.getNoteStops2()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                        }

                        // Merge when the sum fits the following measure's capacity, e.g. 900 plus
                        // 600 against a capacity of 1920; the overflow stops go in front of that
                        // measure's own and the last built measure is dropped.
                        if (float1920sNoteUntilEndMeasureAfter <= measureAfter.getTimeSignature().getNumOf1920ths()) {
                            //combine the current extended measure with the measure after
                            if (newNotesLayer == 1) {
                                List<NoteStop> noteStops = new ArrayList<>();
                                noteStops.addAll(extendedMeasure.getNoteStops());
                                noteStops.addAll(measureAfter.getNoteStops());
                                measureAfter.setNoteStops(noteStops);
                            } else {
                                List<NoteStop> noteStops = new ArrayList<>();
                                noteStops.addAll(extendedMeasure.getNoteStops2());
                                noteStops.addAll(measureAfter.getNoteStops2());
                                measureAfter.setNoteStops2(noteStops);
                            }

                            measuresFromNotes.remove(measuresFromNotes.size() - 1);
                        }
                    }

                    //insert new measures into every track long enough, only the current track gets the note stops

                    int numberOfMeasureToAdd = measuresFromNotes.size() - 1 - measureDiff;

                    // Measures still to insert: 5 built with a gap of 2 leave 5 - 1 - 2 = 2, one
                    // fewer after a merge.
                    if (numberOfMeasureToAdd > 0) {
                        //new measures copy their properties from the last affected measure
                        Measure measureRef = currentTrack.getMeasures().get(startAffectedMeasureIndex + measureDiff);
                        for (NoteTrack t : song.getTracks()) {
                            // Every track that already reaches past the start measure and up to
                            // the insertion position gets the same number of empty measures at the
                            // same position, so measure indices stay aligned across tracks;
                            // shorter tracks are left unchanged. Only the current track's new
                            // measures get note stops.
                            if (t.getMeasures().size() > startAffectedMeasureIndex + Math.max(1, measureDiff)) {
                                for (int ind = 0; ind < numberOfMeasureToAdd; ind++) {
                                    Measure m = new Measure();
                                    // Inserting right after measure 0 of a song with a pickup uses
                                    // the full time signature; otherwise the last gap measure's
                                    // time signature is copied, as are its tempo, clef and key.
                                    m.setTimeSignature(startAffectedMeasureIndex + measureDiff == 0 && song.getPickUpTimeSignature() != null ? song.getTimeSignature() : measureRef.getTimeSignature());
                                    m.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(m.getTimeSignature()));
                                    m.setTempo(measureRef.getTempo());
                                    m.setClef(measureRef.getClef());
                                    m.setTone(measureRef.getTone());

                                    // Only the current track's new measures receive the overflow
                                    // stops; other tracks get empty ones.
                                    if (t == currentTrack) {
                                        //add note stops for current track
                                        Measure m1 = measuresFromNotes.get(measureDiff + 1 + ind);
                                        if (newNotesLayer == 1) {
                                            m.getNoteStops().addAll(m1.getNoteStops());
                                        } else {
                                            m.getNoteStops2().addAll(m1.getNoteStops2());
                                        }
                                    }

                                    // Inserted after the gap, pushing the measure that held notes
                                    // and all later measures back.
                                    t.getMeasures().add(startAffectedMeasureIndex + measureDiff + 1 + ind, m);
                                }
                            }
                        }
                    }
                }


                //point the note stops back to the measures now holding them
                if (newNotesLayer == 1) {
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops()) {
                            ns.setMeasure(m);
                        }
                    }
                } else {
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops2()) {
                            ns.setMeasure(m);
                        }
                    }
                }
            }
        } else {
            // No anchor measure: append to the end, prepend to a non-empty track, or build the
            // first measures of an empty track.
            if(addNotesCommand.isAppendToEnd()) {
                //extend current track with new measures
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                if(trackReference.getMeasures().size() > startAffectedMeasureIndex) {
                    // Properties for up to as many measures as there are new stops, clef from the
                    // track's last measure.
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size(),trackReference.getMeasures().size() - startAffectedMeasureIndex); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(startAffectedMeasureIndex + ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(currentTrack.getMeasures().get(currentTrack.getMeasures().size()-1).getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);

                    }
                }

                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                // Built measures are appended and their stops pointed at them.
                currentTrack.getMeasures().addAll(measuresFromNotes);
                for (Measure m1 : measuresFromNotes) {
                    if (newNotesLayer == 1) {
                        for (NoteStop ns : m1.getNoteStops()) {
                            ns.setMeasure(m1);
                        }
                    } else {
                        for (NoteStop ns : m1.getNoteStops2()) {
                            ns.setMeasure(m1);
                        }
                    }
                }
            }else if(currentTrack.getMeasures().size() > 0) {//prepend new measures to the current track, and empty matching measures to the other tracks

                // Prepending: a pickup entry first when the song has a pickup, then an entry with
                // the full time signature.
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();
                if(song.getPickUpTimeSignature() != null) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getPickUpTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }

                MeasureProperties mp = new MeasureProperties();
                mp.setTimeSignature(song.getTimeSignature());
                mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                mp.setTempo(song.getTempo());
                mp.setClef(currentTrack.getClef());
                mp.setTone(currentTrack.getTone());
                measurePropertiesList.add(mp);

                List<Measure> newMeasures = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                List<Measure> extendedMeasures = new ArrayList<>();
                extendedMeasures.addAll(newMeasures);
                // New measures go in front of the track's existing ones.
                extendedMeasures.addAll(currentTrack.getMeasures());
                currentTrack.setMeasures(extendedMeasures);

                //add measures to other tracks
                for(NoteTrack t : song.getTracks()) {
                    // Every other non-empty track gets the same number of empty measures in front,
                    // keeping measure indices aligned; the first uses the first property entry and
                    // the rest the last, each with its own track's clef and key.
                    if(t != currentTrack && t.getMeasures().size() > 0) {
                        List<Measure> ms = new ArrayList<>();
                        for(int i=0;i<newMeasures.size();i++) {
                            Measure m = new Measure();
                            if(i == 0) {
                                m.setMeasureProperties(measurePropertiesList.get(0));
                            }else {
                                m.setMeasureProperties(measurePropertiesList.get(measurePropertiesList.size()-1));
                            }
                            m.setClef(t.getClef());
                            m.setTone(t.getTone());
                            ms.add(m);
                        }

                        List<Measure> extendedOtherTrackMeasures = new ArrayList<>();
                        extendedOtherTrackMeasures.addAll(ms);
                        extendedOtherTrackMeasures.addAll(t.getMeasures());
                        t.setMeasures(extendedOtherTrackMeasures);
                    }
                }

                for (Measure m1 : newMeasures) {
                    if (newNotesLayer == 1) {
                        for (NoteStop ns : m1.getNoteStops()) {
                            ns.setMeasure(m1);
                        }
                    } else {
                        for (NoteStop ns : m1.getNoteStops2()) {
                            ns.setMeasure(m1);
                        }
                    }
                }

            }else {//the track has no measures yet, build them from the new note stops
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                // Empty track: properties for up to as many measures as new stops, copied from the
                // longest track's opening measures.
                if(trackReference.getMeasures().size() > 0) {
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size(), trackReference.getMeasures().size()); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(currentTrack.getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);

                    }
                }

                // No reference measures: one entry with the pickup signature if the song has one,
                // else the full signature.
                if(measurePropertiesList.size() == 0) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getPickUpTimeSignature() != null ? song.getPickUpTimeSignature() : song.getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }



                // With a pickup and only one entry, a full-signature entry is added for the
                // measures after it.
                if(measurePropertiesList.size() == 1 && song.getPickUpTimeSignature() != null) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }

                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                // The track's measure list becomes the built measures.
                currentTrack.setMeasures(measuresFromNotes);


                for (Measure m1 : measuresFromNotes) {
                    if (newNotesLayer == 1) {
                        for (NoteStop ns : m1.getNoteStops()) {
                            ns.setMeasure(m1);
                        }
                    } else {
                        for (NoteStop ns : m1.getNoteStops2()) {
                            ns.setMeasure(m1);
                        }
                    }
                }
            }
        }

        // A changed lyric line count changes staff heights on every system, so the whole song is
        // rendered again; otherwise only from the affected system.
        boolean layoutChange = originNumberOfLyricLines != currentTrack.getNumberOfLyricLines();
        int columnIndex = getStaffColumnIndexContainingMeasureIndex(startAffectedMeasureIndex);
        // Highlights are cleared on the staves first, then the new stops become the selection.
        selectedNoteStops.clear();
        clearRenderStateForSelectedNoteStops();
        selectedNoteStops.addAll(addNotesCommand.getNoteStops());
        if(layoutChange) {
            //adjust layout to fit the new version of song
            render();
        }else {
            renderFromColumnStaffIndex(columnIndex);
        }

        // Scrolls to the last new stop.
        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size()-1));
    }

    /**
     * Reverses executeAddNoteStopsCommand: restores the following stop's slur flag, removes the
     * new stops and the saved tail from every measure of the track, puts the tail back into its
     * start measure, trims trailing empty measures, removes empty measure columns and re-lays the
     * whole song.
     */
    public void undoAddNoteStopsCommand(AddNoteStopsCommand command) {
        NoteTrack track = command.getTrack();
        if (track == null) {
            track = song.getTrackContainingNoteStop(command.getOriginSelectedNoteStops().get(command.getOriginSelectedNoteStops().size() - 1));
        }

        // Looked up before the new stops are removed, while they are still in the song.
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));
        if (noteStopAfter != null) {
            noteStopAfter.setSlurred(command.isOriginNoteStopAfterSlurred());
        }

        // Layer of the added stops, taken from the first one.
        byte layer = command.getNoteStops().get(0).getLayer();

        for (Measure measure : track.getMeasures()) {
            if (layer == 1) {
                measure.getNoteStops().removeAll(command.getNoteStops());
                // The tail is removed wherever the rebuild moved it, then appended back to the
                // start measure behind the stops that preceded it.
                if (command.getFirstMeasureNoteStopsAfterSelectedNoteStops() != null) {
                    measure.getNoteStops().removeAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
                }
            } else {
                measure.getNoteStops2().removeAll(command.getNoteStops());
                if (command.getFirstMeasureNoteStopsAfterSelectedNoteStops() != null) {
                    measure.getNoteStops2().removeAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
                }
            }
        }
        if (command.getFirstMeasureNoteStopsAfterSelectedNoteStops() != null) {
            int startAffectedMeasureIndex = command.getStartAffectedMeasureIndex();
            Measure measure = track.getMeasures().get(startAffectedMeasureIndex);
            if (layer == 1) {
                measure.getNoteStops().addAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
            } else {
                measure.getNoteStops2().addAll(command.getFirstMeasureNoteStopsAfterSelectedNoteStops());
            }
        }

        List<Measure> listDeleteEmptyMeasures = new ArrayList<>();
        // Walks back from the end and drops trailing measures empty in both layers, stopping at
        // the first one with notes.
        for (int j = track.getMeasures().size() - 1; j >= 0; j--) {
            Measure measure = track.getMeasures().get(j);

            if (measure.getNoteStops().size() > 0 || measure.getNoteStops2().size() > 0) {
                break;
            }
            listDeleteEmptyMeasures.add(measure);
        }
        track.getMeasures().removeAll(listDeleteEmptyMeasures);

        // Measure indices empty in every track are removed across the song.
        song.removeEmptyMeasureColumns();

        // Reassign each note stop to the measure that now holds it
        for (int j = command.getStartAffectedMeasureIndex(); j < track.getMeasures().size(); j++) {
            Measure measure = track.getMeasures().get(j);
            if (layer == 1) {
                for (NoteStop ns : measure.getNoteStops()) {
                    ns.setMeasure(measure);
                }
            } else {
                for (NoteStop ns : measure.getNoteStops2()) {
                    ns.setMeasure(measure);
                }
            }
        }

        // The original selection comes back; with none, the command's track's first-system staff
        // is selected.
        selectedNoteStops.clear();
        if (command.getOriginSelectedNoteStops() != null) {
            selectedNoteStops.addAll(command.getOriginSelectedNoteStops());
        }
        if (selectedNoteStops.isEmpty()) {
            if (command.getTrack() != null) {
                selectedStaffIndex = song.getVisibleTracks().indexOf(command.getTrack());
            }
        }
        // Re-lays from system 0 because measures may have been removed anywhere.
        renderFromColumnStaffIndex(0);

        if(selectedNoteStops.size() > 0) {
            scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
        } else {
            songEditingActivity.scrollToStaff(selectedStaffIndex);
        }
    }

    // ================================================================================ //
    //
    // ==================== NOTE-RELATED COMMANDS ==================== //
    //
    // ================================================================================ //


    public void executeAddGraceNoteStopCommand(AddGraceNoteStopCommand command) {
        // The grace note list is created on first use and set back to null when it empties.
        if(command.getNoteStop().getGracedNotes() == null) {
            command.getNoteStop().setGracedNotes(new ArrayList<NoteStop>());
        }
        command.getNoteStop().getGracedNotes().add(command.getGraceNoteStop());

        // Re-lays from the system holding the stop and selects the new grace note alone.
        int measureIndex = song.getMeasureIndexContainingNoteStop(command.getNoteStop());
        int columnStaffIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        selectedGraceNoteStops.add(command.getGraceNoteStop());
        renderFromColumnStaffIndex(columnStaffIndex);
        scrollToNoteStop(command.getNoteStop());
    }

    /**
     * Removes the grace note, restores the original selection as grace or ordinary stops depending
     * on its first element, and re-lays that system.
     */
    public void undoAddGraceNoteStopCommand(AddGraceNoteStopCommand command) {
        command.getNoteStop().getGracedNotes().remove(command.getGraceNoteStop());
        if(command.getNoteStop().getGracedNotes().size() == 0) {
            command.getNoteStop().setGracedNotes(null);
        }

        int measureIndex = song.getMeasureIndexContainingNoteStop(command.getNoteStop());
        int columnStaffIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        if(command.getOriginSelectedNoteStops().size() > 0) {
            NoteStop os = command.getOriginSelectedNoteStops().get(0);
            if(os.isGraceNote()) {
                selectedGraceNoteStops.add(os);
            } else{
                selectedNoteStops.addAll(command.getOriginSelectedNoteStops());
            }
        }
        renderFromColumnStaffIndex(columnStaffIndex);
        scrollToNoteStop(command.getNoteStop());
    }

    /**
     * Does nothing with an empty selection; the command receives the selection list object itself.
     */
    public void deleteSelectedNoteStops() {
        if (selectedNoteStops.isEmpty()) {
            return;
        }
        Command command = new DeleteNoteStopsCommand(this, selectedNoteStops);
        command.execute();
        addCommand(command);
    }

    /**
     * Carries out DeleteNoteStopsCommand. It records the first measure, the track, the stop before
     * the deletion in that measure and the next stop's slur flag, removes the stops measure by
     * measure, drops measure columns empty in every track, trims the track's trailing empty
     * measures, clears slur and crescendo or diminuendo marks found by the command, and selects a
     * neighbouring stop; removed pieces are kept on the command for undo.
     */
    public void executeDeleteNoteStopsCommand(DeleteNoteStopsCommand command) {
        NoteStop firstNoteStop = command.getNoteStops().get(0);
        byte layer = firstNoteStop.getLayer();

        // All deleted stops are handled as one track and one layer, taken from the first stop.
        NoteTrack track = song.getTrackContainingNoteStop(firstNoteStop);

        int measureIndex = track.getMeasureIndexContainingNoteStop(firstNoteStop);
        int lastMeasureIndex = track.getMeasureIndexContainingNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));

        Measure measure = track.getMeasures().get(measureIndex);

        NoteStop noteStopBefore = null;

        if (layer == 1) {
            // Stop before the first deleted one in its measure; an index of -1 leaves none,
            // meaning the deletion started the measure.
            int noteStopIndexBefore = measure.getNoteStops().indexOf(firstNoteStop) - 1;

            if (noteStopIndexBefore >= 0)
                noteStopBefore = measure.getNoteStops().get(noteStopIndexBefore);
        } else {
            int noteStopIndexBefore = measure.getNoteStops2().indexOf(firstNoteStop) - 1;

            if (noteStopIndexBefore >= 0)
                noteStopBefore = measure.getNoteStops2().get(noteStopIndexBefore);
        }

        command.setMeasureIndex(measureIndex);
        command.setTrack(track);
        command.setNoteStopBefore(noteStopBefore);

        NoteStop lastNoteStop = command.getNoteStops().get(command.getNoteStops().size() - 1);
        // Found before deletion; its slur flag is saved and cleared.
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(lastNoteStop);
        if(noteStopAfter != null) {
            command.setOriginNoteStopAfterSlurred(noteStopAfter.isSlurred());
            noteStopAfter.setSlurred(false);
        }

        // The selection afterwards prefers the stop before the deleted block and falls back to the
        // stop after it.
        NoteStop noteStopBeforeAll = song.getNoteStopBeforeNoteStop(command.getNoteStops().get(0));
        if (noteStopBeforeAll != null) {
            noteStopAfter = noteStopBeforeAll;
        }

        List<Measure> measures = new ArrayList<>();
        List<List<NoteStop>> listMeasureNoteStops = new ArrayList<>();
        List<Integer> indexEmptyMeasures = new ArrayList<>();
        List<Measure> emptyMeasures = new ArrayList<>();

        // Delete note stops in the affected measures
        for (int i = measureIndex; i <= lastMeasureIndex; i++) {
            // Each affected measure and the stops removed from it are recorded in matching order
            // for undo.
            measure = track.getMeasures().get(i);
            measures.add(measure);

            List<NoteStop> deletedNoteStops = new ArrayList<>();
            for (NoteStop ns : command.getNoteStops()) {
                if (layer == 1) {
                    if (measure.getNoteStops().contains(ns)) {
                        deletedNoteStops.add(ns);
                        measure.getNoteStops().remove(ns);
                    }
                } else {
                    if (measure.getNoteStops2().contains(ns)) {
                        deletedNoteStops.add(ns);
                        measure.getNoteStops2().remove(ns);
                    }
                }
            }
            listMeasureNoteStops.add(deletedNoteStops);
            if (measure.getNoteStops().size() == 0 && measure.getNoteStops2().size() == 0) {
                indexEmptyMeasures.add(i);
                emptyMeasures.add(measure);
            }
        }

        // Remove all measures that are empty for all tracks
        NoteTrack longestTrack = song.getLongestTrack();
        List<Integer> deletedAllEmptyMeasuresIndexes = new ArrayList<>();
        List<List<Measure>> listDeletedAllEmptyMeasures = new ArrayList<>();
        // Index i is a column to delete when no track has stops there in either layer; tracks too
        // short record null so undo skips them. With 3 tracks where the last has 4 measures, an
        // empty column 5 records two measures and a null.
        for (int i = 0; i < longestTrack.getMeasures().size(); i ++) {
            boolean removed = true;
            for (NoteTrack t : song.getTracks()) {
                if (t.getMeasures().size() > i) {
                    Measure m = t.getMeasures().get(i);
                    if (m.getNoteStops().size() > 0 || m.getNoteStops2().size() > 0) {
                        removed = false;
                    }
                }
            }
            if (!removed) {
                continue;
            }

            deletedAllEmptyMeasuresIndexes.add(i);
            List<Measure> deletedMeasures = new ArrayList<>();
            for (NoteTrack t : song.getTracks()) {
                if (t.getMeasures().size() > i) {
                    deletedMeasures.add(t.getMeasures().get(i));

                } else {
                    deletedMeasures.add(null);
                }
            }
            listDeletedAllEmptyMeasures.add(deletedMeasures);
        }
        // Removal runs after all indices are known and removes the collected measure objects
        // rather than indices, so earlier removals do not shift later lookups.
        for (NoteTrack t : song.getTracks()) {
            List<Measure> deletedMeasures = new ArrayList<>();
            for (Integer index : deletedAllEmptyMeasuresIndexes) {
                if (t.getMeasures().size() > index) {
                    deletedMeasures.add(t.getMeasures().get(index));
                }
            }

            t.getMeasures().removeAll(deletedMeasures);
        }

        // Delete the trailing empty measures of the track
        if (track.getMeasures().size() > 0) {

            // Last measure of the track with any stop, -1 when all are empty.
            int lastNonEmptyMeasureIndex = -1;
            for (int i = track.getMeasures().size() - 1; i >= 0; i--) {
                Measure m = track.getMeasures().get(i);
                if (m.getNoteStops().size() > 0 || m.getNoteStops2().size() > 0) {
                    lastNonEmptyMeasureIndex = i;
                    break;
                }
            }

            // Measures after it, or all of them when the track is now empty, are removed and saved
            // on the command.
            if (lastNonEmptyMeasureIndex == -1 || lastNonEmptyMeasureIndex < track.getMeasures().size() - 1) {
                List<Measure> lastMeasuresToDelete = new ArrayList<>();
                int startIndex = lastNonEmptyMeasureIndex != -1 ? lastNonEmptyMeasureIndex + 1 : 0;
                lastMeasuresToDelete.addAll(track.getMeasures().subList(startIndex, track.getMeasures().size()));
                track.getMeasures().removeAll(lastMeasuresToDelete);
                command.setDeletedEmptyMeasuresOfTrack(lastMeasuresToDelete);
            }

        }

        command.setMeasures(measures);
        command.setListMeasureNoteStops(listMeasureNoteStops);
        command.setListDeletedMeasureColumns(listDeletedAllEmptyMeasures);
        command.setIndicesDeletedMeasureColumns(deletedAllEmptyMeasuresIndexes);

        // Marks on the stops bordering the deletion, found by the command, are cleared; undo sets
        // them back to start or end values.
        if (command.getNoteStopSlurStartBefore() != null) {
            command.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_NONE);
        }
        if (command.getNoteStopSlurEndAfter() != null) {
            command.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_NONE);
        }
        if (command.getNoteStopCresStartBefore() != null) {
            command.getNoteStopCresStartBefore().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }
        if (command.getNoteStopCresEndAfter() != null) {
            command.getNoteStopCresEndAfter().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }
        if (command.getNoteStopDimStartBefore() != null) {
            command.getNoteStopDimStartBefore().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }
        if (command.getNoteStopDimEndAfter() != null) {
            command.getNoteStopDimEndAfter().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        }

        selectedNoteStops.clear();
        if (noteStopAfter != null) {
            selectedNoteStops.add(noteStopAfter);
        }
        // With nothing left to select, the track's first-system staff becomes the selection.
        if (selectedNoteStops.isEmpty()) {
            if (command.getTrack() != null) {
                selectedStaffIndex = song.getVisibleTracks().indexOf(command.getTrack());
            }
        }

        // Overlay views of the deleted stops are taken out of the layout before re-layout.
        removeLyricsChordsAndDynamicsForNoteStops(command.getNoteStops());

        // refreshLayout re-lays every system and keeps the other overlays.
        refreshLayout();
        if(selectedNoteStops.size() > 0) {
            scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
        } else {
            songEditingActivity.scrollToStaff(selectedStaffIndex);
        }
    }

    /**
     * Reverses executeDeleteNoteStopsCommand: puts the stops back into their recorded measures,
     * reinserts deleted measure columns and trailing measures, restores marks and the slur flag,
     * selects the restored stops and re-lays the song.
     */
    public void undoDeleteNoteStopsCommand(DeleteNoteStopsCommand command) {
        byte layer = command.getNoteStops().get(0).getLayer();

        // One measure: the stops go back after the recorded stop before, or at the front when
        // there was none.
        if (command.getMeasures().size() == 1) { // All the removed notes belong to only one measure
            Measure measure = command.getMeasures().get(0);
            if (command.getNoteStopBefore() != null) {
                // There are still noteStops in the measure => find the previous note before deletion and insert back the noteStops in the middle
                List<NoteStop> before = null;
                List<NoteStop> after = null;
                if (layer == 1) {
                    int noteStopIndexBefore = measure.getNoteStops().indexOf(command.getNoteStopBefore());
                    before = new ArrayList<>();
                    // Example: measure now a, c with stop before a and deleted b gives a, b, c.
                    before.addAll(measure.getNoteStops().subList(0, noteStopIndexBefore + 1));
                    if (noteStopIndexBefore + 1 < measure.getNoteStops().size()) {
                        after = new ArrayList<>();
                        after.addAll(measure.getNoteStops().subList(noteStopIndexBefore + 1, measure.getNoteStops().size()));
                    }
                    measure.getNoteStops().clear();
                    measure.getNoteStops().addAll(before);
                    measure.getNoteStops().addAll(command.getNoteStops());
                    if (after != null) {
                        measure.getNoteStops().addAll(after);
                    }
                } else {
                    int noteStopIndexBefore = measure.getNoteStops2().indexOf(command.getNoteStopBefore());
                    before = new ArrayList<>();
                    before.addAll(measure.getNoteStops2().subList(0, noteStopIndexBefore + 1));
                    if (noteStopIndexBefore + 1 < measure.getNoteStops2().size()) {
                        after = new ArrayList<>();
                        after.addAll(measure.getNoteStops2().subList(noteStopIndexBefore + 1, measure.getNoteStops2().size()));
                    }
                    measure.getNoteStops2().clear();
                    measure.getNoteStops2().addAll(before);
                    measure.getNoteStops2().addAll(command.getNoteStops());
                    if (after != null) {
                        measure.getNoteStops2().addAll(after);
                    }
                }

            } else {
                // Insert in front of the measure
                if (layer == 1) {
                    List<NoteStop> list = new ArrayList<>();
                    list.addAll(command.getNoteStops());
                    list.addAll(measure.getNoteStops());
                    measure.setNoteStops(list);
                } else {
                    List<NoteStop> list = new ArrayList<>();
                    list.addAll(command.getNoteStops());
                    list.addAll(measure.getNoteStops2());
                    measure.setNoteStops2(list);
                }
            }
        } else {
            // Restore the deleted note stops measure by measure
            for (int i = 0; i < command.getMeasures().size(); i++) {
                // Several measures: the first gets its stops back at its end, the last at its
                // start, and middle measures, emptied by the deletion, get their list replaced.
                Measure m = command.getMeasures().get(i);
                List<NoteStop> noteStopsToAdd = command.getListMeasureNoteStops().get(i);
                if (i == 0) { // First measure

                    if (layer == 1) {
                        m.getNoteStops().addAll(noteStopsToAdd);
                    } else {
                        m.getNoteStops2().addAll(noteStopsToAdd);
                    }

                } else if (i == command.getMeasures().size() - 1) { // Last measure

                    // Add deleted noteStops at the beginning of the measure
                    if (layer == 1) {
                        List<NoteStop> list = new ArrayList<>();
                        list.addAll(noteStopsToAdd);
                        list.addAll(m.getNoteStops());
                        m.setNoteStops(list);
                    } else {
                        List<NoteStop> list = new ArrayList<>();
                        list.addAll(noteStopsToAdd);
                        list.addAll(m.getNoteStops2());
                        m.setNoteStops2(list);
                    }

                } else { // The measures between, we replace the noteStops
                    if (layer == 1) {
                        m.getNoteStops().clear();
                        m.getNoteStops().addAll(noteStopsToAdd);
                    } else {
                        m.getNoteStops2().clear();
                        m.getNoteStops2().addAll(noteStopsToAdd);
                    }
                }
            }
        }

        // Columns were recorded in ascending index order, so reinserting in that order restores
        // each at its old position: deleted columns 2 and 4 of six measures go back into four
        // measures at 2, then at 4.
        if (command.getIndicesDeletedMeasureColumns() != null && command.getIndicesDeletedMeasureColumns().size() > 0) {
            NoteTrack track = command.getTrack();
            for (int i = 0; i < command.getIndicesDeletedMeasureColumns().size(); i++) {
                List<Measure> measures = command.getListDeletedMeasureColumns().get(i);
                int index = command.getIndicesDeletedMeasureColumns().get(i);

                for (int j = 0; j < song.getTracks().size(); j++) {
                    NoteTrack t = song.getTracks().get(j);
                    // Entries are matched to tracks by position in song.getTracks(); null entries
                    // mark tracks that did not reach this index.
                    Measure m = measures.get(j);
                    if (m != null && m instanceof Measure) {
                        t.getMeasures().add(index, measures.get(j));
                    }
                }
            }
        }

        // Trailing measures come back after the columns so they land at the track's end.
        if (command.getDeletedEmptyMeasuresOfTrack() != null) {
            command.getTrack().getMeasures().addAll(command.getDeletedEmptyMeasuresOfTrack());
        }

        if (command.getNoteStopSlurStartBefore() != null) {
            command.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_START);
        }
        if (command.getNoteStopSlurEndAfter() != null) {
            command.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_END);
        }
        if (command.getNoteStopCresStartBefore() != null) {
            command.getNoteStopCresStartBefore().setGradualChange(GradualChange.CRESCENDO_START);
        }
        if (command.getNoteStopCresEndAfter() != null) {
            command.getNoteStopCresEndAfter().setGradualChange(GradualChange.CRESCENDO_END);
        }
        if (command.getNoteStopDimStartBefore() != null) {
            command.getNoteStopDimStartBefore().setGradualChange(GradualChange.DIMINUENDO_START);
        }
        if (command.getNoteStopDimEndAfter() != null) {
            command.getNoteStopDimEndAfter().setGradualChange(GradualChange.DIMINUENDO_END);
        }

        // Looked up after the stops are back in the song.
        NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));
        if(noteStopAfter != null) {
            noteStopAfter.setSlurred(command.isOriginNoteStopAfterSlurred());
        }

        selectedNoteStops.clear();
        selectedNoteStops.addAll(command.getNoteStops());
        // Re-lays from system 0, since measures may have returned anywhere.
        renderFromColumnStaffIndex(0);

        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    }

    /**
     * Restores a deletion through the song's insertion helpers instead, at the track's start when
     * no stop before was recorded, then restores marks, slur flag, selection and layout as
     * undoDeleteNoteStopsCommand does.
     */
    public void undoDeleteNoteStopsCommand2(DeleteNoteStopsCommand command) {
    	// insert back the deleted notes
    	if (command.getNoteStopBefore() == null) {
    		song.addNoteStopsAtBeginningOfTrack(command.getNoteStops(), command.getTrack());
    	} else {
    		song.addNoteStopsAfterNoteStop(command.getNoteStops(), command.getNoteStopBefore());
    	}
    	
    	// restore deleted slur marks
    	if (command.getNoteStopSlurStartBefore() != null) {
    		command.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_START);
    	}
    	if (command.getNoteStopSlurEndAfter() != null) {
    		command.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_END);
    	}
    	
    	// restore deleted crescendo gradual change marks
    	if (command.getNoteStopCresStartBefore() != null) {
    		command.getNoteStopCresStartBefore().setGradualChange(GradualChange.CRESCENDO_START);
    	}
    	if (command.getNoteStopCresEndAfter() != null) {
    		command.getNoteStopCresEndAfter().setGradualChange(GradualChange.CRESCENDO_END);
    	}
    	
    	// restore deleted diminuendo gradual change marks
    	if (command.getNoteStopDimStartBefore() != null) {
    		command.getNoteStopDimStartBefore().setGradualChange(GradualChange.DIMINUENDO_START);
    	}
    	if (command.getNoteStopDimEndAfter() != null) {
    		command.getNoteStopDimEndAfter().setGradualChange(GradualChange.DIMINUENDO_END);
    	}
    	
    	// restore the slurred property of note stop after
    	NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));
    	if (noteStopAfter != null) {
    		noteStopAfter.setSlurred(command.isOriginNoteStopAfterSlurred());
    	}
    	
    	// update the selected noteStops to the deleted noteStops
    	selectedNoteStops.clear();
    	selectedNoteStops.addAll(command.getNoteStops());
    	
    	// render the song
    	renderFromColumnStaffIndex(0);
    	scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    }
    
    /**
     * Deletes the last selected grace note from the stop holding it; nothing happens without a
     * grace selection.
     */
    public void deleteSelectedGraceNoteStop() {
    	if (selectedGraceNoteStops.size() == 0) {
    		return;
    	}
    	
    	NoteStop selectedGraceNoteStop = selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1);
    	NoteStop noteStopContainingGraceNote = song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStop);
    	DeleteGraceNoteStopCommand command = new DeleteGraceNoteStopCommand(this, 
    			selectedGraceNoteStop, noteStopContainingGraceNote);
    	command.execute();
    	addCommand(command);
    }
    
    /**
     * Removes the grace note, nulls the list when it empties, then selects the first remaining
     * grace note or, when none is left, the stop itself.
     */
    public void executeDeleteGraceNoteStopCommand(DeleteGraceNoteStopCommand command) {
    	command.getNoteStop().getGracedNotes().remove(command.getGraceNoteStop());
    	if (command.getNoteStop().getGracedNotes().size() == 0) {
    		command.getNoteStop().setGracedNotes(null);
    	}
    	
    	// render the song
    	int selectedStaffColumnIndex = getStaffColumnIndexContainingMeasureIndex(
    			song.getMeasureIndexContainingNoteStop(command.getNoteStop()));
    	selectedNoteStops.clear();
    	selectedGraceNoteStops.clear();
    	if (command.getNoteStop().getGracedNotes() != null && command.getNoteStop().getGracedNotes().size() > 0) {
    		selectedGraceNoteStops.add(command.getNoteStop().getGracedNotes().get(0));
    	} else {
    		selectedNoteStops.add(command.getNoteStop());
    	}
    	renderFromColumnStaffIndex(selectedStaffColumnIndex);
    	scrollToNoteStop(command.getNoteStop());
    }
    
    /**
     * Puts the grace note back at its original position in the list and selects it.
     */
    public void undoDeleteGraceNoteStopCommand(DeleteGraceNoteStopCommand command) {
    	if (command.getNoteStop().getGracedNotes() == null) {
    		command.getNoteStop().setGracedNotes(new ArrayList<NoteStop>());
    	}
    	command.getNoteStop().getGracedNotes().add(command.getOriginalGraceNoteStopPosition(), command.getGraceNoteStop());
    	
    	// render the song
    	int selectedStaffColumnIndex = getStaffColumnIndexContainingMeasureIndex(
    			song.getMeasureIndexContainingNoteStop(command.getNoteStop()));
    	selectedNoteStops.clear();
    	selectedGraceNoteStops.clear();
    	selectedGraceNoteStops.add(command.getGraceNoteStop());
    	renderFromColumnStaffIndex(selectedStaffColumnIndex);
    	scrollToNoteStop(command.getNoteStop());
    }
    
    /**
     * Detaches lyric boxes and removes chord, dynamics and comment labels of the given stops; the
     * lyric box map entries stay, and finger and pluck labels, keyed by note, are not touched.
     */
    private void removeLyricsChordsAndDynamicsForNoteStops(List<NoteStop> noteStops) {
    	for (NoteStop n : noteStops) {
    		if (noteStopLyricBoxMapping.containsKey(n)) {
	    		for (EditText txt : noteStopLyricBoxMapping.get(n)) {
	    			songEditingActivity.getMainLayout().removeView(txt);
	    		}
    		}
    		
    		TextView chordLabel = noteStopChordLabelMapping.get(n);
    		if (chordLabel != null) {
    			songEditingActivity.getMainLayout().removeView(chordLabel);
    			noteStopChordLabelMapping.remove(n);
    		}
    		
			TextView dynamicsLabel = noteStopDynamicsLabelMapping.get(n);
    		if (dynamicsLabel != null) {
    			songEditingActivity.getMainLayout().removeView(dynamicsLabel);
    			noteStopDynamicsLabelMapping.remove(n);
    		}
    		
			TextView commentLabel = noteStopCommentLabelMapping.get(n);
    		if (commentLabel != null) {
    			songEditingActivity.getMainLayout().removeView(commentLabel);
    			noteStopCommentLabelMapping.remove(n);
    		}
    	}
    }
    
    /**
     * Gets measure selected (found from selected note stops).
     * 
     * @return the selected measure or null if not found
     */
    public Measure getSelectedMeasure() {
    	// The last selected stop decides, then the last selected grace note.
    	if (selectedNoteStops.size() > 0) {
    		return song.getMeasureContainingNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    	} else if (selectedGraceNoteStops.size() > 0) {
    		return song.getMeasureContainingNoteStop(selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1));
    	} else {
    		return null;
    	}
    }
    
    /**
     * Checks if a note stop is beamed.
     * 
     * @param noteStop the note stop to check
     * @return true if the note stop is beamed
     */
    public boolean isNoteStopBeamed(NoteStop noteStop) {
    	// Searches every rendered staff; the stop counts as beamed when its position in its
    	// measure layer lies within a beaming group's begin and end, both inclusive, e.g. index 3
    	// in a group from 2 to 4.
    	for (UIMusicStaff musicStaff : musicStaves) {
    		MusicStaffRenderInfo musicStaffRenderInfo = musicStaff.getMusicStaffRenderInfo();
    		if (musicStaffRenderInfo == null) {
    			continue;
    		}
    		for (MeasureRenderInfo measureRenderInfo : musicStaffRenderInfo.getMeasureRenderInfos()) {
    			// layer 1
    			if (measureRenderInfo.getMeasure().getNoteStops().contains(noteStop)) {
    				int index = measureRenderInfo.getMeasure().getNoteStops().indexOf(noteStop);
    				for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
    					if (index >= beamingGroup.getBegin() && index <= beamingGroup.getEnd()) {
    						return true;
    					}
    				}
    			}
    			
    			// layer 2
    			if (measureRenderInfo.getMeasure().getNoteStops2().contains(noteStop)) {
    				int index = measureRenderInfo.getMeasure().getNoteStops2().indexOf(noteStop);
    				for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
    					if (index >= beamingGroup.getBegin() && index <= beamingGroup.getEnd()) {
    						return true;
    					}
    				}
    			}
    		}
    	}
		return false;
    }
    
    /**
     * True when any copied stop has at least one lyric.
     */
    public boolean canCopyLyrics() {
    	for (NoteStop noteStop : copiedNoteStops) {
    		if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Copy selected note stops.
     * 
     * @return true if there is one or more note stops copied
     */
    public boolean copySelectedNoteStops() {
    	// The clipboard holds the selected stop objects themselves; pasting builds new stops from
    	// them.
    	copiedNoteStops.clear();
    	copiedNoteStops.addAll(selectedNoteStops);
    	
    	// The source instrument is recorded only with a selected staff; otherwise the previous
    	// value stays.
    	if (copiedNoteStops.size() > 0 && selectedStaffIndex != -1) {
    		int instrumentStaffIndex = selectedStaffIndex % song.getVisibleTracks().size();
    		copiedInstrument = ((NoteTrack) song.getVisibleTracks().get(instrumentStaffIndex)).getInstrument();
    	}
    	
    	return copiedNoteStops.size() > 0;
    }
    
    /**
     * Copies, then deletes through an undoable command; the result reflects only the copy.
     */
    public boolean cutSelectedNoteStops() {
    	copySelectedNoteStops();
    	deleteSelectedNoteStops();
    	return copiedNoteStops.size() > 0;
    }
    
    /**
     * Gets num of lyrics of the copied note stops.
     * 
     * @return the num of lyrics
     */
    public int numOfLyricsOfCopiedNoteStops() {
    	// Lyric count of the first copied non-rest stop, 0 when all are rests.
    	for (NoteStop noteStop : copiedNoteStops) {
    		if (!noteStop.isRestStop()) {
    			return noteStop.getLyrics().size();
    		}
    	}
    	return 0;
    }
    
    /**
     * Paste the copied note stops.
     * 
     * @param isPasteNotes true to paste the notes themselves
     * @param isPasteLyrics true to paste the lyrics
     * @param copyType the layer the pasted note stops are put on
     * @return false if nothing could be pasted
     */
    public boolean pasteCopiedNoteStops(boolean isPasteNotes, boolean isPasteLyrics, int copyType) {
    	if (copiedNoteStops.isEmpty()) {
    		return false;
    	}
    	
    	// Target track of the selected staff.
    	int instrumentTrackIndex = selectedStaffIndex % song.getVisibleTracks().size();
    	Instrument selectedInstrument = ((NoteTrack) song.getVisibleTracks().get(instrumentTrackIndex)).getInstrument();
    	// && binds tighter than ||: pasting from a drum track to a non-drum track, or the reverse,
    	// is refused with a message.
    	if (selectedInstrument != Instrument.DRUM && copiedInstrument == Instrument.DRUM || 
    			selectedInstrument == Instrument.DRUM && copiedInstrument != Instrument.DRUM) {
    		ShowMessageDialog.showMessage(songEditingActivity, songEditingActivity.getString(R.string.cannot_paste_from_to_drum));
    		return false;
    	}
    	
    	if (isPasteNotes) {
        	List<NoteStop> newPastedNoteStops = new ArrayList<NoteStop>();
        	for (NoteStop noteStop : copiedNoteStops) {
        		// Each pasted stop is a new NoteStop built from the copied one and moved to the
        		// target layer.
        		NoteStop newNoteStop = new NoteStop(noteStop);
        		newNoteStop.setLayer((byte) copyType);
        		
        		// remove lyrics if not paste lyrics or if pasting to layer 2
        		if (!isPasteLyrics || copyType == 2) {
        			// Lyrics are dropped when not wanted or when pasting into layer 2.
        			newNoteStop.getLyrics().clear();
        		}
        		
        		newPastedNoteStops.add(newNoteStop);
        	}
    		
    		// reset slurred to false
    		if (newPastedNoteStops.size() > 0) {
    			// The first pasted stop starts unslurred.
    			newPastedNoteStops.get(0).setSlurred(false);
    		}
        	
    		// Inserted like typed notes, at the current selection or track position, as one
    		// undoable command.
    		addNoteStops(newPastedNoteStops);
    		
    		// The pasted stops become the selection.
    		selectedNoteStops.clear();
    		selectedNoteStops.addAll(newPastedNoteStops);
    		
    		return newPastedNoteStops.size() > 0;
    	} else if (isPasteLyrics) {
    		// Lyrics-only paste: takes the copied non-rest stops that have exactly one lyric line,
    		// in order.
    		List<String> oneLetterLyrics = new ArrayList<String>();
    		for (NoteStop noteStop : copiedNoteStops) {
    			if (!noteStop.isRestStop() && noteStop.getLyrics().size() == 1) {
    				oneLetterLyrics.add(noteStop.getLyrics().get(0));
    			}
    		}
    		
    		if (oneLetterLyrics.size() > 0) {
    			NoteTrack track = (NoteTrack) song.getVisibleTracks().get(instrumentTrackIndex);
    			List<Command> lyricCommands = new ArrayList<Command>();
    			int index = 0;
    			List<NoteStop> noteStops = track.getAllNoteStopsFromNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    			for (int i = 0; i < noteStops.size(); i++) {
    				NoteStop noteStopIterator = noteStops.get(i);
    				if (!noteStopIterator.isRestStop() && index < oneLetterLyrics.size()) {
    					lyricCommands.add(new LyricChangeCommand(this, noteStopIterator, oneLetterLyrics.get(index), 0, true));
    					index++;
    				}
    			}
    			
    			// All lyric changes form one compound command, so a single undo reverts them
    			// together.
    			CompoundCommand compoundCommand = new CompoundCommand();
    			compoundCommand.setChildCommands(lyricCommands);
    			compoundCommand.execute();
    			addCommand(compoundCommand);
    		}
    		// Returns true even when no lyrics were taken.
    		return true;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Records an executed command: the redo stack is cleared, the command is added only once, the
     * activity's undo, redo and dirty states are updated, and with autosave on the song is saved.
     */
    public void addCommand(Command command) {
    	undoneCommands.clear();
    	// Lyric editing submits its session command again on every keystroke; this check keeps a
    	// single entry for it.
    	if (!executedCommands.contains(command)) {
    		executedCommands.add(command);
    	}
    	songEditingActivity.setUndoable(true);
    	songEditingActivity.setRedoable(false);
    	songEditingActivity.setPageDirty(true);
    	
    	// The format's staff size, staff height and quarter-note space are switched to the
    	// activity's original values for the save and switched back afterwards, so the saved song
    	// carries the original values while the screen keeps its current ones.
    	if (ApplicationData.autoSave) {
    		// keep the render staff size of song
    		float staffSize = song.getSongFormat().getStaffSize();
    		float staffHeight = song.getSongFormat().getStaffHeight();
    		float quarterNoteSpace = song.getSongFormat().getQuarterNoteSpace();
    		song.getSongFormat().setStaffSize(songEditingActivity.getOriginalStaffSize());
    		song.getSongFormat().setStaffHeight(songEditingActivity.getOriginalStaffHeight());
    		song.getSongFormat().setQuarterNoteSpace(songEditingActivity.getOriginalQuarterNoteSpace());
    		// save the song file
    		PersistenceProxy.getInstance().save(song, true);
    		// restore the render staff size of song
    		song.getSongFormat().setStaffSize(staffSize);
    		song.getSongFormat().setStaffHeight(staffHeight);
    		song.getSongFormat().setQuarterNoteSpace(quarterNoteSpace);
    	}
    }
    
    /**
     * Undoes the newest command and moves it to the redo stack; the undo stack must not be empty.
     */
    public void undoLastCommand() {
    	Command command = executedCommands.get(executedCommands.size() - 1);
    	command.undo();
    	executedCommands.remove(command);
    	undoneCommands.add(command);
    	songEditingActivity.setUndoable(executedCommands.size() > 0);
    	songEditingActivity.setRedoable(true);
    	songEditingActivity.setPageDirty(true);
    	// Undoing a format change refreshes the activity's stored original format.
    	if (command instanceof SongChangeFormatCommand) {
    		songEditingActivity.updateOriginalSongFormat();
    	}
    	// Autosave stores the song right after the undo.
    	if (ApplicationData.autoSave) {
    		PersistenceProxy.getInstance().save(song, true);
    	}
    }
    
    /**
     * Redoes the newest undone command and moves it back to the undo stack; the redo stack must
     * not be empty.
     */
    public void redoLastCommand() {
    	Command command = undoneCommands.get(undoneCommands.size() - 1);
    	command.redo();
    	undoneCommands.remove(command);
    	executedCommands.add(command);
    	songEditingActivity.setUndoable(true);
    	songEditingActivity.setRedoable(undoneCommands.size() > 0);
    	songEditingActivity.setPageDirty(true);
    	if (command instanceof SongChangeFormatCommand) {
    		songEditingActivity.updateOriginalSongFormat();
    	}
    	if (ApplicationData.autoSave) {
    		PersistenceProxy.getInstance().save(song, true);
    	}
    }

    public UIMusicStaff getSelectedStaff() {
        return selectedStaff;
    }
    
    public boolean isTappedStaffSignature() {
    	return tappedStaffSignature;
	}

	/**
	 * Returns the live list; changes made by callers change the selection directly.
	 */
	public List<NoteStop> getSelectedNoteStops() {
		return selectedNoteStops;
	}
	/**
	 * Replaces the list object; staves and the layout helper get the new object only on their next
	 * update or render.
	 */
	public void setSelectedNoteStops(List<NoteStop> selectedNoteStops) {
		this.selectedNoteStops = selectedNoteStops;
	}
    
    public List<NoteStop> getPlayingNoteStops() {
		return playingNoteStops;
	}

	/**
     * Set the note stop being played.
     * 
     * @param playingNoteStops the note stop being played
     */
    public void setPlayingNoteStops(final List<NoteStop> playingNoteStops) {
    	// The list is refilled in place rather than replaced, since the synchronized blocks lock
    	// on this object; the message then runs the handler on its own thread.
    	this.playingNoteStops.clear();
    	if (playingNoteStops != null) {
    		this.playingNoteStops.addAll(playingNoteStops);
    	}
    	songPlayerHandler.obtainMessage(1).sendToTarget();
    }

	public List<NoteStop> getSelectedGraceNoteStops() {
		return selectedGraceNoteStops;
	}

	/**
	 * Replaces the grace selection list object.
	 */
	public void setSelectedGraceNoteStops(List<NoteStop> selectedGraceNoteStops) {
		this.selectedGraceNoteStops = selectedGraceNoteStops;
	}

	public Song getSong() {
		return song;
	}
	public void setSong(Song song) {
		this.song = song;
	}

	public int getSelectedSingleNoteIndex() {
		return selectedSingleNoteIndex;
	}

	public SingleNote getSelectedSingleNote() {
		return selectedSingleNote;
	}
	public void setSelectedSingleNote(SingleNote selectedSingleNote) {
		this.selectedSingleNote = selectedSingleNote;
	}

	public NoteStop getNoteStopContainSelectedSingleNote() {
		return noteStopContainSelectedSingleNote;
	}
	public void setNoteStopContainSelectedSingleNote(
			NoteStop noteStopContainSelectedSingleNote) {
		this.noteStopContainSelectedSingleNote = noteStopContainSelectedSingleNote;
	}

	public boolean isTouchedBeforeSelectedNoteStop() {
		return touchedBeforeSelectedNoteStop;
	}
	
	/**
	 * Calculate the padding top of brace.
	 * 
	 * @param staffHeight the height of staff lines
	 * @param numStaffLines the num of staff lines
	 * @return the padding top
	 */
	private float calculateBracePaddingTop(float staffHeight, int numStaffLines) {
		// Returns -0.5 times the second argument: a pair height of 160 gives -80.
		return -0.5f * numStaffLines;
	}

}
