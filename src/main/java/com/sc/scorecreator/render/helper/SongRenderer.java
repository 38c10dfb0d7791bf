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

/**
 * Keeps the Android views it places on the main layout in maps keyed by staff, note stop or single
 * note, so that a later render can remove exactly those views before drawing again.
 */
public class SongRenderer {

	SongEditingActivity songEditingActivity;

	public final static float LYRIC_BOX_PADDING = 3.0f;
	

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
	float chordFontSize;
	float staffBraceFontSize;
	float measureLineNumberFontSize;
	float fingerFontSize;
	
	Song song;
	int selectedStaffIndex;
	UIMusicStaff selectedStaff;
	Measure selectedMeasure;
	boolean hasPickupMeasure;

	float systemHeight;
	
	//lyric editing
	boolean lyricEditing;
	LyricChangeCommand cmdForEditingTextBox;
	String editingTextBoxBeginEditingText;
	
	int numOfTracks;
	
	List<UIMusicStaff> musicStaves;
	Map<UIMusicStaff, TextView> staffLabelBracesMapping;
	Map<UIMusicStaff, TextView> staffLabelNamesMapping;
	Map<UIMusicStaff, List<EditText>> staffLyricBoxesMapping;
	Map<NoteStop, List<EditText>> noteStopLyricBoxMapping;
	Map<EditText, NoteStop> lyricBoxNoteStopMapping;
	Map<NoteStop, TextView> noteStopChordLabelMapping;
	Map<NoteStop, TextView> noteStopDynamicsLabelMapping;
	Map<NoteStop, TextView> noteStopCommentLabelMapping;
	Map<SingleNote, TextView> noteStopFingerNumberLabelMapping;
	Map<SingleNote, TextView> noteStopFingerPluckLabelMapping;
	List<Integer> staffColumnMeasureIndexs;
	boolean tappedStaffSignature;
	
	List<NoteStop> playingNoteStops;
	List<NoteStop> selectedNoteStops;
	NoteStop noteStopContainSelectedSingleNote;
	SingleNote selectedSingleNote;
	int selectedSingleNoteIndex;

	boolean trackSelectedAfterEnd;
	
	List<NoteStop> selectedGraceNoteStops;
	
	List<Command> executedCommands;
	List<Command> undoneCommands;
	
	/**
	 * Static, so copied notes stay available to every renderer instance. The constructor creates
	 * the list only when it is still null.
	 */
	private static List<NoteStop> copiedNoteStops;
	private static Instrument copiedInstrument;	
	
	/**
	 * Refreshes playback highlighting on each message and scrolls only while something is playing.
	 * The scroll flag is true only in split-screen-by-width mode.
	 */
	public Handler songPlayerHandler = new Handler() {
		@Override  
		public void handleMessage(Message msg) {  
			updateRenderStateForPlayingNoteStops();
			//scroll playing noteStop into screen
			if(playingNoteStops.size() > 0) {
				if(ApplicationData.getSplitScreenMode() == ApplicationData.SPLIT_SCREEN_MODE_BY_SCREEN_WIDTH) {
					scrollToPlayingNoteStop(true);
				}
				else {
					scrollToPlayingNoteStop(false);
				}					
			}

		}  
	};	
	
	TextView lblPlayingMask;
	
	boolean touchedBeforeSelectedNoteStop;
	boolean changeTextProgrammatically;
	
	public SongRenderer(SongEditingActivity songEditingActivity) {
		this.songEditingActivity = songEditingActivity;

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
		
		// -1 means no staff is selected.
		selectedStaffIndex = -1;
		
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
		
		lblPlayingMask = new TextView(ApplicationData.appContext);
		// The alpha byte 0x60 is 96 of 255, so the orange mask is about 38% opaque and the notes
		// under it stay visible.
		lblPlayingMask.setBackgroundColor(Color.parseColor("#60ffa500"));
		lblPlayingMask.setVisibility(View.GONE);
	}
	
	

