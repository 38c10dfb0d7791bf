/*
 * Renders time- and pitch-stretched copies of audio clips so they follow the song's tempo markers.
 * buildSegments walks the timeline to split a clip into runs of output frames, each with one
 * playback speed. buildStretchName hashes the clip's settings and those runs into a cache file
 * name, so any change gives a new name. renderStretches renders each missing copy through a native
 * stretch handle, which must be opened, read until it returns zero and then closed.
 */
package com.sc.scorecreator.render.helper;

import app.web.Timeline;

import android.util.Log;

import app.model.CafFileInfo;
import app.model.AudioClip;
import app.model.TempoMarker;
import app.model.Track2;
import app.model.Score;
import app.model.RandomAccessWriter;

import app.util.ListUtils;

import app.loops.SongFileUtils;

import app.ui3.LongHasher;
import app.ui3.TimedValue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Renders time- and pitch-stretched CAF copies of audio clips, cached in the song's directory. */
public abstract class AudioStretchHelper {
	/**
	 * Matches names made by buildStretchName: the clip file, ".s", eight lowercase hex digits,
	 * then ".caf".
	 */
	public static final Pattern stretchedNamePattern = Pattern.compile(".*\\.s[0-9a-f]{8}\\.caf$");

	/** The cache file name of the clip's stretched copy, or null when the clip needs no
	 *  stretch. The name carries a hash of the clip's settings and segments. */
	public static String buildStretchName(AudioClip clip, Timeline timeline) {
		ArrayList<TimedValue> segments = buildSegments(clip, timeline);

		if (segments == null) {
			return null;
		}

		// The seed 5381 sits in a one-element array so the hasher can update it; hash[0] is read
		// once all values are fed in.
		long[] hash = {5381L};
		LongHasher hasher = new LongHasher(hash);

		for (int i = 0; i < clip.file.length(); i++) {
			hasher.accept(clip.file.charAt(i));
		}

		hasher.accept(clip.offset);
		hasher.accept(clip.length);
		// Tempo and speeds are hashed as rounded whole numbers; for example, tempo 120.0004 and
		// 120.0 both give 120000.
		hasher.accept(Math.round(clip.tempo * 1000.0));
		hasher.accept(clip.pitch);
		hasher.accept(clip.fixedSpeed ? 1L : 0L);

		for (TimedValue segment : segments) {
			hasher.accept(segment.timestamp);
			hasher.accept(Math.round(segment.value * 100000.0));
		}

		// Only the low 32 bits are kept, matching the eight hex digits of stretchedNamePattern.
		return clip.file + String.format(Locale.US, ".s%08x.caf", hash[0] & 0xffffffffL);
	}

	/** Renders the stretched copies of the song's audio clips that are not cached yet. */
	public static void renderStretches(Score song, Timeline timeline) {
		if (!song.audioTracks.isEmpty()) {
			for (Track2 track : (List<Track2>) song.audioTracks) {
				for (AudioClip clip : track.clips) {
					String name;

					// The name is computed only for unmuted clips that do not overlap the same
					// source; null means no stretch is needed.
					if (clip.muted || track.overlapsSameSource(clip) ||
							(name = buildStretchName(clip, timeline)) == null) {
						continue;
					}

					File cafFile = new File(SongFileUtils.getSongDirFor(SongFileUtils.getStorageName(song),
							song.fileName, true), name);

					if (!cafFile.isFile()) {
						File inputFile = SongFileUtils.getAudioFile(clip, song);
						ArrayList<TimedValue> segments = buildSegments(clip, timeline);
						CafFileInfo info = CafFileInfo.read(inputFile);
						boolean render = false;

						// Without CAF info or segments, render stays false and the failure branch
						// below runs.
						if (info != null && segments != null && !segments.isEmpty()) {
							long[] inputFrames = new long[segments.size()];
							double[] speeds = new double[segments.size()];

							for (int i = 0; i < segments.size(); i++) {
								inputFrames[i] = segments.get(i).timestamp;
								speeds[i] = segments.get(i).value;
							}

							// Output goes to a ".part" file and is renamed only after a full
							// flush, so cafFile exists only when complete and the isFile check
							// skips it later.
							File tempFile = new File(cafFile.getPath() + ".part");
							long stretch = nativeStretchOpen(inputFile.getPath(), info.dataOffset, info.frameCount,
								info.channels, clip.offset, inputFrames, speeds, clip.pitch);

							// A zero handle means the native open failed.
							if (stretch != 0) {
								RandomAccessWriter writer = null;

								try {
									writer = new RandomAccessWriter(tempFile);

									float[] buffer = new float[8192];
									int count;

									while ((count = nativeStretchRead(stretch, buffer)) > 0) {
										writer.write(buffer, count);
									}

									writer.flush();
									// Cleared so the finally block closes the handle only when an
									// exception cut the write short.
									writer = null;
									render = tempFile.renameTo(cafFile);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									nativeStretchClose(stretch);

									if (writer != null) {
										try {
											((RandomAccessFile) writer.handle).close();
										} catch (IOException e2) {
											// Ignored.
										}
									}

									// After a successful rename nothing is left at this path;
									// otherwise the partial output is removed.
									tempFile.delete();
								}
							}
						}

						if (!render) {
							android.util.Log.w("AudioStretchHelper", "Audio stretch render failed for " + clip.file);

							//noinspection ResultOfMethodCallIgnored
							cafFile.delete();
						}
					}
				}
			}
		}
	}

