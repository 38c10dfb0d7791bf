/*
 * Turns a score into a format-1 Standard MIDI File, appended one Byte at a time to the output
 * list. The constructor works on a copy of the score. It applies bar accidentals, records each
 * staff's per-bar swing modes and pickup offset, splits measures that are shared, ties chords and
 * precomputes damper-pedal points. writeMidi then assigns channels and writes the header and a
 * tempo track of time, key and tempo meta events. It then writes one track per staff through
 * writeTrack and one per MIDI track of the score. writeTrack gathers a staff's chords, grace
 * notes, ties and row-end rests, and buildNoteEvents and buildOrnamentEvents turn them into timed
 * note, controller and lyric events, which are sorted, given delta times and encoded.
 */
package app.export;

import app.ads.ComparatorByKind;


import app.util.ListUtils;

import app.model.PlaybackParams2;
import app.model.AutomationLane;
import app.model.TimedValue;
import app.model.BendRelease;
import app.model.Chord;
import app.model.Mood;
import app.model.Clip;
import app.model.DrumMap;
import app.model.Duration;
import app.model.DynamicsLevel;
import app.model.GradualChange;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.JumpDirection;
import app.model.KeySignature;
import app.model.MasterPreset;
import app.model.Measure;
import app.model.MidiMessage;
import app.model.Note;
import app.model.NoteEvent;
import app.model.NoteType;
import app.model.Ornament;
import app.model.PedalType;
import app.model.Placement;
import app.model.QuantizeMode;
import app.model.RhythmArranger;
import app.model.Score;
import music.Localization;
import app.model.SlurType;
import app.model.Span;
import app.model.SongSettings;
import app.model.Staff;
import app.model.Track;

import app.model.EventComparator;

import v4.TextBuilder;

import app.ui3.AppSettings;

import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One instance serves one export: construct it, set the flags, then call writeMidi, which appends
 * a whole file to output. channelVolume, heldTicks and channelTuning are rewritten as each staff
 * track is written. The MIDI tracks written after the staffs therefore see what the last
 * writeTrack left.
 */
public final class MidiWriter {

	/**
	 * The score as given. The name, tempo, swing, accompaniment and master settings are read from
	 * it, while the notes that are written come from expandedScore.
	 */
	public final Score score;
	/**
	 * Receives the file as Byte objects in order; writeBytes is the only method that adds to it,
	 * and it never clears it.
	 */
	public final ArrayList output;
	/**
	 * Division written in the header. Every tick value in this class is built on 480 per quarter,
	 * so the multiplier ticksPerQuarter / 480 used by the writers is 1 at this value.
	 */
	public final short ticksPerQuarter = 480;

	/** Working copy of the score with the bar accidentals applied and shared measures duplicated. */
	public final Score expandedScore;

	/** Maps each staff to the quantize mode of each of its measures. */
	public final HashMap partVoices = new HashMap();

	/** Maps each staff to the pickup ticks that precede its first measure. */
	public final HashMap partPrograms = new HashMap();

	/** Maps each staff to a list of piano-pedal events.  Each event is: int[]{tick, value-0-127} */
	public final HashMap partPedals = new HashMap();

	/** If true, the song's chord names are written as a track of their own; if staffNotes is
	 *  false, the staffs' tracks are not written. */
	public boolean chordNames = true;
	/**
	 * Read only in writeMidi, after the channels are assigned.
	 */
	public boolean staffNotes = true;

	/** If true, reverb controller events are written. */
	public boolean reverbEnabled;

	/** If true, each staff and MIDI track starts with the volume (CC7) playback sends it; the audio render sets it. */
	public boolean trackVolumes;

	/**
	 * Reverb mode that getReverbLevel uses when the master preset's reverbMode is -1; with 0 there
	 * is no reverb.
	 */
	public int defaultVolume = 0;
	/**
	 * Volume percent that addPanAndVolume scales CC7 automation by. writeTrack sets it for each
	 * staff, and stays at 100 when no staff track is written.
	 */
	public int channelVolume = 100;

	/** Per-channel offsets looked up for the program on each channel. */
	public final float[] channelTuning = new float[16];

	/** Per-staff MIDI channel assignments: ArrayList of Object[]{Staff, int channel, int kind (0=primary, 1=secondary), PlaybackParams2} */
	public ArrayList channelAssignments = new ArrayList();

	/** Per-staff channel overrides used during note event generation: HashMap(Staff,Integer) */
	public final HashMap partChannels = new HashMap();

	/** MIDI tracks of the score and their channels: ArrayList of Object[]{Track, int channel} */
	public ArrayList extraTracks = new ArrayList();

	/** Ticks a chord holds the clock for where writeTrack's grace and tie passes change it from its written length: HashMap(Chord,Integer) */
	public final HashMap heldTicks = new HashMap();

	public MidiWriter(Score score, ArrayList output) {
		this.score = score;
		this.output = output;

		// Create an expanded score that reflects the actual rendering.

		Score copy = new Score(score);
		for (Object element : copy.tracks) {
			((Staff)element).applyBarAccidentals();
		}
		this.expandedScore = copy.copy();

		int pickupTicks = score.pickupLength();
		for (int staffID = 0; (staffID < expandedScore.tracks.size()) && (staffID < copy.tracks.size()); staffID++) {
			Staff modifiedPart = (Staff)expandedScore.tracks.get(staffID);
			List sourceBars = ((Staff)copy.tracks.get(staffID)).bars;
			// One swing mode per source bar, from the score's swing setting.
			ArrayList voices = Localization.resolveSwingLevels(sourceBars, this.score.getSwing());
			ArrayList tracks = new ArrayList();
			int startTick = 0;
			for (int measureID = 0; measureID < modifiedPart.bars.size(); ++measureID) {
				Measure modifiedMeasure = (Measure)modifiedPart.bars.get(measureID);
				int originalID = -1;
				for (int i = 0; i < sourceBars.size(); i++) {
					if (sourceBars.get(i) == modifiedMeasure) {
						originalID = i;
						break;
					}
				}
				// Only a staff whose first working measure is its first source bar starts after
				// the pickup; any other staff keeps startTick 0.
				if ((measureID == 0) && (originalID == 0)) {
					startTick = pickupTicks;
				}
				// A measure with no source match inherits the mode of the bar before it, or OFF
				// when it is the first bar.
				QuantizeMode voice = QuantizeMode.OFF;
				if (originalID >= 0) {
					voice = (QuantizeMode)voices.get(originalID);
				} else if (!tracks.isEmpty()) {
					voice = (QuantizeMode)ListUtils.fromEnd(tracks, 1);
				}
				tracks.add(voice);
			}
			this.partVoices.put(modifiedPart, tracks);
			this.partPrograms.put(modifiedPart, startTick);
		}

		// If multiple measures reference the same Measure object, create copies.

		for (Object element : expandedScore.tracks) {
			Staff part = (Staff)element;
			List measures = part.bars;
			ArrayList validMeasures = new ArrayList();
			for (int barId = 0; barId < measures.size(); ++barId) {
				Measure measure = (Measure)measures.get(barId);
				boolean isDup = false;
				// A Measure object already seen at an earlier index of the same staff is replaced
				// by a new Measure built from it. Each bar index then holds its own object, while
				// the first use keeps the original.
				if (barId > 0) {
					for (int priorId = barId - 1; priorId >= 0; --priorId) {
						if (measure == (Measure)measures.get(priorId)) {
							isDup = true;
							break;
						}
					}
				}
				Measure validMeasure = null;
				if (isDup) {
					validMeasure = new Measure(measure);
				}
				if (validMeasure != null) {
					measure = validMeasure;
				}
				validMeasures.add(measure);
			}
			measures.clear();
			measures.addAll(validMeasures);
			for (Object item : measures) {
				Measure measure = (Measure)item;
				Localization.convertRollsToTrills(measure.notes);
				Localization.convertRollsToTrills(measure.auxNotes);
			}
			// Tied notes sound once for their whole length, as playback ties them.
			ArrayList rowTicks = new ArrayList();
			// An empty chord list subtracts nothing, so rowTicks holds each bar's full row length
			// for tieChords on voices 1 and 2.
			for (int barId = 0; barId < measures.size(); ++barId) {
				rowTicks.add(rowRestTicks(barId, Collections.EMPTY_LIST));
			}
			Score.tieChords(measures, rowTicks, 1, 0);
			Score.tieChords(measures, rowTicks, 2, 0);
		}

		// Set the piano-pedal (damper) events.  These are held CC64 values and cannot easily be inferred from the note data.

		for (Object element : expandedScore.tracks) {
			Staff part = (Staff)element;
			HashMap pedals = this.partPedals;
			ArrayList pedalEvents = new ArrayList();
			// pedalTick follows the main voice only; auxNotes never move it.
			int pedalTick = 0;
			for (int barId = 0; barId < part.bars.size(); barId++) {
				Measure pedalMeasure = (Measure)part.bars.get(barId);
				for (Object chordElement : pedalMeasure.notes) {
					Chord pedalChord = (Chord)chordElement;
					short ticks = pedalChord.getDurationTicks();
					PedalType pedal = pedalChord.pedal;
					// A start goes 24 ticks after its chord begins and a stop at its chord's end.
					// For example, a stop on a 480-tick chord at 960 writes {1440, 0}, and a start
					// on the next chord writes {1464, 127}, so the pedal lifts and falls again 24
					// ticks apart.
					if ((pedal == PedalType.PEDAL_MARK_START) || (pedal == PedalType.PEDAL_LINE_START)) {
						pedalEvents.add(new int[] {pedalTick + 24, 127});
					} else if ((pedal == PedalType.PEDAL_MARK_STOP) || (pedal == PedalType.PEDAL_LINE_STOP)) {
						pedalEvents.add(new int[] {pedalTick + ticks, 0});
					}
					pedalTick += ticks;
				}
				// Each bar ends at its row's end, matching the rest that writeTrack adds.
				pedalTick += rowRestTicks(barId, pedalMeasure.notes);
			}
			pedals.put(part, pedalEvents);
		}
	}

	/**
	 * Returns a MIDI pitch bend message.
	 * - value = 0 to 16383, 8192 = no bend
	 */

	public static TimedItem pitchBend(int channel, int value, int tick) {
		// The 14-bit value is split into its low 7 bits, then its high 7 bits: 8192 gives data
		// bytes 0 and 64, and 16383 gives 127 and 127. The channel is ORed into the status byte,
		// so it must be 0 to 15.
		PixelData status = new PixelData();
		status.red = ((byte)(channel | 0xE0));
		status.green = ((byte)(value & 0x7F));
		status.blue = ((byte)((value >> 7) & 0x7F));
		status.visible = false;
		TimedItem arg = new TimedItem();
		arg.end = tick;
		arg.data = status;
		return arg;
	}

	/**
	 * Returns a MIDI control change message.
	 * - status = 0xB0 | channel
	 * - data1 = controller number
	 * - data2 = controller value
	 */

	public static TimedItem controlChange(int channel, int data1, int data2, int tick) {
		// data1 and data2 are cast to bytes unchecked, so callers keep them in 0 to 127. The tick
		// goes in end; the writers fill the delta time into start later.
		PixelData status = new PixelData();
		status.red = ((byte)(channel | 0xB0));
		status.green = ((byte)data1);
		status.blue = ((byte)data2);
		status.visible = false;
		TimedItem arg = new TimedItem();
		arg.end = tick;
		arg.data = status;
		return arg;
	}

	/**
	 * Returns the validated velocity value for this note.
	 *
	 * @param chord the physical note
	 * @param note the note to play
	 * @param track the part being played
	 */

	public static short velocity(Chord chord, Note note, Staff track) {
		short velocity;
		// On a staff that is not tied, the note's velocity is scaled by the chord's releaseOffset
		// over 63, with 63 used when that is not positive. A note without a velocity takes
		// releaseOffset as it is. Example: note velocity 80 and releaseOffset 90 give round(80 *
		// 90 / 63) = 114.
		if (!track.tied) {
			short myNote = note.velocity;
			if (myNote <= 0) {
				return chord.releaseOffset;
			}
			short base = chord.releaseOffset;
			velocity = (short)Math.max(1, Math.min(127, Math.round(myNote * ((base <= 0) ? (short)63 : base) / 63.0F)));
		} else {
			// Tied staffs take their velocity from RhythmArranger instead, with the same 1 to 127
			// clamp.
			velocity = (short)Math.max(1, Math.min(127, RhythmArranger.velocityFor(note, track, chord.releaseOffset)));
		}
		return velocity;
	}

	/** Converts the value to 4 bytes of data. */

