package app.misc

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager


import app.ui3.AppSettings
import app.model.Accidental
import app.model.Measure
import app.model.Chord
import app.model.Note
import music.Localization










/**
 * Miscellaneous utility functions.
 */
object MiscUtils {

    /**
     * Get app's shared preferences.
     */
    @JvmStatic
    fun getAppPreferences(): SharedPreferences {
        // The file name must stay the same, or settings saved earlier are no longer found.
        return AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE)
    }

    /**
     * Apply accidentals from one list to the notes of another, pairwise.
     */
    @JvmStatic
    fun applyAccidentals(targetNotes: ArrayList<Any?>, sourceAccidentals: ArrayList<Any?>) {
        // Only the first min(size) pairs are applied, and extra entries in either list are
        // ignored. Elements must be Note and Accidental, or the casts throw.
        for (index in 0..minOf(targetNotes.size, sourceAccidentals.size) - 1) {
            val chordNote = targetNotes.get(index) as Note
            chordNote.accidental = sourceAccidentals.get(index) as Accidental
        }
    }

    /**
     * Set audio latency correction in milliseconds.
     */
    @JvmStatic
    fun setAudioLatencyCorrection(ms: Int) {
        // The value is clamped to -300..300, so for example 450 is stored as 300.
        val clamped = Math.max(-LATENCY_MAX_MS, Math.min(LATENCY_MAX_MS, ms))
        getAppPreferences().edit().putInt(PREFS_KEY_AUDIO_LATENCY, clamped).apply()
    }

    /**
     * getAudioLatencyCorrection spells this key out literally, so both must stay equal.
     */
    private const val PREFS_KEY_AUDIO_LATENCY = "audioInput.latencyCorrectionMs"
    private const val LATENCY_MAX_MS = 300

    /**
     * Get unique audio input device names with index suffixes for disambiguation.
     */
    @JvmStatic
    fun uniqueDeviceNames(devices: ArrayList<Any?>): ArrayList<String> {
        val names = ArrayList<String>()
        // Every pair is compared, so the cost is quadratic in the device count. The output matches
        // the input in order and size.
        for (i in devices.indices) {
            val device = devices[i] as android.media.AudioDeviceInfo
            val baseName = device.productName?.toString() ?: ""
            // Count devices sharing this name, and those of them before this index
            var occurrenceBefore = 0
            // occurrenceBefore ends as the total count of devices with this name, device i
            // included. Only occurrenceBeforeCurrent is limited to lower indices.
            var occurrenceBeforeCurrent = 0
            for (j in devices.indices) {
                val d = devices[j] as android.media.AudioDeviceInfo
                val name = d.productName?.toString() ?: ""
                if (name == baseName) {
                    occurrenceBefore++
                    if (j < i) {
                        occurrenceBeforeCurrent++
                    }
                }
            }
            // Names shared by two or more devices get a 1-based position suffix, while unique
            // names stay bare. For example, ["USB Mic", "Built-in", "USB Mic"] becomes ["USB Mic
            // 1", "Built-in", "USB Mic 2"]. A null product name is treated as "" and numbered the
            // same way.
            val displayName = if (occurrenceBefore > 1) {
                "$baseName ${occurrenceBeforeCurrent + 1}"
            } else {
                baseName
            }
            names.add(displayName)
        }
        return names
    }

    /**
     * Resolve accidentals across a measure's chords — apply naturals and key signature.
     */
    @JvmStatic
    fun resolveAccidentals(keySignature: Accidental, notes: ArrayList<Any?>, chords: List<Any?>) {
        for (chordIndex in chords.indices) {
            val chord = chords[chordIndex] as Chord
            if (chord.isRest()) continue

            for (note in chord.notes) {
                applyNaturalAccidental(note as Note, chords, chordIndex, notes, keySignature)
            }

            val innerChords = chord.graceNotes
            if (innerChords != null && innerChords.isNotEmpty()) {
                // Inner chord notes look back only at the outer chords before chordIndex, never at
                // other inner chords.
                for (inner in innerChords as List<Chord>) {
                    for (note in inner.notes) {
                        applyNaturalAccidental(note as Note, chords, chordIndex, notes, keySignature)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun applyNaturalAccidental(note: Note, chords: List<Any?>, index: Int, notes: ArrayList<Any?>, keySignature: Accidental) {
        // A written natural is cleared first, so the code below decides afresh whether a natural
        // is needed.
        if (note.accidental == Accidental.NATURAL) {
            note.accidental = Accidental.NONE
        }
        // When no accidental is written, the nearest earlier chord holding this pitch decides: a
        // sharp or flat there is cancelled with a natural, and anything else leaves the note bare.
        // Only that first chord counts.
        if (note.accidental == Accidental.NONE) {
            for (j in index - 1 downTo 0) {
                val prevChord = chords[j] as Chord
                if (prevChord.hasNoteAt(note.pitch.toInt()) && prevChord.getAccidentalAt(note.pitch.toInt()) != Accidental.NONE) {
                    val acc = prevChord.getAccidentalAt(note.pitch.toInt())
                    if (acc == Accidental.SHARP || acc == Accidental.FLAT) {
                        note.accidental = Accidental.NATURAL
                    }
                    return
                }
            }
            // When no earlier chord has this pitch, a step listed in the key signature gets a
            // natural. pitch % 7 is negative for negative pitches and then never matches.
            if (notes.contains(note.pitch % 7)) {
                note.accidental = Accidental.NATURAL
            }
        } else {
            for (j in index - 1 downTo 0) {
                val prevChord = chords[j] as Chord
                if (prevChord.hasNoteAt(note.pitch.toInt()) && prevChord.getAccidentalAt(note.pitch.toInt()) != Accidental.NONE) {
                    // An accidental that repeats the one on the nearest earlier chord for this
                    // pitch is dropped as redundant.
                    if (prevChord.getAccidentalAt(note.pitch.toInt()) == note.accidental) {
                        note.accidental = Accidental.NONE
                    }
                    return
                }
            }
            // Otherwise the accidental is dropped only when the step is in the key signature and
            // the accidental equals that signature's accidental.
            if (notes.contains(note.pitch % 7) && note.accidental == keySignature) {
                note.accidental = Accidental.NONE
            }
        }
    }

    /**
     * Resolve effective accidentals in a chord, taking into account key signature
     * and previous chords in the measure.
     */
    @JvmStatic
    fun resolveAccidentalsPass2(
        keySig: Accidental,
        notes: ArrayList<Any?>,
        chords: List<Any?>
    ) {
        // Bare notes receive the accidental inherited from earlier chords or from the key
        // signature, while resolveAccidentals removes accidentals that are redundant.
        for (chordIndex in chords.indices) {
            val chord = chords[chordIndex] as Chord
            if (chord.isRest()) continue

            noteLoop@ for (note in chord.notes) {
                val n = note as Note
                // Notes that already carry an accidental are left unchanged; only bare notes are
                // filled in.
                if (n.accidental != Accidental.NONE) continue
                // Look backward for the most recent chord with this note
                for (k in chordIndex - 1 downTo 0) {
                    val prev = chords[k] as Chord
                    if (prev.hasNoteAt(n.pitch.toInt()) && prev.getAccidentalAt(n.pitch.toInt()) != Accidental.NONE) {
                        // The note takes the nearest earlier chord's accidental for this pitch,
                        // which may be NATURAL, and the key signature is then not consulted.
                        n.accidental = prev.getAccidentalAt(n.pitch.toInt())
                        continue@noteLoop
                    }
                }
                // If no preceding chord, check key signature
                applyKeyAccidental(n, notes, keySig)
            }

            val innerChords = chord.graceNotes
            if (innerChords != null && innerChords.isNotEmpty()) {
                for (inner in innerChords as List<Chord>) {
                    innerNoteLoop@ for (note in inner.notes) {
                        val n = note as Note
                        if (n.accidental != Accidental.NONE) continue
                        for (k in chordIndex - 1 downTo 0) {
                            val prev = chords[k] as Chord
                            if (prev.hasNoteAt(n.pitch.toInt()) && prev.getAccidentalAt(n.pitch.toInt()) != Accidental.NONE) {
                                n.accidental = prev.getAccidentalAt(n.pitch.toInt())
                                continue@innerNoteLoop
                            }
                        }
                        applyKeyAccidental(n, notes, keySig)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun applyKeyAccidental(note: Note, notes: ArrayList<Any?>, keySig: Accidental) {
        // This does nothing when the note already has an accidental or the step list is empty.
        // Otherwise the key accidental is applied only if pitch % 7 is listed.
        if (note.accidental != Accidental.NONE) return
        if (notes.isEmpty()) return
        // Check if the note's step appears in the key signature list
        if (notes.indexOf(note.pitch % 7) != -1) {
            note.accidental = keySig
        }
    }

    /**
     * Resolve accidental for a single note by looking back through previous chords.
     */
    @JvmStatic
    fun applyInheritedAccidental(note: Note, bar: Measure) {
        val notes = Localization.getKeyDegrees(bar.getAccidentals())
        val keySig = Localization.getKeyAccidentalType(bar.getAccidentals())
        if (note.accidental != Accidental.NONE || notes.isEmpty()) return

        // Find the position of the current chord
        var currentBeatIndex = -1
        for (i in (bar.notes as List<Chord>)) {
            if (i.notes.contains(note)) {
                // indexOf returns the first chord equal to i, which is i itself unless an earlier
                // chord compares equal.
                currentBeatIndex = (bar.notes as List<Chord>).indexOf(i)
                break
            }
        }

        // Look backward through the measure
        for (j in currentBeatIndex - 1 downTo 0) {
            // If the note is in no chord of (bar.notes as List<Chord>), currentBeatIndex stays -1, this range is
            // empty, and only the key signature is checked. otherChords are never searched.
            val prev = (bar.notes as List<Chord>)[j]
            if (prev.hasNoteAt(note.pitch.toInt()) && prev.getAccidentalAt(note.pitch.toInt()) != Accidental.NONE) {
                note.accidental = prev.getAccidentalAt(note.pitch.toInt())
                return
            }
        }

        // Check key signature
        if (notes.contains(note.pitch % 7)) {
            note.accidental = keySig
        }
    }

    /**
     * Get list of currently connected audio input devices.
     */
    @JvmStatic
    fun getAudioInputDevices(context: Context): ArrayList<android.media.AudioDeviceInfo> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)

        val result = ArrayList<android.media.AudioDeviceInfo>()
        for (device in devices) {
            val type = device.type
            // Telephony, remote submix and FM tuner inputs are left out. Every other input is
            // returned in the order getDevices gives.
            if (type == android.media.AudioDeviceInfo.TYPE_TELEPHONY ||
                type == android.media.AudioDeviceInfo.TYPE_REMOTE_SUBMIX ||
                type == android.media.AudioDeviceInfo.TYPE_FM_TUNER) {
                continue
            }
            result.add(device)
        }
        return result
    }

    /**
     * Find a saved audio device matching the preferences.
     */
    @JvmStatic
    fun findSavedAudioDevice(context: Context): android.media.AudioDeviceInfo? {
        val prefs = getAppPreferences()
        // Only the presence of audioInput.deviceType decides whether a device was saved, and a
        // missing name reads as "". For example, type 7 with name "USB Mic" gives "7|USB Mic".
        val savedKey = if (prefs.contains("audioInput.deviceType")) {
            val type = prefs.getInt("audioInput.deviceType", 0)
            val name = prefs.getString("audioInput.deviceName", "")
            "$type|$name"
        } else null

        if (savedKey != null) {
            val devices = getAudioInputDevices(context)
            for (device in devices) {
                val typeName = "${device.type}|${device.productName?.toString() ?: ""}"
                // Type and product name must both match, and the first match wins, so two
                // identical devices cannot be told apart.
                if (typeName == savedKey) {
                    return device
                }
            }
        }
        return null
    }

    /**
     * Extract only the accidentals from a list of Note.
     */
    @JvmStatic
    fun extractAccidentals(notes: ArrayList<Any?>): ArrayList<Any?> {
        // The result lines up index for index with notes, so applyAccidentals can write it back.
        val result = ArrayList<Any?>(notes.size)
        for (note in notes) {
            result.add((note as Note).accidental)
        }
        return result
    }

    /**
     * Collect all notes, including those of inner chords, from a list of bars.
     */
    @JvmStatic
    fun collectAllElements(bars: List<Any?>): ArrayList<Any?> {
        val result = ArrayList<Any?>()
        for (element in bars) {
            val bar = element as Measure
            // Within each bar, chords come before otherChords, and within a chord its own notes
            // come before its inner chords' notes. Duplicates are kept.
            val lists = listOf<List<Chord>>((bar.notes as List<Chord>), (bar.auxNotes as List<Chord>))
            for (list in lists) {
                for (chord in list) {
                    result.addAll(chord.notes)
                    val inner = chord.graceNotes
                    if (inner != null) {
                        for (innerChord in inner as List<Chord>) {
                            result.addAll(innerChord.notes)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Get audio latency correction in milliseconds.
     */
    @JvmStatic
    fun getAudioLatencyCorrection(): Int = Math.max(-LATENCY_MAX_MS, Math.min(LATENCY_MAX_MS, getAppPreferences().getInt("audioInput.latencyCorrectionMs", 0)))
}
