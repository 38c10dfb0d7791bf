/*
 * Converts a Song model to and from an XML document. saveSong writes a song element holding
 * song-level attributes, optional text children, the time signatures, a song-format block and a
 * list of tracks, each with measures and note stops. loadSong rebuilds a Song by walking the same
 * document with a pull parser. Paired ToString and FromString helpers map each model enum to the
 * string stored in the file, so both directions must agree on every spelling. Loading keeps the
 * current track, measure, regular note stop and grace note in local variables, so each child
 * element attaches to whichever of these was read last, and element order decides where data
 * lands.
 */
package com.sc.scorecreator.persistence;

import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Articulation;
import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Chord;
import com.sc.scorecreator.model.music.ChordType;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.GraceNoteType;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.SongFormat;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.Tone;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.helper.ApplicationData;
import com.sc.scorecreator.render.helper.TextUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static methods and the static TYPE_NAMES table, so calls share no state apart from
 * that table.
 */
public class XmlPersistenceHelper {

    /**
     * Chord type names in file form, matched by position to Chord.CHORD_TYPES in
     * getChordTypeFromString. Index i here must name the same type as CHORD_TYPES[i]. There are 24
     * entries, so CHORD_TYPES needs at least 24 elements for a match near the end not to index
     * past its length. Reordering or inserting a name shifts every later mapping and changes how
     * existing files load.
     */
    static String[] TYPE_NAMES = {"major", "minor", "augmented", "diminished",
            "dominant", "minor-seventh", "major-seventh",
            "diminished-seventh", "augmented-seventh", "half-diminished", "major-minor", "major-sixth",
            "minor-sixth", "dominant-ninth", "minor-ninth", "major-ninth",
            "dominant-11th", "major-11th", "minor-11th", "dominant-13th", "major-13th",
            "minor-13th", "suspended-second", "suspended-fourth"};

