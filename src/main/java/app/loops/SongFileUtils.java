/*
 * Reads the app's song XML into Score objects, maps the notation attribute strings used in that
 * XML to enum constants or small integer codes, and writes and restores zip backups of songs
 * together with their recorded audio. parseSong makes a single pull-parser pass, keeps the current
 * track, measure, chord, MIDI clip and automation lane as it walks the elements, and hands
 * attribute strings to the small parse helpers. Audio for each song lives under
 * SongAudio/<folder>/<song>, where getSongDirFor passes both parts through sanitizePathPart before
 * getSongDir, cleanupSongAudio, importAudio, moveSongDir and restoreBackup use the path.
 * restoreBackup saves the songs first, then moves the staged audio into place, then re-reads each
 * restored song to prune audio files that no clip refers to. Storage paths come from
 * AppSettings.appContext, which must be set before any of these methods run.
 */
package app.loops;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import app.audio.EncoderDelayTrimmer;
import app.licensing.Licensing;
import app.ui3.AppSettings;
import app.billing.TypedHolder;
import app.input.AppUtils;
import app.model.Accidental;
import app.model.SongSettings;
import app.model.PatternSetting;
import app.model.Articulation2;
import app.model.AudioClip;
import app.model.RandomAccessWriter;
import app.model.Track2;
import app.model.AutomationLane;
import app.model.Measure;
import app.model.BarlineType;
import app.model.BendRelease;
import app.model.PeakFileWriter;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Mood;
import app.model.Container;
import app.model.DrumMap;
import app.model.DynamicsLevel;
import app.model.EffectInsert;
import app.model.FillType;
import app.model.GradualChange;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.LoopInfo;
import app.model.Clip;
import app.model.MidiMessage;
import app.model.Track;
import app.model.Note;
import app.model.NoteEvent;
import app.model.NoteHead;
import app.model.NoteType;
import app.model.OctaveSign;
import app.model.Ornament;
import app.model.PedalType;
import app.model.PlayingTechnique;
import app.model.Score;
import app.model.ScoreRect;
import music.Localization;
import app.model.Placement;
import app.model.JumpDirection;
import app.model.SlurType;
import app.model.Staff;
import app.model.QuantizeMode;
import app.model.Duration;
import app.model.TimedValue;
import app.notation.MarkParser;
import app.web.Timeline;
import app.util.StringUtils;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioStretchHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Static helpers for reading song XML, parsing notation attribute values,
 *  backing up and restoring songs and managing the per-song audio folders. */
public abstract class SongFileUtils {
    /**
     * The order must match ChordSymbol.TYPE_IDS index by index. Index 0 is the fallback
     * for unknown names.
     */
    public static final String[] CHORD_TYPE_NAMES = {
        "major", "minor", "augmented", "diminished", "dominant", "minor-seventh", "major-seventh",
        "diminished-seventh", "augmented-seventh", "half-diminished", "major-minor",
        "major-sixth", "minor-sixth", "dominant-ninth", "minor-ninth", "major-ninth",
        "dominant-11th", "major-11th", "minor-11th",
        "dominant-13th", "major-13th", "minor-13th",
        "suspended-second", "suspended-fourth",
    };

    /**
     * Matches case-insensitively; any other value, null included, yields OCTAVE_SIGN_NONE because
     * equalsIgnoreCase with a null argument returns false. parseSong later widens the 8va and 8vb
     * results to the 15 forms when octave-size is 15.
     */
    public static OctaveSign parseOctaveSign(String value) {
        if ("8va".equalsIgnoreCase(value)) {
            return OctaveSign.O8VA;
        }
        if ("8vb".equalsIgnoreCase(value)) {
            return OctaveSign.O8VB;
        }
        return OctaveSign.OCTAVE_SIGN_NONE;
    }

    /**
     * Compares the value against each name in turn, ignoring case, and returns ORNAMENT_NONE for
     * anything unmatched, including null, so the chord attribute may be absent.
     */
    public static Ornament parseOrnament(String value) {
        if ("regular-turn".equalsIgnoreCase(value)) {
            return Ornament.REGULAR_TURN;
        }
        if ("inverted-turn".equalsIgnoreCase(value)) {
            return Ornament.INVERTED_TURN;
        }
        if ("upper-mordent".equalsIgnoreCase(value)) {
            return Ornament.UPPER_MORDENT;
        }
        if ("lower-mordent".equalsIgnoreCase(value)) {
            return Ornament.LOWER_MORDENT;
        }
        if ("trill".equalsIgnoreCase(value)) {
            return Ornament.TRILL;
        }
        if ("portamento".equalsIgnoreCase(value)) {
            return Ornament.PORTAMENTO;
        }
        if ("glissando".equalsIgnoreCase(value)) {
            return Ornament.GLISSANDO;
        }
        if ("arpeggio".equalsIgnoreCase(value)) {
            return Ornament.ARPEGGIO;
        }
        if ("arpeggio-down".equalsIgnoreCase(value)) {
            return Ornament.ARPEGGIO_DOWN;
        }
        if ("strum-up".equalsIgnoreCase(value)) {
            return Ornament.STRUM_UP;
        }
        if ("strum-down".equalsIgnoreCase(value)) {
            return Ornament.STRUM_DOWN;
        }
        if ("tremolo".equalsIgnoreCase(value)) {
            return Ornament.TREMOLO;
        }
        if ("connected-tremolo".equalsIgnoreCase(value)) {
            return Ornament.CONNECTED_TREMOLO;
        }
        return Ornament.ORNAMENT_NONE;
    }

    /**
     * Case-insensitive lookup of the four pedal names; null or any other text gives PEDAL_NONE.
     */
    public static PedalType parsePedalType(String value) {
        if ("line-start".equalsIgnoreCase(value)) {
            return PedalType.PEDAL_LINE_START;
        }
        if ("line-stop".equalsIgnoreCase(value)) {
            return PedalType.PEDAL_LINE_STOP;
        }
        if ("mark-start".equalsIgnoreCase(value)) {
            return PedalType.PEDAL_MARK_START;
        }
        if ("mark-stop".equalsIgnoreCase(value)) {
            return PedalType.PEDAL_MARK_STOP;
        }
        return PedalType.PEDAL_NONE;
    }

    /** Deletes every file in the song's audio folder that no audio clip still refers to. */
    public static void cleanupSongAudio(Score song) {
        // With create set to false the path is only computed, so if the folder does not exist list
        // returns null and the method does nothing.
        File dir = getSongDir(song, false);
        String[] names = dir.list();
        if (names != null) {
            // Collects every name that must survive: each clip's audio file, its companion named
            // file + ".peaks", and the stretched copy that AudioStretchHelper names for the clip,
            // when it returns one.
            HashSet<String> referenced = new HashSet<>();
            // Built once from the song and shared by every clip's stretch-name lookup.
            Timeline stretch = new Timeline(song);
            for (Track2 track : (List<Track2>) song.audioTracks) {
                for (AudioClip clip : track.clips) {
                    referenced.add(clip.file);
                    referenced.add(clip.file + ".peaks");
                    String stretchedName = AudioStretchHelper.buildStretchName(clip, stretch);
                    if (stretchedName != null) {
                        referenced.add(stretchedName);
                    }
                }
            }
            // Anything in the folder that is not in the set is removed, directories included, for
            // example a file left by a deleted clip or a stretched copy whose name no longer
            // matches.
            for (String name : names) {
                if (!referenced.contains(name)) {
                    deleteRecursive(new File(dir, name));
                }
            }
            // With no clips at all, every entry was just deleted, so the now empty folder can go
            // too; File.delete fails on a directory that still has children.
            if (referenced.isEmpty()) {
                dir.delete();
            }
        }
    }

