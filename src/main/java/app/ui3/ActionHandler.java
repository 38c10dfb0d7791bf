/*
 * Dispatches each message by the final kind field, so one class serves three unrelated jobs. The
 * target is cast to a different type for each kind, so the constructor's target and kind must
 * agree. Kind 2 winds down recording and playback in the editor and may show or load an
 * interstitial ad. Kind 1 relays dialog button clicks or dismisses a dialog. Kind 0 sizes and
 * places the hint view over the staff row holding the next deferred note, then scrolls the layout.
 */
package app.ui3;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.licensing.Licensing;
import app.model.Chord;
import app.model.Score;
import app.score.AutomationDialog;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Message handler whose behaviour is chosen by {@code kind}: 0 places the hint
 * marker of a score layout, 1 forwards dialog button messages and 2 finishes
 * playback in the song editor.
 */
public final class ActionHandler extends Handler {
    /**
     * Fixed at construction. The no-argument constructor selects the dialog behaviour and leaves
     * target null, so target must be assigned before a button message arrives.
     */
    public final int kind;
    /**
     * Expected type per kind: SongEditingActivity for 2, a WeakReference to a DialogInterface for
     * 1, ScoreLayout for 0. Any other type makes handleMessage throw ClassCastException.
     */
    public Object target;

    public ActionHandler() {
        kind = 1;
    }

    public ActionHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            case 2: {
                SongEditingActivity activity = (SongEditingActivity) target;

                float[] zoomFactors = SongEditingActivity.zoomFactors;
                // Recording is ended before playback is marked stopped and the playback state is
                // refreshed.
                activity.finishRecording();
                activity.finishLiveRecording();
                AutomationDialog helper = activity.recordingHelper;
                // Pending automation edits are applied only while the helper exists and still
                // reports playing.
                if (helper != null && helper.playing)
                    helper.applyPendingEdits();
                activity.setPlaying(false);
                // The overlay panel is hidden unless the panel is reported visible.
                if (!activity.isPanelVisible())
                    activity.overlayPanel.setVisibility(android.view.View.GONE);
                activity.updatePlaybackState();
                // Licensed users see no ad. For the rest, when showAd() returns false a new ad is
                // loaded into the activity.
                if (!Licensing.isLicensed() && !InterstitialAdManager.showAd())
                    InterstitialAdManager.load(activity);
                break;
            }
            case 1: {
                // The Android button constants are negative (-1, -2, -3), so they cannot collide
                // with what == 1, which means dismiss. For buttons msg.obj must be the click
                // listener; for 1 it must be the dialog itself. Any other what value is ignored.
                if (msg.what == DialogInterface.BUTTON_POSITIVE
                    || msg.what == DialogInterface.BUTTON_NEGATIVE
                    || msg.what == DialogInterface.BUTTON_NEUTRAL)
                    ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) ((WeakReference) target).get(), msg.what);
                else if (msg.what == 1)
                    ((DialogInterface) msg.obj).dismiss();
                break;
            }

            case 0: {
                ScoreLayout layout = (ScoreLayout)target;
                ArrayList scoreStaves = layout.staffViews;
                Score score = layout.score;
                View hintViewRef = layout.hintLabel;
                ArrayList notesWaitingForDirection = layout.deferredNotes;
                int hintRowIndex;
                int hintStaffIndex;
                Chord chordNeedingAttention;

                // With no deferred notes there is nothing to point at, so the hint is hidden.
                if (notesWaitingForDirection.isEmpty()) {
                    hintViewRef.setVisibility(View.GONE);
                } else {
                    // If no note is found, or its staff index is -1, the hint keeps its current
                    // position and visibility.
                    chordNeedingAttention = layout.findPlayableNote();
                    if (chordNeedingAttention != null) {
                        hintStaffIndex = layout.indexOfStaffWithNote(chordNeedingAttention);
                        if (hintStaffIndex != -1) {
                            // Staves are stored row by row, with altTracks.size() staves per row.
                            // Example: with 3 tracks, staff 7 lies in row 2, whose staves are 6 to
                            // 8.
                            hintRowIndex = hintStaffIndex / score.altTracks.size();
                            int firstVisibleStaffIndex2 = hintRowIndex * score.altTracks.size();

                            UIMusicStaff topStaffRef = (UIMusicStaff) scoreStaves.get(hintStaffIndex);
                            float topStaffOffset = topStaffRef.getNoteStopX(chordNeedingAttention);
                            // The x offset is the note's stop position inside its staff plus the
                            // staff's own x in the absolute layout, truncated to int.
                            int add = (int) (topStaffOffset + ((android.widget.AbsoluteLayout.LayoutParams)topStaffRef.getLayoutParams()).x);

                            if (firstVisibleStaffIndex2 != -1) {
                                int lastVisibleStaffIndex2 = firstVisibleStaffIndex2 + score.altTracks.size() - 1;
                                UIMusicStaff firstStaff2 = (UIMusicStaff) scoreStaves.get(firstVisibleStaffIndex2);
                                UIMusicStaff lastStaff2 = (UIMusicStaff) scoreStaves.get(lastVisibleStaffIndex2);
                                int y2 = ((android.widget.AbsoluteLayout.LayoutParams)firstStaff2.getLayoutParams()).y;
                                // The height spans from the top of the row's first staff to the
                                // bottom of its last staff, so the hint covers the whole row.
                                int height2 = ((android.widget.AbsoluteLayout.LayoutParams)lastStaff2.getLayoutParams()).y + lastStaff2.getLayoutParams().height - y2;

                                // The width scales with zoom. Example: zoomLevel 2.0 gives 14
                                // pixels.
                                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                                    (int)(AppSettings.zoomLevel * 7.0f),
                                    height2,
                                    add,
                                    y2);

                                hintViewRef.setLayoutParams(params);
                                hintViewRef.setVisibility(View.VISIBLE);
                            } else {
                                hintViewRef.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // Split screen mode 0 scrolls to the hint by staff; getSplitScreenMode() stores 0 on its
                // first call.
                if (notesWaitingForDirection.size() > 0) {
                    // Scrolling happens whenever notes are deferred, even when the hint was left
                    // unchanged above.
                    int mode = AppSettings.getSplitScreenMode();
                    if (mode == 0)
                        layout.scrollToCurrent(true);
                    else layout.scrollToCurrent(false);
                }
                break;
            }
        }
    }
}
