/*
 * Turns one NoteStop (a chord, single note or rest) into a NoteStopRenderInfo: a list of font
 * glyphs with x positions and, usually, a vertical staff offset, plus finger-number and pluck
 * placements and separate render infos for any grace notes. getNoteStopRenderInfo is the entry
 * point. It sorts the notes by staff position and settles the stem direction, then shifts the stop
 * sideways when it collides with the previous stop's layer. It then emits noteheads, ledger lines,
 * stems, flags, articulations, ornament, accidentals, dots and tuplet mark in that order, then
 * lays out grace notes to the left. Pitched clefs place glyphs at the step index times the staff
 * margin, after adding 2 for the G clef and 1 for the C clef, while drum stops (NEUTRAL clef) get
 * their glyphs and staff indexes from Drumset. Every method is static and keeps no state between
 * calls.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Articulation;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.GraceNoteType;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.ascii.MusicStaffASCII;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.CharRenderInfo;
import com.sc.scorecreator.render.model.FingerNumberRenderInfo;
import com.sc.scorecreator.render.model.FingerPluckRenderInfo;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;
import com.sc.scorecreator.render.model.TupletGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoteStopRenderer {
	
	public static final int RENDER_STATE_NORMAL = 0;
	public static final int RENDER_STATE_SELECTED = 1;
	public static final int RENDER_STATE_PLAYING = 2;
	/**
	 * Horizontal gap between grace notes: on screen it is multiplied by ApplicationData.density,
	 * for PDF output the fixed 7.0 is used as is.
	 */
	public static final float GRACE_NOTE_SPACE = 10.0f;
	public static final float GRACE_NOTE_SPACE_PDF = 7.0f;
		
	/**
	 * Builds the full glyph layout for one stop drawn at x, where x is the stop's nominal column
	 * and the returned width runs from x to just past the last dot; accidentals and fingerings
	 * drawn left of x are not counted in the width.
	 */
	public static NoteStopRenderInfo getNoteStopRenderInfo(final NoteStop stop, NoteStop prevStop, final Clef clef, float x, 
			BeamingGroup beamingGroup, TupletGroup tupletGroup, boolean forceStem, boolean forceStemUp, float tupletMargin, float baseSpaceLeft,
			float accidentalLeftMargin, float baseStaffMargin, boolean isPDF) {
		List<SingleNote> notes = stop.getNotes();
		Timing timing = stop.getTiming();
		List<CharRenderInfo> charRenderInfos = new ArrayList<CharRenderInfo>();
		List<FingerNumberRenderInfo> fingerNumberRenderInfos = new ArrayList<FingerNumberRenderInfo>();
		List<FingerPluckRenderInfo> fingerPluckRenderInfos = new ArrayList<FingerPluckRenderInfo>();
		// An empty or null note list yields a bare NoteStopRenderInfo with no stop, glyphs or
		// width set.
		if (notes == null || notes.size() == 0) {
			NoteStopRenderInfo info = new NoteStopRenderInfo();
			return info;
		}
		// Sorting a copy keeps the stop's own note order unchanged for other callers.
		List<SingleNote> sortedNotes = new ArrayList<SingleNote>();
		sortedNotes.addAll(notes);
		// Drum notes are ordered by their Drumset staff index rather than the raw note index, so
		// index 0 of the sorted list is the lowest note on the staff, not the smallest raw index.
		Collections.sort(sortedNotes, new Comparator<SingleNote>(){
			@Override
			public int compare(SingleNote lhsNote, SingleNote rhsNote) {
				int lhsIndex = 0;
				int rhsIndex = 0;
				if (clef == Clef.NEUTRAL) {
					lhsIndex = Drumset.getStaffIndexForNoteIndex(lhsNote.getIndex());
					rhsIndex = Drumset.getStaffIndexForNoteIndex(rhsNote.getIndex());
				} else {
					lhsIndex = (int)lhsNote.getIndex();
					rhsIndex = (int)rhsNote.getIndex();
				}
				return lhsIndex - rhsIndex;
			}
		});
		// These are raw note indexes taken from the ends of the staff-ordered list; for pitched
		// clefs they are the true minimum and maximum.
		byte lowestNoteIndex = sortedNotes.get(0).getIndex();
		byte highestNoteIndex = sortedNotes.get(sortedNotes.size() - 1).getIndex();
		// Rests and whole notes never get a stem, which also decides later whether flags, stem
		// glyphs and head spacing use stem rules.
		boolean hasStem = stop.isRestStop() || timing == Timing.WHOLE ? false : true;
		boolean stemUp = true;
		// Stem direction priority: an explicit forced direction, then the beaming group's shared
		// direction, then the drum kit rule or the stop's own pitch-based rule.
		if (forceStem) {
			stemUp = forceStemUp;
		} else {
			if (beamingGroup != null) {
				stemUp = beamingGroup.isStemUp();
			} else {
				if (clef == Clef.NEUTRAL) {
					stemUp = Drumset.isNoteStopStemUp(stop);
				} else {
					stemUp = stop.isStemUp(clef);
				}
			}
		}
		byte layer = stop.getLayer();
		boolean adjustForEvenLayer = false;
		boolean needAdjust = false;
		// A second-layer chord that follows a sounding stop moves half a note space left when its
		// top note lies above the previous stop's bottom note. For example, previous lowest 10 and
		// this highest 12 gives noteStopX = x - baseSpaceLeft / 2.
		if (layer == 2 && !stop.isRestStop() && 
				prevStop != null && !prevStop.isRestStop()) {
			int prevNoteStopLowestIndex = prevStop.getLowestNoteIndex();
			adjustForEvenLayer = stop.getHighestNoteIndex() > prevNoteStopLowestIndex; 
		}
		// The rightward shift is only tested when the leftward one was not applied, so the two
		// offsets never combine.
		if (!adjustForEvenLayer) {
			needAdjust = checkNoteStopNeedsAdjustment(stop, prevStop, clef);
		}
		float noteStopX = x;
		if (adjustForEvenLayer) {
			noteStopX = x - baseSpaceLeft / 2;
		} else if (needAdjust) {
			noteStopX = x + baseSpaceLeft;
		}
		// minX and maxX track the leftmost and rightmost glyph x so the ornament can sit at the
		// left edge and dots start after the rightmost head.
		float maxX = x;
		float minX = x;
		// Record each note pair that forms a second in a stem-down chord: the shifted note's index
		// and the note above it. The accidental pass later pushes accidentals on those notes one
		// extra space left.
		List<Integer> prevIndexesForAdjustX = new ArrayList<Integer>();
		List<Integer> prevPrevIndexesForAdjustX = new ArrayList<Integer>();
		int prevSingleNoteIndex = -1;
		boolean needAdjustX = false;
		// A rest is drawn as a single glyph taken from its first note, at the possibly shifted x.
		if (stop.isRestStop()) {
			SingleNote note = stop.getNotes().get(0);
			Timing tempTiming = stop.getTiming();
			char restChar = note.getHeadAscii(clef, tempTiming, forceStem, forceStemUp, false);
			CharRenderInfo noteStopTempoInfo = new CharRenderInfo(restChar, noteStopX);
			charRenderInfos.add(noteStopTempoInfo);
			// A second-layer rest under a sounding stop is moved by a negative offset when the
			// stop above reaches low on the staff, so the two do not overlap.
			if (stop.getLayer() == 2 && prevStop != null && !prevStop.isRestStop()) {
				// Drum case: if the previous stop's lowest drum staff index is 2, then y = (2 - 4)
				// * baseStaffMargin = -2 margins; indexes of 4 or more leave the rest in place.
				if (clef == Clef.NEUTRAL) {
					int lowest = Drumset.getLowestStaffIndex(prevStop);
					if (lowest < 4) {
						noteStopTempoInfo.setY((lowest - 4) * baseStaffMargin);
						noteStopTempoInfo.setNeedAdjustY(true);
					}
				} else {
					int lowest = prevStop.getLowestNoteIndex();
					int clefSpaceCount = 0;
					if (clef == Clef.G) {
						clefSpaceCount = 2;	
					} else if (clef == Clef.C) {
						clefSpaceCount = 1;
					}
					// Pitched case uses the same clef shift as the heads, so on the G clef a
					// previous lowest note of 10 becomes 12 and y = (12 - 14) * baseStaffMargin.
					lowest = (byte)(lowest + clefSpaceCount);
					if (lowest < 14) {
						noteStopTempoInfo.setY((lowest - 14) * baseStaffMargin);
						noteStopTempoInfo.setNeedAdjustY(true);
					}
				}
			}
		} else {
			// Stem-down chords are walked from the top note down so the lower note of a second is
			// the one pushed left of the stem.
			if (hasStem && !stemUp) {
				minX = x;
				maxX = x;
				for(int i = sortedNotes.size() - 1; i >= 0; i--) {
					SingleNote singleNote = sortedNotes.get(i);
					Timing tempTiming = stop.getTiming();
					int oldPrevSingleNoteIndex = prevSingleNoteIndex;
					char noteStopTempoChar = singleNote.getHeadAscii(clef, tempTiming, forceStem, forceStemUp, false);
					if (clef == Clef.NEUTRAL) {
						prevSingleNoteIndex = Drumset.getStaffIndexForNoteIndex(singleNote.getIndex());
					} else {
						prevSingleNoteIndex = (int)singleNote.getIndex();
					}
					float tempX = noteStopX;
					// A note at most one step below the previously placed note is drawn one space
					// left, and needAdjustX stops the next note from shifting too. For indexes 12,
					// 11, 10: 12 stays at noteStopX, 11 moves left, 10 returns to noteStopX. Equal
					// indexes (difference 0) also shift.
					if (oldPrevSingleNoteIndex != -1 && oldPrevSingleNoteIndex - prevSingleNoteIndex <= 1 && !needAdjustX) {
						tempX = noteStopX - baseSpaceLeft;
						needAdjustX = true;
						prevIndexesForAdjustX.add(prevSingleNoteIndex);
						prevPrevIndexesForAdjustX.add(oldPrevSingleNoteIndex);
					} else {
						needAdjustX = false;
					}
					CharRenderInfo noteStopCharInfo = new CharRenderInfo(noteStopTempoChar, tempX);
					noteStopCharInfo.setSingleNote(singleNote);
					charRenderInfos.add(noteStopCharInfo);
					if (clef != Clef.NEUTRAL) {
						noteStopCharInfo.setY(getExtraHeightForSingleNoteIndex(singleNote.getIndex(), clef, baseStaffMargin));
						noteStopCharInfo.setNeedAdjustY(true);
						// Ledger lines are drawn at the nominal x, not at the shifted head
						// position.
						List<CharRenderInfo> ledgerLines = getLedgerLineRenderInfos(singleNote.getIndex(), clef, timing, x, baseStaffMargin);
						if (ledgerLines.size() > 0) {
							charRenderInfos.addAll(ledgerLines);
						}
					}
					minX = Math.min(minX, tempX);
					maxX = Math.max(maxX, tempX);
				}
			} else {
				minX = x;
				maxX = x;
				for(int i = 0; i < sortedNotes.size(); i++) {
					SingleNote singleNote = sortedNotes.get(i);
					Timing tempTiming = stop.getTiming();
					int oldPrevSingleNoteIndex = prevSingleNoteIndex;
					char noteStopTempoChar = singleNote.getHeadAscii(clef, tempTiming, forceStem, forceStemUp, false);
					if (clef == Clef.NEUTRAL) {
						prevSingleNoteIndex = Drumset.getStaffIndexForNoteIndex(singleNote.getIndex());
					} else {
						prevSingleNoteIndex = (int)singleNote.getIndex();
					}
					// With indexes 10 and 11, note 11 moves right by baseSpaceLeft when stemmed,
					// or by tupletMargin when stemless (rests are handled above, so stemless here
					// means whole notes), and the following note is not shifted.
					float tempX = noteStopX;
					// here use != -1
					if (oldPrevSingleNoteIndex != -1 && prevSingleNoteIndex - oldPrevSingleNoteIndex <= 1 && !needAdjustX) {
						if (hasStem) {
							tempX = noteStopX + baseSpaceLeft;
						} else {
							tempX = noteStopX + tupletMargin;
						}
						needAdjustX = true;
					} else {
						needAdjustX = false;
					}
					CharRenderInfo noteStopCharInfo = new CharRenderInfo(noteStopTempoChar, tempX);
					noteStopCharInfo.setSingleNote(singleNote);
					charRenderInfos.add(noteStopCharInfo);
					if (clef != Clef.NEUTRAL) {
						noteStopCharInfo.setY(getExtraHeightForSingleNoteIndex(singleNote.getIndex(), clef, baseStaffMargin));
						noteStopCharInfo.setNeedAdjustY(true);
						List<CharRenderInfo> ledgerLines = getLedgerLineRenderInfos(singleNote.getIndex(), clef, timing, x, baseStaffMargin);
						if (ledgerLines.size() > 0) {
							charRenderInfos.addAll(ledgerLines);
						}
					}
					minX = Math.min(minX, tempX);
					maxX = Math.max(maxX, tempX);
				}
			}
			// When a beaming group is given, no stem or flag glyphs are produced here at all.
			if (beamingGroup == null) {
				if (hasStem) {
					// useFlag decides per stop whether a flag glyph is added after the stem.
					boolean hasFlag = stop.useFlag();
					if (clef == Clef.NEUTRAL) {
						SingleNote firstNote = sortedNotes.get(0);
						SingleNote lastNote = sortedNotes.get(sortedNotes.size() - 1);
						int tempLowestIndex = Drumset.getStaffIndexForNoteIndex(firstNote.getIndex());
						int tempHighestIndex = Drumset.getStaffIndexForNoteIndex(lastNote.getIndex());
						char stemChar = Drumset.getStemAsciiForNoteIndex(firstNote.getIndex(), stemUp);
						// Drum stems are built from the lowest note's stem glyph code plus the
						// staff-index distance. For a span from 0 to 12 the loop emits offsets 0,
						// 5 and 10, and the line after it adds the final 12.
						if (tempLowestIndex < tempHighestIndex) {
							for(int i = tempLowestIndex; i < tempHighestIndex; i = i + 5) {
								char newStemChar = (char)(stemChar + i - tempLowestIndex);
								CharRenderInfo stemInfo = new CharRenderInfo(newStemChar, noteStopX);
								charRenderInfos.add(stemInfo);
							}
						}
						CharRenderInfo charInfo = new CharRenderInfo((char)(stemChar + tempHighestIndex - tempLowestIndex), noteStopX);
						charRenderInfos.add(charInfo);

						// The drum flag attaches to the top note when the stem points up and to
						// the bottom note when it points down.
						if (hasFlag) {
							SingleNote flagNote = stemUp ? lastNote : firstNote;
							char flagChar = Drumset.getFlagAsciiForNoteIndex(flagNote.getIndex(), timing, stemUp);
							CharRenderInfo info = new CharRenderInfo(flagChar, noteStopX);
							charRenderInfos.add(info);
						}
					} else {
						// Pitched stems repeat one stem glyph at heights every 5 steps from the
						// lowest note, then once at the highest. For lowest 8 and highest 18 the
						// segments sit at 8 and 13, plus the final one at 18.
						char stemChar = stemUp ? (char)624 : (char)656;
						if (lowestNoteIndex < highestNoteIndex) {
							for(int i = lowestNoteIndex; i < highestNoteIndex; i = i + 5) {
								CharRenderInfo stemInfo = new CharRenderInfo(stemChar, noteStopX);
								stemInfo.setY(getExtraHeightForSingleNoteIndex(i, clef, baseStaffMargin));
								stemInfo.setNeedAdjustY(true);
								charRenderInfos.add(stemInfo);
							}
						}
						CharRenderInfo stemInfo = new CharRenderInfo(stemChar, noteStopX);
						stemInfo.setY(getExtraHeightForSingleNoteIndex(highestNoteIndex, clef, baseStaffMargin));
						stemInfo.setNeedAdjustY(true);
						charRenderInfos.add(stemInfo);
						if (hasFlag) {
							// The flag sits at the far end of the stem: the highest note when the
							// stem is up, the lowest when down.
							byte tempNoteIndex = stemUp ? highestNoteIndex : lowestNoteIndex;
							char flagChar = getFlagChar(tempNoteIndex, clef, timing, stemUp, GraceNoteType.GRACE_NOTE_NONE);
							CharRenderInfo flagInfo = new CharRenderInfo(flagChar, noteStopX);
							flagInfo.setY(getExtraHeightForSingleNoteIndex(tempNoteIndex, clef, baseStaffMargin));
							flagInfo.setNeedAdjustY(true);
							charRenderInfos.add(flagInfo);
						}
					}
				}
			}
		}
		// Articulations are placed at the stop's shifted x; the stem direction decides which side
		// of the chord each mark anchors to.
		for(Articulation articulation : stop.getArticulations()) {
			CharRenderInfo articulationInfo = getArticulationCharRenderInfo(stop, noteStopX, articulation, forceStem, 
					forceStemUp, stemUp, clef, baseStaffMargin);
			charRenderInfos.add(articulationInfo);
		}
		// The ornament receives minX, the leftmost head position, which includes any leftward
		// shift of seconds.
		CharRenderInfo ornamentRenderInfo = getOrnamentCharRenderInfo(stop, minX, hasStem, stemUp, clef, baseSpaceLeft, baseStaffMargin);
		if (ornamentRenderInfo != null) {
			charRenderInfos.add(ornamentRenderInfo);
		}
		// Finger numbers and plucks are only collected here for chords of more than one note.
		boolean multiSingleNotes = stop.getNotes().size() > 1;
		float xForAccidental = 0.0f;
		boolean prevHasAccidental = false;
		byte prevNoteIndex = -1;
		// Accidentals and fingerings are stacked right to left in ascending note order.
		// xForAccidental carries over from one qualifying note to the next, so nearby notes form
		// successive columns further left.
		for(int i = 0; i < sortedNotes.size(); i++) {
			SingleNote singleNote = sortedNotes.get(i);
			boolean hasFingerNumber = multiSingleNotes && singleNote.getFinger() != null && singleNote.getFinger().length() > 0;
			boolean hasFingerPluck = multiSingleNotes && singleNote.getPluck() != null && singleNote.getPluck().length() > 0;
			if (singleNote.getAccidental() != Accidental.NONE || hasFingerNumber || hasFingerPluck) {
				boolean accidentalIsDoubleSharp = singleNote.getAccidental() == Accidental.DOUBLE_SHARP;
				// A note chains onto the previous column when either note has an accidental and
				// they are under 4 steps apart, or when they are under 2 steps apart in any case.
				// prevNoteIndex only advances on notes that carry an accidental or fingering.
				boolean prevAndCurrSingleNoteNeedAdjustX = prevNoteIndex == -1 ? false : (((prevHasAccidental || singleNote.getAccidental() != Accidental.NONE) && singleNote.getIndex() - prevNoteIndex < 4) || (singleNote.getIndex() - prevNoteIndex < 2));
				if (prevAndCurrSingleNoteNeedAdjustX) {
					xForAccidental = xForAccidental - (singleNote.getAccidental() != Accidental.NONE ? 
									(accidentalIsDoubleSharp ? baseSpaceLeft * 1.5f : baseSpaceLeft) : baseSpaceLeft * 0.5f);
				} else {
					// Not chained: restart one space left of x, or 1.5 spaces for a double sharp.
					// With x = 100 and baseSpaceLeft = 10, a sharp on 10 goes to 90, and a flat on
					// 12 chains to 80.
					xForAccidental = x - (accidentalIsDoubleSharp ? baseSpaceLeft * 1.5f : baseSpaceLeft);
					// A note that was part of a shifted second gets one more space left so its
					// accidental clears the displaced head.
					if (prevIndexesForAdjustX.contains((int)singleNote.getIndex()) || prevPrevIndexesForAdjustX.contains((int)singleNote.getIndex())) {
						xForAccidental = xForAccidental - baseSpaceLeft;
					}
				}
				prevNoteIndex = singleNote.getIndex();
				prevHasAccidental = singleNote.getAccidental() != Accidental.NONE ? true : false;
				if (singleNote.getAccidental() != Accidental.NONE) {
					char accidentalChar = singleNote.getAccidentalChar(clef, false);
					CharRenderInfo accidentalRenderInfo = new CharRenderInfo(accidentalChar, xForAccidental);
					accidentalRenderInfo.setY(getExtraHeightForSingleNoteIndex(singleNote.getIndex(), clef, baseStaffMargin));
					accidentalRenderInfo.setNeedAdjustY(true);
					charRenderInfos.add(accidentalRenderInfo);
					// minX grows left over accidentals only; finger marks lower minX by one space
					// each below.
					minX = Math.min(minX, xForAccidental);
				}
				if (hasFingerNumber) {
					// A finger number without an accidental takes the accidental's column; with an
					// accidental it moves a further tupletMargin left.
					float realX = singleNote.getAccidental() == Accidental.NONE ? xForAccidental : xForAccidental - tupletMargin;
					FingerNumberRenderInfo fingerNumberRenderInfo = new FingerNumberRenderInfo();
					fingerNumberRenderInfo.setX(realX);
					fingerNumberRenderInfo.setSingleNote(singleNote);
					fingerNumberRenderInfo.setHighestSingleNote(i == sortedNotes.size() - 1);
					fingerNumberRenderInfo.setLowestSingleNote(i == 0);
					fingerNumberRenderInfos.add(fingerNumberRenderInfo);
					minX = minX - baseSpaceLeft;
				}
				if (hasFingerPluck) {
					// A pluck steps past the accidental by a full space and, when a finger number
					// is present, past that by another space.
					float realX = singleNote.getAccidental() == Accidental.NONE ? xForAccidental : xForAccidental - baseSpaceLeft;
					if (hasFingerNumber) {
						realX = realX - baseSpaceLeft;
					}
					FingerPluckRenderInfo fingerPluckRenderInfo = new FingerPluckRenderInfo();
					fingerPluckRenderInfo.setX(realX);
					fingerPluckRenderInfo.setSingleNote(singleNote);
					fingerPluckRenderInfo.setHighestSingleNote(i == sortedNotes.size() - 1);
					fingerPluckRenderInfo.setLowestSingleNote(i == 0);
					fingerPluckRenderInfos.add(fingerPluckRenderInfo);
					minX = minX - baseSpaceLeft;
				}
			}
		}
		// Dots start after the rightmost head: tupletMargin after it for whole notes and half
		// rests, baseSpaceLeft after it otherwise.
		float noteDotX = (timing == Timing.WHOLE || (timing == Timing.HALF && stop.isRestStop())) ? maxX + tupletMargin : maxX + baseSpaceLeft;
		// One dot is emitted per note, then noteDotX advances by one space. This makes the width
		// end after the dots: with maxX = x + 10, baseSpaceLeft = 10 and a dot, the width is 30,
		// against 20 without a dot.
		if (stop.getDotType() != DotType.DOT_NONE) {
			boolean restStop = stop.isRestStop();
			for(SingleNote note : sortedNotes) {
				char dot = note.getDotChar(stop.getDotType(), clef, forceStem, forceStemUp);
				CharRenderInfo dotRenderInfo = new CharRenderInfo(dot, noteDotX);
				// Dots on rests and on drum stops get no vertical offset and rely on the glyph's
				// own position.
				if (!restStop && clef != Clef.NEUTRAL) {
					dotRenderInfo.setY(getExtraHeightForSingleNoteIndex(note.getIndex(), clef, baseStaffMargin));
					dotRenderInfo.setNeedAdjustY(true);
				}
				charRenderInfos.add(dotRenderInfo);
			}
			noteDotX = noteDotX + baseSpaceLeft;
		}
		if (stop.getTupletType() != TupletType.TUPLET_NONE) {
			// A tuplet glyph is drawn on the stop itself only when it belongs to neither a beaming
			// group nor a tuplet group.
			if (beamingGroup == null && tupletGroup == null) {
				char tupletChar = '\0';
				if (clef == Clef.NEUTRAL) {
					tupletChar = Drumset.getTupletAsciiForNoteIndex(highestNoteIndex, stop.getTupletType(), stemUp);
				} else {
					tupletChar = getTupletChar(stop, clef, forceStem, forceStemUp, stemUp);
				}
				CharRenderInfo tupletInfo = new CharRenderInfo(tupletChar, noteStopX);
				charRenderInfos.add(tupletInfo);
			}
		}
		// info.x stays at the nominal x even when noteStopX was shifted, so callers see the
		// unshifted column.
		NoteStopRenderInfo info = new NoteStopRenderInfo();
		info.setNoteStop(stop);
		info.setCharRenderInfos(charRenderInfos);
		info.setFingerNumberRenderInfos(fingerNumberRenderInfos);
		info.setFingerPluckRenderInfos(fingerPluckRenderInfos);
		info.setX(x);
		info.setWidth(noteDotX - x);
		// Grace notes are connected only when there are at least two, none is an acciaccatura and
		// none is a quarter, half or whole. Connected grace notes are drawn without individual
		// stems or flags.
		if (stop.getGracedNotes() != null && stop.getGracedNotes().size() > 0) {
			boolean needConnect = stop.getGracedNotes().size() > 1 ? true : false;
			if (needConnect) {
				for(NoteStop tempStop : stop.getGracedNotes()) {
					if (tempStop.getGraceNoteType() == GraceNoteType.GRACE_NOTE_ACCI) {
						needConnect = false;
					}
					if (tempStop.getTiming() == Timing.QUARTER || tempStop.getTiming() == Timing.HALF || tempStop.getTiming() == Timing.WHOLE) {
						needConnect = false;
					}
				}
			}
			List<NoteStopRenderInfo> gracedNoteStopRenderInfos = new ArrayList<NoteStopRenderInfo>();
			float graceNoteSpace = isPDF ? GRACE_NOTE_SPACE_PDF : (GRACE_NOTE_SPACE * ApplicationData.density);
			for(int i = 0; i < stop.getGracedNotes().size(); i++) {
				// Grace notes are laid out leftward, ending one gap before x. With three on PDF,
				// their x values are x - 21, x - 14 and x - 7.
				float tempX = x - (graceNoteSpace) * (stop.getGracedNotes().size() - i);
				NoteStopRenderInfo tempInfo = getNoteStopRenderInfoForGraceNoteStop(stop.getGracedNotes().get(i), clef, tempX, needConnect, forceStem, forceStemUp, baseSpaceLeft, baseStaffMargin);
				gracedNoteStopRenderInfos.add(tempInfo);
			}
			info.setGracedNoteStopRenderInfos(gracedNoteStopRenderInfos);
		}
		return info;
	}	
	
	/**
	 * Renders one grace stop at a fixed x with absolute vertical offsets passed straight to the
	 * four-argument CharRenderInfo constructor. Only the stop's first note is drawn, and the width
	 * returned is simply noteSpace.
	 */
	private static NoteStopRenderInfo getNoteStopRenderInfoForGraceNoteStop(NoteStop noteStop, Clef clef, float x, boolean needConnect, boolean forceStem, boolean forceStemUp, float noteSpace, float staffSpaceHeight) {
		List<SingleNote> notes = noteStop.getNotes();
		Timing timing = noteStop.getTiming();
		List<CharRenderInfo> charRenderInfos = new ArrayList<CharRenderInfo>();
		if (notes == null || notes.size() == 0) {
			NoteStopRenderInfo info = new NoteStopRenderInfo();
			return info;
		}
		boolean hasStem = noteStop.isRestStop() || timing == Timing.WHOLE ? false : true;
		boolean stemUp = true;
		if (forceStem) {
			stemUp = forceStemUp;
		} else {
			stemUp = noteStop.isStemUp(clef);
		}
		SingleNote singleNote = notes.get(0);
		byte index = singleNote.getIndex();
		int newIndex = index;
		// Same clef shift as getExtraHeightForSingleNoteIndex: on the G clef index 8 becomes 10,
		// so the head sits at 10 * staffSpaceHeight.
		if (clef == Clef.G) {
			newIndex = newIndex + 2;
		} else if (clef == Clef.C) {
			newIndex = newIndex + 1;
		}
		float tempY = newIndex * staffSpaceHeight;
		char noteStopTempoChar = singleNote.getHeadAscii(clef, noteStop.getTiming(), forceStem, forceStemUp, true);
		// Ledger lines go on odd shifted steps outside 10..20. A shifted index of 6 yields lines
		// at 7 and 9, and 24 yields lines at 21 and 23.
		if (newIndex < 10) {
			for(int i = newIndex; i < 10; i++) {
				if (i % 2 == 1) {
					char ledgerChar = MusicStaffASCII.LEDGER_LINE_GRACE_ASCII;
					CharRenderInfo info = new CharRenderInfo(ledgerChar, x, i * staffSpaceHeight, true);
					charRenderInfos.add(info);					
				}
			}
		} else if (newIndex > 20) {
			for(int i = 21; i <= newIndex; i++) {
				if (i % 2 == 1) {
					char ledgerChar = MusicStaffASCII.LEDGER_LINE_GRACE_ASCII;
					CharRenderInfo info = new CharRenderInfo(ledgerChar, x, i * staffSpaceHeight, true);
					charRenderInfos.add(info);					
				}				
			}
		}
		CharRenderInfo noteStopCharInfo = new CharRenderInfo(noteStopTempoChar, x, tempY, true);
		charRenderInfos.add(noteStopCharInfo);
		// Connected grace notes skip stems and flags here.
		if (!needConnect) {
			if (hasStem) {
				boolean hasFlag = noteStop.useFlag();
				// Drum grace stems and flags are placed with a zero vertical offset, one stem
				// glyph per note.
				if (clef == Clef.NEUTRAL) {
					for(SingleNote note : notes) {
						char stemChar = Drumset.getStemAsciiForNoteIndex(note.getIndex(), stemUp);
						CharRenderInfo stemInfo = new CharRenderInfo(stemChar, x, 0.0f, true);
						charRenderInfos.add(stemInfo);
					}
					if (hasFlag) {
						byte tempNoteIndex = notes.get(notes.size() - 1).getIndex();
						char flagChar = Drumset.getFlagAsciiForNoteIndex(tempNoteIndex, timing, stemUp);
						CharRenderInfo info = new CharRenderInfo(flagChar, x, 0.0f, true);
						charRenderInfos.add(info);
					}
				} else {
					// The flag glyph depends on the grace type, so acciaccatura and appoggiatura
					// flags differ from plain timing flags.
					char stemChar = stemUp ? MusicStaffASCII.STEM_UP_GRACE_ASCII : MusicStaffASCII.STEM_DOWN_GRACE_ASCII;
					CharRenderInfo stemInfo = new CharRenderInfo(stemChar, x, tempY, true);
					charRenderInfos.add(stemInfo);
					if (hasFlag) {
						char flagChar = getFlagChar(index, clef, timing, stemUp, noteStop.getGraceNoteType());
						CharRenderInfo flagInfo = new CharRenderInfo(flagChar, x, tempY, true);
						charRenderInfos.add(flagInfo);					
					}
				}
			}
		}
		// The accidental is placed at the same x and height as the head, since grace notes are not
		// stacked into columns.
		if (singleNote.getAccidental() != Accidental.NONE) {
			char accidentalChar = singleNote.getAccidentalChar(clef, true);
			CharRenderInfo accidentalRenderInfo = new CharRenderInfo(accidentalChar, x, tempY, true);
			charRenderInfos.add(accidentalRenderInfo);
		}
		NoteStopRenderInfo info = new NoteStopRenderInfo();
		info.setNoteStop(noteStop);
		info.setCharRenderInfos(charRenderInfos);
		info.setX(x);
		info.setWidth(noteSpace);
		return info;
	}
	
	/**
	 * Converts a note index to a vertical offset. G adds 2 steps, C adds 1, and F or any other
	 * clef adds none, so index 12 on the G clef gives 14 * staffSpaceHeight.
	 */
	private static float getExtraHeightForSingleNoteIndex(int index, Clef clef, float staffSpaceHeight) {
		int newIndex = index;
		if (clef == Clef.G) {
			newIndex = newIndex + 2;
		} else if (clef == Clef.C) {
			newIndex = newIndex + 1;
		}
		return (float)(newIndex * staffSpaceHeight);
	}
	
	/**
	 * Produces ledger-line glyphs at the nominal x for a head outside the shifted range 10..20.
	 * Whole notes use a different glyph code from other timings.
	 */
	private static List<CharRenderInfo> getLedgerLineRenderInfos(int index, Clef clef, Timing timing, float x, float baseStaffMargin) {
		List<CharRenderInfo> charRenderInfos = new ArrayList<CharRenderInfo>();
		int newIndex = index;
		if (clef == Clef.G) {
			newIndex = newIndex + 2;
		} else if (clef == Clef.C) {
			newIndex = newIndex + 1;
		}
		// A shifted index of 7 yields a line at step 9 only, since even steps are skipped. On the
		// C clef index 22 becomes 23, giving lines at 21 and 23.
		if (newIndex < 10) {
			for(int i = newIndex; i < 10; i++) {
				if (i % 2 == 1) {
					int ledgerLineIndex = 1399;
					if (timing == Timing.WHOLE) {
						ledgerLineIndex = 1398;
					}
					char ledgerChar = (char)ledgerLineIndex;
					CharRenderInfo info = new CharRenderInfo(ledgerChar, x);
					info.setNeedAdjustY(true);
					info.setY(i * baseStaffMargin);
					charRenderInfos.add(info);					
				}
			}
		} else if (newIndex > 20) {
			for(int i = 21; i <= newIndex; i++) {
				if (i % 2 == 1) {
					int ledgerLineIndex = 1399;
					if (timing == Timing.WHOLE) {
						ledgerLineIndex = 1398;
					}
					char ledgerChar = (char)ledgerLineIndex;
					CharRenderInfo info = new CharRenderInfo(ledgerChar, x);
					info.setNeedAdjustY(true);
					info.setY(i * baseStaffMargin);
					charRenderInfos.add(info);					
				}				
			}
		}
		return charRenderInfos;
	}
	
	/**
	 * Decides whether a second-layer stop must move right past the previous stop. It returns true
	 * only when neither stop is a rest, the previous stop has notes, their timing, dot or tuplet
	 * differs, and some pair of notes lies on the same step or one step apart.
	 */
	private static boolean checkNoteStopNeedsAdjustment(NoteStop stop, NoteStop prevStop, Clef clef) {
		boolean needAdjust = false;
		if (stop.isRestStop() || (prevStop != null && prevStop.isRestStop())) {
			return needAdjust;
		}
		// A null previous stop or a first-layer stop always returns false.
		if (stop.getLayer() == 2 && prevStop != null) {
			if (prevStop.getNotes().size() > 0) {
				// Stops with identical rhythm are left unshifted even when their notes touch.
				if (stop.getTiming() != prevStop.getTiming() || stop.getDotType() != prevStop.getDotType() || stop.getTupletType() != prevStop.getTupletType()) {
					for(SingleNote note : stop.getNotes()) {
						for(SingleNote temp : prevStop.getNotes()) {
							if (clef == Clef.NEUTRAL) {
								int noteIndex = Drumset.getStaffIndexForNoteIndex(note.getIndex());
								int tempIndex = Drumset.getStaffIndexForNoteIndex(temp.getIndex());
								if (noteIndex == tempIndex || 
										noteIndex == tempIndex + 1 || noteIndex == tempIndex - 1) {
									needAdjust = true;
									break;
								}
							} else {
								if (note.getIndex() == temp.getIndex() || 
										note.getIndex() == temp.getIndex() + 1 ||
										note.getIndex() == temp.getIndex() - 1) {
									needAdjust = true;
									break;
								}
							}
						}
						// The inner break only leaves the inner loop; this check ends the outer
						// one as soon as a clash is found.
						if (needAdjust) {
							break;
						}
					}
				}
			}
		}
		return needAdjust;
	}
	
	/**
	 * Returns the tuplet-number glyph for a stop drawn alone. For rests the glyph depends only on
	 * tuplet type and forced layer; for notes it is a clef base code shifted by pitch, stem and
	 * timing.
	 */
	public static char getTupletChar(NoteStop stop, Clef clef, boolean forceStem, boolean forceStemUp, boolean stemUp) {
		char tupletChar = '\0';
		// For rests, a forced stem picks a per-layer glyph, otherwise a shared one; a tuplet type
		// not listed leaves '\0'.
		if (stop.isRestStop()) {
			switch(stop.getTupletType()) {
			case TRIPLET:
				tupletChar = forceStem ? (forceStemUp ? MusicStaffASCII.REST_NOTE_TRIPLET_LAYER1_ASCII : MusicStaffASCII.REST_NOTE_TRIPLET_LAYER2_ASCII) : MusicStaffASCII.REST_NOTE_TRIPLET_ASCII;
				break;
			case DUPLET:
				tupletChar = forceStem ? (forceStemUp ? (char)1591 : (char)1570) : (char)1587;
				break;
			case QUADRUPLET:
				tupletChar = forceStem ? (forceStemUp ? (char)1630 : (char)1609) : (char)1626;
				break;
			case QUINTUPLET:
				tupletChar = forceStem ? (forceStemUp ? (char)1669 : (char)1648) : (char)1665;
				break;
			case SEXTUPLET:
				tupletChar = forceStem ? (forceStemUp ? (char)1708 : (char)1687) : (char)1704;
				break;
			}
		} else {
			if (stop.getTupletType() == TupletType.TUPLET_NONE) {
				tupletChar = '\0';
				return tupletChar;
			}
			// The base codes come in three per type: one for the G clef, one for F, and one for C
			// or any other clef.
			switch(stop.getTupletType()) {
			case TRIPLET:
				tupletChar = (char)(clef == Clef.G ? 696 : (clef == Clef.F ? 694 : 695));
				break;
			case DUPLET:
				tupletChar = (char)(clef == Clef.G ? 1578 : (clef == Clef.F ? 1576 : 1577));
				break;
			case QUADRUPLET:
				tupletChar = (char)(clef == Clef.G ? 1617 : (clef == Clef.F ? 1615 : 1616));
				break;
			case QUINTUPLET:
				tupletChar = (char)(clef == Clef.G ? 1656 : (clef == Clef.F ? 1654 : 1655));
				break;
			case SEXTUPLET:
				tupletChar = (char)(clef == Clef.G ? 1695 : (clef == Clef.F ? 1693 : 1694));
				break;
			default:
				return '\0';
			}
			// Worked with a base B on the G clef: stem up with highest note 15 gives B + 15. Stem
			// down with highest note 20 gives B + 20 - 6, and the clef rule below subtracts 2 more
			// for B + 12.
			tupletChar = (char)(tupletChar + stop.getHighestNoteIndex());
			if (stop.getTiming() == Timing.WHOLE || !stemUp) {
				tupletChar = (char)(tupletChar - 6);
			}
			// Stem-up 32nd and 64th notes move one and two codes further, respectively.
			if (stop.getTiming() == Timing.T32TH) {
				if (stemUp) {
					tupletChar = (char)(tupletChar + 1);
				}
			}
			if (stop.getTiming() == Timing.S64TH) {
				if (stemUp) {
					tupletChar = (char)(tupletChar + 2);
				}
			}
			// The extra step down applies only to stemmed stem-down notes. On the G clef it is 1
			// up to highest note 19 and 2 above it; on the C clef the threshold is 20; other clefs
			// get no extra step.
			if (stop.getTiming() != Timing.WHOLE && !stemUp) {
				// extra shift on G/C clef depending on the highest note
				if (clef == Clef.G) {
					tupletChar = (stop.getHighestNoteIndex() <= 19 ? (char)(tupletChar - 1): (char)(tupletChar - 2));
				} else if (clef == Clef.C) {
					tupletChar = (stop.getHighestNoteIndex() <= 20 ? (char)(tupletChar - 1): (char)(tupletChar - 2));					
				}
			}
		}
		return tupletChar;
	}
	
	/**
	 * Picks a flag glyph. The grace type takes priority over timing, and a timing other than
	 * eighth, sixteenth, 32nd or 64th returns '\0'.
	 */
	public static char getFlagChar(int index, Clef clef, Timing timing, boolean stemUp, GraceNoteType graceNoteType) {
		char flagChar = '\0';
		if (graceNoteType == GraceNoteType.GRACE_NOTE_ACCI) {
			flagChar = stemUp ? MusicStaffASCII.FLAG_UP_ACCI_ASCII : MusicStaffASCII.FLAG_DOWN_ACCI_ASCII;
		} else if (graceNoteType == GraceNoteType.GRACE_NOTE_APPO) {
			flagChar = stemUp ? MusicStaffASCII.FLAG_UP_APPO_ASCII : MusicStaffASCII.FLAG_DOWN_APPO_ASCII;
		} else {
			switch (timing) {
			case EIGHTH:
				flagChar = stemUp ? (char)240 : (char)272;	
				break;
			case SIXTEENTH:
				flagChar = stemUp ? (char)304 : (char)336;			
				break;
			case T32TH:
				flagChar = stemUp ? (char)368 : (char)400;			
				break;
			case S64TH:
				flagChar = stemUp ? (char)432 : (char)464;			
				break;
			}
		}
		return flagChar;
	}	

	/**
	 * Places one articulation glyph for a stop, anchoring it to the highest or lowest note.
	 * Articulations outside the listed cases return null.
	 */
	public static CharRenderInfo getArticulationCharRenderInfo(NoteStop stop, float x, Articulation articulation, boolean forceStem, boolean forceStemUp, boolean stemUp, Clef clef, float baseStaffMargin) {
		CharRenderInfo info = new CharRenderInfo();
		// Drum articulations take their glyph from Drumset and get no vertical offset.
		if (clef == Clef.NEUTRAL) {
			info.setC(Drumset.getArticulationsAsciiForNoteStop(stop, articulation));
			info.setX(x);
			return info;
		}
		char articulationChar = '\0';
		int lowestOrHighestSingleNoteIndex = -1;
		// For the first five articulations, a forced stem anchors the mark to the highest note
		// when forced up and the lowest when forced down. A free stem does the opposite: lowest
		// when up, highest when down.
		switch (articulation) {
		case STACCATO:
			if (forceStem) {
				if (forceStemUp) {
					articulationChar = MusicStaffASCII.FIRST_STACCATO_STEM_UP_STACCATO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_STACCATO_STEM_DOWN_STACCATO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				}
			} else {
				if (stemUp) {
					articulationChar = MusicStaffASCII.FIRST_STACCATO_STEM_UP_STACCATO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_STACCATO_STEM_DOWN_STACCATO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				}
			}
			break;
		case STACCATISSIMO:
			if (forceStem) {
				if (forceStemUp) {
					articulationChar = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				}
			} else {
				if (stemUp) {
					articulationChar = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				}
			}
			break;
		case ACCENTO:
			if (forceStem) {
				if (forceStemUp) {
					articulationChar = MusicStaffASCII.FIRST_ACCENTO_STEM_UP_ACCENTO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_ACCENTO_STEM_DOWN_ACCENTO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				}
			} else {
				if (stemUp) {
					articulationChar = MusicStaffASCII.FIRST_ACCENTO_STEM_UP_ACCENTO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_ACCENTO_STEM_DOWN_ACCENTO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				}
			}
			break;
		case MARCATO:
			if (forceStem) {
				if (forceStemUp) {
					articulationChar = MusicStaffASCII.FIRST_MARCATO_STEM_UP_MARCATO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_MARCATO_STEM_DOWN_MARCATO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				}
			} else {
				if (stemUp) {
					articulationChar = MusicStaffASCII.FIRST_MARCATO_STEM_UP_MARCATO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_MARCATO_STEM_DOWN_MARCATO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				}
			}
			break;
		case TENUTO:
			if (forceStem) {
				if (forceStemUp) {
					articulationChar = MusicStaffASCII.FIRST_TENUTO_STEM_UP_TENUTO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_TENUTO_STEM_DOWN_TENUTO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				}
			} else {
				if (stemUp) {
					articulationChar = MusicStaffASCII.FIRST_TENUTO_STEM_UP_TENUTO_BELOW;
					lowestOrHighestSingleNoteIndex = stop.getLowestNoteIndex();
				} else {
					articulationChar = MusicStaffASCII.FIRST_TENUTO_STEM_DOWN_TENUTO_ABOVE;
					lowestOrHighestSingleNoteIndex = stop.getHighestNoteIndex();
				}
			}
			break;
		// Fermatas leave the anchor at -1, so they get no y offset; their height comes from
		// choosing a glyph code further along a run.
		case FERMATA:
			if (forceStem) {
				if (stop.isRestStop()) {
					if (forceStemUp) {
						articulationChar = MusicStaffASCII.FERMATA_REST_LAYER1;
					} else {
						articulationChar = MusicStaffASCII.FERMATA_REST_LAYER2;
					}
				} else {
					// Stem-up fermata: the threshold is 11, plus 2 for F and 1 for C. Up to the
					// threshold the first glyph is used, above it the code moves by the excess, so
					// on the G clef highest note 14 gives FIRST_FERMATA_UP + 3.
					if (forceStemUp) {
						int highestIndex = stop.getHighestNoteIndex();
						byte newHighestIndex = 11;
						if (clef == Clef.F) {
							newHighestIndex = (byte)(newHighestIndex + 2);
						} else if (clef == Clef.C) {
							newHighestIndex = (byte)(newHighestIndex + 1);
						}
						if (highestIndex <= newHighestIndex) {
							articulationChar = MusicStaffASCII.FIRST_FERMATA_UP;
						} else {
							articulationChar = (char)(MusicStaffASCII.FIRST_FERMATA_UP + (highestIndex - newHighestIndex));
						}
					} else {
						// Stem-down fermata: the lowest note is capped at 14, plus 2 for F and 1
						// for C, and added to FIRST_FERMATA_BELOW. A clef adjustment follows: +0
						// for F, +1 for C and +2 otherwise. On the G clef lowest note 10 gives
						// FIRST_FERMATA_BELOW + 12.
						int lowestIndex = stop.getLowestNoteIndex();
						byte newLowestIndex = 14;
						if (clef == Clef.F) {
							newLowestIndex = (byte)(newLowestIndex + 2);
						} else if (clef == Clef.C) {
							newLowestIndex = (byte)(newLowestIndex + 1);
						}
						if (lowestIndex <= newLowestIndex) {
							articulationChar = (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + lowestIndex);
						} else {
							articulationChar = (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + newLowestIndex);
						}
						if (clef == Clef.F) {
							articulationChar = (char)(articulationChar + 0);
						} else if (clef == Clef.C) {
							articulationChar = (char)(articulationChar + 1);
						} else {
							articulationChar = (char)(articulationChar + 2);
						}						
					}
				}
			} else {
				if (stop.isRestStop()) {
					articulationChar = MusicStaffASCII.FERMATA_REST;
				} else {
					if (stemUp) {
						int highestIndex = stop.getHighestNoteIndex();
						byte newHighestIndex = 11;
						if (clef == Clef.F) {
							newHighestIndex = (byte)(newHighestIndex + 2);
						} else if (clef == Clef.C) {
							newHighestIndex = (byte)(newHighestIndex + 1);
						}
						if (highestIndex <= newHighestIndex) {
							articulationChar = MusicStaffASCII.FIRST_FERMATA_UP;
						} else {
							articulationChar = (char)(MusicStaffASCII.FIRST_FERMATA_UP + (highestIndex - newHighestIndex));
						}
					} else {
						int lowestIndex = stop.getLowestNoteIndex();
						byte newLowestIndex = 14;
						if (clef == Clef.F) {
							newLowestIndex = (byte)(newLowestIndex + 2);
						} else if (clef == Clef.C) {
							newLowestIndex = (byte)(newLowestIndex + 1);
						}
						if (lowestIndex <= newLowestIndex) {
							articulationChar = (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + lowestIndex);
						} else {
							articulationChar = (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + newLowestIndex);
						}
						if (clef == Clef.F) {
							articulationChar = (char)(articulationChar + 0);
						} else if (clef == Clef.C) {
							articulationChar = (char)(articulationChar + 1);
						} else {
							articulationChar = (char)(articulationChar + 2);
						}						
					}
				}
			}
			break;
		default:
			return null;
		}
		info.setC(articulationChar);
		info.setX(x);
		// The anchor note index gets the same clef shift as noteheads, so a G-clef anchor of 12
		// sits at 14 * baseStaffMargin.
		if (lowestOrHighestSingleNoteIndex != -1) {
			int index = lowestOrHighestSingleNoteIndex;
			if (clef == Clef.G) {
				index = index + 2;
			} else if (clef == Clef.C) {
				index = index + 1;
			}
			info.setY(index * baseStaffMargin);
			info.setNeedAdjustY(true);
		}
		return info;
	}
	
	private static char getArticulationChar(NoteStop stop, Articulation articulation, boolean forceStem, boolean forceStemUp, boolean stemUp, Clef clef) {
		if (clef == Clef.NEUTRAL) {
			return Drumset.getArticulationsAsciiForNoteStop(stop, articulation);
		}
		char x = 0;
		int shift = 0;
		switch (articulation) {
		case STACCATO:
			if (forceStem) {
				if (forceStemUp) {
					x = MusicStaffASCII.FIRST_STACCATO_STEM_UP_STACCATO_ABOVE;
				} else {
					x = MusicStaffASCII.FIRST_STACCATO_STEM_DOWN_STACCATO_BELOW;
				}
			} else {
				if (stemUp) {
					x = MusicStaffASCII.FIRST_STACCATO_STEM_UP_STACCATO_BELOW;
				} else {
					x = MusicStaffASCII.FIRST_STACCATO_STEM_DOWN_STACCATO_ABOVE;
				}
			}
			break;
		case STACCATISSIMO:
			if (forceStem) {
				if (forceStemUp) {
					x = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_ABOVE;
				} else {
					x = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_BELOW;
				}
			} else {
				if (stemUp) {
					x = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_UP_STACCATISSIMO_BELOW;
				} else {
					x = MusicStaffASCII.FIRST_STACCATISSIMO_STEM_DOWN_STACCATISSIMO_ABOVE;
				}
			}
			break;
		case ACCENTO:
			if (forceStem) {
				if (forceStemUp) {
					x = MusicStaffASCII.FIRST_ACCENTO_STEM_UP_ACCENTO_ABOVE;
				} else {
					x = MusicStaffASCII.FIRST_ACCENTO_STEM_DOWN_ACCENTO_BELOW;
				}
			} else {
				if (stemUp) {
					x = MusicStaffASCII.FIRST_ACCENTO_STEM_UP_ACCENTO_BELOW;
				} else {
					x = MusicStaffASCII.FIRST_ACCENTO_STEM_DOWN_ACCENTO_ABOVE;
				}
			}
			break;
		case MARCATO:
			if (forceStem) {
				if (forceStemUp) {
					x = MusicStaffASCII.FIRST_MARCATO_STEM_UP_MARCATO_ABOVE;
				} else {
					x = MusicStaffASCII.FIRST_MARCATO_STEM_DOWN_MARCATO_BELOW;
				}
			} else {
				if (stemUp) {
					x = MusicStaffASCII.FIRST_MARCATO_STEM_UP_MARCATO_BELOW;
				} else {
					x = MusicStaffASCII.FIRST_MARCATO_STEM_DOWN_MARCATO_ABOVE;
				}
			}
			break;
		case TENUTO:
			if (forceStem) {
				if (forceStemUp) {
					x = MusicStaffASCII.FIRST_TENUTO_STEM_UP_TENUTO_ABOVE;
				} else {
					x = MusicStaffASCII.FIRST_TENUTO_STEM_DOWN_TENUTO_BELOW;
				}
			} else {
				if (stemUp) {
					x = MusicStaffASCII.FIRST_TENUTO_STEM_UP_TENUTO_BELOW;
				} else {
					x = MusicStaffASCII.FIRST_TENUTO_STEM_DOWN_TENUTO_ABOVE;
				}
			}
			break;
		case FERMATA:
			if (forceStem) {
				if (stop.isRestStop()) {
					if (forceStemUp) {
						x = MusicStaffASCII.FERMATA_REST_LAYER1;
					} else {
						x = MusicStaffASCII.FERMATA_REST_LAYER2;
					}
				} else {
					if (forceStemUp) {
						int highestIndex = stop.getHighestNoteIndex();
						x = highestIndex <= 11 ? MusicStaffASCII.FIRST_FERMATA_UP : (char)(MusicStaffASCII.FIRST_FERMATA_UP + (highestIndex - 11));
					} else {
						int lowestIndex = stop.getLowestNoteIndex();
						x = lowestIndex < 14 ? (char)(MusicStaffASCII.FIRST_FERMATA_BELOW + lowestIndex) : (char)(14 + MusicStaffASCII.FIRST_FERMATA_BELOW);
					}
					if (clef == Clef.F) {
						shift = -2;
					} else if (clef == Clef.C) {
						shift = -1;
					} else {
						// default G clef
						shift = 0;
					}
				}
			} else {
				if (stop.isRestStop()) {
					x = MusicStaffASCII.FERMATA_REST;
				} else {
					if (stemUp) {
						int highestIndex = stop.getHighestNoteIndex();
						x = highestIndex <= 11 ? MusicStaffASCII.FIRST_FERMATA_UP : (char)(MusicStaffASCII.FIRST_FERMATA_UP + (highestIndex - 11));
					} else {
						int highestIndex = stop.getHighestNoteIndex();
						x = highestIndex <= 15 ? MusicStaffASCII.FIRST_FERMATA_UP : (char)(MusicStaffASCII.FIRST_FERMATA_UP + (highestIndex - 15));
					}
					if (clef == Clef.F) {
						shift = -2;
					} else if (clef == Clef.C) {
						shift = -1;
					} else {
						// default G clef
						shift = 0;
					}
				}
			}
			break;
		}
		x = (char)(x + shift);
		return x;		
	}
	
	/**
	 * Builds the single ornament glyph for a sounding stop, or returns null for rests and for
	 * stops with no listed ornament. x is the stop's leftmost head position.
	 */
	private static CharRenderInfo getOrnamentCharRenderInfo(NoteStop stop, float x, boolean hasStem, boolean stemUp, Clef clef, float baseSpaceLeft, float baseStaffMargin) {
		CharRenderInfo ornamentInfo = null;
		if (stop.isRestStop()) {
			return ornamentInfo;
		}
		if (stop.getOrnament() == Ornament.REGULAR_TURN || stop.getOrnament() == Ornament.INVERTED_TURN ||
			stop.getOrnament() == Ornament.UPPER_MORDENT || stop.getOrnament() == Ornament.LOWER_MORDENT ||
			stop.getOrnament() == Ornament.TRILL) {
			// Turns, mordents and trills choose a glyph by offset from a clef reference step: 16
			// for G, 18 for F, 17 otherwise.
			int standPoint = clef == Clef.G ? 16 : (clef == Clef.F ? 18: 17);
			int offset = stop.getHighestNoteIndex() - standPoint;
			int extraOffset = 0;
			// Without a tuplet, a stem-up stop adds 6 to clear the stem; with a tuplet, unflagged
			// stops add 3. On the G clef, highest note 14, stem up and no tuplet gives 14 - 16 + 6
			// = 4.
			if (stop.getTupletType() == TupletType.TUPLET_NONE) {
				extraOffset = hasStem ? (stemUp ? 6 : 0) : 0;
			} else {
				extraOffset = stop.useFlag() ? 0 : 3;
			}
			offset = offset + extraOffset;
			// keep the glyph offset within 0..16
			if (offset < 0) {
				offset = 0;
			}
			if (offset > 16) {
				offset = 16;
			}
			char base = '\0';
			char tempMark = '\0';
			if (stop.getOrnament() == Ornament.REGULAR_TURN) {
				base = MusicStaffASCII.FIRST_REGULAR_TURN_ASCII;
				tempMark = (char)(base + offset);
			} else if (stop.getOrnament() == Ornament.INVERTED_TURN) {
				base = MusicStaffASCII.FIRST_INVERTED_TURN_ASCII;
				tempMark = (char)(base + offset);
			} else if (stop.getOrnament() == Ornament.UPPER_MORDENT) {
				base = MusicStaffASCII.FIRST_UPPER_MORDENT_ASCII;
				tempMark = (char)(base + offset);
			} else if (stop.getOrnament() == Ornament.LOWER_MORDENT) {
				base = MusicStaffASCII.FIRST_LOWER_MORDENT_ASCII;
				tempMark = (char)(base + offset);
			} else if (stop.getOrnament() == Ornament.TRILL) {
				base = MusicStaffASCII.FIRST_TRILL_ASCII;
				tempMark = (char)(base + offset);
			}
			// The turn, mordent or trill glyph takes the given x with no vertical offset, since
			// its height comes from the code offset.
			ornamentInfo = new CharRenderInfo(tempMark, x);
		} else if (stop.getOrnament() == Ornament.ARPEGGIO) {
			// Arpeggios use the short glyph for spans of up to 8 steps and the long one beyond
			// that, centred by half the unused span.
			int lowestIndex = stop.getLowestNoteIndex();
			int highestIndex = stop.getHighestNoteIndex();
			byte extraSpaceCount = 0;
			if (clef == Clef.G) {
				extraSpaceCount = 2;
			} else if (clef == Clef.F) {
				extraSpaceCount = 0;
			} else {
				extraSpaceCount = 1;
			}
			char arpeggioChar = '\0';
			byte preferredHighestIndex = 0;
			if (highestIndex - lowestIndex <= 8) {
				arpeggioChar = MusicStaffASCII.ARPEGGIO_5_LINES_ASCII;
				preferredHighestIndex = (byte)(lowestIndex + 8);
			} else {
				arpeggioChar = MusicStaffASCII.ARPEGGIO_7_LINES_ASCII;
				preferredHighestIndex = (byte)(lowestIndex + 12);
			}
			// Integer division halves the unused span. On the G clef with lowest 10 and highest
			// 14: preferred top is 18, (18 - 14) / 2 = 2, so y = (10 + 2 - 2) * baseStaffMargin.
			float arpeggioY = (lowestIndex + extraSpaceCount - (preferredHighestIndex - highestIndex) / 2) * baseStaffMargin;
			List<SingleNote> sortedNotes = new ArrayList<SingleNote>();
			sortedNotes.addAll(stop.getNotes());
			Collections.sort(sortedNotes, new Comparator<SingleNote>(){

				@Override
				public int compare(SingleNote lhs, SingleNote rhs) {
					return lhs.getIndex() - rhs.getIndex();
				}				
			});
			// The arpeggio starts 2 units more than a space left of x and is pushed further left
			// past accidentals, stacking them like the main layout. With x = 100, baseSpaceLeft =
			// 10 and accidentals on 10 and 12, the columns are 78 and 68, so the arpeggio sits at
			// 68.
			float tempXForAccidental = x - baseSpaceLeft - 2;
			float xForAccidental = 0.0f;
			float finalX = tempXForAccidental;
			byte prevNoteIndex = -1;
			for(int i = 0; i < sortedNotes.size(); i++) {
				SingleNote singleNote = sortedNotes.get(i);
				if (singleNote.getAccidental() != Accidental.NONE) {
					if (prevNoteIndex != -1 && singleNote.getIndex() - prevNoteIndex < 4) {
						xForAccidental = xForAccidental - baseSpaceLeft;
					} else {
						xForAccidental = tempXForAccidental - baseSpaceLeft;
					}
					finalX = Math.min(finalX, xForAccidental);
					prevNoteIndex = singleNote.getIndex();
				}
			}
			ornamentInfo = new CharRenderInfo(arpeggioChar, finalX, arpeggioY, true);
		} else if (stop.getOrnament() == Ornament.TREMOLO) {
			// No tremolo glyph is produced for 32nd or 64th stops.
			if (stop.getTiming() == Timing.T32TH || stop.getTiming() == Timing.S64TH) {
				return ornamentInfo;
			}
			char braceChar = '\0';
			int lineIndex = 0;
			// Stem-up and stemless stops anchor the tremolo at the highest note; unflagged stops
			// use three lines, eighths two and sixteenths one.
			if (stemUp || !hasStem) {
				if (!stop.useFlag()) {
					braceChar = (char)MusicStaffASCII.TREMOLO_3_LINES_STEM_UP_ASCII;
				} else {
					if (stop.getTiming() == Timing.EIGHTH) {
						braceChar = (char)MusicStaffASCII.TREMOLO_2_LINES_STEM_UP_ASCII;
					} else if (stop.getTiming() == Timing.SIXTEENTH) {
						braceChar = (char)MusicStaffASCII.TREMOLO_1_LINE_STEM_UP_ASCII;
					}					
				}
				if (clef != Clef.NEUTRAL) {
					lineIndex = stop.getHighestNoteIndex();
					if (clef == Clef.G) {
						lineIndex = lineIndex + 2;
					} else if (clef == Clef.F) {
						
					} else {
						lineIndex = lineIndex + 1;
					}
				} else {
					// Drum stops add 10 to the Drumset staff index to reach the same vertical
					// scale as the pitched clefs.
					lineIndex = Drumset.getHighestStaffIndex(stop) + 10;
				}
			} else {
				if (!stop.useFlag()) {
					braceChar = (char)MusicStaffASCII.TREMOLO_3_LINES_STEM_DOWN_ASCII;
				} else {
					if (stop.getTiming() == Timing.EIGHTH) {
						braceChar = (char)MusicStaffASCII.TREMOLO_2_LINES_STEM_DOWN_ASCII;
					} else if (stop.getTiming() == Timing.SIXTEENTH) {
						braceChar = (char)MusicStaffASCII.TREMOLO_1_LINE_STEM_DOWN_ASCII;
					}					
				}
				// Stem-down stops mirror the stem-up case, anchoring at the lowest note with the
				// same clef shift.
				if (clef != Clef.NEUTRAL) {
					lineIndex = stop.getLowestNoteIndex();
					if (clef == Clef.G) {
						lineIndex = lineIndex + 2;
					} else if (clef == Clef.F) {
						
					} else {
						lineIndex = lineIndex + 1;
					}
				} else {
					lineIndex = Drumset.getLowestStaffIndex(stop) + 10;
				}
			}
			// The tremolo gets its vertical position from the clef-shifted anchor index.
			ornamentInfo = new CharRenderInfo(braceChar, x, lineIndex * baseStaffMargin, true);
		}
		return ornamentInfo;
	}
	
}
