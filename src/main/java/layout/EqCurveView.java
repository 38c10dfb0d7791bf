/*
 * Draws an equalizer response graph and lets the user drag six band nodes to set each band's
 * frequency and gain. onDraw maps frequency onto x logarithmically with freqToX and gain onto y
 * with gainToY, samples eq.totalResponse across the width for the summed curve and the selected
 * band's own curve, then draws the nodes at nodePos. onTouchEvent picks the nearest node on press,
 * starts a drag only once the finger passes the touch slop, and hands each position to moveNode.
 * moveNode writes rounded values into the EffectInsert and pushes them to the dialog reached
 * through the listener. Until setEffect supplies eq, only the empty grid is drawn and touches are
 * refused; selected and the drag fields are shared by drawing and touch handling.
 */
package layout;

import app.scan.CurveListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Switch;

import app.model.EffectInsert;

import com.sc.scorecreator.R;

import app.score.EffectsDialog;
import app.score.EqBandListener;

/**
 * The EQ curve graph with draggable band nodes.
 * - x axis = log frequency (20 Hz – 20 kHz), y axis = ±18 dB with 0 in the
 *   middle; the shaded area is the combined response of all bands.
 * - drag a node: left/right = frequency (rounded to whole Hz), up/down =
 *   gain (rounded to whole dB).
 * - Tapping or dragging a node also selects its band.
 */
public class EqCurveView extends View {

    /**
     * F_MIN and F_MAX bound the frequency axis; their ratio of 1000 spans almost ten octaves, so
     * each octave takes about a tenth of the width.
     */
    private static final double F_MIN = 20, F_MAX = 20000;
    /**
     * Gain in dB at the top and bottom edges of the plot; gainToY clamps anything beyond ±18 to
     * the edge.
     */
    private static final double GAIN_RANGE = 18;

    public EffectInsert eq;
    /**
     * Also chooses whose own response is drawn dashed; changed by setSelectedBand, a tap, or the
     * start of a drag on another node.
     */
    public int selected = 2; // index of the node that is emphasised
    public EqBandListener listener;

    public final float dp;
    /**
     * System distance a finger must travel before a press counts as a drag rather than a tap.
     */
    public final int touchSlop;
    public final int brand, brandInk, onBrand, surface;
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint curve = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dashed = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotText = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Drag state
    public int activeBand = -1;
    /**
     * activeBand is the node under the current gesture, or -1; dragged turns true once the finger
     * leaves the slop circle around downX, downY, and both reset on release or cancel.
     */
    public boolean dragged;
    public float downX, downY;

    public EqCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        brand = context.getColor(R.color.sc_brand);
        brandInk = context.getColor(R.color.sc_brand_ink);
        onBrand = context.getColor(R.color.sc_on_brand);
        surface = context.getColor(R.color.sc_surface);

        fill.setColor(context.getColor(R.color.sc_brand_wash));

        grid.setColor(context.getColor(R.color.sc_line));
        // 153 of 255 gives the 60% opacity; the same value is reused for the labels.
        grid.setAlpha(153); // ~60%
        grid.setStyle(Paint.Style.STROKE);

        label.setColor(context.getColor(R.color.sc_text));
        label.setAlpha(153);
        label.setTextSize(10f * dp);

        shade.setColor(brand);
        shade.setAlpha(38); // ~15%

        curve.setColor(brand);
        curve.setStyle(Paint.Style.STROKE);
        curve.setStrokeWidth(2.5f * dp);
        curve.setStrokeJoin(Paint.Join.ROUND);

        dashed.setColor(brand);
        dashed.setAlpha(179); // ~70%
        dashed.setStyle(Paint.Style.STROKE);
        dashed.setStrokeWidth(1.5f * dp);
        // Dash pattern is 4dp drawn, then 3dp gap.
        dashed.setPathEffect(new DashPathEffect(new float[]{4f * dp, 3f * dp}, 0));

