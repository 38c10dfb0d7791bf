package app.handlers

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.sc.scorecreator.BackupActivity
import com.sc.scorecreator.MainActivity
import com.sc.scorecreator.R
import com.sc.scorecreator.RecordingActivity
import com.sc.scorecreator.RestoreActivity
import com.sc.scorecreator.SongEditingActivity
import com.sc.scorecreator.SongImportingActivity
import app.notes.Note
import app.notes.NoteUtils
import app.notes.PlaybackListener
import app.recording.RawNote
import app.score.DrumGridDialog
import app.score.InfoFragment
import app.score.LoopLibraryDialog
import app.score.NoteEditorDialog
import app.score.NoteEditorCallback
import app.ui3.AdSignalUtils
import app.ui3.AppSettings
import app.ui3.CancelListener
import app.ui3.ChordEvent
import app.ui3.ChordOption
import app.ui3.ScoreBuilder2
import app.util.ListUtils

/**
 * One adapter serves many callback interfaces. Each method casts target to the type that callback
 * needs, so target must match the kind it was built with, or the cast throws ClassCastException.
 * Kind 19: the add menu of MainActivity's song list. Kind 25: the outcome of acknowledging a
 * purchase from InfoFragment. Kind 20: the notes edited in a RecordingActivity's note editor.
 * Kind 21: the OK of the import screen's success alert closes it. Player role: kind 27 plays a
 * NoteEditorDialog's notes, kind 24 a DrumGridDialog's grid (whose view also reads the dialog from
 * target), kind 26 a loop of the LoopLibraryDialog.
 * The library-internal members of this class stand aside in CallbackAdapterInternals.kt.txt.
 */
class CallbackAdapter(@JvmField var target: Any?, @JvmField val kind: Int) :
    PopupMenu.OnMenuItemClickListener, AcknowledgePurchaseResponseListener, NoteEditorCallback, CancelListener, PlaybackListener {

    override fun onCancel2() {
        val activity = target as SongImportingActivity
        activity.finish()
    }

    override fun onAcknowledgePurchaseResponse(r: BillingResult) {
        // A zero response code shows nothing. Any other value appears in the alert text.
        if (r.responseCode != 0) {
            AdSignalUtils.showAlertDialog((target as InfoFragment).requireActivity(), "Ack failed: " + r.responseCode, null)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val activity = target as MainActivity

        when {
            // Items are matched by title text. Unmatched items are still reported as handled.
            ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_create_new_song)) -> {
                activity.btnNewSongPressed(null)
            }

            ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_import)) -> {

                // the free version is limited to 20 songs
                if (activity.isPremium || activity.songNames.size < 20) {
                    activity.startActivity(Intent(activity, SongImportingActivity::class.java))
                } else {
                    AdSignalUtils.showAlertDialog(
                        activity,
                        String.format(activity.getString(R.string.app_free_version_limit_song_number), 20),
                        null
                    )
                    activity.alphaBackground.visibility = View.GONE
                }
            }

            ListUtils.titleMatches(menuItem, activity.getString(R.string.menu_backup)) -> {
                activity.startActivity(Intent(activity, BackupActivity::class.java))
            }

            ListUtils.titleMatches(menuItem, activity.getString(R.string.restore)) -> {
                activity.startActivity(Intent(activity, RestoreActivity::class.java))
            }
        }

        return true
    }

    /**
     * Confirmed notes become the score for the song editor, built as for unedited recorded notes;
     * either way the editor closes.
     */
    override fun onNotesPicked(gridTicks: Int, updatedNotes: MutableList<Any?>) {
        val activity = target as RecordingActivity
        activity.noteEditorDialog.view.visibility = View.GONE
        // Ticks are 480 a quarter note and the builder counts in quarter notes.
        val options = ArrayList<Any?>()
        // In time order, as the builder counts the measures from the last note.
        for (item in NoteUtils.sortedByTick(updatedNotes)) {
            val note = item as Note
            val option = ChordOption()
            option.start = note.tick / 480.0f
            option.originalStart = option.start
            option.noteEvent = ChordEvent()
            option.noteEvent.pitch = note.pitch
            option.noteEvent.duration = note.duration / 480.0f
            options.add(option)
        }
        val rawNote = RawNote()
        rawNote.noteLength = RecordingActivity.DIVISIONS[activity.unitSelection]
        rawNote.splitKeyIndex = if (activity.isSplitActive()) activity.splittingPointSeek.progress else -1
        try {
            SongEditingActivity.instance.pendingScoreModel = ScoreBuilder2(rawNote).buildScore(options, AppSettings.recordingArgs)
            activity.recordingsHandled = true
        } catch (e: Exception) {
            e.printStackTrace()
            activity.showRecordedNotesDialog()
        }
    }

    /** Cancel hides the editor and puts the recording back where Stop left it: the question of
     *  what to do with the recorded notes is asked again. */
    override fun onCancel() {
        val activity = target as RecordingActivity
        activity.noteEditorDialog.view.visibility = View.GONE
        activity.showRecordedNotesDialog()
    }

    override fun onTick(posSeconds: Double) {
        if (kind == 27) {
            // posSeconds is in seconds; the roll's playhead is in ticks.
            val dialog = target as NoteEditorDialog
            dialog.noteRoll.setPlayheadTick(posSeconds / dialog.player.secondsPerTick)
        } else if (kind == 24) {
            // posSeconds is in seconds; the grid's playhead is in grid ticks, before the pickup shift.
            val dialog = target as DrumGridDialog
            dialog.drumGridView.setPlayheadTick(posSeconds / dialog.player.secondsPerTick - dialog.scrollOffset)
            dialog.drumGridView.invalidate()
        }
    }

    override fun onStop() {
        when (kind) {
            27 -> (target as NoteEditorDialog).stopPlayback()
            24 -> (target as DrumGridDialog).stopListening()
            else -> {
                val dialog = target as LoopLibraryDialog
                dialog.previewingLoopId = null
                dialog.loopAdapter.notifyDataSetChanged()
            }
        }
    }
}
