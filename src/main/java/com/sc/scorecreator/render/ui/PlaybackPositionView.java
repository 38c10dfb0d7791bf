/*
 * Draws a rounded strip with two readouts: a bar.beat value under an uppercase label, and a tempo
 * value under its own label. setReadout, setLarge and setCompact change the shared text and sizing
 * state, then request a redraw or relayout. The divider between the two halves is recomputed from
 * measureReadoutWidth on every draw and every touch, so the painted split and the tap zones always
 * agree. A press is tracked in pressedZone from down to up. A release in the same half calls into
 * the SongEditingActivity reached through the listener.
 */
package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.model.Score;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.util.ListUtils;

import java.util.Locale;

import app.score.TrackPanelListener;
import app.dialog.EditorCallbacks;

/**
 * The playback position readout: the current bar and beat, and the playback tempo, drawn
 * as a rounded strip split by a divider into two tap zones. Tapping the bar half opens the
 * section picker; tapping the tempo half opens the tempo editor.
 *
 * Compact mode omits the tempo half entirely: the whole strip becomes the bar zone.
 */
public class PlaybackPositionView extends View {

  /**
   * Touch handling casts this to EditorCallbacks to reach its activity; any other implementation
   * fails that cast on release.
   */
  public TrackPanelListener listener;
  public boolean large, compact;
  public String barText = "–";
  public String tempoText = "–";
  public final String barLabel, tempoLabel;

  /** -1 = no active press, else the pressed half (ZONE_BAR, or 1 for tempo). */
  public int pressedZone = -1;
  /**
   * The tempo half has no constant; it is the literal 1 throughout the touch and draw code.
   */
  public static final int ZONE_BAR = 0;

  public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint tempoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint dividerPaint = new Paint();
  public final RectF bounds = new RectF();
  public final Path clipPath = new Path();

  public final float density;

  public PlaybackPositionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = getResources().getDisplayMetrics().density;

    int brand = context.getColor(R.color.sc_brand);
    int brandInk = context.getColor(R.color.sc_brand_ink);

