package app.dialog

import app.model.Instrument
import app.model.InstrumentTables
import app.model.Staff
import app.notes.NoteUtils
import app.util.ListUtils
import com.sc.scorecreator.SongEditingActivity

/**
 * Hands the strings pressed on the FretboardPanel to the editor: like the editor's on-screen
 * keyboard, the pitch goes to the live recorder of the track list while one records.
 */
class ActivityHost(private val activity: SongEditingActivity) {
    /** String 1 is the top line of the tab staff, its highest string; fret 0 is the open string.
     *  Sends a note-on (144), or with command 128 the note-off of a fret let go, as the keyboard's key release does. */
    fun onFretPressed(string: Int, fret: Int, command: Int = 144) {
        if (activity.selectedTrackIndex < 0) return
        val staff = ListUtils.elementAt(activity.currentSong.altTracks, activity.selectedTrackIndex) as Staff
        val pitches = InstrumentTables.getTuningPitches(staff.instrument, staff.tuning) ?: return
        // 144 is note-on, at the keyboard's fixed velocity 96; 128 is note-off, with velocity 0.
        // A banjo's short fifth string starts at the fifth fret, so its frets sound 5 lower (as FingeringSolver numbers them).
        val shortFifth = if (staff.instrument == Instrument.BANJO && string == 5 && fret > 0) 5 else 0
        activity.activeTrackPlayer?.onMidiMessage(command, pitches[pitches.size - string] + fret - shortFifth, if (command == 144) 96 else 0)
    }

    /** The names of the staff's open strings, string 1 first; none for a staff without strings. */
    fun stringNames(staff: Staff): List<String> =
        InstrumentTables.getTuningPitches(staff.instrument, staff.tuning)?.reversed()?.map { NoteUtils.NOTE_NAMES[it % 12] } ?: emptyList()
}