    /**
     * Writes the whole song as one XML document to the given Writer and flushes it, but does not
     * close the Writer. The serializer is driven strictly in document order: attributes first,
     * then child elements, then closing tags. The literal "\n" and "\t" text calls only indent the
     * output; loadSong acts only on start and end tags, so that whitespace is ignored when
     * reading.
     */
    public static void saveSong(Song song, Writer writer) throws Exception {
        // Asks XmlPullParserFactory for the implementation named by the system property stored
        // under PROPERTY_NAME, with no class context, then takes a serializer from it.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
        XmlSerializer serializer = factory.newSerializer();

        serializer.setOutput(writer);
        // The declaration says UTF-8 and standalone, but characters go to the Writer, so the
        // Writer's own encoding decides the bytes actually stored.
        serializer.startDocument("UTF-8", true);
        serializer.text("\n");
        serializer.startTag(null, "song");

        // An XmlSerializer accepts attributes only between startTag and the first content, so
        // every song attribute must be written before the extra-info and composer-note children
        // below. Moving an attribute after them would fail.
        serializer.attribute(null, "version", song.getVersion());
        // platform and app-version are written for the file only; loadSong does not read either of
        // them back.
        serializer.attribute(null, "platform", "Android");
        serializer.attribute(null, "app-version", ApplicationData.APP_VERSION);
        // The name, markers, comments and lyrics pass through TextUtils.removeControlCharacters
        // before they are written.
        serializer.attribute(null, "name", TextUtils.removeControlCharacters(song.getName()));
        serializer.attribute(null, "tempo", String.valueOf(song.getTempo()));
        serializer.attribute(null, "show-track-names", String.valueOf(song.isShowTrackNames()));
        serializer.attribute(null, "show-tempo", String.valueOf(song.isShowTempo()));
        serializer.attribute(null, "staff-splitting", String.valueOf(song.isStaffSplitting()));
        serializer.attribute(null, "use-concert-pitch", String.valueOf(song.isUseConcertPitch()));
        serializer.attribute(null, "use-pickup-measure", String.valueOf(song.isUsePickupMeasure()));
        serializer.attribute(null, "tone", toneToString(song.getTone()));
        // Written as a child element only when the text is non-null and non-empty. On load, an
        // absent element leaves extra info unset on the new Song.
        if (song.getExtraInfo() != null && song.getExtraInfo().length() > 0) {
            serializer.startTag(null, "extra-info");
            serializer.text(song.getExtraInfo());
            serializer.endTag(null, "extra-info");
        }
        // Stored as element text. loadSong first reads a composer-note attribute on song,
        // defaulting to "", and then lets this element overwrite it when present.
        if (song.getComposerNote() != null && song.getComposerNote().length() > 0) {
            serializer.startTag(null, "composer-note");
            serializer.text(song.getComposerNote());
            serializer.endTag(null, "composer-note");
        }
        serializer.text("\n\t");
        // The song time signature must be non-null because it is dereferenced here.
        // use-text-indicator appears only when true; the loader treats a missing attribute as
        // false.
        serializer.startTag(null, "time-signature");
        serializer.attribute(null, "numerator", String.valueOf(song.getTimeSignature().getNumerator()));
        serializer.attribute(null, "denominator", String.valueOf(song.getTimeSignature().getDenominator()));
        if (song.getTimeSignature().isUseTextIndicator()) {
            serializer.attribute(null, "use-text-indicator", "true");
        }
        serializer.endTag(null, "time-signature");
        // Optional. Written only when a pickup time signature exists, and without a text-indicator
        // flag, which the loader does not read for this element either.
        if (song.getPickUpTimeSignature() != null) {
            serializer.text("\n\t");
            serializer.startTag(null, "pickup-time-signature");
            serializer.attribute(null, "numerator", String.valueOf(song.getPickUpTimeSignature().getNumerator()));
            serializer.attribute(null, "denominator", String.valueOf(song.getPickUpTimeSignature().getDenominator()));
            serializer.endTag(null, "pickup-time-signature");
        }
        serializer.text("\n\t");
        // getSongFormat() must be non-null. Each value is written as element text with
        // String.valueOf, and loadSong reads it back with Float.parseFloat, so these children must
        // never be empty.
        serializer.startTag(null, "song-format");
        serializer.text("\n\t\t");
        serializer.startTag(null, "lyric-font-size");
        serializer.text(String.valueOf(song.getSongFormat().getLyricFontSize()));
        serializer.endTag(null, "lyric-font-size");
        serializer.text("\n\t\t");
        serializer.startTag(null, "chord-font-size");
        serializer.text(String.valueOf(song.getSongFormat().getChordFontSize()));
        serializer.endTag(null, "chord-font-size");
        serializer.text("\n\t\t");
        serializer.startTag(null, "staff-size");
        serializer.text(String.valueOf(song.getSongFormat().getStaffSize()));
        serializer.endTag(null, "staff-size");
        serializer.text("\n\t\t");
        serializer.startTag(null, "staff-height");
        serializer.text(String.valueOf(song.getSongFormat().getStaffHeight()));
        serializer.endTag(null, "staff-height");
        serializer.text("\n\t\t");
        serializer.startTag(null, "quarter-note-space");
        serializer.text(String.valueOf(song.getSongFormat().getQuarterNoteSpace()));
        serializer.endTag(null, "quarter-note-space");
        serializer.text("\n\t\t");
        serializer.startTag(null, "note-space");
        serializer.text(String.valueOf(song.getSongFormat().getNoteSpace()));
        serializer.endTag(null, "note-space");
        // The song-level beaming signature is optional. It sits inside song-format, before any
        // measure, and that order is how the loader tells it apart from a measure's own
        // beaming-time-signature.
        if (song.getSongFormat().getBeamingTimeSignature() != null) {
            serializer.text("\n\t\t");
            serializer.startTag(null, "beaming-time-signature");
            serializer.attribute(null, "numerator", String.valueOf(song.getSongFormat().getBeamingTimeSignature().getNumerator()));
            serializer.attribute(null, "denominator", String.valueOf(song.getSongFormat().getBeamingTimeSignature().getDenominator()));
            serializer.endTag(null, "beaming-time-signature");
        }
        serializer.text("\n\t");
        serializer.endTag(null, "song-format");
        serializer.text("\n\t");
        serializer.startTag(null, "tracks");

        // Tracks are written in list order, and loadSong appends them in the order their elements
        // appear, so track order survives a round trip.
        for (NoteTrack track : song.getTracks()) {
            serializer.text("\n\t\t");
            serializer.startTag(null, "track");
            serializer.attribute(null, "clef", clefToString(track.getClef()));
            // Both the instrument name and the numeric id are written. The loader prefers
            // instrument-id and falls back to the name only when the id is missing or empty.
            serializer.attribute(null, "instrument", MusicInstruments.getInstrumentName(track.getInstrument()));
            serializer.attribute(null, "instrument-id", String.valueOf(track.getInstrument().getVal()));
            serializer.attribute(null, "tone", toneToString(track.getTone()));
            serializer.attribute(null, "is-accompany", String.valueOf(track.isAccompany()));
            serializer.attribute(null, "two-layer-mode", String.valueOf(track.isTwoLayerMode()));
            serializer.attribute(null, "transposing-semitone", String.valueOf(track.getTransposingSemitone()));
            serializer.text("\n\t\t\t");
            serializer.startTag(null, "measures");
            // Each measure stores its own clef, tone, tempo, repeat and bar-line data, plus its
            // time and beaming signatures as child elements.
            for (Measure measure : track.getMeasures()) {
                serializer.text("\n\t\t\t\t");
                serializer.startTag(null, "measure");
                serializer.attribute(null, "clef", clefToString(measure.getClef()));
                serializer.attribute(null, "tone", toneToString(measure.getTone()));
                serializer.attribute(null, "tempo", String.valueOf(measure.getTempo()));
                // A null marker is written as "", so a reloaded measure gets an empty marker
                // rather than null.
                serializer.attribute(null, "marker", measure.getMarker() == null ? "" : TextUtils.removeControlCharacters(measure.getMarker()));
                serializer.attribute(null, "is-repeat-begin", String.valueOf(measure.isRepeatBegin()));
                serializer.attribute(null, "is-repeat-end", String.valueOf(measure.isRepeatEnd()));
                serializer.attribute(null, "repeat-direction", directionToString(measure.getRepeatDirection()));
                serializer.attribute(null, "ending", endingToString(measure.getEnding()));
                serializer.attribute(null, "bar-line", barLineToString(measure.getBarLine()));
                serializer.text("\n\t\t\t\t\t");
                // Written after every measure attribute. On load, this element reaches the measure
                // because the measure variable is already set when it is read.
                serializer.startTag(null, "time-signature");
                serializer.attribute(null, "numerator", String.valueOf(measure.getTimeSignature().getNumerator()));
                serializer.attribute(null, "denominator", String.valueOf(measure.getTimeSignature().getDenominator()));
                if (measure.getTimeSignature().isUseTextIndicator()) {
                    serializer.attribute(null, "use-text-indicator", "true");
                }
                serializer.endTag(null, "time-signature");
                serializer.text("\n\t\t\t\t\t");
                // Unlike the song-level one, the measure beaming signature is always written, so
                // getBeamingTimeSignature() must be non-null for every measure.
                serializer.startTag(null, "beaming-time-signature");
                serializer.attribute(null, "numerator", String.valueOf(measure.getBeamingTimeSignature().getNumerator()));
                serializer.attribute(null, "denominator", String.valueOf(measure.getBeamingTimeSignature().getDenominator()));
                serializer.endTag(null, "beaming-time-signature");

                // Each layer gets its own container only when it has stops, so an empty layer
                // leaves no element. The loader ignores the container name and routes each stop by
                // its layer attribute.
                if (!measure.getNoteStops().isEmpty()) {
                    saveNoteStops(serializer, measure, 1);
                }
                if (!measure.getNoteStops2().isEmpty()) {
                    saveNoteStops(serializer, measure, 2);
                }

                serializer.text("\n\t\t\t\t");
                serializer.endTag(null, "measure");
            }
            // The indentation here does not match the nesting depth; this whitespace is cosmetic
            // and has no effect on loading.
            serializer.text("\n\t\t\t\t\t");
            serializer.endTag(null, "measures");
            serializer.text("\n\t\t\t\t");
            serializer.endTag(null, "track");
        }

        serializer.text("\n\t\t\t");
        serializer.endTag(null, "tracks");
        serializer.text("\n\t\t");
        serializer.endTag(null, "song");
        // endDocument closes any tags still open and ends output. The flush pushes buffered text
        // to the Writer, which the caller still owns.
        serializer.endDocument();

        serializer.flush();
    }

    /**
     * Wraps one layer of a measure in a container element. Layer 1 uses note-stops and
     * getNoteStops(); any other value uses note-stops-2 and getNoteStops2().
     */
    private static void saveNoteStops(XmlSerializer serializer, Measure measure, int layer) throws IOException{
        serializer.text("\n\t\t\t\t\t");
        String rootTagName = layer == 1 ? "note-stops" : "note-stops-2";
        serializer.startTag(null, rootTagName);
        // The conditional picks the same list that chose rootTagName, so the container name and
        // its contents always refer to the same layer.
        for (NoteStop noteStop : layer == 1 ? measure.getNoteStops() : measure.getNoteStops2()) {
            saveNoteStop(serializer, noteStop);
        }
        serializer.text("\n\t\t\t\t\t");
        serializer.endTag(null, rootTagName);
    }