	/**
	 * Updates the staff, measure, note stop and single-note selection for a touch. Returns the
	 * staff index to edit, or -1 when the touch falls outside the staff's render area.
	 */
	public int getStaffIndexToBeEdited(int staffIndex, PointF touchPoint, boolean multipleSelect, int layer, int noteEntryMode) {
		if(selectedStaff != null) {
			selectedStaff.invalidate();
			selectedStaff.setStaffSelected(false);
		}
		selectedStaff = null;
		selectedMeasure = null;
		trackSelectedAfterEnd = false;
		UIMusicStaff selStaff = musicStaves.get(staffIndex);

		// A tap on the waiting measure builds it from the staff's last measure and returns early,
		// so the note stop selection is left untouched.
		if(selStaff.isDrawWaitingMeasure() && selStaff.checkWaitingMeasureSelected(touchPoint)) {
			selStaff.setWaitingMeasureSelected(true);
			songEditingActivity.setWaitingMeasure(new Measure(selStaff.getMeasures().get(selStaff.getMeasures().size() - 1)));
			selStaff.invalidate();
			return staffIndex;
		}
		songEditingActivity.setWaitingMeasure(null);
		selStaff.setWaitingMeasureSelected(false);
		
		// True only when the staff has note stops and the touch lies left of the first one.
		tappedStaffSignature = (selStaff.getNoteStops().size() > 0 && touchPoint.x < selStaff.getXForNoteStop(selStaff.getNoteStops().get(0)));
		
		selStaff.setStaffSelected(false);
		boolean singleNoteTouch = false;
		if(noteEntryMode == ApplicationData.NOTE_ENTRY_MODE_STAFF_TOUCH && selStaff.getStaffClef() != Clef.NEUTRAL) {
			singleNoteTouch = true;
		}
		
		//if touch point is outside the staff, do nothing
		if((!singleNoteTouch && !selStaff.checkPointInsideRenderArea(touchPoint, false)) || (singleNoteTouch &&!selStaff.checkPointInsideRenderArea(touchPoint, true))) {
			return -1;
		}
		
		touchedBeforeSelectedNoteStop = false;
		//choose the noteStop to be selected
		NoteStop tappedNoteStop = null;			
		
		boolean implicitSelection = (noteEntryMode == ApplicationData.NOTE_ENTRY_MODE_STAFF_TOUCH);
		tappedNoteStop = selStaff.getNoteStopAtPoint(touchPoint, layer, noteEntryMode == ApplicationData.NOTE_ENTRY_MODE_KEYBOARD);

		// In staff-touch mode, a tap between note stops selects the following one and marks that
		// the touch came before it.
		if(tappedNoteStop == null && implicitSelection) {
			tappedNoteStop = selStaff.getNoteStopAfterPoint(touchPoint, layer);
			if(tappedNoteStop != null) {
				touchedBeforeSelectedNoteStop = true;
			}
		}
		
		boolean selectedSingleNoteTouch = false;

		SingleNote oldSelectedSingleNote = selectedSingleNote;
		NoteStop oldNoteStopContainSelectedSingleNote = noteStopContainSelectedSingleNote;
		selectedSingleNote = null;
		noteStopContainSelectedSingleNote = null;

		// Single-note selection starts only on a second plain tap of a non-grace chord with more
		// than one note that is already the only selected note stop, or that already holds the
		// selected single note.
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
				float xToSingleNote = touchPoint.x - singleNoteX;
				// Example: with a density of 2 and a quarter note space of 60, the range is
				// max(24, 30) = 30, so a tap from 0 up to but not including 30 right of the note
				// stop picks a single note.
				float singleNoteRange = Math.max(12 * ApplicationData.density, song.getSongFormat().getQuarterNoteSpace() / 2.0f);
				if(xToSingleNote >= 0 && xToSingleNote < singleNoteRange) {
					selectedSingleNoteTouch = true;
				}
			}
			else {
				selectedSingleNoteTouch = true;
			}
			