	/** Splits the clip into segments of output frames and playback speed by walking the tempo
	 *  markers over the clip's span. Returns null when the tempo does not vary and the pitch is
	 *  unchanged; a pitch change alone gives one segment at normal speed. */
	public static ArrayList<TimedValue> buildSegments(AudioClip clip, Timeline timeline) {
		if (clip.length > 0) {
			double secondsPerTick = clip.getSecondsPerTick();

			if (!(secondsPerTick <= 0) && timeline != null) {
				ArrayList<TempoMarker> markers = (ArrayList<TempoMarker>) timeline.markers;

				if (!markers.isEmpty()) {
					long end = clip.endSample(timeline);
					ArrayList<TimedValue> segments = new ArrayList<>();
					long sample = clip.start;
					long remaining = clip.length;
					TempoMarker lastMarker = (TempoMarker) ListUtils.fromEnd(markers, 1);
					boolean varying = false;

					while (sample < end && remaining > 0) {
						TempoMarker current = timeline.markerAt(sample);

						if (current == null) {
							current = lastMarker;
						}

						// A marker spans from position to position plus limit.
						long markerEnd = current.position + current.limit;

						// Past the marker's span: the leg runs to the clip's end.
						if (sample >= markerEnd) {
							markerEnd = end;
						}

						long count = Math.min(end, markerEnd) - sample;
						// Example: count 480 and secondsPerTick 0.001 give round(480 × 0.001 ×
						// 44100) = 21168 frames, capped at the frames remaining.
						long frames = Math.min(remaining, Math.round(count * secondsPerTick * 44100.0));
						sample += count;

						// The last leg takes every remaining frame, so the segments sum to
						// clip.length despite rounding.
						if (sample >= end) {
							frames = remaining;
						}

						// For example, a 132 bpm marker over a clip at tempo 120 gives speed 1.1.
						double speed = current.bpm / clip.tempo;

						// Once any leg's speed differs from 1 by more than 0.003, varying stays
						// true.
						if (varying || Math.abs(speed - 1) > 0.003) {
							varying = true;
						}

						// Consecutive legs whose speeds differ by less than 0.0001 are merged by
						// adding their frames.
						if (!segments.isEmpty() && Math.abs(((TimedValue) ListUtils.fromEnd(segments, 1)).value - speed) < 0.0001) {
							((TimedValue) ListUtils.fromEnd(segments, 1)).timestamp += frames;
						} else {
							segments.add(new TimedValue(frames, speed));
						}

						remaining -= frames;
					}

					return (!varying && clip.pitch == 0) || segments.isEmpty() ? null : segments;
				}
			}

			// Reached when there is no timeline, no markers or no positive secondsPerTick.
			if (clip.pitch != 0) {
				ArrayList<TimedValue> segments = new ArrayList<>();
				segments.add(new TimedValue(clip.length, 1.0));
				return segments;
			}
		}

		return null;
	}

	private static native void nativeStretchClose(long stretch);
	private static native long nativeStretchOpen(String input, long dataOffset, long frameCount, int channels,
			long clipOffset, long[] segmentFrames, double[] speeds, double pitch);
	private static native int nativeStretchRead(long stretch, float[] buffer);
}
