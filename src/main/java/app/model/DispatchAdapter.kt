/*
 * Bundles several callbacks into one object that picks its behaviour from kind and casts value to
 * the type that behaviour needs. Window insets are applied to one of three layouts: a plain view's
 * margins, the recording screen's toolbar, keyboard panel and scroll area, or the song editor's
 * root layout, open popup and chord bar. Note values are clamped through a MIDI roll or piano roll
 * dialog, while the other members set a media extractor's source, add a track to a list, show a
 * calibration result or return a prepared score.
 */
package app.model

import app.ui4.EditorActionRunnable
import android.media.MediaExtractor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowInsetsCompat
import app.compose.view.ComposeViewHelper
import com.sc.scorecreator.R
import com.sc.scorecreator.RecordingActivity
import com.sc.scorecreator.SongEditingActivity
import com.sc.scorecreator.render.helper.SongPlayer64
import app.score.AudioInputDialog
import app.score.MidiRollDialog
import app.score.NoteValueMapper
import app.score.PianoRollDialog
import app.util.compat.BackgroundTaskRunnable
import java.io.File
import app.notes.Note
import app.loops.ExtractorCallback

/**
 * value has no fixed type and each member casts it, so an adapter whose value does not match the
 * member it serves fails with a ClassCastException at call time.
 */
class DispatchAdapter(
    @JvmField val value: Any?,
    @JvmField val kind: Int,
) : ExtractorCallback, OnApplyWindowInsetsListener, app.ui3.ScoreSource, NoteValueMapper, Runnable {
    /**
     * Kind 19: a changed instrument chip of the accompaniment panel refreshes its preview. (Kind 20
     * only holds the loop packs dialog that asked for the pack list, for UiTask.)
     */
    override fun run() {
        (value as app.score.AccompanimentDialog).notifyChanged()
    }

    /** Kind 6: the score to render, as built by the caller (loop kit previews). */
    override fun buildScore(): Score = value as Score

    /**
     * Every branch returns CONSUMED, so the insets are not dispatched further to the target's
     * children once this listener has applied them.
     */
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val target = value
        when (kind) {
            7 -> {
                ComposeViewHelper.run { (target as View).applyInsetMargins(insets) }
                return WindowInsetsCompat.CONSUMED
            }
            13 -> {
                val activity = target as RecordingActivity
                val impl = insets
                // Taking the larger of the two inset types per edge keeps controls clear of
                // whichever one reaches further in on that side, e.g. left insets of 0 and 48 give
                // 48.
                val bars =
                    Insets.max(
                        impl.getInsets(7),
                        impl.getInsets(128),
                    )
                activity.loToolbar.setPadding(bars.left, bars.top, bars.right, 0)
                // The panel keeps an 8 dp gutter on each side on top of the side insets and takes
                // the bottom inset itself.
                activity.keyboardPanel.setPadding(
                    activity.dp(8f) + bars.left,
                    0,
                    activity.dp(8f) + bars.right,
                    bars.bottom,
                )
                (activity.contentScroll.layoutParams as ViewGroup.MarginLayoutParams).let { lp ->
                    lp.leftMargin = bars.left
                    lp.rightMargin = bars.right
                    // The scroll area pads its bottom only while the keyboard panel is hidden,
                    // since a visible panel already absorbs the bottom inset.
                    activity.contentScroll.setPadding(
                        0,
                        0,
                        0,
                        if (activity.keyboardPanel.visibility == View.VISIBLE) 0 else bars.bottom,
                    )
                    // Reassigning the layout params makes the view pick up the changed margins in
                    // a new layout pass.
                    activity.contentScroll.layoutParams = lp
                }
                return WindowInsetsCompat.CONSUMED
            }
            else -> {
                // Any kind other than 7 and 13 lands here, so value must then be a
                // SongEditingActivity.
                val activity = target as SongEditingActivity
                ComposeViewHelper.run { activity.rootLayout.applyInsetMargins(insets) }
                activity.updateStaffLayout()

                // The bottom inset of mask 8 left over after the root layout's bottom margin,
                // never negative; e.g. an inset of 900 with a 120 margin gives 780, and a margin
                // above the inset gives 0.
                val new = (insets.getInsets(8).bottom - (activity.rootLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
                    .coerceAtLeast(0)
                activity.pendingScrollSync = new
                val popup = activity.noteCountRef
                if (popup != null) {
                    val dialogView = popup.dialogView
                    // Padding and scrolling are redone only when the amount changes, so repeated
                    // dispatches with the same insets leave the popup alone.
                    if (new != popup.pendingIndex) {
                        popup.pendingIndex = new
                        dialogView.setPadding(0, 0, 0, new)
                        // Keep the focused field in view once the new padding is laid out
                        if (new > 0 && dialogView.visibility == View.VISIBLE) {
                            val focus = dialogView.findFocus()
                            if (focus != null && focus !== dialogView) {
                                // Deferring to the next pre-draw lets the runnable act on the
                                // scroll view after the new bottom padding has been laid out.
                                OneShotPreDrawListener.add(popup.scrollView, BackgroundTaskRunnable(14, popup, focus))
                            }
                        }
                    }
                }

                val chordBar = activity.chordBar
                // The chord bar action is queued for its next draw only while both the bar and the
                // sections scroll are on screen.
                if (chordBar.visibility == View.VISIBLE && activity.goToSectionsScroll.visibility == View.VISIBLE) {
                    OneShotPreDrawListener.add(chordBar, EditorActionRunnable(activity, 15))
                }

                return WindowInsetsCompat.CONSUMED
            }
        }
    }

    override fun transformNote(note: Note, tick: Int): Int =
        when (kind) {
            // Kind 21 hands only the tick to the roll settings' pitch clamp; every other kind
            // clamps with both note and tick through the piano roll dialog.
            21 -> (value as MidiRollDialog).rollSettings.clampPitch(tick)
            else -> (value as PianoRollDialog).clampTick(note, tick)
        }

    /**
     * Clears the dialog's dirty flag and re-enables its calibrate button at full opacity before
     * reporting; on success the two numbers fill the result string, and on failure an
     * errorMessageRes of zero falls back to the generic failure text.
     */
    fun showCalibrationResult(
        firstResult: Int,
        secondResult: Int,
        errorMessageRes: Int,
        succeeded: Boolean,
    ) {
        val panel = value as AudioInputDialog
        val resultView: TextView = panel.calibrateNoteView
        panel.dirty = false
        panel.calibrateButton.apply {
            isEnabled = true
            alpha = 1f
        }
        if (succeeded) {
            panel.refreshLatencyLabel()
            resultView.text = panel.context.getString(R.string.audio_input_calibrate_result, firstResult, secondResult)
        } else {
            resultView.setText(
                if (errorMessageRes == 0) {
                    R.string.audio_input_calibrate_failed
                } else {
                    errorMessageRes
                },
            )
        }
    }

    override fun extract(extractor: MediaExtractor) {
        val entry = value as LoopInfo
        // The path is entry.style resolved as a child of entry.file.
        extractor.setDataSource(File(entry.file, entry.style).path)
    }

    fun populate(list: ArrayList<Track>) {
        // Appends a new Track constructed from the held one, not the held instance itself.
        val track = value as Track
        list.add(Track(track))
    }
}
