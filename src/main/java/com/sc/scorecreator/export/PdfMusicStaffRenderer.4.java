package com.sc.scorecreator.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.render.helper.MusicStaffFontFactory;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import java.util.List;

public class PdfMusicStaffRenderer {
	Rect frame;
	private Song song;
	private SongFormat songFormat;

	Typeface font;
	float fontSize;
	int color;
	float staffHalfLineHeight;
	float staffYTop;
	float staffYBottom;
	float defaultSlurHeight;
	float renderWidth;
	private MusicStaffRenderInfo musicStaffRenderInfo;

	MusicStaffFontFactory fontFactory;

	private List<NoteStop> noteStops;
	private List<NoteStop> noteStops2;

	private List<Float> noteStopRenderPositions;
	private List<Float> noteStopRenderPositions2;

	private void drawSlursForDrumset(Canvas canvas) {
		float slurWidth = fontFactory
				.getStemWidthOfFontSizePDF(songFormat.getStaffSize());

		// Draw Layer 1 Slurs
		for (int i = 0; i < noteStops.size(); i++) {
			NoteStop noteStop = noteStops.get(i);
			if (!noteStop.isSlurred())
				continue;
			// No slur is drawn into a stop whose predecessor in the same layer is a rest.
			if (i > 0 && noteStops.get(i - 1).isRestStop())
				continue;

			NoteStop previousNS = song.getNoteStopBeforeNoteStop(noteStop);

			float endOffset = -3;

			float endX = noteStopRenderPositions.get(i) + endOffset;
			float startX;
			if (i > 0) {
				// The slur starts 6 units right of the previous stop, or 11 if that stop is
				// dotted, so it clears the dot.
				startX = noteStopRenderPositions.get(i - 1)
						+ (previousNS.getDotType() == DotType.DOT_NONE ? 6
								: 11);
			} else {
				// The first stop of the line has no predecessor here, so a 13-unit arc ends at it
				// as the continuation from the previous line.
				startX = endX - 13;
			}

			// A tie gets one arc per note, each at that note's own height and half a line above
			// it.
			if (MusicTheoryHelper.isNoteStopTied(noteStop, previousNS)) {
				for (int ni = 0; ni < noteStop.getNotes().size(); ni++) {
					SingleNote sn = noteStop.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							- staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, true, color,
							defaultSlurHeight, slurWidth);
				}
			} else {
				// Layer 1 slurs are measured from the top note, except on a single-layer stop with
				// stem up, which uses the lowest note.
				boolean isTopSlur = true;
				if (isTwoLayerMode(noteStop) || !Drumset.isNoteStopStemUp(noteStop)) {
				} else {
					isTopSlur = false;
				}

				float endY = getSlurYForDrumsetNoteStop(noteStop, isTopSlur);
				float startY;
				if (i > 0) {
					startY = getSlurYForDrumsetNoteStop(noteStops.get(i - 1),
							isTopSlur);
				} else {
					startY = endY;
				}

				startY -= staffHalfLineHeight;
				endY -= staffHalfLineHeight;
				drawSlur(canvas, startX, startY, endX, endY, true, color,
						defaultSlurHeight, slurWidth);
			}
		}