    /**
     * Writes one note stop and, recursively, its grace notes. Optional attributes are left out
     * when they hold their NONE value, because each FromString helper maps a missing attribute
     * (null) to NONE. For example, a stop with Dynamics.DYNAMICS_NONE writes no dynamics
     * attribute, and dynamicsFromString(null) gives DYNAMICS_NONE again.
     */
    private static void saveNoteStop(XmlSerializer serializer, NoteStop noteStop) throws IOException {
        serializer.text("\n\t\t\t\t\t\t");
        serializer.startTag(null, "note-stop");
        // loadSong uses layer to choose the measure list: value 1 goes to getNoteStops(), any
        // other value to getNoteStops2().
        serializer.attribute(null, "layer", String.valueOf(noteStop.getLayer()));
        serializer.attribute(null, "timing", timingToString(noteStop.getTiming()));
        // Dot type, tuplet type, dynamics and gradual change are each null-checked before being
        // compared with their NONE value, so a null value is simply not written.
        if (noteStop.getDotType() != null && noteStop.getDotType() != DotType.DOT_NONE) {
            serializer.attribute(null, "dot-type", dotTypeToString(noteStop.getDotType()));
        }
        if (noteStop.getTupletType() != null && noteStop.getTupletType() != TupletType.TUPLET_NONE) {
            serializer.attribute(null, "tuplet-type", tupletTypeToString(noteStop.getTupletType()));
        }
        serializer.attribute(null, "slurred", String.valueOf(noteStop.isSlurred()));
        serializer.attribute(null, "grace-note", String.valueOf(noteStop.isGraceNote()));
        if (noteStop.getDynamics() != null && noteStop.getDynamics() != Dynamics.DYNAMICS_NONE) {
            serializer.attribute(null, "dynamics", dynamicsToString(noteStop.getDynamics()));
        }
        if (noteStop.getGradualChange() != null && noteStop.getGradualChange() != GradualChange.GRADUAL_CHANGE_NONE) {
            serializer.attribute(null, "gradual-change", gradualChangeToString(noteStop.getGradualChange()));
        }
        // Octave sign, ornament, slur type and grace note type are compared with NONE without a
        // null check. A null value would reach the switch in its ToString helper, which throws
        // NullPointerException, so these four must be set.
        if (noteStop.getOctaveSign() != OctaveSign.OCTAVE_SIGN_NONE) {
            serializer.attribute(null, "octave-sign", octaveSignToString(noteStop.getOctaveSign()));
        }
        if (noteStop.getOrnament() != Ornament.ORNAMENT_NONE) {
            serializer.attribute(null, "ornament", ornamentToString(noteStop.getOrnament()));
        }
        // Written only when non-empty. On load, a missing comment attribute gives the stop a null
        // comment.
        if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
            serializer.attribute(null, "comment", TextUtils.removeControlCharacters(noteStop.getComment()));
        }
        if (noteStop.getSlurType() != SlurType.SLUR_NONE) {
            serializer.attribute(null, "slur-type", slurTypeToString(noteStop.getSlurType()));
        }
        if (noteStop.getGraceNoteType() != GraceNoteType.GRACE_NOTE_NONE) {
            serializer.attribute(null, "grace-note-type", graceNoteTypeToString(noteStop.getGraceNoteType()));
        }
        serializer.text("\n\t\t\t\t\t\t\t");
        // The notes container is always written, even with no notes, so a rest still has an empty
        // notes element.
        serializer.startTag(null, "notes");
        for (SingleNote note : noteStop.getNotes()) {
            serializer.text("\n\t\t\t\t\t\t\t\t");
            serializer.startTag(null, "note");
            serializer.attribute(null, "index", String.valueOf(note.getIndex()));
            serializer.attribute(null, "accidental", accidentalToString(note.getAccidental()));
            serializer.endTag(null, "note");
        }
        serializer.text("\n\t\t\t\t\t\t\t");
        serializer.endTag(null, "notes");
        // The chord's root name must be non-null, because XmlSerializer rejects a null attribute
        // value. The bass pair is written only when a bass name exists, and the loader checks for
        // bass-name before reading bass-accidental.
        if (noteStop.getChord() != null) {
            Chord chord = noteStop.getChord();
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.startTag(null, "chord");
            serializer.attribute(null, "root-name", chord.getRootName());
            serializer.attribute(null, "root-accidental", accidentalToString(chord.getRootAccidental()));
            if (chord.getBassName() != null) {
                serializer.attribute(null, "bass-name", chord.getBassName());
                serializer.attribute(null, "bass-accidental", accidentalToString(chord.getBassAccidental()));
            }
            // The loader maps this string back through TYPE_NAMES, ignoring case. Any string not
            // in that table reloads as Chord.CHORD_TYPES[0].
            serializer.attribute(null, "chord-type", chord.getChordTypeAsString());
            serializer.endTag(null, "chord");
        }
        // getLyrics() is not null-checked and must return a list. Each lyric becomes its own
        // element, and an empty lyric reloads as "" because readText returns "" for an element
        // with no text.
        if (noteStop.getLyrics().size() > 0) {
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.startTag(null, "lyrics");
            for (String lyric : noteStop.getLyrics()) {
                serializer.text("\n\t\t\t\t\t\t\t\t");
                serializer.startTag(null, "lyric");
                serializer.text(TextUtils.removeControlCharacters(lyric));
                serializer.endTag(null, "lyric");
            }
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.endTag(null, "lyrics");
        }
        // Articulations are written as element text, one per element, and read back with readText
        // and articulationFromString.
        if (noteStop.getArticulations() != null && noteStop.getArticulations().size() > 0) {
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.startTag(null, "articulations");
            for (Articulation articulation : noteStop.getArticulations()) {
                serializer.text("\n\t\t\t\t\t\t\t\t");
                serializer.startTag(null, "articulation");
                serializer.text(articulationToString(articulation));
                serializer.endTag(null, "articulation");
            }
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.endTag(null, "articulations");
        }
        // Each grace note stop is wrapped in a grace-note element. loadSong clears its current
        // grace note when that element closes, so the wrapper marks where a grace note's notes,
        // lyrics, chord and articulations end.
        if (noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.startTag(null, "grace-notes");
            for (NoteStop graceNote : noteStop.getGracedNotes()) {
                serializer.text("\n\t\t\t\t\t\t\t\t");
                serializer.startTag(null, "grace-note");
                // A recursive call writes the grace note as a full note-stop. The loader relies on
                // its grace-note attribute being true, because that is what sends it to the last
                // regular stop rather than into a measure.
                saveNoteStop(serializer, graceNote);
                serializer.endTag(null, "grace-note");
            }
            serializer.text("\n\t\t\t\t\t\t\t");
            serializer.endTag(null, "grace-notes");
        }
        serializer.text("\n\t\t\t\t\t\t");
        serializer.endTag(null, "note-stop");
    }

    /**
     * Builds a Song from XML in a single forward pass over parser events. Start tags create or
     * fill model objects and one end tag clears grace-note context. Parent objects are tracked in
     * locals rather than a stack, so element order matters: a measure needs an earlier track, a
     * note needs an earlier note-stop, and a grace note needs an earlier regular note-stop.
     * Required attributes that are missing cause NumberFormatException from the numeric parsers or
     * NullPointerException from the switch-based FromString helpers.
     */
    public static Song loadSong(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();

        // A fresh SongFormat is attached before parsing so that the font-size and spacing handlers
        // can call setters on getSongFormat() without a null check.
        Song song = new Song();
        SongFormat songFormat = new SongFormat();
        song.setSongFormat(songFormat);

        xml.setInput(reader);
        int eventType = xml.getEventType();
        // Current-context pointers. measure is never reset after being set, so once any measure is
        // read, every later time-signature or beaming-time-signature goes to the latest measure
        // rather than to the song.
        NoteTrack track = null;
        Measure measure = null;
        NoteStop noteStop = null;
        NoteStop graceNote = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Only START_TAG and END_TAG events are handled, so whitespace and text between tags
            // are skipped unless a handler consumes them itself through readText.
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = xml.getName();
                if ("song".equals(tagName)) {
                    song.setVersion(xml.getAttributeValue(null, "version"));
                    song.setName(xml.getAttributeValue(null, "name"));
                    // An older composer-note attribute is read if present, otherwise "" is used. A
                    // later composer-note element replaces it.
                    String composerName = xml.getAttributeValue(null, "composer-note");
                    if (composerName == null) {
                        composerName = "";
                    }
                    song.setComposerNote(composerName);
                    String genre = xml.getAttributeValue(null, "genre");
                    if (genre != null) {
                        song.setGenre(genre);
                    }
                    // tempo is required: a missing attribute reaches Short.parseShort(null), which
                    // throws NumberFormatException.
                    song.setTempo(Short.parseShort(xml.getAttributeValue(null, "tempo")));
                    song.setShowTrackNames(Boolean.parseBoolean(xml.getAttributeValue(null, "show-track-names")));
                    String showTempo = xml.getAttributeValue(null, "show-tempo");
                    // show-tempo defaults to true when absent. The other flags default to false,
                    // because Boolean.parseBoolean(null) returns false.
                    song.setShowTempo(showTempo == null ? true : Boolean.parseBoolean(showTempo));
                    song.setStaffSplitting(Boolean.parseBoolean(xml.getAttributeValue(null, "staff-splitting")));
                    song.setUseConcertPitch(Boolean.parseBoolean(xml.getAttributeValue(null, "use-concert-pitch")));
                    song.setUsePickupMeasure(Boolean.parseBoolean(xml.getAttributeValue(null, "use-pickup-measure")));
                    // tone is required, since toneFromString switches on the string and a null
                    // value throws NullPointerException.
                    song.setTone(toneFromString(xml.getAttributeValue(null, "tone")));
                } else if ("extra-info".equals(tagName)) {
                    song.setExtraInfo(readText(xml));
                } else if ("composer-note".equals(tagName)) {
                    song.setComposerNote(readText(xml));
                } else if ("lyric-font-size".equals(tagName)) {
                    // Each spacing value is read as element text. An empty element gives "", which
                    // Float.parseFloat rejects with NumberFormatException.
                    String lyricFontSize = readText(xml);
                    song.getSongFormat().setLyricFontSize(Float.parseFloat(lyricFontSize));
                } else if ("chord-font-size".equals(tagName)) {
                    String chordFontSize = readText(xml);
                    song.getSongFormat().setChordFontSize(Float.parseFloat(chordFontSize));
                } else if ("staff-size".equals(tagName)) {
                    String staffSize = readText(xml);
                    song.getSongFormat().setStaffSize(Float.parseFloat(staffSize));
                } else if ("staff-height".equals(tagName)) {
                    String staffHeight = readText(xml);
                    song.getSongFormat().setStaffHeight(Float.parseFloat(staffHeight));
                } else if ("quarter-note-space".equals(tagName)) {
                    String quarterNoteSpace = readText(xml);
                    song.getSongFormat().setQuarterNoteSpace(Float.parseFloat(quarterNoteSpace));
                } else if ("note-space".equals(tagName)) {
                    String noteSpace = readText(xml);
                    song.getSongFormat().setNoteSpace(Float.parseFloat(noteSpace));
                } else if ("time-signature".equals(tagName)) {
                    int numerator = Integer.parseInt(xml.getAttributeValue(null, "numerator"));
                    int denominator = Integer.parseInt(xml.getAttributeValue(null, "denominator"));
                    String useTextIndicator = xml.getAttributeValue(null, "use-text-indicator");
                    // Only an attribute equal to "true" in any letter case enables the indicator;
                    // absence or any other value leaves it off.
                    boolean useIndicator = useTextIndicator != null ? Boolean.parseBoolean(useTextIndicator) : false;
                    if (measure == null) {
                        // Numerator and denominator are narrowed to byte, so values above 127
                        // wrap: a numerator of 200 becomes -56.
                        TimeSignature timeSignature = new TimeSignature((byte) numerator, (byte) denominator, useIndicator);
                        song.setTimeSignature(timeSignature);
                    } else {
                        TimeSignature timeSignature = new TimeSignature((byte) numerator, (byte) denominator, useIndicator);
                        measure.setTimeSignature(timeSignature);
                    }
                } else if ("pickup-time-signature".equals(tagName)) {
                    int numerator = Integer.parseInt(xml.getAttributeValue(null, "numerator"));
                    int denominator = Integer.parseInt(xml.getAttributeValue(null, "denominator"));
                    // The pickup signature uses the constructor without a text indicator, matching
                    // saveSong, which writes no flag for it.
                    TimeSignature timeSignature = new TimeSignature((byte) numerator, (byte) denominator);
                    song.setPickUpTimeSignature(timeSignature);
                } else if ("beaming-time-signature".equals(tagName)) {
                    int numerator = Integer.parseInt(xml.getAttributeValue(null, "numerator"));
                    int denominator = Integer.parseInt(xml.getAttributeValue(null, "denominator"));
                    // Before any measure, the value goes to the song format; after that, it goes
                    // to the current measure, as for time-signature above.
                    if (measure == null) {
                        TimeSignature timeSignature = new TimeSignature((byte) numerator, (byte) denominator);
                        song.getSongFormat().setBeamingTimeSignature(timeSignature);
                    } else {
                        TimeSignature timeSignature = new TimeSignature((byte) numerator, (byte) denominator);
                        measure.setBeamingTimeSignature(timeSignature);
                    }
                } else if ("track".equals(tagName)) {
                    // The track is appended to the song at once and then filled, so tracks keep
                    // their document order. It stays current until the next track element.
                    track = new NoteTrack();
                    song.getTracks().add(track);
                    track.setClef(clefFromString(xml.getAttributeValue(null, "clef")));
                    // A non-empty numeric id wins. For example, instrument-id="0" is looked up by
                    // id even when an instrument name is also present. Without it, the instrument
                    // is looked up by name.
                    String instrumentID = xml.getAttributeValue(null, "instrument-id");
                    if (instrumentID != null && instrumentID.length() > 0) {
                        track.setInstrument(MusicInstruments.getInstrumentFromInstrumentID(Integer.parseInt(instrumentID)));
                    } else {
                        track.setInstrument(MusicInstruments.getInstrumentFromName(xml.getAttributeValue(null, "instrument")));
                    }
                    track.setTone(toneFromString(xml.getAttributeValue(null, "tone")));
                    track.setAccompany(Boolean.parseBoolean(xml.getAttributeValue(null, "is-accompany")));
                    track.setTwoLayerMode(Boolean.parseBoolean(xml.getAttributeValue(null, "two-layer-mode")));
                    // transposing-semitone is required; Integer.parseInt(null) throws
                    // NumberFormatException.
                    track.setTransposingSemitone(Integer.parseInt(xml.getAttributeValue(null, "transposing-semitone")));
                }
                // This starts a new if chain rather than continuing the one above. Each tag name
                // matches at most one branch, so the effect is the same. A measure element before
                // any track throws NullPointerException when it is added to track.
                if ("measure".equals(tagName)) {
                    measure = new Measure();
                    track.getMeasures().add(measure);
                    measure.setClef(clefFromString(xml.getAttributeValue(null, "clef")));
                    measure.setTone(toneFromString(xml.getAttributeValue(null, "tone")));
                    measure.setTempo(Short.parseShort(xml.getAttributeValue(null, "tempo")));
                    // marker may end up null if the attribute is absent, since it is not
                    // defaulted.
                    measure.setMarker(xml.getAttributeValue(null, "marker"));
                    measure.setRepeatBegin(Boolean.parseBoolean(xml.getAttributeValue(null, "is-repeat-begin")));
                    measure.setRepeatEnd(Boolean.parseBoolean(xml.getAttributeValue(null, "is-repeat-end")));
                    measure.setRepeatDirection(directionFromString(xml.getAttributeValue(null, "repeat-direction")));
                    measure.setEnding(endingFromString(xml.getAttributeValue(null, "ending")));
                    measure.setBarLine(barLineFromString(xml.getAttributeValue(null, "bar-line")));
                }
                else if ("note-stop".equals(tagName)) {
                    // Starts a stop from its attributes. Attributes that saveSong leaves out, such
                    // as dot-type or ornament, come back as null here and their FromString helpers
                    // turn them into the NONE value.
                    NoteStop newStop = new NoteStop();
                    newStop.setLayer(Byte.parseByte(xml.getAttributeValue(null, "layer")));
                    newStop.setTiming(timingFromString(xml.getAttributeValue(null, "timing")));
                    // half-added and triplet are not written by saveSong; in files that lack them,
                    // parseBoolean(null) sets both to false.
                    newStop.setHalfAdded(Boolean.parseBoolean(xml.getAttributeValue(null, "half-added")));
                    newStop.setSlurred(Boolean.parseBoolean(xml.getAttributeValue(null, "slurred")));
                    newStop.setTriplet(Boolean.parseBoolean(xml.getAttributeValue(null, "triplet")));
                    newStop.setGraceNote(Boolean.parseBoolean(xml.getAttributeValue(null, "grace-note")));
                    newStop.setDotType(dotTypeFromString(xml.getAttributeValue(null, "dot-type")));
                    newStop.setTupletType(tupletTypeFromString(xml.getAttributeValue(null, "tuplet-type")));
                    newStop.setDynamics(dynamicsFromString(xml.getAttributeValue(null, "dynamics")));
                    newStop.setGradualChange(gradualChangeFromString(xml.getAttributeValue(null, "gradual-change")));
                    newStop.setOctaveSign(octaveSignFromString(xml.getAttributeValue(null, "octave-sign")));
                    newStop.setOrnament(ornamentFromString(xml.getAttributeValue(null, "ornament")));
                    newStop.setComment(xml.getAttributeValue(null, "comment"));
                    newStop.setSlurType(slurTypeFromString(xml.getAttributeValue(null, "slur-type")));
                    newStop.setGraceNoteType(graceNoteTypeFromString(xml.getAttributeValue(null, "grace-note-type")));
                    // Regular stops go into the current measure's list for their layer and become
                    // the target for later notes and grace notes. Grace stops go into the
                    // graced-notes list of the last regular stop, so a grace note before any
                    // regular stop throws NullPointerException.
                    if (!newStop.isGraceNote()) {
                        // Layer 1 selects getNoteStops(); every other layer value, not just 2,
                        // selects getNoteStops2(), matching saveNoteStops.
                        if (newStop.getLayer() == 1) {
                            measure.getNoteStops().add(newStop);
                        } else {
                            measure.getNoteStops2().add(newStop);
                        }
                        // The back-reference to the measure is set only for regular stops; grace
                        // stops keep no measure link here.
                        newStop.setMeasure(measure);
                        noteStop = newStop;
                    } else {
                        // grace notes belong to the last regular note stop
                        noteStop.getGracedNotes().add(newStop);
                        // Remaining children of this grace note are routed to it until the
                        // enclosing grace-note element ends.
                        graceNote = newStop;
                    }
                } else if ("note".equals(tagName)) {
                    // index is required and parsed as a byte. finger and pluck are optional and
                    // stay null when absent, since saveSong never writes them.
                    SingleNote note = new SingleNote();
                    note.setIndex(Byte.parseByte(xml.getAttributeValue(null, "index")));
                    note.setAccidental(accidentalFromString(xml.getAttributeValue(null, "accidental")));
                    note.setFinger(xml.getAttributeValue(null, "finger"));
                    note.setPluck(xml.getAttributeValue(null, "pluck"));
                    // A note goes to the open grace note if there is one, otherwise to the last
                    // regular stop.
                    if (graceNote == null) {
                        noteStop.getNotes().add(note);
                    } else {
                        graceNote.getNotes().add(note);
                    }
                } else if ("lyric".equals(tagName)) {
                    // The lyric text is read with readText, so an empty lyric element yields "".
                    // The lyric then goes to the current grace note or regular stop by the same
                    // rule as notes.
                    String lyric = readText(xml);
                    (graceNote == null ? noteStop : graceNote).getLyrics().add(lyric);
                } else if ("chord".equals(tagName)) {
                    // The chord type is resolved through TYPE_NAMES. The bass pair is read only
                    // when bass-name is present, so a chord without a bass keeps the Chord
                    // defaults for those fields.
                    Chord chord = new Chord();
                    chord.setRootName(xml.getAttributeValue(null, "root-name"));
                    chord.setRootAccidental(accidentalFromString(xml.getAttributeValue(null, "root-accidental")));
                    chord.setType(getChordTypeFromString(xml.getAttributeValue(null, "chord-type")));
                    if (xml.getAttributeValue(null, "bass-name") != null) {
                        chord.setBassName(xml.getAttributeValue(null, "bass-name"));
                        chord.setBassAccidental(accidentalFromString(xml.getAttributeValue(null, "bass-accidental")));
                    }
                    (graceNote == null ? noteStop : graceNote).setChord(chord);
                } else if ("articulation".equals(tagName)) {
                    // Unrecognised articulation text, including an empty element, is added as
                    // ARTICULATION_NONE rather than skipped.
                    String str = readText(xml);
                    (graceNote == null ? noteStop : graceNote).getArticulations().add(articulationFromString(str));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = xml.getName();
                // Closing a grace-note wrapper ends grace context. Later notes, lyrics, chords and
                // articulations then go to the regular stop again.
                if ("grace-note".equals(tagName)) {
                    graceNote = null;
                }
            }
            // next() also moves past the END_TAG where readText leaves the parser, so text
            // handlers do not skip the following element.
            eventType = xml.next();
        }
        return song;
    }

    /**
     * Reads the text of an element whose start tag is the current event. If the next event is
     * text, it returns that text and advances to the following tag, normally the element's end
     * tag. Otherwise it returns "" and the parser is left on that next event, which for an empty
     * element is its END_TAG.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag skips whitespace and stops at the next start or end tag, so the caller's
            // next() continues after the element.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Maps each accidental to its file spelling. It returns "" only for a constant not listed
     * here; a null accidental throws NullPointerException in the switch.
     */
    public static String accidentalToString(Accidental accidental) {
        switch (accidental) {
            case NONE: return "none";
            case SHARP: return "sharp";
            case FLAT: return "flat";
            case NATURAL: return "natural";
            case DOUBLE_SHARP: return "double_sharp";
            case DOUBLE_FLAT: return "double_flat";
        }
        return "";
    }

    /**
     * Matching is case-sensitive, so "Sharp" falls through to NONE. A null string throws
     * NullPointerException, so the accidental and root-accidental attributes must be present.
     */
    static Accidental accidentalFromString(String str) {
        switch (str) {
            case "none": return Accidental.NONE;
            case "sharp": return Accidental.SHARP;
            case "flat": return Accidental.FLAT;
            case "natural": return Accidental.NATURAL;
            case "double_sharp": return Accidental.DOUBLE_SHARP;
            case "double_flat": return Accidental.DOUBLE_FLAT;
        }
        return Accidental.NONE;
    }

    /**
     * Durations are written as words, except the two shortest, which use "32nd" and "64th".
     */
    public static String timingToString(Timing timing) {
        switch (timing) {
            case WHOLE: return "whole";
            case HALF: return "half";
            case QUARTER: return "quarter";
            case EIGHTH: return "eighth";
            case SIXTEENTH: return "sixteenth";
            case T32TH: return "32nd";
            case S64TH: return "64th";
        }
        return "";
    }

    /**
     * Unknown timing text defaults to QUARTER. The string must not be null, so every note-stop
     * needs a timing attribute.
     */
    static Timing timingFromString(String str) {
        switch (str) {
            case "whole": return Timing.WHOLE;
            case "half": return Timing.HALF;
            case "quarter": return Timing.QUARTER;
            case "eighth": return Timing.EIGHTH;
            case "sixteenth": return Timing.SIXTEENTH;
            case "32nd": return Timing.T32TH;
            case "64th": return Timing.S64TH;
        }
        return Timing.QUARTER;
    }

    /**
     * Returns "" for any bar line not listed, which barLineFromString reads back as single.
     */
    public static String barLineToString(BarLine barLine) {
        switch (barLine) {
            case BARLINE_SINGLE: return "single";
            case BARLINE_DOUBLE: return "double";
            case BARLINE_FINAL: return "final";
        }
        return "";
    }

    /**
     * Unknown text gives BARLINE_SINGLE. A missing bar-line attribute throws NullPointerException
     * in the switch.
     */
    static BarLine barLineFromString(String str) {
        switch (str) {
            case "single": return BarLine.BARLINE_SINGLE;
            case "double": return BarLine.BARLINE_DOUBLE;
            case "final": return BarLine.BARLINE_FINAL;
        }
        return BarLine.BARLINE_SINGLE;
    }

    /**
     * Only the none, first and second endings have a file form; any other value is written as "".
     */
    public static String endingToString(Ending ending) {
        switch (ending) {
            case ENDING_NONE: return "none";
            case ENDING_FIRST: return "first";
            case ENDING_SECOND: return "second";
        }
        return "";
    }

    /**
     * Unknown text falls back to ENDING_NONE; null throws NullPointerException.
     */
    public static Ending endingFromString(String str) {
        switch (str) {
            case "none": return Ending.ENDING_NONE;
            case "first": return Ending.ENDING_FIRST;
            case "second": return Ending.ENDING_SECOND;
        }
        return Ending.ENDING_NONE;
    }

    /**
     * Some spellings contain spaces and mixed case, such as "DC al fine", so they can only be
     * stored as attribute values or text, never as element names.
     */
    public static String directionToString(RepeatDirection direction) {
        switch (direction) {
            case NONE: return "none";
            case SEGNO: return "segno";
            case CODA: return "coda";
            case TO_CODA: return "to coda";
            case FINE: return  "fine";
            case DA_CAPO: return "da capo";
            case DA_SEGNO: return "da segno";
            case DC_AL_FINE: return "DC al fine";
            case DS_AL_FINE: return "DS al fine";
            case DC_AL_CODA: return "DC al coda";
            case DS_AL_CODA: return "DS al coda";
        }
        return "";
    }

    /**
     * Matching is exact, including case: "dc al fine" is not recognised and yields NONE.
     */
    static RepeatDirection directionFromString(String str) {
        switch (str) {
            case "none": return RepeatDirection.NONE;
            case "segno": return RepeatDirection.SEGNO;
            case "coda": return RepeatDirection.CODA;
            case "to coda": return RepeatDirection.TO_CODA;
            case "fine": return RepeatDirection.FINE;
            case "da capo": return RepeatDirection.DA_CAPO;
            case "da segno": return RepeatDirection.DA_SEGNO;
            case "DC al fine": return RepeatDirection.DC_AL_FINE;
            case "DS al fine": return RepeatDirection.DS_AL_FINE;
            case "DC al coda": return RepeatDirection.DC_AL_CODA;
            case "DS al coda": return RepeatDirection.DS_AL_CODA;
        }
        return RepeatDirection.NONE;
    }

    /**
     * Clefs are stored as their single letters, or as "NEUTRAL".
     */
    public static String clefToString(Clef clef) {
        switch (clef) {
            case G: return "G";
            case F: return "F";
            case C: return "C";
            case NEUTRAL: return "NEUTRAL";
        }
        return "";
    }

    /**
     * Unknown clef text defaults to G. The clef is read for both tracks and measures, so both need
     * the attribute.
     */
    static Clef clefFromString(String str) {
        switch (str) {
            case "G": return Clef.G;
            case "F": return Clef.F;
            case "C": return Clef.C;
            case "NEUTRAL": return Clef.NEUTRAL;
        }
        return Clef.G;
    }

    /**
     * Key signatures are stored by their count of sharps or flats, with "no-accidentals" for
     * neither.
     */
    public static String toneToString(Tone tone) {
        switch (tone) {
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
        }
        return "";
    }

    /**
     * Unknown text gives NO_ACCIDENTALS. A missing tone attribute on song, track or measure throws
     * NullPointerException in the switch.
     */
    static Tone toneFromString(String str) {
        switch (str) {
            case "one-sharp": return Tone.ONE_SHARP;
            case "two-sharps": return Tone.TWO_SHARPS;
            case "three-sharps": return Tone.THREE_SHARPS;
            case "four-sharps": return Tone.FOUR_SHARPS;
            case "five-sharps": return Tone.FIVE_SHARPS;
            case "six-sharps": return Tone.SIX_SHARPS;
            case "seven-sharps": return Tone.SEVEN_SHARPS;
            case "no-accidentals": return Tone.NO_ACCIDENTALS;
            case "one-flat": return Tone.ONE_FLAT;
            case "two-flats": return Tone.TWO_FLATS;
            case "three-flats": return Tone.THREE_FLATS;
            case "four-flats": return Tone.FOUR_FLATS;
            case "five-flats": return Tone.FIVE_FLATS;
            case "six-flats": return Tone.SIX_FLATS;
            case "seven-flats": return Tone.SEVEN_FLATS;
        }
        return Tone.NO_ACCIDENTALS;
    }

    /**
     * Does a linear, case-insensitive search of TYPE_NAMES and returns the CHORD_TYPES element at
     * the same index. For example, "Minor-Seventh" matches index 5 and returns CHORD_TYPES[5]. A
     * null type matches nothing, because equalsIgnoreCase(null) is false.
     */
    public static ChordType getChordTypeFromString(String type) {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(type)) {
                return Chord.CHORD_TYPES[i];
            }
        }
        // Any name not found, including null, falls back to the first chord type, the one paired
        // with "major".
        return Chord.CHORD_TYPES[0];
    }

    /**
     * A null dot type throws NullPointerException in the switch. saveNoteStop checks for null
     * before calling this.
     */
    public static String dotTypeToString(DotType dotType) {
        switch (dotType) {
            case DOT_NONE: return "none";
            case DOT_SINGLE: return "single";
            case DOT_DOUBLE: return "double";
        }
        return "none";
    }

    /**
     * Like the FromString helpers below it, this compares with equalsIgnoreCase, so matching is
     * case-insensitive and a null or unknown string returns the NONE value instead of throwing.
     */
    public static DotType dotTypeFromString(String str) {
        if ("single".equalsIgnoreCase(str)) {
            return DotType.DOT_SINGLE;
        }
        if ("double".equalsIgnoreCase(str)) {
            return DotType.DOT_DOUBLE;
        }
        return DotType.DOT_NONE;
    }

    /**
     * The spellings for triplet, duplet, quadruplet, quintuplet and sextuplet must match
     * tupletTypeFromString letter for letter, ignoring case.
     */
    public static String tupletTypeToString(TupletType type) {
        switch (type) {
            case TUPLET_NONE: return "none";
            case TRIPLET: return "triplet";
            case DUPLET: return "duplet";
            case QUADRUPLET: return "quadruplet";
            case QUINTUPLET: return "quintuplet";
            case SEXTUPLET: return "sextuplet";
        }
        return "none";
    }

    /**
     * The triplet attribute that loadSong reads separately has no effect on this value; only
     * tuplet-type sets it.
     */
    public static TupletType tupletTypeFromString(String str) {
        if ("triplet".equalsIgnoreCase(str)) {
            return TupletType.TRIPLET;
        }
        if ("duplet".equalsIgnoreCase(str)) {
            return TupletType.DUPLET;
        }
        if ("quadruplet".equalsIgnoreCase(str)) {
            return TupletType.QUADRUPLET;
        }
        if ("quintuplet".equalsIgnoreCase(str)) {
            return TupletType.QUINTUPLET;
        }
        if ("sextuplet".equalsIgnoreCase(str)) {
            return TupletType.SEXTUPLET;
        }
        return TupletType.TUPLET_NONE;
    }

    /**
     * Each dynamic level uses its standard letter abbreviation, from "ppp" to "fff".
     */
    public static String dynamicsToString(Dynamics dynamics) {
        switch (dynamics) {
            case DYNAMICS_NONE: return "none";
            case PPP: return "ppp";
            case PP: return "pp";
            case P: return "p";
            case MP: return "mp";
            case MF: return "mf";
            case F: return "f";
            case FF: return "ff";
            case FFF: return "fff";
        }
        return "none";
    }

    /**
     * Every test is a whole-string match, so the order of checks does not matter: "pp" never
     * matches the "p" test. Letter case is ignored, so "MF" also gives MF.
     */
    static Dynamics dynamicsFromString(String str) {
        if ("ppp".equalsIgnoreCase(str)) {
            return Dynamics.PPP;
        }
        if ("pp".equalsIgnoreCase(str)) {
            return Dynamics.PP;
        }
        if ("p".equalsIgnoreCase(str)) {
            return Dynamics.P;
        }
        if ("mp".equalsIgnoreCase(str)) {
            return Dynamics.MP;
        }
        if ("mf".equalsIgnoreCase(str)) {
            return Dynamics.MF;
        }
        if ("f".equalsIgnoreCase(str)) {
            return Dynamics.F;
        }
        if ("ff".equalsIgnoreCase(str)) {
            return Dynamics.FF;
        }
        if ("fff".equalsIgnoreCase(str)) {
            return Dynamics.FFF;
        }
        return Dynamics.DYNAMICS_NONE;
    }

    /**
     * Each articulation is written as element text inside an articulation element, not as an
     * attribute.
     */
    public static String articulationToString(Articulation articulation) {
        switch (articulation) {
            case ARTICULATION_NONE: return "none";
            case STACCATO: return "staccato";
            case STACCATISSIMO: return "staccatissimo";
            case ACCENTO: return "accento";
            case MARCATO: return "marcato";
            case TENUTO: return "tenuto";
            case FERMATA: return "fermata";
        }
        return "none";
    }

    /**
     * An unknown or empty string gives ARTICULATION_NONE, which loadSong still adds to the stop's
     * articulations list.
     */
    static Articulation articulationFromString(String str) {
        if ("staccato".equalsIgnoreCase(str)) {
            return Articulation.STACCATO;
        }
        if ("staccatissimo".equalsIgnoreCase(str)) {
            return Articulation.STACCATISSIMO;
        }
        if ("accento".equalsIgnoreCase(str)) {
            return Articulation.ACCENTO;
        }
        if ("marcato".equalsIgnoreCase(str)) {
            return Articulation.MARCATO;
        }
        if ("tenuto".equalsIgnoreCase(str)) {
            return Articulation.TENUTO;
        }
        if ("fermata".equalsIgnoreCase(str)) {
            return Articulation.FERMATA;
        }
        return Articulation.ARTICULATION_NONE;
    }

    /**
     * Start and end of a crescendo or diminuendo are separate values on different stops; the span
     * between them is not stored.
     */
    public static String gradualChangeToString(GradualChange gradualChange) {
        switch (gradualChange) {
            case GRADUAL_CHANGE_NONE: return "none";
            case CRESCENDO_START: return "crescendo-start";
            case CRESCENDO_END: return "crescendo-end";
            case DIMINUENDO_START: return "diminuendo-start";
            case DIMINUENDO_END: return "diminuendo-end";
        }
        return "none";
    }

    /**
     * Missing or unknown text gives GRADUAL_CHANGE_NONE, which is why saveNoteStop can leave the
     * attribute out for that value.
     */
    static GradualChange gradualChangeFromString(String str) {
        if ("crescendo-start".equalsIgnoreCase(str)) {
            return GradualChange.CRESCENDO_START;
        }
        if ("crescendo-end".equalsIgnoreCase(str)) {
            return GradualChange.CRESCENDO_END;
        }
        if ("diminuendo-start".equalsIgnoreCase(str)) {
            return GradualChange.DIMINUENDO_START;
        }
        if ("diminuendo-end".equalsIgnoreCase(str)) {
            return GradualChange.DIMINUENDO_END;
        }
        return GradualChange.GRADUAL_CHANGE_NONE;
    }

    /**
     * The octave sign values are written as "8va" and "8vb", which begin with a digit and so are
     * used only as attribute values.
     */
    public static String octaveSignToString(OctaveSign octaveSign) {
        switch (octaveSign) {
            case OCTAVE_SIGN_NONE: return "none";
            case O8VA: return "8va";
            case O8VB: return "8vb";
        }
        return "none";
    }

    /**
     * Letter case is ignored, so "8VA" also gives O8VA. Anything else gives OCTAVE_SIGN_NONE.
     */
    static OctaveSign octaveSignFromString(String str) {
        if ("8va".equalsIgnoreCase(str)) {
            return OctaveSign.O8VA;
        }
        if ("8vb".equalsIgnoreCase(str)) {
            return OctaveSign.O8VB;
        }
        return OctaveSign.OCTAVE_SIGN_NONE;
    }

    /**
     * Ornament names are hyphenated lowercase words; saveNoteStop never calls this for
     * ORNAMENT_NONE.
     */
    public static String ornamentToString(Ornament ornament) {
        switch (ornament) {
            case ORNAMENT_NONE: return "none";
            case REGULAR_TURN: return "regular-turn";
            case INVERTED_TURN: return "inverted-turn";
            case UPPER_MORDENT: return "upper-mordent";
            case LOWER_MORDENT: return "lower-mordent";
            case TRILL: return "trill";
            case PORTAMENTO: return "portamento";
            case GLISSANDO: return "glissando";
            case ARPEGGIO: return "arpeggio";
            case TREMOLO: return "tremolo";
            case CONNECTED_TREMOLO: return "connected-tremolo";
        }
        return "none";
    }

    /**
     * Each name is a whole-string, case-insensitive match. "tremolo" and "connected-tremolo"
     * cannot be confused, since neither equals the other.
     */
    public static Ornament ornamentFromString(String str) {
        if ("regular-turn".equalsIgnoreCase(str)) {
            return Ornament.REGULAR_TURN;
        }
        if ("inverted-turn".equalsIgnoreCase(str)) {
            return Ornament.INVERTED_TURN;
        }
        if ("upper-mordent".equalsIgnoreCase(str)) {
            return Ornament.UPPER_MORDENT;
        }
        if ("lower-mordent".equalsIgnoreCase(str)) {
            return Ornament.LOWER_MORDENT;
        }
        if ("trill".equalsIgnoreCase(str)) {
            return Ornament.TRILL;
        }
        if ("portamento".equalsIgnoreCase(str)) {
            return Ornament.PORTAMENTO;
        }
        if ("glissando".equalsIgnoreCase(str)) {
            return Ornament.GLISSANDO;
        }
        if ("arpeggio".equalsIgnoreCase(str)) {
            return Ornament.ARPEGGIO;
        }
        if ("tremolo".equalsIgnoreCase(str)) {
            return Ornament.TREMOLO;
        }
        if ("connected-tremolo".equalsIgnoreCase(str)) {
            return Ornament.CONNECTED_TREMOLO;
        }
        return Ornament.ORNAMENT_NONE;
    }

    /**
     * Slur start and end are marked on separate stops; only the two endpoints are stored.
     */
    public static String slurTypeToString(SlurType slurType) {
        switch (slurType) {
            case SLUR_NONE: return "none";
            case SLUR_START: return "slur-start";
            case SLUR_END: return "slur-end";
        }
        return "none";
    }

    /**
     * Missing or unknown text gives SLUR_NONE, matching the attribute that saveNoteStop leaves out
     * for that value.
     */
    public static SlurType slurTypeFromString(String str) {
        if ("slur-start".equalsIgnoreCase(str)) {
            return SlurType.SLUR_START;
        }
        if ("slur-end".equalsIgnoreCase(str)) {
            return SlurType.SLUR_END;
        }
        return SlurType.SLUR_NONE;
    }

    /**
     * The two grace note kinds are stored under the short forms "acci" and "appo".
     */
    public static String graceNoteTypeToString(GraceNoteType type) {
        switch (type) {
            case GRACE_NOTE_NONE: return "none";
            case GRACE_NOTE_ACCI: return "acci";
            case GRACE_NOTE_APPO: return "appo";
        }
        return "none";
    }

    /**
     * Missing or unknown text gives GRACE_NOTE_NONE, matching the case where saveNoteStop writes
     * no grace-note-type attribute.
     */
    static GraceNoteType graceNoteTypeFromString(String str) {
        if ("acci".equalsIgnoreCase(str)) {
            return GraceNoteType.GRACE_NOTE_ACCI;
        }
        if ("appo".equalsIgnoreCase(str)) {
            return GraceNoteType.GRACE_NOTE_APPO;
        }
        return GraceNoteType.GRACE_NOTE_NONE;
    }
}
