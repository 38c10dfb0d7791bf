package com.sc.scorecreator.export;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.BeamingGroupRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.TupletGroup;
import com.sc.scorecreator.render.model.TupletGroupRenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Computes beam and tuplet bracket geometry for one staff during PDF export. All staff, track and
 * note-stop state is supplied through the setters before any calculation runs.
 */
public class PdfMusicStaffRenderer {

	/**
	 * Clefs for grace-note stops, which take priority over the per-layer lists below.
	 */
	Map<NoteStop, Clef> clefsForGraceNoteStopsMapping;
	/**
	 * Index-aligned with noteStops; clefsForNoteStops2 is index-aligned with noteStops2.
	 */
	List<Clef> clefsForNoteStops;
	List<Clef> clefsForNoteStops2;
	private boolean drawAboveStaffConnector;
	private boolean drawBelowStaffConnector;
	private boolean firstStaff;
	private Instrument instrument;
	private boolean lastStaff;
	private int measureLineNumber;
	private MusicStaffRenderInfo musicStaffRenderInfo;
	private List<Float> noteStopRenderPositions;
	private List<Float> noteStopRenderPositions2;
	private List<NoteStop> noteStops;
	private List<NoteStop> noteStops2;
	private boolean showTimeSignatureForEmptyFirstStaff;
	private Song song;
	private Clef staffClef;
	/**
	 * Half the distance between staff lines; every vertical offset here is a multiple of it. y
	 * grows downward, so positions below the staff add to staffYBottom and positions above
	 * subtract from staffYTop.
	 */
	float staffHalfLineHeight;
	private String staffSignature;
	float staffYBottom;
	float staffYTop;
	private TimeSignature timeSignature;
	private Tone tone;
	private NoteTrack track;
	MusicStaffFontFactory fontFactory;
	private SongFormat songFormat;
	   
