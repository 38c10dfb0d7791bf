package app.export;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.model.ScoreRect;
import app.model.Measure;
import app.model.FingeringSolver;
import app.model.InstrumentTables;
import app.model.Chord;
import app.model.Instrument;
import app.model.Staff;
import app.model.NoteType;
import app.model.KeySignature;
import d3.ListUtils;
import app.ui3.AppSettings;
import app.ui3.NotationFontMetrics;
import app.ui3.CapoFormatter;
import ib.BeamGroup;
import ib.BeamGroup2;
import ib.LayoutOptions;
import ib.NoteEntry;
import ib.StaffRenderInfo;
import app.input.AppUtils;
import p9.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Renders a single Staff onto a canvas.
 */
public final class StaffRenderer
{
	//===================================================================

	// the area on which to draw
	public Rect bounds;

	// the Staff being rendered
	public Staff song;

	/**
	 * Only checked for null here: hasCapo and isFullTab return false without it.
	 */
	public FingeringSolver chordData;

	// metrics
	public NotationFontMetrics metrics;

	// space between staff ascii characters
	public float staffTop;

	// space from staff line to staff line
	public float lineGap;

	public float extraSpacing;

	// the font face used
	public Typeface boldFont;

	// default style
	public ScoreRect textStyle;

	/**
	 * hasCapo returns false unless this is greater than zero.
	 */
	public float bottomMargin;

	// key signature to use
	public KeySignature keySignature;

	// the staff rendering layout slices
	public StaffRenderInfo layout;

	// the current Instrument
	public Instrument instrument;

	public boolean drawLeftBar, drawRightBar;

	public ArrayList upperNotes;
	public ArrayList lowerNotes;

	public ArrayList lowerXPositions;

	public ArrayList beamGroups2;

	public List chordNames;

	// font used for labels
	public Typeface labelTypeface;

	// sizes
	public float textSize;
	public Typeface boldTypeface2;
	public Typeface fretTypeface;

	//===================================================================

	public final boolean hasCapo() {
		// notation mode 1 shows no tablature
		return chordData != null
				&& bottomMargin > 0
				&& song != null
				&& song.getNotationMode() != 1
				&& InstrumentTables.getStringCount(song.tuning) > 0;
	}

	/**
	 * Draws a character repeatedly, upwards or downwards from a position
	 *
	 * @param canvas      - the canvas
	 * @param fromTop     - draw upwards towards the top?
	 * @param repeatChar  - the repeating character
	 * @param xPos        - horizontal position of character
	 * @param yPos        - vertical position where to start drawing from
	 */
	public final void drawRepeatedGlyph(Canvas canvas,
	                                    boolean fromTop,
	                                    char repeatChar,
	                                    float xPos,
	                                    float yPos) {
		char c;
		// Only these six characters are mapped; any other input becomes character 0.
		if (repeatChar == '&')
			c = (char)0x5d0;
		else if (repeatChar == '"')
			c = (char)0x5d3;
		else if (repeatChar == '#')
			c = (char)0x5d4;
		else if (repeatChar == '$')
			c = (char)0x5d5;
		else if (repeatChar == 0x400)
			c = (char)0x400;
		else if (repeatChar == 0x401)
			c = (char)0x401;
		else
			c = 0;

		// convert char to str
		String s = ListUtils.appendChar("", c);

		if (fromTop) {
			// Copies drawn upwards: the number of line gaps above yPos, rounded up, then divided
			// by 8 and rounded up again. With yPos 100 and lineGap 6 that is ceil(16.67) = 17,
			// then ceil(17 / 8) = 3 copies, stepped by staffTop, the first one at yPos itself.
			int count = (int)Math.ceil(Math.ceil(yPos / lineGap) / 8.0);
			for (int i = 0; i < count; i++)
				drawText(canvas, s, xPos, yPos - (i * staffTop), Color.BLACK, boldFont, textSize);
		} else {
			// Same count for the space below yPos, but the first copy sits one staffTop below it.
			// If yPos is at or past the bottom of bounds the count is zero or less and nothing is
			// drawn.
			int nCount = (int)Math.ceil(Math.ceil((bounds.height() - yPos) / lineGap) / 8.0);
			for (int i = 0; i < nCount; i++)
				drawText(canvas, s, xPos, yPos + ((i + 1) * staffTop), Color.BLACK, boldFont, textSize);
		}
	}

	public final boolean isFullTab() {
		// notation mode 3 shows tablature together with full music
		return chordData != null
				&& song != null
				&& song.getNotationMode() == 3
				&& InstrumentTables.getStringCount(song.tuning) > 0;
	}

