package app.dialog

import app.model.InstrumentTables
import app.model.Staff
import app.util.ListUtils
import com.sc.scorecreator.SongEditingActivity

/**
 * Hands the strings pressed on the FretboardPanel to the editor: like the editor's on-screen
 * keyboard, the pitch goes to the live recorder of the track list while one records.
 */
class ActivityHost(private val activity: SongEditingActivity) {
    /** String 1 is the top line of the tab staff, its highest string; fret 0 is the open string. */
    fun onFretPressed(string: Int, fret: Int) {
        if (activity.selectedTrackIndex < 0) return
        val staff = ListUtils.elementAt(activity.currentSong.altTracks, activity.selectedTrackIndex) as Staff
        val pitches = InstrumentTables.getTuningPitches(staff.instrument, staff.tuning) ?: return
        // 144 is note-on, at the keyboard's fixed velocity 96.
        activity.activeTrackPlayer?.onMidiMessage(144, pitches[pitches.size - string] + fret, 96)
    }
}
