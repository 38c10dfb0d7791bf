package app.export;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.loops.SongFileUtils;
import app.model.AudioClip;
import app.model.AutomationLane;
import app.model.CafFileInfo;
import app.model.Score;
import app.model.Staff;
import app.model.Track2;
import app.ui3.AppSettings;
import app.web.Timeline;

import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.AudioStretchHelper;
import com.sc.scorecreator.render.helper.SongPlayer64;

import shared.LocaleHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renders a song offline: the song is written as MIDI, the native synthesizer turns it into a
 * 16-bit stereo 44.1 kHz WAV and the audio clips are mixed into it. Also holds the locale helpers
 * the screens call.
 */
public final class AudioRenderer {

    private AudioRenderer() {
    }

    /** A player for offline rendering, or null when the song has nothing to play. */
    public static SongPlayer64 createPlayer(Score song) {
        if (song == null || (song.tracks.isEmpty() && song.midiTracks.isEmpty())) {
            return null;
        }
        return new SongPlayer64(song);
    }

    public static boolean renderWav(SongPlayer64 player, File wav, int reverb) {
        return renderToWav(player, wav, reverb);
    }

    public static boolean renderStem(SongPlayer64 player, File wav, int reverb) {
        return renderToWav(player, wav, reverb);
    }

    /**
     * Writes the player's song (only the staffs and MIDI tracks in includedTracks, when set) as
     * MIDI at the volumes playback sends, renders it to the WAV file and mixes the audio clips
     * into it (mixClips). False when cancelled or the synthesizer fails.
     */
    public static boolean renderToWav(SongPlayer64 player, File wav, int reverb) {
        if (player == null || player.cancelled || player.stopRequested || !AudioEngine.ensureLoaded()) {
            return false;
        }
        Score song = new Score(player.score);
        // The id one past the last staff is the chord names' (StemExporter's accompaniment stem):
        // without a staff, the staffs stay for their chord names and the song's time (a MIDI
        // track's stem) but their notes are left out.
        boolean filtered = player.includedTracks != null;
        boolean chordsOnly = filtered && player.includedTracks.contains(song.tracks.size() + 1);
        boolean staffNotes = true;
        if (filtered) {
            ArrayList staffs = new ArrayList();
            for (int i = 0; i < song.tracks.size(); i++) {
                if (player.includedTracks.contains(i + 1)) {
                    staffs.add(song.tracks.get(i));
                }
            }
            ArrayList midiTracks = new ArrayList();
            for (int i = 0; i < song.midiTracks.size(); i++) {
                if (player.includedTracks.contains(i + 200)) {
                    midiTracks.add(song.midiTracks.get(i));
                }
            }
            chordsOnly &= staffs.isEmpty();
            staffNotes = !staffs.isEmpty();
            if (staffNotes) {
                song.tracks.retainAll(staffs);
            }
            song.midiTracks.retainAll(midiTracks);
        }
        if (player.renderListener != null) {
            player.renderListener.onTick(0);
        }
        File midiFile = new File(wav.getPath() + ".mid");
        try {
            // An audio track's stem (StemExporter: no staff or MIDI track included) has no MIDI.
            if (!filtered || !player.includedTracks.isEmpty()) {
                ArrayList bytes = new ArrayList();
                MidiWriter writer = new MidiWriter(song, bytes);
                writer.reverbEnabled = reverb > 0;
                writer.trackVolumes = true;
                writer.chordNames = !filtered || chordsOnly;
                writer.staffNotes = staffNotes;
                writer.writeMidi();
                byte[] data = new byte[bytes.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (Byte) bytes.get(i);
                }
                FileOutputStream out = new FileOutputStream(midiFile);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (player.cancelled || player.stopRequested) {
                    return false;
                }
                AccompanimentPreviewPlayer synth = new AccompanimentPreviewPlayer(wav.getParentFile(), null);
                synth.midiToWav(midiFile.getPath(), wav.getPath(), AppSettings.getSoundFontPath(), writer.channelTuning, 0);
            }
            mixClips(player, wav);
            if (player.renderListener != null) {
                player.renderListener.onTick(100);
            }
            return wav.length() > 44 && !player.cancelled;
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        } finally {
            midiFile.delete();
        }
    }

