/*
 * Self-reposting UI loop for the song editor. Kind 0 updates the playback position and polls
 * recording every 100 ms on uiHandler2. Any other kind refreshes the mixer level meters every 50
 * ms on uiHandler while the scroll view is visible. The meter pass reads one peak per bus tag from
 * AudioEngine, smooths each meter with a decay, and keeps the highest peak per bus in the
 * activity's noteCache before calling updatePeakMeter for the view.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import layout.LevelMeterView;

public final class LevelMeterTask implements Runnable {
    public final int kind;
    public final SongEditingActivity activity;

    public LevelMeterTask(SongEditingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0:
                float[] arr = SongEditingActivity.beatLengths;
                activity.updatePlaybackPosition();
                activity.pollRecording();
                // This branch reposts on every run, so it repeats every 100 ms until the pending
                // callback is removed from uiHandler2.
                activity.uiHandler2.postDelayed(this, 100L);
                break;
            default: {
                // Rescheduling stops once the scroll view is not VISIBLE. The task must be
                // posted again to restart.
                if (activity.scrollView.getVisibility() == View.VISIBLE) {
                    boolean currentHasPlayer = activity.currentSong != null && activity.currentSong.player != null;
                    int polled = SongPlayer64.synthInstances;
                    // When SongPlayer64.synthInstances differs from the count saved in
                    // lastHitIndex, the whole view set is refreshed once and the new count is
                    // stored.
                    if (polled != activity.lastHitIndex) {
                        activity.lastHitIndex = SongPlayer64.synthInstances;
                        activity.refreshViews();
                    }
                    // Several views can share a bus tag, so each tag's peak is read from
                    // AudioEngine once per tick and reused for the other views with that tag.
                    HashMap peakByTag = new HashMap();
                    ArrayList views = new ArrayList(activity.mixerViewsCache);
                    if (activity.fxPanelB != null) {
                        views.add(activity.fxPanelB);
                    }
                    if (activity.fxPanelA != null) {
                        views.add(activity.fxPanelA);
                    }
                    Iterator it = views.iterator();
                    while (it.hasNext()) {
                        View view = (View) it.next();
                        LevelMeterView meter = (LevelMeterView) view.findViewById(R.id.meterLevel);
                        Integer bus = (Integer) meter.getTag();
                        Float peak = (Float) peakByTag.get(bus);
                        if (peak == null) {
                            float peakValue = 0.0f;
                            // With no song player the peak stays 0, so the meters only decay.
                            if (currentHasPlayer) {
                                try {
                                    int tag = bus.intValue();
                                    // Tag -2 reads the reverb peak, any other negative tag reads
                                    // the master peak, and tags 0 and up read the bus with that
                                    // number.
                                    if (tag == -2) {
                                        peakValue = AudioEngine.takeReverbPeak();
                                    } else if (tag < 0) {
                                        peakValue = AudioEngine.takeMasterPeak();
                                    } else {
                                        peakValue = AudioEngine.takeBusPeak(tag);
                                    }
                                } catch (UnsatisfiedLinkError unused) {
                                    peakValue = 0.0f;
                                }
                            }
                            peak = Float.valueOf(peakValue);
                            peakByTag.put(bus, peak);
                        }
                        // Peaks above 1 are clamped, and a meter falls by at most 18% per tick.
                        // Example: level 0.5 with peak 0.2 gives max(0.2, 0.41) = 0.41. Levels
                        // under 0.0009 snap to 0 so the decay ends.
                        float cap = Math.min(peak.floatValue(), 1.0f);
                        float oldLevel = meter.level;
                        float decayed = oldLevel * 0.82f;
                        float result = Math.max(cap, decayed);
                        if (result < 0.0009f) {
                            result = 0.0f;
                        }
                        float oldLevel2 = meter.level;
                        if (result != oldLevel2) {
                            meter.level = result;
                            meter.invalidate();
                        }
                        Float oldNote = (Float) activity.noteCache.get(bus);
                        // noteCache keeps the highest raw (unclamped) peak per bus across ticks.
                        // Example: a stored 0.7 with a peak of 0.9 becomes 0.9, while a peak of
                        // 0.5 leaves 0.7.
                        if (oldNote == null || peak.floatValue() > oldNote.floatValue()) {
                            HashMap hm = activity.noteCache;
                            float nv = peak.floatValue();
                            float ov = 0.0f;
                            if (oldNote != null) {
                                ov = oldNote.floatValue();
                            }
                            hm.put(bus, Float.valueOf(Math.max(nv, ov)));
                        }
                        activity.updatePeakMeter(view);
                    }
                    activity.uiHandler.postDelayed(this, 50L);
                }
                break;
            }
        }
    }
}
