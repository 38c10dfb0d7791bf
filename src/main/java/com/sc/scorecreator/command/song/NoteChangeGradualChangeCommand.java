/*
 * Applies one gradual change marking (a crescendo or diminuendo start, or none) across a selection
 * of note stops, and undoes it. The constructor keeps only the non-rest stops and snapshots their
 * markings by index. Execute puts the marking on the first stop, closes the hairpin on the last
 * stop and clears the stops in between. When the new marking isn't none, execute also clears
 * hairpin markers outside the selection that would be left unpaired or would overlap it. Those
 * outside stops are kept in the orignalRemoved fields, so undo can put their markers back after it
 * restores the snapshot.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class NoteChangeGradualChangeCommand extends SongCommand {

    /**
     * Selected stops that are not rests, in selection order; only these are remarked and restored.
     */
    List<NoteStop> nonRestNoteStops = new ArrayList<NoteStop>();

    /**
     * Markings of nonRestNoteStops taken at construction, in the same order as that list, so undo
     * restores stop i from entry i.
     */
    List<GradualChange> originalGradualChanges;

    /**
     * Marking for the first selected stop; a START value also decides which END goes on the last
     * stop.
     */
    GradualChange modifiedGradualChange;

    NoteStop orignalRemovedCresStart; // when earlier crescendo is removed

    /**
     * Execute fills these removed-marker fields only when it clears that marker outside the
     * selection; undo reapplies the matching kind to each non-null one.
     */
    NoteStop orignalRemovedCresEnd; // when later crescendo is removed

    NoteStop orignalRemovedDimStart;

    NoteStop orignalRemovedDimEnd;

    public NoteChangeGradualChangeCommand(Song song,
            List<NoteStop> selectedNoteStops, GradualChange modifiedGradualChange) {
        super(song);

        for (NoteStop noteStop : selectedNoteStops) {
            if (!noteStop.isRestStop()) {
                nonRestNoteStops.add(noteStop);
            }
        }

        this.modifiedGradualChange = modifiedGradualChange;

        originalGradualChanges = new ArrayList<GradualChange>();
        // The snapshot is taken here, before any execute, so undo returns to the markings as they
        // were when the command was built.
        for (NoteStop noteStop : nonRestNoteStops) {
            originalGradualChanges.add(noteStop.getGradualChange());
        }
    }

    @Override
    public void execute() {
        // A hairpin needs separate first and last stops, so a selection with fewer than two
        // non-rest stops changes nothing.
        if (nonRestNoteStops.size() < 2) {
            return;
        }

        NoteStop cresStart = null;
        NoteStop cresEnd = null;

        NoteStop dimStart = null;
        NoteStop dimEnd = null;
        NoteStop prevCresStart = null;

        NoteStop nextCresEnd = null;
        NoteStop prevDimStart = null;
        NoteStop nextDimEnd = null;

        // Each pass records the markers a stop already has before overwriting it; if several stops
        // share a marker the last one seen is kept, which only matters for the null checks below.
        for (int i = 0; i < nonRestNoteStops.size(); i++) {
            NoteStop noteStop = nonRestNoteStops.get(i);

            if (noteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                cresStart = noteStop;
            }

            if (noteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
                cresEnd = noteStop;
            }

            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                dimStart = noteStop;
            }

            if (noteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                dimEnd = noteStop;
            }

            // Example with three stops: CRESCENDO_START gives START, NONE, CRESCENDO_END;
            // GRADUAL_CHANGE_NONE makes all three NONE; an END value goes on the first stop and
            // the last becomes NONE.
            if (i == 0) {
                noteStop.setGradualChange(modifiedGradualChange);
            } else if (i == nonRestNoteStops.size() - 1) {
                switch (modifiedGradualChange) {
                    case CRESCENDO_START:
                        noteStop.setGradualChange(GradualChange.CRESCENDO_END);
                        break;

                    case DIMINUENDO_START:
                        noteStop.setGradualChange(GradualChange.DIMINUENDO_END);
                        break;

                    default:
                        noteStop.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                        break;
                }
            } else {
                noteStop.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
            }
        }

        // Outside markers are adjusted only when a hairpin is added; setting the selection to none
        // leaves the neighbouring markers as they are.
        if (modifiedGradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
            // other note stops' gradual changes
            NoteTrack noteTrack = song
                    .getTrackContainingNoteStop(nonRestNoteStops.get(0));

            // The selection held an end without its start, so that hairpin began earlier. Walk
            // back from the first selected stop and clear the nearest start of either kind,
            // stopping at an end because that closes another hairpin. Example: X(CRESCENDO_START),
            // Y, then the selection A, B(CRESCENDO_END): the walk passes Y and clears X.
            if ((cresStart == null && cresEnd != null)
                    || (dimStart == null && dimEnd != null)) {
                List<NoteStop> preceedingStops = noteTrack.getAllNoteStopsBeforeNoteStop(
                        nonRestNoteStops.get(0));
                for (int i = preceedingStops.size() - 1; i >= 0; i--) {
                    NoteStop toCheckNoteStop = preceedingStops.get(i);

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_END
                            || toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                        break;
                    }

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                        orignalRemovedCresStart = toCheckNoteStop;
                        toCheckNoteStop.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                        break;
                    } else if (toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        orignalRemovedDimStart = toCheckNoteStop;
                        toCheckNoteStop.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                        break;
                    }
                }
            }

            // Mirror case: the selection held a start without its end, so walk forward from the
            // last selected stop and clear the nearest end, stopping at any start.
            if ((cresStart != null && cresEnd == null)
                    || (dimStart != null && dimEnd == null)) {
                List<NoteStop> followingStops = noteTrack.getAllNoteStopsAfterNoteStop(
                        nonRestNoteStops.get(nonRestNoteStops.size() - 1));
                for (int i = 0; i < followingStops.size(); i++) {
                    NoteStop toCheckNoteStop = followingStops.get(i);

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_START
                            || toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        break;
                    }

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
                        orignalRemovedCresEnd = toCheckNoteStop;
                        toCheckNoteStop.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                        break;
                    }
                    if (toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                        orignalRemovedDimEnd = toCheckNoteStop;
                        toCheckNoteStop.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                        break;
                    }
                }
            }

            // if both cresStart and cresEnd are null
            // which means that the affected notestops
            // is either connecting two crescendos
            // (where one end of the selected notestops
            // is preceeded by cresStart, followed by cresEnd)
            // or is in an open crescendo going all the way
            // to the next measure
            // Or is in an open crescendo from the previous
            // measure going all the way to this measure
            if (cresStart == null && cresEnd == null && dimStart == null
                    && dimEnd == null) {
                // The selection had no markers, so both searches only record candidates; nothing
                // is cleared unless a start before and a matching end after are both found.
                List<NoteStop> preceedingStops = noteTrack.getAllNoteStopsBeforeNoteStop(
                        nonRestNoteStops.get(0));
                for (int i = preceedingStops.size() - 1; i >= 0; i--) {
                    NoteStop toCheckNoteStop = preceedingStops.get(i);

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_END
                            || toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                        break;
                    }

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_START) {
                        prevCresStart = toCheckNoteStop;
                        break;
                    } else if (toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        prevDimStart = toCheckNoteStop;
                        break;
                    }
                }

                List<NoteStop> followingStops = noteTrack.getAllNoteStopsAfterNoteStop(
                        nonRestNoteStops.get(nonRestNoteStops.size() - 1));
                for (int i = 0; i < followingStops.size(); i++) {
                    NoteStop toCheckNoteStop = followingStops.get(i);

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_START
                            || toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_START) {
                        break;
                    }

                    if (toCheckNoteStop.getGradualChange() == GradualChange.CRESCENDO_END) {
                        nextCresEnd = toCheckNoteStop;
                        break;
                    } else if (toCheckNoteStop.getGradualChange() == GradualChange.DIMINUENDO_END) {
                        nextDimEnd = toCheckNoteStop;
                        break;
                    }
                }

                // A crescendo start before the selection and a crescendo end after it mean the
                // selection sits inside that span, so both are cleared. A mixed pair, such as a
                // crescendo start with a diminuendo end, clears nothing.
                if (prevCresStart != null && nextCresEnd != null) {
                    prevCresStart.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                    orignalRemovedCresStart = prevCresStart;

                    nextCresEnd.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                    orignalRemovedCresEnd = nextCresEnd;
                }

                if (prevDimStart != null && nextDimEnd != null) {
                    prevDimStart.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                    orignalRemovedDimStart = prevDimStart;

                    nextDimEnd.setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
                    orignalRemovedDimEnd = nextDimEnd;
                }
            }
        }
    }

    @Override
    public void undo() {
        // Restores the snapshot by index, which relies on nonRestNoteStops and
        // originalGradualChanges keeping the same length and order.
        for (int i = 0; i < nonRestNoteStops.size(); i++) {
            nonRestNoteStops.get(i)
                    .setGradualChange(originalGradualChanges.get(i));
        }

        // Each removed-marker field holds only a stop that had that kind of marker, so the kind
        // can be written back as a fixed value.
        if (orignalRemovedCresStart != null) {
            orignalRemovedCresStart.setGradualChange(GradualChange.CRESCENDO_START);
        }

        if (orignalRemovedCresEnd != null) {
            orignalRemovedCresEnd.setGradualChange(GradualChange.CRESCENDO_END);
        }

        if (orignalRemovedDimStart != null) {
            orignalRemovedDimStart.setGradualChange(GradualChange.DIMINUENDO_START);
        }

        if (orignalRemovedDimEnd != null) {
            orignalRemovedDimEnd.setGradualChange(GradualChange.DIMINUENDO_END);
        }
    }

    @Override
    public void redo() {
        execute();
    }
}
