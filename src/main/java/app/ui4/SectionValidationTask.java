/*
 * Checks a proposed list of section start measures and names against the current song and reports
 * through two one-element arrays. errorOut[0] gets a message, or null when the list is valid.
 * changedOut[0] tells whether the list differs from the song's swingMeasureIndices and bar
 * markers. The comparison runs even after an error is found, so both slots are filled on every
 * run.
 */
package app.ui4;

import app.model.Measure;
import app.model.Score;
import app.model.Staff;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class SectionValidationTask implements Runnable {

    public final SongEditingActivity activity;
    public final String[] errorOut;
    public final ArrayList startMeasures;
    public final ArrayList names;
    public final boolean[] changedOut;

    public SectionValidationTask(SongEditingActivity activity, String[] errorOut, ArrayList startMeasures, ArrayList names, boolean[] changedOut) {
        this.activity = activity;
        this.errorOut = errorOut;
        this.startMeasures = startMeasures;
        this.names = names;
        this.changedOut = changedOut;
    }

    @Override
    public final void run() {
        String err;
        boolean changed = true;
        SongEditingActivity activity = this.activity;
        Score song = activity.currentSong;
        ArrayList measures = this.startMeasures;
        ArrayList names = this.names;
        check:
        {
            // Lists of different lengths get the empty-name error, as does any name that is null
            // or blank.
            if (measures.size() == names.size()) {
                int nameCount = names.size();
                for (int n = 0; n < nameCount; n++) {
                    String name = (String) names.get(n);
                    if (name == null || name.trim().isEmpty()) {
                        err = activity.getString(R.string.section_name_empty);
                        break check;
                    }
                }
                // The first section must start at measure 1 when a pickup measure with its own
                // time signature is in use, and at 0 otherwise; messages show measure numbers
                // through adjustIndex.
                int firstMeasure = song.usePickupMeasure && song.pickupTimeSignature != null ? 1 : 0;
                int lastIndex = -1;
                int i = 0;
                while (true) {
                    if (i >= measures.size()) {
                        err = null;
                        break;
                    }
                    int m = ((Integer) measures.get(i)).intValue();
                    if (i == 0 && m != firstMeasure) {
                        err = String.format(Locale.US, activity.getString(R.string.first_section_starts_at_first_measure), song.adjustIndex(firstMeasure));
                        break;
                    } else if (m < firstMeasure) {
                        err = String.format(Locale.US, activity.getString(R.string.section_start_at_least), song.adjustIndex(firstMeasure));
                        break;
                    } else if (m <= lastIndex) {
                        err = String.format(Locale.US, activity.getString(R.string.section_start_taken), song.adjustIndex(m));
                        break;
                    } else {
                        i++;
                        lastIndex = m;
                    }
                }
            } else {
                err = activity.getString(R.string.section_name_empty);
            }
        }
        this.errorOut[0] = err;
        ArrayList swingIndices = song.swingMeasureIndices();
        // changed stays true on any length mismatch. It turns false only when every start equals
        // the matching swingMeasureIndices entry and every trimmed name equals the marker of that
        // bar in longestTrack. A null name or null marker counts as empty.
        if (swingIndices.size() == this.startMeasures.size() && this.names.size() == this.startMeasures.size()) {
            Staff track = song.longestTrack();
            int i = 0;
            while (true) {
                if (i >= this.startMeasures.size()) {
                    changed = false;
                    break;
                } else if (!((Integer) swingIndices.get(i)).equals(this.startMeasures.get(i))) {
                    break;
                } else {
                    Measure bar = (Measure) track.bars.get((Integer) this.startMeasures.get(i));
                    String name = this.names.get(i) == null ? "" : ((String) this.names.get(i)).trim();
                    if (name.equals(bar.marker == null ? "" : bar.marker)) {
                        i++;
                    } else {
                        break;
                    }
                }
            }
        }
        this.changedOut[0] = changed;
    }
}