	/**
	 * Draws stems and beams for a list of notes beamed across the staff.
	 *
	 * @param canvas  the canvas
	 * @param notes   the beamed notes
	 * @param stemsUp direction passed to the beam layout
	 * @param xOff    horizontal offset of the measure
	 */
	public final void drawBeam(Canvas canvas, List notes, boolean stemsUp, float xOff) {
		Rect rect = bounds;
		// notes must hold at least one entry; drawBeams2 only passes groups of two or more.
		NoteEntry first = (NoteEntry) notes.get(0);
		NoteEntry last = (NoteEntry) CollectionUtils.elementFromEnd(1, notes);
		// Nothing at all is drawn unless both the first and the last note of the group can take a
		// beam.
		if (first.note.canBeam() && last.note.canBeam()) {
			BeamGroup range = new BeamGroup();
			range.start = 0;
			range.end = notes.size() - 1;
			BeamGroup2 beams = buildBeamGroup(range, notes, stemsUp, true);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			// Stems are 0.6 of the size scale factor wide, and the main beam is twice that.
			float stemWidth = NotationFontMetrics.scaleFactorForSize(textStyle.size) * 0.6F;
			p.setStrokeWidth(stemWidth);

			// draw stems for group
			for (int j = 0; j < beams.notes.size(); j++) {
				float xPos = (Float) beams.xPositions.get(j), yPos = (Float) beams.stemStartY.get(j);
				float yEnd = (Float) beams.stemEndY.get(j);
				float x = rect.left + xOff + xPos;
				canvas.drawLine(x, yPos + rect.top, x, rect.top + yEnd, p);
			}

			/* draw beam */
			p.setStrokeWidth(stemWidth * 2.0F);
			float xPos = (Float) beams.xPositions.get(0);
			float xEnd = (Float) ListUtils.elementAt(beams.xPositions, 1);
			float yPos = (Float) beams.stemEndY.get(0);
			float yEnd = (Float) ListUtils.elementAt(beams.stemEndY, 1);
			canvas.drawLine(rect.left + xOff + xPos, yPos + rect.top, rect.left + xOff + xEnd, rect.top + yEnd, p);

			// draw 16th/32nd beams
			ArrayList<NoteType> dl = new ArrayList<>();
			dl.add(NoteType.SIXTEENTH);
			dl.add(NoteType.T32TH);
			dl.add(NoteType.S64TH);
			for (int j = 0; j < dl.size(); j++) {
				ArrayList beamGroup = groupBeams(dl.get(j), beams.notes);
				for (BeamGroup b2 : (List<BeamGroup>) beamGroup) {
					/* beam bounds */
					xPos = (Float) beams.xPositions.get(b2.start);
					yPos = (Float) beams.stemEndY.get(b2.start);
					// A run of a single note gets a short stub, pointing right from the first note
					// and left from any other. Its y is taken from the main beam line so it stays
					// parallel to it.
					if (b2.start == b2.end) {
						if (b2.start == 0) xEnd = xPos + 3;
						else xEnd = xPos - 3;
						yEnd = beams.slope * xEnd + beams.intercept;
					} else {
						xEnd = (Float) beams.xPositions.get(b2.end);
						yEnd = (Float) beams.stemEndY.get(b2.end);
					}

					// if 16th, draw one beam, 2 if 32nd, 3 if 64th etc
					for (int k = 0; k <= j; k++) {
						yPos += (beams.stemsUp ? lineGap : -lineGap);
						yEnd += (beams.stemsUp ? lineGap : -lineGap);
						canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);
					}
				}
			}
		}
	}

	public final void drawStaffNotes(Canvas canvas) {
		// get style and convenience vars
		ScoreRect style = textStyle;
		Rect rect = bounds;

		// abort if no notes
		if (layout == null) return;

		float nWidth, flagH;
		Paint p = new Paint();
		float xOff = 0;

		// set paint flags
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setAntiAlias(true);

		// set measurements
		float scale = NotationFontMetrics.scaleFactorForSize(style.size);
		// Beam thickness for sizes 4 to 8 is half the size, so size 6 gives 3; any other size
		// falls back to 1.
		if (style.size == 4)
			nWidth = 2f;
		else if (style.size == 5) nWidth = 2.5f;
		else if (style.size == 6) nWidth = 3f;
		else if (style.size == 7) nWidth = 3.5f;
		else if (style.size == 8) nWidth = 4f;
		else nWidth = 1f;
		flagH = NotationFontMetrics.flagHeightForSize(style.size);

		// loop through measures
		for (int i = 0; i < layout.measures.size(); i++) {
			// get measure info
			LayoutOptions o = (LayoutOptions) layout.measures.get(i);

			// draw beams by groups
			for (BeamGroup b : (List<BeamGroup>) o.upperBeamGroups) {
				BeamGroup2 beams = findGroupByRange(b);

				// draw stems for group
				p.setStrokeWidth(scale);
				for (int j = 0; j < beams.notes.size(); j++) {

					// don't draw stems on notes that have none
					if (((NoteEntry) beams.notes.get(j)).note.hasNoStem()) continue;

					// normal stem
					float xPos = (Float) beams.xPositions.get(j), yPos = (Float) beams.stemStartY.get(j);
					float yEnd = (Float) beams.stemEndY.get(j);

					p.setColor(Color.BLACK);
					float x = rect.left + xOff + xPos;
					canvas.drawLine(x, yPos + rect.top, x, rect.top + yEnd, p);
				}

				// reset stroke size
				p.setStrokeWidth(nWidth);
				p.setColor(Color.BLACK);
				/* draw beam */
				float xPos = (Float) beams.xPositions.get(0);
				float xEnd = (Float) ListUtils.elementAt(beams.xPositions, 1);
				float yPos = (Float) beams.stemEndY.get(0);
				// The beam ends at the y of the last stem in the group.
				float yEnd = (Float) beams.stemEndY.get(beams.xPositions.size() - 1);
				canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);

				// label the group with its number
				if (b.tuplet != 0 &&
						b.tuplet != 1) {
					// Centre of the beam shifted left by half the flag height: xPos 10, xEnd 50
					// and flag height 6 give 27.
					float x1 = (xPos + xEnd - flagH) / 2;
					// The number goes two gaps above the beam mid-point when stems are up, and
					// four gaps below it otherwise.
					float baseline = ((yPos + yEnd) / 2) + (beams.stemsUp ? lineGap * -2 : lineGap * 4);
					drawText(canvas, fingeringLabel(b.tuplet), xOff + x1, baseline,
							Color.BLACK, fretTypeface, NotationFontMetrics.baselineForSize(textStyle.size));
				}

				// draw 16th/32nd beams
				ArrayList<NoteType> dl = new ArrayList<>();
				dl.add(NoteType.SIXTEENTH);
				dl.add(NoteType.T32TH);
				dl.add(NoteType.S64TH);
				for (int j = 0; j < dl.size(); j++) {
					ArrayList beamGroup = groupBeams(dl.get(j), beams.notes);
					for (BeamGroup b2 : (List<BeamGroup>) beamGroup) {
						/* beam bounds */
						xPos = (Float) beams.xPositions.get(b2.start);
						yPos = (Float) beams.stemEndY.get(b2.start);
						if (b2.start == b2.end) {
							if (b2.start == 0) xEnd = xPos + 5;
							else xEnd = xPos - 5;
							yEnd = beams.slope * xEnd + beams.intercept;
						} else {
							xEnd = (Float) beams.xPositions.get(b2.end);
							yEnd = (Float) beams.stemEndY.get(b2.end);
						}

						// if 16th, draw one beam, 2 if 32nd, 3 if 64th etc
						for (int k = 0; k <= j; k++) {
							yPos += (beams.stemsUp ? lineGap * 1.4f : -lineGap * 1.4f);
							yEnd += (beams.stemsUp ? lineGap * 1.4f : -lineGap * 1.4f);
							canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);
						}
					}
				}
			}

			for (BeamGroup b : (List<BeamGroup>) o.lowerBeamGroups) {
				BeamGroup2 beams = findGroupByRange(b);

				// draw stems for group
				p.setStrokeWidth(scale);
				for (int j = 0; j < beams.notes.size(); j++) {

					// don't draw stems on notes that have none
					if (((NoteEntry) beams.notes.get(j)).note.hasNoStem()) continue;

					// normal stem
					float xPos = (Float) beams.xPositions.get(j), yPos = (Float) beams.stemStartY.get(j);
					float yEnd = (Float) beams.stemEndY.get(j);

					p.setColor(Color.BLACK);
					float x = rect.left + xOff + xPos;
					canvas.drawLine(x, yPos + rect.top, x, yEnd + rect.top, p);
				}

				// reset stroke size
				p.setStrokeWidth(nWidth);
				p.setColor(Color.BLACK);
				/* draw beam */
				float xPos = (Float) beams.xPositions.get(0);
				float xEnd = (Float) ListUtils.elementAt(beams.xPositions, 1);
				float yPos = (Float) beams.stemEndY.get(0);
				float yEnd = (Float) beams.stemEndY.get(beams.xPositions.size() - 1);
				canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);

				// label the group with its number
				if (b.tuplet != 0 &&
						b.tuplet != 1) {
					float x1 = (xPos + xEnd - flagH) / 2f;
					float baseline = ((yPos + yEnd) / 2) + (beams.stemsUp ? lineGap * -2 : lineGap * 4);
					drawText(canvas, fingeringLabel(b.tuplet), xOff + x1, baseline,
							Color.BLACK, fretTypeface, NotationFontMetrics.baselineForSize(textStyle.size));
				}

				// draw 16th/32nd beams
				ArrayList<NoteType> dl = new ArrayList<>();
				dl.add(NoteType.SIXTEENTH);
				dl.add(NoteType.T32TH);
				dl.add(NoteType.S64TH);
				for (int j = 0; j < dl.size(); j++) {
					ArrayList beamGroup = groupBeams(dl.get(j), beams.notes);
					for (BeamGroup b2 : (List<BeamGroup>) beamGroup) {
						/* beam bounds */
						xPos = (Float) beams.xPositions.get(b2.start);
						yPos = (Float) beams.stemEndY.get(b2.start);
						if (b2.start == b2.end) {
							if (b2.start == 0) xEnd = xPos + 5;
							else xEnd = xPos - 5;
							yEnd = beams.slope * xEnd + beams.intercept;
						} else {
							xEnd = (Float) beams.xPositions.get(b2.end);
							yEnd = (Float) beams.stemEndY.get(b2.end);
						}

						// if 16th, draw one beam, 2 if 32nd, 3 if 64th etc
						for (int k = 0; k <= j; k++) {
							yPos += (beams.stemsUp ? lineGap : -lineGap) * 1.4f;
							yEnd += (beams.stemsUp ? lineGap : -lineGap) * 1.4f;
							canvas.drawLine(rect.left + xOff + xPos, rect.top + yPos, rect.left + xOff + xEnd, rect.top + yEnd, p);
						}
					}
				}
			}

			// Positions inside a measure are relative to its start; the running sum of widths
			// moves each measure to its place.
			xOff += o.width;
		}

	}

	public final float measureLabelWidth(short beatsPerBar) {
		ScoreRect style = textStyle;
		float fontSize = NotationFontMetrics.gapForSize(style.size);
		String label = ListUtils.describeShort(beatsPerBar, "= ");
		// Ten units of padding are added to the measured text width.
		return (AppUtils.measureTextBounds(label, labelTypeface, fontSize).width()) + 10;
	}

	public final void drawBeams2(Canvas canvas) {
		float xOfs = 0;
		// draw beams for both note rows of the staff
		for (int i = 0; i < layout.measures.size(); i++) {
			LayoutOptions o = (LayoutOptions) layout.measures.get(i);
			for (NoteEntry n : (List<NoteEntry>) o.upperNotes) {
				// check if on beamed group
				if (n.beamGroup == null || n.beamGroup.size() <= 1) continue;
				drawBeam(canvas, n.beamGroup, true, xOfs);
			}
			for (NoteEntry n : (List<NoteEntry>) o.lowerNotes) {
				// check if on beamed group
				if (n.beamGroup == null || n.beamGroup.size() <= 1) continue;
				drawBeam(canvas, n.beamGroup, false, xOfs);
			}
			xOfs += o.width;
		}
	}

	public final boolean hasTiedNext(int importanceOrdinal) {
		if (song == null || layout == null || layout.measures.isEmpty()) return false;
		Measure last = null;
		// The last layout slice that carries a measure decides which measure counts as next.
		for (LayoutOptions lo : (List<LayoutOptions>) layout.measures) {
			if (lo.measure != null) last = lo.measure;
		}
		if (last == null) return false;
		int idx = song.measures.indexOf(last);
		// A measure not found in the song, or no following measure, means no tie.
		if (idx < 0 || idx + 1 >= song.measures.size()) return false;
		List nextChords = ((Measure) song.measures.get(idx + 1)).chords;
		// Only the first chord of the following measure is compared.
		return !nextChords.isEmpty() && ((Chord) nextChords.get(0)).matches(importanceOrdinal);
	}

	public final void drawCapo(Canvas canvas) {
		if (song == null || (song.capo <= 0 && song.capoLabel == null) || layout == null) return;
		Measure measure = null;
		for (LayoutOptions lo : (List<LayoutOptions>) layout.measures) {
			if (lo.measure != null) { measure = lo.measure; break; }
		}
		// only the first measure of the staff carries the capo text
		if (measure == null || song.measures.isEmpty() || measure != song.measures.get(0)) return;

		Context context = AppSettings.appContext;
		// Without an application context the label falls back to the literal "Capo".
		String label = context != null ? context.getString(com.sc.scorecreator.R.string.staff_capo) : "Capo";
		String capoText = CapoFormatter.format(song.capo, song.capoLabel, label, song.tuning);
		// The formatter may return null, in which case nothing is drawn.
		if (capoText == null) return;

		LayoutOptions lo = (LayoutOptions) layout.measures.get(0);
		float x = 2, y = 8;
		// When the first slice shows a marking, the capo text moves right past the marking label
		// plus 12, and one unit lower.
		if (lo.showsMarking && lo.measure != null) {
			x = measureLabelWidth(lo.measure.marking) + 12;
			y = 9;
		}
		drawText(canvas, capoText, x, y, Color.BLACK, boldTypeface2,
				NotationFontMetrics.scaleTo275(textStyle.size));
	}

}