	/**
	 * Builds the beam for a drumset beaming group. For each stop it records the stem x, the
	 * note-head end of the stem (y1) and the beam end (y2). It then fits the beam line y = a * x +
	 * b through the y2 values. The group's begin..end must index into noteStopRenderInfos. An
	 * empty range makes get(0) below throw.
	 */
	private BeamingGroupRenderInfo calculateBeamingGroupRenderInfoForDrumset (
			BeamingGroup beamingGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean above) {
		
		BeamingGroupRenderInfo beamingGroupRenderInfo = new BeamingGroupRenderInfo();
		beamingGroupRenderInfo.setBeamingGroup(beamingGroup);
		beamingGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		
		float stemWidth = fontFactory.getStemWidthOfFontSizePDF(getSongFormat().getStaffSize());
		float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(getSongFormat().getStaffSize());
		
		boolean stemUp = beamingGroup.isStemUp();		
		List<NoteStop> noteStops = new ArrayList<NoteStop> ();
		List<Float> x_coordinates = new ArrayList<> ();
		List<Float> y1_coordinates = new ArrayList<> ();
		List<Float> y2_coordinates = new ArrayList<> ();		
		for (int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i ++) {
			NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			beamingGroupRenderInfo.getNoteStopRenderInfos().add(noteStopRenderInfo);
			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			noteStops.add(noteStop);
			if (above) {
	   			int highestStaffIndex = -1;
	   			int lowestStaffIndex = -1;
	   			if (noteStop.isRestStop()) {
	   				// Rests have no note heads, so they use a fixed staff index. In this branch it
	   				// is 5; the other branch uses 3.
	   				highestStaffIndex = 5;
	   				lowestStaffIndex = 5;
	   			} else {
	   				for (SingleNote note : noteStop.getNotes()) {
	   					final int staffIndex = Drumset.getStaffIndexForNoteIndex(note.getIndex());
	   					if (highestStaffIndex == -1) {
	   						highestStaffIndex = staffIndex;
	   					} else {
	   						highestStaffIndex = Math.max(highestStaffIndex, staffIndex);
	   					}
	   					if (lowestStaffIndex == -1) {
	   						lowestStaffIndex = staffIndex;
	   					} else {
	   						lowestStaffIndex = Math.min(lowestStaffIndex, staffIndex);
	   					}
	   				}
	   			}
				if (stemUp) {
					x_coordinates.add(noteStopRenderInfo.getX() + noteCharWidth - 1.5f * stemWidth);
					y1_coordinates.add(Drumset.getNoteHeadY (lowestStaffIndex, staffYTop, staffHalfLineHeight));
					// The stem reaches 6 half-lines (three staff spaces) beyond the outermost
					// head. y grows downward, so subtracting moves up.
					y2_coordinates.add(Drumset.getNoteHeadY (highestStaffIndex, staffYTop, staffHalfLineHeight) - staffHalfLineHeight * 6);
				} else {
					x_coordinates.add(noteStopRenderInfo.getX() + getSongFormat().getStaffSize() * 0.055f);
					y1_coordinates.add(Drumset.getNoteHeadY(highestStaffIndex, staffYTop, staffHalfLineHeight));
					y2_coordinates.add(Drumset.getNoteHeadY (lowestStaffIndex, staffYTop, staffHalfLineHeight) + staffHalfLineHeight * 6);
				}
	   		} else {
	   			int lowestStaffIndex = -1;
	   			int highestStaffIndex = -1;
	   			if (noteStop.isRestStop()) {
	   				lowestStaffIndex = 3;
	   				highestStaffIndex = 3;
	   			} else {
	   				for (SingleNote note : noteStop.getNotes()) {
	   					final int staffIndex = Drumset.getStaffIndexForNoteIndex(note.getIndex());
	   					if (highestStaffIndex == -1) {
	   						highestStaffIndex = staffIndex;
	   					} else {
	   						highestStaffIndex = Math.max(highestStaffIndex, staffIndex);
	   					}
	   					if (lowestStaffIndex == -1) {
	   						lowestStaffIndex = staffIndex;
	   					} else {
	   						lowestStaffIndex = Math.min(lowestStaffIndex, staffIndex);
	   					}
	   				}
	   			}
				x_coordinates.add(noteStopRenderInfo.getX() + getSongFormat().getStaffSize() * 0.07f);
				y1_coordinates.add(Drumset.getNoteHeadY(highestStaffIndex, staffYTop, staffHalfLineHeight));
				y2_coordinates.add(Drumset.getNoteHeadY (lowestStaffIndex, staffYTop, staffHalfLineHeight) + staffHalfLineHeight * 6);
	   		}
		}
				
		// y = a * x + b
		final float minX = x_coordinates.get(0);
		final float maxX = x_coordinates.get(x_coordinates.size() - 1);
		final float minY = y2_coordinates.get(0);
		final float maxY = y2_coordinates.get(y2_coordinates.size() - 1);
		// Only the first and last stems set the raw slope; the stems in between are handled by the
		// b shift below. Example: y2 = 100 at x = 10 and y2 = 140 at x = 60 gives a = 0.8. With
		// three or fewer stops this is clamped to 0.3, and then b = 100 - 0.3 * 10 = 97.
		float a = (maxY - minY) / (maxX - minX);
		
		// limit the slope
		float maxSlope = x_coordinates.size() > 3 ? 0.15f : 0.3f;
		if (a > maxSlope) {
			a = maxSlope;
		} else if (a < -maxSlope) {
			a = -maxSlope;
		}
		
		float b = minY - a * minX;
		
		// Index 0 is skipped because b was just derived from it, so it already lies on the line.
		// Each later stop moves the line outward, never inward, whenever the line would cut its
		// stem short. With stems up the beam ends at or above every stem tip; with stems down, at
		// or below.
		for (int i = 1; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = y2_coordinates.get(i);
			float y2 = x * a + b;
			if ((stemUp && y2 > y) || (!stemUp && y2 < y)) {
				b = y - x * a;
			}
		}
		
		// y2 is rebuilt from the final line so every stem ends exactly on the beam.
		y2_coordinates.clear();
		for (int i = 0; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = x * a + b;
			y2_coordinates.add(y);
		}
		
		beamingGroupRenderInfo.setXCoordinates(x_coordinates);
		beamingGroupRenderInfo.setY1Coordinates(y1_coordinates);
		beamingGroupRenderInfo.setY2Coordinates(y2_coordinates);
		beamingGroupRenderInfo.setA(a);
		beamingGroupRenderInfo.setB(b);
		beamingGroupRenderInfo.setStemUp(stemUp);
		
		return beamingGroupRenderInfo;
	}
	   