	public static ArrayList intToBytes(int value) {
		// Big-endian, most significant byte first, as chunk lengths need: 6 gives 00 00 00 06 and
		// 300 gives 00 00 01 2C.
		ArrayList data = new ArrayList();
		Byte byte2 = (Byte)((byte)((value >> 16) & 0xFF));
		Byte byte1 = (Byte)((byte)((value >> 8) & 0xFF));
		Byte byte0 = (Byte)((byte)(value & 0xFF));
		data.add(Byte.valueOf((byte)((value >> 24) & 0xFF)));
		data.add(byte2);
		data.add(byte1);
		data.add(byte0);
		return data;
	}

	/** Converts the value to 2 bytes of data. */

	public static ArrayList shortToBytes(short value) {
		ArrayList data = new ArrayList();
		// Big-endian: 480 gives 01 E0.
		data.add(Byte.valueOf((byte)((value >> 8) & 0xFF)));
		data.add(Byte.valueOf((byte)(value & 0xFF)));
		return data;
	}

	/** Writes a number as a variable-length data number. */

	public static ArrayList variableLength(int number) {
		ArrayList data = new ArrayList();
		int value = number;
		// The 7-bit groups are packed into result, the lowest group in the top byte. Every higher
		// group is shifted in below it with the 0x80 continuation flag. Bytes are then emitted
		// from the low end while the flag is set, so the highest group comes first. Example: 200
		// packs to 0x4881 and writes 81 48, and 0 writes a single 00. Four groups fill the int, so
		// numbers must stay below 2^28.
		int result = value & 0x7F;
		for (value >>= 7; value > 0; value >>= 7) {
			result = (result << 8) | (0x80 | (value & 0x7F));
		}
		data.add(Byte.valueOf((byte)result));
		while ((result & 0x80) == 128) {
			result >>= 8;
			data.add(Byte.valueOf((byte)result));
		}
		return data;
	}

	/** Converts a pan value (-100 to 100) to the MIDI range. */

	public static int toMidiPan(int value) {
		// Examples: -100 gives 1, 0 gives 64 and 100 gives 127.
		return Math.max(0, Math.min(127, (int)Math.round(value * 63 / 100.0 + 64.0)));
	}

	/** Initializes and keeps the velocities up-to-date. */

	public static void applyDynamics(ArrayList measure) {
		int i = 0;
		// Every chord starts at 63 in releaseOffset, the neutral base that velocity scales note
		// velocities by. Chords before the first marking stay at that level.
		for (int x = 0; x < measure.size(); x++) {
			((Chord)measure.get(x)).releaseOffset = 63;
		}
		for (; i < measure.size(); i++) {
			Chord note = (Chord)measure.get(i);
			DynamicsLevel none = DynamicsLevel.DYNAMICS_NONE;
			// A chord with an effective marking opens a range that runs to the next chord with
			// one. The scan records where crescendo and diminuendo hairpins start, and where a
			// stop code of 2 (crescendo) or 3 (diminuendo) ends them.
			if (note.getEffectiveDynamics() != none) {
				int targetVelocity = Localization.dynamicToVelocity(note.getEffectiveDynamics());
				int endIndex = i;
				int dimStart = -1;
				int crescStart = -1;
				int dimEnd = -1;
				int crescEnd = -1;
				Chord targetNote;
				while (true) {
					// With no later marking, the marking holds to the end of the list.
					if (endIndex >= measure.size()) {
						targetNote = null;
						endIndex = i;
						break;
					}
					targetNote = (Chord)measure.get(endIndex);
					if ((endIndex != i) && (targetNote.getEffectiveDynamics() != none)) {
						break;
					}
					GradualChange target = targetNote.gradualChange;
					if (target == GradualChange.CRESCENDO_START) {
						crescStart = endIndex;
					}
					int stop = targetNote.gradualChangeStop;
					if (stop == 2) {
						crescEnd = endIndex;
					}
					if (target == GradualChange.DIMINUENDO_START) {
						dimStart = endIndex;
					}
					if (stop == 3) {
						dimEnd = endIndex;
					}
					endIndex++;
				}
				if (targetNote != null) {
					int targetVelocity1 = Localization.dynamicToVelocity(targetNote.getEffectiveDynamics());
					// A ramp is used only when the next marking moves the level in the direction
					// of a hairpin started inside the range. The ramp ends at the hairpin's stop
					// or, without one, at the next marking, and both cases leave that end in
					// dimEnd.
					if ((targetVelocity1 < targetVelocity) && (dimStart != -1)) {
						if (dimEnd == -1) {
							dimEnd = endIndex;
						}
					} else if ((targetVelocity1 > targetVelocity) && (crescStart != -1)) {
						if (crescEnd == -1) {
							crescEnd = endIndex;
						}
						dimEnd = crescEnd;
					} else {
						dimEnd = -1;
					}
					if (dimEnd != -1) {
						// Example: marking 60 at index 0, a crescendo start at 0 and the next
						// marking 90 at index 3 with no stop. dimEnd is 3, velocityStep is 30 / 3
						// = 10, and chords 0 to 2 get 60, 70 and 80. The step uses integer
						// division, and chords from dimEnd up to the next marking are not set by
						// this range.
						int velocityStep = (targetVelocity1 - targetVelocity) / (dimEnd - i);
						for (int j = i; j < dimEnd; j = j + 1) {
							Chord modifiedNote = (Chord)measure.get(j);
							modifiedNote.releaseOffset = (short)((j - i) * velocityStep + targetVelocity);
						}
					} else {
						for (int j = i; j < endIndex; j = j + 1) {
							Chord modifiedNote = (Chord)measure.get(j);
							modifiedNote.releaseOffset = (short)targetVelocity;
						}
					}
				} else {
					for (int j = i; j < measure.size(); j = j + 1) {
						Chord modifiedNote = (Chord)measure.get(j);
						modifiedNote.releaseOffset = (short)targetVelocity;
					}
				}
			}
			// Chord i is passed on only after every range that can reach it has run, since a later
			// marking only rewrites chords from its own index onward.
			Localization.applyNoteVelocity(note);

			// Tie together spanners

			if (note.slur == SlurType.SLUR_START) {
				// Every chord from a slur start up to, but not including, the next slur end gets
				// fixedTicks set to its written ticks. A start with no later end changes nothing.
				for (int j = i + 1; j < measure.size(); j++) {
					if (((Chord)measure.get(j)).slur == SlurType.SLUR_END) {
						for (int k = i; k < j; k++) {
							Chord modifiedNote = (Chord)measure.get(k);
							modifiedNote.fixedTicks = modifiedNote.getTicks();
						}
						break;
					}
				}
			}
			// A slurred chord fixes the length of the chord before it in the same way.
			if ((note.slurred) && (i > 0)) {
				Chord prevNote = (Chord)measure.get(i - 1);
				prevNote.fixedTicks = prevNote.getTicks();
			}
		}
	}

	/**
	 * Returns a MIDI program change message.
	 * - status = 0xC0 | channel
	 * - data = program number (1-128) minus 1
	 */

	public static TimedItem programChange(int channel, int program, int tick) {
		PixelData status = new PixelData();
		// Programs are 1-based here and written minus one, so 1 becomes 0 and 128 becomes 127.
		// selected marks the message as two bytes: writeTrack omits blue for it, and a secondary
		// track drops it.
		status.red = ((byte)(channel | 0xC0));
		status.green = ((byte)(program - 1));
		status.visible = false;
		status.selected = true;
		TimedItem arg = new TimedItem();
		arg.end = tick;
		arg.data = status;
		return arg;
	}

	/**
	 * Converts text to a sequence of bytes.
	 */

	public static ArrayList textToBytes(String data) {
		ArrayList bytes = new ArrayList();
		// Curly quotes become ASCII quotes, and each char is then cut to its low byte. Any byte
		// below 32 as a signed value becomes a space; this covers control chars and every char
		// whose low byte is 128 or more. For example, é (U+00E9) casts to -23 and is written as
		// 32. The output always has one byte per char, which callers rely on when writing lengths.
		for (int index = 0; index < data.length(); ++index) {
			char myChr = data.charAt(index);
			if ((myChr == '\u2018') || (myChr == '\u2019')) {
				myChr = '\'';
			}
			if ((myChr == '\u201c') || (myChr == '\u201d')) {
				myChr = '"';
			}
			byte value = (byte)myChr;
			if (value < 32) {
				value = 32;
			}
			bytes.add(Byte.valueOf(value));
		}
		return bytes;
	}

	/** Adds the pan and volume automation as controller events. */

	public final void addPanAndVolume(List auto, int voiceID, int scalar, ArrayList comms) {
		for (Object element : auto) {
			AutomationLane lane = (AutomationLane)element;
			// Only lanes named pan or volume that have points are read. Each is sampled every 120
			// ticks from the first point's tick, and the last sample is clamped to the last point
			// so that point is always read. Example: points at 0 and 300 are sampled at 0, 120,
			// 240 and 300.
			boolean isPan = "pan".equals(lane.name);
			ArrayList p0 = lane.points;
			if ((p0.isEmpty()) || ((!isPan) && (!"volume".equals(lane.name)))) {
				continue;
			}
			long tick = ((TimedValue)p0.get(0)).duration;
			long max = ((TimedValue)ListUtils.fromEnd(p0, 1)).duration;
			int cachedPan = Integer.MIN_VALUE;
			for (; tick <= max + 120L; tick += 120L) {
				long tick2 = Math.min(tick, max);
				int level = lane.valueAtTick(0, tick2);
				// An event is added only when the level differs from the previous sample of the
				// same lane.
				if (level != cachedPan) {
					// Pan maps -100 to 100 as toMidiPan does. Volume is the level percent of
					// channelVolume, so level 50 with channelVolume 80 gives CC7 40. Ticks are
					// multiplied by scalar.
					int rawVolume = isPan ? (int)Math.round(level * 63 / 100.0 + 64.0) : (int)Math.round(channelVolume * level / 100.0);
					int controller = isPan ? 10 : 7;
					comms.add(controlChange(voiceID, controller, Math.max(0, Math.min(127, rawVolume)), (int)(scalar * tick2)));
					cachedPan = level;
				}
				if (tick2 == max) {
					break;
				}
			}
		}
	}

	/** True when the song's chord names sound: it has some, no accompaniment staff plays them and their volume is up. */
	public static boolean playsChordNames(Score song) {
		return song.needsAccompanimentTrack() && song.chordVolume > 0;
	}

	/**
	 * Adds the notes of the chord spans of a measure starting at tick: each chord name's tones from
	 * C3 up (moved as the first staff's notes are, by its transposing offset), held for its span.
	 */
	public static void addChordNames(List spans, int tick, Score song, List events) {
		// Tones start from 48 plus the first staff's transposing index, unless the song uses
		// concert pitch. Each tone starts at tick plus the span's startIndex and lasts endIndex -
		// startIndex ticks at velocity 63. A span without an anchor chord adds nothing.
		int base = 48 + (song.useConcertPitch ? 0 : ((Staff)song.tracks.get(0)).index);
		for (Object element : spans) {
			Span span = (Span)element;
			if (span.anchor != null) {
				for (Integer pitch : span.anchor.pitches()) {
					events.add(new NoteEvent(tick + span.startIndex, span.endIndex - span.startIndex, base + pitch, 63));
				}
			}
		}
	}

	/** The chord names of the first staff as a track with the settings' chord playback sound. */
	public final Track chordNameTrack() {
		Track track = new Track("Chords");
		// The program comes from AppSettings.playbackInstrument minus one.
		track.instrument = InstrumentTables.instrumentForProgram(AppSettings.playbackInstrument - 1);
		Clip clip = new Clip();
		List bars = ((Staff)expandedScore.tracks.get(0)).bars;
		ArrayList spans = RhythmArranger.buildChordSpans(bars.size(), expandedScore);
		// Bars are laid on one clip back to back. clip.length grows by the full row before the
		// next bar, so each bar's names start at its row's start. spans needs an entry for every
		// bar of the first staff.
		for (int barId = 0; barId < bars.size(); barId++) {
			addChordNames((List)spans.get(barId), (int)clip.length, expandedScore, clip.events);
			clip.length += rowRestTicks(barId, Collections.EMPTY_LIST);
		}
		track.clips.add(clip);
		return track;
	}

	/** Returns the start and end ticks of the fade at the end of the song, or null. */

