/*
 * Draws a keyboard key's note label from the NoteGlyph passed to setRenderInfo, which stores it
 * and schedules a redraw. The first onDraw of any key measures the average widths of two
 * characters in the keyboard typeface and stores them in static fields shared by every key. A
 * glyph with no head metrics and both x and y zero is drawn as plain text. Otherwise its outline
 * is split into contours, a head box is found from supplied bounds or by searching the contours,
 * and the head is redrawn as an X, slash, diamond or triangle, with optional strike, circle and
 * markers. Accidental, stem, codepoint, name and mark glyphs are then drawn as text around a
 * shared left x; renderInfo and SongEditingActivity.instance must be set before drawing.
 */
package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.model.Mood;
import app.model.NoteHead;
import app.model.NoteType;

import app.dialog.NoteGlyph;

import app.ui3.AppSettings;

import com.sc.scorecreator.SongEditingActivity;

import app.util.ListUtils;

import java.util.ArrayList;

public class UIKeyboardNote extends KeyboardKeyLabel {
	/**
	 * Spacings are stored in pixels: with density 2 the accidental offset is 14, the tail length
	 * 30 and the flag spacing 12.
	 */
	public UIKeyboardNote(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.accidentalOffset = 7.0f * AppSettings.density;
		this.tailLength = 15.0f * AppSettings.density;
		this.flagSpacing = 6.0f * AppSettings.density;
		setText("");
	}

	public UIKeyboardNote(Context context) {
		super(context);
		this.accidentalOffset = 7.0f * AppSettings.density;
		this.tailLength = 15.0f * AppSettings.density;
		this.flagSpacing = 6.0f * AppSettings.density;
		setText("");
	}

	/**
	 * Pixel shift to the left of centerX used when drawing renderInfo.codepoint.
	 */
	public float accidentalOffset;
	public static float backslashWidth;

	/**
	 * Static, so measuring happens once for all keys, and keys drawn later reuse these widths even
	 * if their text size differs.
	 */
	public static boolean needsMeasure = true;
	public static float placeholderWidth;
	public NoteGlyph renderInfo;
	public float tailLength;
	/**
	 * Recomputed on every draw and used to place the name and the mark.
	 */
	public float headWidth;
	public float flagSpacing;