	/**
	 * Builds the tuplet bracket line for a pitched track. The clef and layer mode come from the
	 * group's first stop and are used for every stop in the group. The bracket goes below only in
	 * two-layer mode and only when above is false.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForPitchInstruments (
			TupletGroup tupletGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean above) {
		
		final TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		
		final float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(getSongFormat().getStaffSize());
		
		final NoteStop noteStop = noteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop();
		final Clef clef = findClefForNoteStop(noteStop);
		final boolean twoLayerMode = isTwoLayerMode(noteStop);
		final boolean tupletBarBelow = !twoLayerMode || above ? false : true;		
		
		List<Float> x_coordinates = new ArrayList<> ();
		List<Float> y_coordinates = new ArrayList<> ();
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i ++) {
			NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			final NoteStop aNoteStop = noteStopRenderInfo.getNoteStop();
			x_coordinates.add(noteStopRenderInfo.getX());
			float y;
			if (aNoteStop.isRestStop()) {
				if (tupletBarBelow) {
					// Rests sit at fixed distances: 8 half-lines below the staff bottom, or 4
					// above the staff top.
					y = staffYBottom + 8 * staffHalfLineHeight;
				} else {
					y = staffYTop - 4 * staffHalfLineHeight;
				}
			} else {
				if (tupletBarBelow) {
					int lowestNoteIndex = aNoteStop.getLowestNoteIndex();
					float lowestNoteY = fontFactory.getNoteHeadY(lowestNoteIndex, clef, staffYTop, staffHalfLineHeight, false);
					// The bar clears the lowest head by 2 half-lines, plus 6 more when a stem is
					// drawn. It is then kept at least 4 half-lines below the staff bottom.
					y = lowestNoteY + 2 * staffHalfLineHeight;
					if (aNoteStop.useStem()) {
						y += 6 * staffHalfLineHeight;
					}
					if (y < staffYBottom + 4 * staffHalfLineHeight) {
						y = staffYBottom + 4 * staffHalfLineHeight;
					}
				} else {
					int highestNoteIndex = aNoteStop.getHighestNoteIndex();
					float highestNoteY = fontFactory.getNoteHeadY(highestNoteIndex, clef, staffYTop, staffHalfLineHeight, false);
					// The bar clears the highest head by 3 half-lines, plus 6 for an upward stem.
					// In two-layer mode that extra is always added. It is then kept at least 2
					// half-lines above the staff top.
					y = highestNoteY - 3 * staffHalfLineHeight;
					if (aNoteStop.useStem()) {
						if (twoLayerMode || aNoteStop.isStemUp(clef)) {
							y -= 6 * staffHalfLineHeight;
						}
					}
					if (y > staffYTop - 2 * staffHalfLineHeight) {
						y = staffYTop - 2 * staffHalfLineHeight;
					}
				}
			}
			y_coordinates.add(y);
		}
		
		// y = a * x + b
		final float minX = x_coordinates.get(0) - (tupletBarBelow ? noteCharWidth / 2 : 1);
		final float maxX = x_coordinates.get(x_coordinates.size() - 1) + (tupletBarBelow ? noteCharWidth : 1 + noteCharWidth);
		final float minY = y_coordinates.get(0);
		final float maxY = y_coordinates.get(y_coordinates.size() - 1);
		float a = (maxY - minY) / (maxX - minX);
		
		// limit the slope
		float maxSlope = x_coordinates.size() > 3 ? 0.15f : 0.3f;
		if (a > maxSlope) {
			a = maxSlope;
		} else if (a < -maxSlope) {
			a = -maxSlope;
		}
		
		float b = minY - a * minX;
		for (int i = 1; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = y_coordinates.get(i);
			float y2 = x * a + b;
			// As with beams, the line only moves away from the notes. A bar below moves down to
			// the lowest required y; a bar above moves up to the highest.
			if ((tupletBarBelow && y2 < y) || (!tupletBarBelow && y2 > y)) {
				b = y - x * a;
			}
		}
		
		tupletGroupRenderInfo.setX1(minX);
		tupletGroupRenderInfo.setY1(a * minX + b);
		tupletGroupRenderInfo.setX2(maxX);
		tupletGroupRenderInfo.setY2(a * maxX + b);
		// XMiddle1 and XMiddle2 lie 0.75 note widths on either side of the bracket centre. They
		// mark a gap of 1.5 note widths on the line.
		tupletGroupRenderInfo.setXMiddle1((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 - noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle1(tupletGroupRenderInfo.getXMiddle1() * a + b);
		tupletGroupRenderInfo.setXMiddle2((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 + noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle2(tupletGroupRenderInfo.getXMiddle2() * a + b);
		tupletGroupRenderInfo.setA(a);
		tupletGroupRenderInfo.setB(b);
		tupletGroupRenderInfo.setTupletBarBelow(tupletBarBelow);
		
		return tupletGroupRenderInfo;
	}
	   
	/**
	 * This is the drumset version of the tuplet bracket. Heights come from Drumset staff indices
	 * instead of the clef, and the above flag alone sets the side. The clef is used only to ask
	 * whether a stem points up.
	 */
	private TupletGroupRenderInfo calculateTupletGroupRenderInfoForDrumset (
			TupletGroup tupletGroup, List<NoteStopRenderInfo> noteStopRenderInfos, boolean above) {
		
		TupletGroupRenderInfo tupletGroupRenderInfo = new TupletGroupRenderInfo();
		tupletGroupRenderInfo.setTupletGroup(tupletGroup);
		tupletGroupRenderInfo.setNoteStopRenderInfos(new ArrayList<>());
		
		final float noteCharWidth = fontFactory.getNormalNoteCharWidthOfFontSizePDF(getSongFormat().getStaffSize());
		
		NoteStop firstNoteStop = noteStopRenderInfos.get(tupletGroup.getBegin()).getNoteStop();
		final Clef clef = findClefForNoteStop(firstNoteStop);
		
		List<Float> x_coordinates = new ArrayList<> ();
		List<Float> y_coordinates = new ArrayList<> ();
		for (int i = tupletGroup.getBegin(); i <= tupletGroup.getEnd(); i ++) {
			NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			x_coordinates.add(noteStopRenderInfo.getX());
			float y;
			if (noteStop.isRestStop()) {
				if (!above) {
					y = staffYBottom + 8 * staffHalfLineHeight;
				} else {
					y = staffYTop - 4 * staffHalfLineHeight;
				}
			} else {
				if (!above) {
					int lowestNoteIndex = Drumset.getNoteIndexHasLowestStaffIndex(noteStop);
					int staffIndex = Drumset.getStaffIndexForNoteIndex(lowestNoteIndex);
					float lowestNoteY = Drumset.getNoteHeadY (staffIndex, staffYTop, staffHalfLineHeight);
					y = lowestNoteY + 2 * staffHalfLineHeight;
					if (noteStop.useStem()) {
						y += 6 * staffHalfLineHeight;
					}
					if (y < staffYBottom + 4 * staffHalfLineHeight) {
						y = staffYBottom + 4 * staffHalfLineHeight;
					}
				} else {
					int highestNoteIndex = Drumset.getNoteIndexHasHighestStaffIndex(noteStop);
					int staffIndex = Drumset.getStaffIndexForNoteIndex(highestNoteIndex);
					float highestNoteY = Drumset.getNoteHeadY (staffIndex, staffYTop, staffHalfLineHeight);
					y = highestNoteY - 3 * staffHalfLineHeight;
					if (noteStop.useStem()) {
						if (isTwoLayerMode(noteStop) || noteStop.isStemUp(clef)) {
							y -= 6 * staffHalfLineHeight;
						}
					}
					if (y > staffYTop - 2 * staffHalfLineHeight) {
						y = staffYTop - 2 * staffHalfLineHeight;
					}
				}
			}
			y_coordinates.add(y);
		}
		
		// y = a * x + b
		float minX = x_coordinates.get(0) - (above ? 1 : noteCharWidth / 2);
		float maxX = x_coordinates.get(x_coordinates.size() - 1) + (above ? 1 + noteCharWidth : noteCharWidth);
		float minY = y_coordinates.get(0);
		float maxY = y_coordinates.get(y_coordinates.size() - 1);
		float a = (maxY - minY) / (maxX - minX);
		
		// limit the slope
		float maxSlope = x_coordinates.size() > 3 ? 0.15f : 0.3f;
		if (a > maxSlope) {
			a = maxSlope;
		} else if (a < -maxSlope) {
			a = -maxSlope;
		}
		
		float b = minY - a * minX;
		for (int i = 1; i < x_coordinates.size(); i ++) {
			float x = x_coordinates.get(i);
			float y = y_coordinates.get(i);
			float y2 = x * a + b;
			if ((above && y2 > y) || (!above && y2 < y)) {
				b = y - x * a;
			}
		}
		
		tupletGroupRenderInfo.setX1 (minX);
		tupletGroupRenderInfo.setY1 (a * minX + b);
		tupletGroupRenderInfo.setX2 (maxX);
		tupletGroupRenderInfo.setY2 (a * maxX + b);
		tupletGroupRenderInfo.setXMiddle1 ((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 - noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle1 (tupletGroupRenderInfo.getXMiddle1() * a + b);
		tupletGroupRenderInfo.setXMiddle2 ((tupletGroupRenderInfo.getX1() + tupletGroupRenderInfo.getX2()) / 2 + noteCharWidth * 0.75f);
		tupletGroupRenderInfo.setYMiddle2 (tupletGroupRenderInfo.getXMiddle2() * a + b);
		tupletGroupRenderInfo.setA (a);
		tupletGroupRenderInfo.setB (b);
		tupletGroupRenderInfo.setTupletBarBelow (!above);

		return tupletGroupRenderInfo;
	}
	   
	/**
	 * Looks up the clef for a stop. Layer 1 searches noteStops and any other layer searches
	 * noteStops2; each index maps to the same index in the matching clef list. A stop found in
	 * neither list falls back to G. An entry in the grace-note map always overrides both.
	 */
	private Clef findClefForNoteStop (NoteStop noteStop) {
		Clef clef = Clef.G;
		if (noteStop.getLayer() == 1) {
			int index = noteStops.indexOf(noteStop);
			if (index != -1) {
				clef = clefsForNoteStops.get(index);
			}
		} else {
			int index = noteStops2.indexOf(noteStop);
			if (index != -1) {
				clef = clefsForNoteStops2.get(index);
			}
		}
		//check if the noteStop is grace noteStop
		if (clefsForGraceNoteStopsMapping.containsKey(noteStop)) {
			clef = clefsForGraceNoteStopsMapping.get(noteStop);
		}
		return clef;
	}
	   
	/**
	 * Splits the stops into maximal runs of consecutive stops whose duration, in 1920ths, is no
	 * longer than the given timing. Any longer stop closes the open run and belongs to no group. A
	 * run still open at the last stop is closed there. Single-stop runs give begin == end, and
	 * empty input gives no groups. Example: with an eighth timing, stops eighth, eighth, quarter,
	 * sixteenth give groups 0..1 and 3..3.
	 */
	private List<BeamingGroup> calculateBeamingGroupsOfTiming (
			Timing timing, List<NoteStopRenderInfo> noteStopRenderInfos) {
		
		final short numOf1920OfTiming = MusicTheoryHelper.getNumOf1920thsForTiming(timing);
		final List<BeamingGroup> beamingGroups = new ArrayList<BeamingGroup> ();
		int begin = -1;
		for (int i = 0; i < noteStopRenderInfos.size(); i ++) {
			final NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			short numOf1920 = MusicTheoryHelper.getNumOf1920thsForTiming(noteStopRenderInfo.getNoteStop().getTiming());
			if (numOf1920 > numOf1920OfTiming) { //beaming group will not cover this note
				if (begin != -1) {
					BeamingGroup beamingGroup = new BeamingGroup();
					beamingGroup.setBegin(begin);
					beamingGroup.setEnd(i - 1);
					beamingGroups.add(beamingGroup);
				}
				begin = -1;
			} else {
				if (begin == -1) {
					begin = i;
				}
				if (i == noteStopRenderInfos.size() - 1) { // last one
					BeamingGroup beamingGroup = new BeamingGroup();
					beamingGroup.setBegin(begin);
					beamingGroup.setEnd(i);
					beamingGroups.add(beamingGroup);
				}
			}
		}
		
		return beamingGroups;
	}
	   
	public MusicStaffRenderInfo getMusicStaffRenderInfo () {
		return musicStaffRenderInfo;
	}
	   
	public String getStaffSignature() {
		return staffSignature;
	}

	public void setStaffSignature (String staffSignature) {
		this.staffSignature = staffSignature;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public NoteTrack getTrack() {
		return track;
	}

	public void setTrack(NoteTrack track) {
		this.track = track;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Clef getStaffClef() {
		return staffClef;
	}

	public void setStaffClef (Clef staffClef) {
		this.staffClef = staffClef;
	}
	   
	public Tone getTone() {
		return tone;
	}

	public void setTone(Tone tone) {
		this.tone = tone;
	}

	public TimeSignature getTimeSignature() {
		return timeSignature;
	}

	public void setTimeSignature (TimeSignature timeSignature) {
		this.timeSignature = timeSignature;
	}

	public boolean isFirstStaff() {
		return firstStaff;
	}

	public void setFirstStaff(boolean topStaff) {
		this.firstStaff = topStaff;
	}

	public boolean isLastStaff() {
		return lastStaff;
	}

	public void setLastStaff(boolean lastStaff) {
		this.lastStaff = lastStaff;
	}

	public boolean isShowTimeSignatureForEmptyFirstStaff() {
		return showTimeSignatureForEmptyFirstStaff;
	}

	public void setShowTimeSignatureForEmptyFirstStaff (boolean showTimeSignatureForEmptyFirstStaff) {
		this.showTimeSignatureForEmptyFirstStaff = showTimeSignatureForEmptyFirstStaff;
	}

	public boolean isDrawAboveStaffConnector() {
		return drawAboveStaffConnector;
	}

	public void setDrawAboveStaffConnector(boolean drawAboveStaffConnector) {
		this.drawAboveStaffConnector = drawAboveStaffConnector;
	}

	public boolean isDrawBelowStaffConnector() {
		return drawBelowStaffConnector;
	}

	public void setDrawBelowStaffConnector(boolean drawBelowStaffConnector) {
		this.drawBelowStaffConnector = drawBelowStaffConnector;
	}

	public int getMeasureLineNumber() {
		return measureLineNumber;
	}

	public void setMeasureLineNumber(int measureLineNumber) {
		this.measureLineNumber = measureLineNumber;
	}

	public List<NoteStop> getNoteStops() {
		return noteStops;
	}

	public void setNoteStops (List<NoteStop> noteStops) {
		this.noteStops = noteStops;
	}

	public List<Float> getNoteStopRenderPositions() {
		return noteStopRenderPositions;
	}

	public void setNoteStopRenderPositions (List<Float> noteStopRenderPositions) {
		this.noteStopRenderPositions = noteStopRenderPositions;
	}

	public List<NoteStop> getNoteStops2() {
		return noteStops2;
	}
	   
	public void setNoteStops2 (List<NoteStop> noteStops2) {
		this.noteStops2 = noteStops2;
	}

	public List<Float> getNoteStopRenderPositions2() {
		return noteStopRenderPositions2;
	}
	   
	public void setNoteStopRenderPositions2 (List<Float> noteStopRenderPositions2) {
		this.noteStopRenderPositions2 = noteStopRenderPositions2;
	}

	public SongFormat getSongFormat() {
		return songFormat;
	}

	public void setSongFormat(SongFormat songFormat) {
		this.songFormat = songFormat;
	}

}
