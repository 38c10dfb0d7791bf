/*
 * Runs one of nine delayed actions, chosen by tag 0 to 8, on a target passed as Any. Each branch
 * casts the target to the type that tag expects, so a mismatched target and tag fail with
 * ClassCastException when run, and any other tag does nothing. Callers create it with a target and
 * a tag and post it to a view or handler, as SongsFragment does with tag 3.
 */
package app.score

import android.content.Intent
import android.os.SystemClock
import app.course.CourseState
import app.dialog.EditorCallbacks
import app.model.Score
import app.history.TrackSnapshot
import app.ui3.AppSettings
import com.sc.scorecreator.ApplicationTabLayoutActivity
import com.sc.scorecreator.SongEditingActivity
import editor.ops.ValueUpdate

/**
 * The target is held strongly until the runnable has run and been released.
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
                // The highlight flag is cleared first, and the adapter is then told to redraw with
                // it off.
                target.notifyDataSetChanged()
            }
            3 -> {
                val tab = target as SongsFragment
                // Does nothing once the fragment has no activity. Otherwise it switches to the first tab and
                // opens the pending course song in the editor.
                if (tab.activity != null) {
                    val tabLayoutActivity = ApplicationTabLayoutActivity.instance
                    if (tabLayoutActivity != null) {
                        tabLayoutActivity.selectTab(0)
                    }
                    // Set before the editor starts, so that SongsFragment.onResume calls
                    // refreshSongList when the user returns.
                    tab.pendingAction = "songEditing"
                    val context = tab.requireActivity()
                    CourseState.openSongPending = false
                    AppSettings.setSelectedFolderName(CourseState.currentFolderName())
                    // The folder name is stored before prepareSong is called for the song name; a
                    // null songName is stored as null.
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
                // Repeats only while a take is playing, reposting stopRunnable every 250 ms.
                // During the first 1000 ms after startTime it never stops playback. After that it
                // stops as soon as the editor is missing or reports that it is not playing. For
                // example, started at 10000 and checked at 10800, it reposts; at 11250 it checks
                // the editor.
                if (takesDialog.playingIndex >= 0) {
                    val elapsed = SystemClock.uptimeMillis() - takesDialog.startTime
                    if (elapsed > 1000) {
                        val editor = takesDialog.host.trackList.listener
                        if (editor == null || !(editor as EditorCallbacks).activity.isPlaying) {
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
                (updatePianoRollAction.oldValue as TrackSnapshot).restore(
                    updatePianoRollAction.target as Score,
                )
            }
        }
    }
}