        dotText.setTextSize(11f * dp);
        dotText.setTypeface(Typeface.DEFAULT_BOLD);
        dotText.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Replaces the model and redraws; this is what enables the curve, the nodes and touch
     * handling.
     */
    public void setEffect(EffectInsert e) { eq = e; invalidate(); }
    public void setSelectedBand(int b) { selected = b; invalidate(); }
    public void setListener(EqBandListener l) { listener = l; }

    /** Frequency to x position: logarithmic mapping (each octave = equal width). */
    public static float freqToX(double f, float w) {
        // Example: with w = 1000, 200 Hz gives log(10)/log(1000)·1000 ≈ 333 and 2000 Hz ≈ 667.
        // Frequencies below 20 Hz clamp to x = 0, but the upper end has no clamp.
        return (float) (Math.log(Math.max(F_MIN, f) / F_MIN) * w / Math.log(F_MAX / F_MIN));
    }

    /** Node position = the band's own frequency and gain. */
    public final float[] nodePos(int band) {
        double f = eq.get(EffectInsert.getFreqKey(band));
        String gainKey = EffectInsert.getGainKey(band);
        // Bands with no gain key sit on the summed curve at their own frequency, using the same
        // totalResponse(-1, f) call that draws the summed curve.
        double g = gainKey != null ? eq.get(gainKey) : eq.totalResponse(-1, f);
        return new float[]{freqToX(f, getWidth()), gainToY(g)};
    }

    /**
     * Leaves 14dp under the plot for the frequency labels, with a 20dp floor so a very short view
     * still has a plot.
     */
    public final float plotHeight() { return Math.max(20 * dp, getHeight() - 14 * dp); }