		// A slur left open at the line's end runs from the last stop to 2 units short of the
		// render width. This needs at least one stop in the layer.
		boolean isLastLayer1NSSlurred = musicStaffRenderInfo
				.isLastNoteStopLayer1OpenSlurred();
		if (isLastLayer1NSSlurred) {
			NoteStop lastNS = noteStops.get(noteStops.size() - 1);
			float startX = noteStopRenderPositions
					.get(noteStopRenderPositions.size() - 1)
					+ (lastNS.getDotType() == DotType.DOT_NONE ? 6 : 11) + 0;
			float endX = (renderWidth - 2) + 0;

			NoteStop nextNS = song.getNoteStopAfterNoteStop(lastNS);
			if (nextNS != null
					&& MusicTheoryHelper.isNoteStopTied(nextNS, lastNS)) {
				for (int ni = 0; ni < lastNS.getNotes().size(); ni++) {
					SingleNote sn = lastNS.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							- staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, true, color,
							defaultSlurHeight, slurWidth);
				}
			} else {
				// This uses the same top or bottom choice as the loop above.
				float startY = getSlurYForDrumsetNoteStop(lastNS,
						(isTwoLayerMode(lastNS) || !Drumset.isNoteStopStemUp(lastNS)));
				float endY = startY;

				startY -= staffHalfLineHeight;
				endY -= staffHalfLineHeight;
				drawSlur(canvas, startX, startY, endX, endY, true, color,
						defaultSlurHeight, slurWidth);
			}
		}

		// Draw Layer 2 Slurs
		for (int i = 0; i < noteStops2.size(); i++) {
			NoteStop noteStop = noteStops2.get(i);
			if (!noteStop.isSlurred()) {
				continue;
			}

			if (i > 0 && noteStops2.get(i - 1).isRestStop()) {
				continue;
			}

			NoteStop previousNS = song.getNoteStopBeforeNoteStop(noteStop);

			float endOffset = -3;

			float endX = noteStopRenderPositions2.get(i) + endOffset;
			float startX;
			if (i > 0) {
				startX = noteStopRenderPositions2.get(i - 1)
						+ (previousNS.getDotType() == DotType.DOT_NONE ? 6 : 11);
			} else {
				startX = endX - 13;
			}

			if (MusicTheoryHelper.isNoteStopTied(noteStop, previousNS)) {
				for (int ni = 0; ni < noteStop.getNotes().size(); ni++) {
					SingleNote sn = noteStop.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							+ staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, false, color,
							defaultSlurHeight, slurWidth);

				}
			} else {
				float endY = getSlurYForDrumsetNoteStop(noteStop, false);
				float startY;

				if (i > 0) {
					startY = getSlurYForDrumsetNoteStop(noteStops2.get(i - 1),
							false);
				} else {
					startY = endY;
				}

				startY += staffHalfLineHeight;
				endY += staffHalfLineHeight;

				drawSlur(canvas, startX, startY, endX, endY, false, color,
						defaultSlurHeight, slurWidth);
			}
		}

		boolean isLastLayer2NSSlurred = musicStaffRenderInfo
				.isLastNoteStopLayer2OpenSlurred();
		if (isLastLayer2NSSlurred) {
			NoteStop lastNS = noteStops2.get(noteStops2.size() - 1);
			float startX = noteStopRenderPositions2
					.get(noteStopRenderPositions2.size() - 1)
					+ (lastNS.getDotType() == DotType.DOT_NONE ? 6 : 11) + 0;
			float endX = (renderWidth - 2) + 0;

			NoteStop nextNS = song.getNoteStopAfterNoteStop(lastNS);
			if (nextNS != null
					&& MusicTheoryHelper.isNoteStopTied(nextNS, lastNS)) {
				for (int ni = 0; ni < lastNS.getNotes().size(); ni++) {
					SingleNote sn = lastNS.getNotes().get(ni);
					float startY = getYCoordinateForDumsetStaffIndex(Drumset
							.getStaffIndexForNoteIndex(sn.getIndex()))
							+ staffHalfLineHeight;
					float endY = startY;

					drawSlur(canvas, startX, startY, endX, endY, false, color,
							defaultSlurHeight, slurWidth);

				}
			} else {
				float startY = getSlurYForDrumsetNoteStop(lastNS, false);
				float endY = startY;

				startY += staffHalfLineHeight;
				endY += staffHalfLineHeight;

				drawSlur(canvas, startX, startY, endX, endY, false, color,
						defaultSlurHeight, slurWidth);
			}
		}
	}

	/**
	 * A top slur follows the highest note (largest staff index) and a bottom slur the lowest. With
	 * no notes the index stays -1, which maps to staffYTop plus ten half-lines.
	 */
	private float getSlurYForDrumsetNoteStop(NoteStop noteStop, boolean isTopSlur) {
		int staffIndex = -1;
		if (isTopSlur) {
			for (SingleNote sn : noteStop.getNotes()) {
				int index = Drumset.getStaffIndexForNoteIndex(sn.getIndex());
				staffIndex = staffIndex == -1 ? index : Math.max(staffIndex,
						index);
			}
		} else {
			for (SingleNote sn : noteStop.getNotes()) {
				int index = Drumset.getStaffIndexForNoteIndex(sn.getIndex());
				staffIndex = staffIndex == -1 ? index : Math.min(staffIndex,
						index);
			}
		}

		return getYCoordinateForDumsetStaffIndex(staffIndex);
	}

	private int getYCoordinateForDumsetStaffIndex(int staffIndex) {
		if (staffIndex == 50) {
			return 50;
		} else {
			return (int) (staffYTop + (9 - staffIndex) * staffHalfLineHeight);
		}
	}

	/**
	 * Text coordinates are relative to the frame, and a new Paint is built on every call.
	 */
	private void drawStringOnStaff(Canvas canvas, String text,
			float textGlobalX, float textGlobalY, int color, Typeface font,
			float fontSize) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTypeface(font);
		paint.setTextSize(fontSize);
		canvas.drawText(text, frame.left + textGlobalX, frame.top
				+ textGlobalY, paint);
	}

	private void drawStringOnStaff(Canvas canvas, String text,
			float textGlobalX, int color) {
		drawStringOnStaff(canvas, text, textGlobalX, staffYBottom, color, font,
				fontSize);
	}

	private void drawChar(Canvas canvas, char character, float textGlobalX,
			int color) {
		drawStringOnStaff(canvas, character + "", textGlobalX, color);
	}

	/**
	 * Passing an int here selects the color overload above, not this delta-y one.
	 */
	private void drawChar(Canvas canvas, char character, float textGlobalX,
			float deltaY) {
		drawStringOnStaff(canvas, character + "", textGlobalX, staffYBottom
				+ deltaY, color, font, fontSize);
	}

	/**
	 * endX is a width added to startX. The line runs across at frame y 10, then down to 3 units
	 * above the staff top.
	 */
	private void drawEndingStopWithoutEndingStart(Canvas canvas,
			float startX, float endX) {
		Paint paint = new Paint();
		paint.setStrokeWidth(0.5f);

		canvas.drawLine(frame.left + startX, frame.top + 10, frame.left
				+ startX + endX, frame.top + 10, paint);
		canvas.drawLine(frame.left + startX + endX, frame.top + 10, frame.left
				+ startX + endX, frame.top + staffYTop - 3, paint);
	}
}
