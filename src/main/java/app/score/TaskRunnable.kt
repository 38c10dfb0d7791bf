package app.score

import android.content.Intent
import android.os.SystemClock
import android.os.Trace
import android.view.MotionEvent
import app.course.CourseState
import app.dialog.EditorCallbacks
import app.model.Song
import app.tracks.TrackSnapshot
import app.ui3.AppSettings
import com.sc.scorecreator.ApplicationTabLayoutActivity
import com.sc.scorecreator.SongEditingActivity
import editor.ops.ValueUpdate

/**
 * Runs one of several deferred UI tasks chosen by tag. The target must be the type that tag casts
 * to, or the cast throws ClassCastException.
 */
class TaskRunnable(val target: Any, val tag: Int) : Runnable {
    override fun run() {
        when(tag) {
            0 -> {
                (target as MidiTrackDialog).fitWidth()
            }
            1 -> {
                (target as ShowSectionsDialog).setSectionMode(target.widthDp, target.allSelected)
            }
            2 -> {
                (target as SongListAdapter).highlighted = false
                target.notifyDataSetChanged()
            }
            3 -> {
                val tab = target as SongsFragment
                // Does nothing once p() returns null. Otherwise it switches to the first tab and
                // opens the pending course song in the editor.
                if (tab.p() != null) {
                    val tabLayoutActivity = ApplicationTabLayoutActivity.instance
                    if (tabLayoutActivity != null) {
                        tabLayoutActivity.selectTab(0)
                    }
                    // Set so the fragment's next onResume refreshes the list after editing.
                    tab.pendingAction = "songEditing"
                    val context = tab.p()
                    CourseState.openSongPending = false
                    AppSettings.setSelectedFolderName(CourseState.currentFolderName())
                    AppSettings.setSelectedSongName(CourseState.prepareSong(context).songName as String?)
                    context.startActivity(
                        Intent(
                            context,
                            SongEditingActivity::class.java,
                        )
                    )
                }
            }
            4 -> {
                (target as PianoRollDialog).updateWidth()
            }
            5 -> {
                val takesDialog = target as TakesDialog
                // Polls every 250 ms while a take plays. During the first second playback is
                // assumed to still be starting. After that, a missing or stopped editor ends the
                // take.
                if (takesDialog.playingIndex >= 0) {
                    val elapsed = SystemClock.uptimeMillis() - takesDialog.startTime
                    if (elapsed > 1000) {
                        val editor = takesDialog.host.editorRef.value
                        if (editor == null || !(editor as EditorCallbacks).editor.isPlaying) {
                            takesDialog.stopPlaying()
                            return
                        }
                    }
                    takesDialog.handler.postDelayed(takesDialog.stopRunnable, 250)
                }
            }
            6 -> {
                (target as TapTempoDialog).updatePlayLabel()
            }
            7 -> {
                (target as EditorCallbacks).showDrumTutorial()
            }
            8 -> {
                val updatePianoRollAction = target as ValueUpdate
                (updatePianoRollAction.oldValue as TrackSnapshot).applyTo(
                    updatePianoRollAction.target as Song,
                )
            }
            9 -> {
                val actionNode = target as y1.u_2
                actionNode.C0 = false
                val hoverExitEvent = actionNode.w0!!
                val actionMasked = hoverExitEvent.actionMasked
                // The stored event must still be a hover exit; anything else throws
                // IllegalStateException.
                if (actionMasked != MotionEvent.ACTION_HOVER_EXIT) {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
                }
                actionNode.E(hoverExitEvent)
            }
            else -> {
                val owner = target as y1.e0_2
                // Each trace section is closed in finally, so sections stay balanced even when the
                // work throws.
                Trace.beginSection("measureAndLayout")
                try {
                    owner.d.s(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    owner.i()
                } finally {
                    Trace.endSection()
                }
                owner.J = false
            }
        }
    }
}