    public final float gainToY(double db) {
        // Example: plot height 200 at dp = 1 gives middle 100 and halfSpan 96, so +18 dB maps to y
        // = 4, 0 dB to 100, and -9 dB to 148. The 4dp keeps extreme nodes off the border.
        float middle = plotHeight() / 2f, halfSpan = plotHeight() / 2f - 4 * dp;
        return (float) (middle - Math.max(-GAIN_RANGE, Math.min(GAIN_RANGE, db)) / GAIN_RANGE * halfSpan);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = plotHeight();
        canvas.drawRoundRect(new RectF(0, 0, w, h), 8 * dp, 8 * dp, fill);

        // Frequencies that get a tick label
        int[] majorF = {100, 1000, 10000};
        for (int f : new int[]{50, 100, 200, 500, 1000, 2000, 5000, 10000}) {
            float x = freqToX(f, w);
            // Lines at 100, 1k and 10k are drawn twice as thick as the others; the same three get
            // text labels below.
            grid.setStrokeWidth((f == 100 || f == 1000 || f == 10000 ? 1f : 0.5f) * dp);
            canvas.drawLine(x, 2 * dp, x, h - 2 * dp, grid);
        }
        for (int db : new int[]{-12, -6, 0, 6, 12}) {
            float y = gainToY(db);
            grid.setStrokeWidth((db == 0 ? 1f : 0.5f) * dp);
            canvas.drawLine(2 * dp, y, w - 2 * dp, y, grid);
        }
        Paint.FontMetrics fm = label.getFontMetrics();
        label.setTextAlign(Paint.Align.CENTER);
        String[] ticks = {"100", "1k", "10k"}; 
        for (int i = 0; i < 3; i++) {
            // Ascent is negative, so a baseline of h + dp - ascent puts the label's top about 1dp
            // below the plot.
            canvas.drawText(ticks[i], freqToX(majorF[i], w), h + dp - fm.ascent, label);
        }
        label.setTextAlign(Paint.Align.LEFT);
        // gm shifts a baseline so the text's middle lines up with the ±12 dB grid line.
        float gm = -(fm.ascent + fm.descent) / 2f;
        canvas.drawText("+12", 4 * dp, gainToY(12) + gm, label);
        canvas.drawText("-12", 4 * dp, gainToY(-12) + gm, label);

        if (eq == null) return;

        // 1) Summed curve for all 6 bands (filled and outlined)
        int steps = Math.max(60, (int) (w / dp / 2));
        // steps is one sample per 2dp of width, but never fewer than 60. all becomes the shaded
        // area, outline is an open copy for the stroke, and active traces only the selected band.
        Path outline = new Path(), all = new Path(), active = new Path();
        for (int i = 0; i <= steps; i++) {
            float x = w * i / steps;
            // Inverse of freqToX. The 0..1 clamp keeps f inside 20 Hz–20 kHz, and Math.max(1, w)
            // avoids dividing by a zero width.
            double f = F_MIN * Math.pow(F_MAX / F_MIN, Math.max(0f, Math.min(1f, x / Math.max(1, w))));
            float yAll = gainToY(eq.totalResponse(-1, f));
            float yAct = gainToY(eq.totalResponse(selected, f));
            if (i == 0) {
                all.moveTo(x, yAll);
                active.moveTo(x, yAct);
            } else {
                all.lineTo(x, yAll);
                active.lineTo(x, yAct);
            }
        }
        // Copied before closing, so the stroked curve does not also trace the edges added for the
        // fill.
        outline.set(all);
        float zy = gainToY(0);
        // Closing along the 0 dB line makes the shade fill between the curve and 0 dB: above it
        // for boosts, below it for cuts.
        all.lineTo(w, zy); 
        all.lineTo(0, zy); 
        all.close();
        canvas.drawPath(all, shade);
        if (eq.isActive(selected)) {
            canvas.drawPath(active, dashed);
        }
        canvas.drawPath(outline, curve);

        // 2) Band nodes: draw off, on, and then the selected last (on top)
        Paint.FontMetrics dfm = dotText.getFontMetrics();
        // Tier 0 draws inactive bands, 1 active ones, 2 the selected band. Later tiers paint over
        // earlier ones, so the selected node is always on top.
        for (int tier = 0; tier < 3; tier++) {
            for (int b = 0; b < 6; b++) {
                boolean on = eq.isActive(b);
                boolean sel = b == selected;
                // The selected band ranks 2 even when inactive; its fill still follows its active
                // state.
                int me = sel ? 2 : (on ? 1 : 0);
                if (me != tier) continue;
                float[] position = nodePos(b);
                float r = (sel ? 13 : 11) * dp;
                dot.setStyle(Paint.Style.FILL);
                dot.setColor(on ? brand : surface);
                canvas.drawCircle(position[0], position[1], r, dot);
                dot.setStyle(Paint.Style.STROKE);
                dot.setStrokeWidth((sel ? 2.5f : 1.5f) * dp);
                dot.setColor(sel ? brandInk : brand);
                canvas.drawCircle(position[0], position[1], r, dot);
                dotText.setColor(on ? onBrand : brand);
                // Nodes are labelled from 1. The ascent/descent offset centres the digit
                // vertically on the node.
                canvas.drawText(String.valueOf(b + 1), position[0], position[1] - (dfm.ascent + dfm.descent) / 2f, dotText);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Returning false lets the parent take the whole gesture.
        if (eq == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = e.getX();
                float y = e.getY();
                // Nearest node within 30dp wins. The selected band also wins when it is checked
                // after a closer node and is at most 2dp farther. Example: band 0 at 10dp, then
                // selected band 2 at 11dp; 11 ≤ 12, so band 2 is hit.
                float best = 30 * dp;
                int hit = -1;
                for (int b = 0; b < 6; b++) {
                    float[] position = nodePos(b);
                    float d = (float) Math.hypot(position[0] - x, position[1] - y);
                    if (d < best || (d <= best + 2 * dp && b == selected)) {
                        best = d;
                        hit = b;
                    }
                }
                activeBand = hit;
                dragged = false;
                downX = e.getX();
                downY = e.getY();
                if (activeBand >= 0) {
                    // Keeps scrolling parents from intercepting the drag that may follow.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                // No node under the finger: the rest of the gesture is not delivered here.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activeBand < 0) return false;
                // Selection moves to the dragged node as the drag begins. The listener must be a
                // CurveListener whose dialog is an EffectsDialog, or these casts throw.
                if (!dragged && Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) {
                    dragged = true;
                    if (activeBand != selected) {
                        selected = activeBand;
                        if (listener != null) {
                            CurveListener curveListener = (CurveListener) listener;
                            ((EffectsDialog) curveListener.dialog).selectBand(curveListener.insertIndex, activeBand);
                        }
                        invalidate();
                    }
                }
                if (dragged) {
                    // Every move after the slop writes new values to the model.
                    moveNode(activeBand, e.getX(), e.getY());
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // A press that never passed the slop is a tap: it selects the band and reports a
                // click.
                if (activeBand >= 0 && !dragged) {
                    selected = activeBand;
                    if (listener != null) {
                        CurveListener curveListener = (CurveListener) listener;
                        ((EffectsDialog) curveListener.dialog).selectBand(curveListener.insertIndex, activeBand);
                    }
                    invalidate();
                    super.performClick();
                }
                activeBand = -1;
                dragged = false;
                // Hands scroll interception back to the parent for later gestures.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                activeBand = -1;
                dragged = false;
                return true;
            }
        }
        // Other actions, such as extra pointers, count as handled only while a node is held.
        return activeBand >= 0;
    }

    private void moveNode(int band, float x, float y) {
        String freqKey = EffectInsert.getFreqKey(band);
        // Same inverse mapping as in onDraw. Example: x at half the width gives 20·√1000 ≈ 632.5
        // Hz, stored as 632.
        double freq = F_MIN * Math.pow(F_MAX / F_MIN, Math.max(0, Math.min(1, x / Math.max(1, getWidth()))));
        eq.set((int) Math.round(freq), freqKey);
        String gainKey = EffectInsert.getGainKey(band);
        if (gainKey != null) {
            float middle = plotHeight() / 2f, halfSpan = plotHeight() / 2f - 4 * dp;
            // This is the inverse of gainToY but without the ±18 clamp; eq.set clamps the gain to
            // the band's range of ±15 dB.
            double db = (middle - y) / halfSpan * GAIN_RANGE;
            // Example: with middle 100 and halfSpan 96, y = 52 gives 48/96·18 = 9 dB.
            eq.set((int) Math.round(db), gainKey);
        }
        String p = EffectInsert.getPassKey(band);
        if (p != null) {
            // Dragging a band that has a pass key sets that key to 1; the band switch below is
            // checked from this same key.
            eq.set(1, p);
        }
        invalidate();
        if (listener != null) {
            CurveListener curveListener = (CurveListener) listener;
            EffectsDialog dialog = (EffectsDialog) curveListener.dialog;
            int insert = curveListener.insertIndex;
            // The dialog is updated only when insertIndex lies inside its current effects list.
            if (dialog.getCurrentEffects() != null && insert < dialog.getCurrentEffects().size()) {
                // A different band shown in the dialog is replaced by this one; otherwise the
                // fields are refreshed in place.
                if (band != dialog.selectedBands[insert]) {
                    dialog.selectBand(insert, band);
                } else {
                    // Same band already shown: refresh its value fields and switch.
                    EffectInsert effect = (EffectInsert) dialog.getCurrentEffects().get(insert);
                    String[] texts = dialog.paramsForInsert(effect, insert);
                    // At most five parameter fields are rebound, even when paramsForInsert returns
                    // more texts.
                    for (int i = 0; i < texts.length && i < 5; i++) {
                        dialog.bindParam(insert, i, effect, texts[i]);
                    }
                    String switchKey = EffectInsert.getPassKey(band);
                    // updating is raised only around this programmatic setChecked, so code that
                    // reads the flag can tell the change came from here.
                    dialog.updating = true;
                    ((Switch) dialog.insertRows[insert].findViewById(R.id.swInsertBand))
                            .setChecked(switchKey != null && effect.get(switchKey) != 0);
                    dialog.updating = false;
                }
                // Changes are applied on every drag step, not only on release.
                dialog.applyChanges();
            }
        }
    }
}
