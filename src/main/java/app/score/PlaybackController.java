package app.score;

import app.audio.AudioSettings;
import app.automation.AutomationCurve;
import app.automation.CurveData;
import app.automation.CurvePoint;
import app.automation.CurveSegment;
import app.billing.EntitlementListener;
import app.billing.MeasureList;
import app.billing.ProductInfo;
import app.billing.PurchaseCallback;
import app.notes.NoteBuffer;
import app.notes.PlaybackListener;
import app.ui3.AppSettings;
import app.util.RangeUtils;
import app.view.FormViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * kind decides what delegate holds. Kind 4 holds CurveSegment arrays, kind 5 holds an
 * AudioSettings, kind 1 holds a MidiRollDialog for the stop and tick callbacks, and other kinds
 * hold a PianoRollDialog or an InfoFragment. Each method casts delegate, so calling one that
 * doesn't match the kind throws.
 */
public final class PlaybackController implements EntitlementListener, PlaybackListener, AutomationCurve {

    public final int kind;
    public final Object delegate;

    public PlaybackController(Object delegateTarget, int panelIdx) {
        kind = panelIdx;
        delegate = delegateTarget;
    }

    /**
     * Makes one segment row per gap between neighbouring fallbackNotes, so 4 values give 3 rows.
     * panelIndices needs at least that many entries, and polyphonicNotes needs one more.
     */
    public PlaybackController(int[] panelIndices, float[] fallbackNotes, float[][] polyphonicNotes) {
        kind = 4;
        int segmentCount = fallbackNotes.length - 1;
        CurveSegment[][] segments = new CurveSegment[segmentCount][];
        // Type 3 alternates between the start types 1 and 2, based on the last one used.
        int lastStart = 1;
        int curveType = 1;
        for (int panelIdx = 0; panelIdx < segmentCount; panelIdx++) {
            int panelType = panelIndices[panelIdx];
            if (panelType != 0) {
                if (panelType != 1) {
                    if (panelType != 2) {
                        if (panelType != 3) {
                            // Any panel type above 5 or below 0 keeps the previous curveType,
                            // which starts at 1.
                            if (panelType != 4) {
                                if (panelType == 5) {
                                    curveType = 5;
                                }
                            } else {
                                curveType = 4;
                            }
                        } else if (lastStart == 1) {
                            lastStart = 2;
                            curveType = lastStart;
                        } else {
                            lastStart = 1;
                            curveType = lastStart;
                        }
                    } else {
                        lastStart = 2;
                        curveType = 2;
                    }
                } else {
                    lastStart = 1;
                    curveType = 1;
                }
            } else {
                curveType = 3;
            }
            float[] panelValues = polyphonicNotes[panelIdx];
            int panelCount = panelValues.length / 2;
            int modulo = panelValues.length % 2;
            // Each segment reads the value pair at k and k+1 from this panel and from the next
            // one. The next panel's array must therefore be at least as long as this one.
            CurveSegment[] panelSegments = new CurveSegment[modulo + panelCount];
            for (int j = 0; j < panelSegments.length; j++) {
                int k = j * 2;
                panelSegments[j] = new CurveSegment(
                        curveType, fallbackNotes[panelIdx], fallbackNotes[panelIdx + 1],
                        polyphonicNotes[panelIdx][k], polyphonicNotes[panelIdx][k + 1],
                        polyphonicNotes[panelIdx + 1][k], polyphonicNotes[panelIdx + 1][k + 1]);
            }
            segments[panelIdx] = panelSegments;
        }
        delegate = segments;
    }

    /**
     * With curve data, this makes one point per index of the data. Without it, it makes a single
     * point with 0.01f as its third value. Either way, the result is wrapped in an AudioSettings.
     */
    public PlaybackController(float x, float y, CurveData curveData) {
        kind = 5;
        Object animations;
        if (curveData != null) {
            MeasureList measureList = new MeasureList();
            animations = measureList;
            measureList.points = mapSegments(FormViewUtils.intRangeUntil(0, curveData.getSize()), x, y, curveData);
        } else {
            PurchaseCallback single = new PurchaseCallback();
            animations = single;
            single.point = new CurvePoint(x, y, 0.01f);
        }
        delegate = new AudioSettings(animations, 16);
    }

    private static ArrayList mapSegments(ec.e_2 range, float x, float y, CurveData curveData) {
        ArrayList dest = new ArrayList(RangeUtils.sizeOrDefault(range));
        Iterator iterator = range.iterator();
        while (iterator.hasNext()) {
            int nextIndex = ((ec.f_2) iterator).nextInt();
            dest.add(new CurvePoint(x, y, curveData.get(nextIndex)));
        }
        return dest;
    }

    @Override
    public boolean isFinished() {
        ((AudioSettings) delegate).getClass();
        return false;
    }

    @Override
    public long computeTime(CurveData v1, CurveData v2, CurveData v3) {
        return ((AudioSettings) delegate).computeTime(v1, v2, v3);
    }

    @Override
    public void onStop() {
        // Only kind 1 stops a MidiRollDialog. Every other kind is treated as a PianoRollDialog.
        if (kind != 1) {
            ((PianoRollDialog) delegate).stopListening();
        } else {
            ((MidiRollDialog) delegate).stopListening();
        }
    }

    @Override
    public CurveData valueAt(long tick, CurveData v1, CurveData v2, CurveData v3) {
        return ((AudioSettings) delegate).valueAt(tick, v1, v2, v3);
    }

    @Override
    public CurveData velocityAt(long tick, CurveData v1, CurveData v2, CurveData v3) {
        return ((AudioSettings) delegate).velocityAt(tick, v1, v2, v3);
    }

    @Override
    public CurveData slopeAt(CurveData v1, CurveData v2, CurveData v3) {
        return ((AudioSettings) delegate).slopeAt(v1, v2, v3);
    }

    @Override
    public void applyEntitlements(NoteBuffer noteBuffer) {
        InfoFragment infoFragment = (InfoFragment) delegate;
        List<ProductInfo> products = (List<ProductInfo>) noteBuffer.data;
        // A null product list is ignored.
        if (products != null) {
            for (ProductInfo product : products) {
                String id = product.productId;
                // Product ids are compared without regard to case. Either of the two full-version
                // ids fills the lifetime offer, and the basic id fills its own. The text update is
                // posted to the upgrade button, so it runs on the UI thread.
                if ("scorecreator.fullversion".equalsIgnoreCase(id)
                        || "simplescorecreator.fullversion".equalsIgnoreCase(id)) {
                    infoFragment.lifetimeSku = product;
                    AppSettings.fullVersionPrice = product.getOneTimeOffer().formattedPrice;
                    infoFragment.upgradeButton.post(new LifetimeTextUpdater(this, 0));
                } else if ("scorecreator.fullversion.basic".equalsIgnoreCase(id)) {
                    infoFragment.lifetimeBasicSku = product;
                    AppSettings.basicVersionPrice = product.getOneTimeOffer().formattedPrice;
                    infoFragment.upgradeButton.post(new LifetimeTextUpdater(this, 1));
                }
            }
        }
    }

    @Override
    public void onTick(double now) {
        if (kind != 1) {
            ((PianoRollDialog) delegate).noteEditor.setPlayheadTick(now);
        } else {
            MidiRollDialog dialog = (MidiRollDialog) delegate;
            // The MIDI roll counts ticks from its startTick. For example, now 480 with startTick
            // 1920 puts the playhead at 2400.
            dialog.noteEditor.setPlayheadTick(now + dialog.rollSettings.startTick);
        }
    }
}