			if(selectedSingleNoteTouch) {
				int singleNoteIndex = selStaff.getSelectedSingleNoteIndex(touchPoint, layer);
				
				//if can enter single note selection
				if(singleNoteIndex >= 0 && singleNoteIndex < 29) {
					selectedSingleNote = tappedNoteStop.getSingleNoteNearestWithIndex(singleNoteIndex);
					noteStopContainSelectedSingleNote = tappedNoteStop;
					tappedNoteStop = null;
				}
			}
			else {
				selectedSingleNote = oldSelectedSingleNote;
				noteStopContainSelectedSingleNote = oldNoteStopContainSelectedSingleNote;
				tappedNoteStop = null;
			}
		}
		
		if(tappedNoteStop == null && selectedSingleNote == null) {
			if(selStaff.checkPointInsideRenderArea(touchPoint, true)) {				
				//check if measure selected
				selectedMeasure = selStaff.getMeasureAtPoint(touchPoint);
				if(selectedMeasure != null) {
					selectedStaffIndex = staffIndex;
				} 
				else {
					//if selected after the last staff note
					if(staffIndex < song.getVisibleTracks().size()) {
						selectedStaffIndex = staffIndex;
						selectedStaff = selStaff;
					} else {
						// Staves are ordered by column, then by track, with index = column *
						// trackCount + track. Example: with 3 tracks, staff 7 is track 1 in column
						// 2.
						int trackIndex = staffIndex % song.getVisibleTracks().size();
						int foundStaffIndex = -1;
						NoteTrack track = song.getVisibleTracks().get(trackIndex);
						//if song has measures, select after the last sound measure except when tapped staff signature
						if(!tappedStaffSignature && track.getMeasures().size() > 0) {
							// Walks backwards from the last measure of the track to find the last
							// one that has notes in the given layer.
							for(int k = track.getMeasures().size() - 1; k >= 0; k--) {
								Measure m = track.getMeasures().get(k);
								int colIndex = getStaffColumnIndexContainingMeasureIndex(song.getMeasureIndex(m));
								int musicStaffRenderInfoIndex = colIndex * song.getVisibleTracks().size() + trackIndex;
								MusicStaffRenderInfo info = musicStaves.get(musicStaffRenderInfoIndex).getMusicStaffRenderInfo();
								
								if((layer == 1 && m.getNoteStops().size() > 0) || (layer == 2 && m.getNoteStops2().size() > 0)) {
									// This reads as (info != null && measure is last in its staff)
									// ? full : false. A full last measure moves the selection to
									// the same track's staff in the next column. If there is no
									// next column, it falls back to the last note stop.
									if(info != null && getMeasureIndexWithinStaffRenderInfo(m, info) == info.getMeasureRenderInfos().size() - 1 ? m.isMeasureFullBeatsInLayer(layer) : false) {
										if(musicStaffRenderInfoIndex + song.getVisibleTracks().size() < musicStaves.size()) {
											foundStaffIndex = musicStaffRenderInfoIndex + song.getVisibleTracks().size();
											selectedStaff = musicStaves.get(foundStaffIndex);
											trackSelectedAfterEnd = true;
										}
										else {
											foundStaffIndex = musicStaffRenderInfoIndex;
											tappedNoteStop = m.getNoteStops().get(m.getNoteStops().size() - 1);
										}
										break;
									}
									else {
										foundStaffIndex = musicStaffRenderInfoIndex;
										tappedNoteStop = m.getNoteStops().get(m.getNoteStops().size() - 1);
										
										break;
									}
								} 
							}						
						}

						//selected track for the case it has no measures or select after the last sound measure
						if(foundStaffIndex == -1) {
							selectedStaffIndex = trackIndex;
							selectedStaff = musicStaves.get(selectedStaffIndex);
						}
						else {
							selectedStaffIndex = foundStaffIndex;
						}
					}
				
					if(selectedStaff != null) {
						selectedStaff.setStaffSelected(true);
					}
				}
			}
			else {
				selectedStaffIndex = -1;
			}
		} 
		else {
			selectedStaffIndex = staffIndex;
		}
		
		if(tappedNoteStop != null) {
			if(tappedNoteStop.isGraceNote()) {
				selectedGraceNoteStops.clear();
				selectedGraceNoteStops.add(tappedNoteStop);
				selectedNoteStops.clear();
			}
			else {
				// A range is built only when the first selected note stop and the tapped one share
				// a track and a layer. Otherwise the selection restarts at the tapped note stop.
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
						List<NoteStop> newNoteStops = song.getAllNoteStopsFromNoteStopToNoteStop(firstNoteStop, tappedNoteStop, endTrackIndex, true);
						selectedNoteStops.addAll(newNoteStops);
					}
				}
				else {
					selectedNoteStops.clear();
					selectedNoteStops.add(tappedNoteStop);
				}
				selectedGraceNoteStops.clear();
			}
			// Selecting a note stop drops the playback highlight list.
			if(playingNoteStops.size() > 0) {
				playingNoteStops.clear();
			}
		} 
		else {
			selectedNoteStops.clear();
		}
		
		updateRenderStateForSelectedStaff();
		// Re-derives selectedStaff from the final index, which replaces any staff set in the
		// branches above.
		if(selectedStaffIndex != -1) {
			selectedStaff = musicStaves.get(selectedStaffIndex);
		}
		return selectedStaffIndex;
	}
	
	/**
	 * Matches by identity and returns -1 when the measure is not in this staff's render info.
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
	 * Removes every placed label and lyric box from the layout and clears all selection and
	 * playback state before rebuilding from column 0. The font sizes here are fixed values.
	 */
	public void render() {
		lyricEditing = song.hasLyrics();
		numOfTracks = song.getVisibleTracks().size();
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
		// The lyric boxes themselves are removed through noteStopLyricBoxMapping below, so this
		// map is only cleared.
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

		lyricBoxNoteStopMapping = new HashMap<EditText, NoteStop>();
		staffColumnMeasureIndexs.clear();
		selectedNoteStops.clear();
		playingNoteStops.clear();
		
		renderFromColumnStaffIndex(0);
	}	
	
	/**
	 * Rebuilds only the staff brace and name labels. Note-stop views, lyric boxes and the
	 * selection are kept.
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

}
