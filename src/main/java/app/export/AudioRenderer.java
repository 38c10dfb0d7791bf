package app.export;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.model.Score;
import app.model.Staff;
import app.ui3.AppSettings;

import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;
import com.sc.scorecreator.render.helper.AudioEngine;
import com.sc.scorecreator.render.helper.SongPlayer64;

import shared.LocaleHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renders a song offline: the song is written as MIDI and the native synthesizer turns it into a
 * 16-bit stereo 44.1 kHz WAV. Also holds the locale helpers the screens call.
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
     * MIDI and renders it to the WAV file. False when cancelled or the synthesizer fails.
     */
    public static boolean renderToWav(SongPlayer64 player, File wav, int reverb) {
        if (player == null || player.cancelled || player.stopRequested || !AudioEngine.ensureLoaded()) {
            return false;
        }
        Score song = new Score(player.score);
        // The id one past the last staff is the chord names' (StemExporter's accompaniment stem):
        // without a staff, the staffs stay for their chord names but their notes are left out.
        boolean filtered = player.includedTracks != null && !player.includedTracks.isEmpty();
        boolean chordsOnly = filtered && player.includedTracks.contains(song.tracks.size() + 1);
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
            if (!chordsOnly) {
                song.tracks.retainAll(staffs);
            }
            song.midiTracks.retainAll(midiTracks);
        }
        if (player.renderListener != null) {
            player.renderListener.onTick(0);
        }
        File midiFile = new File(wav.getPath() + ".mid");
        try {
            ArrayList bytes = new ArrayList();
            MidiWriter writer = new MidiWriter(song, bytes);
            writer.reverbEnabled = reverb > 0;
            writer.chordNames = !filtered || chordsOnly;
            writer.staffNotes = !chordsOnly;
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
                    muxer.stop();
                    muxer.release();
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
        Locale locale = language == null || language.isEmpty() ? Locale.getDefault() : new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
