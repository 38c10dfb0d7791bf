/*
 * Rebuilds the score's split tracks from accompaniment with RhythmArranger.buildTracks and swaps
 * them in, reversibly. If the rebuilt staffs differ in count or layout from the current ones,
 * whole Staff objects are replaced and the old ones are kept for undo. Otherwise only bar lists
 * are replaced, either across all bars or only from startIndex up to endIndex. The first play
 * decides the mode and builds the data, later plays reuse it, and stop applies the same step in
 * reverse, so stop needs a prior play.
 */
package app.edit.undo;

import app.model.Measure;
import app.model.Instrument;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.Staff;

import app.ui3.ScoreLayout;

import app.ui4.EditorActionRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class RowMergeAction extends BaseEdit {
    public final int startIndex;
    public final int endIndex;
    public final Runnable onDone;
    public boolean merged;
    public ArrayList originalTracks;
    public ArrayList mergedTracks;
    public ArrayList insertIndices;
    public ArrayList selectedClips;
    public ArrayList savedClipLists;
    public ArrayList newClipLists;

    public RowMergeAction(ScoreLayout layout, Score song, int startIndex, int endIndex, EditorActionRunnable onDone) {
        super(layout, song);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.onDone = onDone;
    }

    @Override
    public void play() {
        int t;
        // Both are null only before the first play; each mode sets one of them.
        if (this.newClipLists == null && this.mergedTracks == null) {
            this.originalTracks = this.song.getSplitTracks();
            ArrayList built = this.song.accompaniment != null ? RhythmArranger.buildTracks(this.song, this.song.accompaniment) : new ArrayList();
            // True while the rebuilt tracks match the current ones one by one
            boolean sameLayout = built.size() == this.originalTracks.size();
            if (sameLayout) {
                for (int i = 0; i < this.originalTracks.size(); i++) {
                    Staff oldStaff = (Staff) this.originalTracks.get(i);
                    Staff newStaff = (Staff) built.get(i);
                    // Different instruments count as a change, except VIOLIN against STRINGS in
                    // either order.
                    boolean swap = (oldStaff.instrument == newStaff.instrument || ((oldStaff.instrument == Instrument.VIOLIN && newStaff.instrument == Instrument.STRINGS) || (oldStaff.instrument == Instrument.STRINGS && newStaff.instrument == Instrument.VIOLIN))) ? false : true;
                    // A difference in instrument, clef, transposition, stemsUp or selected at any
                    // position means the layout differs.
                    if (swap || ((Staff) this.originalTracks.get(i)).clef != ((Staff) built.get(i)).clef || ((Staff) this.originalTracks.get(i)).transposition != ((Staff) built.get(i)).transposition || ((Staff) this.originalTracks.get(i)).stemsUp != ((Staff) built.get(i)).stemsUp || ((Staff) this.originalTracks.get(i)).selected != ((Staff) built.get(i)).selected) {
                        sameLayout = false;
                        break;
                    }
                }
            }
            // With either list empty, the bar-list branch runs instead, even when the layouts
            // differ.
            if (!sameLayout && this.originalTracks.size() > 0 && built.size() > 0) {
                this.merged = true;
                this.mergedTracks = built;
                this.insertIndices = new ArrayList();
                this.selectedClips = new ArrayList();
                Iterator it = this.originalTracks.iterator();
                while (it.hasNext()) {
                    Staff staff = (Staff) it.next();
                    // Old positions and selection are recorded so moveTracks can restore both on
                    // undo.
                    this.insertIndices.add(Integer.valueOf(this.song.tracks.indexOf(staff)));
                    if (this.song.altTracks.contains(staff)) {
                        this.selectedClips.add(staff);
                    }
                }
                // Copy settings from the best matching old track: same category and accent first, then same category
                Iterator it2 = built.iterator();
                while (it2.hasNext()) {
                    Staff newTrack = (Staff) it2.next();
                    Staff matchedTrack = null;
                    Iterator it3 = this.originalTracks.iterator();
                    while (true) {
                        if (it3.hasNext()) {
                            Staff staff2 = (Staff) it3.next();
                            String category = RhythmArranger.partName(staff2.instrument);
                            // Old tracks with a null category never match, and a new track whose
                            // category is null matches nothing and keeps its own settings.
                            if (category != null && category.equals(RhythmArranger.partName(newTrack.instrument)) && staff2.accented == newTrack.accented) {
                                matchedTrack = staff2;
                                break;
                            }
                        } else {
                            Iterator it4 = this.originalTracks.iterator();
                            while (true) {
                                if (it4.hasNext()) {
                                    Staff track = (Staff) it4.next();
                                    String category2 = RhythmArranger.partName(track.instrument);
                                    if (category2 != null && category2.equals(RhythmArranger.partName(newTrack.instrument))) {
                                        matchedTrack = track;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Unmatched new tracks keep velocity and visible as buildTracks set them.
                    if (matchedTrack != null) {
                        newTrack.setVelocity(matchedTrack.velocity);
                        newTrack.visible = matchedTrack.visible;
                    }
                }
            } else {
                // Whole lists are swapped when the layout differs or either range bound is -1.
                boolean wholeShift = !sameLayout || this.startIndex == -1 || this.endIndex == -1;
                this.savedClipLists = new ArrayList();
                this.newClipLists = new ArrayList();
                for (t = 0; t < this.originalTracks.size(); t++) {
                    Staff oldTrack = (Staff) this.originalTracks.get(t);
                    // An old track with no rebuilt counterpart gets an empty list.
                    List newClips = t < built.size() ? ((Staff) built.get(t)).bars : new ArrayList();
                    // Saved before any change, for undo through restoreClips.
                    this.savedClipLists.add(new ArrayList(oldTrack.bars));
                    if (wholeShift) {
                        this.newClipLists.add(newClips);
                    } else {
                        // Range merge: with 4 old bars, 8 new bars and a range of 2 to 6, bars 2
                        // and 3 are replaced and 4 and 5 appended, giving 6 bars.
                        ArrayList merged = new ArrayList(oldTrack.bars);
                        int rangeEnd = Math.min(this.endIndex, newClips.size());
                        for (int barIndex = this.startIndex; barIndex < rangeEnd; barIndex++) {
                            if (barIndex < merged.size()) {
                                merged.set(barIndex, (Measure) newClips.get(barIndex));
                            } else {
                                merged.add((Measure) newClips.get(barIndex));
                            }
                        }
                        this.newClipLists.add(merged);
                    }
                }
            }
        }
        // Later plays land here directly with the stored data.
        if (this.merged) {
            moveTracks(this.originalTracks, this.mergedTracks);
        } else {
            restoreClips(this.newClipLists);
        }
    }

    @Override
    public void stop() {
        if (this.merged) {
            moveTracks(this.mergedTracks, this.originalTracks);
        } else {
            restoreClips(this.savedClipLists);
        }
    }

    /**
     * Lists are applied by position to originalTracks and refill the same Staff objects, so the
     * tracks keep their place in the song.
     */
    public void restoreClips(ArrayList clipLists) {
        for (int i = 0; i < this.originalTracks.size(); i++) {
            Staff track = (Staff) this.originalTracks.get(i);
            track.bars.clear();
            track.bars.addAll((Collection) clipLists.get(i));
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    public void moveTracks(ArrayList removals, ArrayList insertions) {
        // Direction is chosen by identity: passing originalTracks as insertions means undo, which
        // reinserts each track at its recorded index.
        boolean restoreOriginals = insertions == this.originalTracks;
        // Smallest current index among the tracks to remove, taken before removal; with old tracks
        // at 2 and 5, the new block is inserted at 2.
        int earliestIndex = this.song.tracks.size();
        Iterator it = removals.iterator();
        while (it.hasNext()) {
            Staff track = (Staff) it.next();
            int index = this.song.tracks.indexOf(track);
            if (index >= 0) {
                earliestIndex = Math.min(earliestIndex, index);
            }
        }
        this.song.tracks.removeAll(removals);
        this.song.altTracks.removeAll(removals);
        if (restoreOriginals) {
            for (int i = 0; i < insertions.size(); i++) {
                this.song.tracks.add(Math.min(((Integer) this.insertIndices.get(i)).intValue(), this.song.tracks.size()), (Staff) insertions.get(i));
            }
        } else {
            // New tracks go in as one block where the first old one was.
            this.song.tracks.addAll(Math.min(earliestIndex, this.song.tracks.size()), insertions);
        }
        ArrayList selected = new ArrayList();
        ArrayList tracks = this.song.tracks;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            Staff track = (Staff) tracks.get(i);
            // Inserted tracks are selected by their recorded selection on undo or by visible on
            // apply. Other tracks keep their current membership, and the list is rebuilt in track
            // order.
            boolean keep = insertions.contains(track) ? restoreOriginals ? this.selectedClips.contains(track) : track.visible : this.song.altTracks.contains(track);
            if (keep) {
                selected.add(track);
            }
        }
        this.song.altTracks.clear();
        this.song.altTracks.addAll(selected);
        if (this.onDone != null) {
            this.onDone.run();
        }
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }
}