	public final int[] getLastMeasureSpan() {
		Score song = this.score;
		SongSettings settings;
		int extra;
		if ((song.hasAccompanimentTrack()) && ((settings = song.accompaniment) != null)) {
			extra = settings.fadeLevel();
		} else {
			extra = 0;
		}
		// Nothing is returned unless the song has accompaniment settings with a nonzero fade
		// level.
		if (extra != 0) {
			ArrayList parts = expandedScore.tracks;
			Staff bestPart = null;
			// The staff with the most bars is used; on a tie the first wins, since only a strictly
			// longer staff replaces it.
			for (int idx = 0; idx < parts.size(); idx++) {
				Staff part = (Staff)parts.get(idx);
				if ((bestPart == null) || (bestPart.bars.size() < part.bars.size())) {
					bestPart = part;
				}
			}
			if (bestPart != null) {
				// The fade covers the last extra bars, or the whole song when extra is larger.
				// Example: 10 bars of 1920 ticks with extra 2 give fadeStartID 8, time0 32
				// quarters and time1 40, returned as {15360, 19200}.
				int fadeStartID = Math.max(0, bestPart.bars.size() - extra);
				float time0 = 0.0F;
				float time1 = 0.0F;
				for (int barid = 0; barid < bestPart.bars.size(); barid++) {
					if (barid == fadeStartID) {
						time0 = time1;
					}
					time1 += rowRestTicks(barid, Collections.EMPTY_LIST) / 480f;
				}
				float quarter = ticksPerQuarter;
				return new int[] {Math.round(time0 * quarter), Math.round(time1 * quarter)};
			}
		}
		return null;
	}

