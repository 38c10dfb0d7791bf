/*
 * Seek-bar listener for the song editor, with kind choosing the bar. Kinds 0, 1 and 2 are measure
 * pickers that move an indicator view over the score and scroll to its staff. Kind 3 sets the
 * master reverb level and any other kind sets the master volume. The pickers show the bar's raw
 * value in a label, then turn it into a zero-based measure index when the song has no pickup,
 * before querying the ScoreLayout in editState. The two mixer kinds act only on user drags, clamp
 * to 0..100, set mixerReady and pause the player.
 */
package app.ui4;

import android.graphics.PointF;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.SeekBar;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;

import app.model.KeySignature;
import app.model.MasterPreset;
import app.model.Measure;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.ui3.ScoreLayout;
import app.util.ListUtils;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final SongEditingActivity activity;

    public SeekBarListener(SongEditingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Empty per-kind callbacks; not called.
    private void onStartTrackingTouchStartMeasure(SeekBar bar) {
    }

    private void onStartTrackingTouchEndMeasure(SeekBar bar) {
    }

    private void onStartTrackingTouchPasteMeasure(SeekBar bar) {
    }

    private void onStopTrackingTouchStartMeasure(SeekBar bar) {
    }

    private void onStopTrackingTouchEndMeasure(SeekBar bar) {
    }

    private void onStopTrackingTouchPasteMeasure(SeekBar bar) {
    }

    private void onStopTrackingTouchEffectLevel(SeekBar bar) {
    }

    private void onStopTrackingTouchVolume(SeekBar bar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
            case 0: {
                SongEditingActivity app = activity;
                Score song = app.currentSong;
                // Nothing happens until there is a named song with non-null track lists, at least
                // one track and a layout, because every step below reads them.
                if (song != null && song.name != null) {
                    ArrayList tracks = song.tracks;
                    if (tracks != null && song.altTracks != null && tracks.size() != 0 && app.editState != null) {
                        // The label shows the value before the pickup adjustment. Example: without
                        // a pickup, bar value 5 is shown as 5 but positions the indicator at
                        // measure index 4.
                        app.measureText.setText(String.valueOf(progress));
                        if (!app.currentSong.hasPickup()) {
                            progress--;
                        }
                        // When currentPage is 2, the indicator spans only the focused staff
                        // (focusedIndex wrapped modulo the alt track count) instead of taking its
                        // height from totalWidth.
                        boolean alt = app.currentPage == 2;
                        int clefIdx = 0;
                        PointF xpos = app.editState.getPointForIndex(progress);
                        AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) app.selectedNoteIndicator.getLayoutParams();
                        layout.x = (int) xpos.x;
                        if (alt) {
                            int index = app.focusedIndex % app.currentSong.altTracks.size();
                            layout.y = (int) (xpos.y + app.editState.measureXPosition(index));
                            layout.height = app.editState.getMeasureX(index);
                        } else {
                            layout.y = (int) xpos.y;
                            layout.height = app.editState.totalWidth(progress);
                        }
                        app.selectedNoteIndicator.setVisibility(View.VISIBLE);
                        // Removing and re-adding the indicator makes it the last child of
                        // measureAddLayer, so it draws above the other children there.
                        app.measureAddLayer.removeView(app.selectedNoteIndicator);
                        app.measureAddLayer.addView(app.selectedNoteIndicator);
                        // getRowHeight(progress) returns the staff row passed to scrollToStaff;
                        // case 1 uses the same value as an index into staffViews, with -1 meaning
                        // there is no row.
                        app.scrollToStaff(app.editState.getRowHeight(progress), 1);
                        // Syncs the current page's control to the chosen measure: page 0 sets the
                        // key spinner, page 1 the time signature UI, page 2 the clef spinner and
                        // page 3 the tempo text.
                        int p = app.currentPage;
                        if (p == 0) {
                            KeySignature keySig = app.currentSong.accidentalsAt(progress);
                            app.keySignatureSpinner.setSelection(Localization.indexOfKey(keySig));
                        } else if (p == 1) {
                            SongEditingActivity.updateTimeSignatureUi(app, app.currentSong.timeSignatureAt(progress));
                        } else if (p == 2) {
                            Staff staff = (Staff) ListUtils.elementAt(app.currentSong.altTracks, app.focusedIndex);
                            // The clef comes from the measure's staffType, or from the staff's
                            // clef when the staff has no bars. Ordinals 1 and 2 select spinner
                            // items 1 and 2, and every other ordinal selects 0.
                            switch ((staff.bars.size() == 0 ? staff.clef : ((Measure) staff.bars.get(progress)).staffType).ordinal()) {
                                case 1:
                                    clefIdx = 1;
                                    break;
                                case 2:
                                    clefIdx = 2;
                                    break;
                                default:
                                    break;
                            }
                            app.clefSpinner.setSelection(clefIdx);
                        } else if (p == 3) {
                            int tc = app.currentSong.tempoAt(progress);
                            app.editTextInput.setText(String.valueOf(tc));
                        }
                    }
                }
                return;
            }
            case 1: {
                SongEditingActivity app = activity;
                Score song = app.currentSong;
                if (song != null && song.name != null) {
                    ArrayList tracks = song.tracks;
                    if (tracks != null && song.altTracks != null && tracks.size() != 0 && app.editState != null) {
                        // Case 1 places the end-of-range indicator at the right edge of the chosen
                        // measure, computing the point directly from the layout's rows and staff
                        // views.
                        app.endMeasureText.setText(String.valueOf(progress));
                        if (!app.currentSong.hasPickup()) {
                            progress--;
                        }
                        boolean alt = app.currentPage == 2;
                        ScoreLayout editLayout = app.editState;
                        SongEditingActivity act = editLayout.activity;
                        int rowIdx = editLayout.getStaffIndexForMeasure(progress);
                        int barOffset = editLayout.getRowHeight(progress);
                        PointF pos;
                        if (barOffset != -1) {
                            // baseX is the note area width for staff indexes at or past the alt
                            // track count, and the scroll offset otherwise.
                            int baseX = barOffset >= editLayout.score.altTracks.size() ? act.getNoteAreaWidth() : act.getScrollOffset();
                            UIMusicStaff staff = (UIMusicStaff) editLayout.staffViews.get(barOffset);
                            // layoutRows holds the first measure index of each row. Example: a row
                            // starting at measure 12 with measure 14 selected gives innerIdx 2 and
                            // reads start position 3. If that position is past the row's list,
                            // xOff is 0.
                            int innerIdx = progress - ((Integer) editLayout.layoutRows.get(rowIdx)).intValue();
                            int next = innerIdx + 1;
                            float xOff = next < staff.measureStartPositions.size()
                                    ? ((Float) staff.measureStartPositions.get(next)).floatValue()
                                    : 0.0f;
                            pos = new PointF(xOff + (float) baseX, ((AbsoluteLayout.LayoutParams) staff.getLayoutParams()).y);
                        } else {
                            // A row index of -1 leaves the point at (0, 0).
                            pos = new PointF(0.0f, 0.0f);
                        }
                        AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) app.selectedNote2Indicator.getLayoutParams();
                        // Subtracting the indicator's width right-aligns it against the next
                        // measure's start.
                        layout.x = (int) pos.x - layout.width;
                        if (alt) {
                            int index = app.focusedIndex % app.currentSong.altTracks.size();
                            layout.y = (int) (pos.y + app.editState.measureXPosition(index));
                            layout.height = app.editState.getMeasureX(index);
                        } else {
                            layout.y = (int) pos.y;
                            layout.height = app.editState.totalWidth(progress);
                        }
                        app.selectedNote2Indicator.setVisibility(View.VISIBLE);
                        app.measureAddLayer.removeView(app.selectedNote2Indicator);
                        app.measureAddLayer.addView(app.selectedNote2Indicator);
                        app.scrollToStaff(app.editState.getRowHeight(progress), 1);
                    }
                }
                return;
            }
            case 2: {
                SongEditingActivity app = activity;
                Score song = app.currentSong;
                if (song != null && song.name != null) {
                    ArrayList tracks = song.tracks;
                    if (tracks != null && song.altTracks != null && tracks.size() != 0 && app.editState != null) {
                        // Case 2 repeats case 0 for the paste-target indicator without the page-2
                        // branch, so its height comes from totalWidth on every page.
                        app.beatLabel.setText(String.valueOf(progress));
                        if (!app.currentSong.hasPickup()) {
                            progress--;
                        }
                        PointF noteX = app.editState.getPointForIndex(progress);
                        AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) app.selectedMeasurePasteIndicator.getLayoutParams();
                        layout.x = (int) noteX.x;
                        layout.y = (int) noteX.y;
                        layout.height = app.editState.totalWidth(progress);
                        app.selectedMeasurePasteIndicator.setVisibility(View.VISIBLE);
                        app.measureAddLayer.removeView(app.selectedMeasurePasteIndicator);
                        app.measureAddLayer.addView(app.selectedMeasurePasteIndicator);
                        app.scrollToStaff(app.editState.getRowHeight(progress), 1);
                    }
                }
                return;
            }
            case 3:
                if (fromUser) {
                    SongEditingActivity app = activity;
                    MasterPreset settings = app.currentSong.masterSettings;
                    // Changes made from code (fromUser false) are ignored, so setting the bar's
                    // position from code neither changes the setting nor pauses playback.
                    settings.reverbLevel = Math.max(0, Math.min(100, progress));
                    app.mixerReady = true;
                    app.pausePlayer();
                }
                return;
            default:
                if (fromUser) {
                    SongEditingActivity app = activity;
                    Score sg = app.currentSong;
                    // Same rule as reverb: the value is clamped to 0..100 and stored only on user
                    // drags.
                    sg.masterVolume = Math.max(0, Math.min(100, progress));
                    app.mixerReady = true;
                    app.pausePlayer();
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        int k = this.kind;
        // For the mixer bars (kinds other than 0, 1 and 2), the parent is asked not to intercept
        // the drag, so a scrolling container does not take over the gesture.
        if (k != 0 && k != 1 && k != 2) {
            seekBar.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // No-op
    }
}
