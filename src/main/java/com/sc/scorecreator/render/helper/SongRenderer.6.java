package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.note.AddNoteStopsCommand;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MeasureProperties;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies editing commands to the song model and re-renders the affected part of the score.
 */
public class SongRenderer {
    SongEditingActivity songEditingActivity;
    Song song;
    List<NoteStop> selectedNoteStops;

    /**
     * Inserts the command's note stops into one layer of a track, reflows the notes that follow
     * into measures, grows this track and keeps other tracks aligned where needed, then selects
     * the new notes and re-renders. Layer 1 uses getNoteStops and other values getNoteStops2; the
     * new note stops must be non-empty and share one layer.
     */
    public void executeAddNoteStopsCommand(AddNoteStopsCommand addNotesCommand) {
        // get(0) throws on an empty list of new note stops.
        byte newNotesLayer = addNotesCommand.getNoteStops().get(0).getLayer();
        NoteStop noteStopAfterSelectedNoteStops = null;
        // The note after the selection loses its slur, and its earlier state is stored on the
        // command; with nothing after the selection, false is stored.
        if(addNotesCommand.getOriginSelectedNoteStops() != null && addNotesCommand.getOriginSelectedNoteStops().size() > 0) {
            noteStopAfterSelectedNoteStops = song.getNoteStopAfterNoteStop(addNotesCommand.getOriginSelectedNoteStops().get(addNotesCommand.getOriginSelectedNoteStops().size() - 1));
            if(noteStopAfterSelectedNoteStops == null) {
                addNotesCommand.setOriginNoteStopAfterSlurred(false);
            }else {
                addNotesCommand.setOriginNoteStopAfterSlurred(noteStopAfterSelectedNoteStops.isSlurred());
                noteStopAfterSelectedNoteStops.setSlurred(false);
            }
        }
        // The longest track supplies time signature, tempo and key for measures the current track
        // gains.
        NoteTrack trackReference = song.getLongestTrack();
        NoteTrack currentTrack = addNotesCommand.getTrack();
        Measure firstAffectedMeasure = null;
        int startAffectedMeasureIndex = 0;
        List<NoteStop> currentMeasureNoteStopsAfterSelectedNoteStops = null;
        List<NoteStop> noteStopInSelectedNoteStopMeasure = new ArrayList<>();
        if(addNotesCommand.getOriginSelectedNoteStops() != null && addNotesCommand.getOriginSelectedNoteStops().size() > 0) {
            // A command without a track uses the track holding the first selected note.
            if (currentTrack == null) {
                currentTrack = song.getTrackContainingNoteStop(addNotesCommand.getOriginSelectedNoteStops().get(0));
            }

            NoteStop noteStopAfterWhichNewNotesAdded= null;
            // The anchor is the note after which the new notes go: the one before the selection
            // when inserting before it, otherwise the last selected note.
            if(addNotesCommand.isAddBeforeSelectedNoteStops()) {
                noteStopAfterWhichNewNotesAdded = currentTrack.getNoteStopBeforeNoteStop(addNotesCommand.getOriginSelectedNoteStops().get(0));
            }else {
                noteStopAfterWhichNewNotesAdded = addNotesCommand.getOriginSelectedNoteStops().get(addNotesCommand.getOriginSelectedNoteStops().size() - 1);
            }
            // With no anchor (adding before the first note of the track) firstAffectedMeasure
            // stays null, so the prepend or append branch below handles the insert.
            if(noteStopAfterWhichNewNotesAdded != null) {
                startAffectedMeasureIndex = currentTrack.getMeasureIndexContainingNoteStop(noteStopAfterWhichNewNotesAdded);
                firstAffectedMeasure = currentTrack.getMeasures().get(startAffectedMeasureIndex);
                if (newNotesLayer == 1) {
                    // The measure's layer is rebuilt as: notes up to and including the anchor, the
                    // new notes, then the remaining notes. For example, [a, b, c] with anchor b
                    // gives [a, b, new..., c], and [c] is kept as the notes after the selection.
                    int indexNoteStopAfter = firstAffectedMeasure.getNoteStops().indexOf(noteStopAfterWhichNewNotesAdded);
                    noteStopInSelectedNoteStopMeasure.addAll(firstAffectedMeasure.getNoteStops().subList(0, indexNoteStopAfter+1));
                    noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
                    if(indexNoteStopAfter+1 < firstAffectedMeasure.getNoteStops().size()) {
                        currentMeasureNoteStopsAfterSelectedNoteStops = new ArrayList<NoteStop>();
                        currentMeasureNoteStopsAfterSelectedNoteStops.addAll(firstAffectedMeasure.getNoteStops().subList(indexNoteStopAfter+1, firstAffectedMeasure.getNoteStops().size()));
                        noteStopInSelectedNoteStopMeasure.addAll(currentMeasureNoteStopsAfterSelectedNoteStops);
                    }
                } else {
                    int indexNoteStopAfter = firstAffectedMeasure.getNoteStops2().indexOf(noteStopAfterWhichNewNotesAdded);
                    noteStopInSelectedNoteStopMeasure.addAll(firstAffectedMeasure.getNoteStops2().subList(0, indexNoteStopAfter+1));
                    noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
                    if(indexNoteStopAfter+1 < firstAffectedMeasure.getNoteStops2().size()) {
                        currentMeasureNoteStopsAfterSelectedNoteStops = new ArrayList<NoteStop>();
                        currentMeasureNoteStopsAfterSelectedNoteStops.addAll(firstAffectedMeasure.getNoteStops2().subList(indexNoteStopAfter+1, firstAffectedMeasure.getNoteStops2().size()));
                        noteStopInSelectedNoteStopMeasure.addAll(currentMeasureNoteStopsAfterSelectedNoteStops);
                    }
                }
            }else {
                noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
            }
        }else {
            // With an explicit measure index the new notes go in front of that measure's existing
            // notes in this layer.
            if(addNotesCommand.getMeasureIndex() != -1) {
                startAffectedMeasureIndex = addNotesCommand.getMeasureIndex();
                firstAffectedMeasure = currentTrack.getMeasures().get(startAffectedMeasureIndex);
                noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
                noteStopInSelectedNoteStopMeasure.addAll(newNotesLayer == 1 ? firstAffectedMeasure.getNoteStops() : firstAffectedMeasure.getNoteStops2());
            }else {
                // Without appendToEnd the start index stays 0, which leads to the prepend branch
                // or, for an empty track, to building the first measures.
                if(addNotesCommand.isAppendToEnd()) {
                    startAffectedMeasureIndex = currentTrack.getMeasures().size();
                }
                noteStopInSelectedNoteStopMeasure.addAll(addNotesCommand.getNoteStops());
            }
        }
        addNotesCommand.setStartAffectedMeasureIndex(startAffectedMeasureIndex);
        // Notes that followed the anchor in its measure; null when the anchor was last in its
        // measure or there was no anchor.
        addNotesCommand.setFirstMeasureNoteStopsAfterSelectedNoteStops(currentMeasureNoteStopsAfterSelectedNoteStops);
        int originNumberOfLyricLines = currentTrack.getNumberOfLyricLines();


        int currentStartMeasureIndex = startAffectedMeasureIndex;

        if (firstAffectedMeasure != null) {
            int currentAffectedMeasureMeasureIndex = -1;
            //find the next measure that already holds notes in this layer
            for (int ind = currentStartMeasureIndex + 1; ind < currentTrack.getMeasures().size(); ind++) {
                Measure m = currentTrack.getMeasures().get(ind);

                if((newNotesLayer == 1 && m.getNoteStops().size() > 0) || (newNotesLayer == 2 && m.getNoteStops2().size() > 0)) {
                    currentAffectedMeasureMeasureIndex = ind;
                    break;
                }
            }

            // No later measure holds notes in this layer, so the reflowed notes may overwrite
            // every following measure's layer and new measures are appended at the end, with
            // nothing to push down.
            if(currentAffectedMeasureMeasureIndex == -1) {//extend number of measures in the track

                //first calculate measure properties
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                if(trackReference.getMeasures().size() > startAffectedMeasureIndex) {
                    // Takes at most one properties entry per new note plus one for the start
                    // measure, and never more than the reference track has from the start measure
                    // on.
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size() + 1, trackReference.getMeasures().size() - startAffectedMeasureIndex); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(startAffectedMeasureIndex + ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(firstAffectedMeasure.getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                // The tone is first shifted by the longest track's transposing
                                // semitones, then back by the current track's, so a key taken from
                                // the reference track matches this track's pitch. For example,
                                // reference 2 and current -3 shift the tone by 2 and then by 3.
                                // Skipped when the song uses concert pitch or the current track is
                                // the reference.
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);
                    }
                }

                // Starting at measure 0 of a song with a pickup, with only one properties entry
                // from the reference, a second entry with the song's regular time signature is
                // added for notes that spill past the pickup.
                if(startAffectedMeasureIndex == 0 && song.getPickUpTimeSignature() != null && measurePropertiesList.size() == 1) {//add 1 more measure properties
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }

                // A measure waiting in the editing activity is appended as the last properties
                // entry; it is cleared right after the reflow, so it applies to one insertion
                // only.
                if(songEditingActivity.getWaitingMeasure() != null) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(songEditingActivity.getWaitingMeasure().getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(songEditingActivity.getWaitingMeasure().getTempo());
                    mp.setClef(songEditingActivity.getWaitingMeasure().getClef());
                    mp.setTone(songEditingActivity.getWaitingMeasure().getTone());
                    measurePropertiesList.add(mp);
                }


                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                songEditingActivity.setWaitingMeasure(null);

                // Existing measures keep their properties and other layer; only this layer's note
                // stops are replaced. Computed measures past the track's end are appended whole.
                for (int measureIndex = 0; measureIndex < measuresFromNotes.size(); measureIndex++) {
                    Measure m1 = measuresFromNotes.get(measureIndex);
                    int wrappedMeasureIndex = measureIndex + currentStartMeasureIndex;
                    if (wrappedMeasureIndex < currentTrack.getMeasures().size()) {
                        Measure m2 = currentTrack.getMeasures().get(wrappedMeasureIndex);
                        if (newNotesLayer == 1) {
                            m2.getNoteStops().clear();
                            m2.getNoteStops().addAll(m1.getNoteStops());
                        } else {
                            m2.getNoteStops2().clear();
                            m2.getNoteStops2().addAll(m1.getNoteStops2());
                        }
                    }else {
                        //add new measures
                        currentTrack.getMeasures().add(m1);
                    }
                }

                //point the note stops back to the measures now holding them
                if (newNotesLayer == 1) {
                    // Covers every measure from the start to the end of the track, since the
                    // reflow may have moved notes into any of them.
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops()) {
                            ns.setMeasure(m);
                        }
                    }
                } else {
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops2()) {
                            ns.setMeasure(m);
                        }
                    }
                }

            }else {

                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                // measureDiff counts the measures between the start measure and the next measure
                // that already holds notes in this layer; those are empty in this layer and can
                // absorb spill-over. For example, start 3 and next occupied 6 give 2, so measures
                // 3 to 5 (measureDiff + 1 of them) may be rewritten.
                int measureDiff = currentAffectedMeasureMeasureIndex - startAffectedMeasureIndex - 1;
                //use copy from longest track
                if(trackReference.getMeasures().size() > startAffectedMeasureIndex) {
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size() + 1, measureDiff + 1); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(startAffectedMeasureIndex + ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(firstAffectedMeasure.getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);
                    }
                }

                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);

                //set new measure
                for (int measureIndex = 0; measureIndex < Math.min(measuresFromNotes.size(), measureDiff + 1); measureIndex++) {
                    Measure m1 = measuresFromNotes.get(measureIndex);
                    int wrappedMeasureIndex = measureIndex + currentStartMeasureIndex;
                    if (wrappedMeasureIndex < currentTrack.getMeasures().size()) {
                        Measure m2 = currentTrack.getMeasures().get(wrappedMeasureIndex);
                        if (newNotesLayer == 1) {
                            m2.getNoteStops().clear();
                            m2.getNoteStops().addAll(m1.getNoteStops());
                        } else {
                            m2.getNoteStops2().clear();
                            m2.getNoteStops2().addAll(m1.getNoteStops2());
                        }
                    }
                }

                if (measureDiff < measuresFromNotes.size() - 1) {
                    //check if can combine measures

                    //first check if cannot combine, then add more measure to push down
                    if (currentAffectedMeasureMeasureIndex != -1) {
                        Measure measureAfter = currentTrack.getMeasures().get(currentAffectedMeasureMeasureIndex);
                        Measure extendedMeasure = measuresFromNotes.get(measuresFromNotes.size() - 1);
                        // Sums the durations of the next occupied measure and of the last computed
                        // measure, to test whether the spill-over fits in front of that measure's
                        // existing notes.
                        int float1920sNoteUntilEndMeasureAfter = 0;

                        if (newNotesLayer == 1) {
                            for (NoteStop ns : measureAfter.getNoteStops()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                            for (NoteStop ns : extendedMeasure.getNoteStops()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                        } else {
                            for (NoteStop ns : measureAfter.getNoteStops2()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                            for (NoteStop ns : extendedMeasure.getNoteStops2()) {
                                float1920sNoteUntilEndMeasureAfter += ns.getNumOf1920ths();
                            }
                        }

                        // For example, 960 already in the next measure plus 720 spilled gives
                        // 1680, which fits a time signature of 1920, so the spilled notes go
                        // before the existing ones and the last computed measure is dropped. Only
                        // this last computed measure is ever merged; earlier spill-over measures
                        // become new measures.
                        if (float1920sNoteUntilEndMeasureAfter <= measureAfter.getTimeSignature().getNumOf1920ths()) {
                            //combine the current extended measure with the measure after
                            if (newNotesLayer == 1) {
                                List<NoteStop> noteStops = new ArrayList<>();
                                noteStops.addAll(extendedMeasure.getNoteStops());
                                noteStops.addAll(measureAfter.getNoteStops());
                                measureAfter.setNoteStops(noteStops);
                            } else {
                                List<NoteStop> noteStops = new ArrayList<>();
                                noteStops.addAll(extendedMeasure.getNoteStops2());
                                noteStops.addAll(measureAfter.getNoteStops2());
                                measureAfter.setNoteStops2(noteStops);
                            }

                            measuresFromNotes.remove(measuresFromNotes.size() - 1);
                        }
                    }

                    //insert new measures into every track long enough, only the current track gets the note stops

                    int numberOfMeasureToAdd = measuresFromNotes.size() - 1 - measureDiff;

                    // Spill-over measures left after a possible merge. For example, measureDiff 2
                    // and 5 computed measures with the last merged leave 4 - 1 - 2 = 1 measure to
                    // insert.
                    if (numberOfMeasureToAdd > 0) {
                        //new measures copy their properties from the last affected measure
                        Measure measureRef = currentTrack.getMeasures().get(startAffectedMeasureIndex + measureDiff);
                        for (NoteTrack t : song.getTracks()) {
                            // Every track that already reaches past the start measure gets the
                            // same number of empty measures at the same position, so measure
                            // indices stay aligned across tracks; shorter tracks are left
                            // unchanged. Only the current track's new measures get note stops.
                            if (t.getMeasures().size() > startAffectedMeasureIndex + 1) {
                                for (int ind = 0; ind < numberOfMeasureToAdd; ind++) {
                                    Measure m = new Measure();
                                    // When the reference is measure 0 of a song with a pickup, the
                                    // song's regular time signature is used instead of the
                                    // pickup's.
                                    m.setTimeSignature(startAffectedMeasureIndex + measureDiff == 0 && song.getPickUpTimeSignature() != null ? song.getTimeSignature() : measureRef.getTimeSignature());
                                    m.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(m.getTimeSignature()));
                                    m.setTempo(measureRef.getTempo());
                                    m.setClef(measureRef.getClef());
                                    m.setTone(measureRef.getTone());

                                    if (t == currentTrack) {
                                        //add note stops for current track
                                        Measure m1 = measuresFromNotes.get(measureDiff + 1 + ind);
                                        if (newNotesLayer == 1) {
                                            m.getNoteStops().addAll(m1.getNoteStops());
                                        } else {
                                            m.getNoteStops2().addAll(m1.getNoteStops2());
                                        }
                                    }

                                    // Inserted right after the rewritten gap, which pushes the
                                    // next occupied measure and all later ones down.
                                    t.getMeasures().add(startAffectedMeasureIndex + measureDiff + 1 + ind, m);
                                }
                            }
                        }
                    }
                }


                //point the note stops back to the measures now holding them
                if (newNotesLayer == 1) {
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops()) {
                            ns.setMeasure(m);
                        }
                    }
                } else {
                    for (int i = currentStartMeasureIndex; i < currentTrack.getMeasures().size(); i++) {
                        Measure m = currentTrack.getMeasures().get(i);
                        for (NoteStop ns : m.getNoteStops2()) {
                            ns.setMeasure(m);
                        }
                    }
                }
            }
        } else {
            if(addNotesCommand.isAppendToEnd()) {
                //extend current track with new measures
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                if(trackReference.getMeasures().size() > startAffectedMeasureIndex) {
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size(),trackReference.getMeasures().size() - startAffectedMeasureIndex); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(startAffectedMeasureIndex + ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        // The clef comes from the track's last measure, so this branch needs the
                        // track to have at least one measure.
                        measureProperties.setClef(currentTrack.getMeasures().get(currentTrack.getMeasures().size()-1).getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);

                    }
                }

                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                currentTrack.getMeasures().addAll(measuresFromNotes);
                for (Measure m1 : measuresFromNotes) {
                    if (newNotesLayer == 1) {
                        for (NoteStop ns : m1.getNoteStops()) {
                            ns.setMeasure(m1);
                        }
                    } else {
                        for (NoteStop ns : m1.getNoteStops2()) {
                            ns.setMeasure(m1);
                        }
                    }
                }
            }else if(currentTrack.getMeasures().size() > 0) {//prepend new measures to the current track, and empty matching measures to the other tracks

                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();
                // With a pickup, the first prepended measure uses the pickup time signature and
                // later ones the regular one.
                if(song.getPickUpTimeSignature() != null) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getPickUpTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }

                MeasureProperties mp = new MeasureProperties();
                mp.setTimeSignature(song.getTimeSignature());
                mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                mp.setTempo(song.getTempo());
                mp.setClef(currentTrack.getClef());
                mp.setTone(currentTrack.getTone());
                measurePropertiesList.add(mp);

                List<Measure> newMeasures = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                List<Measure> extendedMeasures = new ArrayList<>();
                extendedMeasures.addAll(newMeasures);
                // New measures go in front of the existing ones; the track's list is replaced, not
                // modified in place.
                extendedMeasures.addAll(currentTrack.getMeasures());
                currentTrack.setMeasures(extendedMeasures);

                //add measures to other tracks
                for(NoteTrack t : song.getTracks()) {
                    // Other non-empty tracks get the same count of empty measures in front so
                    // indices stay aligned; the first takes the first properties entry (the pickup
                    // when there is one) and the rest the regular one, with clef and tone from
                    // that track.
                    if(t != currentTrack && t.getMeasures().size() > 0) {
                        List<Measure> ms = new ArrayList<>();
                        for(int i=0;i<newMeasures.size();i++) {
                            Measure m = new Measure();
                            if(i == 0) {
                                m.setMeasureProperties(measurePropertiesList.get(0));
                            }else {
                                m.setMeasureProperties(measurePropertiesList.get(measurePropertiesList.size()-1));
                            }
                            m.setClef(t.getClef());
                            m.setTone(t.getTone());
                            ms.add(m);
                        }

                        List<Measure> extendedOtherTrackMeasures = new ArrayList<>();
                        extendedOtherTrackMeasures.addAll(ms);
                        extendedOtherTrackMeasures.addAll(t.getMeasures());
                        t.setMeasures(extendedOtherTrackMeasures);
                    }
                }

                for (Measure m1 : newMeasures) {
                    if (newNotesLayer == 1) {
                        for (NoteStop ns : m1.getNoteStops()) {
                            ns.setMeasure(m1);
                        }
                    } else {
                        for (NoteStop ns : m1.getNoteStops2()) {
                            ns.setMeasure(m1);
                        }
                    }
                }

            }else {//the track has no measures yet, build them from the new note stops
                List<MeasureProperties> measurePropertiesList = new ArrayList<MeasureProperties>();

                // An empty track takes properties from the reference track's leading measures, at
                // most one per new note.
                if(trackReference.getMeasures().size() > 0) {
                    for (int ind = 0; ind < Math.min(addNotesCommand.getNoteStops().size(), trackReference.getMeasures().size()); ind++) {
                        Measure referenceMeasure = trackReference.getMeasures().get(ind);
                        MeasureProperties measureProperties = new MeasureProperties(referenceMeasure);
                        measurePropertiesList.add(measureProperties);
                        measureProperties.setClef(currentTrack.getClef());
                        Tone referenceTone = referenceMeasure.getTone();
                        if (currentTrack != trackReference && song.isUseConcertPitch() == false) {
                            //transpose measure from longest track pitch to reference pitch
                            if (trackReference.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, trackReference.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }

                            //transpose measure from reference pitch to current track pitch
                            if (currentTrack.getTransposingSemitone() != 0) {
                                referenceTone = MusicTheoryHelper.getTransposedTone(referenceTone, -1 * currentTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(referenceTone));
                            }
                        }
                        measureProperties.setTone(referenceTone);

                    }
                }

                // Fallback when the reference track is empty: the pickup time signature if the
                // song has one, else the regular one.
                if(measurePropertiesList.size() == 0) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getPickUpTimeSignature() != null ? song.getPickUpTimeSignature() : song.getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }



                // A lone pickup entry gets a regular entry after it for the notes that spill past
                // the pickup.
                if(measurePropertiesList.size() == 1 && song.getPickUpTimeSignature() != null) {
                    MeasureProperties mp = new MeasureProperties();
                    mp.setTimeSignature(song.getTimeSignature());
                    mp.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(mp.getTimeSignature()));
                    mp.setTempo(song.getTempo());
                    mp.setClef(currentTrack.getClef());
                    mp.setTone(currentTrack.getTone());
                    measurePropertiesList.add(mp);
                }

                List<Measure> measuresFromNotes = Measure.calculateMeasureFromNoteStops(noteStopInSelectedNoteStopMeasure, measurePropertiesList);
                currentTrack.setMeasures(measuresFromNotes);


                for (Measure m1 : measuresFromNotes) {
                    if (newNotesLayer == 1) {
                        for (NoteStop ns : m1.getNoteStops()) {
                            ns.setMeasure(m1);
                        }
                    } else {
                        for (NoteStop ns : m1.getNoteStops2()) {
                            ns.setMeasure(m1);
                        }
                    }
                }
            }
        }

        // A change in the number of lyric lines alters the staff layout, so the whole song is
        // re-rendered; otherwise only columns from the one holding the start measure are redrawn.
        boolean layoutChange = originNumberOfLyricLines != currentTrack.getNumberOfLyricLines();
        int columnIndex = getStaffColumnIndexContainingMeasureIndex(startAffectedMeasureIndex);
        selectedNoteStops.clear();
        clearRenderStateForSelectedNoteStops();
        selectedNoteStops.addAll(addNotesCommand.getNoteStops());
        if(layoutChange) {
            //adjust layout to fit the new version of song
            render();
        }else {
            renderFromColumnStaffIndex(columnIndex);
        }

        // Scrolls to the last added note; selectedNoteStops holds the command's note stops here,
        // so it is not empty.
        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size()-1));
    }
}
