/*
 * Builds the loop catalog used to arrange backing parts for a score. Bundled assets under
 * LoopLibrary/ supply catalog, kit and template entries, installed packs add audio loops, and
 * built-in styles yield synthetic loops on demand. A lazily created singleton reads the bundled
 * lists, and getInstance then merges pack loops through loadInstalledPacks, which swaps in a new
 * catalogEntries list. Lookups go through findLoop or resolveLoop, and loadNotes reads or
 * generates a loop's notes once per loop and meter, keeping them in notesCache. To arrange,
 * buildPartTracks splits the song into sections with buildSections and picks each kit part's loop
 * per section; renderSegment then uses findRange to fit whole bars, and buildTrack repeats the
 * notes and, when chord events exist, moves chord-tone notes onto the chords.
 */
package app.model;

import music.Localization;
import android.content.Context;
import android.content.SharedPreferences;

import app.loops.LoopLibrary;
import app.web.Timeline;
import app.ui3.AppSettings;
import app.util.ListUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds both static helpers that work on a Score and its Timeline and per-instance catalog state;
 * only the instance methods read the asset host, the catalog lists and the note cache.
 */
public final class LoopCatalog {
    /**
     * Set by getInstance under the class lock; nothing else in this class assigns it.
     */
    public static LoopCatalog instance;

    public static final HashSet<String> rockStyleNames = new HashSet<>(Arrays.asList(
            "rock", "groove", "cuba", "brazil", "south", "mexico",
            "country", "celtic", "vietnam", "africa", "caribbean",
            "europe", "asia", "americas", "guitar"));
    public static final HashSet<String> popStyleNames = new HashSet<>(Arrays.asList(
            "pop", "poprock16", "disco", "softrock", "acousticpop",
            "indiefolk", "manouche", "western", "doowop"));

    /**
     * Fallback store for preference strings used by addRecentLoop and readRecentList whenever
     * AppSettings.appContext is null, so recent loops still persist for the life of the process.
     */
    public static final HashMap<String, String> memoryPrefs = new HashMap<>();

