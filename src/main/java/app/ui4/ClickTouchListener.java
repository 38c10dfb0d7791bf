/*
 * Handles touches for four screens, chosen by kind: 0 treats target as the FAQ activity, 1 as the
 * song editor, 2 as the tutorials activity, and any other value as the help fragment. Every branch
 * records the down point and marks the gesture moved on any move event. On up, a gesture still
 * counts as a tap if its total travel stays under 10 density-scaled pixels. On the three help
 * screens a tap picks a tutorial category and page in AppSettings and opens the detail activity.
 * On the editor a tap hit-tests the staff views and passes the staff-local point to
 * editState.handleStaffTouch. It then updates entry modes, panels, the callout, pitch entry
 * through enterPitch and the placement of the contextual help button.
 */
package app.ui4;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.edit.ListEditCommand;
import app.model.Chord;
import app.model.InstrumentTables;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.Score;
import app.model.Staff;
import app.score.HelpFragment;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui3.ScoreLayout;
import app.util.ListUtils;

import com.sc.scorecreator.FAQActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TutorialDetailActivity;
import com.sc.scorecreator.TutorialsActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClickTouchListener implements View.OnTouchListener {

    /**
     * Selects the branch of onTouch and so the type that target is cast to (0, 1, 2, anything
     * else); a target of the wrong type fails with ClassCastException on the first tap that
     * reaches the cast.
     */
    public final int kind;
    public final Object target;
    /**
     * Set by any ACTION_MOVE of the current gesture and cleared on every ACTION_UP, so it never
     * carries into the next gesture.
     */
    public boolean moved;
    /**
     * Position of the last ACTION_DOWN in view coordinates, compared with the up position to
     * measure how far the gesture travelled.
     */
    public float downX;
    public float downY;

    public ClickTouchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.moved = false;
    }

    /**
     * A staff tap's pitch. On the selected note touched again (chord) at a pitch it lacks, without
     * Ins, the pitch joins that chord as one step; otherwise it is entered as a typed note is.
     */
    private static void enterPitch(SongEditingActivity sce, Chord chord, int pitch) {
        // A null chord makes typed true, so the loop condition fails before chord.notes is ever
        // read.
        boolean typed = chord == null || chord.isRest() || sce.hasActiveSelection;
        // A pitch the chord already holds also counts as typed, so tapping an existing chord pitch
        // goes through queueEditEvent instead of adding a second note of that pitch.
        for (int i = 0; !typed && i < chord.notes.size(); i++) {
            typed = ((Note) chord.notes.get(i)).pitch == pitch;
        }
        if (typed) {
            // The queued edit is committed in the same tap rather than left pending.
            sce.queueEditEvent(pitch);
            sce.commitPendingEdits();
            return;
        }
        // A ListEditCommand of kind 1 whose item is the chord and whose target is a list holding
        // the one new note; play() runs before the command is passed to editState.executeCommand.
        ListEditCommand addNote = new ListEditCommand(sce.editState, 1);
        addNote.item = chord;
        // The caller clamps pitch to 0..28, so the byte cast keeps its value; the note takes the
        // activity's current accidental.
        addNote.target = new ArrayList(Collections.singletonList(new Note((byte) pitch, sce.accidental)));
        addNote.play();
        sce.editState.executeCommand(addNote);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Manhattan distance between down and up. Example: with density 2 the limit is
                    // 20 px, and an up 6 px right and 8 px down gives 14, so the touch is still a
                    // tap even though move events arrived.
                    float distance = Math.abs(motionEvent.getX() - downX) + Math.abs(motionEvent.getY() - downY);
                    // Density is read from the application context's resources here, while the
                    // editor branch uses the editor's static density.
                    float minDistance = 10 * AppSettings.appContext.getResources().getDisplayMetrics().density;
                    if (distance < minDistance) {
                        moved = false;
                    }
                    if (!moved) {
                        FAQActivity faq = (FAQActivity) target;
                        // Labels map to pages by position: the third FAQ label opens "3.html" in
                        // category "faq".
                        if (faq.faqLabels.contains(view)) {
                            AppSettings.tutorialCategory = "faq";
                            AppSettings.tutorialPage = (faq.faqLabels.indexOf(view) + 1) + ".html";
                        } else {
                            // A view outside faqLabels clears the page but leaves tutorialCategory
                            // as it was before the detail activity opens.
                            AppSettings.tutorialPage = "";
                        }
                        faq.startActivity(new Intent(faq, TutorialDetailActivity.class));
                    }
                    moved = false;
                }
                // Returns true, so this listener consumes the whole gesture.
                return true;
            case 1:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    float distance = Math.abs(motionEvent.getX() - downX) + Math.abs(motionEvent.getY() - downY);
                    if (distance < 10 * SongEditingActivity.density) {
                        moved = false;
                    }
                    if (!moved) {
                        SongEditingActivity sce = (SongEditingActivity) target;
                        // Without a named song that has tracks, alt tracks and an edit state, the
                        // tap does nothing beyond the reset of moved at the end.
                        if (sce.currentSong == null || sce.currentSong.name == null || sce.currentSong.tracks == null || sce.currentSong.altTracks == null || sce.currentSong.tracks.size() == 0 || sce.editState == null) {
                        } else {
                            // Captured before any panel is hidden, so the later pitch-entry check
                            // sees whether the edit panel was open at the moment of the tap.
                            boolean editorVisible = sce.controlPanelLayout.getVisibility() == View.VISIBLE;
                            sce.hideKeyboard();
                            // An open section picker closes as its close key closes it, which
                            // brings back the toolbars that go-to mode hid.
                            if (sce.chordBar.getVisibility() == View.VISIBLE) {
                                sce.showSectionPicker(false);
                            }
                            // Taps do nothing during playback or while divider2 is shown; on a
                            // modified song they only show the cannot-edit alert.
                            if (sce.isPlaying || sce.divider2.getVisibility() == View.VISIBLE) {
                            } else if (sce.currentSong.modified) {
                                AdSignalUtils.showAlertDialog(sce, sce.getString(R.string.cannot_edit_resource_song), null);
                            } else {
                                sce.closeButton.setVisibility(View.GONE);
                                // The touch point is in the scroll viewport, so scrollY is added
                                // to reach the layout coordinates the staff views are placed at.
                                int scrollY = sce.editorScroll.getScrollY();
                                float x = motionEvent.getX();
                                float y = motionEvent.getY() + scrollY;
                                PointF pt = new PointF();
                                int index = -1;
                                // Finds the first staff whose AbsoluteLayout rectangle, edges
                                // included, holds the point and stores the point relative to that
                                // staff's top-left corner in pt; index stays -1 if no staff holds
                                // it.
                                for (int i = 0; i < sce.staffViews.size(); i++) {
                                    UIMusicStaff view1 = (UIMusicStaff) sce.staffViews.get(i);
                                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view1.getLayoutParams();
                                    if (x >= params.x && x <= params.x + params.width && y >= params.y && y <= params.y + params.height) {
                                        pt.set(x - params.x, y - params.y);
                                        index = i;
                                        break;
                                    }
                                }
                                boolean touchedNote = false;
                                if (index != -1) {
                                    UIMusicStaff uims = (UIMusicStaff) sce.staffViews.get(index);
                                    if (uims.hasActiveNotes()) {
                                        // On a tab-only staff with active notes, any touch counts
                                        // as a note touch. On other staves only touches in the
                                        // active range count.
                                        if (uims.hasTripleRepeat() || uims.isTouchInActiveRange(pt)) {
                                            touchedNote = true;
                                        }
                                    }
                                }
                                // A note touch saves the current noteEntryMode in sce.entryMode
                                // and forces mode 4; a later off-note touch restores the saved
                                // mode and sets entryMode back to -1. Example: in mode 1 a note
                                // tap gives entryMode 1 and mode 4, and the next off-note tap
                                // gives mode 1 and entryMode -1. entryMode is at least 0 only
                                // while this override is active.
                                if (touchedNote) {
                                    if (AppSettings.noteEntryMode != 4) {
                                        sce.entryMode = AppSettings.noteEntryMode;
                                        AppSettings.noteEntryMode = 4;
                                        sce.hideEditPanels();
                                    }
                                } else if (sce.entryMode >= 0) {
                                    AppSettings.noteEntryMode = sce.entryMode;
                                    sce.entryMode = -1;
                                    sce.hideEditPanels();
                                    // Leaving the override also blocks pitch entry for this tap,
                                    // because the panels were just hidden.
                                    editorVisible = false;
                                }
                                if (index != -1) {
                                    Staff t = (Staff) ListUtils.elementAt(sce.currentSong.altTracks, index);
                                    // Notices apply only to staves whose instrument has a nonzero
                                    // string count, on an unmodified song; the isFinishing check
                                    // keeps a dialog from being shown on an activity that is
                                    // closing.
                                    if (!sce.currentSong.modified && InstrumentTables.getStringCount(t.instrument) != 0 && !sce.isFinishing()) {
                                        // markNoticeShown runs before each dialog shows, with the
                                        // name of the flag tested here. The tab notice wins when
                                        // getRepeatCount() is 1. Otherwise the question is asked
                                        // only on an off-note tap, and only when the effective
                                        // entry mode is not 4. That mode is the saved one while
                                        // the override is active.
                                        if (!AppSettings.tabStaffNoticeShown && t.getRepeatCount() == 1) {
                                            AppSettings.markNoticeShown("tabStaffNoticeShown");
                                            new AlertDialog.Builder(sce).setTitle(R.string.staff_tab).setMessage(R.string.tab_staff_notice).setPositiveButton(R.string.question_ok, new SongDialogClickListener(sce, 1)).show();
                                        } else if (!touchedNote && !AppSettings.fretboardModeQuestionShown && !sce.fretboardQuestionDisabled) {
                                            int mode = sce.entryMode;
                                            if ((mode < 0 ? AppSettings.noteEntryMode : mode) != 4) {
                                                AppSettings.markNoticeShown("fretboardModeQuestionShown");
                                                new AlertDialog.Builder(sce).setTitle(R.string.note_entry_mode_fretboard).setMessage(R.string.fretboard_mode_question).setNegativeButton(R.string.question_no, null).setPositiveButton(R.string.question_yes, new SongDialogClickListener(sce, 2)).show();
                                            }
                                        }
                                    }
                                }
                                // Indexes are compared modulo the track count, so views at index
                                // and at index plus altTracks.size() count as the same track.
                                // Example: with 3 tracks, view 4 maps to track 1. Moving to
                                // another track resets dragMode to 1 and highlights the first
                                // layer label.
                                if (index != -1 && index % sce.currentSong.altTracks.size() != sce.selectedTrackIndex % sce.currentSong.altTracks.size()) {
                                    sce.dragMode = 1;
                                    sce.layer1Label.setBackgroundColor(sce.activeColor);
                                    sce.layer2Label.setBackgroundColor(sce.defaultColor);
                                }
                                // Stored even when index is -1.
                                sce.selectedTrackIndex = index;
                                Chord lastNote = null;
                                boolean needsAutoScroll = false;
                                if (index != -1) {
                                    // lastNote records the selection from before handleStaffTouch,
                                    // so the tap can tell whether it landed on the chord that was
                                    // already selected. With no selection, an anchor chord of more
                                    // than one note stands in for it.
                                    if (sce.editState.selectedNotes.size() > 0) {
                                        lastNote = (Chord) ListUtils.fromEnd(sce.editState.selectedNotes, 1);
                                    } else if (sce.editState.currentVoice != null && sce.editState.anchorNote != null && sce.editState.anchorNote.notes.size() > 1) {
                                        // A picked chord note stands for its chord: the tap that
                                        // selects that chord again adds its pitch to it.
                                        lastNote = sce.editState.anchorNote;
                                    }
                                    // Applies the tap at pt to the selection and returns the
                                    // measure it hit; -1 takes the miss branch below. Staves are
                                    // refreshed right after.
                                    int measureIndex = sce.editState.handleStaffTouch(sce.selectedTrackIndex, pt, sce.altKeyboardOn, sce.dragMode, AppSettings.noteEntryMode);
                                    sce.editState.refreshStaves();
                                    Chord newNote = null;
                                    if (sce.editState.selectedNotes.size() > 0) {
                                        newNote = (Chord) ListUtils.fromEnd(sce.editState.selectedNotes, 1);
                                    }
                                    // Any change of the last selected chord cancels a pending
                                    // add-measure-at-end.
                                    if (newNote != lastNote) {
                                        sce.addMeasureAtEnd = false;
                                    }
                                    // A miss hides the edit panels and resets the alt keyboard and
                                    // the insert state, together with their labels.
                                    if (measureIndex == -1) {
                                        sce.hideEditPanels();
                                        sce.altKeyboardOn = false;
                                        sce.altKeyLabel.setBackgroundColor(sce.defaultColor);
                                        sce.hasActiveSelection = false;
                                        sce.insertLabel.setBackgroundColor(sce.defaultColor);
                                    } else {
                                        // Outside entry mode 1, every tap that hits a measure
                                        // resets the alt keyboard, the insert state and the
                                        // callout.
                                        sce.hasPendingEdits = false;
                                        if (AppSettings.noteEntryMode != 1) {
                                            sce.altKeyboardOn = false;
                                            sce.altKeyLabel.setBackgroundColor(sce.defaultColor);
                                            sce.hasActiveSelection = false;
                                            sce.insertLabel.setBackgroundColor(sce.defaultColor);
                                            sce.positionCallout(false);
                                        }
                                        if (sce.editState.selectedNotes.size() <= 0) {
                                            // With nothing selected, the callout shows for the
                                            // current voice unless inputMode is NEUTRAL or the
                                            // voice's pitch is 50.
                                            if (sce.editState.currentVoice != null && sce.inputMode != Mood.NEUTRAL) {
                                                if (sce.editState.currentVoice.pitch != 50) {
                                                    sce.positionCallout(true);
                                                    sce.setAccidentalLabels(sce.editState.currentVoice.accidental);
                                                }
                                            }
                                        } else if (!sce.isNoteInputEnabled()) {
                                            sce.accidentalMode = 1;
                                            sce.statusLabel.setBackgroundColor(sce.defaultColor);
                                            sce.positionCallout(true);
                                            Chord lastChord = (Chord) ListUtils.fromEnd(sce.editState.selectedNotes, 1);
                                            if (sce.inputMode != Mood.NEUTRAL && !lastChord.isRest() && lastChord.notes.size() == 1) {
                                                sce.setAccidentalLabels(((Note) lastChord.notes.get(0)).accidental);
                                            }
                                            sce.clefType = lastChord.dotCount;
                                            sce.setAccidentalCount(sce.clefType);
                                        } else if (newNote != null && newNote != lastNote) {
                                            sce.accidentalMode = 1;
                                            sce.statusLabel.setBackgroundColor(sce.defaultColor);
                                        }
                                        // Runs after the branches above, so a pending chord's
                                        // graceNoteType overrides the accidentalMode of 1 set
                                        // there.
                                        if (sce.editState.pendingNotes.size() > 0) {
                                            sce.accidentalMode = ((Chord) ListUtils.fromEnd(sce.editState.pendingNotes, 1)).graceNoteType;
                                        }
                                        // inputMode comes from the selected measure's staffType,
                                        // or from the clef of the tapped view's track when no
                                        // measure is selected; the pitch range below depends on
                                        // it.
                                        int staffIdx = sce.selectedTrackIndex % sce.currentSong.altTracks.size();
                                        Measure m = sce.editState.getSelectedMeasure();
                                        sce.activeSelection = m;
                                        if (m != null) {
                                            sce.inputMode = m.staffType;
                                        } else {
                                            sce.inputMode = ((Staff) sce.currentSong.altTracks.get(staffIdx)).clef;
                                        }
                                        // Pitch entry happens only if note input is on and the
                                        // editor was visible at the tap. It also needs one of two
                                        // cases: nothing selected and no current voice, or the tap
                                        // landing again on the single chord that was already
                                        // selected.
                                        if (sce.isNoteInputEnabled() && editorVisible && ((newNote == null && sce.editState.currentVoice == null) || (sce.editState.selectedNotes.size() == 1 && newNote != null && newNote == lastNote))) {
                                            UIMusicStaff uims2 = sce.editState.activeStaff;
                                            if (uims2 != null) {
                                                // The staff position is clamped to 0..28 before use.
                                                int pitch = uims2.getStaffPositionAt(sce.dragMode, pt);
                                                if (pitch >= 29) {
                                                    pitch = 28;
                                                }
                                                if (pitch < 0) {
                                                    pitch = 0;
                                                }
                                                // The direct range runs from startingPitch + 9 to
                                                // startingPitch + 17: 9..17 by default, 10..18 for C
                                                // and 11..19 for F.
                                                int startingPitch = 0;
                                                if (sce.inputMode == Mood.C) {
                                                    startingPitch = 1;
                                                } else if (sce.inputMode == Mood.F) {
                                                    startingPitch = 2;
                                                }
                                                if (pitch <= startingPitch + 17 && pitch >= startingPitch + 9) {
                                                    enterPitch(sce, newNote, pitch);
                                                } else if (!sce.ledgerLinesShown) {
                                                    uims2.setDrawLedgerLines(true);
                                                    uims2.invalidate();
                                                    sce.ledgerLinesShown = true;
                                                } else {
                                                    uims2.setDrawLedgerLines(false);
                                                    uims2.invalidate();
                                                    sce.ledgerLinesShown = false;
                                                    enterPitch(sce, newNote, pitch);
                                                }
                                            }
                                        }
                                        sce.refreshLayout();
                                        sce.layoutGrid();
                                        // With canvasLayer shown, a selection on layer 1 targets
                                        // either its ornament (a single selection with
                                        // currentIndex2 set) or the first chord's extras. Any
                                        // other selection closes the edit view and shows the edit
                                        // panel. Without the canvas, the panel shows unless
                                        // hiddenRow is visible.
                                        if (sce.canvasLayer.getVisibility() == View.VISIBLE) {
                                            if (sce.editState.selectedNotes.size() > 0 && ((Chord) sce.editState.selectedNotes.get(0)).layer == 1) {
                                                if (sce.editState.selectedNotes.size() == 1) {
                                                    ScoreLayout layout = sce.editState;
                                                    if (layout.currentIndex2 != -1) {
                                                        sce.setSelectedNote(((Chord) layout.selectedNotes.get(0)).bar.findOrnament(sce.editState.currentIndex2));
                                                    } else {
                                                        sce.setSelectedNote(((Chord) sce.editState.selectedNotes.get(0)).extras);
                                                    }
                                                } else {
                                                    sce.setSelectedNote(((Chord) sce.editState.selectedNotes.get(0)).extras);
                                                }
                                            } else {
                                                sce.setEditVisible(false);
                                                sce.showEditPanel(true);
                                            }
                                        } else if (sce.hiddenRow.getVisibility() != View.VISIBLE) {
                                            sce.showEditPanel(true);
                                        }
                                        sce.scrollToStaff(measureIndex, 1);
                                        // A tap before the first note puts btnPlaybackToggle at
                                        // the left of the active staff with currentIndex 1. Its x
                                        // is the scroll offset for a track view and the note area
                                        // width for a later view; its y is the staff's top. With
                                        // no active staff it goes to 0,0. needsAutoScroll then
                                        // stops the placements below from moving it.
                                        if (sce.editState.clickedBeforeFirstNote && AppSettings.shouldShowContextualHelp()) {
                                            sce.currentIndex = 1;
                                            ScoreLayout layout = sce.editState;
                                            SongEditingActivity owner = layout.activity;
                                            int staffIndex = layout.currentIndex;
                                            PointF pos;
                                            if (staffIndex != -1) {
                                                View staffView = (UIMusicStaff) layout.staffViews.get(staffIndex);
                                                int left = layout.currentIndex < layout.score.altTracks.size() ? owner.getScrollOffset() : owner.getNoteAreaWidth();
                                                pos = new PointF(left, ((AbsoluteLayout.LayoutParams) staffView.getLayoutParams()).y);
                                            } else {
                                                pos = new PointF(0.0F, 0.0F);
                                            }
                                            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) sce.btnPlaybackToggle.getLayoutParams();
                                            lp.x = (int) pos.x;
                                            lp.y = (int) pos.y;
                                            sce.btnPlaybackToggle.setVisibility(View.VISIBLE);
                                            // Removing and re-adding makes the button the last
                                            // child of measureAddLayer, so it draws over the
                                            // others and is laid out again at the updated x and y.
                                            sce.measureAddLayer.removeView(sce.btnPlaybackToggle);
                                            sce.measureAddLayer.addView(sce.btnPlaybackToggle);
                                            needsAutoScroll = true;
                                        }
                                        if (sce.editState.selectedNotes.size() > 0) {
                                            // For a single non-rest selection with help on, the
                                            // button goes after the chord if that chord ends its
                                            // measure's notes or auxNotes (currentIndex 3).
                                            // Otherwise it goes before the measure's first note
                                            // (currentIndex 2).
                                            if (!needsAutoScroll && AppSettings.shouldShowContextualHelp() && sce.editState.selectedNotes.size() == 1 && !((Chord) sce.editState.selectedNotes.get(0)).isRest()) {
                                                boolean handled = false;
                                                ScoreLayout layout = sce.editState;
                                                if (layout.selectedNotes.size() == 1) {
                                                    Chord selected = (Chord) layout.selectedNotes.get(0);
                                                    Measure bar2 = layout.score.findMeasureOfNote(selected);
                                                    if (bar2 != null && ((bar2.notes.size() > 0 && selected == ListUtils.fromEnd(1, bar2.notes)) || (bar2.auxNotes.size() > 0 && selected == ListUtils.fromEnd(1, bar2.auxNotes)))) {
                                                        // Selected note ends its measure: place the button after it
                                                        sce.currentIndex = 3;
                                                        SongEditingActivity owner = layout.activity;
                                                        ArrayList notes = layout.selectedNotes;
                                                        PointF pos = null;
                                                        if (notes.size() == 1) {
                                                            Chord selNote = (Chord) notes.get(0);
                                                            int staffIndex2 = layout.indexOfStaffWithNote(selNote);
                                                            if (staffIndex2 != -1) {
                                                                int left = staffIndex2 < layout.score.altTracks.size() ? owner.getScrollOffset() : owner.getNoteAreaWidth();
                                                                UIMusicStaff staff = (UIMusicStaff) layout.staffViews.get(staffIndex2);
                                                                float stopX = staff.getNoteStopX(selNote) + left;
                                                                // Placed 15 dp past the chord's stop x. Example:
                                                                // density 2, stopX 300 and left 0 give x 330.
                                                                float x3 = SongEditingActivity.density * 15.0F + stopX;
                                                                pos = new PointF(x3, ((AbsoluteLayout.LayoutParams) staff.getLayoutParams()).y);
                                                            }
                                                        }
                                                        if (pos == null) {
                                                            pos = new PointF(0, 0);
                                                        }
                                                        AbsoluteLayout.LayoutParams lp2 = (AbsoluteLayout.LayoutParams) sce.btnPlaybackToggle.getLayoutParams();
                                                        lp2.x = (int) pos.x;
                                                        lp2.y = (int) pos.y;
                                                        sce.btnPlaybackToggle.setVisibility(View.VISIBLE);
                                                        sce.measureAddLayer.removeView(sce.btnPlaybackToggle);
                                                        sce.measureAddLayer.addView(sce.btnPlaybackToggle);
                                                        handled = true;
                                                    }
                                                }
                                                if (!handled) {
                                                    // Otherwise place the button before the first note of the measure
                                                    sce.currentIndex = 2;
                                                    SongEditingActivity owner = layout.activity;
                                                    Score song = layout.score;
                                                    ArrayList notes = layout.selectedNotes;
                                                    PointF pos = null;
                                                    if (notes.size() == 1) {
                                                        Measure bar = song.findMeasureOfNote((Chord) notes.get(0));
                                                        if (bar != null && (!bar.notes.isEmpty() || !bar.auxNotes.isEmpty())) {
                                                            // Uses notes, or auxNotes when notes is empty, and
                                                            // places the button 15 dp before the first chord's
                                                            // stop x. Example: density 2, stopX 300 and left 0
                                                            // give 270.
                                                            List noteList = bar.notes.size() > 0 ? bar.notes : bar.auxNotes;
                                                            Chord firstNote = (Chord) noteList.get(0);
                                                            int staffIndex2 = layout.indexOfStaffWithNote(firstNote);
                                                            if (staffIndex2 != -1) {
                                                                int left = staffIndex2 < song.altTracks.size() ? owner.getScrollOffset() : owner.getNoteAreaWidth();
                                                                UIMusicStaff staff = (UIMusicStaff) layout.staffViews.get(staffIndex2);
                                                                float x3 = staff.getNoteStopX(firstNote) + left - SongEditingActivity.density * 15.0F;
                                                                pos = new PointF(x3, ((AbsoluteLayout.LayoutParams) staff.getLayoutParams()).y);
                                                            }
                                                        }
                                                    }
                                                    // A chord whose measure or staff cannot be found
                                                    // puts the button at 0,0.
                                                    if (pos == null) {
                                                        pos = new PointF(0, 0);
                                                    }
                                                    AbsoluteLayout.LayoutParams lp2 = (AbsoluteLayout.LayoutParams) sce.btnPlaybackToggle.getLayoutParams();
                                                    lp2.x = (int) pos.x;
                                                    lp2.y = (int) pos.y;
                                                    sce.btnPlaybackToggle.setVisibility(View.VISIBLE);
                                                    sce.measureAddLayer.removeView(sce.btnPlaybackToggle);
                                                    sce.measureAddLayer.addView(sce.btnPlaybackToggle);
                                                }
                                            } else {
                                                // Otherwise the help button hides and the
                                                // add-measure button is refreshed.
                                                sce.btnPlaybackToggle.setVisibility(View.GONE);
                                                sce.updateAddMeasureButton();
                                            }
                                            // In NEUTRAL mode, dragMode follows the layer of the
                                            // first selected chord.
                                            if (sce.inputMode == Mood.NEUTRAL) {
                                                sce.dragMode = ((Chord) sce.editState.selectedNotes.get(0)).layer;
                                            }
                                        }
                                    }
                                } else {
                                    // A tap outside every staff hides the edit panels.
                                    sce.hideEditPanels();
                                }
                            }
                        }
                    }
                    // Reset after every up, whether or not the tap was acted on.
                    moved = false;
                }
                // Returns false, so the touch is not consumed and the view's own touch handling
                // still runs.
                return false;
            case 2:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    float distance = Math.abs(motionEvent.getX() - downX) + Math.abs(motionEvent.getY() - downY);
                    float minDistance = 10 * AppSettings.appContext.getResources().getDisplayMetrics().density;
                    if (distance < minDistance) {
                        moved = false;
                    }
                    if (!moved) {
                        TutorialsActivity tutorials = (TutorialsActivity) target;
                        // The list a label is in picks the category, and its position picks the
                        // page: the second measure label opens "2.html" under Measures. A view in
                        // none of the four lists gives indexOf -1 and so "0.html" under Others.
                        if (tutorials.notesChordLabels.contains(view)) {
                            AppSettings.tutorialCategory = "Notes&Chords";
                            AppSettings.tutorialPage = (tutorials.notesChordLabels.indexOf(view) + 1) + ".html";
                        } else if (tutorials.measureLabels.contains(view)) {
                            AppSettings.tutorialCategory = "Measures";
                            AppSettings.tutorialPage = (tutorials.measureLabels.indexOf(view) + 1) + ".html";
                        } else if (tutorials.songLabels.contains(view)) {
                            AppSettings.tutorialCategory = "Song";
                            AppSettings.tutorialPage = (tutorials.songLabels.indexOf(view) + 1) + ".html";
                        } else {
                            AppSettings.tutorialCategory = "Others";
                            AppSettings.tutorialPage = (tutorials.otherLabels.indexOf(view) + 1) + ".html";
                        }
                        tutorials.startActivity(new Intent(tutorials, TutorialDetailActivity.class));
                    }
                    moved = false;
                }
                return true;
            default:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    float distance = Math.abs(motionEvent.getX() - downX) + Math.abs(motionEvent.getY() - downY);
                    float minDistance = 10 * AppSettings.appContext.getResources().getDisplayMetrics().density;
                    if (distance < minDistance) {
                        moved = false;
                    }
                    if (!moved) {
                        // Same mapping as the tutorials branch, over the help fragment's view
                        // lists; requireContext() throws IllegalStateException if the fragment is
                        // not attached.
                        HelpFragment help = (HelpFragment) target;
                        if (help.notesChordViews.contains(view)) {
                            AppSettings.tutorialCategory = "Notes&Chords";
                            AppSettings.tutorialPage = (help.notesChordViews.indexOf(view) + 1) + ".html";
                        } else if (help.measureViews.contains(view)) {
                            AppSettings.tutorialCategory = "Measures";
                            AppSettings.tutorialPage = (help.measureViews.indexOf(view) + 1) + ".html";
                        } else if (help.songViews.contains(view)) {
                            AppSettings.tutorialCategory = "Song";
                            AppSettings.tutorialPage = (help.songViews.indexOf(view) + 1) + ".html";
                        } else {
                            AppSettings.tutorialCategory = "Others";
                            AppSettings.tutorialPage = (help.otherViews.indexOf(view) + 1) + ".html";
                        }
                        help.startActivity(new Intent(help.requireContext(), TutorialDetailActivity.class));
                    }
                    moved = false;
                }
                return true;
        }
    }
}
