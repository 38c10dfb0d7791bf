/*
 * Turns slurring on or off for a time-ordered selection of note stops, ignoring rests, and keeps
 * slur start and end markers paired across the rest of the track. The constructor snapshots each
 * non-rest stop's slur type and slurred flag in parallel lists. When slurring, execute rewrites
 * the selection so its first stop starts the slur and its last stop ends it. It then clears any
 * slur marker whose partner fell inside the selection, or any slur that encloses the selection,
 * and records those stops so undo can put their markers back. Undo restores the snapshot and then
 * those recorded markers.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.song.SongCommand;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class NoteChangeSlurTypeCommand extends SongCommand {

    /**
     * Non-rest stops from the selection, in the order given; every later loop indexes into this
     * list.
     */
    List<NoteStop> nonRestNoteStops;
    /**
     * Parallel to nonRestNoteStops: index i holds the slur type of stop i as it was at
     * construction.
     */
    List<SlurType> originalSlurTypes;
    /**
     * Parallel to nonRestNoteStops: index i holds the slurred flag of stop i as it was at
     * construction.
     */
    List<Boolean> originalSlurs;
    boolean slurred;
    /**
     * Slur-start stop outside the selection that execute cleared; undo sets it back to SLUR_START.
     * Stays null if nothing was cleared.
     */
    NoteStop orignalRemovedSlurStart;
    /**
     * Slur-end stop outside the selection that execute cleared; undo sets it back to SLUR_END.
     * Stays null if nothing was cleared.
     */
    NoteStop orignalRemovedSlurEnd;
    // notestops is sorted by time
    public NoteChangeSlurTypeCommand(Song song, List<NoteStop> noteStops, boolean slurred) {
        // Rests are dropped first, so the snapshots and the first and last positions used by
        // execute refer only to sounding stops.
        super(song);
        this.nonRestNoteStops = new ArrayList<>();
        for(NoteStop noteStop : noteStops) {
            if(!noteStop.isRestStop()) {
                nonRestNoteStops.add(noteStop);
            }
        }
        this.slurred = slurred;

        originalSlurTypes = new ArrayList<>();
        for(NoteStop noteStop : nonRestNoteStops) {
            originalSlurTypes.add(noteStop.getSlurType());
        }

        originalSlurs = new ArrayList<>();
        for(NoteStop noteStop : nonRestNoteStops) {
            originalSlurs.add(noteStop.isSlurred());
        }

    }

    @Override
    public void execute() {
        // With zero or one sounding stop there is nothing to join, and nothing changes.
        if(nonRestNoteStops.size() < 2) {
            return;
        }

        // With exactly two stops only the last one is edited: its slurred flag is set and its slur
        // type cleared, and no partner markers are searched for.
        if(nonRestNoteStops.size() == 2) {
            NoteStop firstNoteStop = nonRestNoteStops.get(nonRestNoteStops.size() - 1);
            firstNoteStop.setSlurred(slurred);
            firstNoteStop.setSlurType(SlurType.SLUR_NONE);
            return;
        }

        NoteStop slurStartNoteStop = null;
        NoteStop slurEndNoteStop = null;
        int startIndex = 0;
        NoteStop currNoteStop;
        // Each stop's existing marker is read before it is overwritten, so slurStartNoteStop and
        // slurEndNoteStop end up as the last start and last end that were inside the selection.
        for( int i = startIndex; i < nonRestNoteStops.size(); i++) {

            currNoteStop = nonRestNoteStops.get(i);

            if(currNoteStop.getSlurType() == SlurType.SLUR_START) {
                slurStartNoteStop = currNoteStop;
            }
            if(currNoteStop.getSlurType() == SlurType.SLUR_END) {
                slurEndNoteStop = currNoteStop;
            }

            // For example, with four stops and slurred true the types become START, NONE, NONE,
            // END. With slurred false all four become NONE.
            if(i == 0) {
                currNoteStop.setSlurType(slurred ? SlurType.SLUR_START : SlurType.SLUR_NONE);
            }
            else {
                if(i == nonRestNoteStops.size() - 1) {
                    currNoteStop.setSlurType(slurred ? SlurType.SLUR_END : SlurType.SLUR_NONE);
                }
                else {
                    currNoteStop.setSlurType(SlurType.SLUR_NONE);
                }
            }
        }

        // Partner markers outside the selection are repaired only when slurring. Unslurring leaves
        // them as they are.
        if(slurred == true) {
            NoteTrack noteTrack = song.getTrackContainingNoteStop(nonRestNoteStops.get(0));

            if (slurStartNoteStop == null && slurEndNoteStop != null) {
                // the selection held only a slur end: remove the slur start opened before the selection
                List<NoteStop> allPrevNoteStops = noteTrack.getAllNoteStopsBeforeNoteStop(nonRestNoteStops.get(0));
                for (int i = allPrevNoteStops.size() - 1; i >= 0; i--) {
                    NoteStop prevNoteStop = allPrevNoteStops.get(i);
                    if (prevNoteStop.getSlurType() == SlurType.SLUR_END) {
                        // an earlier slur is already closed
                        break;
                    } else if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
                        orignalRemovedSlurStart = prevNoteStop;
                        prevNoteStop.setSlurType(SlurType.SLUR_NONE);
                        break;
                    }

                }

            }

            if (slurStartNoteStop != null && slurEndNoteStop == null) {
                // the selection held only a slur start: remove the slur end closing it after the selection
                List<NoteStop> allNextNoteStops = noteTrack.getAllNoteStopsFromNoteStop(nonRestNoteStops.get(nonRestNoteStops.size() - 1));
                // The scan begins at index 1, so the list's first entry is never examined.
                for (int i = 1; i < allNextNoteStops.size(); i++) {
                    NoteStop nextNoteStop = allNextNoteStops.get(i);

                    if (nextNoteStop.getSlurType() == SlurType.SLUR_START) {
                        // a later slur starts before any end
                        break;
                    } else if (nextNoteStop.getSlurType() == SlurType.SLUR_END) {
                        orignalRemovedSlurEnd = nextNoteStop;
                        nextNoteStop.setSlurType(SlurType.SLUR_NONE);
                        break;
                    }
                }

            }

            // Neither marker lay inside the selection, so the code looks for an open start before
            // it and an unmatched end after it.
            if (slurStartNoteStop == null && slurEndNoteStop == null) {
                // if the selection lies inside an existing slur, remove that enclosing slur

                NoteStop prevSlurStartNoteStop = null;
                NoteStop nextSlurEndNoteStop = null;

                List<NoteStop> allPrevNoteStops = noteTrack.getAllNoteStopsBeforeNoteStop(nonRestNoteStops.get(0));
                for (int i = allPrevNoteStops.size() - 1; i >= 0; i--) {
                    NoteStop prevNoteStop = allPrevNoteStops.get(i);
                    if (prevNoteStop.getSlurType() == SlurType.SLUR_END) {
                        // an earlier slur is already closed
                        break;
                    } else if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
                        prevSlurStartNoteStop = prevNoteStop;
                        break;
                    }

                }


                List<NoteStop> allNextNoteStops = noteTrack.getAllNoteStopsFromNoteStop(nonRestNoteStops.get(nonRestNoteStops.size() - 1));
                for (int i = 1; i < allNextNoteStops.size(); i++) {
                    NoteStop nextNoteStop = allNextNoteStops.get(i);

                    if (nextNoteStop.getSlurType() == SlurType.SLUR_START) {
                        // a later slur starts before any end
                        break;
                    } else if (nextNoteStop.getSlurType() == SlurType.SLUR_END) {
                        nextSlurEndNoteStop = nextNoteStop;
                        break;
                    }
                }

                // The enclosing slur is cleared only when both sides are found. A lone start or a
                // lone end is left as it is.
                if (prevSlurStartNoteStop != null && nextSlurEndNoteStop != null) {
                    prevSlurStartNoteStop.setSlurType(SlurType.SLUR_NONE);
                    orignalRemovedSlurStart = prevSlurStartNoteStop;
                    nextSlurEndNoteStop.setSlurType(SlurType.SLUR_NONE);
                    orignalRemovedSlurEnd = nextSlurEndNoteStop;
                }

            }
        }
    }

    @Override
    public void undo() {
        NoteStop currNoteStop;
        // The parallel lists are restored position by position, which undoes both the loop and the
        // two-stop case.
        for(int i = 0; i < nonRestNoteStops.size(); i++) {
            currNoteStop = nonRestNoteStops.get(i);
            currNoteStop.setSlurType(originalSlurTypes.get(i));
            currNoteStop.setSlurred(originalSlurs.get(i));
        }
        // Removed partners are restored after the selection, so an outside marker is set again
        // whatever the selection now holds.
        if(orignalRemovedSlurStart != null) {
            orignalRemovedSlurStart.setSlurType(SlurType.SLUR_START);
        }
        if(orignalRemovedSlurEnd != null) {
            orignalRemovedSlurEnd.setSlurType(SlurType.SLUR_END);
        }
    }

    @Override
    public void redo() {
        // Replays execute, which scans again from the restored state and records the same outside
        // markers again.
        execute();
    }
}