    /**
     * Each row is an internal section kind, its localization key and its English label.
     * buildSections takes the first row whose label is a prefix of a bar marker, so row order
     * decides which kind wins when labels share a prefix.
     */
    public static final String[][] sectionTypes = {
            {"prechorus",  "section.pre.chorus",  "Pre-chorus"},
            {"postchorus", "section.post.chorus", "Post-chorus"},
            {"chorus",     "section.chorus",      "Chorus"},
            {"intro",      "section.intro",       "Intro"},
            {"verse",      "section.verse",       "Verse"},
            {"bridge",     "section.bridge",      "Bridge"},
            {"interlude",  "section.interlude",   "Interlude"},
            {"solo",       "section.solo",        "Solo"},
            {"break",      "section.break",       "Break"},
            {"outro",      "section.outro",       "Outro"}};
    /**
     * Pairs of extra marker prefix and section kind, tried only after no sectionTypes label
     * matched; for example a marker "Coda 2" folds to "coda 2" and becomes "outro".
     */
    public static final String[][] sectionAliases = {
            {"refrain", "chorus"}, {"hook", "chorus"}, {"ending", "outro"}, {"coda", "outro"}, {"pre-chorus", "prechorus"}};
    /**
     * Indexed by pitch class 0 to 11 from keyLabel; the minorKeyNames entry at the same index is
     * the relative minor of this major name, so index 0 gives C major or A minor.
     */
    public static final String[] majorKeyNames = {"C", "D♭", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B"};
    public static final String[] minorKeyNames = {"A", "B♭", "B", "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯"};

    /**
     * Note lists keyed by loop id plus "@" and its time signature, so one style loop built for two
     * meters gets two entries; filled and read only inside the synchronized loadNotes, and never
     * cleared.
     */
    public final HashMap<String, List<ScoreNote>> notesCache = new HashMap<>();
    /**
     * Entries from the bundled catalog.json that passed the asset check in the constructor;
     * loadInstalledPacks always starts from this list, so pack loops never pile up across reloads.
     */
    public final ArrayList<LoopInfo> bundledEntries = new ArrayList<>();
    public final DispatchAdapter host;
    /**
     * Replaced as a whole by loadInstalledPacks rather than edited, so a caller iterating an
     * earlier list keeps a consistent snapshot.
     */
    public ArrayList<LoopInfo> catalogEntries;
    /**
     * Template entries from templates.json; set once in the constructor and searched after
     * catalogEntries by findLoop.
     */
    public final ArrayList<LoopInfo> templates;

    /**
     * Reads three bundled documents in order: catalog entries, kits and templates. A missing or
     * unparsable asset gives null from openJson, which each step treats as empty. The host must
     * carry an Android Context in its value, since every asset read casts it.
     */
    public LoopCatalog(DispatchAdapter host) {
        this.host = host;
        ArrayList<LoopInfo> bundled = parseCatalog(openJson("catalog.json"));
        for (LoopInfo loop : bundled) {
            // Audio entries are kept only when their sample asset can be opened.
            if (loop.isAudio()) {
                boolean available = true;
                try {
                    // The entry's file name is resolved under LoopLibrary/; any IOException, such
                    // as a missing sample, drops the entry from the bundled list.
                    InputStream audio = ((Context) this.host.value).getAssets().open("LoopLibrary/" + loop.style);
                    if (audio == null) available = false;
                    if (audio != null) audio.close();
                } catch (IOException ignore) {
                    available = false;
                }
                if (!available) continue;
            }
            bundledEntries.add(loop);
        }
        // Copied so catalogEntries can later be replaced without touching bundledEntries.
        catalogEntries = new ArrayList<>(bundledEntries);

        // Kits are read only when the document declares version 1; any other version or a missing
        // array leaves kitArray null and the loop below does not run.
        JSONObject kitDocument = openJson("kits.json");
        ArrayList<LoopInfo> kits = new ArrayList<>();
        JSONArray kitArray = kitDocument != null && kitDocument.optInt("version") == 1
                ? kitDocument.optJSONArray("kits") : null;
        for (int k = 0; kitArray != null && k < kitArray.length(); k++) {
            JSONObject kitObject = kitArray.optJSONObject(k);
            if (kitObject == null) continue;
            // The GraphemeScanner instance serves as the kit record here: table holds the group,
            // state and codePoint the meter numerator and denominator (default 4/4), index the
            // tempo, source the id and extra the list of KitPart objects.
            GraphemeScanner part = new GraphemeScanner();
            part.table = "";
            part.state = 4;
            part.codePoint = 4;
            part.extra = new ArrayList<KitPart>();
            part.source = optStringOrNull(kitObject, "id");
            part.table = kitObject.optString("group", "");
            // A meter like "6/8" splits into two parts and sets 6 and 8; a missing or one-part
            // meter keeps the 4/4 defaults.
            String[] meter = kitObject.optString("meter", "").split("/");
            if (meter.length == 2) {
                part.state = Integer.parseInt(meter[0].trim());
                part.codePoint = Integer.parseInt(meter[1].trim());
            }
            part.index = kitObject.optInt("tempo", 0);
            JSONArray parts = kitObject.optJSONArray("parts");
            for (int p = 0; parts != null && p < parts.length(); p++) {
                JSONObject partObject = parts.optJSONObject(p);
                if (partObject == null) continue;
                KitPart item = new KitPart();
                item.role = "";
                // Volume defaults to 80 both here and in the optInt fallback below, so a part
                // without a volume plays at 80.
                item.volume = 80;
                item.role = partObject.optString("role", "");
                item.verse = optStringOrNull(partObject, "verse");
                item.chorus = optStringOrNull(partObject, "chorus");
                item.fill = optStringOrNull(partObject, "fill");
                item.ending = optStringOrNull(partObject, "ending");
                item.bank = optStringOrNull(partObject, "bank");
                item.bankSound = partObject.optInt("bankSound", 0);
                item.volume = partObject.optInt("volume", 80);
                // A part is kept only when it names a verse loop, because buildPartTracks resolves
                // that loop first and skips the part otherwise.
                if (item.verse != null) ((ArrayList<KitPart>) part.extra).add(item);
            }
            // A kit needs an id and at least one kept part; the resulting LoopInfo carries the kit
            // record in its instrument field and has an empty style, since it has no file of its
            // own.
            if ((String) part.source != null && !((ArrayList<KitPart>) part.extra).isEmpty()) {
                LoopInfo kit = new LoopInfo();
                kit.loopName = (String) part.source;
                kit.type = "kit";
                kit.group = (String) part.table;
                kit.role = "kit";
                kit.beatCount = part.index;
                kit.timeNumerator = part.state;
                kit.timeDenominator = part.codePoint;
                kit.style = "";
                kit.instrument = part;
                kits.add(kit);
            }
        }

        JSONObject templateDocument = openJson("templates.json");
        ArrayList<LoopInfo> templateList = new ArrayList<>();
        // As with kits, only a version 1 document is read.
        JSONArray templateArray = templateDocument != null && templateDocument.optInt("version") == 1
                ? templateDocument.optJSONArray("templates") : null;
        for (int t = 0; templateArray != null && t < templateArray.length(); t++) {
            JSONObject templateObject = templateArray.optJSONObject(t);
            // Templates without a string id are skipped, so every template has a non-null loopName
            // for findLoop.
            if (templateObject == null || optStringOrNull(templateObject, "id") == null) continue;
            // ChannelData holds the template's channel settings: soundName the localization key,
            // description the group, solo whether kind is "audio", instrument the program number
            // kept at 1 or more, and textSource and textIndex the sound bank and its sound.
            ChannelData info = new ChannelData();
            info.soundName = "";
            info.description = "";
            info.instrument = 1;
            info.volume = 80;
            info.reverb = 100;
            info.effects = new JSONArray();
            info.name = optStringOrNull(templateObject, "id");
            info.soundName = templateObject.optString("nameKey", "");
            // The display name falls back to the id when no name is given.
            info.fallbackName = templateObject.optString("name", info.name);
            info.description = templateObject.optString("group", "");
            info.solo = "audio".equals(optStringOrNull(templateObject, "kind"));
            info.instrument = Math.max(1, templateObject.optInt("program", 1));
            info.drum = templateObject.optBoolean("drums", false);
            info.textSource = optStringOrNull(templateObject, "bank");
            info.textIndex = templateObject.optInt("bankSound", 0);
            info.volume = templateObject.optInt("volume", 80);
            info.pan = templateObject.optInt("pan", 0);
            info.reverb = templateObject.optInt("reverb", 100);
            JSONArray effects = templateObject.optJSONArray("effects");
            info.effects = effects != null ? effects : new JSONArray();
            LoopInfo template = new LoopInfo();
            template.loopName = info.name;
            template.type = "template";
            template.group = info.description;
            template.role = "template";
            template.style = "";
            template.styleInfo = info;
            templateList.add(template);
        }
        templates = templateList;
    }

    /**
     * Returns the time signature in force at posMs, not a chord: the segment from findSegmentIndex
     * gives a bar of the first track, whose own time signature wins, else the song's. Null when
     * posMs lies past every marker or only a skipped pickup bar remains.
     */
    public static Duration chordAt(long posMs, Score song) {
        Timeline mapper = new Timeline(song);
        int idx = findSegmentIndex(posMs, mapper, song);
        if (idx < 0) return null;
        Measure measureData = getBarAt(mapper.markers.get(idx), song);
        Duration timeSig = measureData != null ? measureData.timeSignature : null;
        return timeSig != null ? timeSig : song.timeSignature;
    }

    /**
     * Moves id to the front without duplicates and keeps at most eight ids; for example [a, b, c]
     * with b added becomes [b, a, c]. The list is stored as one newline-joined string under
     * "loops.recent", so ids must not contain newlines, since readRecentList splits on them.
     */
    public static void addRecentLoop(String id) {
        ArrayList<String> values = readRecentList("loops.recent");
        values.remove(id);
        values.add(0, id);
        while (values.size() > 8) values.remove(values.size() - 1);
        String joined = String.join("\n", values);
        Context context = AppSettings.appContext;
        SharedPreferences prefs = context != null
                ? context.getSharedPreferences("scorecreator", Context.MODE_PRIVATE) : null;
        if (prefs != null) prefs.edit().putString("loops.recent", joined).apply();
        else memoryPrefs.put("loops.recent", joined);
    }

    /**
     * Maps each object of the "entries" array to a LoopInfo: id to loopName, kind to type, file to
     * style, tempo to beatCount, bars to beatNumerator (at least 1), key to groupName, instrument
     * to repeat as a one-based program number (at least 1), name to displayName and align to
     * ending. Entries without id or file, or of a kind that is not "midi-key" and that isDrums,
     * isMidiChord and isAudio all reject, are dropped; a null document gives an empty list.
     */
    public static ArrayList<LoopInfo> parseCatalog(JSONObject document) {
        ArrayList<LoopInfo> parsed = new ArrayList<>();
        JSONArray array = document != null ? document.optJSONArray("entries") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo == null) continue;
            LoopInfo loop = new LoopInfo();
            loop.loopName = jo.optString("id", null);
            loop.type = jo.optString("kind", "");
            loop.group = jo.optString("group", "");
            loop.role = jo.optString("role", "");
            loop.beatCount = jo.optInt("tempo", 0);
            loop.beatNumerator = Math.max(1, jo.optInt("bars", 1));
            String[] meter = jo.optString("meter", "").split("/");
            // Only an exact two-part meter is parsed; each half that is not a number falls back to
            // 4 on its own, so "x/8" gives 4/8. Other shapes leave the LoopInfo's own meter values
            // untouched.
            if (meter.length == 2) {
                int numerator = 4;
                int denominator = 4;
                try {
                    numerator = Integer.parseInt(meter[0].trim());
                } catch (NumberFormatException ignore) {}
                loop.timeNumerator = numerator;
                try {
                    denominator = Integer.parseInt(meter[1].trim());
                } catch (NumberFormatException ignore) {}
                loop.timeDenominator = denominator;
            }
            // opt plus instanceof keeps only real strings, so a numeric or JSON null key leaves
            // groupName null, which keyOffset reads as no transposition for audio loops.
            Object key = jo.opt("key");
            loop.groupName = key instanceof String ? (String) key : null;
            loop.repeat = Math.max(1, jo.optInt("instrument", 1));
            loop.style = jo.optString("file", null);
            loop.displayName = jo.optString("name", loop.loopName);
            Object align = jo.opt("align");
            loop.ending = align instanceof String ? (String) align : null;
            boolean valid = loop.isDrums() || "midi-key".equals(loop.type)
                    || loop.isMidiChord() || loop.isAudio();
            if (loop.loopName != null && loop.style != null && valid) parsed.add(loop);
        }
        return parsed;
    }

    /**
     * True when the bar under marker has the loop's meter (its own time signature, else the
     * song's) and the marker spans exactly the loop's ticksPerBar. findRange uses it so a loop is
     * laid only over bars it fits; no time signature at all means no match.
     */
    public static boolean matchesChord(LoopInfo loop, TempoMarker marker, Score song) {
        Measure measureData = getBarAt(marker, song);
        Duration timeSig = measureData != null ? measureData.timeSignature : null;
        if (timeSig == null) timeSig = song.timeSignature;
        return timeSig != null && timeSig.numerator == loop.timeNumerator
                && timeSig.denominator == loop.timeDenominator
                && marker.limit == loop.ticksPerBar();
    }

    /**
     * Picks the first marker whose end lies after posMs, with negative positions treated as 0.
     * When that marker is bar index 0 and either the song uses a pickup measure or the bar is
     * shorter than the next, the next marker is taken instead. For example markers 0+480 and
     * 480+1920 with posMs 100 first give index 0, which is short, so 1 is returned. -1 means posMs
     * is past the end or the skipped pickup was the last marker.
     */
    public static int findSegmentIndex(long posMs, Timeline mapper, Score song) {
        ArrayList<TempoMarker> markers = mapper.markers;
        int result = -1;
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).position + markers.get(i).limit > Math.max(0L, posMs)) {
                result = i;
                break;
            }
        }
        if (result >= 0) {
            boolean pickup = result + 1 < markers.size() && markers.get(result).limit
                    < markers.get(result + 1).limit;
            if (markers.get(result).index == 0 && (song.usePickupMeasure || pickup)) result++;
            if (result < markers.size()) return result;
        }
        return -1;
    }

    /**
     * Snapshots the installed pack names in sorted order while holding the library's lock, keeping
     * those that findPack reports with kind "loops", then maps each to its folder under the
     * library directory's packs subfolder. The LinkedHashMap keeps that alphabetical order, which
     * decides in loadInstalledPacks which pack wins a duplicate id.
     */
    public static LinkedHashMap<String, File> loadPackFolders() {
        LinkedHashMap<String, File> result = new LinkedHashMap<>();
        LoopLibrary library = LoopLibrary.getInstance();
        ArrayList<String> names;
        synchronized (library) {
            names = new ArrayList<>();
            for (String name : new TreeSet<String>(library.installed.keySet())) {
                if (library.findPack(name) != null && "loops".equals(library.findPack(name).kind)) {
                    names.add(name);
                }
            }
        }
        for (String name : names) {
            new ArrayList<>();
            result.put(name, new File(new File(library.directory, "packs"), name));
        }
        return result;
    }

    /**
     * Reads the newline-joined string under key from the "scorecreator" preferences, or from
     * memoryPrefs without a context, and drops empty pieces, so a missing key yields an empty list
     * rather than one empty id.
     */
    public static ArrayList<String> readRecentList(String key) {
        ArrayList<String> values = new ArrayList<>();
        Context context = AppSettings.appContext;
        SharedPreferences prefs = context != null
                ? context.getSharedPreferences("scorecreator", Context.MODE_PRIVATE) : null;
        String joined = prefs != null ? prefs.getString(key, "")
                : (memoryPrefs.containsKey(key) ? memoryPrefs.get(key) : "");
        for (String value : joined.split("\n")) {
            if (value.length() > 0) values.add(value);
        }
        return values;
    }

    /**
     * Drum loops always map to the drum instrument; others pass the one-based program in repeat
     * minus one, so repeat 1 asks InstrumentTables for program 0.
     */
    public static Instrument getInstrumentType(LoopInfo loop) {
        if (loop.isDrums()) return Instrument.DRUM;
        return InstrumentTables.instrumentForProgram(loop.repeat - 1);
    }

    /**
     * Normalizes semitones into 0 to 11 even when negative, so -3 gives 9, naming A major or F♯
     * minor. A loop whose key text contains "minor" in any case uses the minor table and format.
     * When the localized format is missing the resource key itself is returned, and a format that
     * throws is returned unformatted.
     */
    public static String keyLabel(LoopInfo loop, int semitones) {
        int pitchClass = (semitones % 12 + 12) % 12;
        String key = loop.groupName;
        if (key != null && key.toLowerCase(Locale.ROOT).contains("minor")) {
            Object[] args = {minorKeyNames[pitchClass]};
            String format = Localization.lookupStringResource("midi.import.key.minor");
            if (format == null) return "midi.import.key.minor";
            try {
                return String.format(format, args);
            } catch (RuntimeException e) {
                return format;
            }
        }
        Object[] args = {majorKeyNames[pitchClass]};
        String format = Localization.lookupStringResource("midi.import.key.major");
        if (format == null) return "midi.import.key.major";
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    /**
     * Gives the transposition for a loop at atMs: 0 for drums and for audio loops without a key.
     * Otherwise the key signature of the bar under atMs (or of the first bar when no marker is
     * found), else the first track's key, feeds Localization.getKeyCircleDegree, and track.index
     * is added unless the song uses concert pitch. The sum is folded into -5..6, so 7 becomes -5
     * and 6 stays 6.
     */
    public static int keyOffset(LoopInfo loop, Score song, long atMs, Timeline mapper) {
        if (loop.isDrums() || (loop.isAudio() && loop.groupName == null)) return 0;
        Staff track = song.tracks.isEmpty() ? null : song.tracks.get(0);
        if (track == null) return 0;
        // A null mapper builds a fresh Timeline; callers that pass one avoid rebuilding it.
        TempoMarker marker = (mapper != null ? mapper : new Timeline(song))
                .markerAt(Math.max(0L, atMs));
        Measure active = marker != null ? getBarAt(marker, song)
                : (track.bars.isEmpty() ? null : track.bars.get(0));
        KeySignature key = active != null && active.getAccidentals() != null
                ? active.getAccidentals()
                : track.keySignature;
        int offset = Localization.getKeyCircleDegree(key != null ? key : KeySignature.NO_ACCIDENTALS)
                + (song.useConcertPitch ? 0 : track.index);
        offset = ((offset % 12) + 12) % 12;
        return offset > 6 ? offset - 12 : offset;
    }

    /**
     * Bars always come from the first track; null when there is no track or the marker's index
     * falls outside its bars.
     */
    public static Measure getBarAt(TempoMarker marker, Score song) {
        Staff t = song.tracks.isEmpty() ? null : song.tracks.get(0);
        return t != null && marker.index >= 0 && marker.index < t.bars.size() ? t.bars.get(marker.index) : null;
    }

    // One pattern step is 120 ticks; the pitch is the chord tone offset above the base note.
    public static ScoreNote makeNote(int step, int steps, String label, int octave, int baseNote, int velocity) {
        // For step 2 spanning 3 steps the note starts at tick 240 and lasts max(30, 360 - 12) =
        // 348, leaving a short gap before the next step. startValue and endValue keep the octave
        // and base note so buildTrack can recompute the pitch for another chord; a label missing
        // from SEMITONE_OFFSETS counts as offset 0. Velocity 66 becomes 84, capped at 127.
        ScoreNote note = new ScoreNote();
        note.tick = step * 120;
        note.duration = Math.max(30, steps * 120 - 12);
        note.label = label;
        note.startValue = octave;
        note.endValue = baseNote;
        Integer offset = label != null ? (Integer) ChordDegrees.SEMITONE_OFFSETS.get(label) : null;
        note.pitch = octave * 12 + ((offset != null ? offset : 0) + baseNote);
        note.velocity = Math.min(127, velocity + 18);
        return note;
    }

    // Turns a built-in style pattern for the loop's meter into one bar of notes.
    public static ArrayList<ScoreNote> generateStyleNotes(LoopInfo loop) {
        // beatTicks starts as 1920 divided by the denominator, so a quarter note is 480 ticks;
        // compound meters (x/8 with a numerator that is a multiple of 3 and at least 6) group
        // three eighths into one 720-tick beat.
        byte numerator = (byte) loop.timeNumerator;
        byte denominator = (byte) loop.timeDenominator;
        int barTicks = loop.ticksPerBar();
        int beatTicks = 1920 / Math.max(1, denominator);
        if (denominator == 8 && numerator % 3 == 0 && numerator >= 6) {
            beatTicks *= 3;
        }
        // meterKind is 2 for compound meters, 1 for any numerator of 3, 0 for 2 or 4 beats over a
        // half or quarter, and 3 otherwise; comp loops find no pattern array for 3, so such meters
        // give them no notes.
        int meterKind;
        if (denominator == 8 && numerator % 3 == 0 && numerator >= 6) {
            meterKind = 2;
        } else {
            meterKind = 3;
            if (numerator == 3) {
                meterKind = 1;
            } else if ((numerator == 2 || numerator == 4) && (denominator == 2 || denominator == 4)) {
                meterKind = 0;
            }
        }
        ArrayList<ScoreNote> notes = new ArrayList<>();
        // Drum loops take their events from RhythmArranger for one groove spanning the whole bar
        // and are forced onto channel 9.
        if (loop.isDrums()) {
            ArrayList<int[]> grooves = new ArrayList<>();
            grooves.add(new int[]{0, barTicks, beatTicks});
            for (NoteEvent source : (ArrayList<NoteEvent>) RhythmArranger.buildDrumEvents(loop.styleName, 1, grooves,
                    barTicks, false, false)) {
                ScoreNote drum = new ScoreNote(source);
                drum.channel = 9;
                notes.add(drum);
            }
        } else {
            boolean bass = "bass".equals(loop.role);
            String style = loop.styleName;
            String pattern;
            // Bass reads its pattern from StyleCatalog by meter kind; comp picks the style's
            // drumLow, drumMid or drumHigh array by meter kind and always uses element 1 of it.
            if (bass) {
                pattern = StyleCatalog.getStylePattern(meterKind, 1, style);
            } else {
                StyleDef def = StyleCatalog.findStyle(style);
                String[] patterns = null;
                if (def != null) {
                    if (meterKind == 0) {
                        patterns = def.drumLow;
                    } else if (meterKind == 1) {
                        patterns = def.drumMid;
                    } else if (meterKind == 2) {
                        patterns = def.drumHigh;
                    }
                }
                pattern = patterns != null ? patterns[Math.max(0, Math.min(2, 1))] : null;
            }
            if (pattern != null) {
                // Patterns are one character per 120-tick step. A 16-step pattern in a 960-tick
                // bar of 480-tick beats keeps its first 8 steps; a 12-step pattern is doubled for
                // a 2880-tick compound bar, or its first 6 steps tripled for 2160 ticks.
                if (barTicks == 960 && beatTicks == 480 && pattern.length() == 16) {
                    pattern = pattern.substring(0, 8);
                } else if (beatTicks == 720 && barTicks == 2880 && pattern.length() == 12) {
                    pattern = pattern.concat(pattern);
                } else if (beatTicks == 720 && barTicks == 2160 && pattern.length() == 12) {
                    String half = pattern.substring(0, 6);
                    pattern = ListUtils.concat(half, half, half);
                }
                // Any pattern that still does not fill the bar exactly is discarded, so a
                // mismatched meter yields an empty list instead of a partial bar.
                if (pattern.length() * 120 != barTicks) {
                    pattern = null;
                }
            }
            // Each step looks ahead over '-' characters, which lengthen the current note; the loop
            // still visits those '-' steps, but no branch below turns '-' into a note. For "R--r"
            // the R lasts 3 steps and the r 1.
            for (int step = 0; pattern != null && step < pattern.length(); step++) {
                int code = pattern.charAt(step);
                int steps = 1;
                while (step + steps < pattern.length() && pattern.charAt(step + steps) == '-') {
                    steps++;
                }
                if (bass) {
                    String tone;
                    int octave = 0;
                    int velocity = 66;
                    // Bass codes: R and r are roots at velocity 82 and 72, o a root one octave up,
                    // a the approach tone "A" that buildTrack resolves toward the next chord, and
                    // f, s, t, v the labels "5", "6", "3" and "b7"; other characters are rests.
                    // All sit on base note 36.
                    switch (code) {
                        case 'R': tone = "R"; velocity = 82; break;
                        case 'r': tone = "R"; velocity = 72; break;
                        case 'o': tone = "R"; octave = 1; break;
                        case 'a': tone = "A"; break;
                        case 'f': tone = "5"; break;
                        case 's': tone = "6"; break;
                        case 't': tone = "3"; break;
                        case 'v': tone = "b7"; break;
                        default: tone = null; break;
                    }
                    if (tone != null) {
                        notes.add(makeNote(step, steps, tone, octave, 36, velocity));
                    }
                } else if (code != 'x' && code != 'X') {
                    if (code >= '1' && code <= '5') {
                        // Turns the digit character into its value, so '3' gives the label "v3".
                        code -= '0';
                        notes.add(makeNote(step, steps, "v" + code, 0, 60, 58));
                    }
                } else {
                    for (int voice = 1; voice <= 4; voice++) {
                        notes.add(makeNote(step, steps, ListUtils.numbered(voice, "h"), 0, 60,
                                code == 'X' ? 72 : 62));
                    }
                }
            }
        }
        return notes;
    }

    /**
     * Starts at the segment for posMs, which must fit the loop, and extends over following markers
     * while each still fits, starts exactly where the previous one ended, and obeys the mode: 0
     * stops after beatNumerator bars, 1 at a change in the per-bar section value, 2 at the first
     * bar starting at or after segEnd. The result is {start, length} from the start of the first
     * bar, which can lie before posMs; null when not even the first bar fits.
     */
    public static long[] findRange(LoopInfo loop, Score song, long posMs, int mode,
                                   long segEnd, Timeline mapper) {
        ArrayList<TempoMarker> markers = mapper.markers;
        int start = findSegmentIndex(posMs, mapper, song);
        if (start < 0 || !matchesChord(loop, markers.get(start), song)) return null;

        Staff track = song.tracks.isEmpty() ? null : song.tracks.get(0);
        ArrayList<Integer> keys = track != null
                ? RhythmArranger.sectionIndices(track.bars) : new ArrayList<>();
        // state records the first bar's section value for the mode 1 comparison.
        int state = getDegreeAt(markers.get(start), keys);
        long rangeStartMs = markers.get(start).position;
        long end = rangeStartMs;
        int count = 0;
        for (int i = start; i < markers.size(); i++) {
            TempoMarker marker = markers.get(i);
            if ((mode == 0 && count >= loop.beatNumerator)
                    || !matchesChord(loop, marker, song)
                    || marker.position != end
                    || (mode == 1 && i > start && getDegreeAt(marker, keys) != state)
                    || (mode == 2 && i > start && marker.position >= segEnd)) break;
            end = marker.position + marker.limit;
            count++;
        }
        return count > 0 ? new long[]{rangeStartMs, end - rangeStartMs} : null;
    }

    /**
     * Reads until read returns no bytes and decodes the whole content as UTF-8; the caller opens
     * and closes the stream.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) > 0) output.write(buffer, 0, count);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Looks up the marker's bar in a per-bar list, with 0 for bars outside it; the parameter
     * shadows the static sectionTypes table inside this method.
     */
    public static int getDegreeAt(TempoMarker marker, ArrayList<Integer> sectionTypes) {
        return marker.index >= 0 && marker.index < sectionTypes.size()
                ? sectionTypes.get(marker.index) : 0;
    }

    /**
     * Collects the position of every bar where the per-bar value from
     * RhythmArranger.sectionIndices turns to a different non-zero value; zeros only reset the
     * comparison. Values 0, 2, 2, 3, 0, 3 report bars 1, 3 and 5.
     */
    public static ArrayList<Long> findChordChanges(Score song) {
        ArrayList<Long> result = new ArrayList<>();
        Staff track = song.tracks.isEmpty() ? null : song.tracks.get(0);
        if (track == null) return result;

        ArrayList<Integer> keys = RhythmArranger.sectionIndices(track.bars);
        int previous = 0;
        for (TempoMarker marker : new Timeline(song).markers) {
            int cur = getDegreeAt(marker, keys);
            if (cur > 0 && cur != previous) result.add(marker.position);
            previous = cur;
        }
        return result;
    }

    /**
     * Walks the markers and opens a new section on the first bar, when the per-bar value changes,
     * or on a bar with a nonzero value whose hasTuplet reports true. SongInfo fields are reused:
     * title holds the bar's marker text and artist the section kind that buildPartTracks switches
     * on.
     */
    public static ArrayList<SongInfo> buildSections(Score song, Timeline mapper) {
        ArrayList<TempoMarker> markers = mapper.markers;
        ArrayList<SongInfo> result = new ArrayList<>();
        Staff track = song.tracks.isEmpty() ? null : song.tracks.get(0);
        if (track == null || markers.isEmpty()) return result;
        ArrayList<Integer> keys = RhythmArranger.sectionIndices(track.bars);
        int previousKind = -1;
        for (TempoMarker marker : markers) {
            int kind = 0;
            int barIndex = marker.index;
            if (barIndex >= 0 && barIndex < keys.size()) kind = keys.get(barIndex);
            boolean dotted = barIndex >= 0 && barIndex < track.bars.size()
                    && track.bars.get(barIndex).hasTuplet();
            if (result.isEmpty() || kind != previousKind || (kind > 0 && dotted)) {
                SongInfo section = new SongInfo();
                section.title = "";
                section.artist = "verse";
                section.startMs = marker.position;
                Measure measureData = barIndex >= 0 && barIndex < track.bars.size() ? track.bars.get(barIndex) : null;
                String measureMarker = measureData != null ? measureData.marker : null;
                // Marker text counts only for bars with a nonzero value; other sections get an
                // empty title and stay "verse".
                section.title = kind > 0 && measureMarker != null ? measureMarker : "";
                // The bar's marker text is matched against localized and English section names, then aliases.
                String sectionKind = "verse";
                // The labeled block lets a match jump past the final assignment; reaching that
                // assignment means nothing matched and the kind stays "verse".
                match:
                if (kind > 0) {
                    String value = section.title != null ? section.title.trim() : "";
                    if (value == null) value = "";
                    // Decomposing and stripping combining marks makes matching ignore accents and
                    // case, so "Pré-Chorus" folds to "pre-chorus".
                    value = Normalizer.normalize(value, Normalizer.Form.NFD)
                            .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
                    if (!value.isEmpty()) {
                        for (String[] def : sectionTypes) {
                            String resourceKey = def[1];
                            String fallback = def[2];
                            String fromResources = Localization.lookupStringResource(resourceKey);
                            String label = fromResources != null ? fromResources : fallback;
                            // Each row is tried with its localized label first and then its
                            // English label, so English marker text still matches under another
                            // language; an empty label never matches, and "Chorus 2" matches the
                            // "chorus" row by prefix.
                            for (String candidate : new String[]{label, def[2]}) {
                                String folded = Normalizer.normalize(
                                                candidate != null ? candidate : "", Normalizer.Form.NFD)
                                        .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
                                if (!folded.isEmpty() && value.startsWith(folded)) {
                                    sectionKind = def[0];
                                    break match;
                                }
                            }
                        }
                        for (String[] alias : sectionAliases) {
                            if (value.startsWith(alias[0])) {
                                sectionKind = alias[1];
                                break match;
                            }
                        }
                    }
                    sectionKind = "verse";
                }
                section.artist = sectionKind;
                result.add(section);
            }
            ((SongInfo) ListUtils.getFromEnd(result, 1)).endMs = marker.position + marker.limit;
            previousKind = kind;
        }
        return result;
    }

    /**
     * Creates the singleton once under the class lock, wrapping AppSettings.appContext in the
     * adapter that openJson casts back to Context, then merges installed loop packs before
     * returning.
     */
    public static synchronized LoopCatalog getInstance() {
        if (instance == null) {
            Context context = AppSettings.appContext;
            instance = new LoopCatalog(new DispatchAdapter(context, 0));
            instance.loadInstalledPacks(loadPackFolders());
        }
        return instance;
    }

    /**
     * Unlike optString, numbers and JSON null are not turned into text; anything but a real string
     * gives null.
     */
    public static String optStringOrNull(JSONObject json, String key) {
        Object value = json.opt(key);
        return (value instanceof String ? (String) value : null);
    }

    /**
     * Offers every built-in style in bass, comp and drums roles for the meter at atMs, in style
     * order; combinations buildStyleLoop rejects are left out, and a position with no time
     * signature gives an empty list.
     */
    public final ArrayList<LoopInfo> listStyleLoops(long atMs, Score song) {
        Duration timeSig = chordAt(atMs, song);
        ArrayList<LoopInfo> result = new ArrayList<>();
        if (timeSig != null) {
            String[] names = new String[148];
            for (int i = 0; i < 148; i++) {
                names[i] = StyleCatalog.STYLES[i].name;
            }
            for (int i = 0; i < 148; i++) {
                String name = names[i];
                String[] roles = {"bass", "comp", "drums"};
                for (int r = 0; r < 3; r++) {
                    LoopInfo loop = buildStyleLoop(name, roles[r], timeSig);
                    if (loop != null) result.add(loop);
                }
            }
        }
        return result;
    }

    // Builds one synthetic loop for a built-in style and role.
    public final LoopInfo buildStyleLoop(String name, String role, Duration timeSig) {
        // Rejects meters StyleCatalog classifies as 3, styles without a variant for the meter, and
        // drum roles for styles without a drum kit. The id is joined from "style.", the name, "."
        // and the role, which resolveLoop splits again at the last dot.
        int meterIdx = StyleCatalog.classifyMeter(timeSig);
        if (meterIdx == 3 || !StyleCatalog.hasVariant(meterIdx, name)) return null;
        boolean isDrums = "drums".equals(role);
        if (isDrums && !StyleCatalog.hasDrumKit(name)) return null;
        LoopInfo loop = new LoopInfo();
        loop.loopName = ListUtils.join("style.", name, ".", role);
        loop.type = isDrums ? "drums" : "midi-chord";
        loop.group = "styles";
        loop.role = role;
        loop.beatNumerator = 1;
        ImageTintHolder template = null;
        if (name != null) {
            for (int i = 0; i < 148; i++) {
                ImageTintHolder constant = StyleCatalog.SONG_TEMPLATES[i];
                if (((String) constant.owner).equals(name)) {
                    template = constant;
                    break;
                }
            }
        }
        // Tempo comes from the song template whose owner equals the style name, but never below
        // 40, so a style without a template still gets 40.
        loop.beatCount = Math.max(40, template != null ? template.mode : 0);
        loop.timeNumerator = timeSig.numerator;
        loop.timeDenominator = timeSig.denominator;
        loop.style = "";
        loop.styleName = name;
        StyleDef entry = StyleCatalog.findStyle(name);
        int genreIndex = entry != null ? entry.genreIndex : -1;
        String genreKey = null;
        // Only genre indices 0 to 7 map to a GENRES key; others leave groupKey null.
        if (genreIndex >= 0 && genreIndex < 8) {
            genreKey = StyleCatalog.GENRES[genreIndex];
        }
        loop.groupKey = genreKey;
        // repeat holds the one-based program: the genre's drum or bass program, at least 1, and 1
        // for comp.
        if (isDrums) {
            loop.repeat = Math.max(1, StyleCatalog.findGenre(name).drumProgram);
        } else if ("bass".equals(role)) {
            loop.repeat = Math.max(1, StyleCatalog.findGenre(name).bassProgram);
        } else {
            loop.repeat = 1;
        }
        // Non-drum loops are kept only when their generated bar has notes, which also fills
        // notesCache for later use; drum loops are returned without this check.
        if (isDrums || !loadNotes(loop).isEmpty()) return loop;
        return null;
    }

    // Builds one track per kit part, laying its loops over the song's sections.
    public final ArrayList<Track> buildPartTracks(GraphemeScanner info, Score song, boolean useChords) {
        // Section boundaries and chord events are computed once from a single Timeline and shared
        // by every part.
        ArrayList<KitPart> parts = (ArrayList<KitPart>) info.extra;
        Timeline mapper = new Timeline(song);
        ArrayList<SongInfo> sections = buildSections(song, mapper);
        ArrayList<TimedEvent> chordEvents = ChordDegrees.collectNotes(song, mapper);
        ArrayList<Track> result = new ArrayList<>();
        for (KitPart part : parts) {
            // A part whose verse loop cannot be found produces no track; the track's instrument
            // and sound come from that verse loop even when chorus or fill loops differ.
            LoopInfo resolved = findLoop(part.verse);
            if (resolved == null) continue;
            Track track = new Track(resolved.roleLabel());
            track.setInstrument(getInstrumentType(resolved));
            track.setSound(InstrumentTables.nextProgram(resolved.repeat - 1, getInstrumentType(resolved)));
            String roleKey = "loops.role." + part.role;
            String roleName = LoopInfo.capitalize(part.role);
            // The role name is localized via "loops.role." plus the role, falling back to the
            // capitalized role.
            String translated = Localization.lookupStringResource(roleKey);
            track.setName(translated != null ? translated : roleName);
            track.setVolume(part.volume);
            // A sound bank is applied only with a non-empty bank name and a positive sound number.
            if (part.bank != null && part.bank.length() > 0 && part.bankSound > 0)
                track.setSoundBank(part.bankSound, part.bank);
            boolean isDrumPart = "drums".equals(part.role);
            for (int i = 0; i < sections.size(); i++) {
                SongInfo section = sections.get(i);
                boolean[] chorusUp = {false};
                String sectionKind = section.artist;
                // Intro and break sections play only one role: pad if any part of the kit is a
                // pad, else comp if any is comp, else arp.
                String fillRole = "arp";
                boolean containsPad = false;
                boolean containsComp = false;
                for (KitPart p : parts) {
                    containsPad |= "pad".equals(p.role);
                    containsComp |= "comp".equals(p.role);
                }
                if (containsPad) fillRole = "pad";
                else if (containsComp) fillRole = "comp";
                List<String> allowedRoles;
                // Each section kind allows a set of roles; chorus, postchorus, interlude and solo
                // also switch to the part's chorus loop when it has one. Verse and any unknown
                // kind allow drums, bass and comp.
                switch (sectionKind) {
                    case "intro": allowedRoles = Collections.singletonList(fillRole); break;
                    case "chorus":
                    case "postchorus":
                        chorusUp[0] = true;
                        allowedRoles = Arrays.asList("drums", "bass", "comp", "arp", "pad");
                        break;
                    case "interlude":
                    case "solo":
                        chorusUp[0] = true;
                        allowedRoles = Arrays.asList("drums", "bass", "comp", "arp");
                        break;
                    case "bridge":
                    case "prechorus":
                    case "outro":
                        allowedRoles = Arrays.asList("drums", "bass", "comp", "pad");
                        break;
                    case "break": allowedRoles = Collections.singletonList(fillRole); break;
                    default: allowedRoles = Arrays.asList("drums", "bass", "comp");
                }
                if (!allowedRoles.contains(part.role)) continue;
                long sectionEnd = section.endMs;
                ArrayList<Clip> sectionFills = new ArrayList<>();
                // Drum parts reserve the end of a section for a fill: the ending loop before the
                // song ends, the fill loop before a chorus. The fill spans its bar count times
                // ticksPerBar and is placed only when it starts after the section start; the main
                // loop then stops at the fill clip's start, which findRange may have moved back to
                // a bar boundary.
                if (isDrumPart) {
                    int j = i + 1;
                    String fillName = j == sections.size() ? part.ending
                            : (j < sections.size() && "chorus".equals(sections.get(j).artist)
                            ? part.fill : null);
                    LoopInfo fillLoop = fillName == null ? null : findLoop(fillName);
                    long fillLength = fillLoop != null
                            ? (long) fillLoop.beatNumerator * fillLoop.ticksPerBar() : 0;
                    if (fillLoop != null && sectionEnd - fillLength > section.startMs) {
                        Clip fillClip = renderSegment(fillName, song, sectionEnd - fillLength,
                                sectionEnd, false, chordEvents, mapper);
                        if (fillClip != null) {
                            sectionFills.add(fillClip);
                            sectionEnd = fillClip.start;
                        }
                    }
                }
                String loopName = chorusUp[0] && part.chorus != null ? part.chorus : part.verse;
                Clip clip = renderSegment(loopName, song, section.startMs,
                        sectionEnd, useChords, chordEvents, mapper);
                if (clip != null) track.clips.add(clip);
                track.clips.addAll(sectionFills);
            }
            // Parts that yield no clip in any section are left out of the result.
            if (!track.clips.isEmpty()) {
                track.sortEvents();
                result.add(track);
            }
        }
        return result;
    }

    public final Clip buildTrack(LoopInfo loop, long start, long wholeLength,
                                 int transpose, boolean allowChords,
                                 ArrayList<TimedEvent> chordEvents) {

        // Builds a clip of wholeLength at start by repeating the loop's cached notes, then either
        // copies them as they are or, when chord alignment is on, retunes labeled notes to the
        // chord events. An empty loop id is stored as null.
        Clip block = new Clip();
        block.setName(loop.styleName != null
                ? loop.nameLabel() + " " + loop.roleLabel() : loop.nameLabel());
        block.setStart(start);
        block.setLength(wholeLength);
        block.loopId = loop.loopName == null || loop.loopName.length() <= 0 ? null : loop.loopName;
        // Alignment needs a midi-chord loop and at least one chord event; when it runs the pitches
        // are absolute, so transpose is forced to 0, as it is for drums, and otherwise clamped to
        // -48..48.
        boolean alignChords = allowChords && loop.isMidiChord()
                && chordEvents != null && !chordEvents.isEmpty();
        block.transpose = Track.clamp(!loop.isDrums() && !alignChords ? transpose : 0, -48, 48);

        ArrayList<NoteEvent> source = new ArrayList<>();
        // Whole repetitions are laid every loopTicks ticks. With loopTicks 1920 and wholeLength
        // 4000 repeats start at 0, 1920 and 3840; a note at tick 200 of the third lands at 4040
        // and is dropped, and one at tick 0 is cut to 160 ticks. Notes at or past loopTicks are
        // skipped, and loopTicks 0 yields no notes.
        long loopTicks = (long) loop.beatNumerator * loop.ticksPerBar();
        for (long offset = 0; loopTicks > 0 && offset * loopTicks < wholeLength; offset++) {
            long repeatStart = offset * loopTicks;
            for (ScoreNote note : loadNotes(loop)) {
                long absTick = repeatStart + note.tick;
                if (note.tick >= loopTicks || absTick >= wholeLength) continue;
                // Copies are made because loadNotes returns the shared cached list.
                ScoreNote instance = new ScoreNote(note);
                instance.tick = (int) absTick;
                instance.duration = (int) Math.max(1, Math.min(note.duration,
                        wholeLength - absTick));
                source.add(instance);
            }
        }
        ArrayList<NoteEvent> result = block.events;
        if (alignChords) {
            boolean bass = "bass".equals(loop.role);
            ArrayList<NoteEvent> aligned = new ArrayList<>();
            for (NoteEvent raw : source) {
                // Notes without a chord-tone label are copied unchanged.
                ScoreNote slot = raw instanceof ScoreNote ? (ScoreNote) raw : null;
                if (slot == null || slot.label == null || slot.label.length() == 0
                        || chordEvents == null || chordEvents.isEmpty()) {
                    aligned.add(new NoteEvent(raw));
                    continue;
                }
                // Split the note at each chord change and move it to the matching chord tone.
                long cursor = slot.tick + start;
                // Positions here are absolute, start plus the note's tick, to compare with chord
                // event positions; pieces are stored back relative to start.
                long noteEnd = cursor + slot.duration;
                while (cursor < noteEnd) {
                    // owner is the last chord at or before the cursor, or the first chord when the
                    // note starts before all of them; following is the first chord after the
                    // cursor.
                    TimedEvent owner = null;
                    for (TimedEvent time : chordEvents) {
                        if (time.position > cursor) break;
                        owner = time;
                    }
                    if (owner == null) owner = chordEvents.get(0);
                    TimedEvent following = null;
                    for (TimedEvent time : chordEvents) {
                        if (time.position > cursor) {
                            following = time;
                            break;
                        }
                    }
                    // A note is cut at each chord change inside it, except approach tones "A",
                    // which keep their full length. Each piece advances the cursor past the
                    // previous one, so the loop always ends at noteEnd.
                    long sliceEnd = following != null && following.position < noteEnd
                            && !"A".equals(slot.label) ? following.position : noteEnd;
                    ChordSymbol nextChord = following != null ? following.event : null;
                    ChordSymbol ownerChord = owner.event;
                    int pitch;
                    // An approach tone sits one semitone below the next chord's root, wrapped near
                    // the stored base note; without a next chord it takes the current chord's
                    // fifth instead.
                    if ("A".equals(slot.label)) {
                        if (nextChord != null) {
                            int nextPitch = ChordDegrees.wrapPitch(
                                    ChordDegrees.rootPitchClass(nextChord, bass), slot.endValue);
                            pitch = nextPitch - 1 + slot.startValue * 12;
                        } else {
                            int rootPitch = ChordDegrees.wrapPitch(
                                    ChordDegrees.rootPitchClass(ownerChord, bass), slot.endValue);
                            int fifth = ChordDegrees.degreeFor("5", ownerChord) + rootPitch;
                            pitch = slot.startValue * 12 + fifth;
                        }
                    } else {
                        // Other labels use the degree from the owning chord; a negative degree
                        // means the chord has no such tone and the piece is dropped. Only a bass
                        // loop's root passes true to rootPitchClass.
                        int semitones = ChordDegrees.degreeFor(slot.label, ownerChord);
                        if (semitones < 0) pitch = -1;
                        else {
                            int rootPitch = ChordDegrees.wrapPitch(
                                    ChordDegrees.rootPitchClass(ownerChord, bass && "R".equals(slot.label)), slot.endValue);
                            pitch = slot.startValue * 12 + (rootPitch + semitones);
                        }
                    }
                    // Pitches outside MIDI 0 to 127 are dropped rather than clamped.
                    if (pitch >= 0 && pitch <= 127 && sliceEnd > cursor) {
                        NoteEvent piece = new NoteEvent(slot);
                        piece.tick = (int) (cursor - start);
                        piece.duration = (int) (sliceEnd - cursor);
                        piece.pitch = pitch;
                        aligned.add(piece);
                    }
                    cursor = sliceEnd;
                }
            }
            // Pieces are sorted with ModelComparator(4) before being appended to the clip's
            // events.
            Collections.sort(aligned, new ModelComparator(4));
            result.addAll(aligned);
        } else {
            for (NoteEvent note : source) result.add(new NoteEvent(note));
        }
        block.sortEvents();
        return block;
    }

    // Builds a section-long segment from whole repetitions of the selected loop.
    public final Clip renderSegment(String loopId, Score song, long start, long end,
                                    boolean useChords, ArrayList<TimedEvent> chordEvents,
                                    Timeline mapper) {
        // Returns null for unknown ids or empty ranges. findRange in mode 2 stops at bars starting
        // at or after end, but a last bar may run past it, so the length is cut to end minus the
        // range start. Alignment is requested only for midi-chord loops for which
        // ChordDegrees.hasEventBefore reports a chord event before the clip's end, and the key
        // offset is taken at the range start.
        LoopInfo manual = loopId != null ? findLoop(loopId) : null;
        long[] range = manual != null && end > start ? findRange(manual, song, start, 2, end, mapper) : null;
        if (range == null || range[1] <= 0) return null;
        long wholeLength = Math.min(range[1], end - range[0]);
        if (wholeLength <= 0) return null;
        boolean align = useChords && manual.isMidiChord()
                && ChordDegrees.hasEventBefore(chordEvents, range[0] + wholeLength);
        int transpose = keyOffset(manual, song, range[0], mapper);
        return buildTrack(manual, range[0], wholeLength, transpose, align, chordEvents);
    }

    /**
     * Searches the pack-merged catalog entries first, then templates; the first exact id match
     * wins and a null id matches nothing.
     */
    public final LoopInfo findLoop(String id) {
        for (ArrayList<LoopInfo> list : Arrays.asList(catalogEntries, new ArrayList<LoopInfo>(), templates)) {
            for (LoopInfo loop : list) if (loop.loopName.equals(id)) return loop;
        }
        return null;
    }

    public final LoopInfo resolveLoop(String loopId, Score song, long atMs) {
        if (loopId == null) return null;
        if (loopId.startsWith("stylekit.")) {
            chordAt(atMs, song);
            loopId.substring("stylekit.".length());
            return null;
        }
        // Ids other than "style." ones go to findLoop. "style." ids are split at the last dot, so
        // "style.rock.bass" gives style "rock" and role "bass", and the loop is rebuilt for the
        // meter at atMs; a missing dot, meter or style gives null.
        if (!loopId.startsWith("style.")) return findLoop(loopId);
        String suffix = loopId.substring("style.".length());
        int dotIndex = suffix.lastIndexOf('.');
        Duration timeSig = chordAt(atMs, song);
        if (dotIndex < 0 || timeSig == null) return null;
        String name = suffix.substring(0, dotIndex);
        if (StyleCatalog.findStyle(name) == null) return null;
        String role = suffix.substring(dotIndex + 1);
        return buildStyleLoop(name, role, timeSig);
    }

    /**
     * Returns the cached list for this loop and meter when present; callers share it and must copy
     * before changing notes, as buildTrack does. Style loops are generated; file loops are read
     * from the "notes" array of their JSON asset: t tick, d duration at least 1, k pitch default
     * 60, v velocity clamped to 1..127, with drums on channel 9. A missing or broken file caches
     * an empty list, so it is not read again.
     */
    public final synchronized List<ScoreNote> loadNotes(LoopInfo loop) {
        String cacheKey = loop.loopName + "@" + loop.timeSignature();
        List<ScoreNote> cached = notesCache.get(cacheKey);
        if (cached != null) return cached;
        ArrayList<ScoreNote> notes = new ArrayList<>();
        if (loop.styleName != null) {
            notes.addAll(generateStyleNotes(loop));
            notesCache.put(cacheKey, notes);
            return notes;
        }
        JSONObject document = openJson(loop.style);
        JSONArray array = document != null ? document.optJSONArray("notes") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            ScoreNote note = new ScoreNote();
            note.tick = item.optInt("t", 0);
            note.duration = Math.max(1, item.optInt("d", 1));
            note.pitch = item.optInt("k", 60);
            note.velocity = Math.max(1, Math.min(127, item.optInt("v", 80)));
            note.channel = loop.isDrums() ? 9 : 0;
            Object tone = item.opt("tone");
            // For chord loops a string tone is kept as the label, with oct as octave and endValue
            // set so that oct*12 + tone offset + endValue gives back k, the same relation makeNote
            // uses for generated notes.
            if (loop.isMidiChord() && tone instanceof String) {
                note.label = (String) tone;
                note.startValue = item.optInt("oct", 0);
                Integer offset = note.label != null
                        ? (Integer) ChordDegrees.SEMITONE_OFFSETS.get(note.label) : null;
                note.endValue = note.pitch - (offset != null ? offset : 0) - note.startValue * 12;
            }
            notes.add(note);
        }
        notesCache.put(cacheKey, notes);
        return notes;
    }

    /**
     * Any failure, whether a missing asset, invalid JSON or a host value that is not a Context,
     * yields null; the stream is closed in every case.
     */
    public final JSONObject openJson(String name) {
        InputStream in = null;
        try {
            in = ((Context) host.value).getAssets().open("LoopLibrary/" + name);
            return new JSONObject(readStream(in));
        } catch (Exception ignore) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignore) {}
        }
    }

    /**
     * Rebuilds the catalog from the bundled entries plus each pack's catalog.json in map order.
     * Only audio entries whose id is new and whose file exists in the pack folder are added, so a
     * bundled entry or an earlier pack wins a duplicate id. A pack whose catalog cannot be read or
     * parsed is skipped whole. Added entries record the pack name in sourceFile and its folder in
     * file.
     */
    public final synchronized void loadInstalledPacks(LinkedHashMap<String, File> packs) {
        ArrayList<LoopInfo> active = new ArrayList<>(bundledEntries);
        HashSet<String> known = new HashSet<>();
        for (LoopInfo b : bundledEntries) known.add(b.loopName);
        for (Map.Entry<String, File> pack : packs.entrySet()) {
            ArrayList<LoopInfo> read;
            try (InputStream input = new FileInputStream(new File(pack.getValue(), "catalog.json"))) {
                read = parseCatalog(new JSONObject(readStream(input)));
            } catch (Exception ignore) { continue; }
            for (LoopInfo loop : read) {
                if (!loop.isAudio() || known.contains(loop.loopName)
                        || !new File(pack.getValue(), loop.style).exists()) continue;
                loop.sourceFile = pack.getKey();
                loop.file = pack.getValue();
                known.add(loop.loopName);
                active.add(loop);
            }
        }
        // The new list is assigned only after all packs are read; notesCache is not cleared.
        catalogEntries = active;
    }
}
