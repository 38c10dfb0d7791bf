package app.tasks;

import java.util.ArrayList;

import app.action.AbstractStep;
import app.model.Chord;
import app.model.ChordEvent;
import app.model.ChordSymbol;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.ui3.ScoreLayout;

/**
 * Undoable step that writes suggested chords (ChordEvents from Localization.buildAccompanimentTrack)
 * into the floating chord symbols of the first staff's bars. With overwrite the bars' existing
 * symbols, the notes' own names too, are dropped first; otherwise a suggestion replaces only the
 * symbol at its own half beat. stop puts back each bar's former symbol list and the notes' names.
 */
public final class PatternTask extends AbstractStep {
    public final Score song;
    public final ArrayList events;
    public final boolean overwrite;
    public ArrayList bars;
    public ArrayList savedOrnaments;
    public ArrayList namedChords;
    public ArrayList savedNames;

    public PatternTask(ScoreLayout callback, Score song, ArrayList events, boolean overwrite) {
        super(callback);
        this.song = song;
        this.events = events;
        this.overwrite = overwrite;
    }

    @Override
    public void play() {
        Staff staff = (Staff) song.tracks.get(0);
        bars = new ArrayList();
        savedOrnaments = new ArrayList();
        namedChords = new ArrayList();
        savedNames = new ArrayList();
        for (Measure bar : staff.bars) {
            bars.add(bar);
            savedOrnaments.add(bar.ornaments);
            bar.ornaments = overwrite || bar.ornaments == null ? new ArrayList<>() : new ArrayList<>(bar.ornaments);
            for (Chord chord : bar.notes) {
                if (overwrite && chord.extras != null) {
                    namedChords.add(chord);
                    savedNames.add(chord.extras);
                    chord.extras = null;
                }
            }
        }
        for (Object o : events) {
            ChordEvent event = (ChordEvent) o;
            if (event.chord == null || event.measure < 0 || event.measure >= staff.bars.size()) {
                continue;
            }
            Measure bar = staff.bars.get(event.measure);
            ChordSymbol symbol = new ChordSymbol(event.chord);
            symbol.setHalfBeatIndex(event.beat);
            ChordSymbol existing = bar.findOrnament(event.beat);
            if (existing != null) {
                bar.ornaments.remove(existing);
            }
            bar.ornaments.add(symbol);
        }
        if (callback != null) {
            callback.rebuildLayout();
        }
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        for (int i = 0; i < bars.size(); i++) {
            ((Measure) bars.get(i)).ornaments = (ArrayList) savedOrnaments.get(i);
        }
        for (int i = 0; i < namedChords.size(); i++) {
            ((Chord) namedChords.get(i)).extras = (ChordSymbol) savedNames.get(i);
        }
        if (callback != null) {
            callback.rebuildLayout();
        }
    }
}