	/**
	 * Turns one list of chords into timed events for a staff. tick runs in list order and advances
	 * by each chord's heldTicksOf times convert whether or not the chord sounds, so the list must
	 * hold every chord and rest back to back. When instrument is given, only chords whose sound
	 * parameters use its program are played.
	 */
	public final ArrayList buildNoteEvents(ArrayList notes, Staff part, int channel, int convert, boolean start, PlaybackParams2 instrument) {
		ArrayList items = new ArrayList();

		int keyIndex = part.getKeyIndex();
		Integer altChan = null;
		if (instrument == null) {
			altChan = (Integer)partChannels.get(part);
		}
		// Both program trackers start at the staff's key index, which writeTrack writes at the
		// head of a primary track. A program change is sent only when a chord's articulation asks
		// for another.
		int channelProgram = keyIndex;
		int altProgram = channelProgram;
		int tick = 0;
		// skipgrace is set after a connected tremolo. The partner chord that follows, already
		// played inside the tremolo, then sounds nothing, though its ticks still advance the
		// clock. tick is already scaled by convert, as are duration and every offset.
		boolean skipgrace = false;
		int modulation = 0;
		for (int posA = 0; posA < notes.size(); posA++) {
			Chord note = (Chord)notes.get(posA);

			// Find the clef of the measure that holds the note.

			Mood clef = part.clef;
			// The clef comes from the bar whose notes, auxNotes or grace notes contain the chord.
			// A chord found in no bar keeps the staff's clef.
			O: for (Object element : part.bars) {
				Measure sourceBar = (Measure)element;
				if (sourceBar.notes.contains(note)) {
					clef = sourceBar.staffType;
					break;
				}
				if (sourceBar.auxNotes.contains(note)) {
					clef = sourceBar.staffType;
					break;
				}
				for (Object other : sourceBar.notes) {
					List p2 = ((Chord)other).graceNotes;
					if ((p2 != null) && (p2.contains(note))) {
						clef = sourceBar.staffType;
						break O;
					}
				}
				for (Object other : sourceBar.auxNotes) {
					List p2 = ((Chord)other).graceNotes;
					if ((p2 != null) && (p2.contains(note))) {
						clef = sourceBar.staffType;
						break O;
					}
				}
			}
			// chordValue is the clock advance. heldTicks can set it apart from the written length
			// for grace notes, chords that absorbed ties, and row-end rests.
			int chordValue = heldTicksOf(note);
			ArrayList noteVoices = note.notes;
			int duration = chordValue * convert;
			note.getPlayTicks();
			// The articulation offset applies only when the chord's play ticks equal its written
			// ticks.
			int articulationOffset = (note.getPlayTicks() == note.getTicks()) ? note.cachedOffset * convert : 0;
			int offset = note.playOffset * convert;
			// The note starts where the piano roll put it: moved once by its play offset, and by the
			// swing on the second half of a swing pair (its end stays, so the pair does not overlap).
			int moveTicks = offset + note.cachedSpan * convert;
			int myChannel;
			if ((part.instrument != Instrument.DRUM) && (instrument == null)) {
				// A non-drum chord can ask for another program for its articulation; 0 means the
				// staff's own. Portamento and slide chords go to the staff's alternate channel in
				// partChannels when there is one. Each channel tracks its last program, so a
				// change is sent only on a switch, at the chord's moved start.
				int overrideProg = Localization.getArticulationCode(keyIndex, note);
				if (overrideProg == 0) {
					overrideProg = keyIndex;
				}
				if ((altChan != null) && (Localization.isPortamentoOrSlide(note))) {
					myChannel = altChan.intValue();
					if (overrideProg != altProgram) {
						items.add(programChange(myChannel, overrideProg, tick + moveTicks));
						altProgram = overrideProg;
					}
				} else {
					if (overrideProg != channelProgram) {
						items.add(programChange(channel, overrideProg, tick + moveTicks));
						channelProgram = overrideProg;
					}
					myChannel = channel;
				}
			} else {
				myChannel = channel;
			}
			int level;
			// Modulation (CC1) follows span marks on the main voice only: mark 8 gives 110, mark 4
			// gives 60 and none gives 0. An event goes out only when the level changes, on the
			// staff channel and on the alternate one.
			if ((start) && (instrument == null) && (part.instrument != Instrument.DRUM)) {
				if (note.hasSpanMark(8)) {
					level = 110;
				} else if (note.hasSpanMark(4)) {
					level = 60;
				} else {
					level = 0;
				}
				if (level != modulation) {
					int at = tick + moveTicks;
					items.add(controlChange(channel, 1, level, at));
					if (altChan != null) {
						items.add(controlChange(altChan.intValue(), 1, level, at));
					}
				} else {
					level = modulation;
				}
			} else {
				level = modulation;
			}
			PlaybackParams2 arrangedPart = Localization.getSoundParams(keyIndex, note);
			// With an instrument filter, a chord whose sound parameters use another program only
			// advances the clock, which keeps later chords in place.
			if ((instrument != null) && ((arrangedPart == null) || (arrangedPart.program != instrument.program))) {
				tick += duration;
			} else {
				// The velocity and length scales come from the filter's own scales, else from the
				// chord's sound parameters' defaults, else 1.
				float dynamic = Localization.getVelocityFactor(keyIndex, note) * ((instrument != null) ? arrangedPart.velocityScale : (arrangedPart != null) ? arrangedPart.defaultVelocityScale : 1.0F);
				float mul = (instrument != null) ? arrangedPart.lengthScale : (arrangedPart != null) ? arrangedPart.defaultLengthScale : 1.0F;
				int tiedTicks = 0;
				// A sounding chord with span mark 1 has its gate computed over its own ticks plus
				// those of every following chord that also carries the mark. Example: three marked
				// chords of 240 ticks give 720.
				if ((!note.isRest()) && (((Chord)notes.get(posA)).hasSpanMark(1))) {
					Chord othNote = (Chord)notes.get(posA);
					tiedTicks = othNote.getTicks();
					for (int posB = posA + 1; posB < notes.size(); posB = posB + 1) {
						othNote = (Chord)notes.get(posB);
						if (!othNote.hasSpanMark(1)) {
							break;
						}
						tiedTicks += othNote.getTicks();
					}
				}
				int gate = Localization.getClampedVelocity(note, keyIndex, (tiedTicks > 0) ? tiedTicks : (int)note.getPlayTicks());
				// An explicit playLength on a sounding chord replaces the computed gate, with a
				// minimum of 12 ticks.
				boolean hasDuration = (note.playLength > 0) && (!note.isRest());
				if (hasDuration) {
					gate = Math.max(12, note.playLength);
				}
				// The length scale never brings the gate below the smaller of the gate and 12.
				// Example: gate 240 at scale 0.5 gives 120, and gate 20 at scale 0.1 gives 12.
				int length = Math.max(Math.min(gate, 12), Math.round(gate * mul));
				int gateTicks = length * convert;
				// The articulation offset is dropped whenever the gate no longer matches the
				// chord's play ticks, so it only moves note-offs that were left as written.
				if ((tiedTicks > 0) || (hasDuration) || (length != note.getPlayTicks())) {
					articulationOffset = 0;
				}
				int endOffset = articulationOffset + offset;
				if (skipgrace) {
					skipgrace = false;
				} else if (!note.isRest()) {
					Chord nextNote = null;
					if (posA < notes.size() - 1) {
						nextNote = (Chord)notes.get(posA + 1);
					}
					if ((start) && (instrument == null)) {
						ArrayList lyrics = note.lyrics;
						// Lyrics go out only on the main voice without a filter, at the unmoved
						// chord start. With several verses, the verse depends on how often the
						// same chord object appears earlier in the list. For example, the third
						// appearance of a chord with two verses takes verse 0 again.
						if ((lyrics != null) && (lyrics.size() > 0)) {
							String words;
							if (note.lyrics.size() == 1) {
								words = (String)note.lyrics.get(0);
							} else {
								// Repeated chords take the following verses.
								Chord myChord = (Chord)notes.get(posA);
								int sameIdx = 0;
								for (int idx = posA - 1; idx >= 0; idx = idx - 1) {
									if ((Chord)notes.get(idx) == myChord) {
										sameIdx = sameIdx + 1;
									}
								}
								int idx = sameIdx % note.lyrics.size();
								words = (String)note.lyrics.get(idx);
							}
							String text = ListUtils.appendText(words, " ");
							ItemList ci = new ItemList();
							// count is the text's char count, which equals the byte count
							// textToBytes produces.
							ci.count = text.length();
							ci.items = textToBytes(text);
							TimedItem arg = new TimedItem();
							arg.data = ci;
							arg.end = tick;
							items.add(arg);
						}
					}
					ArrayList comms;
					if (instrument == null) {
						// A connected tremolo plays this chord and the next in alternation over
						// their combined ticks, grouped as Localization.splitTicksIntoGroupsOf60
						// returns. Even groups sound this chord and odd groups the next, with
						// velocities taken from this chord for both.
						if (Localization.isConnectedTremolo(note, nextNote)) {
							int adjusted = tick + moveTicks;
							comms = new ArrayList();
							short totalTicks = note.getTicks();
							ArrayList groupSizes = Localization.splitTicksIntoGroupsOf60(nextNote.getTicks() + totalTicks);
							int myTick = 0;
							for (int idx = 0; idx < groupSizes.size(); idx++) {
								Chord sourceNote = (idx % 2 == 0) ? note : nextNote;
								int groupSize = (Integer)groupSizes.get(idx);
								for (Object element : sourceNote.notes) {
									Note voice = (Note)element;
									int pitch = getMidiPitch(voice, sourceNote, part, clef);
									PixelData data1 = new PixelData();
									data1.red = ((byte)(myChannel | 0x90));
									byte pitchByte = data1.green = ((byte)pitch);
									data1.blue = ((byte)velocity(note, voice, part));
									data1.visible = true;
									TimedItem start1 = new TimedItem();
									start1.end = myTick * convert + adjusted;
									start1.data = data1;
									comms.add(start1);
									PixelData data2 = new PixelData();
									data2.red = ((byte)(myChannel | 0x80));
									data2.green = pitchByte;
									data2.blue = 63;
									data2.visible = false;
									TimedItem staff1 = new TimedItem();
									staff1.data = data2;
									// Each group's note-off comes from TextBuilder.computeTick,
									// given the group's start, its size, convert and the moved
									// chord start.
									staff1.end = TextBuilder.computeTick(myTick, groupSize, convert, adjusted);
									comms.add(staff1);
								}
								myTick += groupSize;
							}
							skipgrace = true;
						} else if (note.ornament != Ornament.ORNAMENT_NONE) {
							int adjusted = tick + moveTicks;
							if ((note.ornament == Ornament.REGULAR_TURN) || (note.ornament == Ornament.INVERTED_TURN)) {
								Note leadNote = (Note)noteVoices.get(0);
								// A neighbour tone is one pitch step from the lead note. A step up
								// that would reach 29, or a step down below 0, reuses the lead
								// note.
								int upperPitch = leadNote.pitch + 1;
								Note upperTone;
								if (upperPitch < 29) {
									upperTone = new Note();
									upperTone.pitch = (byte)upperPitch;
									upperTone.accidental = Localization.spellPitch(note, upperTone.pitch, true);
									upperTone.setVelocity(leadNote.velocity);
								} else {
									upperTone = leadNote;
								}
								int lowerPitch = leadNote.pitch - 1;
								Note lowerTone;
								if (lowerPitch >= 0) {
									lowerTone = new Note();
									lowerTone.pitch = (byte)lowerPitch;
									lowerTone.accidental = Localization.spellPitch(note, lowerTone.pitch, false);
									lowerTone.setVelocity(leadNote.velocity);
								} else {
									lowerTone = leadNote;
								}
								ArrayList sequence = new ArrayList();
								if (note.ornament == Ornament.REGULAR_TURN) {
									sequence.add(upperTone);
									sequence.add(leadNote);
									sequence.add(lowerTone);
									sequence.add(leadNote);
								} else {
									sequence.add(lowerTone);
									sequence.add(leadNote);
									sequence.add(upperTone);
									sequence.add(leadNote);
								}
								short basespan = note.getTicks();
								// Three steps take a quarter of the chord each, capped at 120, and
								// the last tone takes the rest. Example: 480 ticks give 120, 120,
								// 120, 120, and 960 give 120, 120, 120, 600.
								int step = basespan / 4;
								if (step > 120) {
									step = 120;
								}
								int mod = basespan - step * 3;
								ArrayList lengths = new ArrayList();
								lengths.add(Integer.valueOf(step));
								lengths.add(Integer.valueOf(step));
								lengths.add(Integer.valueOf(step));
								lengths.add(Integer.valueOf(mod));
								comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, false, adjusted, convert);
							} else if ((note.ornament == Ornament.UPPER_MORDENT) || (note.ornament == Ornament.LOWER_MORDENT)) {
								Note leadNote = (Note)noteVoices.get(0);
								ArrayList sequence = new ArrayList();
								sequence.add(leadNote);
								if (note.ornament == Ornament.UPPER_MORDENT) {
									int upperPitch = leadNote.pitch + 1;
									Note upperTone;
									if (upperPitch < 29) {
										upperTone = new Note();
										upperTone.pitch = (byte)upperPitch;
										upperTone.accidental = Localization.spellPitch(note, upperTone.pitch, true);
										upperTone.setVelocity(leadNote.velocity);
									} else {
										upperTone = leadNote;
									}
									sequence.add(upperTone);
								} else {
									int lowerPitch = leadNote.pitch - 1;
									Note lowerTone;
									if (lowerPitch >= 0) {
										lowerTone = new Note();
										lowerTone.pitch = (byte)lowerPitch;
										lowerTone.accidental = Localization.spellPitch(note, lowerTone.pitch, false);
										lowerTone.setVelocity(leadNote.velocity);
									} else {
										lowerTone = leadNote;
									}
									sequence.add(lowerTone);
								}
								sequence.add(leadNote);
								short basespan = note.getTicks();
								// Two steps take a quarter of the chord each, capped at 60, and
								// the lead note then holds the rest: 480 ticks give 60, 60, 360.
								int step = basespan / 4;
								if (step > 60) {
									step = 60;
								}
								int mod = basespan - step * 2;
								ArrayList lengths = new ArrayList();
								lengths.add(Integer.valueOf(step));
								lengths.add(Integer.valueOf(step));
								lengths.add(Integer.valueOf(mod));
								comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, false, adjusted, convert);
							} else if (note.ornament == Ornament.TRILL) {
								short basespan = note.getTicks();
								Note leadNote = (Note)noteVoices.get(0);
								ArrayList sequence = new ArrayList();
								ArrayList lengths = new ArrayList();
								NoteType value = note.noteValue;
								// 32nd and 64th notes play the lead note for their whole length.
								// Longer notes alternate the lead and upper tone every 60 ticks,
								// and the last tone takes what is left. Example: 500 ticks give
								// count 8, seven lengths of 60 and a last of 500 - 420 = 80.
								if ((value != NoteType.T32TH) && (value != NoteType.S64TH)) {
									int upperPitch = leadNote.pitch + 1;
									Note upperTone;
									if (upperPitch < 29) {
										upperTone = new Note();
										upperTone.pitch = (byte)upperPitch;
										upperTone.accidental = Localization.spellPitch(note, upperTone.pitch, true);
										upperTone.setVelocity(leadNote.velocity);
									} else {
										upperTone = leadNote;
									}
									int count = basespan / 60;
									int fullCount = count - 1;
									int mod = basespan - fullCount * 60;
									for (int barID = 0; barID < count; barID = barID + 1) {
										sequence.add((barID % 2 == 0) ? leadNote : upperTone);
									}
									// buildOrnamentEvents reads one length for each tone of
									// sequence, so this loop must leave count - 1 steps before the
									// remainder is appended.
									for (int cno = 0; cno < fullCount; cno = ListUtils.addAndAdvance(60, lengths, cno, 1)) {
									}
									lengths.add(Integer.valueOf(mod));
								} else {
									sequence.add(leadNote);
									lengths.add(Integer.valueOf(basespan));
								}
								comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, false, adjusted, convert);
							} else if (note.ornament == Ornament.TREMOLO) {
								// A drum staff's kit is no program of bowed strings: its roll sounds its hits.
								if ((part.instrument == Instrument.DRUM) || (Localization.getArticulationCode(part.getKeyIndex(), note) != 45)) {
									short basespan = note.getTicks();
									Note leadNote = (Note)noteVoices.get(0);
									ArrayList sequence = new ArrayList();
									ArrayList lengths = new ArrayList();
									NoteType value = note.noteValue;
									if ((value != NoteType.T32TH) && (value != NoteType.S64TH)) {
										int kind = note.tremoloKind;
										int tickRate;
										// tremoloKind 1, 2 and 3 repeat every 240, 120 and 30
										// ticks, and any other kind every 60. The repeats split
										// like a trill: 480 ticks at 120 give four notes of 120.
										if (kind != 1) {
											if (kind != 2) {
												if (kind != 3) {
													tickRate = 60;
												} else {
													tickRate = 30;
												}
											} else {
												tickRate = 120;
											}
										} else {
											tickRate = 240;
										}
										int limit = basespan / tickRate;
										int fullCount = limit - 1;
										int mod = basespan - fullCount * tickRate;
										for (int cno = 0; cno < limit; cno = cno + 1) {
											sequence.add(leadNote);
										}
										for (int barID = 0; barID < fullCount; barID = ListUtils.addAndAdvance(tickRate, lengths, barID, 1)) {
										}
										lengths.add(Integer.valueOf(mod));
									} else {
										sequence.add(leadNote);
										lengths.add(Integer.valueOf(basespan));
									}
									comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, false, adjusted, convert);
								} else {
									comms = null;
								}
							} else if ((note.ornament == Ornament.ARPEGGIO) || (note.ornament == Ornament.ARPEGGIO_DOWN) || (note.ornament == Ornament.STRUM_UP) || (note.ornament == Ornament.STRUM_DOWN)) {
								if (note.noteValue != NoteType.S64TH) {
									// Notes start one delay apart. The delay is the chord's ticks
									// divided by its note count, capped at 15 for strums and 60
									// for arpeggios, and sustain makes every note end at the
									// chord's end. Example: four notes over 480 ticks give a delay
									// of 60, starts at 0, 60, 120 and 180, and all end at 480. The
									// notes are ordered by ComparatorByKind(26) and reversed for
									// the down forms.
									boolean strum = (note.ornament == Ornament.STRUM_UP) || (note.ornament == Ornament.STRUM_DOWN);
									short basespan = note.getTicks();
									int bestDelay = basespan / noteVoices.size();
									if (bestDelay > (strum ? 15 : 60)) {
										bestDelay = strum ? 15 : 60;
									}
									int mod = basespan - (noteVoices.size() - 1) * bestDelay;
									ArrayList lengths = new ArrayList();
									for (int barID = 0; barID < noteVoices.size() - 1; barID = ListUtils.addAndAdvance(bestDelay, lengths, barID, 1)) {
									}
									lengths.add(Integer.valueOf(mod));
									ArrayList sequence = new ArrayList();
									sequence.addAll(noteVoices);
									Collections.sort(sequence, new ComparatorByKind(26));
									Ornament current = note.ornament;
									if ((current == Ornament.ARPEGGIO_DOWN) || (current == Ornament.STRUM_DOWN)) {
										Collections.reverse(sequence);
									}
									comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, true, adjusted, convert);
								} else {
									comms = null;
								}
							} else if ((note.ornament == Ornament.GLISSANDO) && (nextNote != null)) {
								Note leadNote = (Note)noteVoices.get(0);
								Note targetNote = (Note)nextNote.notes.get(0);
								// The glide walks one pitch at a time from the lead pitch toward
								// the next chord's first pitch, stopping before it. Each tone gets
								// the chord's ticks divided by the distance, and the last tone
								// gets the remainder. Example: pitches 10 to 14 over 480 ticks
								// give tones 10, 11, 12 and 13, each lasting 120 ticks. Equal
								// pitches leave comms null and play the chord plainly.
								if (leadNote.pitch != targetNote.pitch) {
									ArrayList sequence = new ArrayList();
									byte leadValue = leadNote.pitch;
									byte totalValue = targetNote.pitch;
									int steps;
									if (leadValue < totalValue) {
										steps = totalValue - leadValue;
										sequence.add(leadNote);
										for (int vel = leadNote.pitch + 1; vel < targetNote.pitch; vel++) {
											Note mynote = new Note();
											mynote.pitch = (byte)vel;
											mynote.accidental = Localization.findAccidental(mynote.pitch, note);
											mynote.setVelocity(leadNote.velocity);
											sequence.add(mynote);
										}
									} else {
										steps = leadValue - totalValue;
										sequence.add(leadNote);
										for (int vel = leadNote.pitch - 1; vel > targetNote.pitch; vel--) {
											Note mynote = new Note();
											mynote.pitch = (byte)vel;
											mynote.accidental = Localization.findAccidental(mynote.pitch, note);
											mynote.setVelocity(leadNote.velocity);
											sequence.add(mynote);
										}
									}
									short basespan = note.getTicks();
									int count = basespan / steps;
									int fullCount = steps - 1;
									int mod = basespan - fullCount * count;
									ArrayList lengths = new ArrayList();
									for (int barID = 0; barID < fullCount; barID = ListUtils.addAndAdvance(count, lengths, barID, 1)) {
									}
									lengths.add(Integer.valueOf(mod));
									comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, false, adjusted, convert);
								} else {
									comms = null;
								}
							} else {
								comms = null;
							}
						} else if (!Localization.isFlutterTongue(note)) {
							comms = null;
						} else {
							short span = note.getTicks();
							// The first note repeats every 30 ticks, and the last repeat takes the
							// remainder: 100 ticks give 30, 30 and 40. A chord under 60 ticks is
							// one note of its full length.
							int reps = Math.max(1, span / 30);
							ArrayList sequence = new ArrayList();
							ArrayList lengths = new ArrayList();
							int lastIndex = reps - 1;
							for (int barID = 0; barID < reps; barID = ListUtils.addAndAdvance((barID < lastIndex) ? 30 : span - lastIndex * 30, lengths, barID, 1)) {
								sequence.add((Note)noteVoices.get(0));
							}
							comms = buildOrnamentEvents(sequence, lengths, note, part, myChannel, clef, false, tick + moveTicks, convert);
						}
					} else {
						comms = null;
					}
					// Chords that Localization.hasOrnament accepts get a bend curve of [tick,
					// value] points over at least 12 ticks from the moved start. With slideOut
					// NEXT, the curve is given the pitch distance to the next chord's first note.
					// The bend resets to 8192 at the end, unless the next chord has a slide-in or
					// a pre-bend release, so its own curve carries on from this one.
					if ((instrument == null) && (Localization.hasOrnament(note))) {
						Integer bendTarget = null;
						if ((note.slideOut == JumpDirection.NEXT) && (nextNote != null)) {
							ArrayList nextVoices = nextNote.notes;
							if ((!nextNote.isRest()) && (!nextVoices.isEmpty())) {
								bendTarget = getMidiPitch((Note)nextVoices.get(0), nextNote, part, clef) - getMidiPitch((Note)noteVoices.get(0), note, part, clef);
							}
						}
						int span = Math.max(12, note.getTicks());
						int hours = tick + moveTicks;
						ArrayList bendVals = Localization.buildPitchBendCurve(note, span, bendTarget);
						for (Object element : bendVals) {
							int[] bendValue = (int[])element;
							items.add(pitchBend(myChannel, bendValue[1], bendValue[0] * convert + hours));
						}
						if ((!Localization.hasOrnament(nextNote)) || ((nextNote.slideIn == Placement.NONE) && (nextNote.bend != BendRelease.PRE_BEND_RELEASE))) {
							items.add(pitchBend(myChannel, 8192, span * convert + hours));
						}
					}
					if (comms != null) {
						items.addAll(comms);
					} else {
						for (int noteId = 0; noteId < noteVoices.size(); noteId = noteId + 1) {
							Note mynote = (Note)noteVoices.get(noteId);
							// On a neutral-clef staff, special drum pieces sound nothing.
							if ((clef == Mood.NEUTRAL) && (DrumMap.isSpecialPiece(mynote.pitch))) {
								continue;
							}
							int myPitch = getMidiPitch(mynote, note, part, clef);
							PixelData data0 = new PixelData();
							data0.red = ((byte)(myChannel | 0x90));
							byte pitchByte = data0.green = ((byte)myPitch);
							// The note velocity is scaled by the dynamic factor, and neutral-clef
							// staffs then pass it through SongPlayer64.phraseNotes.
							short p0 = (short)Localization.scaleVelocity(dynamic, velocity(note, mynote, part));
							if (clef == Mood.NEUTRAL) {
								p0 = (short)SongPlayer64.phraseNotes(mynote, note, p0);
							}
							data0.blue = (byte)p0;
							data0.visible = true;
							TimedItem start0 = new TimedItem();
							// A negative play offset on an early chord is clamped, so no note-on
							// lands before tick 0.
							start0.end = Math.max(0, tick + moveTicks);
							start0.data = data0;
							items.add(start0);
							PixelData data1 = new PixelData();
							data1.red = ((byte)(myChannel | 0x80));
							data1.green = pitchByte;
							data1.blue = 63;
							data1.visible = false;
							TimedItem staff1 = new TimedItem();
							staff1.data = data1;
							// A note that the tied chord after it drops ends with its own chord (Score.tieChords).
							staff1.end = tick + ((mynote.soundTicks > 0) ? mynote.soundTicks * convert : gateTicks) + endOffset;
							items.add(staff1);
						}
						// A portamento to a sounding next chord bends by the pitch distance over
						// this chord's ticks when Localization.isLeapBetween accepts the pair. It
						// then resets to 8192 at the chord's end.
						if ((note.ornament == Ornament.PORTAMENTO) && (nextNote != null)) {
							ArrayList nextVoices = nextNote.notes;
							if ((!nextNote.isRest()) && (!nextVoices.isEmpty())) {
								int sourcePitch = getMidiPitch((Note)noteVoices.get(0), note, part, clef);
								int destPitch = getMidiPitch((Note)nextVoices.get(0), nextNote, part, clef);
								if (Localization.isLeapBetween(note, nextNote, sourcePitch, destPitch)) {
									short span = note.getTicks();
									int hours = tick + moveTicks;
									ArrayList fadeVals = Localization.buildFadeCurve(span, destPitch - sourcePitch);
									for (Object element : fadeVals) {
										int[] fadeValue = (int[])element;
										items.add(pitchBend(myChannel, fadeValue[1], fadeValue[0] * convert + hours));
									}
									items.add(pitchBend(myChannel, 8192, span * convert + hours));
								}
							}
						}
					}
				}
				// The clock advances alike for sounding chords, rests and skipped tremolo
				// partners.
				tick += duration;
			}
			// The level is kept across chords, so CC1 is only resent on a change; chords that skip
			// the check carry the previous level.
			modulation = level;
		}
		return items;
	}

	/** Returns the note on and off events for a sequence of notes played in place of a chord. */

	public final ArrayList buildOrnamentEvents(ArrayList sequence, ArrayList lengths, Chord note, Staff part, int channel, Mood clef, boolean sustain, int startTick, int convert) {
		ArrayList events = new ArrayList();
		// startTick is the chord's moved start in output ticks, and lengths are source ticks that
		// are multiplied by convert. lengths needs an entry for each tone of sequence.
		int total = 0;
		// With sustain, every note-off lands at the sum of all lengths, so an arpeggio's tones end
		// together.
		if (sustain) {
			for (int index = 0; index < lengths.size(); index++) {
				total += ((Integer)lengths.get(index)).intValue();
			}
		}
		int offset = 0;
		for (int index = 0; index < sequence.size(); index++) {
			Note voice = (Note)sequence.get(index);
			int length = (Integer)lengths.get(index);
			int at = offset * convert;
			// Special drum pieces on a neutral-clef staff keep their time slot but sound nothing.
			if ((clef == Mood.NEUTRAL) && (DrumMap.isSpecialPiece(voice.pitch))) {
				offset += length;
			} else {
				int pitch = voice.midiPitch(clef);
				// Away from the neutral clef, the pitch adds the same transposition, chord offset
				// and octave shift as getMidiPitch, and all pitches are then clamped to 0 to 127.
				if (clef != Mood.NEUTRAL) {
					int raw = voice.midiPitch(clef);
					if (!this.score.useConcertPitch) {
						raw += part.index;
					}
					int shifted = Localization.getMidiPitchOffset(note) + raw;
					pitch = InstrumentTables.getOctaveShift(part.instrument) + shifted;
				}
				int clamped = Math.max(0, Math.min(127, pitch));
				PixelData data0 = new PixelData();
				data0.red = ((byte)(channel | 0x90));
				byte pitchByte = data0.green = ((byte)clamped);
				short vel = velocity(note, voice, part);
				// Only Localization.getVelocityFactor scales these tones; the sound parameters'
				// velocity scale used for plain notes is not applied here.
				short scaled = (short)Localization.scaleVelocity(Localization.getVelocityFactor(part.getKeyIndex(), note), vel);
				if (clef == Mood.NEUTRAL) {
					scaled = (short)SongPlayer64.phraseNotes(voice, note, scaled);
				}
				data0.blue = (byte)scaled;
				data0.visible = true;
				TimedItem start0 = new TimedItem();
				start0.end = startTick + at;
				start0.data = data0;
				events.add(start0);
				PixelData data1 = new PixelData();
				data1.red = ((byte)(channel | 0x80));
				data1.green = pitchByte;
				data1.blue = 63;
				data1.visible = false;
				TimedItem end1 = new TimedItem();
				end1.data = data1;
				end1.end = (sustain ? total : offset + length) * convert + startTick;
				events.add(end1);
				offset += length;
			}
		}
		return events;
	}

	/** Returns the staff paired with this one, or null. */

	public final Staff getAdjacentPart(Staff bestPart) {
		ArrayList parts = expandedScore.tracks;
		int index = parts.indexOf(bestPart);
		if (index >= 0) {
			// An accented staff pairs with the staff before it. An unaccented staff pairs with the
			// next staff only when that staff is accented and has the same tied flag. An accented
			// first staff has no pair.
			boolean accented = bestPart.accented;
			if ((accented) && (index > 0)) {
				return (Staff)parts.get(index - 1);
			}
			if (!accented) {
				index++;
				if ((index < parts.size()) && (((Staff)parts.get(index)).accented) && (((Staff)parts.get(index)).tied == bestPart.tied)) {
					return (Staff)parts.get(index);
				}
			}
		}
		return null;
	}

	// Returns the MIDI pitch of this note.

	public final int getMidiPitch(Note note, Chord chord, Staff part, Mood clef) {
		int value = note.midiPitch(clef);
		// Neutral clefs return the raw pitch without a clamp. Other clefs add the staff's
		// transposing index (unless the score uses concert pitch), the chord's offset and the
		// instrument's octave shift, and the result is clamped to 0 to 127.
		if (clef == Mood.NEUTRAL) {
			return value;
		}
		int shifted = !score.useConcertPitch ? value + part.index : value;
		int withOffset = Localization.getMidiPitchOffset(chord) + shifted;
		return Math.max(0, Math.min(127, InstrumentTables.getOctaveShift(part.instrument) + withOffset));
	}

	/**
	 * The ticks from the end of chords, a voice of bar barID of a staff, to the end of the bar's
	 * row: the bars of all staffs at that index last as long as the longest of them
	 * (Score.maxLength), so each staff starts its next bar with the others. A voice without chords
	 * gets the whole row.
	 */
	public final int rowRestTicks(int barID, List chords) {
		ArrayList row = new ArrayList();
		// Every staff of expandedScore must have a bar at barID, since each one is read. Example:
		// a 1920-tick row with chords of 480 and 960 leaves 480.
		for (Object element : expandedScore.tracks) {
			row.add(((Staff)element).bars.get(barID));
		}
		int ticks = Score.maxLength(row);
		for (Object chord : chords) {
			ticks -= ((Chord)chord).getDurationTicks();
		}
		return ticks;
	}

	/** The ticks the chord holds the clock for: its heldTicks entry, or else its written length. */
	public final int heldTicksOf(Chord chord) {
		// A missing entry falls back to the written length, so chords that writeTrack left alone
		// advance by their own duration.
		Integer held = (Integer)heldTicks.get(chord);
		return (held != null) ? held.intValue() : chord.getDurationTicks();
	}

	/**
	 * Base reverb (CC91) level for the song, which each track scales by its own volume or gain. It
	 * is 0 unless reverbEnabled is set.
	 */
	public final int getReverbLevel() {
		if (!reverbEnabled) {
			return 0;
		}
		MasterPreset songSettings = score.masterSettings;
		int reverb = songSettings.reverbMode;
		if (reverb == -1) {
			reverb = defaultVolume;
		}
		int level = 0;
		// Mode 2 gives 70 and mode 1 gives 40; any other mode gives 0. The level is scaled by the
		// preset's reverb percent and capped at 127, so mode 2 at 50 percent gives 35.
		if (reverb == 2) {
			level = 70;
		} else if (reverb == 1) {
			level = 40;
		}
		return (int)Math.round(Math.min(127.0, level * songSettings.reverbLevel / 100.0));
	}

	public final void writeMidi() {

		// Meta constants: 0x2F ends a track, and 0x03 is the track-name type, also reused as the
		// 3-byte length of tempo events.
		Byte off = (byte)47; // x2F
		Byte nameCode = (byte)3; // x03
		Byte meta = (byte)-1; // xFF
		Byte zero = (byte)0; // x00

		// Schedule the channels.

		ArrayList mainTracks = new ArrayList();
		HashSet used = new HashSet();
		for (int partID = 0; partID < expandedScore.tracks.size(); partID++) {
			Staff part = (Staff)expandedScore.tracks.get(partID);
			if (part.instrument != Instrument.DRUM) {
				// Non-drum staffs take their index as channel and skip 9, which drums use. Staff 8
				// gets 8, staff 9 gets 10, and staff 15 onward would need 16 or more, so it gets
				// no track. Every drum staff shares channel 9.
				int channel = (partID >= 9) ? partID + 1 : partID;
				if (channel <= 15) {
					used.add(channel);
					mainTracks.add(new Object[] {part, channel, 0, null});
				}
			} else {
				int channel = 9;
				used.add(channel);
				mainTracks.add(new Object[] {part, channel, 0, null});
			}
		}
		ArrayList secondaryTracks = new ArrayList();
		Staff partPrev = null;
		int channelPrev = -1;
		for (Object element : expandedScore.tracks) {
			Staff part = (Staff)element;
			int octave = part.octave;
			// Each staff that is not tied, not drums and not neutral-clef, and whose octave is 1
			// to 128, gets a second track playing program octave. An accented staff right after
			// one with the same instrument and octave reuses channelPrev, the last channel chosen.
			// Any other staff takes the lowest free channel except 9, and no track is added when
			// none is free.
			if ((octave < 1) || (octave > 128) || (part.tied) || (part.instrument == Instrument.DRUM) || (part.clef == Mood.NEUTRAL)) {
				partPrev = part;
				continue;
			}
			Staff partLast = partPrev;
			partPrev = part;
			if ((!part.accented) || (partLast == null) || (partLast.instrument != part.instrument) || (partLast.octave != octave) || (channelPrev < 0)) {
				channelPrev = -1;
				for (int offset = 0; (offset < 16) && (channelPrev < 0); offset++) {
					if ((offset != 9) && (!used.contains(offset))) {
						channelPrev = offset;
					}
				}
			}
			if (channelPrev < 0) {
				continue;
			}
			used.add(channelPrev);
			secondaryTracks.add(new Object[] {part, channelPrev, 1, null});
		}
		// Secondary tracks are written after all primary ones.
		mainTracks.addAll(secondaryTracks);
		partChannels.clear();
		channelAssignments = mainTracks;
		HashSet assigned = new HashSet();
		for (Object element : channelAssignments) {
			Object[] assignment = (Object[])element;
			assigned.add((Integer)assignment[1]);
		}
		ArrayList overflow = new ArrayList();
		ArrayList midiTracks = new ArrayList(expandedScore.midiTracks);
		if (chordNames && playsChordNames(score)) {
			// The chord-name track goes first among the MIDI tracks, so it takes the first free
			// channel.
			midiTracks.add(0, chordNameTrack());
		}
		for (Object element : midiTracks) {
			Track track = (Track)element;
			int channel;
			// MIDI tracks take channels that no staff track holds, with drums sharing 9. A track
			// left without a channel is not written.
			if (track.instrument == Instrument.DRUM) {
				channel = 9;
			} else {
				channel = -1;
				for (int offset = 0; (offset < 16) && (channel < 0); offset++) {
					if ((offset != 9) && (!assigned.contains(offset))) {
						channel = offset;
					}
				}
			}
			if (channel < 0) {
				continue;
			}
			assigned.add(channel);
			overflow.add(new Object[] {track, channel});
		}
		extraTracks = overflow;
		// Staff channels stay reserved even when staff tracks are left out, so the MIDI tracks get
		// the same channels either way.
		if (!staffNotes) {
			channelAssignments = new ArrayList();
		}

		// Write the header.

		writeBytes(textToBytes("MThd"));
		writeBytes(intToBytes(6));
		writeBytes(shortToBytes((short)1));
		// The track count is the tempo track plus one per staff assignment and one per MIDI track.
		int trackCount = extraTracks.size() + channelAssignments.size() + 1;
		writeBytes(shortToBytes((short)trackCount));
		writeBytes(shortToBytes(ticksPerQuarter));

		// Write time (x58), key (x59) and tempo (x51) events.
		// - FF 58 04 nn dd cc bb (time)
		//   nn = numerator, dd = exponent of 2 (x04=16ths, x03=8ths, x02=qtrs, ...)
		// - FF 59 02 sf mi
		//   sf = count of # (neg if b)  (x00=C, x01=G, x02=D, ...)
		//   mi=major (0) or minor (1)

		writeBytes(textToBytes("MTrk"));
		ArrayList trackData = new ArrayList();

		trackData.add(zero); // delta
		trackData.add(meta);
		trackData.add(nameCode);
		// The name length is one byte holding the char count, which matches the one byte per char
		// that textToBytes writes.
		trackData.add(Byte.valueOf((byte)score.name.length()));
		trackData.addAll(textToBytes(score.name));

		// The times, keys and tempos come from the longest staff: the bars computeRows adds to the
		// shorter ones have no tempo.
		Staff notesTrack = (Staff)expandedScore.tracks.get(score.tracks.indexOf(score.longestTrack()));
		if (notesTrack.bars.size() != 0) {
			int transpose0 = InstrumentTables.getTuningOffsetB(notesTrack.instrument);

			ArrayList times = new ArrayList();

			Duration startTime = (notesTrack.bars.size() > 0) ? ((Measure)notesTrack.bars.get(0)).timeSignature : score.timeSignature;

			NoteItem beginItem = new NoteItem();
			beginItem.start = 0;
			beginItem.note = startTime;
			times.add(beginItem);

			KeySignature keySig = ((Measure)notesTrack.bars.get(0)).getAccidentals();
			// When the staff's instrument has a tuning offset, the key is respelled through
			// Localization.chooseKeySpelling.
			if (transpose0 != 0) {
				keySig = Localization.chooseKeySpelling(transpose0, keySig);
			}
			ClipItem clipItem = new ClipItem();
			clipItem.start = 0;
			clipItem.clip = keySig;
			times.add(clipItem);

			int barsCount = 0;
			for (Object element : expandedScore.tracks) {
				barsCount = Math.max(barsCount, ((Staff)element).bars.size());
			}
			ArrayList groups = new ArrayList();
			ArrayList allWidths = new ArrayList();
			ArrayList timeStamps = new ArrayList();
			long timeStamp = 0L;
			boolean adjustChords = false;
			// adjustChords turns on when any chord of any staff has a span mark in bits 0x30000 or
			// an a tempo flag. Tempos then come from Localization.adjustDurations instead of bar
			// widths.
			for (int barId = 0; barId < barsCount; ++barId) {
				ArrayList snapShot = new ArrayList();
				for (Object element : expandedScore.tracks) {
					Staff part = (Staff)element;
					if (barId < part.bars.size()) {
						snapShot.add((Measure)part.bars.get(barId));
					}
				}
				if (snapShot.isEmpty()) {
					continue;
				}
				Measure host = (Measure)notesTrack.bars.get(barId);
				ArrayList layers = Localization.splitVoiceLayers(barId, snapShot, false);
				// Each layer is stamped with layerTick and the host bar's width. layerTick starts
				// at the bar's row start and advances by the shortest chord of the layer, or by 0
				// when the layer has no chords.
				long layerTick = timeStamp;
				for (Object layer : layers) {
					List motes = (List)layer;
					ArrayList notes = Localization.flattenNotes(motes);
					int myTick = -1;
					for (Object element : notes) {
						Chord mynote = (Chord)element;
						adjustChords = (adjustChords || ((mynote.spanMarks & 0x30000) != 0) || (mynote.aTempo));
						int ticks = mynote.getDurationTicks();
						if (myTick != -1) {
							ticks = Math.min(myTick, ticks);
						}
						myTick = ticks;
					}
					groups.add(motes);
					allWidths.add(Integer.valueOf(host.width));
					timeStamps.add(Integer.valueOf((int)layerTick));
					int ticks = Math.max(0, myTick);
					layerTick += (long)(ticksPerQuarter / 480 * ticks);
				}
				// The next bar starts at the row's end, whatever the layers added.
				timeStamp += (long)(ticksPerQuarter / 480 * rowRestTicks(barId, Collections.EMPTY_LIST));
			}
			ArrayList cursor = null;
			if ((adjustChords) && (!groups.isEmpty())) {
				ArrayList sizes = Localization.adjustDurations(groups, allWidths, false);
				cursor = new ArrayList();
				// Only layers whose tempo differs from the layer before become change points:
				// tempos 100, 100, 90 give points at the first and third stamps.
				for (int i = 0; i < sizes.size(); i = i + 1) {
					if ((i == 0) || (!((Integer)sizes.get(i)).equals(sizes.get(i - 1)))) {
						cursor.add(new int[] {((Integer)timeStamps.get(i)).intValue(), ((Integer)sizes.get(i)).intValue()});
					}
				}
			}
			WeightedItem tempoItem = new WeightedItem();
			tempoItem.start = 0;
			// The opening tempo is the first change point, or the score's tempo when no layer
			// adjusts.
			tempoItem.weight = (cursor != null) ? (short)((int[])cursor.get(0))[1] : score.tempo;
			times.add(tempoItem);
			for (int i = 1; (cursor != null) && (i < cursor.size()); i = i + 1) {
				tempoItem = new WeightedItem();
				tempoItem.start = ((int[])cursor.get(i))[0];
				tempoItem.weight = (short)((int[])cursor.get(i))[1];
				times.add(tempoItem);
			}
			// A later bar of the longest staff adds an event at its row start in three cases. A
			// time signature event when its signature differs from the bar before, a key event
			// when its accidentals object differs, and, without adjusted tempos, a tempo event
			// when its width changes; width is written as beats per minute.
			if (notesTrack.bars.size() > 0) {
				float start = 0;
				Measure myLast = (Measure)notesTrack.bars.get(0);
				for (int barId = 1; barId < notesTrack.bars.size(); ++barId) {
					start += rowRestTicks(barId - 1, Collections.EMPTY_LIST) / 480f;
					int beat = (int)(ticksPerQuarter * start);
					Measure myBar = (Measure)notesTrack.bars.get(barId);
					if (!myBar.timeSignature.equals(myLast.timeSignature)) {
						beginItem = new NoteItem();
						beginItem.start = beat;
						beginItem.note = myBar.timeSignature;
						times.add(beginItem);
					}
					if (myBar.getAccidentals() != myLast.getAccidentals()) {
						keySig = myBar.getAccidentals();
						if (transpose0 != 0) {
							keySig = Localization.chooseKeySpelling(transpose0, keySig);
						}
						clipItem = new ClipItem();
						clipItem.start = beat;
						clipItem.clip = keySig;
						times.add(clipItem);
					}
					short width = myBar.width;
					if ((width != myLast.width) && (cursor == null)) {
						tempoItem = new WeightedItem();
						tempoItem.start = beat;
						tempoItem.weight = width;
						times.add(tempoItem);
					}
					myLast = myBar;
				}
			}

			// Slow down over the fade at the end.

			int[] fadeParams = getLastMeasureSpan();
			if ((fadeParams != null) && ("slow".equals(score.accompaniment.fadeType))) {
				int fadeStart = fadeParams[0];
				// The slow fade lowers the tempo once per quarter toward 70 percent of the last
				// bar's tempo. Example: 4 beats from 120 give 111, 102, 93 and 84.
				int beats = Math.max(1, Math.round((float)(fadeParams[1] - fadeStart) / ticksPerQuarter));
				short lastTempo = ((Measure)ListUtils.fromEnd(1, notesTrack.bars)).width;
				for (int i = 0; i < beats; i++) {
					tempoItem = new WeightedItem();
					tempoItem.start = i * ticksPerQuarter + fadeStart;
					tempoItem.weight = (short)(int)Math.max(1L, Math.round((1.0 - Math.max(0.0, Math.min(1.0, (i + 1.0) / beats)) * 0.3) * lastTempo));
					times.add(tempoItem);
				}
			}
			// The meta events are sorted by ComparatorByKind(24) first, since each delta is taken
			// from the previous event's start.
			Collections.sort(times, new ComparatorByKind(24));
			for (int index = 0; index < times.size(); index++) {
				TimedItem item = (TimedItem)times.get(index);
				int delta = item.start;
				if (index > 0) {
					delta = (int)((float)delta - ((TimedItem)times.get(index - 1)).start);
				}
				if (item instanceof NoteItem) {
					Duration time = ((NoteItem)item).note;
					trackData.addAll(variableLength(delta));
					trackData.add(meta);
					trackData.add(Byte.valueOf((byte)88));
					trackData.add(Byte.valueOf((byte)4));
					trackData.add(Byte.valueOf(time.numerator));
					// The denominator is written as its power of two, 8 giving 3; 24 and 8 are
					// MIDI clocks per click and 32nd notes per quarter.
					trackData.add(Byte.valueOf((byte)Integer.numberOfTrailingZeros(time.denominator)));
					trackData.add(Byte.valueOf((byte)24));
					trackData.add(Byte.valueOf((byte)8));
				} else if (item instanceof ClipItem) {
					KeySignature key = ((ClipItem)item).clip;
					trackData.addAll(variableLength(delta));
					trackData.add(meta);
					trackData.add(Byte.valueOf((byte)89));
					trackData.add(Byte.valueOf((byte)2));
					// Key events carry the signed sharp count and always major mode (0).
					trackData.add(Byte.valueOf((byte)Localization.getSignedAccidentalCount(key)));
					trackData.add(zero);
				} else if (item instanceof WeightedItem) {
					WeightedItem tempo = (WeightedItem)item;
					trackData.addAll(variableLength(delta));
					trackData.add(meta);
					trackData.add(Byte.valueOf((byte)81));
					trackData.add(nameCode);
					// A tempo is microseconds per quarter in three big-endian bytes: 120 gives
					// 500000, written 07 A1 20.
					int microseconds = 60000000 / tempo.weight;
					int low = microseconds % 256;
					int rest = microseconds / 256;
					int mid = rest % 256;
					trackData.add(Byte.valueOf((byte)(rest / 256)));
					trackData.add(Byte.valueOf((byte)mid));
					trackData.add(Byte.valueOf((byte)low));
				}
			}
			// End of track: delta 0, then FF 2F 00.
			trackData.add(zero);
			trackData.add(meta);
			trackData.add(off);
			trackData.add(zero);
			writeBytes(intToBytes(trackData.size()));
			writeBytes(trackData);
		}

		// Write the staff tracks.

		for (Object element : channelAssignments) {
			Object[] assignment = (Object[])element;
			writeTrack((Staff)assignment[0], (Integer)assignment[1], (Integer)assignment[2], (PlaybackParams2)assignment[3]);
		}

		// Write the MIDI tracks.

		for (Object element : extraTracks) {
			Object[] assignment = (Object[])element;
			Track track = (Track)assignment[0];
			int channel = (Integer)assignment[1];
			// Each MIDI track opens at delta 0 with a channel prefix (FF 20 01), its name with a
			// variable-length size and a program change.
			writeBytes(textToBytes("MTrk"));
			ArrayList data = new ArrayList();
			data.add(zero);
			data.add(meta);
			data.add(Byte.valueOf((byte)32));
			data.add(Byte.valueOf((byte)1));
			data.add(Byte.valueOf((byte)channel));
			ArrayList nameBytes = textToBytes(track.name);
			data.add(zero);
			data.add(meta);
			data.add(nameCode);
			data.addAll(variableLength(nameBytes.size()));
			data.addAll(nameBytes);
			data.add(zero);
			data.add(Byte.valueOf((byte)(channel | 0xC0)));
			data.add(Byte.valueOf((byte)Math.max(0, Math.min(127, track.getProgram() - 1))));
			// Pan is sent only when it is nonzero, and reverb only when the base level scaled by
			// the track's gain stays above 0.
			if (track.pan != 0) {
				data.add(zero);
				data.add(Byte.valueOf((byte)(channel | 0xB0)));
				data.add(Byte.valueOf((byte)10));
				data.add(Byte.valueOf((byte)toMidiPan(track.pan)));
			}
			int reverb = (int)Math.round(getReverbLevel() * track.gain / 100.0);
			if (reverb > 0) {
				data.add(zero);
				data.add(Byte.valueOf((byte)(channel | 0xB0)));
				data.add(Byte.valueOf((byte)91));
				data.add(Byte.valueOf((byte)reverb));
			}
			int timeMultiplier = ticksPerQuarter / 480;
			ArrayList events = new ArrayList();
			for (Object clipElement : track.clips) {
				Clip clip = (Clip)clipElement;
				// Muted clips, empty clips and muted tracks add nothing. Events are mapped with
				// toLocal and kept only from the clip's offset up to, but not including, its end.
				if ((clip.muted) || (clip.length <= 0L) || (track.mute)) {
					continue;
				}
				long endTick = clip.getEnd();
				for (Object noteElement : clip.events) {
					NoteEvent event = (NoteEvent)noteElement;
					long eventTick = clip.toLocal(event.tick);
					int pitch = track.getPitch(event, clip);
					if ((event.tick >= clip.offset) && (eventTick < endTick) && (pitch >= 0)) {
						double length = event.duration;
						// Note length is the event's duration scaled by the track's length
						// percent, at least 1 tick and cut at the clip end: 480 ticks at 75 give
						// 360.
						long stopTick = Math.min(endTick, eventTick + Math.max(1, (int)Math.round(track.length / 100.0 * length)));
						PixelData data0 = new PixelData();
						data0.red = ((byte)(channel | 0x90));
						byte pitchByte = data0.green = ((byte)pitch);
						data0.blue = ((byte)track.getVelocity(event, clip));
						data0.visible = true;
						TimedItem start0 = new TimedItem();
						long multiplier = timeMultiplier;
						start0.end = (int)(eventTick * multiplier);
						start0.data = data0;
						events.add(start0);
						PixelData data1 = new PixelData();
						data1.red = ((byte)(channel | 0x80));
						data1.green = pitchByte;
						// Note-offs here carry velocity 0, while staff tracks use 63.
						data1.blue = 0;
						data1.visible = false;
						TimedItem end1 = new TimedItem();
						end1.end = (int)(stopTick * multiplier);
						end1.data = data1;
						events.add(end1);
					}
				}
				for (Object messageElement : clip.controls) {
					MidiMessage message = (MidiMessage)messageElement;
					long eventTick = clip.toLocal(message.tick);
					int type = message.status & 0xF0;
					if ((message.tick >= clip.offset) && (eventTick < endTick)) {

						// Keep controllers and pitch bends, and polyphonic pressure on drums.

						if ((type != 176) && (type != 224)) {
							if (type != 160) {
								continue;
							}
							if (track.instrument != Instrument.DRUM) {
								continue;
							}
						}
						PixelData com = new PixelData();
						// The message's own channel is replaced by the track's.
						com.red = ((byte)(type | channel));
						com.green = ((byte)message.data1);
						com.blue = ((byte)message.data2);
						com.visible = false;
						TimedItem item = new TimedItem();
						item.end = (int)(timeMultiplier * eventTick);
						item.data = com;
						events.add(item);
					}
				}
			}
			if (trackVolumes) {
				// Example: track volume 80 and master volume 100 give 80 * 100 * 127 / 10000 = 81.
				events.add(controlChange(channel, 7, Math.min(127, track.volume * score.masterVolume * 127 / 10000), 0));
			}
			// Uses the channelVolume left by the last writeTrack, or 100 when no staff track was
			// written.
			addPanAndVolume(track.effects, channel, timeMultiplier, events);
			// Each delta is taken from the previous event's tick after sorting by
			// EventComparator(3), and every message is written as three bytes with no running
			// status.
			Collections.sort(events, new EventComparator(3));
			int lastTick = 0;
			for (Object eventElement : events) {
				TimedItem item = (TimedItem)eventElement;
				int eventTick = item.end;
				data.addAll(variableLength(item.start = eventTick - lastTick));
				PixelData com = (PixelData)item.data;
				data.add(Byte.valueOf(com.red));
				data.add(Byte.valueOf(com.green));
				data.add(Byte.valueOf(com.blue));
				lastTick = eventTick;
			}
			data.add(zero);
			data.add(meta);
			data.add(off);
			data.add(zero);
			writeBytes(intToBytes(data.size()));
			writeBytes(data);
		}
	}

	/** Writes bytes to the output. */

	public final void writeBytes(ArrayList data) {
		for (Object element : data) {
			Byte value = (Byte)element;
			output.add(value);
		}
	}

	// Writes the MIDI track of a staff.
	//  int kind (0=primary, 1=secondary)

	public final void writeTrack(Staff part, int channel, int kind, PlaybackParams2 instrument) {
		Byte meta = (byte)-1; // xFF
		Byte zero = (byte)0; // x00
		// kind 1 marks the secondary track. It plays program part.octave, sets its own CC7 from
		// expression, drops lyrics and program changes, and moves its notes with
		// InstrumentTables.transposeToRange.
		boolean octaveChange = (kind == 1);
		writeBytes(textToBytes("MTrk"));

		ArrayList trackData = new ArrayList();

		// Write the channel prefix and the track name.

		trackData.add(zero); // delta
		trackData.add(meta);
		trackData.add(Byte.valueOf((byte)32));
		trackData.add(Byte.valueOf((byte)1));
		trackData.add(Byte.valueOf((byte)channel));
		trackData.add(zero); // delta
		trackData.add(meta);
		trackData.add(Byte.valueOf((byte)3));
		// The name (FF 03) and instrument (FF 04) metas both carry the instrument's short name
		// when the score shows track names, else empty text, each with a one-byte length.
		String trackName = (score.showTrackNames) ? InstrumentTables.getShortName(part.instrument) : "";
		trackData.add(Byte.valueOf((byte)trackName.length()));
		trackData.addAll(textToBytes(trackName));

		// Write the instrument name.

		trackData.add(zero); // delta
		trackData.add(meta);
		trackData.add(Byte.valueOf((byte)4));
		trackData.add(Byte.valueOf((byte)trackName.length()));
		trackData.addAll(textToBytes(trackName));

		// Set the program.

		trackData.add(zero); // delta
		trackData.add(Byte.valueOf((byte)(channel | 0xC0)));
		// Programs are 1-based: octave on the secondary track, the filter's program, or the
		// staff's key index, each written minus one.
		int programValue = octaveChange ? part.octave : (instrument != null) ? instrument.program : part.getKeyIndex();
		trackData.add(Byte.valueOf((byte)(programValue - 1)));

		if (part.instrument != Instrument.DRUM) {
			// Non-drum channels record the program's volume offset plus the filter's gain.
			channelTuning[(channel)] = InstrumentTables.getVolumeOffset(programValue) + ((instrument != null) ? instrument.gainDb : 0.0F);
		}
		if (octaveChange) {
			trackData.add(zero); // delta
			trackData.add(Byte.valueOf((byte)(channel | 0xB0)));
			trackData.add(Byte.valueOf((byte)7));
			int expression = part.expression;
			Instrument[] instruments = InstrumentTables.ALL_INSTRUMENTS;
			// The expression is scaled by its square root: expression 64 gives sqrt(0.64) * 100 =
			// 80.
			trackData.add(Byte.valueOf((byte)(int)Math.round(Math.sqrt(expression / 100.0) * 100.0)));
		}
		// A nonzero detune is written as a pan controller through toMidiPan.
		if (part.detune != 0) {
			trackData.add(zero); // delta
			trackData.add(Byte.valueOf((byte)(channel | 0xB0)));
			trackData.add(Byte.valueOf((byte)10));
			trackData.add(Byte.valueOf((byte)toMidiPan(part.detune)));
		}

		// Set the reverb level.

		int level = (int)Math.round(getReverbLevel() * part.volume / 100.0);
		if (level > 0) {
			trackData.add(zero); // delta
			trackData.add(Byte.valueOf((byte)(channel | 0xB0)));
			trackData.add(Byte.valueOf((byte)91));
			trackData.add(Byte.valueOf((byte)level));
		}

		int value;
		if (octaveChange) {

			// Scale the expression by its square root.

			int expression = part.expression;
			Instrument[] instruments = InstrumentTables.ALL_INSTRUMENTS;
			value = (int)Math.round(Math.sqrt(expression / 100.0) * 100.0);
		} else {
			value = 100;
		}

		// Set before the automation below reads it.
		channelVolume = value;

		// Apply the swing to the bars.

		ArrayList comms = new ArrayList();
		List indices = (List)partVoices.get(part);
		Integer offsetTick = (Integer)partPrograms.get(part);
		if (indices != null) {
			// Both voices are swung with the per-bar modes and the pickup offset the constructor
			// stored. A staff missing from partVoices is not swung.
			Localization.collectBarNotes(part.bars, 1, (offsetTick == null) ? 0 : offsetTick.intValue(), indices, score.swingRatio);
			Localization.collectBarNotes(part.bars, 2, (offsetTick == null) ? 0 : offsetTick.intValue(), indices, score.swingRatio);
		}

		// Copy the dynamics for tied staffs from the first staff.

		if (part.tied) {
			// Tied staffs copy markings from the first staff, unless that staff is this one or is
			// itself tied.
			Score source = expandedScore;
			if ((source.tracks.size() != 0) && (source.tracks.get(0) != part) && (!((Staff)source.tracks.get(0)).tied)) {
				Staff sourceStaff = (Staff)source.tracks.get(0);
				for (int barID = 0; (barID < sourceStaff.bars.size()) && (barID < part.bars.size()); ++barID) {
					int targetTick = 0;
					for (Object sourceElement : ((Measure)sourceStaff.bars.get(barID)).notes) {
						Chord sourceNote = (Chord)sourceElement;
						if (sourceNote.tied) {
							targetTick += sourceNote.getDurationTicks();
							continue;
						}
						// A gradualChangeStop of 1 counts as no stop here.
						if ((sourceNote.dynamics != DynamicsLevel.DYNAMICS_NONE) || (sourceNote.gradualChange != GradualChange.GRADUAL_CHANGE_NONE) || (sourceNote.gradualChangeStop != 1)) {
							int sourceTick = 0;
							for (Object partElement : ((Measure)part.bars.get(barID)).notes) {
								Chord partNote = (Chord)partElement;
								if (partNote.tied) {
									sourceTick += partNote.getDurationTicks();
									continue;
								}
								// The marking lands on the first non-tied chord of this staff that
								// starts at or after the source chord's tick. For example, a forte
								// on a source chord at 480 goes to this staff's chord at 480, or
								// else to the next one after it.
								if (sourceTick >= targetTick) {
									if (sourceNote.dynamics != DynamicsLevel.DYNAMICS_NONE) {
										partNote.dynamics = sourceNote.dynamics;
									}
									if (sourceNote.gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
										partNote.gradualChange = sourceNote.gradualChange;
									}
									if (sourceNote.gradualChangeStop != 1) {
										partNote.gradualChangeStop = sourceNote.gradualChangeStop;
									}
									break;
								}
								sourceTick += partNote.getDurationTicks();
							}
						}
						targetTick += sourceNote.getDurationTicks();
					}
				}
			}
		}

		// Extract all notes and play them.

		heldTicks.clear();
		ArrayList rawNotes = new ArrayList();
		for (int barID = 0; barID < part.bars.size(); barID++) {
			Measure bar = (Measure)part.bars.get(barID);
			rawNotes.addAll(bar.notes);
			int restTicks = rowRestTicks(barID, bar.notes);
			if (restTicks > 0) {
				// A bar shorter than its row, or without notes, ends with a rest up to the row's end
				// so later bars keep their time with the other staffs.
				Chord myRest = Chord.createRest();
				myRest.playLength = (short)restTicks;
				heldTicks.put(myRest, restTicks);
				rawNotes.add(myRest);
			}
		}
		Mood tempoT = Mood.NEUTRAL;
		ArrayList mainNotes = new ArrayList();
		for (Object element : rawNotes) {
			Chord note = (Chord)element;
			List graces = note.graceNotes;
			if ((graces != null) && (graces.size() > 0)) {
				int i_data = ((Chord)note.graceNotes.get(0)).graceNoteType;
				// Drum staffs pass the neutral clef to getNoteDelay; other staffs pass null.
				Mood q_dc = (part.instrument == Instrument.DRUM) ? tempoT : null;
				// Grace notes take their time from the main chord, split evenly by integer
				// division. Three grace notes sharing 100 ticks get 33 each, and the spare tick
				// goes to none of them. They sound in turn from the main chord's start, and the
				// main chord holds the rest of its length, so the chords after it keep their time.
				int myTicks = Localization.getNoteDelay(i_data, q_dc, note);
				note.playLength = (short)(note.getDurationTicks() - myTicks);
				int unit = myTicks / note.graceNotes.size();
				for (Object subElement : note.graceNotes) {
					((Chord)subElement).playLength = (short)unit;
					heldTicks.put(subElement, unit);
				}
				heldTicks.put(note, note.getDurationTicks() - unit * note.graceNotes.size());
				mainNotes.addAll(note.graceNotes);
				mainNotes.add(note);
				continue;
			}
			mainNotes.add(note);
		}

		// Extract lower notes and play them.

		rawNotes = new ArrayList();
		// The second voice gets the same row-end rests and grace handling as the main voice, in
		// its own list.
		for (int barID = 0; barID < part.bars.size(); barID++) {
			Measure bar = (Measure)part.bars.get(barID);
			rawNotes.addAll(bar.auxNotes);
			int restTicks = rowRestTicks(barID, bar.auxNotes);
			if (restTicks > 0) {
				Chord myRest = Chord.createRest();
				myRest.playLength = (short)restTicks;
				heldTicks.put(myRest, restTicks);
				rawNotes.add(myRest);
			}
		}
		ArrayList noteTree = new ArrayList();
		for (Object element : rawNotes) {
			Chord note = (Chord)element;
			List graces = note.graceNotes;
			if ((graces != null) && (graces.size() > 0)) {
				int myTicks = Localization.getNoteDelay(((Chord)note.graceNotes.get(0)).graceNoteType, (part.instrument == Instrument.DRUM) ? tempoT : null, note);
				note.playLength = (short)(note.getDurationTicks() - myTicks);
				int unit = myTicks / note.graceNotes.size();
				for (Object subElement : note.graceNotes) {
					((Chord)subElement).playLength = (short)unit;
					heldTicks.put(subElement, unit);
				}
				heldTicks.put(note, note.getDurationTicks() - unit * note.graceNotes.size());
				noteTree.addAll(note.graceNotes);
				noteTree.add(note);
				continue;
			}
			noteTree.add(note);
		}

		// Remove tied notes.

		ArrayList deleteMe = new ArrayList();
		// The walk runs backward and stops before index 0, so the first chord is never merged. A
		// chord whose every note goes on from the previous chord (tied by Score.tieChords) is
		// removed, and the ticks it holds are added to the previous chord's, which sounds for them
		// all: a tie of three chords gathers into its first.
		for (int i = mainNotes.size() - 1; i > 0; i--) {
			Chord mynote = (Chord)mainNotes.get(i);
			if (mynote.tied) {
				Chord lastNote = (Chord)mainNotes.get(i - 1);
				deleteMe.add(mynote);
				int held = heldTicksOf(lastNote) + heldTicksOf(mynote);
				heldTicks.put(lastNote, held);
				// playLength grows to the summed ticks unless it is already longer. Each merged
				// chord takes the cachedOffset of the chord after it, so the first of a chain ends
				// with the last one's. Example: chords of 480, 480 and 240 leave the first holding
				// 1200.
				lastNote.playLength = (short)Math.max(lastNote.playLength, held);
				lastNote.cachedOffset = mynote.cachedOffset;
			}
		}

		// Remove tied notes.

		for (int i = noteTree.size() - 1; i > 0; i--) {
			Chord mynote = (Chord)noteTree.get(i);
			if (mynote.tied) {
				Chord lastNote = (Chord)noteTree.get(i - 1);
				deleteMe.add(mynote);
				int held = heldTicksOf(lastNote) + heldTicksOf(mynote);
				heldTicks.put(lastNote, held);
				lastNote.playLength = (short)Math.max(lastNote.playLength, held);
				lastNote.cachedOffset = mynote.cachedOffset;
			}
		}

		// One list of removed chords serves both voices, and removeAll drops them from each.
		mainNotes.removeAll(deleteMe);
		noteTree.removeAll(deleteMe);

		// Send the commands and add the notes.

		applyDynamics(mainNotes);
		applyDynamics(noteTree);
		final int timeMultiplier = ticksPerQuarter / 480;
		for (Object element : part.bars) {
			Measure bar = (Measure)element;
			boolean eligibleMeasure = false;
			// The default controllers go out once, at tick 0, and only when some bar has a
			// portamento or slide chord; the loop stops at the first such bar.
			for (Object chord : bar.notes) {
				if (Localization.isPortamentoOrSlide((Chord)chord)) {
					eligibleMeasure = true;
					break;
				}
			}
			if (!eligibleMeasure) {
				for (Object chord : bar.auxNotes) {
					if (Localization.isPortamentoOrSlide((Chord)chord)) {
						eligibleMeasure = true;
						break;
					}
				}
			}
			if (!eligibleMeasure) {
				continue;
			}

			// Write the default controller values for the track.

			int[][] defaults = Localization.getDefaultControllers();
			for (int index = 0; index < 6; index = index + 1) {
				int[] controller = defaults[index];
				comms.add(controlChange(channel, controller[0], controller[1], 0));
			}

			// Set up the alternate channel with the same defaults.

			Integer altChan = (Integer)partChannels.get(part);
			// The alternate channel gets the staff's program, the same defaults, the detune pan
			// and its own tuning entry, but only when there is no filter and it differs from the
			// staff channel.
			if ((altChan != null) && (instrument == null) && (altChan.intValue() != channel)) {
				comms.add(programChange(altChan.intValue(), part.getKeyIndex(), 0));
				defaults = Localization.getDefaultControllers();
				for (int index = 0; index < 6; index = index + 1) {
					int[] controller = defaults[index];
					comms.add(controlChange(altChan.intValue(), controller[0], controller[1], 0));
				}
				if (part.detune != 0) {
					comms.add(controlChange(altChan.intValue(), 10, toMidiPan(part.detune), 0));
				}
				channelTuning[(altChan.intValue())] = InstrumentTables.getVolumeOffset(part.getKeyIndex());
			}
			break;
		}

		ArrayList staves = new ArrayList();
		staves.add(part);
		Staff otherPart = getAdjacentPart(part);
		if (otherPart != null) {
			staves.add(otherPart);
		}
		// The pedal events of the staff and of its pair are all sent on this channel, scaled by
		// the tick multiplier.
		for (Object element : staves) {
			Staff host = (Staff)element;
			List p0 = (List)partPedals.get(host);
			if (p0 == null) {
				continue;
			}
			for (Object of : p0) {
				int[] prop = (int[])of;
				comms.add(controlChange(channel, 64, prop[1], prop[0] * timeMultiplier));
			}
		}

		// Add the expression (CC11) events.

		if (!part.tied) {
			// Each bar advances the clock to its row's end, as the notes do, so expression points
			// stay aligned with them.
			int tick = 0;
			for (int barID = 0; barID < part.bars.size(); barID++) {
				Measure bar = (Measure)part.bars.get(barID);
				for (Object chordElement : bar.notes) {
					Chord chord = (Chord)chordElement;
					ArrayList curve = Localization.buildVelocityPairs(chord, part);
					for (Object point : curve) {
						int[] expression = (int[])point;
						comms.add(controlChange(channel, 11, expression[1], (tick + expression[0]) * timeMultiplier));
					}
					tick = chord.getDurationTicks() + tick;
				}
				tick += rowRestTicks(barID, bar.notes);
			}
		}

		if (trackVolumes) {
			// Example: staff volume 80 and master volume 100 give CC7 81, at tick 0.
			comms.add(controlChange(channel, 7, Math.min(127, part.volume * score.masterVolume * 127 / 10000), 0));
		}

		// Add the pan and volume automation.

		if (!part.tied) {
			otherPart = getAdjacentPart(part);
			// An accented staff with a pair takes its automation lanes from the pair's lyricLines,
			// and tied staffs add none.
			addPanAndVolume((part.accented) && (otherPart != null) ? otherPart.lyricLines : part.lyricLines, channel, timeMultiplier, comms);
		}

		// Only the main voice, called with start true, emits lyrics and modulation.
		comms.addAll(buildNoteEvents(mainNotes, part, channel, timeMultiplier, true, instrument));
		comms.addAll(buildNoteEvents(noteTree, part, channel, timeMultiplier, false, instrument));

		// Sort the list before creating the messages.

		Collections.sort(comms, new ComparatorByKind(25));

		// Apply the delta times.

		for (int index = 0; index < comms.size(); index = index + 1) {
			TimedItem item = (TimedItem)comms.get(index);
			// Each delta is an event's end minus the previous event's end, so the list must be
			// sorted already; the first event's delta is its own tick.
			if (index == 0) {
				item.start = item.end;
			} else {
				TimedItem itemPrev = (TimedItem)comms.get(index - 1);
				item.start = item.end - itemPrev.end;
			}
		}
		if (octaveChange) {

			// Drop the lyrics and program changes, and move the notes into range.

			ArrayList neoCommands = new ArrayList();
			// Dropped lyric items and program changes pass their deltas on to the next kept event.
			// Example: deltas of 10 (lyric), 5 (program) and 7 (note) leave the note with 22.
			int aclTime = 0;
			for (Object element : comms) {
				TimedItem item = (TimedItem)element;
				if (item.data instanceof ItemList) {
					aclTime += item.start;
					continue;
				}
				item.start += aclTime;
				if (item.data instanceof PixelData) {
					PixelData com = (PixelData)item.data;
					int type = com.red & 0xF0;
					if ((type == 128) || (type == 144)) {
						// Note-on and note-off pitches are moved into range for part.octave.
						com.green = (byte)InstrumentTables.transposeToRange(com.green & 0xFF, part.octave);
					}
					if (com.selected) {
						aclTime = item.start;
						continue;
					}
				}
				neoCommands.add(item);
				aclTime = 0;
			}
			comms = neoCommands;
		}

		// Scale the commands that occur during the fade.

		int[] fadeParams = getLastMeasureSpan();
		// In a fade-type ending, note-on velocities from the fade start fall linearly to 15
		// percent at its end, with a minimum of 1. Example: halfway through, velocity 80 becomes
		// 46. Zero velocities are left as they are.
		if ((fadeParams != null) && ("fade".equals(score.accompaniment.fadeType)) && (fadeParams[1] > fadeParams[0])) {
			long tick = 0L;
			for (Object element : comms) {
				TimedItem item = (TimedItem)element;
				tick += (long)item.start;
				if (item.data instanceof PixelData) {
					int fadeStart = fadeParams[0];
					long fadeTick = fadeStart;
					if (tick >= fadeTick) {
						PixelData com = (PixelData)item.data;
						if ((com.red & 0xF0) == 144) {
							byte vel = com.blue;
							if (vel > 0) {
								com.blue = (byte)Math.max(1, (int)Math.round((1.0 - Math.max(0.0, Math.min(1.0, (double)(tick - fadeTick) / (fadeParams[1] - fadeStart))) * 0.85) * vel));
							}
						}
					}
				}
			}
		}

		// Write the notes to the track.

		for (Object element : comms) {
			TimedItem arg = (TimedItem)element;
			// Program changes (selected) are written as two bytes, and lyric items as FF 05
			// followed by a variable-length size.
			trackData.addAll(variableLength(arg.start));

			// Write the command data.

			if (arg.data instanceof PixelData) {
				PixelData com = (PixelData)arg.data;
				trackData.add(Byte.valueOf(com.red));
				trackData.add(Byte.valueOf(com.green));
				if (!com.selected) {
					trackData.add(Byte.valueOf(com.blue));
				}
			} else if (arg.data instanceof ItemList) {
				ItemList seArg = (ItemList)arg.data;
				trackData.add(meta);
				trackData.add(Byte.valueOf((byte)5));
				trackData.addAll(variableLength(seArg.count));
				trackData.addAll(seArg.items);
			}
		}

		// Mark the end of the track.

		trackData.add(zero); // delta
		trackData.add(meta);
		trackData.add(Byte.valueOf((byte)47));
		trackData.add(zero);

		// Write the length of the track and the data itself.

		writeBytes(intToBytes(trackData.size()));
		writeBytes(trackData);
	}
}