    // Weights 900 and 700 are set for the small label and the large value. The "tnum" feature
    // requests tabular digits, so the tempo width stays steady as its digits change.
    barPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 900, false));
    barPaint.setColor(withAlpha(0.75f, brandInk));
    tempoPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
    tempoPaint.setFontFeatureSettings("tnum");
    tempoPaint.setColor(brandInk);

    fillPaint.setColor(context.getColor(R.color.sc_brand_wash));
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(density);
    strokePaint.setColor(withAlpha(0.25f, brand));
    highlightPaint.setColor(withAlpha(0.18f, brand));
    dividerPaint.setColor(withAlpha(0.25f, brand));

    // Uppercased once here; the same strings are drawn and spoken in the content description.
    barLabel = context.getString(R.string.readout_bar).toUpperCase(Locale.getDefault());
    tempoLabel = context.getString(R.string.readout_tempo).toUpperCase(Locale.getDefault());

    updateTextSizes();
    updateContentDescription();
  }

  public static int withAlpha(float alpha, int rgb) {
    // For example, alpha 0.25 gives round(63.75) = 64.
    int a = Math.round(alpha * 255);
    return Color.argb(a, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
  }

  public void setCompact(boolean compact) {
    // Setting the same value again skips the relayout and redraw.
    if (this.compact == compact) return;
    this.compact = compact;
    updateContentDescription();
    requestLayout();
    invalidate();
  }

  public void setListener(TrackPanelListener listener) {
    this.listener = listener;
  }

  public void setLarge(boolean large) {
    if (this.large == large) return;
    this.large = large;
    updateTextSizes();
    requestLayout();
    invalidate();
  }

  /**
   * Updates the readout and repaints if (and only if) the text actually changed.
   * A negative bar or a non-positive tempo shows a dash.
   */
  public final void setReadout(int bar, int beatIndex, int tempoBPM) {
    // Bar 12 at beat 3 gives "12.3"; bar -1 gives a dash.
    String newBarText = bar >= 0 ? bar + "." + beatIndex : "–";
    String newTempoText = tempoBPM > 0 ? ListUtils.concat(tempoBPM, "♩") : "–";
    // Called repeatedly during playback, so it only invalidates when either string changes.
    if (newBarText.equals(barText) && newTempoText.equals(tempoText)) return;
    barText = newBarText;
    tempoText = newTempoText;
    updateContentDescription();
    invalidate();
  }

  public final void updateContentDescription() {
    setContentDescription(compact
        ? (barLabel + " " + barText)
        : (barLabel + " " + barText + ", " + tempoLabel + " " + tempoText));
  }

  public final void updateTextSizes() {
    // Large mode uses 9sp labels and 21sp values; normal mode uses 7sp and 13sp.
    barPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        large ? 9f : 7f, getResources().getDisplayMetrics()));
    tempoPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        large ? 21f : 13f, getResources().getDisplayMetrics()));
  }

  public final int measureWidth(boolean compactMode) {
    // Each half is at least as wide as a template of its widest expected value.
    float width;
    if (compactMode) {
      // The "888.8" and "♩888" templates keep each half from shrinking when a shorter value is
      // shown.
      width = measureReadoutWidth(barLabel, barText, "888.8");
    } else {
      float barW = measureReadoutWidth(barLabel, barText, "888.8");
      float tempoW = measureReadoutWidth(tempoLabel, tempoText, "♩888");
      width = barW + tempoW;
    }
    return (int) Math.ceil(width);
  }

  /** Horizontal padding each readout half gets (between its edge and its own text/label),
   * in density-scaled pixels — same value whether measuring (divider position) or drawing. */
  public final float getUnitPadding() {
    // At density 2 this is 14 px, or 28 px in large mode.
    return 7f * density * (large ? 2 : 1);
  }

  public final float measureReadoutWidth(String label, String value, String widestValue) {
    // Value, template and label are each measured with their own paint. The widest is rounded up,
    // then padding is added on both sides.
    float valueW = (float) Math.ceil(Math.max(Math.max(
        tempoPaint.measureText(value), tempoPaint.measureText(widestValue)), barPaint.measureText(label)));
    return valueW + 2 * getUnitPadding();
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width falls back to the natural readout width unless the parent fixes it exactly; height
    // falls back to 46dp large or 30dp normal.
    int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
        ? MeasureSpec.getSize(widthMeasureSpec) : measureWidth(compact);
    int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        ? MeasureSpec.getSize(heightMeasureSpec)
        : Math.round(density * (large ? 46f : 30f));
    setMeasuredDimension(w, h);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float w = getWidth();
    float h = getHeight();
    float radius = (large ? 14 : 10) * density;

    bounds.set(0, 0, w, h);
    canvas.drawRoundRect(bounds, radius, radius, fillPaint);

    float divider;
    if (compact) {
      // In compact mode the divider sits at the right edge, so the bar zone covers the whole
      // strip.
      divider = getWidth();
    } else {
      float barWidth = measureReadoutWidth(barLabel, barText, "888.8");
      float tempoWidth = measureReadoutWidth(tempoLabel, tempoText, "♩888");
      // The width is split in proportion to the two natural widths. Bar 60 and tempo 40 in a 200
      // px view put the divider at 120.
      divider = getWidth() * barWidth / (barWidth + tempoWidth);
    }

    // Clipping to the rounded shape keeps the rectangular highlight inside the corners.
    if (pressedZone != -1) {
      clipPath.reset();
      clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
      canvas.save();
      canvas.clipPath(clipPath);
      if (pressedZone == ZONE_BAR) {
        canvas.drawRect(0, 0, divider, h, highlightPaint);
      } else {
        canvas.drawRect(divider, 0, w, h, highlightPaint);
      }
      canvas.restore();
    }

    if (!compact) {
      float ds = 5f * density;
      // Draws a vertical line one density unit wide, inset 5dp from the top and bottom.
      canvas.drawRect(divider, ds, divider + density, h - ds, dividerPaint);
    }

    drawReadout(canvas, 0, barLabel, barText);
    if (!compact) {
      drawReadout(canvas, divider, tempoLabel, tempoText);
    }

    // Insets by half the stroke width, so the one-density stroke lies fully inside the view.
    float inset = density / 2f;
    bounds.set(inset, inset, w - inset, h - inset);
    canvas.drawRoundRect(bounds, radius - inset, radius - inset, strokePaint);
  }

  public final void drawReadout(Canvas canvas, float left, String label, String value) {
    // The label and value are stacked as one block; blockTop centers that block vertically.
    float barH = (float) Math.ceil(barPaint.getFontMetrics().descent - barPaint.getFontMetrics().ascent);
    float tempoH = (float) Math.ceil(tempoPaint.getFontMetrics().descent - tempoPaint.getFontMetrics().ascent);
    float blockTop = (float) Math.floor((getHeight() - barH - tempoH) / 2f);
    // Font ascent is negative, so subtracting it turns the block top into a text baseline.
    canvas.drawText(label, left + getUnitPadding(), blockTop - barPaint.getFontMetrics().ascent, barPaint);
    canvas.drawText(value, left + getUnitPadding(), blockTop + barH - tempoPaint.getFontMetrics().ascent, tempoPaint);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (listener == null) return false;
    // Repeats onDraw's proportional split, so a tap lands in the half that is drawn there.
    boolean inBar = compact || event.getX() < (compact ? getWidth() : getWidth() * measureReadoutWidth(barLabel, barText, "888.8")
        / (measureReadoutWidth(barLabel, barText, "888.8") + measureReadoutWidth(tempoLabel, tempoText, "♩888")));
    boolean inside = event.getX() >= 0 && event.getX() <= getWidth()
        && event.getY() >= 0 && event.getY() <= getHeight();

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Returning true on down is what delivers the rest of the gesture to this view.
        pressedZone = inBar ? ZONE_BAR : 1;
        invalidate();
        return true;
      case MotionEvent.ACTION_MOVE:
        // Moving outside the view or across the divider drops the press; moving back does not
        // restore it.
        int newZone = inside && (inBar ? ZONE_BAR : 1) == pressedZone ? pressedZone : -1;
        if (newZone == -1 && pressedZone != -1) {
          pressedZone = -1;
          invalidate();
          return true;
        }
        return true;
      case MotionEvent.ACTION_UP:
        int lastZone = pressedZone;
        pressedZone = -1;
        invalidate();
        // A click counts only when the finger is released inside the view and in the same half it
        // pressed.
        if (inside && lastZone == (inBar ? ZONE_BAR : 1) && listener != null) {
          // Lets the click reach accessibility and any click listener before the zone-specific
          // action.
          super.performClick();
          if (lastZone == ZONE_BAR) {
            SongEditingActivity activity = ((EditorCallbacks) listener).activity;
            // While editing is locked, neither tap opens anything.
            if (!activity.editingLocked) {
              activity.showSectionPicker(true);
              // Opening the section picker also hides the position hint and its backdrop.
              activity.positionHintView.setVisibility(GONE);
              activity.positionHintBackdrop.setVisibility(GONE);
              return true;
            }
          } else {
            SongEditingActivity activity = ((EditorCallbacks) listener).activity;
            if (!activity.editingLocked) {
              Score currentSong = activity.currentSong;
              // The tempo menu opens only for a loaded, unmodified song that has an edit state.
              if (currentSong != null && !currentSong.modified && activity.editState != null) {
                activity.showToolsMenu(activity.moreButton, R.id.menu_item_change_tempo);
              }
            }
          }
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        pressedZone = -1;
        invalidate();
        return true;
      default:
        // Other actions such as pointer up/down are left to View's default handling.
        return super.onTouchEvent(event);
    }
  }
}