    /**
     * Adds the unmuted clips of the player's audio tracks (those in excludedTracks, when set) to
     * the 16-bit stereo WAV at their places on the song's time line, lengthening it where they
     * run past its end; a WAV not yet written starts silent. Renders the stretched copies first.
     */
    static void mixClips(SongPlayer64 player, File wav) throws IOException {
        Score song = player.score;
        Timeline timeline = new Timeline(song);
        AudioStretchHelper.renderStretches(song, timeline);
        try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
            long frames = Math.max(0L, (out.length() - 44) / 4);
            for (int i = 0; i < song.audioTracks.size(); i++) {
                Track2 track = (Track2) song.audioTracks.get(i);
                if (track.muted || player.excludedTracks != null && !player.excludedTracks.contains(i)) {
                    continue;
                }
                for (AudioClip clip : track.clips) {
                    float[] samples = clip.muted ? null : clipSamples(song, track, clip, timeline);
                    if (samples == null) {
                        continue;
                    }
                    long start = Math.round(timeline.toSeconds(clip.start) * 44100.0);
                    ByteBuffer mix = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    out.seek(44 + start * 4);
                    out.readFully(mix.array(), 0, (int) Math.max(0L, Math.min(samples.length / 2, frames - start)) * 4);
                    for (int k = 0; k < samples.length; k++) {
                        int sum = mix.getShort(2 * k) + Math.round(samples[k] * 32767f);
                        mix.putShort(2 * k, (short) Math.max(-32768, Math.min(32767, sum)));
                    }
                    out.seek(44 + start * 4);
                    out.write(mix.array());
                    frames = Math.max(frames, start + samples.length / 2);
                }
            }
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) (36 + frames * 4)).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4)
                    .putShort((short) 16).put("data".getBytes()).putInt((int) (frames * 4));
            out.seek(0);
            out.write(header.array());
        }
    }

    /**
     * The clip as the mix hears it: 44.1 kHz stereo frames of its stretched copy
     * (AudioStretchHelper) or of its span of the file, with its gain (dB) and fades (ms), at its
     * track's volume and pan (the track's automation lanes where it has them); null when its file
     * cannot be read.
     */
    public static float[] clipSamples(Score song, Track2 track, AudioClip clip, Timeline timeline) {
        String stretched = AudioStretchHelper.buildStretchName(clip, timeline);
        File file = stretched != null ? new File(SongFileUtils.getSongDir(song, false), stretched) : SongFileUtils.getAudioFile(clip, song);
        CafFileInfo info = CafFileInfo.read(file);
        long from = stretched != null ? 0 : clip.offset;
        if (info == null || from >= info.frameCount) {
            return null;
        }
        int frames = (int) Math.min(stretched != null ? info.frameCount : clip.length, info.frameCount - from);
        byte[] bytes = new byte[frames * 2 * info.channels];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(info.dataOffset + from * 2 * info.channels);
            in.readFully(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        float[] samples = new float[frames * 2];
        double gain = Math.pow(10.0, clip.gain / 20.0), start = timeline.toSeconds(clip.start);
        double fadeIn = clip.fadeIn * 44.1, fadeOut = clip.fadeOut * 44.1, left = 0, right = 0;
        for (int i = 0; i < frames; i++) {
            // The track's volume (0-100) and pan (-100-100) are read every 10 ms.
            if (i % 441 == 0) {
                long tick = timeline.toTicks(start + i / 44100.0);
                double volume = AutomationLane.valueAt(track.sends, "volume", tick, track.volume) / 100.0;
                int pan = AutomationLane.valueAt(track.sends, "pan", tick, track.pan);
                left = volume * Math.min(1.0, (100 - pan) / 100.0);
                right = volume * Math.min(1.0, (100 + pan) / 100.0);
            }
            double level = gain * Math.min(1.0, Math.min(fadeIn > 0 ? i / fadeIn : 1.0, fadeOut > 0 ? (frames - i) / fadeOut : 1.0));
            for (int c = 0; c < 2; c++) {
                int k = 2 * (i * info.channels + Math.min(c, info.channels - 1));
                samples[2 * i + c] = (float) ((short) ((bytes[k] & 0xFF) | bytes[k + 1] << 8) / 32768.0 * level * (c == 0 ? left : right));
            }
        }
        return samples;
    }

    /** Encodes a 16-bit PCM WAV as AAC in an MP4 container. */
    public static boolean convertToM4a(File wav, File m4a) {
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(wav))) {
            byte[] header = new byte[44];
            if (in.read(header) != 44) {
                return false;
            }
            int channels = header[22] & 0xFF;
            int rate = (header[24] & 0xFF) | (header[25] & 0xFF) << 8 | (header[26] & 0xFF) << 16 | (header[27] & 0xFF) << 24;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 192000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(m4a.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            boolean inputDone = false;
            long frames = 0;
            byte[] chunk = new byte[8192];
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        int n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()));
                        long timeUs = frames * 1000000L / rate;
                        if (n <= 0) {
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, n);
                            codec.queueInputBuffer(index, 0, n, timeUs, 0);
                            frames += n / (2 * channels);
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    ByteBuffer encoded = codec.getOutputBuffer(out);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, encoded, info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } finally {
                        muxer.release();
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The context in the given display language; an empty code keeps the device language. */
    public static Context wrap(Context context, String language) {
        return LocaleHelper.applyLanguage(context, language);
    }

    /** Switches the activity's resources to the given display language. */
    public static void applyLocale(Activity activity, String language) {
        Locale locale = language == null || language.isEmpty() ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
