/*
 * Saves a song's track lists, every staff's bar list, and each bar's settings, chords and
 * ornaments as copies of those lists, not of the objects in them. measures, settings, notes,
 * auxNotes and ornaments are parallel, one entry per bar, in track then bar order. restore puts
 * the track lists back first, then each staff's bars, then each bar's settings and chords, and
 * points every chord back at its bar.
 */
package app.history;

import app.model.Chord;
import app.model.Duration;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved state of a song's tracks: both track lists, the bars of every staff, and each bar's
 * settings, chords and ornaments, and the song's pickup setting. restore puts the same staff, bar and chord objects back, so
 * steps and selections that hold them stay valid.
 */
public final class TrackSnapshot {
    public ArrayList tracks;
    public ArrayList altTracks;
    /**
     * One saved bar list per track, in the order of tracks.
     */
    public ArrayList staffBars;
    public ArrayList measures;
    public ArrayList settings;
    public ArrayList notes;
    public ArrayList auxNotes;
    public ArrayList ornaments;
    public boolean usePickupMeasure;
    public Duration pickupTimeSignature;

    public static TrackSnapshot capture(Score song) {
        TrackSnapshot snapshot = new TrackSnapshot();
        snapshot.tracks = new ArrayList(song.tracks);
        snapshot.altTracks = song.altTracks != null ? new ArrayList(song.altTracks) : null;
        snapshot.staffBars = new ArrayList();
        snapshot.measures = new ArrayList();
        snapshot.settings = new ArrayList();
        snapshot.notes = new ArrayList();
        snapshot.auxNotes = new ArrayList();
        snapshot.ornaments = new ArrayList();
        snapshot.usePickupMeasure = song.usePickupMeasure;
        snapshot.pickupTimeSignature = song.pickupTimeSignature;
        for (Object o : song.tracks) {
            Staff staff = (Staff) o;
            snapshot.staffBars.add(new ArrayList(staff.bars));
            for (Object b : staff.bars) {
                Measure measure = (Measure) b;
                // settings holds a new Measure carrying the bar's fields through copyFields, so
                // later edits to the live bar leave it unchanged.
                Measure fields = new Measure();
                Measure.copyFields(fields, measure);
                snapshot.measures.add(measure);
                snapshot.settings.add(fields);
                snapshot.notes.add(new ArrayList(measure.notes));
                snapshot.auxNotes.add(new ArrayList(measure.auxNotes));
                // A null ornament list is saved as null.
                snapshot.ornaments.add(measure.ornaments != null ? new ArrayList(measure.ornaments) : null);
            }
        }
        return snapshot;
    }

    public void restore(Score song) {
        song.usePickupMeasure = usePickupMeasure;
        song.pickupTimeSignature = pickupTimeSignature;
        song.tracks.clear();
        song.tracks.addAll(tracks);
        // altTracks is put back only when both the snapshot and the song have a list.
        if (altTracks != null && song.altTracks != null) {
            song.altTracks.clear();
            song.altTracks.addAll(altTracks);
        }
        // Works over the saved tracks, so each saved staff gets back its own bars.
        for (int i = 0; i < tracks.size(); i++) {
            List bars = ((Staff) tracks.get(i)).bars;
            bars.clear();
            bars.addAll((ArrayList) staffBars.get(i));
        }
        for (int i = 0; i < measures.size(); i++) {
            Measure measure = (Measure) measures.get(i);
            Measure.copyFields(measure, (Measure) settings.get(i));
            measure.notes.clear();
            measure.notes.addAll((ArrayList) notes.get(i));
            measure.auxNotes.clear();
            measure.auxNotes.addAll((ArrayList) auxNotes.get(i));
            // The saved list itself becomes the bar's ornament list, so later edits to it also
            // change this snapshot.
            measure.ornaments = (ArrayList) ornaments.get(i);
            // Chords may have been moved between bars, so each one's bar is set to the bar that
            // now holds it.
            for (Object c : measure.notes) {
                ((Chord) c).bar = measure;
            }
            for (Object c : measure.auxNotes) {
                ((Chord) c).bar = measure;
            }
        }
    }
}