	/**
	 * Uses the same baseline as all other text here (layout height plus advance), with x as the
	 * glyph's left edge under the default left alignment.
	 */
	public final void drawGlyph(Canvas canvas, Paint paint, char glyph, float centerX) {
		canvas.drawText(ListUtils.concat("", glyph), centerX, getLayoutParams().height + renderInfo.advance, paint);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Measure the average glyph widths once, using long runs of the same character
		if (needsMeasure) {
			// A run of 1000 characters spreads the integer Rect width over many glyphs, so a run
			// 6543 px wide yields 6.543 px per character instead of a rounded value.
			String backslashArray = "";
			for (int i = 0; i < 1000; i++) {
				backslashArray += "\\";
			}

			Paint p = new Paint();
			p.setTypeface(SongEditingActivity.instance.getKeyboardTypeface());
			p.setTextSize(getTextSize());
			Rect textBounds = new Rect();
			p.getTextBounds(backslashArray, 0, backslashArray.length(), textBounds);
			backslashWidth = (int) textBounds.width();
			backslashWidth /= 1000;

			String fontArray = "";
			for (int i = 0; i < 1000; i++) {
				// Same character as the three-character run drawn behind the note when the input
				// mode is not NEUTRAL.
				fontArray += (char) 1023;
			}
			p = new Paint();
			p.setTypeface(SongEditingActivity.instance.getKeyboardTypeface());
			p.setTextSize(getTextSize());
			textBounds = new Rect();
			p.getTextBounds(fontArray, 0, fontArray.length(), textBounds);
			placeholderWidth = (textBounds.width());
			placeholderWidth /= 1000;

			needsMeasure = false;
		}

		float keyWidth = getLayoutParams().width;

		// A WHOLE font uses the backslash width as head width; every other font uses the
		// placeholder width.
		headWidth = renderInfo.font == NoteType.WHOLE ? backslashWidth : placeholderWidth;

		Paint paint = new Paint();
		paint.setTypeface(SongEditingActivity.instance.getKeyboardTypeface());
		paint.setTextSize(getTextSize());
		// Left x that centers a head of headWidth on the key: key width 60 and head width 10 give
		// 25.
		float centerX = (keyWidth - headWidth) / 2;

		if (SongEditingActivity.instance.inputMode != Mood.NEUTRAL) {
			if (renderInfo.symbol != '\u06ea' && renderInfo.symbol != '\u06eb') {
				// Start x is one placeholder width left of centered, so the middle of the three
				// characters lines up with the head: width 10 on a 60 px key spans 15 to 45.
				canvas.drawText("" + (char) 1023 + (char) 1023 + (char) 1023,
						(keyWidth - placeholderWidth) / 2 - placeholderWidth,
						getLayoutParams().height + renderInfo.advance, paint);
			}
		}

		// Plain text path; any head metrics or nonzero x or y flag takes the outline path instead.
		if (renderInfo.metrics == null && renderInfo.x == 0 && renderInfo.y == 0) {
			drawGlyph(canvas, paint, renderInfo.symbol, centerX);
		} else {
			float baseline = getLayoutParams().height + renderInfo.advance;
			float displayDensity = getResources().getDisplayMetrics().density;

			String glyphName = "" + renderInfo.symbol;
			Path rawPath = new Path();
			// The outline is built at origin 0,0 so its coordinates are relative to the baseline
			// start; the later translate to centerX and baseline puts it in place.
			paint.getTextPath(glyphName, 0, glyphName.length(), 0, 0, rawPath);
			RectF pathBounds = new RectF();
			rawPath.computeBounds(pathBounds, true);

			if (!pathBounds.isEmpty()) {
				ArrayList<Path> contourPaths = new ArrayList<>();
				ArrayList<Boolean> density2X = new ArrayList<>();
				PathMeasure pathMeasure = new PathMeasure(rawPath, false);
				// Zero-length contours are skipped; contourPaths and density2X are only added to
				// together, so their indices stay aligned.
				do {
					float contourLength = pathMeasure.getLength();
					if (contourLength <= 0) {
						continue;
					}
					Path contourPath = new Path();
					pathMeasure.getSegment(0, contourLength, contourPath, true);
					contourPath.close();
					RectF contourBounds = new RectF();
					contourPath.computeBounds(contourBounds, true);
					contourPaths.add(contourPath);

					float perimeter = contourLength;
					float circumscribed = (contourBounds.width() + contourBounds.height()) * 1.9f;
					// Compactness test: a circle of diameter 10 has perimeter 31.4, under 1.9 × 20
					// = 38, and passes, while a 10×10 square has perimeter 40 and fails.
					density2X.add(perimeter < circumscribed);
				} while (pathMeasure.nextContour());

				// Scale relative to a text size of 40: size 80 gives drawScale 2.
				float drawScale = paint.getTextSize() / 40f;
				boolean hasDiamondMetrics = renderInfo.bounds != null;
				RectF diamondHole = null;
				if (hasDiamondMetrics) {
					// Supplied bounds are mirrored about the baseline and scaled: with drawScale
					// 2, top 1 and bottom 3 become top -6 and bottom -2.
					diamondHole = new RectF(
							renderInfo.bounds.left * drawScale,
							-renderInfo.bounds.bottom * drawScale,
							renderInfo.bounds.right * drawScale,
							-renderInfo.bounds.top * drawScale);

					float sampleY = diamondHole.centerY() - drawScale * 0.75f;
					// The clip is padded by one pixel so Region.setPath keeps every pixel of the
					// outline.
					int startX = (int) Math.floor(pathBounds.left) - 1;
					int startY = (int) Math.floor(pathBounds.top) - 1;
					int endX = (int) Math.ceil(pathBounds.right) + 1;
					int endY = (int) Math.ceil(pathBounds.bottom) + 1;

					Region clipRegion = new Region(startX, startY, endX, endY);
					Region pathRegion = new Region();
					pathRegion.setPath(rawPath, clipRegion);

					// Slide the head box to the first point inside the glyph outline
					float step = drawScale * 0.25f;
					// Steps a quarter of drawScale along a row 0.75 drawScale above the box
					// center; if no step lands inside the outline, the box keeps its supplied x.
					float cursorX = pathBounds.left;
					while (cursorX < pathBounds.right) {
						int iterX = Math.round(cursorX);
						int iterY = Math.round(sampleY);
						if (pathRegion.contains(iterX, iterY)) {
							// Moves only the left edge to cursorX, keeping width and top.
							diamondHole.offsetTo(cursorX, diamondHole.top);
							break;
						}
						cursorX += step;
					}
				}

				RectF boundingBox = diamondHole;
				RectF steelEye = null;
				// Picks the largest compact contour whose aspect is strictly between 0.7 and 2.5
				// and whose height is under 40% of the outline height; the result is used only
				// when no bounds were supplied.
				for (int i = 0; i < contourPaths.size(); i++) {
					RectF contourBounds = new RectF();
					contourPaths.get(i).computeBounds(contourBounds, true);
					// The 0.01 floor avoids dividing by zero for a flat contour.
					float aspect = contourBounds.width() / Math.max(0.01f, contourBounds.height());
					if (!density2X.get(i)) {
						continue;
					}
					if (aspect <= 0.7f || aspect >= 2.5f) {
						continue;
					}
					if (contourBounds.height() >= pathBounds.height() * 0.4f) {
						continue;
					}
					if (steelEye == null) {
						steelEye = contourBounds;
					} else if (contourBounds.width() * contourBounds.height()
							> steelEye.width() * steelEye.height()) {
						steelEye = contourBounds;
					}
				}

				if (!hasDiamondMetrics) {
					boundingBox = steelEye;
				}

				// Custom head drawing needs both head metrics and a found box.
				boolean liveCenter = renderInfo.metrics != null && boundingBox != null;

				boolean anchorPresent = boundingBox != null;
				RectF absoluteAnchorBox = null;
				if (anchorPresent) {
					RectF localBox = new RectF(boundingBox);
					float margin = 0.1f;
					// Grows the box by 10% of its size per side: a 20×10 box grows by 2
					// horizontally and 1 vertically on each side.
					localBox.left -= boundingBox.width() * margin;
					localBox.top -= boundingBox.height() * margin;
					localBox.right += boundingBox.width() * margin;
					localBox.bottom += boundingBox.height() * margin;
					absoluteAnchorBox = localBox;
				}

				// Matched by the restore after all markers are drawn.
				canvas.save();
				canvas.translate(centerX, baseline);

				Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				fillPaint.setColor(paint.getColor());
				fillPaint.setStyle(Paint.Style.FILL);

				Paint stylePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				stylePaint.setColor(paint.getColor());
				stylePaint.setStyle(Paint.Style.STROKE);
				stylePaint.setStrokeCap(Paint.Cap.ROUND);

				Path glyphShell = new Path();
				// EVEN_ODD keeps inner contours as holes when contours are combined into one path.
				glyphShell.setFillType(Path.FillType.EVEN_ODD);
				for (int i = 0; i < contourPaths.size(); i++) {
					RectF contourBounds = new RectF();
					contourPaths.get(i).computeBounds(contourBounds, true);

					boolean collidesWithManualPitch = absoluteAnchorBox != null
							&& absoluteAnchorBox.contains(contourBounds);
					// A contour is left out only when the head is being redrawn from a searched
					// box, no bounds were supplied, and the contour fits inside the enlarged
					// anchor box.
					if (!liveCenter || hasDiamondMetrics || !collidesWithManualPitch) {
						glyphShell.addPath(contourPaths.get(i));
					}
				}

				RectF diamondVoid = null;
				if (boundingBox != null) {
					diamondVoid = new RectF(boundingBox);
					float headVoidMargin = drawScale * 0.4f;
					diamondVoid.left -= headVoidMargin;
					diamondVoid.top -= headVoidMargin;
					diamondVoid.right += headVoidMargin;
					diamondVoid.bottom += headVoidMargin;
				}

				// Inner save limits the clip to the glyph fill.
				canvas.save();

				if (liveCenter && hasDiamondMetrics) {
					// Clears the head area, padded by 0.4 drawScale, so the replacement head does
					// not overlap the original glyph.
					canvas.clipOutRect(diamondVoid);
				}
				canvas.drawPath(glyphShell, fillPaint);
				canvas.restore();

				NoteHead activeWrapper = NoteHead.DIAMOND;

				if (liveCenter && hasDiamondMetrics) {
					// Redraw the staff and ledger lines that the cleared head area cut out
					float anchorY = -boundingBox.centerY();
					int exponent = -1;
					// Restores bars one drawScale thick centered at -(8e - 0.5)·drawScale for e
					// from -1 to 6: with drawScale 2, e = 2 gives a bar from -32 to -30. Bars 0 to
					// 4 are always candidates; e = 5 at staffBase 79 counts only when anchorY is
					// at least 77. intersect trims each bar to the cleared area and skips bars
					// that miss it.
					while (exponent <= 6) {
						float staffBase = (exponent * 8 - 0.5f) * drawScale;
						boolean baseAboveTarget = exponent >= 0 && exponent <= 4;
						if (exponent > 4 && anchorY >= staffBase - drawScale) {
							baseAboveTarget = true;
						}
						if (exponent < 0 && anchorY <= staffBase + drawScale) {
							baseAboveTarget = true;
						}
						RectF ledgerShell = new RectF(
								diamondVoid.left,
								-staffBase - drawScale / 2f,
								diamondVoid.right,
								-staffBase + drawScale / 2f);
						if (baseAboveTarget && ledgerShell.intersect(diamondVoid)) {
							canvas.drawRect(ledgerShell, fillPaint);
						}
						exponent++;
					}

					if (renderInfo.flipped) {
						// Flipped heads get a vertical bar one drawScale wide on the box's left
						// edge, starting at the center for DIAMOND and at the bottom otherwise.
						float stemStartY = renderInfo.metrics == activeWrapper ? boundingBox.centerY() : boundingBox.bottom;
						canvas.drawRect(boundingBox.left, stemStartY, boundingBox.left + drawScale,
								diamondVoid.bottom, fillPaint);
					}
				}

				float activeHeight = boundingBox == null ? 0 : boundingBox.height();
				if (liveCenter) {
					boolean shellActive = false;
					Path headShape = null;
					NoteHead currentHead = renderInfo.metrics;
					// Visible non-X heads are stroked as outlines; hidden ones are filled.
					if (currentHead != NoteHead.X && renderInfo.visible) {
						shellActive = true;
					}

					if (currentHead == NoteHead.X) {
						// Stroke is at least 0.8 density pixels, otherwise 16% of the box height.
						stylePaint.setStrokeWidth(Math.max(displayDensity * 0.8f, activeHeight * 0.16f));
						canvas.drawLine(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom,
								stylePaint);
						canvas.drawLine(boundingBox.left, boundingBox.bottom, boundingBox.right, boundingBox.top,
								stylePaint);
					} else {
						headShape = new Path();
						if (renderInfo.metrics == NoteHead.SLASH) {
							// Parallelogram padded by 10% of the width on each side, slanted by
							// 42% of the width, spanning 0.95 box heights above and below the
							// center.
							float slashSlant = boundingBox.width() * 0.42f;
							float slashPadding = boundingBox.width() * 0.1f;
							float slashYOffset = activeHeight * 0.95f;
							headShape.moveTo(boundingBox.left - slashPadding,
									boundingBox.centerY() + slashYOffset);
							headShape.lineTo(boundingBox.left - slashPadding + slashSlant,
									boundingBox.centerY() + slashYOffset);
							headShape.lineTo(boundingBox.right + slashPadding,
									boundingBox.centerY() - slashYOffset);
							headShape.lineTo(boundingBox.right + slashPadding - slashSlant,
									boundingBox.centerY() - slashYOffset);
						} else if (renderInfo.metrics == activeWrapper) {
							// Diamond tips extend 15% of the height beyond the box top and bottom.
							float diamondMargin = activeHeight * 0.15f;
							headShape.moveTo(boundingBox.centerX(), boundingBox.top - diamondMargin);
							headShape.lineTo(boundingBox.right, boundingBox.centerY());
							headShape.lineTo(boundingBox.centerX(), boundingBox.bottom + diamondMargin);
							headShape.lineTo(boundingBox.left, boundingBox.centerY());
						} else {
							// All other heads are an upward triangle with 10% height margins.
							float triMargin = activeHeight * 0.1f;
							headShape.moveTo(boundingBox.left, boundingBox.bottom + triMargin);
							headShape.lineTo(boundingBox.right, boundingBox.bottom + triMargin);
							headShape.lineTo(boundingBox.centerX(), boundingBox.top - triMargin);
						}
						headShape.close();

						if (shellActive) {
							stylePaint.setStrokeWidth(Math.max(displayDensity * 0.8f, activeHeight * 0.14f));
							canvas.drawPath(headShape, stylePaint);
						} else {
							canvas.drawPath(headShape, fillPaint);
						}
					}
				}

				if (boundingBox != null) {
					stylePaint.setStrokeWidth(Math.max(displayDensity * 0.7f, activeHeight * 0.12f));
					// Bit 2 of x draws a diagonal strike extended by 30% of the height; bit 4
					// draws a circle of radius 0.8 times the larger box side.
					if ((renderInfo.x & 2) != 0) {
						float margin = activeHeight * 0.3f;
						canvas.drawLine(boundingBox.left - margin, boundingBox.top - margin,
								boundingBox.right + margin, boundingBox.bottom + margin, stylePaint);
					}
					if ((renderInfo.x & 4) != 0) {
						canvas.drawCircle(boundingBox.centerX(), boundingBox.centerY(),
								Math.max(boundingBox.width(), activeHeight) * 0.8f, stylePaint);
					}
				}

				// Marker size is at least 3 density pixels, otherwise 11% of the outline height.
				float secondaryHeight = Math.max(displayDensity * 3f, pathBounds.height() * 0.11f);
				float markerAnchorX = boundingBox == null ? pathBounds.centerX() : boundingBox.centerX();
				stylePaint.setStrokeWidth(Math.max(displayDensity * 0.7f, secondaryHeight * 0.2f));
				if (renderInfo.y == 1 || renderInfo.y == 2 || renderInfo.y == 4) {
					float markerY = renderInfo.y == 4
							? pathBounds.bottom + secondaryHeight * 1.2f
							: pathBounds.top - secondaryHeight * 1.2f;
					// getHeight() - baseline is the view bottom in translated coordinates, so
					// markers below the outline stay inside the view.
					markerY = Math.min(markerY, getHeight() - baseline - secondaryHeight * 0.7f);
					canvas.drawCircle(markerAnchorX, markerY, secondaryHeight / 2f, stylePaint);
					// y = 2 adds a vertical line through the circle.
					if (renderInfo.y == 2) {
						canvas.drawLine(markerAnchorX, markerY - secondaryHeight * 0.85f, markerAnchorX,
								markerY + secondaryHeight * 0.85f, stylePaint);
					}
				} else if (renderInfo.y == 3) {
					Paint annotationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					annotationPaint.setColor(paint.getColor());
					annotationPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
					annotationPaint.setTextSize(secondaryHeight * 2f);
					canvas.drawText("bell", markerAnchorX - annotationPaint.measureText("bell") / 2f,
							pathBounds.top - secondaryHeight * 0.6f, annotationPaint);
				}

				canvas.restore();
			}
		}

		// Drawn on both paths in untranslated coordinates; a zero char means the glyph is absent.
		if (renderInfo.accidental != (char) 0) {
			drawGlyph(canvas, paint, renderInfo.accidental, centerX);
		}

		if (renderInfo.stemDirection != (char) 0) {
			drawGlyph(canvas, paint, renderInfo.stemDirection, centerX);
		}

		if (renderInfo.codepoint != (char) 0) {
			drawGlyph(canvas, paint, renderInfo.codepoint, centerX - accidentalOffset);
		}

		if (renderInfo.name != null && renderInfo.name.length() > 0) {
			// The name starts at the right edge of the head.
			float nameCenterX = centerX + headWidth;
			canvas.drawText(renderInfo.name, nameCenterX, getLayoutParams().height + renderInfo.advance, paint);
		}

		if (renderInfo.mark != (char) 0) {
			// The mark is placed at the head center minus 0.65 of flagSpacing.
			drawGlyph(canvas, paint, renderInfo.mark,
					headWidth / 2f + centerX - flagSpacing * 0.65f);
		}
	}

	/**
	 * Must run before the first draw, since onDraw reads renderInfo without a null check.
	 */
	public void setRenderInfo(NoteGlyph renderInfo) {
		this.renderInfo = renderInfo;
		invalidate();
	}
}
