/*
 * Undoable step that replaces three kinds of per-track lists at once: lyricLines of score.tracks,
 * sends of score.audioTracks and effects of score.midiTracks. Each kind has its own map keyed by
 * track index. The constructor records the current list and the requested list for each valid
 * index. play and replay write the requested lists through restoreState, and stop writes the
 * recorded ones. isModified compares the two sets by their serialized text.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.AutomationLane;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;
import app.ui3.ScoreLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class TextEdit extends AbstractStep {
    public final Score score;
    public final HashMap originalTexts = new HashMap();
    public final HashMap newTexts = new HashMap();
    public final HashMap originalLabels = new HashMap();
    public final HashMap newLabels = new HashMap();
    public final HashMap originalAnnotations = new HashMap();
    public final HashMap newAnnotations = new HashMap();

    /**
     * Keys must be Integer track indexes. A key below 0 or past the end of its track list is
     * dropped, so it never reaches the stored maps and is neither changed nor restored.
     */
    public TextEdit(ScoreLayout callback, Score score, HashMap texts, HashMap labels, HashMap annotations) {
        super(callback);
        this.score = score;

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) texts.entrySet()) {
            int trackIdx = (int) entry.getKey();
            if (trackIdx < 0 || trackIdx >= score.tracks.size()) {
                continue;
            }
            Integer trackKey = (Integer) entry.getKey();
            Staff track = score.tracks.get(trackIdx);
            // The live list and the requested list both go through AutomationLane.copyAll before
            // being stored, and the other two loops do the same.
            List oldTexts = AutomationLane.copyAll(track.lyricLines);
            originalTexts.put(trackKey, oldTexts);
            newTexts.put(trackKey, AutomationLane.copyAll((List) entry.getValue()));
        }

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) labels.entrySet()) {
            int trackIdx = (int) entry.getKey();
            if (trackIdx < 0 || trackIdx >= score.audioTracks.size()) {
                continue;
            }
            Integer trackKey = (Integer) entry.getKey();
            Track2 track = (Track2) score.audioTracks.get(trackIdx);
            List oldLabels = AutomationLane.copyAll(track.sends);
            originalLabels.put(trackKey, oldLabels);
            newLabels.put(trackKey, AutomationLane.copyAll((List) entry.getValue()));
        }

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) annotations.entrySet()) {
            int trackIdx = (int) entry.getKey();
            if (trackIdx < 0 || trackIdx >= score.midiTracks.size()) {
                continue;
            }
            Integer trackKey = (Integer) entry.getKey();
            Track track = (Track) score.midiTracks.get(trackIdx);
            List oldAnnotations = AutomationLane.copyAll(track.effects);
            originalAnnotations.put(trackKey, oldAnnotations);
            newAnnotations.put(trackKey, AutomationLane.copyAll((List) entry.getValue()));
        }
    }

    // Concatenates the text of every entry; a null list yields an empty string.
    public static String joinText(List list) {
        // Builds the text from each lane's toXml, so isModified treats two lists as equal when
        // their serialized forms match.
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (AutomationLane lane : (List<AutomationLane>) list) {
                builder.append(lane.toXml());
            }
        }
        return builder.toString();
    }

    @Override
    public final void play() {
        restoreState(this.newTexts, this.newLabels, this.newAnnotations);
    }

    @Override
    public final void replay() {
        restoreState(this.newTexts, this.newLabels, this.newAnnotations);
    }

    @Override
    public final void stop() {
        restoreState(this.originalTexts, this.originalLabels, this.originalAnnotations);
    }

    /**
     * Assigns each track the result of copyAll on the stored list, in the order annotations, lyric
     * texts, labels.
     */
    public final void restoreState(HashMap texts, HashMap labels, HashMap annotations) {
        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) annotations.entrySet()) {
            // Indexes at or past the current end are skipped, for example a key of 3 after the
            // list has shrunk to 3 entries; negative keys were already dropped by the constructor.
            if ((int) entry.getKey() >= this.score.midiTracks.size()) {
                continue;
            }
            ((Track) this.score.midiTracks.get((int) entry.getKey())).effects
                    = AutomationLane.copyAll((List) entry.getValue());
        }

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) texts.entrySet()) {
            if ((int) entry.getKey() >= this.score.tracks.size()) {
                continue;
            }
            this.score.tracks.get((int) entry.getKey()).lyricLines
                    = AutomationLane.copyAll((List) entry.getValue());
        }

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) labels.entrySet()) {
            if ((int) entry.getKey() >= this.score.audioTracks.size()) {
                continue;
            }
            ((Track2) this.score.audioTracks.get((int) entry.getKey())).sends
                    = AutomationLane.copyAll((List) entry.getValue());
        }
    }

    /**
     * Checks lyric texts, then labels, then annotations, and returns true at the first index whose
     * new list serializes differently from its original. Every new key has an original, because
     * the constructor stores both together. With no keys at all, it returns false.
     */
    public final boolean isModified() {
        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) this.newTexts.entrySet()) {
            if (!joinText((List) entry.getValue())
                    .equals(joinText((List) this.originalTexts.get(entry.getKey())))) {
                return true;
            }
        }

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) this.newLabels.entrySet()) {
            if (!joinText((List) entry.getValue())
                    .equals(joinText((List) this.originalLabels.get(entry.getKey())))) {
                return true;
            }
        }

        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) this.newAnnotations.entrySet()) {
            if (!joinText((List) entry.getValue())
                    .equals(joinText((List) this.originalAnnotations.get(entry.getKey())))) {
                return true;
            }
        }

        return false;
    }
}
