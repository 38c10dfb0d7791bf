/*
 * Reacts to layout changes of a view and, based on the kind code fixed at construction, either
 * gives a set of TextViews one shared width or posts a runnable that refreshes a dialog, panel or
 * activity. Each call derives the new and old width and height from the edge arguments, then runs
 * a single switch case that returns at its end. Most cases post only when the width, or the width
 * or height, changed, and many also require the target's view to be visible. Work is posted
 * instead of done inline, so it runs after the current layout pass.
 */
package app.ui3;

import android.view.View;
import android.widget.TextView;

import app.dialog.HelpCardDialog;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.MixingCourseActivity;

import app.score.AccompanimentDialog;
import app.score.AccompanimentSectionsDialog;
import app.score.AudioRecordingDialog;
import app.score.AutomationDialog;
import app.score.DrumGridDialog;
import app.score.EditSectionsDialog;
import app.score.EffectsDialog;
import app.score.HarmonyVoicePanel;
import app.score.InsertMeasuresDialog;
import app.score.LayoutRunnable;
import app.score.LockLyricsDialog;
import app.score.LoopLibraryDialog;
import app.score.MidiRollDialog;
import app.score.MidiTrackDialog;
import app.score.PianoRollDialog;
import app.score.SettingsUpdater;
import app.score.ShowSectionsDialog;
import app.score.SuggestChordsDialog;
import app.score.TaskRunnable;

import app.view.DelayedViewAction;

import app.bounce.BounceStaffDialog;

import app.ui4.OverlayRevealRunnable;
import app.ui4.PanelRevealRunnable;
import app.ui4.ViewRevealRunnable;