    /**
     * Must be called with the parser on a start tag. For text content it returns the text and
     * moves to the matching end tag with nextTag. For an empty element it returns "" and leaves
     * the parser on the event that next() reached, which for <x/> or <x></x> is the end tag.
     */
    public static String readElementText(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            String text = parser.getText();
            parser.nextTag();
            return text;
        }
        return "";
    }

    /**
     * Every non-directory entry outside SongAudio/ is treated as a song file, and entries under
     * SongAudio/ as audio. The two kinds may come in any order, because audio is only staged while
     * the zip is read and is placed after all songs are saved.
     */
    public static void restoreBackup(InputStream in, String defaultFolder) throws Exception {
        SongLibrary library = SongLibrary.getInstance();
        // folderSongs and rootSongs record the entry names seen per folder and at the root.
        HashMap<String, List<String>> folderSongs = new HashMap<>();
        ArrayList<String> rootSongs = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
        // Staging directory in the app cache; the nanoTime suffix gives each restore its own
        // directory name.
        File restoreDir = new File(AppSettings.appContext.getCacheDir(), "restore-audio-" + System.nanoTime());
        // restoredNames maps the sanitized backup path folder/entry to the name the song was saved
        // under, which may carry a rename suffix. restoredXml maps folder/final song name to the
        // raw XML text used by the later audio cleanup.
        HashMap<String, String> restoredNames = new HashMap<>();
        HashMap<String, String> restoredXml = new HashMap<>();
        ZipEntry entry = zip.getNextEntry();
        // Counts only songs actually saved; zero at the end turns the whole restore into an
        // exception.
        int restoredCount = 0;
        while (entry != null) {
            String name = entry.getName();
            // Skips directory entries and any path containing MACOSX, such as the metadata folders
            // some archivers add.
            if (name.contains("MACOSX") || entry.isDirectory()) {
                zip.closeEntry();
                entry = zip.getNextEntry();
                continue;
            }
            if (!name.startsWith("SongAudio/")) {
                String folder;
                // Only the first slash splits: "Rock/My Song.xml" gives folder "Rock" and name "My
                // Song.xml", while a root entry "My Song.xml" keeps folder null until the default
                // folder is applied below.
                if (name.contains("/")) {
                    int slash = name.indexOf("/");
                    folder = name.substring(0, slash);
                    name = name.substring(slash + 1);
                    if (!folderSongs.containsKey(folder)) {
                        folderSongs.put(folder, new ArrayList<>());
                    }
                    folderSongs.get(folder).add(name);
                } else {
                    rootSongs.add(name);
                    folder = null;
                }
                // The whole entry is buffered in memory, so the same bytes can be parsed now and
                // kept as text in restoredXml later.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                InputStream songStream = new ByteArrayInputStream(bytes.toByteArray());
                // SongLibrary.parseSong may return null; a null song, or one with a null or empty
                // name, is skipped and not counted.
                Score song = SongLibrary.parseSong(songStream);
                if (song != null) {
                    song.upgradeFormat();
                }
                songStream.close();
                bytes.close();
                zip.closeEntry();
                if (song != null) {
                    String songName = song.name;
                    if (songName != null && songName.length() > 0) {
                        if (folder == null) {
                            folder = defaultFolder;
                        }
                        // On a name clash the song is renamed, including its file name, with a
                        // timestamp suffix, for example "Song (restored from backup 2020-01-01
                        // 15.15.00)".
                        if (SongLibrary.songFileExists(song.name, folder)) {
                            // Both title and name get the suffix, so getStorageName and the
                            // library file agree on the new name.
                            song.title = song.name = StringUtils.concat(song.name, " (restored from backup ",
                                    new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()), ")");
                        }
                        // The mapping is written after the rename, so the library file, this
                        // mapping and restoredXml all use the final name.
                        restoredNames.put(sanitizePathPart(folder) + "/" + sanitizePathPart(name), song.name);
                        // fileName holds the folder here, matching getSongDir, which passes
                        // song.fileName as the folder argument.
                        song.fileName = folder;
                        library.saveSong(song, folder, true);
                        // bytes still holds the original entry, so the stored XML keeps the name
                        // from the backup; the cleanup pass below sets title from the key instead.
                        restoredXml.put(folder + "/" + song.name, bytes.toString("UTF-8"));
                        restoredCount++;
                    }
                }
                entry = zip.getNextEntry();
                continue;
            }
            // Audio entries are "SongAudio/<folder>/<song>/<file>" or "SongAudio/<song>/<file>".
            String[] parts = name.split("/");
            String relativePath = null;
            // SongAudio/Rock/My Song/A.caf has four parts and is staged as Rock/My Song/A.caf;
            // SongAudio/My Song/A.caf has three parts and goes under the default folder. Entries
            // of any other depth are read past without being written.
            if (parts.length == 4) {
                relativePath = sanitizePathPart(parts[1]) + "/" + sanitizePathPart(parts[2]) + "/" + parts[3];
            } else if (parts.length == 3) {
                relativePath = sanitizePathPart(defaultFolder) + "/" + sanitizePathPart(parts[1]) + "/" + parts[2];
            }
            // The file part is not sanitized, so any path containing ".." is dropped instead of
            // being written outside the staging directory.
            if (relativePath != null && !relativePath.contains("..")) {
                // Entries are written to staging in 64 KB chunks; a later entry with the same path
                // overwrites the earlier one.
                File audioFile = new File(restoreDir, relativePath);
                audioFile.getParentFile().mkdirs();
                byte[] buffer = new byte[65536];
                try (FileOutputStream out = new FileOutputStream(audioFile)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            zip.closeEntry();
            entry = zip.getNextEntry();
        }
        zip.close();
        // Second phase: each staged folder/song directory is matched back to the saved song's
        // final name, so audio follows a song that was renamed on a clash. Without a match, the
        // staged directory name is used as the song name.
        File[] folderDirs = restoreDir.listFiles();
        if (folderDirs != null) {
            for (File folderDir : folderDirs) {
                File[] songDirs = folderDir.listFiles();
                if (songDirs != null) {
                    for (File songDir : songDirs) {
                        String songName = restoredNames.get(folderDir.getName() + "/" + songDir.getName());
                        if (songName == null) {
                            songName = songDir.getName();
                        }
                        // create=true makes the destination exist before files are moved into it.
                        File destination = getSongDirFor(songName, folderDir.getName(), true);
                        File[] files = songDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                File target = new File(destination, file.getName());
                                // An existing target file is removed first so renameTo can take
                                // its place; when the rename still fails, for example across file
                                // systems, the bytes are copied instead.
                                target.delete();
                                if (!file.renameTo(target)) {
                                    copyRecursive(file, target);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Staging is removed whether or not every move succeeded, which also deletes the sources
        // that were copied rather than renamed.
        deleteRecursive(restoreDir);
        // Third phase: each restored XML is parsed again with parseSong(Reader), and songs with
        // staff tracks get their audio folder pruned by cleanupSongAudio. Keys are built as folder
        // + "/" + name, so the first slash separates folder from title, and a key without a slash
        // is skipped.
        for (Map.Entry<String, String> restored : restoredXml.entrySet()) {
            String key = restored.getKey();
            int slash = key.indexOf('/');
            if (slash < 0) {
                continue;
            }
            Score song;
            // A song that fails this second parse only misses cleanup; it has already been saved.
            try {
                song = parseSong(new StringReader(restored.getValue()));
            } catch (Exception e) {
                continue;
            }
            List<Staff> tracks = song.tracks;
            if (tracks != null && !tracks.isEmpty()) {
                song.fileName = key.substring(0, slash);
                // Setting title makes getStorageName, and so getSongDir, resolve to the folder the
                // audio was just moved into.
                song.title = key.substring(slash + 1);
                cleanupSongAudio(song);
            }
        }
        // Thrown only after audio has been placed, so a zip holding only audio still leaves its
        // files under SongAudio.
        if (restoredCount == 0) {
            throw new Exception("No songs restored!");
        }
    }

    /**
     * Root of all per-song audio, inside the app's private files directory.
     */
    public static File getSongAudioDir() {
        return new File(AppSettings.appContext.getFilesDir(), "SongAudio");
    }

    /**
     * Turns a folder or song name into a single path segment: null and empty become "_", every "/"
     * becomes "_", and "." or ".." become "_" or "__". For example "Rock/Pop" becomes "Rock_Pop".
     * Other characters pass through unchanged.
     */
    public static String sanitizePathPart(String value) {
        if (value == null) {
            value = "";
        }
        value = value.replace("/", "_");
        if (value.equals(".") || value.equals("..")) {
            value = value.replace(".", "_");
        }
        if (value.length() <= 0) {
            value = "_";
        }
        return value;
    }

    /**
     * An external loop plays from the file named by style inside the directory loop.file;
     * otherwise style names an asset under LoopLibrary/. The asset descriptor is closed by
     * try-with-resources once setDataSource returns.
     */
    public static void setLoopDataSource(MediaPlayer player, Context context, LoopInfo loop) throws IOException {
        if (loop.file != null) {
            player.setDataSource(new File(loop.file, loop.style).getPath());
            return;
        }
        try (AssetFileDescriptor descriptor = context.getAssets().openFd("LoopLibrary/" + loop.style)) {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }

    /**
     * Case-insensitive; null or unknown text gives SLUR_NONE.
     */
    public static SlurType parseSlur(String value) {
        if ("slur-start".equalsIgnoreCase(value)) {
            return SlurType.SLUR_START;
        }
        if ("slur-end".equalsIgnoreCase(value)) {
            return SlurType.SLUR_END;
        }
        return SlurType.SLUR_NONE;
    }

    /**
     * Prefers title and falls back to name when title is null or empty; restoreBackup sets title
     * before cleanup so that the audio folder resolves to the restored name.
     */
    public static String getStorageName(Score song) {
        String fileName = song.title;
        if (fileName != null && fileName.length() > 0) {
            return song.title;
        }
        return song.name;
    }

    /**
     * Case-insensitive match against the technique names; anything else, null included, gives
     * TECHNIQUE_NONE.
     */
    public static PlayingTechnique parseTechnique(String value) {
        if ("lh_pizzicato".equalsIgnoreCase(value)) {
            return PlayingTechnique.LEFT_HAND_PIZZICATO;
        }
        if ("s_pizzicato".equalsIgnoreCase(value)) {
            return PlayingTechnique.SNAP_PIZZICATO;
        }
        if ("open_note".equalsIgnoreCase(value)) {
            return PlayingTechnique.OPEN_NOTE;
        }
        if ("up_bow".equalsIgnoreCase(value)) {
            return PlayingTechnique.UP_BOW;
        }
        if ("down_bow".equalsIgnoreCase(value)) {
            return PlayingTechnique.DOWN_BOW;
        }
        if ("stress".equalsIgnoreCase(value)) {
            return PlayingTechnique.STRESS;
        }
        if ("unstress".equalsIgnoreCase(value)) {
            return PlayingTechnique.UNSTRESS;
        }
        if ("slap".equalsIgnoreCase(value)) {
            return PlayingTechnique.SLAP;
        }
        if ("pop".equalsIgnoreCase(value)) {
            return PlayingTechnique.POP;
        }
        if ("hammer-on".equalsIgnoreCase(value)) {
            return PlayingTechnique.HAMMER_ON;
        }
        if ("pull-off".equalsIgnoreCase(value)) {
            return PlayingTechnique.PULL_OFF;
        }
        if ("flutter-tongue".equalsIgnoreCase(value)) {
            return PlayingTechnique.FLUTTER_TONGUE;
        }
        if ("harp-harmonic".equalsIgnoreCase(value)) {
            return PlayingTechnique.HARP_HARMONIC;
        }
        return PlayingTechnique.TECHNIQUE_NONE;
    }

    /**
     * value must not be null, since a switch on a null String throws NullPointerException. Unknown
     * names fall back to QUARTER, the same result as "quarter".
     */
    public static NoteType parseNoteType(String value) {
        switch (value) {
            case "eighth": return NoteType.EIGHTH;
            case "sixteenth": return NoteType.SIXTEENTH;
            case "32nd": return NoteType.T32TH;
            case "64th": return NoteType.S64TH;
            case "half": return NoteType.HALF;
            case "whole": return NoteType.WHOLE;
            case "quarter": return NoteType.QUARTER;
            default:
                break;
        }
        return NoteType.QUARTER;
    }

    /**
     * A non-null value is required, as with parseNoteType, and an unknown name gives
     * NO_ACCIDENTALS. keySignatureToString produces exactly these names, so a signature written
     * with it reads back unchanged.
     */
    public static KeySignature parseKeySignature(String value) {
        switch (value) {
            case "seven-flats": return KeySignature.SEVEN_FLATS;
            case "two-flats": return KeySignature.TWO_FLATS;
            case "two-sharps": return KeySignature.TWO_SHARPS;
            case "three-flats": return KeySignature.THREE_FLATS;
            case "five-sharps": return KeySignature.FIVE_SHARPS;
            case "four-flats": return KeySignature.FOUR_FLATS;
            case "no-accidentals": return KeySignature.NO_ACCIDENTALS;
            case "seven-sharps": return KeySignature.SEVEN_SHARPS;
            case "one-sharp": return KeySignature.ONE_SHARP;
            case "five-flats": return KeySignature.FIVE_FLATS;
            case "three-sharps": return KeySignature.THREE_SHARPS;
            case "six-flats": return KeySignature.SIX_FLATS;
            case "six-sharps": return KeySignature.SIX_SHARPS;
            case "four-sharps": return KeySignature.FOUR_SHARPS;
            case "one-flat": return KeySignature.ONE_FLAT;
            default:
                break;
        }
        return KeySignature.NO_ACCIDENTALS;
    }

    /**
     * Inverse of parseKeySignature, for example TWO_FLATS to "two-flats"; a null argument throws
     * NullPointerException from the enum switch.
     */
    public static String keySignatureToString(KeySignature keySignature) {
        switch (keySignature) {
            case ONE_SHARP: return "one-sharp";
            case TWO_SHARPS: return "two-sharps";
            case THREE_SHARPS: return "three-sharps";
            case FOUR_SHARPS: return "four-sharps";
            case FIVE_SHARPS: return "five-sharps";
            case SIX_SHARPS: return "six-sharps";
            case SEVEN_SHARPS: return "seven-sharps";
            case NO_ACCIDENTALS: return "no-accidentals";
            case ONE_FLAT: return "one-flat";
            case TWO_FLATS: return "two-flats";
            case THREE_FLATS: return "three-flats";
            case FOUR_FLATS: return "four-flats";
            case FIVE_FLATS: return "five-flats";
            case SIX_FLATS: return "six-flats";
            case SEVEN_FLATS: return "seven-flats";
            default:
                break;
        }
        return "";
    }

    /**
     * Returns an integer code: triplet 2, duplet 3, quadruplet 4, quintuplet 5, sextuplet 6, and 1
     * for anything else or null. parseSong stores it in chord.tupletCount.
     */
    public static int parseTupletType(String value) {
        if ("triplet".equalsIgnoreCase(value)) {
            return 2;
        }
        if ("duplet".equalsIgnoreCase(value)) {
            return 3;
        }
        if ("quadruplet".equalsIgnoreCase(value)) {
            return 4;
        }
        if ("quintuplet".equalsIgnoreCase(value)) {
            return 5;
        }
        if ("sextuplet".equalsIgnoreCase(value)) {
            return 6;
        }
        return 1;
    }

    /** Adds the recorded audio of all songs to the backup, leaving out peak files and stretched copies. */
    public static void addSongAudioToZip(ZipOutputStream zip) throws IOException {
        File[] folders = getSongAudioDir().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File[] songDirs = folder.listFiles();
                if (songDirs != null) {
                    for (File songDir : songDirs) {
                        File[] files = songDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.isFile() && !file.getName().endsWith(".peaks")) {
                                    String name = file.getName();
                                    // The pattern has to match the whole file name for a file to
                                    // be left out.
                                    if (!AudioStretchHelper.stretchedNamePattern.matcher(name).matches()) {
                                        addZipEntry(zip,
                                                "SongAudio/" + folder.getName() + "/" + songDir.getName() + "/"
                                                + file.getName(), file);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The file is opened before putNextEntry, so a missing or unreadable file throws before an
     * entry is started in the archive.
     */
    public static void addZipEntry(ZipOutputStream zip, String entryName, File file) throws IOException {
        byte[] buffer = new byte[65536];
        try (FileInputStream in = new FileInputStream(file)) {
            zip.putNextEntry(new ZipEntry(entryName));
            int read;
            while ((read = in.read(buffer)) > 0) {
                zip.write(buffer, 0, read);
            }
            zip.closeEntry();
        }
    }

    /**
     * value must be non-null; it uses underscore spellings such as double_flat and maps unknown
     * names to NONE. accidentalToString writes the same spellings.
     */
    public static Accidental parseAccidental(String value) {
        switch (value) {
            case "double_flat": return Accidental.DOUBLE_FLAT;
            case "flat": return Accidental.FLAT;
            case "none": return Accidental.NONE;
            case "sharp": return Accidental.SHARP;
            case "double_sharp": return Accidental.DOUBLE_SHARP;
            case "natural": return Accidental.NATURAL;
            default:
                break;
        }
        return Accidental.NONE;
    }

    /**
     * Inverse of parseAccidental, for example DOUBLE_SHARP to "double_sharp", so written values
     * read back unchanged.
     */
    public static String accidentalToString(Accidental accidental) {
        switch (accidental) {
            case SHARP: return "sharp";
            case FLAT: return "flat";
            case NATURAL: return "natural";
            case NONE: return "none";
            case DOUBLE_FLAT: return "double_flat";
            case DOUBLE_SHARP: return "double_sharp";
            default:
                break;
        }
        return "";
    }

    /**
     * Case-insensitive; null or unknown text gives ARTICULATION_NONE, which parseSong still adds
     * to the chord's list.
     */
    public static Articulation2 parseArticulation(String value) {
        if ("staccato".equalsIgnoreCase(value)) {
            return Articulation2.STACCATO;
        }
        if ("staccatissimo".equalsIgnoreCase(value)) {
            return Articulation2.STACCATISSIMO;
        }
        if ("accento".equalsIgnoreCase(value)) {
            return Articulation2.ACCENTO;
        }
        if ("marcato".equalsIgnoreCase(value)) {
            return Articulation2.MARCATO;
        }
        if ("tenuto".equalsIgnoreCase(value)) {
            return Articulation2.TENUTO;
        }
        if ("fermata".equalsIgnoreCase(value)) {
            return Articulation2.FERMATA;
        }
        return Articulation2.ARTICULATION_NONE;
    }

    /**
     * Resolves SongAudio/<sanitized fileName>/<sanitized storage name>. fileName is used as the
     * folder part, and the song part is the title or, failing that, the name.
     */
    public static File getSongDir(Score song, boolean create) {
        return getSongDirFor(getStorageName(song), song.fileName, create);
    }

    /**
     * Both parts pass through sanitizePathPart, so a null folder or song name maps to "_". With
     * create set, mkdirs also builds missing parents; its result is not looked at, and the
     * returned path is given back either way.
     */
    public static File getSongDirFor(String songName, String folder, boolean create) {
        File dir = new File(new File(getSongAudioDir(), sanitizePathPart(folder)), sanitizePathPart(songName));
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Only "double" and "final" change the result; "single" and any other non-null value give
     * BARLINE_SINGLE.
     */
    public static BarlineType parseBarline(String value) {
        switch (value) {
            case "double": return BarlineType.BARLINE_DOUBLE;
            case "single": break;
            case "final": return BarlineType.BARLINE_FINAL;
            default:
                break;
        }
        return BarlineType.BARLINE_SINGLE;
    }

    /**
     * Writes the same strings that the track and measure clef handlers in parseSong read back:
     * "G", "F", "C" and "NEUTRAL".
     */
    public static String clefToString(Mood clef) {
        switch (clef) {
            case G: return "G";
            case F: return "F";
            case C: return "C";
            case NEUTRAL: return "NEUTRAL";
            default:
                break;
        }
        return "";
    }

    /**
     * Mirrors a directory tree by recursing into its children, and for a plain file copies the
     * bytes in 64 KB chunks. An IOException on one file is printed and the walk goes on, so a copy
     * can end partial without the caller being told.
     */
    public static void copyRecursive(File source, File target) {
        if (source.isDirectory()) {
            target.mkdirs();
            String[] children = source.list();
            if (children != null) {
                for (String name : children) {
                    copyRecursive(new File(source, name), new File(target, name));
                }
            }
            return;
        }
        // It's a file. Copy the bytes.
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeBackup(OutputStream out, boolean includeDeleted) {
        try {
            byte[] buffer = new byte[2048];
            ZipOutputStream zip = new ZipOutputStream(out);
            addSongAudioToZip(zip);
            File[] folders = new File(AppSettings.appContext.getFilesDir().getPath() + "/Songs").listFiles();
            for (int i = 0; i < folders.length; i++) {
                File folder = folders[i];
                String folderName = folder.getName();
                // Folders that TypedHolder reports as folk song categories are left out of the
                // backup.
                if (!TypedHolder.isFolkSongCategory(folderName)) {
                    File[] songFiles = folder.listFiles();
                    for (int j = 0; j < songFiles.length; j++) {
                        FileInputStream in = new FileInputStream(songFiles[j]);
                        zip.putNextEntry(new ZipEntry(folderName + "/" + songFiles[j].getName()));
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            zip.write(buffer, 0, read);
                        }
                        zip.closeEntry();
                        in.close();
                    }
                }
            }
            if (includeDeleted) {
                File[] deletedFolders = new File(AppSettings.appContext.getFilesDir().getPath() + "/DeletedFolders").listFiles();
                for (int i = 0; i < deletedFolders.length; i++) {
                    File folder = deletedFolders[i];
                    String folderName = folder.getName();
                    File[] songFiles = folder.listFiles();
                    for (int j = 0; j < songFiles.length; j++) {
                        FileInputStream in = new FileInputStream(songFiles[j]);
                        zip.putNextEntry(new ZipEntry(folderName + "/" + songFiles[j].getName()));
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            zip.write(buffer, 0, read);
                        }
                        zip.closeEntry();
                        in.close();
                    }
                }
                File[] deletedSongs = new File(AppSettings.appContext.getFilesDir().getPath() + "/DeletedSongs").listFiles();
                for (int i = 0; i < deletedSongs.length; i++) {
                    FileInputStream in = new FileInputStream(deletedSongs[i]);
                    zip.putNextEntry(new ZipEntry("DeletedSongs/" + deletedSongs[i].getName()));
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                    }
                    zip.closeEntry();
                    in.close();
                }
            }
            zip.close();
        } catch (IOException e) {
            // A failed write leaves the backup incomplete.
        }
    }

    /**
     * Children are deleted first because File.delete only removes empty directories. listFiles
     * returns null for a plain file or a missing path, so those go straight to delete; a failed
     * delete is not reported.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Exact, case-sensitive match, unlike the equalsIgnoreCase parsers; value must be non-null,
     * and unknown names give 1. parseSong stores the code in measure.beats.
     */
    public static int parseRepeatDirection(String value) {
        switch (value) {
            case "DS al coda": return 11;
            case "DS al fine": return 9;
            case "to coda": return 4;
            case "da segno": return 7;
            case "coda": return 3;
            case "fine": return 5;
            case "segno": return 2;
            case "da capo": return 6;
            case "DC al coda": return 10;
            case "DC al fine": return 8;
            default:
                break;
        }
        return 1;
    }

    /**
     * For content URIs the provider's _display_name column is asked first; a null cursor, an empty
     * result or any exception falls back to the URI's last path segment. Everything up to the last
     * slash is then cut, so "Music/take1.wav" yields "take1.wav", and with no name at all the
     * result is "".
     */
    public static String getFileName(SongEditingActivity activity, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                // Fall back to the last path segment.
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name;
    }

    /**
     * "single" gives 2, "double" 3, and anything else or null 1; parseSong stores the code in
     * chord.dotCount.
     */
    public static int parseDotType(String value) {
        if ("single".equalsIgnoreCase(value)) {
            return 2;
        }
        if ("double".equalsIgnoreCase(value)) {
            return 3;
        }
        return 1;
    }

    /**
     * Case-insensitive match from ppp to fff; any other text gives DYNAMICS_NONE.
     */
    public static DynamicsLevel parseDynamics(String value) {
        if ("ppp".equalsIgnoreCase(value)) {
            return DynamicsLevel.PPP;
        }
        if ("pp".equalsIgnoreCase(value)) {
            return DynamicsLevel.PP;
        }
        if ("p".equalsIgnoreCase(value)) {
            return DynamicsLevel.P;
        }
        if ("mp".equalsIgnoreCase(value)) {
            return DynamicsLevel.MP;
        }
        if ("mf".equalsIgnoreCase(value)) {
            return DynamicsLevel.MF;
        }
        if ("f".equalsIgnoreCase(value)) {
            return DynamicsLevel.F;
        }
        if ("ff".equalsIgnoreCase(value)) {
            return DynamicsLevel.FF;
        }
        if ("fff".equalsIgnoreCase(value)) {
            return DynamicsLevel.FFF;
        }
        return DynamicsLevel.DYNAMICS_NONE;
    }

    /**
     * "first" gives 2, "second" 3, and any other non-null value 1; a null value throws from the
     * String switch.
     */
    public static int parseEnding(String value) {
        switch (value) {
            case "second": return 3;
            case "first": return 2;
            default:
                break;
        }
        return 1;
    }

    /**
     * Builds the path only; the folder is not created, so the file may not exist.
     */
    public static File getAudioFile(AudioClip clip, Score song) {
        return new File(getSongDir(song, false), clip.file);
    }

    /** Copies the song XML to a temporary file with stray '&' characters escaped, then reads it. */
    public static Score readSongEscapingAmpersands(BufferedReader reader) throws IOException, XmlPullParserException {
        // The rewritten copy goes to files/temp under a random number from 0 to 999 as its name;
        // the directory is created here if it is missing.
        String tempDirPath = AppSettings.appContext.getFilesDir().getPath() + "/temp";
        File tempDir = new File(tempDirPath);
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        String tempFilePath = tempDir.getPath() + "/" + (int) (Math.random() * 1000.0);
        File tempFile = new File(tempFilePath);
        FileOutputStream out = new FileOutputStream(tempFile);
        PrintWriter writer = new PrintWriter(out);
        // Each line is copied with an '&' replaced by "&amp;" when the original line has no ';' or
        // when its first ';' lies more than 10 characters after that '&'; other ampersands are
        // kept, so entity references such as "&lt;" survive.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            int ampersand = line.indexOf("&");
            String escaped = line;
            for (; ampersand != -1; ampersand += 4, ampersand = escaped.indexOf("&", ampersand)) {
                int semicolon = line.indexOf(";");
                if (semicolon == -1 || semicolon - ampersand > 10) {
                    escaped = escaped.replaceFirst("&", "&amp;");
                }
            }
            writer.println(escaped);
        }
        // Writer and stream are closed before reading, so the buffered text is flushed to the file
        // first.
        writer.close();
        out.close();
        InputStream in = new FileInputStream(tempFile);
        SongLibrary.getInstance();
        try {
            // Read once, by the reader that does not fall back to this method again.
            return parseSong(new InputStreamReader(in, "UTF-8"));
        } finally {
            // The temporary copy is removed whether parsing succeeds or throws.
            in.close();
            tempFile.delete();
        }
    }

    /**
     * Looks the name up in CHORD_TYPE_NAMES, ignoring case, and returns the TYPE_IDS entry at the
     * same index, for example "minor" at index 1 gives TYPE_IDS[1]. Null or an unknown name gives
     * TYPE_IDS[0].
     */
    public static int parseChordType(String value) {
        for (int i = 0; i < CHORD_TYPE_NAMES.length; i++) {
            if (CHORD_TYPE_NAMES[i].equalsIgnoreCase(value)) {
                return ChordSymbol.TYPE_IDS[i];
            }
        }
        return ChordSymbol.TYPE_IDS[0];
    }

    /**
     * "acci" gives 2, "appo" 3, and anything else or null 1.
     */
    public static int parseGraceNoteType(String value) {
        if ("acci".equalsIgnoreCase(value)) {
            return 2;
        }
        if ("appo".equalsIgnoreCase(value)) {
            return 3;
        }
        return 1;
    }

    /**
     * Only the two start forms are recognised here; end forms are handled by the caller through
     * setGradualChangeStop.
     */
    public static GradualChange parseGradualChange(String value) {
        if ("crescendo-start".equalsIgnoreCase(value)) {
            return GradualChange.CRESCENDO_START;
        }
        if ("diminuendo-start".equalsIgnoreCase(value)) {
            return GradualChange.DIMINUENDO_START;
        }
        return GradualChange.GRADUAL_CHANGE_NONE;
    }

    /** Decodes the first audio track of the source into a new .caf file in the song's audio folder. */
    public static ValueHolder importAudio(ExtractorCallback source, Score song) {
        // source.extract points the extractor at the audio source before any track is inspected.
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        PeakFileWriter writer = null;
        String fileName;
        long frameCount;
        try {
            source.extract(extractor);
            int trackIndex = 0;
            MediaFormat format;
            // Picks the first track whose MIME type starts with audio/; when there is none, the
            // extractor is released and null is returned before any folder or file is created.
            while (true) {
                if (trackIndex >= extractor.getTrackCount()) {
                    trackIndex = -1;
                    format = null;
                    break;
                }
                format = extractor.getTrackFormat(trackIndex);
                String mime = format.getString("mime");
                if (mime != null && mime.startsWith("audio/")) {
                    break;
                }
                trackIndex++;
            }
            if (trackIndex < 0) {
                extractor.release();
                return null;
            }
            extractor.selectTrack(trackIndex);
            // Encoder delay and padding are taken out of the format before the decoder is
            // configured and are handed to EncoderDelayTrimmer, which applies them while frames
            // are written.
            int encoderDelay = format.containsKey("encoder-delay") ? format.getInteger("encoder-delay") : 0;
            int encoderPadding = format.containsKey("encoder-padding") ? format.getInteger("encoder-padding") : 0;
            format.removeKey("encoder-delay");
            format.removeKey("encoder-padding");
            codec = MediaCodec.createDecoderByType(format.getString("mime"));
            codec.configure(format, null, null, 0);
            codec.start();
            // The song's audio folder is created now, while the output file is only opened when
            // the first non-empty output buffer arrives.
            File dir = getSongDir(song, true);
            fileName = UUID.randomUUID().toString().toUpperCase() + ".caf";
            File file = new File(dir, fileName);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            float[] samples = new float[0];
            // Channel count and rate start from the input format and are replaced if the decoder
            // reports a different output format.
            int channelCount = format.getInteger("channel-count");
            int sampleRate = format.getInteger("sample-rate");
            EncoderDelayTrimmer trimmer = new EncoderDelayTrimmer(encoderDelay, encoderPadding);
            boolean inputDone = false;
            // 16-bit PCM is assumed until an output format supplies pcm-encoding.
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
            while (true) {
                if (!inputDone) {
                    // Feeding and draining alternate with 10 000 µs timeouts. Once readSampleData
                    // reports no more data, an empty buffer flagged END_OF_STREAM is queued and
                    // feeding stops.
                    int inputIndex = codec.dequeueInputBuffer(10000L);
                    if (inputIndex >= 0) {
                        int sampleSize = extractor.readSampleData(codec.getInputBuffer(inputIndex), 0);
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
                // A format change is accepted only before the writer exists, since PeakFileWriter
                // is constructed with one rate and channel count; a later change throws and goes
                // through the failure cleanup below.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    channelCount = outputFormat.getInteger("channel-count");
                    sampleRate = outputFormat.getInteger("sample-rate");
                    pcmEncoding = outputFormat.containsKey("pcm-encoding")
                            ? outputFormat.getInteger("pcm-encoding") : pcmEncoding;
                    if (writer != null) {
                        throw new IOException("format changed");
                    }
                    continue;
                }
                // Other negative codes, such as try-again-later, loop back to feed more input.
                if (outputIndex < 0) {
                    continue;
                }
                // An empty buffer, such as the end-of-stream marker, skips conversion but is still
                // released and its flags are still checked.
                if (info.size > 0) {
                    if (writer == null) {
                        writer = new PeakFileWriter(sampleRate, channelCount, file);
                    }
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    ((Buffer) outputBuffer).position(info.offset);
                    ((Buffer) outputBuffer).limit(info.offset + info.size);
                    outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    int sampleCount;
                    // Float output has 4 bytes per sample and 16-bit output has 2, so a 4096-byte
                    // 16-bit buffer holds 2048 samples, which is 1024 frames in stereo.
                    if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                        sampleCount = info.size / 4;
                    } else {
                        sampleCount = info.size / 2;
                    }
                    // The scratch array only grows and is reused across buffers.
                    if (samples.length < sampleCount) {
                        samples = new float[sampleCount];
                    }
                    if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                        outputBuffer.asFloatBuffer().get(samples, 0, sampleCount);
                    } else {
                        for (int i = 0; i < sampleCount; i++) {
                            // Absolute reads offset by info.offset, scaled by 1/32768 into [-1,
                            // 1): 16384 becomes 0.5 and -32768 becomes -1.0.
                            samples[i] = outputBuffer.getShort(i * 2 + info.offset) / 32768.0F;
                        }
                    }
                    // Frames are samples divided by the channel count, and both are clamped to at
                    // least 1 so a zero channel count cannot divide by zero.
                    trimmer.write(writer, samples, sampleCount / Math.max(1, channelCount), Math.max(1, channelCount));
                }
                // Each output buffer goes back to the codec after its samples are copied, empty or
                // not.
                codec.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // finish returns the number of frames written; when no audio ever arrived
                    // there is no writer and the count is 0, which later leads to a null result.
                    frameCount = writer != null ? writer.finish() : 0L;
                    break;
                }
            }
        } catch (Exception e) {
            // On failure, a partially written .caf is closed through its RandomAccessFile handle
            // and deleted, the codec and extractor are released, and the caller gets null.
            e.printStackTrace();
            if (writer != null) {
                RandomAccessWriter output = writer.output;
                try {
                    ((RandomAccessFile) output.handle).close();
                } catch (IOException ignored) {
                }
                writer.file.delete();
            }
            if (codec != null) {
                // stop can throw when the codec is not running, so its failure is ignored and
                // release still runs.
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            extractor.release();
            return null;
        } catch (Throwable t) {
            // Throwables that are not Exceptions release the codec and extractor and then
            // propagate unchanged.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            extractor.release();
            throw t;
        }
        try {
            codec.stop();
        } catch (Exception ignored) {
        }
        codec.release();
        extractor.release();
        // A decode that produced no frames counts as a failed import.
        if (frameCount <= 0L) {
            return null;
        }
        // owner carries the new file name relative to the song folder and timeUs the frame count
        // from the writer; data is left empty.
        ValueHolder result = new ValueHolder();
        result.owner = fileName;
        result.timeUs = frameCount;
        result.data = "";
        return result;
    }

    /**
     * A missing attribute and a non-numeric one both read as 0; surrounding whitespace is trimmed,
     * so " 12 " gives 12.
     */
    public static int readIntAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A single pull-parser pass. The context variables below decide which track, measure, chord,
     * clip and lane later elements attach to, so the XML must open them in that order.
     */
    public static Score parseSong(Reader in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        Score song = new Score();
        // format starts as an empty ScoreRect so that the size elements below can write into it.
        song.format = new ScoreRect();
        parser.setInput(in);
        int eventType = parser.getEventType();
        Staff currentTrack = null;
        Measure currentMeasure = null;
        Chord currentChord = null;
        Chord currentGrace = null;
        // isFloatingChord routes chord symbols to the measure instead of the current chord;
        // floating-chords sets it, and its end tag and each new measure clear it.
        boolean isFloatingChord = false;
        Track midiTrack = null;
        Clip midiClip = null;
        Track2 audioTrack = null;
        AutomationLane curLane = null;
        // insideMaster decides whether an insert element belongs to the master settings or to the
        // current track.
        boolean insideMaster = false;
        while (true) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // tempo is required: Short.parseShort on a missing attribute throws
                // NumberFormatException and aborts the parse.
                if ("song".equals(tag)) {
                    song.version = parser.getAttributeValue(null, "version");
                    song.name = parser.getAttributeValue(null, "name");
                    String composerNote = parser.getAttributeValue(null, "composer-note");
                    // composer-note and footer default to "" here and may be replaced by child
                    // elements of the same names read later.
                    if (composerNote == null) {
                        composerNote = "";
                    }
                    song.composerNote = composerNote;

                    String footer = parser.getAttributeValue(null, "footer");
                    if (footer == null) {
                        footer = "";
                    }
                    song.footer = footer;
                    parser.getAttributeValue(null, "genre");
                    song.tempo = Short.parseShort(parser.getAttributeValue(null, "tempo"));

                    song.showTrackNames = Boolean.parseBoolean(parser.getAttributeValue(null, "show-track-names"));
                    String tempoText = parser.getAttributeValue(null, "tempo-text");
                    if (tempoText != null) {
                        song.tempoText = AppUtils.unescapeHtml(tempoText);
                    }

                    // show-tempo defaults to true when absent, while the other boolean flags
                    // default to false through Boolean.parseBoolean(null).
                    String showTempo = parser.getAttributeValue(null, "show-tempo");
                    if (showTempo == null) {
                        song.showTempo = true;
                    } else {
                        song.showTempo = Boolean.parseBoolean(showTempo);
                    }

                    song.staffSplitting = Boolean.parseBoolean(parser.getAttributeValue(null, "staff-splitting"));

                    song.useConcertPitch = Boolean.parseBoolean(parser.getAttributeValue(null, "use-concert-pitch"));
                    song.usePickupMeasure = Boolean.parseBoolean(parser.getAttributeValue(null, "use-pickup-measure"));
                    String swing = parser.getAttributeValue(null, "swing");
                    // Only "eighth" and "sixteenth" turn swing on; any other value leaves it OFF.
                    QuantizeMode swingMode = QuantizeMode.OFF;
                    if ("eighth".equals(swing)) {
                        swingMode = QuantizeMode.EIGHTH;
                    } else if ("sixteenth".equals(swing)) {
                        swingMode = QuantizeMode.SIXTEENTH;
                    }
                    song.swing = swingMode;
                    String swingRatio = parser.getAttributeValue(null, "swing-ratio");
                    // The swing ratio defaults to 67 when absent or unparseable, and setSwingRatio
                    // receives the number as read.
                    int ratio = 67;
                    if (swingRatio != null) {
                        try {
                            ratio = Integer.parseInt(swingRatio.trim());
                        } catch (NumberFormatException ignored) {
                            ratio = 67;
                        }
                    }
                    song.setSwingRatio(ratio);
                    // tone must be present, because parseKeySignature switches on it.
                    song.accidentals = parseKeySignature(parser.getAttributeValue(null, "tone"));
                    String chordVolume = parser.getAttributeValue(null, "chord-volume");
                    if (chordVolume != null) {
                        try {
                            song.setChordVolume(Integer.parseInt(chordVolume.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    String masterVolume = parser.getAttributeValue(null, "master-volume");
                    if (masterVolume != null) {
                        try {
                            // Clamped to 0..100, so "150" stores 100; a non-numeric value keeps
                            // the earlier value.
                            song.masterVolume = Math.max(0, Math.min(100, Integer.parseInt(masterVolume.trim())));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else if ("accompaniment".equals(tag)) {
                    String style = parser.getAttributeValue(null, "style");
                    String harmony = parser.getAttributeValue(null, "harmony");
                    String density = parser.getAttributeValue(null, "density");
                    String instruments = parser.getAttributeValue(null, "instruments");
                    String volume = parser.getAttributeValue(null, "volume");
                    String showList = parser.getAttributeValue(null, "show-list");
                    String sameVolume = parser.getAttributeValue(null, "same-volume");
                    String bassOctaveDown = parser.getAttributeValue(null, "bass-octave-down");
                    String ending = parser.getAttributeValue(null, "ending");
                    SongSettings accompaniment = new SongSettings();
                    // The fade name is kept only when, after trimming, it is one of
                    // SongSettings.FADE_NAMES.
                    if (ending != null && Arrays.asList(SongSettings.FADE_NAMES).contains(ending.trim())) {
                        accompaniment.fadeType = ending.trim();
                    }
                    if (style != null && style.length() > 0) {
                        accompaniment.style = style;
                    }
                    if (harmony != null && harmony.length() > 0) {
                        accompaniment.feel = harmony;
                    }
                    if (density != null && density.length() > 0) {
                        accompaniment.density = density;
                    }
                    if (instruments != null && instruments.length() > 0) {
                        // Instrument names are split on commas without trimming here, unlike in
                        // accompaniment-section.
                        accompaniment.instruments = new ArrayList<>(Arrays.asList(instruments.split(",")));
                    }
                    if (volume != null) {
                        try {
                            accompaniment.velocity = Math.max(0, Math.min(100, Integer.parseInt(volume.trim())));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // show-list, same-volume and bass-octave-down go into shuffle, enabled and
                    // loop; the first two only when present, the last defaulting to false.
                    if (showList != null) {
                        accompaniment.shuffle = Boolean.parseBoolean(showList);
                    }
                    if (sameVolume != null) {
                        accompaniment.enabled = Boolean.parseBoolean(sameVolume);
                    }
                    accompaniment.loop = Boolean.parseBoolean(bassOctaveDown);
                    song.accompaniment = accompaniment;
                } else if ("accompaniment-section".equals(tag)) {
                    // Sections only apply after an accompaniment element has created
                    // song.accompaniment; otherwise they are ignored.
                    SongSettings accompaniment = song.accompaniment;
                    if (accompaniment != null) {
                        String number = parser.getAttributeValue(null, "number");
                        String density = parser.getAttributeValue(null, "density");
                        String instruments = parser.getAttributeValue(null, "instruments");
                        Integer section = null;
                        try {
                            // A missing number makes trim throw, and the broad catch turns that
                            // into a skipped section, the same as for a non-numeric value.
                            section = Integer.parseInt(number.trim());
                        } catch (Exception ignored) {
                        }
                        if (section != null) {
                            List<String> parsedInstruments = null;
                            if (instruments != null) {
                                List<String> names = new ArrayList<>();
                                for (String inst : instruments.split(",")) {
                                    if (inst.trim().length() > 0) {
                                        names.add(inst.trim());
                                    }
                                }
                                parsedInstruments = names;
                            }
                            // An empty density counts as absent. With neither density nor
                            // instruments the section entry is removed, so a bare section element
                            // resets it; an instruments value of only commas still gives an empty
                            // list and is stored.
                            if (density == null || density.length() <= 0) {
                                density = null;
                            }
                            ArrayList<String> instrumentList = parsedInstruments != null
                                    ? new ArrayList<>(parsedInstruments) : null;
                            if (density == null && instrumentList == null) {
                                accompaniment.sections.remove(section);
                            } else {
                                accompaniment.sections.put(section, new PatternSetting(density, instrumentList));
                            }
                        }
                    }
                } else if ("extra-info".equals(tag)) {
                    // extra-info and composer-note text pass through AppUtils.unescapeHtml, while
                    // footer text is kept as read.
                    song.extraInfo = AppUtils.unescapeHtml(readElementText(parser));
                } else if ("composer-note".equals(tag)) {
                    song.composerNote = AppUtils.unescapeHtml(readElementText(parser));
                } else if ("footer".equals(tag)) {
                    song.footer = readElementText(parser);
                } else if ("lyric-font-size".equals(tag)) {
                    // Each layout size is the element's float text, stored in one field of
                    // song.format; an empty element reads as "" and Float.parseFloat throws.
                    song.format.left = Float.parseFloat(readElementText(parser));
                } else if ("chord-font-size".equals(tag)) {
                    song.format.top = Float.parseFloat(readElementText(parser));
                } else if ("staff-size".equals(tag)) {
                    song.format.height = Float.parseFloat(readElementText(parser));
                } else if ("staff-height".equals(tag)) {
                    song.format.baseline = Float.parseFloat(readElementText(parser));
                } else if ("quarter-note-space".equals(tag)) {
                    song.format.bottom = Float.parseFloat(readElementText(parser));
                } else if ("note-space".equals(tag)) {
                    song.format.right = Float.parseFloat(readElementText(parser));
                } else if ("time-signature".equals(tag)) {
                    int numerator = Integer.parseInt(parser.getAttributeValue(null, "numerator"));
                    int denominator = Integer.parseInt(parser.getAttributeValue(null, "denominator"));
                    String useTextIndicator = parser.getAttributeValue(null, "use-text-indicator");
                    boolean textIndicator = useTextIndicator != null && Boolean.parseBoolean(useTextIndicator);
                    // Before the first measure the time signature is the song default; inside a
                    // measure it belongs to that measure. use-text-indicator defaults to false.
                    if (currentMeasure == null) {
                        song.timeSignature = new Duration((byte) numerator, (byte) denominator, textIndicator);
                    } else {
                        currentMeasure.timeSignature = new Duration((byte) numerator, (byte) denominator, textIndicator);
                    }
                } else if ("pickup-time-signature".equals(tag)) {
                    int numerator = Integer.parseInt(parser.getAttributeValue(null, "numerator"));
                    int denominator = Integer.parseInt(parser.getAttributeValue(null, "denominator"));
                    song.pickupTimeSignature = new Duration((byte) numerator, (byte) denominator);
                } else if ("beaming-time-signature".equals(tag)) {
                    int numerator = Integer.parseInt(parser.getAttributeValue(null, "numerator"));
                    int denominator = Integer.parseInt(parser.getAttributeValue(null, "denominator"));
                    // Same placement rule as time-signature: song-level before the first measure,
                    // measure-level after.
                    if (currentMeasure == null) {
                        song.format.style = new Duration((byte) numerator, (byte) denominator);
                    } else {
                        currentMeasure.measureLength = new Duration((byte) numerator, (byte) denominator);
                    }
                } else if ("track".equals(tag)) {
                    // Each track element starts a new staff, to which the following measure
                    // elements are appended.
                    currentTrack = new Staff();
                    song.tracks.add(currentTrack);

                    String clef = parser.getAttributeValue(null, "clef");
                    Mood trackClef;
                    // clef must be present; any value other than NEUTRAL, C and F falls back to G.
                    switch (clef) {
                        case "NEUTRAL":
                            trackClef = Mood.NEUTRAL;
                            break;
                        case "C":
                            trackClef = Mood.C;
                            break;
                        case "F":
                            trackClef = Mood.F;
                            break;
                        default:
                            trackClef = Mood.G;
                            break;
                    }
                    currentTrack.clef = trackClef;
                    String instrumentId = parser.getAttributeValue(null, "instrument-id");
                    // A numeric instrument-id wins. Without it, the short name is searched among
                    // the first 81 entries, ignoring case, with "Drum" handled separately and the
                    // first instrument as the fallback.
                    if (instrumentId != null && instrumentId.length() > 0) {
                        int idCode = Integer.parseInt(instrumentId);
                        currentTrack.instrument = InstrumentTables.fromCode(idCode);
                    } else {
                        String instrumentName = parser.getAttributeValue(null, "instrument");
                        Instrument[] allInstruments = InstrumentTables.ALL_INSTRUMENTS;
                        Instrument instrument;
                        if ("Drum".equalsIgnoreCase(instrumentName)) {
                            instrument = Instrument.DRUM;
                        } else {
                            instrument = allInstruments[0];
                            for (int i = 0; i < 81; i++) {
                                if (InstrumentTables.SHORT_INSTRUMENT_NAMES[i].equalsIgnoreCase(instrumentName)) {
                                    instrument = allInstruments[i];
                                    break;
                                }
                            }
                        }
                        currentTrack.instrument = instrument;
                    }
                    currentTrack.keySignature = parseKeySignature(parser.getAttributeValue(null, "tone"));
                    currentTrack.accented = Boolean.parseBoolean(parser.getAttributeValue(null, "is-accompany"));
                    currentTrack.stemsUp = Boolean.parseBoolean(parser.getAttributeValue(null, "two-layer-mode"));
                    // transposing-semitone is required, since Integer.parseInt(null) throws
                    // NumberFormatException.
                    currentTrack.index = Integer.parseInt(parser.getAttributeValue(null, "transposing-semitone"));
                    currentTrack.label = parser.getAttributeValue(null, "instrument-name");
                    currentTrack.marking = parser.getAttributeValue(null, "instrument-abbr");
                    String noteNameMode = parser.getAttributeValue(null, "note-name-mode");
                    if (noteNameMode != null && noteNameMode.length() > 0) {
                        currentTrack.octaveShift = Integer.parseInt(noteNameMode);
                    }
                    String trackVolume = parser.getAttributeValue(null, "volume");
                    if (trackVolume != null) {
                        try {
                            currentTrack.velocity = Integer.parseInt(trackVolume.trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    String pan = parser.getAttributeValue(null, "pan");
                    if (pan != null) {
                        try {
                            currentTrack.setPan(Integer.parseInt(pan.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    String shown = parser.getAttributeValue(null, "shown");
                    if (shown != null) {
                        currentTrack.visible = Boolean.parseBoolean(shown);
                    }
                    currentTrack.tied = Boolean.parseBoolean(parser.getAttributeValue(null, "split-to-accompany"));
                    String sound = parser.getAttributeValue(null, "sound");
                    if (sound != null) {
                        try {
                            int variant = Integer.parseInt(sound.trim());
                            // A sound variant that is not valid for the track's instrument is
                            // reset to 0, so this has to run after the instrument is set.
                            if (!InstrumentTables.isProgramVariant(variant, currentTrack.instrument)) {
                                variant = 0;
                            }
                            currentTrack.transposition = variant;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    String layerSound = parser.getAttributeValue(null, "layer-sound");
                    int program = 0;
                    if (layerSound != null) {
                        try {
                            program = Integer.parseInt(layerSound.trim());
                            // layer-sound accepts 1..128; anything else, or an unparseable value,
                            // stores 0.
                            if (program < 1 || program > 128) {
                                program = 0;
                            }
                        } catch (NumberFormatException ignored) {
                            program = 0;
                        }
                    }
                    currentTrack.layerSound = program;
                    String capoValue = parser.getAttributeValue(null, "capo");
                    if (capoValue != null) {
                        try {
                            currentTrack.setCapo(Integer.parseInt(capoValue.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    currentTrack.setTuning(parser.getAttributeValue(null, "tuning"));
                    currentTrack.stringCount = readIntAttribute(parser, "drum-toms");
                    currentTrack.selected = Boolean.parseBoolean(parser.getAttributeValue(null, "drum-split"));
                    String tab = parser.getAttributeValue(null, "tab");
                    // tab maps "both" to 2, "only" to 3 and anything else to 1, stored in
                    // repeatCount.
                    int tabMode = 1;
                    if ("both".equalsIgnoreCase(tab)) {
                        tabMode = 2;
                    } else if ("only".equalsIgnoreCase(tab)) {
                        tabMode = 3;
                    }
                    currentTrack.repeatCount = tabMode;
                    String layerVolumeValue = parser.getAttributeValue(null, "layer-volume");
                    int layerVolume = 100;
                    // layer-volume is only read when a layer sound was set. It snaps to whichever
                    // of the first four PERCENT_LEVELS is strictly closer than the best so far,
                    // starting from 100: with a level of 50 and a request of 60, 50 wins because
                    // 10 is less than 40, and a tie keeps the earlier value.
                    if (layerVolumeValue != null && program != 0) {
                        try {
                            int requestedVolume = Integer.parseInt(layerVolumeValue.trim());
                            int[] validVolumes = InstrumentTables.PERCENT_LEVELS;
                            layerVolume = 100;
                            // Snap to the nearest supported level.
                            for (int i = 0; i < 4; i++) {
                                int candidate = validVolumes[i];
                                if (Math.abs(candidate - requestedVolume) < Math.abs(layerVolume - requestedVolume)) {
                                    layerVolume = candidate;
                                }
                            }
                        } catch (NumberFormatException ignored) {
                            layerVolume = 100;
                        }
                    }
                    currentTrack.layerVolume = layerVolume;
                } else if ("audio-track".equals(tag)) {
                    // Audio and MIDI tracks, clips and events are read by the model classes
                    // through XmlAttributeReader. A clip or event only attaches while its parent
                    // is open, since the parents are cleared at their end tags.
                    audioTrack = Track2.fromElement(new XmlAttributeReader(parser, 0));
                    song.audioTracks.add(audioTrack);
                } else if ("clip".equals(tag) && audioTrack != null) {
                    AudioClip clip = AudioClip.parse(new XmlAttributeReader(parser, 1));
                    if (clip != null) {
                        audioTrack.clips.add(clip);
                    }
                } else if ("midi-track".equals(tag)) {
                    midiTrack = Track.parse(new XmlAttributeReader(parser, 2));
                    song.midiTracks.add(midiTrack);
                } else if ("midi-clip".equals(tag) && midiTrack != null) {
                    midiClip = Clip.parse(new XmlAttributeReader(parser, 3));
                    if (midiClip != null) {
                        midiTrack.clips.add(midiClip);
                    }
                } else if ("n".equals(tag) && midiClip != null) {
                    NoteEvent noteEvent = NoteEvent.parse(new XmlAttributeReader(parser, 4));
                    if (noteEvent != null) {
                        midiClip.events.add(noteEvent);
                    }
                } else if ("c".equals(tag) && midiClip != null) {
                    MidiMessage controller = MidiMessage.parse(new XmlAttributeReader(parser, 5));
                    if (controller != null) {
                        midiClip.controls.add(controller);
                    }
                } else if ("automation".equals(tag) && (midiTrack != null || audioTrack != null || currentTrack != null)) {
                    String parameter = parser.getAttributeValue(null, "parameter");
                    curLane = parameter != null ? new AutomationLane(parameter) : null;
                    if (curLane != null) {
                        List<AutomationLane> lanes;
                        if (midiTrack != null) {
                            lanes = midiTrack.effects;
                        } else if (audioTrack != null) {
                            lanes = audioTrack.sends;
                        } else {
                            lanes = currentTrack.lyricLines;
                        }
                        lanes.add(curLane);
                    }
                } else if ("point".equals(tag) && curLane != null) {
                    // Points without a tick are skipped; an unparseable tick becomes 0, and a
                    // missing value reads as 0.
                    if (parser.getAttributeValue(null, "tick") != null) {
                        long tick = 0;
                        try {
                            tick = Long.parseLong(parser.getAttributeValue(null, "tick").trim());
                        } catch (NumberFormatException ignored) {
                        }
                        curLane.points.add(new TimedValue(tick, readIntAttribute(parser, "value")));
                    }
                } else if ("master".equals(tag)) {
                    // Inserts inside master go to masterSettings.bands, capped at three; this
                    // branch comes before the track insert branch, so master inserts never reach a
                    // track.
                    song.masterSettings.readFrom(new XmlAttributeReader(parser, 6));
                    insideMaster = true;
                } else if ("insert".equals(tag) && insideMaster) {
                    EffectInsert insert = EffectInsert.parse(new XmlAttributeReader(parser, 7));
                    if (insert != null && song.masterSettings.bands.size() < 3) {
                        song.masterSettings.bands.add(insert);
                    }
                } else if ("effects".equals(tag) && (midiTrack != null || audioTrack != null || currentTrack != null)) {
                    String reverbSend = parser.getAttributeValue(null, "reverb-send");
                    if (reverbSend != null) {
                        // reverb-send goes to the owner chosen in the same order as for
                        // automation; a non-numeric value is ignored.
                        Container target = midiTrack != null ? midiTrack : (audioTrack != null ? audioTrack : currentTrack);
                        try {
                            target.setCount(Integer.parseInt(reverbSend.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else if ("insert".equals(tag) && (midiTrack != null || audioTrack != null || currentTrack != null)) {
                    EffectInsert insert = EffectInsert.parse(new XmlAttributeReader(parser, 9));
                    Container owner = midiTrack != null ? midiTrack : (audioTrack != null ? audioTrack : currentTrack);
                    List<EffectInsert> list = owner.getList();
                    // Track inserts are capped at three per owner, and any beyond that are
                    // dropped.
                    if (insert != null && list.size() < 3) {
                        list.add(insert);
                    }
                } else if ("measure".equals(tag)) {
                    Measure bar = new Measure();
                    currentMeasure = bar;
                    // currentTrack must already exist; measures are appended to the last track
                    // element seen.
                    currentTrack.bars.add(bar);
                    String clef = parser.getAttributeValue(null, "clef");
                    Mood measureClef;
                    switch (clef) {
                        case "NEUTRAL":
                            measureClef = Mood.NEUTRAL;
                            break;
                        case "C":
                            measureClef = Mood.C;
                            break;
                        case "F":
                            measureClef = Mood.F;
                            break;
                        default:
                            measureClef = Mood.G;
                            break;
                    }
                    currentMeasure.setStaffType(measureClef);
                    currentMeasure.setAccidentals(parseKeySignature(parser.getAttributeValue(null, "tone")));
                    // The measure's tempo attribute is required by Short.parseShort and is passed
                    // to setWidth.
                    currentMeasure.setWidth(Short.parseShort(parser.getAttributeValue(null, "tempo")));
                    currentMeasure.title = AppUtils.unescapeHtml(parser.getAttributeValue(null, "marker"));
                    String rehearsalMark = parser.getAttributeValue(null, "rehearsal-mark");
                    if (rehearsalMark != null && rehearsalMark.length() > 0) {
                        currentMeasure.lyric = AppUtils.unescapeHtml(rehearsalMark);
                    }
                    String userAdded = parser.getAttributeValue(null, "user-added");
                    // user-added, line-break and repeat-measure act as flags: any non-empty value
                    // sets the field, whatever its text.
                    if (userAdded != null && userAdded.length() > 0) {
                        currentMeasure.hidden = true;
                    }
                    String lineBreak = parser.getAttributeValue(null, "line-break");
                    if (lineBreak != null && lineBreak.length() > 0) {
                        currentMeasure.ghost = true;
                    }
                    String swingMark = parser.getAttributeValue(null, "swing-mark");
                    if (swingMark != null && swingMark.length() > 0) {
                        currentMeasure.setBeamGrouping(Localization.parseSwingName(swingMark));
                    }
                    currentMeasure.setClef(FillType.parse(parser.getAttributeValue(null, "accompaniment-mark")));
                    String sectionNumber = parser.getAttributeValue(null, "section-number");
                    if (sectionNumber != null && sectionNumber.length() > 0) {
                        // A section number is kept only when it parses to a positive value, and
                        // then section-name, unescaped, or "" is stored with it.
                        int number = 0;
                        try {
                            number = Integer.parseInt(sectionNumber.trim());
                        } catch (NumberFormatException ignored) {
                        }
                        if (number > 0) {
                            currentMeasure.endingNumber = number;
                            String sectionName = parser.getAttributeValue(null, "section-name");
                            currentMeasure.marker = sectionName != null ? AppUtils.unescapeHtml(sectionName) : "";
                        }
                    }
                    currentMeasure.repeatStart = Boolean.parseBoolean(parser.getAttributeValue(null, "is-repeat-begin"));
                    currentMeasure.repeatEnd = Boolean.parseBoolean(parser.getAttributeValue(null, "is-repeat-end"));
                    currentMeasure.beats = parseRepeatDirection(parser.getAttributeValue(null, "repeat-direction"));
                    currentMeasure.beatUnit = parseEnding(parser.getAttributeValue(null, "ending"));
                    currentMeasure.barline = parseBarline(parser.getAttributeValue(null, "bar-line"));
                    String repeatMeasure = parser.getAttributeValue(null, "repeat-measure");
                    if (repeatMeasure != null && repeatMeasure.length() > 0) {
                        currentMeasure.playable = true;
                    }
                    // Each measure starts outside floating-chords.
                    isFloatingChord = false;
                } else if ("note-stop".equals(tag)) {
                    // note-stop builds one chord; layer and timing are required, the latter
                    // because parseNoteType switches on it.
                    Chord chord = new Chord();
                    chord.layer = Byte.parseByte(parser.getAttributeValue(null, "layer"));
                    chord.noteValue = parseNoteType(parser.getAttributeValue(null, "timing"));
                    chord.tied = Boolean.parseBoolean(parser.getAttributeValue(null, "half-added"));
                    chord.slurred = Boolean.parseBoolean(parser.getAttributeValue(null, "slurred"));
                    chord.setTremolo(Boolean.parseBoolean(parser.getAttributeValue(null, "triplet")));
                    chord.grace = Boolean.parseBoolean(parser.getAttributeValue(null, "grace-note"));
                    chord.dotCount = parseDotType(parser.getAttributeValue(null, "dot-type"));
                    chord.tupletCount = parseTupletType(parser.getAttributeValue(null, "tuplet-type"));
                    chord.dynamics = parseDynamics(parser.getAttributeValue(null, "dynamics"));
                    String gradualChange = parser.getAttributeValue(null, "gradual-change");
                    // A gradual-change ending in "end" becomes a stop code: crescendo-end 2,
                    // diminuendo-end 3, other endings 1. Any other value is a start, parsed by
                    // parseGradualChange.
                    if (gradualChange != null) {
                        if (gradualChange.endsWith("end")) {
                            chord.setGradualChangeStop(
                                    "crescendo-end".equalsIgnoreCase(gradualChange) ? 2
                                            : ("diminuendo-end".equalsIgnoreCase(gradualChange) ? 3 : 1));
                        } else {
                            chord.gradualChange = parseGradualChange(gradualChange);
                        }
                    }
                    String gradualChangeStop = parser.getAttributeValue(null, "gradual-change-stop");
                    chord.setGradualChangeStop(
                            "crescendo-end".equalsIgnoreCase(gradualChangeStop) ? 2
                                    : ("diminuendo-end".equalsIgnoreCase(gradualChangeStop) ? 3 : 1));
                    chord.technique = parseTechnique(parser.getAttributeValue(null, "technique"));
                    chord.octaveSign = parseOctaveSign(parser.getAttributeValue(null, "octave-sign"));
                    // octave-size 15 widens 8va to 15ma and 8vb to 15mb; with no octave sign it
                    // changes nothing.
                    if ("15".equals(parser.getAttributeValue(null, "octave-size"))) {
                        chord.octaveSign = chord.getOctaveSign() == OctaveSign.O8VA
                                ? OctaveSign.O15MA
                                : (chord.getOctaveSign() == OctaveSign.O8VB
                                        ? OctaveSign.O15MB
                                        : chord.getOctaveSign());
                    }
                    chord.ornament = parseOrnament(parser.getAttributeValue(null, "ornament"));
                    chord.setComment(parser.getAttributeValue(null, "comment"));
                    chord.setSlur(parseSlur(parser.getAttributeValue(null, "slur-type")));
                    chord.graceNoteType = parseGraceNoteType(parser.getAttributeValue(null, "grace-note-type"));
                    chord.pedal = parsePedalType(parser.getAttributeValue(null, "pedal-type"));
                    chord.noteHead = parseNoteHead(parser.getAttributeValue(null, "note-head"));
                    chord.spanMarks = Localization.parseArticulationFlags(parser.getAttributeValue(null, "span-marks"));
                    chord.setBend(BendRelease.fromXml(parser.getAttributeValue(null, "bend")));
                    chord.slideIn = Placement.parse(parser.getAttributeValue(null, "slide-in"));
                    chord.slideOut = JumpDirection.fromString(parser.getAttributeValue(null, "slide-out"));
                    String sticking = parser.getAttributeValue(null, "sticking");
                    if (sticking != null) {
                        // sticking is a bit set: R gives 1 and L gives 2, so "RL" stores 3 and a
                        // value with neither letter stores 0.
                        int flags = (sticking.contains("R") ? 1 : 0) | (sticking.contains("L") ? 2 : 0);
                        chord.sticking = flags;
                    }
                    int sforzando = MarkParser.sforzandoLevel(parser.getAttributeValue(null, "sforzando"));
                    // A zero level from MarkParser is stored as 1; breath below follows the same
                    // rule.
                    chord.sforzando = sforzando != 0 ? sforzando : 1;
                    int breath = MarkParser.breathLevel(parser.getAttributeValue(null, "breath"));
                    chord.breath = breath != 0 ? breath : 1;
                    chord.aTempo = "true".equals(parser.getAttributeValue(null, "a-tempo"));
                    chord.harpPedals = Localization.parseKeySignature(parser.getAttributeValue(null, "harp-pedals"));
                    if (parser.getAttributeValue(null, "ornament-accidental") != null) {
                        chord.ornamentAccidental = parseAccidental(parser.getAttributeValue(null, "ornament-accidental"));
                    }
                    String strokes = parser.getAttributeValue(null, "tremolo-strokes");
                    if (strokes != null) {
                        // "1", "2" and "buzz" map to 1, 2 and 3; any other value that is present
                        // stores 0.
                        chord.tremoloKind = "1".equals(strokes) ? 1 : ("2".equals(strokes) ? 2 : ("buzz".equals(strokes) ? 3 : 0));
                    }
                    String barre = parser.getAttributeValue(null, "barre");
                    if (barre != null) {
                        try {
                            // Barre is clamped to 0..24, play-offset to -1920..1920 and
                            // play-length to 0..7680, the last two before the short casts, so
                            // those casts cannot wrap.
                            chord.barre = Math.max(0, Math.min(24, Integer.parseInt(barre.trim())));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    chord.playOffset = (short) Math.max(-1920, Math.min(1920, readIntAttribute(parser, "play-offset")));
                    chord.playLength = (short) Math.max(0, Math.min(7680, readIntAttribute(parser, "play-length")));
                    // Regular chords go to the layer-1 list or the auxiliary list and become
                    // currentChord. Grace chords attach to the current regular chord, which must
                    // already exist, and become the target for the note elements that follow.
                    if (!chord.grace) {
                        if (chord.getLayer() == 1) {
                            currentMeasure.getNotes().add(chord);
                        } else {
                            currentMeasure.getAuxNotes().add(chord);
                        }
                        chord.setBar(currentMeasure);
                        currentChord = chord;
                    } else {
                        currentChord.getGraceNotes().add(chord);
                        currentGrace = chord;
                    }
                } else if ("note".equals(tag)) {
                    Note note = new Note();
                    // index is required; a drum name that DrumMap recognises replaces the pitch
                    // afterwards.
                    note.setPitch(Byte.parseByte(parser.getAttributeValue(null, "index")));
                    note.accidental = parseAccidental(parser.getAttributeValue(null, "accidental"));
                    note.text = parser.getAttributeValue(null, "finger");
                    note.setLabel(parser.getAttributeValue(null, "pluck"));
                    note.comment = parser.getAttributeValue(null, "string");
                    String tabString = parser.getAttributeValue(null, "tab-string");
                    if (tabString != null) {
                        try {
                            note.setStaff(Integer.parseInt(tabString.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    note.setVelocity(readIntAttribute(parser, "velocity"));
                    int drum = DrumMap.findDrum(parser.getAttributeValue(null, "drum"));
                    if (drum != -1) {
                        note.setPitch((byte) drum);
                    }
                    String drumTechnique = parser.getAttributeValue(null, "drum-tech");
                    // drum-tech, drum-spot and the "1" flags are packed into startTick, dots,
                    // tied, grace and hidden: rim-shot 1, cross-stick 2; bell 1, center 2, edge 3;
                    // otherwise 0 or false.
                    note.startTick = "rim-shot".equals(drumTechnique) ? 1 : ("cross-stick".equals(drumTechnique) ? 2 : 0);
                    note.tied = "1".equals(parser.getAttributeValue(null, "ghost"));
                    String drumSpot = parser.getAttributeValue(null, "drum-spot");
                    note.dots = "bell".equals(drumSpot) ? 1 : ("center".equals(drumSpot) ? 2 : ("edge".equals(drumSpot) ? 3 : 0));
                    note.grace = "1".equals(parser.getAttributeValue(null, "choke"));
                    note.hidden = "1".equals(parser.getAttributeValue(null, "let-ring"));
                    // Notes go to the open grace chord if there is one, otherwise to currentChord;
                    // currentGrace is cleared only when a grace-note end tag arrives.
                    if (currentGrace == null) {
                        currentChord.getNotes().add(note);
                    } else {
                        currentGrace.getNotes().add(note);
                    }
                } else if ("lyric".equals(tag)) {
                    // lyric and articulation attach to currentChord, so they must follow a
                    // note-stop.
                    currentChord.getLyrics().add(readElementText(parser));
                } else if ("chord".equals(tag)) {
                    ChordSymbol chordSymbol = new ChordSymbol();
                    chordSymbol.rootStep = parser.getAttributeValue(null, "root-name");
                    chordSymbol.rootAccidental = parseAccidental(parser.getAttributeValue(null, "root-accidental"));
                    chordSymbol.typeId = parseChordType(parser.getAttributeValue(null, "chord-type"));
                    int extType = 0;
                    String extName = parser.getAttributeValue(null, "chord-type-ext");
                    // A chord-type-ext name found among the first 34 TYPE_NAMES overrides the base
                    // type when its id is non-zero.
                    for (int i = 0; i < 34; i++) {
                        if (ChordSymbol.TYPE_NAMES[i].equalsIgnoreCase(extName)) {
                            extType = ChordSymbol.TYPE_IDS[i];
                            break;
                        }
                    }
                    if (extType != 0) {
                        chordSymbol.typeId = extType;
                    }
                    // The bass note is set only when bass-name is present.
                    if (parser.getAttributeValue(null, "bass-name") != null) {
                        chordSymbol.bassStep = parser.getAttributeValue(null, "bass-name");
                        chordSymbol.bassAccidental = parseAccidental(parser.getAttributeValue(null, "bass-accidental"));
                    }
                    if (parser.getAttributeValue(null, "half-beat-index") != null) {
                        chordSymbol.setHalfBeatIndex(Integer.parseInt(parser.getAttributeValue(null, "half-beat-index")));
                    }
                    // Inside floating-chords the symbol is added to the measure's ornaments list,
                    // which is created on first use; otherwise it replaces the current chord's
                    // extras.
                    if (isFloatingChord) {
                        if (currentMeasure.ornaments == null) {
                            currentMeasure.setOrnaments(new ArrayList<>());
                        }
                        currentMeasure.ornaments.add(chordSymbol);
                    } else {
                        currentChord.extras = chordSymbol;
                    }
                } else if ("floating-chords".equals(tag)) {
                    isFloatingChord = true;
                } else if ("articulation".equals(tag)) {
                    currentChord.articulations.add(parseArticulation(readElementText(parser)));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String endTag = parser.getName();
                // Closing elements reset the matching context and sort what was collected, so
                // automation points, MIDI events and audio clips end up ordered whatever their
                // order in the file.
                if ("grace-note".equals(endTag)) {
                    currentGrace = null;
                } else if ("floating-chords".equals(endTag)) {
                    isFloatingChord = false;
                } else if ("automation".equals(endTag)) {
                    if (curLane != null) {
                        curLane.sortPoints();
                    }
                    curLane = null;
                } else if ("master".equals(endTag)) {
                    insideMaster = false;
                } else if ("midi-track".equals(endTag)) {
                    if (midiTrack != null) {
                        midiTrack.sortEvents();
                    }
                    midiTrack = null;
                } else if ("midi-clip".equals(endTag)) {
                    if (midiClip != null) {
                        midiClip.sortEvents();
                    }
                    midiClip = null;
                } else if ("audio-track".equals(endTag)) {
                    if (audioTrack != null) {
                        audioTrack.sortClips();
                    }
                    audioTrack = null;
                }
            }
            eventType = parser.next();
        }
        // Post-processing runs once, after the whole document has been read.
        song.prepareAccompaniment();
        song.mergeSharedTracks();
        return song;
    }

    /**
     * Returns 8 when Licensing.isLicensed reports true, otherwise 1.
     */
    public static int getLicensedMultiplier() {
        if (Licensing.isLicensed()) {
            return 8;
        }
        return 1;
    }

    /** Moves a song's audio folder after the song was renamed or moved to another folder. */
    public static void moveSongDir(String oldName, String oldFolder, String newName, String newFolder) {
        // Both paths are computed without creating anything; nothing happens when they are equal
        // or the old folder is missing.
        File source = getSongDirFor(oldName, oldFolder, false);
        File target = getSongDirFor(newName, newFolder, false);
        if (!source.equals(target) && source.exists()) {
            target.getParentFile().mkdirs();
            // Any existing target is removed first so that the rename does not land on an occupied
            // path.
            deleteRecursive(target);
            source.renameTo(target);
        }
    }

    /**
     * Case-insensitive; null or unknown text gives NORMAL.
     */
    public static NoteHead parseNoteHead(String value) {
        if ("x".equalsIgnoreCase(value)) {
            return NoteHead.X;
        }
        if ("diamond".equalsIgnoreCase(value)) {
            return NoteHead.DIAMOND;
        }
        if ("ghost".equalsIgnoreCase(value)) {
            return NoteHead.GHOST;
        }
        return NoteHead.NORMAL;
    }
}