/**
 * A single OnLayoutChangeListener that dispatches to a different behaviour
 * depending on the {@code kind} it was created with:
 *  - kind 0: sizes each of the given TextViews so all of them share the
 *    width needed by the widest one (capped at 38% of the host view width).
 *  - kind 16: posts a refresh when the height differs from the target's
 *    last height and the target is not dismissed.
 *  - other kinds: post a refresh of the target when its size changed,
 *    most of them only while the target's view is visible.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    /** Behaviour selector; see {@link #onLayoutChange} for the meaning of each value. */
    public final int kind;

    /** Target the listener reacts on (TextView array, dialog, activity, view...) depending on kind. */
    public final Object target;

    /**
     * The runtime type of target must match what the kind's case casts it to, or onLayoutChange
     * throws ClassCastException. Any kind outside 0 to 20 goes to the default case, which expects
     * a SuggestChordsDialog.
     */
    public LayoutChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Used by the kind 0 case to equalize label widths and by every other case to decide whether a
     * posted refresh is needed.
     */
    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Sizes come from the edge arguments, e.g. left 0 and right 1080 give newWidth 1080; with
        // oldLeft 0 and oldRight 720, oldWidth is 720, so a case that checks only the width posts.
        int newWidth = right - left;
        int oldWidth = oldRight - oldLeft;
        int newHeight = bottom - top;
        int oldHeight = oldBottom - oldTop;
        // Kinds 3, 4, 5, 7, 8, 9, 11 to 15, 17 to 20 and the default check only the width. Kinds
        // 1, 2, 6 and 10 also react to a height change. Kind 16 compares the height with a value
        // the dialog stores, not with the old bounds.
        switch (this.kind) {
            case 0:
                // Measure the widest label so that all target TextViews get the same width,
                // capped at 38% of the host view.
                TextView[] views = (TextView[]) this.target;
                // Starting at 0 means an empty array yields targetWidth 0, and the second loop
                // posts nothing.
                int widest = 0;
                for (TextView t : views) {
                    // Rounding up keeps a fractional text width from being cut short, e.g. a
                    // measured 120.3 px becomes 121.
                    int textWidth = (int) Math.ceil(t.getPaint().measureText(t.getText().toString()));
                    widest = textWidth > widest ? textWidth : widest;
                }
                // The cap uses the host's current width, not the edge arguments; a 1000 px host
                // gives 380, so a widest label of 450 px is limited to 380, while one of 300 px
                // stays 300.
                int capWidth = Math.round(v.getWidth() * 0.38f);
                int targetWidth = widest < capWidth ? widest : capWidth;
                for (TextView t : views) {
                    // A view whose layout width already equals targetWidth gets no post, so later
                    // layout passes with unchanged text and host width post nothing.
                    if (t.getLayoutParams().width != targetWidth) {
                        // Each mismatched TextView gets its own posted action on the host view's
                        // queue, carrying the shared width.
                        v.post(new DelayedViewAction(targetWidth, 3, t));
                    }
                }
                return;
            case 1:
                HelpCardDialog rateDialog = (HelpCardDialog) this.target;
                if (newWidth != oldWidth || newHeight != oldHeight) {
                    // This runnable is posted on the dialog's card view, not on the view whose
                    // layout changed.
                    rateDialog.cardView.post(new androidx.lifecycle.e0_2(rateDialog, 10));
                    return;
                }
                return;
            case 2:
                ExportActivity exportActivity = (ExportActivity) this.target;
                // A visibility of 0 is View.VISIBLE, so a resize while the help panel is hidden or
                // gone is ignored. The refresh is posted on the panel itself.
                if (exportActivity.helpPanel.getVisibility() == 0 && (newWidth != oldWidth || newHeight != oldHeight)) {
                    exportActivity.helpPanel.post(new androidx.lifecycle.e0_2(exportActivity, 15));
                    return;
                }
                return;
            case 3:
                MixingCourseActivity courseActivity = (MixingCourseActivity) this.target;
                // Only a width change matters here; a change in height alone posts nothing.
                if (newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(courseActivity, 17));
                    return;
                }
                return;
            case 4:
                AccompanimentSectionsDialog sectionsDialog = (AccompanimentSectionsDialog) this.target;
                if (sectionsDialog.root.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(sectionsDialog, 20));
                    return;
                }
                return;
            case 5:
                AudioRecordingDialog recordingDialog = (AudioRecordingDialog) this.target;
                // The dialog's own showing state gates the post here, not the visibility of one of
                // its views.
                if (recordingDialog.isShowing() && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(recordingDialog, 21));
                    return;
                }
                return;
            case 6:
                AutomationDialog automationDialog = (AutomationDialog) this.target;
                if (automationDialog.dialogView.getVisibility() == 0 && (newWidth != oldWidth || newHeight != oldHeight)) {
                    v.post(new androidx.lifecycle.e0_2(automationDialog, 22));
                    return;
                }
                return;
            case 7:
                BounceStaffDialog staffDialog = (BounceStaffDialog) this.target;
                if (staffDialog.root.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(staffDialog, 23));
                    return;
                }
                return;
            case 8:
                app.score.ConvertAccompanimentDialog yVar = (app.score.ConvertAccompanimentDialog) this.target;
                if (yVar.root.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(yVar, 24));
                    return;
                }
                return;
            case 9:
                AccompanimentDialog voicePanel = (AccompanimentDialog) this.target;
                if (voicePanel.root.getVisibility() == 0 && newWidth != oldWidth) {
                    // Same width and visibility gate as the nearby cases, but the posted work is a
                    // PanelRevealRunnable built from the panel.
                    v.post(new PanelRevealRunnable(voicePanel, 1));
                    return;
                }
                return;
            case 10:
                DrumGridDialog drumDialog = (DrumGridDialog) this.target;
                // The drum grid refresh is posted on any size change, with no visibility check.
                if (newWidth != oldWidth || newHeight != oldHeight) {
                    v.post(new androidx.lifecycle.e0_2(drumDialog, 25));
                    return;
                }
                return;
            case 11:
                EditSectionsDialog editDialog = (EditSectionsDialog) this.target;
                if (editDialog.dialogView.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(editDialog, 26));
                    return;
                }
                return;
            case 12:
                EffectsDialog effectsDialog = (EffectsDialog) this.target;
                if (effectsDialog.rootView.getVisibility() == 0 && newWidth != oldWidth) {
                    // For the effects dialog the posted work is a SettingsUpdater with argument 1.
                    v.post(new SettingsUpdater(effectsDialog, 1));
                    return;
                }
                return;
            case 13:
                HarmonyVoicePanel insertDialog = (HarmonyVoicePanel) this.target;
                if (insertDialog.dialogView.getVisibility() == 0 && newWidth != oldWidth) {
                    // For this case the posted work is an OverlayRevealRunnable with argument 1.
                    v.post(new OverlayRevealRunnable(insertDialog, 1));
                    return;
                }
                return;
            case 14:
                InsertMeasuresDialog accompanimentDialog = (InsertMeasuresDialog) this.target;
                if (accompanimentDialog.dialogView.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(accompanimentDialog, 27));
                    return;
                }
                return;
            case 15:
                LockLyricsDialog lyricsDialog = (LockLyricsDialog) this.target;
                if (lyricsDialog.root.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(lyricsDialog, 28));
                    return;
                }
                return;
            case 16:
                LoopLibraryDialog pianoRollDialog = (LoopLibraryDialog) this.target;
                // Height is compared with the dialog's lastHeight, so a change is caught even when
                // it came from an earlier pass. Nothing is posted once the dialog is dismissed,
                // and the runnable goes on its root view.
                if (newHeight != pianoRollDialog.lastHeight && !pianoRollDialog.dismissed) {
                    pianoRollDialog.rootView.post(new LayoutRunnable(pianoRollDialog, 0));
                    return;
                }
                return;
            case 17:
                MidiRollDialog midiDialog = (MidiRollDialog) this.target;
                // Like kind 3, this posts on a width change with no visibility check.
                if (newWidth != oldWidth) {
                    v.post(new androidx.lifecycle.e0_2(midiDialog, 29));
                    return;
                }
                return;
            case 18:
                MidiTrackDialog chordDialog = (MidiTrackDialog) this.target;
                if (chordDialog.dialogView.getVisibility() == 0 && newWidth != oldWidth) {
                    // Kinds 18, 19 and 20 all post a TaskRunnable, using arguments 0, 1 and 4 to
                    // select the work.
                    v.post(new TaskRunnable(chordDialog, 0));
                    return;
                }
                return;
            case 19:
                ShowSectionsDialog libraryDialog = (ShowSectionsDialog) this.target;
                if (libraryDialog.dialogView.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new TaskRunnable(libraryDialog, 1));
                    return;
                }
                return;
            case 20:
                PianoRollDialog loopDialog = (PianoRollDialog) this.target;
                if (loopDialog.dialogView.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new TaskRunnable(loopDialog, 4));
                    return;
                }
                return;
            default:
                // Reached for every kind from 21 up and for negative kinds, so any such value
                // needs a SuggestChordsDialog target.
                SuggestChordsDialog suggestDialog = (SuggestChordsDialog) this.target;
                if (suggestDialog.root.getVisibility() == 0 && newWidth != oldWidth) {
                    v.post(new ViewRevealRunnable(suggestDialog, 1));
                    return;
                }
                return;
        }
    }
}
